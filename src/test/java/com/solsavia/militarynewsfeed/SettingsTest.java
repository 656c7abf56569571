/*
 * Opens Settings from the launcher's menu and drives its five preference pages, checking that they
 * follow changes written straight to the default SharedPreferences, show summaries for list and
 * date values, and react to the weather note, restore-defaults, date-picker and ad-switch dialogs.
 * openSettings reaches the screen the way a user does, and openPage clicks a header and takes the
 * fragment that click shows. findSwitch and tap let a test work the on-screen switch by touch
 * rather than by calling the preference directly. The main looper is idled after each click so
 * that posted work, such as fragment transactions and dialog buttons, runs before the asserts.
 */
package com.solsavia.militarynewsfeed;

import static com.solsavia.militarynewsfeed.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.solsavia.militarynewsfeed.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.militarynewsfeed.settings.Settings;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/** Settings, opened from the launcher's menu, and its five pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * The same default preferences the pages read, so edits here reach the pages' listeners.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() throws Exception {
    TestApp.startWeb();
  }

  /**
   * Builds Settings from the intent the launcher's menu would start, so the screen gets what the
   * launcher passes.
   */
  static Settings openSettings() throws Exception {
    Activity main = TestApp.launch().get();
    main.onOptionsItemSelected(TestApp.menuItem(main, R.id.action_settings, -1));
    return Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  /** Opens the page of a header as the header list does, and gives its fragment. */
  static PreferenceFragment openPage(int header) throws Exception {
    Settings settings = openSettings();
    // Header indices, as the tests use them: 0 general, 1 saved, 2 weather, 3 advertisement and 4
    // other.
    settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(header), header);
    // Idling runs the fragment transaction the header click posts; until then the fragment list is
    // empty.
    shadowOf(Looper.getMainLooper()).idle();
    return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
  }

  /**
   * Depth-first, so the first switch in tree order wins; gives null when the tree has none.
   */
  static Switch findSwitch(View view) {
    if (view instanceof Switch) {
      return (Switch) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * A down at time 0 and an up at time 10 on the point (5, 5) count as a click; idling then runs
   * the work the click posts.
   */
  static void tap(View view) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void pagesMirrorChangesAndShowSummaries() throws Exception {
    PreferenceFragment general = openPage(0);
    // The box changes without any touch, so the page must be listening to the preferences
    // themselves.
    prefs.edit().putBoolean(Settings.PREF_LOAD_IMAGES, false).commit();
    assertFalse(((CheckBoxPreference) general.findPreference(Settings.PREF_LOAD_IMAGES)).isChecked());

    PreferenceFragment saved = openPage(1);
    assertEquals("Name (A to Z)", saved.findPreference(Settings.PREF_SAVED_SORT).getSummary());
    // Value "3" shows as "Date (newest first)", which matches the date-descending sort in the
    // Saved screen.
    prefs.edit().putString(Settings.PREF_SAVED_SORT, "3").commit();
    assertEquals("Date (newest first)", saved.findPreference(Settings.PREF_SAVED_SORT).getSummary());

    PreferenceFragment other = openPage(4);
    prefs.edit().putBoolean(Settings.PREF_ANALYTICS, false).commit();
    assertFalse(((CheckBoxPreference) other.findPreference(Settings.PREF_ANALYTICS)).isChecked());

    PreferenceFragment advertisement = openPage(3);
    assertEquals("Male", advertisement.findPreference(Settings.PREF_ADVERTISEMENT_GENDER).getSummary());
    // With no birthday stored, the summary shows today's date in the default date format.
    assertEquals(DateFormat.getDateInstance().format(new java.util.Date()),
        advertisement.findPreference(Settings.PREF_ADVERTISEMENT_BIRTHDAY).getSummary());
    prefs.edit().putString(Settings.PREF_ADVERTISEMENT_GENDER, "1").putString(Settings.PREF_ADVERTISEMENT_BIRTHDAY, "1990-05-17").commit();
    assertEquals("Female", advertisement.findPreference(Settings.PREF_ADVERTISEMENT_GENDER).getSummary());
    // GregorianCalendar months count from zero, so month 4 is May and matches the stored
    // "1990-05-17".
    assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(1990, 4, 17).getTime()),
        advertisement.findPreference(Settings.PREF_ADVERTISEMENT_BIRTHDAY).getSummary());
  }

  @Test
  public void refreshIntervalNoteShowsUntilDontShowAgain() throws Exception {
    PreferenceFragment weather = openPage(2);
    assertEquals("Only when opened", weather.findPreference(Settings.PREF_WEATHER_REFRESH).getSummary());

    // Value "60" reads as "Every hour" and, the first time, raises the note dialog.
    prefs.edit().putString(Settings.PREF_WEATHER_REFRESH, "60").commit();
    assertEquals("Every hour", weather.findPreference(Settings.PREF_WEATHER_REFRESH).getSummary());
    AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please note", shadowOf(note).getTitle());
    // The positive button stores the don't-show-again flag; idling lets its click run.
    note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs.getBoolean(Settings.PREF_WEATHER_UPDATE_DONT_SHOW_AGAIN, false));

    // Reset clears the shadow's latest dialog, so a null below means no new note appeared for
    // "180".
    ShadowAlertDialog.reset();
    prefs.edit().putString(Settings.PREF_WEATHER_REFRESH, "180").commit();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void restoreDefaultsWritesTheDefaultsAgain() throws Exception {
    PreferenceFragment other = openPage(4);
    Settings settings = (Settings) other.getActivity();
    // Each of the three keys is set away from its default before the restore.
    prefs.edit().putBoolean(Settings.PREF_USE_CELSIUS, true).putString(Settings.PREF_SAVED_SORT, "2")
        .putBoolean(Settings.PREF_ANALYTICS, false).commit();
    shadowOf(settings).clickMenuItem(R.id.action_default_settings);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The default of true in getBoolean shows the restore stored false for Celsius, not merely
    // removed the key; the saved sort key, in contrast, is only removed.
    assertFalse(prefs.getBoolean(Settings.PREF_USE_CELSIUS, true));
    assertTrue(prefs.contains(Settings.PREF_USE_CELSIUS));
    assertFalse(prefs.contains(Settings.PREF_SAVED_SORT));
    // The open page reflects the restored analytics value without being reopened.
    assertTrue(((CheckBoxPreference) other.findPreference(Settings.PREF_ANALYTICS)).isChecked());
    assertEquals(settings.getString(R.string.default_settings_restored), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void leavingSettingsSendsTheSnapshot() throws Exception {
    prefs.edit().putBoolean(Settings.PREF_ADVERTISEMENT_USE_GENDER, true).putString(Settings.PREF_ADVERTISEMENT_GENDER, "1").commit();
    openSettings().finish();
    // The last hit logged under the "Tracker" tag is the one sent when Settings finished.
    String hit = ShadowLog.getLogsForTag("Tracker").get(ShadowLog.getLogsForTag("Tracker").size() - 1).msg;
    // The hit is passed as the failure message, so a failing assert prints what was actually sent.
    assertTrue(hit, hit.contains("action=Settings Data"));
    assertTrue(hit, hit.contains("Advertisement Gender=1"));
  }

  @Test
  public void birthdayIsChosenInADatePickerDialog() throws Exception {
    PreferenceFragment advertisement = openPage(3);
    ListView list = (ListView) advertisement.getView().findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // The birthday row's position is found by its key, so the test does not depend on where the
      // row sits in the list.
      if (Settings.PREF_ADVERTISEMENT_BIRTHDAY.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
        list.performItemClick(null, i, i);
      }
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The date picker is the first child of the dialog's custom container.
    DatePicker picker = (DatePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    picker.updateDate(1990, 4, 17);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The picker's zero-based month 4 is stored as the one-based "05".
    assertEquals("1990-05-17", prefs.getString(Settings.PREF_ADVERTISEMENT_BIRTHDAY, ""));
    assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(1990, 4, 17).getTime()),
        advertisement.findPreference(Settings.PREF_ADVERTISEMENT_BIRTHDAY).getSummary());
  }

  @Test
  public void adSwitchNeedsTheAdFreePurchase() throws Exception {
    PreferenceFragment advertisement = openPage(3);
    // Without the ad-free purchase, tapping the switch raises the purchase dialog and leaves ads
    // on.
    tap(findSwitch(advertisement.getView()));
    AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(advertisement.getString(R.string.ad_free_purchase_dialog_title), shadowOf(purchase).getTitle());
    assertTrue(prefs.getBoolean(Settings.PREF_ADVERTISEMENT, false));
    // The negative button here is the one that starts the in-app market screen.
    purchase.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(InAppMarketFragmentActivity.class.getName(),
        shadowOf(advertisement.getActivity()).getNextStartedActivity().getComponent().getClassName());

    // Setting "comp" in the market preferences marks the purchase as owned, so the next tap turns
    // ads off with no dialog.
    InAppMarketFragmentActivity.getMarketPreference(advertisement.getActivity()).edit().putBoolean("comp", true).commit();
    ShadowAlertDialog.reset();
    tap(findSwitch(advertisement.getView()));
    // The change may be written after posted work runs, so the test polls for it.
    waitFor(() -> !prefs.getBoolean(Settings.PREF_ADVERTISEMENT, true));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
