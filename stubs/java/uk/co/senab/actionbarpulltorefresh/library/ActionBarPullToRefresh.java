package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Small replacement for ActionBar-PullToRefresh's setup, which is not served in the form the app
 * calls: it hands the listener to the layout.
 */
public class ActionBarPullToRefresh {

  public static SetupWizard from(Activity activity) {
    return new SetupWizard();
  }

  public static class SetupWizard {

    private OnRefreshListener mListener;

    public SetupWizard allChildrenArePullable() {
      return this;
    }

    public SetupWizard listener(OnRefreshListener listener) {
      mListener = listener;
      return this;
    }

    public void setup(PullToRefreshLayout layout) {
      layout.setOnRefreshListener(mListener);
    }
  }
}
