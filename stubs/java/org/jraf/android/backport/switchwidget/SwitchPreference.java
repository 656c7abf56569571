package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * Small replacement for the switch backport's preference, which is not served in the form the app
 * calls: a two-state preference that shows a Switch in its row, hands each bound Switch to the
 * OnBindViewListener, and stores what the Switch is turned to.
 */
public class SwitchPreference extends TwoStatePreference {

  public interface OnBindViewListener {

    void onBindView(Switch _switch);
  }

  private OnBindViewListener mOnBindListener;

  public SwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnBindListener(OnBindViewListener listener) {
    mOnBindListener = listener;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
    if (frame.getChildCount() == 0) {
      Switch created = new Switch(getContext());
      created.setFocusable(false);
      frame.addView(created);
    }
    frame.setVisibility(View.VISIBLE);
    Switch widget = (Switch) frame.getChildAt(0);
    widget.setOnCheckedChangeListener(null);
    widget.setChecked(isChecked());
    widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (callChangeListener(checked)) {
          setChecked(checked);
        } else {
          button.setChecked(!checked);
        }
      }
    });
    if (mOnBindListener != null) {
      mOnBindListener.onBindView(widget);
    }
  }
}
