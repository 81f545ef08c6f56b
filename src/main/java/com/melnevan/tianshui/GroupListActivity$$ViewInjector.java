/*
 * Binds the three views GroupListActivity uses by finding each layout id in the source and casting
 * it to the field's type, and sets those fields back to null on reset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class GroupListActivity$$ViewInjector {
  /**
   * Each lookup is required, so a layout without one of these ids fails here instead of leaving a
   * field null.
   */
  public static void inject(ButterKnife.Finder finder, GroupListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_add_group, "field 'mRlAddGroup'");
    target.mRlAddGroup = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.lv_group, "field 'lvGroup'");
    target.lvGroup = (SwipeMenuListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  public static void reset(GroupListActivity target) {
    target.mRlAddGroup = null;
    target.lvGroup = null;
    target.imgNull = null;
  }
}
