/*
 * Binds the three term images, the result text and the pay row of DeviceRechargeActivity to its
 * fields by view id; reset nulls the same five fields so the activity stops holding the views.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DeviceRechargeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.DeviceRechargeActivity target, Object source) {
    View view;
    // Each lookup fails if the id is not found in source, and the quoted string names the field in
    // that error; the cast then assumes the layout's view type.
    view = finder.findRequiredView(source, R.id.btn_recharge_one, "field 'imgRechargeOne'");
    target.imgRechargeOne = (ImageView) view;
    view = finder.findRequiredView(source, R.id.btn_recharge_two, "field 'imgRechargeTwo'");
    target.imgRechargeTwo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.btn_recharge_three, "field 'imgRechargeThree'");
    target.imgRechargeThree = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_recharge_introduce, "field 'txtRecharge'");
    target.txtRecharge = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_recharge, "field 'rlRecharge'");
    target.rlRecharge = (RelativeLayout) view;
  }

  public static void reset(DeviceRechargeActivity target) {
    target.imgRechargeOne = null;
    target.imgRechargeTwo = null;
    target.imgRechargeThree = null;
    target.txtRecharge = null;
    target.rlRecharge = null;
  }
}
