package org.jraf.android.backport.switchwidget;

import android.content.Context;

/**
 * Small replacement for the switch backport's widget, which is not served in the form the app
 * calls: the platform's own switch.
 */
public class Switch extends android.widget.Switch {

  public Switch(Context context) {
    super(context);
  }
}
