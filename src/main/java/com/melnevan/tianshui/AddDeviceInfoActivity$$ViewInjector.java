/*
 * Looks up the eight views AddDeviceInfoActivity needs by id, casts each into its matching field,
 * and nulls them all again in reset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AddDeviceInfoActivity$$ViewInjector {
  /**
   * Called through ButterKnife.inject(this) in onCreate. Every lookup is required, so a layout
   * missing any one of these ids stops injection instead of leaving a null field.
   */
  public static void inject(ButterKnife.Finder finder, final AddDeviceInfoActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_elder_device, "field 'mElderDevice'");
    target.mElderDevice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_child_device, "field 'mChildDevice'");
    target.mChildDevice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_pet_device, "field 'mPetDevice'");
    target.mPetDevice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_car_device, "field 'mCarDevice'");
    target.mCarDevice = (RelativeLayout) view;
    // The phone row and field are bound even when the activity later hides that row, since
    // visibility is set only after injection.
    view = finder.findRequiredView(source, R.id.rl_device_tel, "field 'rlDeviceTel'");
    target.rlDeviceTel = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.edt_device_tel, "field 'mEdtDeviceTel'");
    target.mEdtDeviceTel = (EditText) view;
    view = finder.findRequiredView(source, R.id.edt_device_name, "field 'mEdtDeviceName'");
    target.mEdtDeviceName = (EditText) view;
    view = finder.findRequiredView(source, R.id.txt_device_name, "field 'mTxtDeviceName'");
    target.mTxtDeviceName = (TextView) view;
  }

  /**
   * Clears every injected reference so the activity fields no longer hold the views.
   */
  public static void reset(AddDeviceInfoActivity target) {
    target.mElderDevice = null;
    target.mChildDevice = null;
    target.mPetDevice = null;
    target.mCarDevice = null;
    target.rlDeviceTel = null;
    target.mEdtDeviceTel = null;
    target.mEdtDeviceName = null;
    target.mTxtDeviceName = null;
  }
}
