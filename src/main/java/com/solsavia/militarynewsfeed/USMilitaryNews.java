/*
 * Holds state and helpers for the whole application. On start it opens a DatabaseHandler, creates
 * a shared ImageLoader, and fills static flags from default preferences and from a scan of the
 * hosts file. It keeps a list of ids waiting to be removed, analytics trackers built on first use
 * and keyed by TrackerName, and send methods that post hits only while ANALYTIC_LOGGING is on.
 * Static ad helpers decide for each screen whether to load a banner, hide it, or show a clickable
 * offline placeholder. These helpers cast the context's application to this class, so this class
 * must be the app's Application.
 */
package com.solsavia.militarynewsfeed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.militarynewsfeed.lazylist.ImageLoader;
import com.solsavia.militarynewsfeed.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class USMilitaryNews extends Application {

  private static final String TAG = USMilitaryNews.class.getSimpleName();

  /**
   * The three static flags are overwritten in onCreate. The values set here hold only until then,
   * and anything that runs earlier sees them.
   */
  public static boolean DEBUG_LOGGING = false;

  public static boolean IS_AD_BLOCK_ENABLED = false;

  public static boolean ANALYTIC_LOGGING = true;

  /**
   * Source ids run from 0 to 2. The category, type and branch groups below are separate numbering
   * schemes that reuse the same small values, so a number means nothing without knowing its group.
   */
  public static final int GOOGLE_NEWS = 0;

  public static final int YOUTUBE = 1;

  public static final int TWITTER = 2;

  /**
   * Request code passed to getErrorDialog, so the activity gets the result of the resolution flow
   * back under this code.
   */
  public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  public static final int CATAGORY_ARTICLE = 0;

  public static final int CATAGORY_IMAGE = 1;

  public static final int CATAGORY_VIDEO = 2;

  public static final int TYPE_SAVED = 0;

  public static final int TYPE_READ = 1;

  public static final int ARMY = 0;

  public static final int NAVY = 1;

  public static final int AIR_FORCE = 2;

  public static final int MARINES = 3;

  public static final int DOD = 4;

  public static final int COAST_GUARD = 5;

  private DatabaseHandler mDatabase;

  /**
   * Both null and empty mean nothing is pending. addRemoveId creates the list on first use and
   * clearRemoveIds sets it back to null. The field is public, so code elsewhere can also change it
   * directly.
   */
  public ArrayList<String> mRemoveIds;

  /**
   * Reads and writes go through the synchronized getTracker, so each key is built only once even
   * when several threads ask for it.
   */
  private HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName,Tracker>();

  /**
   * Enum used to identify the tracker that needs to be used for tracking.
   *
   * Trackers are kept in the Application object so that each one is created only once per
   * application instance.
   */
  public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
  }

  public ImageLoader mImageLoader;

  @Override
  public void onCreate() {
    super.onCreate();

    mDatabase = new DatabaseHandler(this);
    mDatabase.open();
    mImageLoader = new ImageLoader(this, 140);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // The hosts scan runs before DEBUG_LOGGING and ANALYTIC_LOGGING are loaded, so its log lines
    // and analytics hits follow the initial values, with debug off and analytics on.
    IS_AD_BLOCK_ENABLED = isAdBlockEnabled();
    DEBUG_LOGGING = settings.getBoolean("debug", false);
    ANALYTIC_LOGGING = settings.getBoolean("analytics", true);
  }

  /**
   * True only when the list exists and holds at least one id, so a list emptied by removeRemoveId
   * reads the same as a cleared one.
   */
  public boolean getRefresh() {
    return mRemoveIds != null && mRemoveIds.size() > 0;
  }

  /**
   * Returns null before the first addRemoveId and after clearRemoveIds, so callers should check
   * getRefresh first.
   */
  public ArrayList<String> getRefreshIds() {
    return mRemoveIds;
  }

  /**
   * Duplicates are kept; adding the same id twice stores two entries.
   */
  public void addRemoveId(String id) {
    if (mRemoveIds == null) {
      mRemoveIds = new ArrayList<String>();
    }
    mRemoveIds.add(id);
  }

  /**
   * ArrayList.remove(Object) deletes only the first equal entry, so an id added twice needs two
   * calls. A null list is left as it is.
   */
  public void removeRemoveId(String id) {
    if (mRemoveIds != null) {
      mRemoveIds.remove(id);
    }
  }

  public void clearRemoveIds() {
    mRemoveIds = null;
  }

  public DatabaseHandler getDatabase() {
    return mDatabase;
  }

  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  /**
   * Gets the {@link Tracker} for the given id, creating it on first use.
   * @return tracker
   */
  synchronized public Tracker getTracker(TrackerName trackerId) {
    // Each TrackerName gets one Tracker per application instance, and later calls return the
    // cached one. APP_TRACKER is built from a property id string and GLOBAL_TRACKER from an XML
    // config. Any other name, which here means ECOMMERCE_TRACKER, gets the ecommerce XML config.
    if (!mTrackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker t;
      if (trackerId == TrackerName.APP_TRACKER) {
        t = analytics.newTracker("UA-XXXXXXXX-XX");
      } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
        t = analytics.newTracker(R.xml.global_tracker);
      } else {
        t = analytics.newTracker(R.xml.ecommerce_tracker);
      }
      mTrackers.put(trackerId, t);

    }
    return mTrackers.get(trackerId);
  }

  /**
   * The screen name stays set on the app tracker, so later hits sent through that tracker also
   * carry it until another screen is set.
   */
  public void setScreenView(String name) {
    if (ANALYTIC_LOGGING) {
      Tracker t = getTracker(TrackerName.APP_TRACKER);
      t.setScreenName(name);
      t.send(new HitBuilders.AppViewBuilder().build());
    }
  }

  /**
   * Local hits go to the app tracker. The global and ecommerce variants below differ only in which
   * tracker they use.
   */
  public void sendLocalAnalyticEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
      appTracker.send(event);
    }
  }

  public void sendGlobalAnalyticEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker appTracker = getTracker(TrackerName.GLOBAL_TRACKER);
      appTracker.send(event);
    }
  }

  public void sendECommerceEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker appTracker = getTracker(TrackerName.ECOMMERCE_TRACKER);
      appTracker.send(event);
    }
  }

  /**
   * Social, timing and exception events all go to the same app tracker as local events, so they
   * differ only in the maps callers build. Like every send method here, they do nothing while
   * ANALYTIC_LOGGING is off.
   */
  public void sendSocialAnalyticEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker t = getTracker(TrackerName.APP_TRACKER);
      t.send(event);
    }
  }

  public void sendTimingAnalyticEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker t = getTracker(TrackerName.APP_TRACKER);
      t.send(event);
    }
  }

  public void sendExceptionAnalyticEvent(Map<String, String> event) {
    if (ANALYTIC_LOGGING) {
      Tracker t = getTracker(TrackerName.APP_TRACKER);
      t.send(event);
    }
  }

  /**
   * Reads /etc/hosts line by line and returns true at the first line that contains "admob" or
   * "adsense", after sending an event to both the global and the app tracker. If no line matches,
   * it returns false. If reading fails, it also returns false and reports an error event instead.
   */
  public boolean isAdBlockEnabled() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
      String line;
      while ((line= in.readLine()) != null) {
        if (line.contains("admob") || line.contains("adsense")) {
          in.close();
          if (DEBUG_LOGGING) Log.d(TAG, "Ad Block Enabled");
          sendGlobalAnalyticEvent(
              new HitBuilders.EventBuilder()
                  .setCategory("Application")
                  .setAction("Ad Block Enabled")
                  .setLabel("App Action")
                  .build());
          sendLocalAnalyticEvent(
              new HitBuilders.EventBuilder()
                  .setCategory("Application")
                  .setAction("Ad Block Enabled")
                  .setLabel("App Action")
                  .build());
          return true;
        }
      }
      in.close();
    } catch (Exception e) {
      if (DEBUG_LOGGING) Log.e(TAG, "", e);
      sendGlobalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Unable To Read Host File")
              .setLabel("Error")
              .build());
      sendLocalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Unable To Read Host File")
              .setLabel("Error")
              .build());
    }
    return false;
  }

  /**
   * Builds a text block for a support email. It starts with seven blank lines, then a separator,
   * then one line per app or device field. If the package lookup fails, the Version line is left
   * out. The last line holds the numeric SDK level, not the release name, and has no newline after
   * it.
   */
  public String getDeviceInfoForSupportEmail() {
    StringBuilder str = new StringBuilder();
    str.append("\n");
    str.append("\n");
    str.append("\n");
    str.append("\n");
    str.append("\n");
    str.append("\n");
    str.append("\n");
    str.append("======================");
    str.append("\n");
    str.append("IsTablet: " + getResources().getBoolean(R.bool.isTablet) + "\n");
    try {
      str.append("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n");
    } catch (PackageManager.NameNotFoundException e) {
      if (DEBUG_LOGGING) Log.e(TAG, "", e);
    }
    str.append("OS Version: " + System.getProperty("os.version") + "\n");
    str.append("Device: " + android.os.Build.DEVICE + "\n");
    str.append("Model: " + android.os.Build.MODEL + "\n");
    str.append("Brand: " + android.os.Build.BRAND + "\n");
    str.append("Display: " + android.os.Build.DISPLAY + "\n");
    str.append("Hardware: " + android.os.Build.HARDWARE + "\n");
    str.append("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
    str.append("ID: " + android.os.Build.ID + "\n");
    str.append("Serial: " + android.os.Build.SERIAL + "\n");
    str.append("User: " + android.os.Build.USER + "\n");
    str.append("Host: " + android.os.Build.HOST + "\n");
    str.append("Product: " + android.os.Build.PRODUCT + "\n");
    str.append("Version Release: " + android.os.Build.VERSION.SDK_INT);
    return str.toString();
  }

  /**
   * Returns true only when an active network exists and reports itself connected, and sends its
   * analytics events only on that path. The cast means the context must belong to this
   * application.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Network Check Offline")
              .setLabel("App Action")
              .build());
      ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Network Check Offline")
              .setLabel("App Action")
              .build());
      return true;
    }
    if (DEBUG_LOGGING) Log.d(TAG, "Network Check: Offline");
    return false;
  }

  /**
   * On the market screen the ad view is simply hidden, because the placeholder's click would open
   * that same screen. Anywhere else the AdView is made visible and an inflated offline_ad layout
   * is put inside it. Clicking the placeholder sends events and starts
   * InAppMarketFragmentActivity. On that path the context must be an Activity, because of the cast
   * used to get its inflater.
   */
  public static void addOfflineAd(final AdView ad, final Context context) {
    if (context instanceof InAppMarketFragmentActivity) {
      ad.setVisibility(View.GONE);
    } else {
      ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Offline Ad Request")
              .setLabel("App Action")
              .build());
      ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
          new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Offline Ad Request")
              .setLabel("App Action")
              .build());
      if (DEBUG_LOGGING) Log.d(TAG, "Offline Ad Request");
      ad.setVisibility(View.VISIBLE);
      LinearLayout offlineAd = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.offline_ad, null);
      offlineAd.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
              new HitBuilders.EventBuilder()
                  .setCategory("Application")
                  .setAction("Offline Ad Clicked")
                  .setLabel("User Action")
                  .build());
          ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
              new HitBuilders.EventBuilder()
              .setCategory("Application")
              .setAction("Offline Ad Clicked")
              .setLabel("User Action")
              .build());
          context.startActivity(new Intent(context, InAppMarketFragmentActivity.class));
        }

      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      LinearLayout.LayoutParams adlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      ad.setLayoutParams(adlp);
      // The placeholder is added as a child of the AdView, which takes the full width and wraps
      // its own height; a later failed load finds it there and adds no second one.
      if (ad.findViewById(R.id.offline_ad) == null) {
        ad.addView(offlineAd, lp);
      }
    }
  }

  /**
   * Checks run in this order. If a hosts-file block was found or no network is up, the offline
   * placeholder is shown. Otherwise, when the "comp" purchase flag is set and the "advertisement"
   * preference is off, the banner is hidden. In every other case a real ad is requested, and a
   * failed load falls back to addOfflineAd.
   */
  public static void initAds(final AdView ad, final Context context) {
    if (!IS_AD_BLOCK_ENABLED && isNetworkAvailable(context)) {
      boolean isAdFree = InAppMarketFragmentActivity.getMarketPreference(context).getBoolean("comp", false);
      SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
      boolean adEnabled = preference.getBoolean("advertisement", true);
      // Both conditions must hold to hide ads; for example, isAdFree true with adEnabled true
      // still loads a banner.
      if (isAdFree && !adEnabled) {
        ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
            new HitBuilders.EventBuilder()
                .setCategory("Application")
                .setAction("Ad Free Request")
                .setLabel("App Action")
                .build());
        ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
            new HitBuilders.EventBuilder()
                .setCategory("Application")
                .setAction("Ad Free Request")
                .setLabel("App Action")
                .build());
        if (DEBUG_LOGGING) Log.d(TAG, "Ad Free Request");
        ad.setVisibility(View.GONE);
      } else {

        // ads were turned off without the purchase, turn them back on
        if (!isAdFree && !adEnabled) {
          ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
              new HitBuilders.EventBuilder()
                  .setCategory("Application")
                  .setAction("Ad Request Without Key")
                  .setLabel("App Action")
                  .build());
          ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
              new HitBuilders.EventBuilder()
                  .setCategory("Application")
                  .setAction("Ad Request Without Key")
                  .setLabel("App Action")
                  .build());
          if (DEBUG_LOGGING) Log.d(TAG, "Ad Request Without Key");
          // Turns the preference back on before the request, so the next screen's check sees ads
          // as enabled.
          preference.edit().putBoolean("advertisement", true).commit();
        }

        ad.setVisibility(View.VISIBLE);
        ad.setAdListener(new AdListener() {

          @Override
          public void onAdLoaded() {
            ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
                new HitBuilders.EventBuilder()
                    .setCategory("Application")
                    .setAction("Ad Loaded")
                    .setLabel("App Action")
                    .build());
            ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
                new HitBuilders.EventBuilder()
                    .setCategory("Application")
                    .setAction("Ad Loaded")
                    .setLabel("App Action")
                    .build());
            if (DEBUG_LOGGING) Log.d(TAG, "Ad Loaded");
          }

          @Override
          public void onAdFailedToLoad(int errorcode) {
            ((USMilitaryNews) context.getApplicationContext()).sendGlobalAnalyticEvent(
                new HitBuilders.EventBuilder()
                    .setCategory("Application")
                    .setAction("Ad Failed To Load")
                    .setLabel("Error")
                    .build());
            ((USMilitaryNews) context.getApplicationContext()).sendLocalAnalyticEvent(
                new HitBuilders.EventBuilder()
                    .setCategory("Application")
                    .setAction("Ad Failed To Load")
                    .setLabel("Error")
                    .build());
            if (DEBUG_LOGGING) Log.d(TAG, "Error Cannot Load Ad");
            addOfflineAd(ad, context);
          }

        });
        AdRequest.Builder request = new AdRequest.Builder();
        // Marks the emulator as a test device, so ads loaded there are served as test ads.
        request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        // Targeting is added only when its own opt-in flag is set. The gender is stored as text
        // and parsed, so a value that is not a number throws NumberFormatException here.
        if (preference.getBoolean("use_advertisement_gender", false)) {
          request.setGender(Integer.parseInt(preference.getString("advertisement_gender", "0")));
        }
        if (preference.getBoolean("use_advertisement_birthday", false)) {
          request.setBirthday(DatePreference.getDateFor(preference, "advertisement_birthday").getTime());
        }
        ad.loadAd(request.build());
      }
    } else {
      addOfflineAd(ad, context);
    }
  }

  /**
   * These three wrappers pass the call on with no null check, so callers such as SavedActivity
   * check for a null AdView first.
   */
  public static void endAd(AdView ad) {
    ad.destroy();
  }

  public static void pauseAd(AdView ad) {
    ad.pause();
  }

  public static void resumeAd(AdView ad) {
    ad.resume();
  }

  /**
   * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
   * platform's error dialog over the given activity, tagged with PLAY_SERVICES_RESOLUTION_REQUEST.
   * Any other error only sends analytics events and a debug log line. Both failure paths return
   * false.
   */
  public static boolean checkPlayServices(Activity context) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, context,
            PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        ((USMilitaryNews) context.getApplication()).sendGlobalAnalyticEvent(
            new HitBuilders.EventBuilder()
                .setCategory("Application")
                .setAction("Device Doe Not Support Google Play Service")
                .setLabel("Error")
                .build());
        ((USMilitaryNews) context.getApplication()).sendLocalAnalyticEvent(
            new HitBuilders.EventBuilder()
                .setCategory("Application")
                .setAction("Device Doe Not Support Google Play Service")
                .setLabel("Error")
                .build());
        if (DEBUG_LOGGING) Log.d(TAG, "This device does not support play services.");
      }
      return false;
    }
    return true;
  }

}
