/*
 * Checks that the Saved screen and the Settings screen start under Robolectric with their expected
 * views: Saved shows its list, and Settings has an action bar and five header entries.
 */
package com.solsavia.militarynewsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceActivity;

import com.solsavia.militarynewsfeed.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The activities that the manifest declares open with their themes and layouts. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

  @Test
  public void savedActivityAndSettingsOpen() {
    SavedActivity saved = Robolectric.buildActivity(SavedActivity.class).setup().get();
    assertNotNull(saved.findViewById(R.id.rss_list));

    Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
    assertNotNull(settings.getActionBar());
    // Five is the number of headers the header list holds, and SettingsTest opens them at indices
    // 0 to 4.
    assertEquals(5, ((PreferenceActivity) settings).getListAdapter().getCount());
  }
}
