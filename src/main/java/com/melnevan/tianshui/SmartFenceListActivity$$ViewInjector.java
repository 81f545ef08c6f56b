/*
 * Binds the activity's list and empty-image fields to the views with IDs lv_fence and img_null;
 * reset sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class SmartFenceListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SmartFenceListActivity target, Object source) {
    View view;
    // The string names the field in ButterKnife's error when no view with this ID is found in
    // source.
    view = finder.findRequiredView(source, R.id.lv_fence, "field 'lvFence'");
    target.lvFence = (SwipeMenuListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  public static void reset(SmartFenceListActivity target) {
    target.lvFence = null;
    target.imgNull = null;
  }
}
