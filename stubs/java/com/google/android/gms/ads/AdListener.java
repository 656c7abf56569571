package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad callbacks (see AdView).
 */
public abstract class AdListener {

  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }
}
