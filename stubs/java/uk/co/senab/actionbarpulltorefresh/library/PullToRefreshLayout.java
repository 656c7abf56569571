package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Small replacement for ActionBar-PullToRefresh's layout, which is not served in the form the app
 * calls. A downward pull, while no child can scroll up any more, shows a progress bar at the top
 * and calls the listener; setRefreshComplete hides the bar.
 */
public class PullToRefreshLayout extends FrameLayout {

  private final int mTouchSlop;

  private OnRefreshListener mListener;

  private ProgressBar mProgress;

  private boolean mRefreshing;

  private float mDownY;

  public PullToRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  void setOnRefreshListener(OnRefreshListener listener) {
    mListener = listener;
  }

  public void setRefreshing(boolean refreshing) {
    mRefreshing = refreshing;
    if (refreshing && mProgress == null) {
      // The bar sits inside this layout at its top; the library shows its header over the action
      // bar instead.
      mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
      mProgress.setIndeterminate(true);
      addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }
    if (mProgress != null) {
      mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }
  }

  public boolean isRefreshing() {
    return mRefreshing;
  }

  public void setRefreshComplete() {
    setRefreshing(false);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      mDownY = event.getY();
    }
    return event.getActionMasked() == MotionEvent.ACTION_MOVE && isPull(event) && !canScrollUp(this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Refresh starts on release once the finger has passed the touch slop; the library starts it
    // during the pull at a set distance.
    if (event.getActionMasked() == MotionEvent.ACTION_UP && isPull(event) && mListener != null) {
      setRefreshing(true);
      mListener.onRefreshStarted(this);
    }
    return true;
  }

  private boolean isPull(MotionEvent event) {
    return !mRefreshing && event.getY() - mDownY > mTouchSlop;
  }

  private static boolean canScrollUp(View view) {
    if (view.canScrollVertically(-1)) {
      return true;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (group.getChildAt(i).getVisibility() == View.VISIBLE && canScrollUp(group.getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }
}
