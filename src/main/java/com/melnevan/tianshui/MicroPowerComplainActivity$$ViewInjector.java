/*
 * Binds the complaint screen's text box. inject looks up the required edt_complain view in source
 * and stores it on the target as an EditText, and reset clears that reference.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

public class MicroPowerComplainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerComplainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edt_complain, "field 'edtComplain'");
    target.edtComplain = (android.widget.EditText) view;
  }

  public static void reset(com.melnevan.tianshui.MicroPowerComplainActivity target) {
    target.edtComplain = null;
  }
}
