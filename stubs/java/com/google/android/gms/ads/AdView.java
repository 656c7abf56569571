package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for Google Play services' banner view, which these machines lack. There is no ad
 * network here, so every loadAd logs its request and reports a failed load to the listener.
 */
public class AdView extends LinearLayout {

  private static final String TAG = "AdView";

  private AdListener mAdListener;

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAdListener(AdListener listener) {
    mAdListener = listener;
  }

  public void loadAd(AdRequest request) {
    Log.i(TAG, "no ad network for " + request);
    if (mAdListener != null) {
      // Called synchronously inside loadAd, while the real AdView reports load results later.
      mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
