/*
 * Looks up the two mode rows by id in the given source and stores them in the activity's
 * rlSafeMode and rlSaveMode fields; reset sets both back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class ChooseLocatingFrequent$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.ChooseLocatingFrequent target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name if the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.rl_safe_mode, "field 'rlSafeMode'");
    target.rlSafeMode = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_save_mode, "field 'rlSaveMode'");
    target.rlSaveMode = (RelativeLayout) view;
  }

  public static void reset(com.melnevan.tianshui.ChooseLocatingFrequent target) {
    target.rlSafeMode = null;
    target.rlSaveMode = null;
  }
}
