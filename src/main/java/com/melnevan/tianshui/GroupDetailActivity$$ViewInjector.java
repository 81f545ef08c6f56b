/*
 * Binds GroupDetailActivity's rlGroupValidDate field. inject looks up the required view by its
 * layout id through the ButterKnife finder and casts it to RelativeLayout, and reset sets the
 * field back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class GroupDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.GroupDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_group_valid_date, "field 'rlGroupValidDate'");
    target.rlGroupValidDate = (RelativeLayout) view;
  }

  public static void reset(com.melnevan.tianshui.GroupDetailActivity target) {
    target.rlGroupValidDate = null;
  }
}
