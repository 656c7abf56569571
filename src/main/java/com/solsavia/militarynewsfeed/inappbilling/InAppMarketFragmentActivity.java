/*
 * Shows whether the ad-free item is owned and lets the user buy it. The owned flag lives in the
 * private "market" preferences under the key AD_FREE. getMarketPreference is public and static, so
 * that file can be read without this activity. showStatus picks the status text from that flag, at
 * creation and after every buy attempt. A buy attempt asks PlayStoreBilling for the item, stores
 * true only on a paid answer, and sends an analytics event naming the outcome either way.
 */
package com.solsavia.militarynewsfeed.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;

/**
 * Market screen that offers the ad-free purchase "comp" and keeps what was bought in its own
 * preferences.
 */
public class InAppMarketFragmentActivity extends FragmentActivity {

  /**
   * Serves both as the item name passed to billing and as the preference key of its owned flag.
   */
  public static final String AD_FREE = "comp";

  private AdView mAdView;

  private TextView mStatus;

  public static SharedPreferences getMarketPreference(Context context) {
    return context.getSharedPreferences("market", Context.MODE_PRIVATE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.market);

    mAdView = (AdView) findViewById(R.id.adView);
    USMilitaryNews.initAds(mAdView, this);

    mStatus = (TextView) findViewById(R.id.market_status);
    showStatus();
    findViewById(R.id.buy_ad_free).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Only a paid answer is stored.
        boolean paid = PlayStoreBilling.purchase(AD_FREE);
        if (paid) {
          // The flag is only ever set to true here, so a not-paid answer leaves an earlier
          // purchase in place.
          getMarketPreference(InAppMarketFragmentActivity.this).edit().putBoolean(AD_FREE, true).commit();
        }
        ((USMilitaryNews) getApplication()).sendECommerceEvent(
            new HitBuilders.EventBuilder()
                .setCategory("Market")
                .setAction(paid ? "Purchase Paid" : "Purchase Not Paid")
                .setLabel(AD_FREE)
                .build());
        // Re-reads the committed flag, so the text turns to owned only after a paid answer.
        showStatus();
      }
    });
  }

  private void showStatus() {
    mStatus.setText(getMarketPreference(this).getBoolean(AD_FREE, false) ? R.string.ad_free_owned
        : R.string.ad_free_not_owned);
  }

  @Override
  protected void onResume() {
    USMilitaryNews.resumeAd(mAdView);
    super.onResume();
  }

  @Override
  protected void onPause() {
    USMilitaryNews.pauseAd(mAdView);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    USMilitaryNews.endAd(mAdView);
    super.onDestroy();
  }
}
