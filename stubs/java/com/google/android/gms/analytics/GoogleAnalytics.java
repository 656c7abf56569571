package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services' analytics, which these machines lack: its trackers log each
 * hit instead of sending it.
 */
public class GoogleAnalytics {

  private final Context mContext;

  private GoogleAnalytics(Context context) {
    mContext = context;
  }

  public static GoogleAnalytics getInstance(Context context) {
    // A new instance each call, unlike the real singleton.
    return new GoogleAnalytics(context.getApplicationContext());
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }

  /**
   * A tracker made from a configuration resource is named after that resource.
   */
  public Tracker newTracker(int configResId) {
    return new Tracker(mContext.getResources().getResourceEntryName(configResId));
  }
}
