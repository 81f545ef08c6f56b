/*
 * Binds the view with id lv_white_num to the activity's lvWhiteNo field as a SwipeMenuListView
 * when inject runs, and sets that field back to null on reset.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class DeviceWhiteListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.DeviceWhiteListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_white_num, "field 'lvWhiteNo'");
    target.lvWhiteNo = (SwipeMenuListView) view;
  }

  public static void reset(com.melnevan.tianshui.DeviceWhiteListActivity target) {
    target.lvWhiteNo = null;
  }
}
