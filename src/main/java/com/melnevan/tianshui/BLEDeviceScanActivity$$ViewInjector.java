/*
 * Binds the two device list views of BLEDeviceScanActivity by id when ButterKnife injects the
 * activity, and clears both fields again on reset.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyListView;

public class BLEDeviceScanActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BLEDeviceScanActivity target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the source, and the cast expects a
    // MyListView there.
    view = finder.findRequiredView(source, R.id.lv_my_device, "field 'lvMyDevice'");
    target.lvMyDevice = (MyListView) view;
    view = finder.findRequiredView(source, R.id.lv_other_device, "field 'lvOtherDevice'");
    target.lvOtherDevice = (MyListView) view;
  }

  public static void reset(BLEDeviceScanActivity target) {
    target.lvMyDevice = null;
    target.lvOtherDevice = null;
  }
}
