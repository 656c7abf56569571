package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for ActionBar-PullToRefresh's listener (see PullToRefreshLayout).
 */
public interface OnRefreshListener {

  void onRefreshStarted(View view);
}
