/*
 * Runs the screen that lists saved items. It puts a SavedFragment into the holder view, shows a
 * banner ad through the USMilitaryNews helpers, and adds a count label to the right side of the
 * action bar, which setCount updates. The options menu follows two default preferences:
 * "saved_sort", a string index from 0 to 3, and "use_read". Picking a sort item stores its index,
 * rebuilds the menu so the check mark moves, and asks the fragment to refresh. onResume, onPause
 * and onDestroy pass the ad lifecycle on.
 */
package com.solsavia.militarynewsfeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class SavedActivity extends ActionBarActivity {

  private static final String TAG = SavedActivity.class.getSimpleName();

  private AdView mAdView;

  private SavedFragment mSavedFragment;

  private MenuItem mClearRead;

  private TextView mCount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.saved_fragment_activity);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mAdView = (AdView) findViewById(R.id.adView);
    USMilitaryNews.initAds(mAdView, this);

    // After a configuration change the fragment manager still holds the fragment under the
    // "fragment" tag, so it is reused rather than a second copy being added to the holder.
    mSavedFragment = (SavedFragment) getSupportFragmentManager().findFragmentByTag("fragment");
    if (mSavedFragment == null) {
      mSavedFragment = SavedFragment.newInstance();
      getSupportFragmentManager().beginTransaction().add(R.id.holder, mSavedFragment, "fragment").commit();
    } else {
      getSupportFragmentManager().beginTransaction().attach(mSavedFragment).commit();
    }

    initActionLayout(savedInstanceState);
  }

  /**
   * Inflates the count layout without a parent and installs it as the action bar's custom view,
   * hidden at first. setCount uses the mCount set here, so this must run before any count arrives.
   * The bundle argument is never read.
   */
  public void initActionLayout(Bundle savedInstanceState) {
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.text_count, null);
    mCount = (TextView) layout.findViewById(R.id.count_text);
    mCount.setVisibility(View.GONE);

    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    getSupportActionBar().setCustomView(layout, lp);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
  }

  /**
   * Zero hides the label rather than showing "0". Any other value, negative ones included, is
   * shown as its decimal text; for example, 7 becomes "7".
   */
  public void setCount(int count) {
    if (count == 0) {
      mCount.setVisibility(View.GONE);
    } else {
      mCount.setVisibility(View.VISIBLE);
      mCount.setText(count+"");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.saved_menu, menu);
    mClearRead = menu.findItem(R.id.action_clear_read);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // The checked item comes from the stored index passed through findSortId, so a stored "2"
    // checks action_sort_date_ace. Integer.parseInt throws if the stored text is not a number.
    if (menu.findItem(R.id.action_sort) != null) {
      MenuItem item = menu.findItem(findSortId(Integer.parseInt(
              PreferenceManager.getDefaultSharedPreferences(this).getString("saved_sort", "0"))));
      item.setChecked(true);
    }

    // The clear-read item is shown only while "use_read" is on, and it defaults to on.
    mClearRead.setVisible(prefs.getBoolean("use_read", true));

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Maps a stored sort index to its menu item id, the reverse of the indices that
   * onOptionsItemSelected passes to setSortMethod. Any index outside 0 to 3 falls back to the
   * name-ascending item.
   */
  public int findSortId(int index) {
    int id = R.id.action_sort_name_ace;
    switch (index) {
      case 0:
        id = R.id.action_sort_name_ace;
        break;
      case 1:
        id = R.id.action_sort_name_dec;
        break;
      case 2:
        id = R.id.action_sort_date_ace;
        break;
      case 3:
        id = R.id.action_sort_date_dec;
        break;
    }
    return id;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each sort item passes the index that findSortId maps back to that same item, so the two
    // switches must be kept in step. Items not handled here go to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.action_clear_read:
        mSavedFragment.clearRead();
        break;
      case R.id.action_sort_name_ace:
        setSortMethod(0);
        break;
      case R.id.action_sort_name_dec:
        setSortMethod(1);
        break;
      case R.id.action_sort_date_ace:
        setSortMethod(2);
        break;
      case R.id.action_sort_date_dec:
        setSortMethod(3);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onResume() {
    if (mAdView != null) {
      USMilitaryNews.resumeAd(mAdView);
    }
    // If Play services are missing but the problem can be fixed, this shows a fix-up dialog over
    // this activity on each resume.
    USMilitaryNews.checkPlayServices(this);
    super.onResume();
  }

  @Override
  protected void onPause() {
    if (mAdView != null) {
      USMilitaryNews.pauseAd(mAdView);
    }
    super.onPause();
  }

  /**
   * Stores the index as a string because the menu reads it back with getString and parseInt.
   * commit writes synchronously, so the menu rebuilt by invalidateOptionsMenu already reads the
   * new index.
   */
  public void setSortMethod(int index) {
    SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
    pref.putString("saved_sort", index+"");
    pref.commit();
    invalidateOptionsMenu();
    mSavedFragment.refresh();
  }

  @Override
  protected void onDestroy() {
    if (mAdView != null) {
      USMilitaryNews.endAd(mAdView);
    }
    super.onDestroy();
  }

}
