/*
 * Hosts the news feed under the action bar, with an ad view below it. On creation it reads the
 * stored department and source through loadChoice, titles the bar, and adds the feed fragment
 * under the tag "feed" unless one survived recreation. The options menu lists every department
 * from ARMY to COAST_GUARD and the current department's sources, in two item groups. Choosing from
 * either group writes the preference first, then re-reads it through loadChoice, rebuilds the menu
 * and hands the new source to the existing fragment. The ad view is resumed, paused and ended
 * alongside the activity.
 */
package com.solsavia.militarynewsfeed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.google.android.gms.ads.AdView;
import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.Source;
import com.solsavia.militarynewsfeed.settings.Settings;
import com.solsavia.militarynewsfeed.weather.WeatherFragment;

/**
 * Launcher screen: the feed of the chosen department and source, with an ad view, and a menu that
 * switches department and source and opens Weather, Saved and Settings.
 */
public class MainActivity extends ActionBarActivity {

  /**
   * Menu group ids that let onOptionsItemSelected tell a department item, whose item id is the
   * department index, from a source item, whose item id is its position in the department's source
   * list.
   */
  private static final int GROUP_DEPARTMENT = 1;

  private static final int GROUP_SOURCE = 2;

  private AdView mAdView;

  private RSSFeedFragment mFeedFragment;

  /**
   * Department built by the last loadChoice. Its index picks which source preference is read and
   * written, and its sources fill the source submenu.
   */
  private Department mDepartment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.saved_fragment_activity);

    mAdView = (AdView) findViewById(R.id.adView);
    USMilitaryNews.initAds(mAdView, this);

    // loadChoice must run before the fragment is created, because it sets the mDepartment that
    // newInstance receives.
    Source source = loadChoice();
    // After recreation the fragment manager already holds the feed fragment.
    mFeedFragment = (RSSFeedFragment) getSupportFragmentManager().findFragmentByTag("feed");
    if (mFeedFragment == null) {
      mFeedFragment = RSSFeedFragment.newInstance(source, mDepartment);
      getSupportFragmentManager().beginTransaction().add(R.id.holder, mFeedFragment, "feed").commit();
    }
  }

  /**
   * Builds the department stored in "branch_index", titles the screen and gives the source stored
   * under that department's index preference.
   */
  private Source loadChoice() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    mDepartment = Utils.makeDefaultDepartment(prefs.getInt(Settings.PREF_BRANCH_INDEX, USMilitaryNews.ARMY), this);
    // Each department keeps its own source index under its own key, so switching back to a
    // department restores its last source. With no index stored, the first source is used.
    Source source = mDepartment.sources.get(
        prefs.getInt(Utils.getSourcePrefForDepartment(mDepartment.intDepartment), 0));
    getSupportActionBar().setTitle(mDepartment.fullName);
    getSupportActionBar().setSubtitle(source.name);
    return source;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    SubMenu departments = menu.findItem(R.id.action_department).getSubMenu();
    // Item id and order both equal the department index, which onOptionsItemSelected stores
    // directly as the branch index; for example, choosing the Navy item stores
    // USMilitaryNews.NAVY.
    for (int i = USMilitaryNews.ARMY; i <= USMilitaryNews.COAST_GUARD; i++) {
      departments.add(GROUP_DEPARTMENT, i, i, Utils.makeDefaultDepartment(i, this).fullName);
    }
    SubMenu sources = menu.findItem(R.id.action_source).getSubMenu();
    // Source item ids are positions in mDepartment.sources, so this submenu must be rebuilt after
    // a department change, which supportInvalidateOptionsMenu in onOptionsItemSelected triggers.
    for (int i = 0; i < mDepartment.sources.size(); i++) {
      sources.add(GROUP_SOURCE, i, i, mDepartment.sources.get(i).name);
    }
    // Weather is shown unless the show-weather setting is off, and the setting defaults to true.
    menu.findItem(R.id.action_weather).setVisible(
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Settings.PREF_SHOW_WEATHER, true));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
    if (item.getGroupId() == GROUP_DEPARTMENT) {
      // commit writes synchronously, so the loadChoice call below already reads the new value.
      prefs.putInt(Settings.PREF_BRANCH_INDEX, item.getItemId()).commit();
    } else if (item.getGroupId() == GROUP_SOURCE) {
      // The index is stored under the key of the department shown now, before loadChoice rebuilds
      // mDepartment.
      prefs.putInt(Utils.getSourcePrefForDepartment(mDepartment.intDepartment), item.getItemId()).commit();
    } else {
      switch (item.getItemId()) {
        case R.id.action_weather:
          // Weather replaces the feed fragment in the holder and goes on the back stack, so Back
          // returns to the feed.
          getSupportFragmentManager().beginTransaction().replace(R.id.holder, WeatherFragment.newInstance())
              .addToBackStack(null).commit();
          return true;
        case R.id.action_saved:
          startActivity(new Intent(this, SavedActivity.class));
          return true;
        case R.id.action_settings:
          startActivity(new Intent(this, Settings.class));
          return true;
        default:
          return super.onOptionsItemSelected(item);
      }
    }
    // A new department or source: the menu lists the new sources and the feed loads the choice.
    Source source = loadChoice();
    supportInvalidateOptionsMenu();
    // The existing fragment is told the new choice rather than being replaced, so the "feed" tag
    // keeps pointing at it.
    mFeedFragment.setNew(source, mDepartment);
    return true;
  }

  @Override
  protected void onResume() {
    USMilitaryNews.resumeAd(mAdView);
    USMilitaryNews.checkPlayServices(this);
    super.onResume();
    // Articles deleted on the Saved screen lose their saved mark.
    mFeedFragment.checkForSavedRemoved();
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
