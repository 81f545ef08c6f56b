/*
 * Binds views for AddDeviceMd5Activity: inject looks up three required views by id in source and
 * casts them into the activity's fields, and reset sets those same fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class AddDeviceMd5Activity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AddDeviceMd5Activity target, Object source) {
    View view;
    // The last argument names the target field, for the finder's message if the view is absent.
    view = finder.findRequiredView(source, R.id.edt_device_num, "field 'mEdtDeviceNum'");
    target.mEdtDeviceNum = (EditText) view;
    view = finder.findRequiredView(source, R.id.ll_scan, "field 'mScan'");
    target.mScan = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_blue_tooth, "field 'mBlueTooth'");
    target.mBlueTooth = (LinearLayout) view;
  }

  public static void reset(AddDeviceMd5Activity target) {
    target.mEdtDeviceNum = null;
    target.mScan = null;
    target.mBlueTooth = null;
  }
}
