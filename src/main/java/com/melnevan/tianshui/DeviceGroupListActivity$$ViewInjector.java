/*
 * Binds DeviceGroupListActivity's two view fields. inject finds each required view by id in the
 * source and casts it to the field's type. reset sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class DeviceGroupListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, DeviceGroupListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_group, "field 'lvGroup'");
    target.lvGroup = (SwipeMenuListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  public static void reset(DeviceGroupListActivity target) {
    target.lvGroup = null;
    target.imgNull = null;
  }
}
