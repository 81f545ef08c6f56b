/*
 * Binds the four views of the volunteer registration screen onto the activity's fields, and can
 * clear them again. inject looks up each id in the source through the finder. findRequiredView
 * fails for an id the layout lacks. Each view is then cast to its field's type.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

/**
 * <p/>
 * Generated class from Butter Knife.  Do not modify!
 */
public class MicroPowerBecomeVolunteerActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerBecomeVolunteerActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edt_user_id, "field 'edtUserId'");
    target.edtUserId = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.lst_volunteer, "field 'lstVolunteer'");
    target.lstVolunteer = (com.melnevan.tianshui.ui.ListViewInScrollView) view;
    view = finder.findRequiredView(source, R.id.tiaokuancheckbox, "field 'cbPtotocol'");
    target.cbPtotocol = (android.widget.CheckBox) view;
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister'");
    target.btnRegister = (android.widget.Button) view;
  }

  /**
   * Sets all four injected fields back to null, so the activity stops holding the views.
   */
  public static void reset(com.melnevan.tianshui.MicroPowerBecomeVolunteerActivity target) {
    target.edtUserId = null;
    target.lstVolunteer = null;
    target.cbPtotocol = null;
    target.btnRegister = null;
  }
}
