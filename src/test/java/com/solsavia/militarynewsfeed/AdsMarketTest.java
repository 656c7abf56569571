/*
 * Robolectric checks of the ad area, the market purchase flow and analytics, run against the
 * launcher started through TestApp, with TestApp.startWeb called before each test. Results are
 * read from the screen, from the default and market preferences, and from log lines that ShadowLog
 * captures under the tags "AdView" and "Tracker". After each test, billing is set back to answer
 * not paid, so a paid answer set in one test cannot reach the next.
 */
package com.solsavia.militarynewsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.solsavia.militarynewsfeed.inappbilling.InAppMarketFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The ad view, the market's ad-free purchase and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AdsMarketTest {

  /**
   * These are the default preferences of the test application, which the launcher reads, so values
   * written here take effect on the next launch.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() throws Exception {
    TestApp.startWeb();
  }

  @After
  public void tearDown() {
    PlayStoreBilling.answerPaidForTest(false);
  }

  /**
   * Collects only the message of each log line under the tag, in logging order, so assertions can
   * match substrings.
   */
  static List<String> logs(String tag) {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  @Test
  public void failedAdShowsTheOfflinePlaceholderThatOpensTheMarket() throws Exception {
    Activity main = TestApp.launch().get();
    ViewGroup ad = (ViewGroup) main.findViewById(R.id.adView);
    assertEquals(View.VISIBLE, ad.getVisibility());
    // With no ad loaded, the ad view holds only the offline ad text.
    assertEquals("[" + main.getString(R.string.offline_ad) + "]", TestApp.texts(ad).toString());

    // Clicking the first child of the ad view starts the market screen.
    ad.getChildAt(0).performClick();
    assertEquals(InAppMarketFragmentActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void adsSwitchedOffWithoutThePurchaseAreSwitchedOn() throws Exception {
    // Switching ads off without the ad-free purchase is undone at launch: the preference is set
    // back to true and the view shows.
    prefs.edit().putBoolean("advertisement", false).commit();
    Activity main = TestApp.launch().get();
    assertTrue(prefs.getBoolean("advertisement", false));
    assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
  }

  @Test
  public void targetingGoesIntoTheRequestOnlyWhileSwitchedOn() throws Exception {
    prefs.edit().putString("advertisement_gender", "1").putString("advertisement_birthday", "1990-05-17").commit();
    TestApp.launch();
    // Stored gender and birthday stay out of the request until their use switches are on. The
    // first AdView log line comes from the first launch and the second from the relaunch.
    assertTrue(logs("AdView").toString(), logs("AdView").get(0).contains("gender=null, birthday=null"));

    prefs.edit().putBoolean("use_advertisement_gender", true).putBoolean("use_advertisement_birthday", true).commit();
    TestApp.launch();
    // The birthday is logged as a parsed date, so only its leading part is matched.
    assertTrue(logs("AdView").get(1).contains("gender=1, birthday=Thu May 17 "));
  }

  @Test
  public void marketBuysAdFreeOnlyOnAPaidAnswerThenAdsCanBeHidden() throws Exception {
    Activity main = TestApp.launch().get();
    ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0).performClick();
    Activity market = Robolectric.buildActivity(InAppMarketFragmentActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    // The market screen hides its own ad view.
    assertEquals(View.GONE, market.findViewById(R.id.adView).getVisibility());

    market.findViewById(R.id.buy_ad_free).performClick();
    // This first click runs while billing answers not paid, so nothing is stored, the status stays
    // not owned and the event records the failure.
    assertFalse(InAppMarketFragmentActivity.getMarketPreference(market).getBoolean("comp", false));
    assertEquals(market.getString(R.string.ad_free_not_owned),
        ((TextView) market.findViewById(R.id.market_status)).getText().toString());
    assertTrue(logs("Tracker").toString().contains("action=Purchase Not Paid"));

    PlayStoreBilling.answerPaidForTest(true);
    market.findViewById(R.id.buy_ad_free).performClick();
    assertTrue(InAppMarketFragmentActivity.getMarketPreference(market).getBoolean("comp", false));

    // Once the item is owned, switching ads off sticks: the launch keeps the preference false and
    // hides the view.
    prefs.edit().putBoolean("advertisement", false).commit();
    Activity adFree = TestApp.launch().get();
    assertEquals(View.GONE, adFree.findViewById(R.id.adView).getVisibility());
    assertFalse(prefs.getBoolean("advertisement", true));
  }

  @Test
  public void analyticsReachTheTrackersUntilSwitchedOff() throws Exception {
    // Opening settings page 1 logs a screen view and an offline ad request event.
    SettingsTest.openPage(1);
    assertTrue(logs("Tracker").toString(), logs("Tracker").toString().contains("screen=Saved Preference Page"));
    assertTrue(logs("Tracker").toString().contains("action=Offline Ad Request"));

    prefs.edit().putBoolean("analytics", false).commit();
    // Re-running the application's onCreate applies the analytics switch. The log is then cleared,
    // so only hits after that point count.
    RuntimeEnvironment.getApplication().onCreate();
    ShadowLog.clear();
    SettingsTest.openPage(0);
    assertEquals("[]", logs("Tracker").toString());
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void deviceReportForSupportOnATablet() throws Exception {
    String report = ((USMilitaryNews) RuntimeEnvironment.getApplication()).getDeviceInfoForSupportEmail();
    // The support report starts with seven newlines and a rule line, then the tablet flag, which
    // is true under the sw600dp qualifier, then the version.
    assertTrue(report, report.startsWith("\n\n\n\n\n\n\n======================\nIsTablet: true\nVersion: 1.0\n"));
  }
}
