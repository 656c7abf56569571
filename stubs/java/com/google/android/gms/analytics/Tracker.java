package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' tracker (see GoogleAnalytics): each hit is logged under the
 * tag "Tracker" with the tracker's name and the current screen, and nothing is sent.
 */
public class Tracker {

  private static final String TAG = "Tracker";

  private final String mName;

  private String mScreenName;

  Tracker(String name) {
    mName = name;
  }

  public void setScreenName(String screenName) {
    mScreenName = screenName;
  }

  public void send(Map<String, String> hit) {
    Map<String, String> params = new HashMap<String, String>(hit);
    if (mScreenName != null) {
      params.put("screen", mScreenName);
    }
    Log.i(TAG, mName + " " + params);
  }
}
