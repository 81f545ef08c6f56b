/*
 * Binds the three password EditText fields of ModifyPwdActivity to their layout views through
 * ButterKnife, and reset sets them back to null; inject must run before the activity reads any of
 * these fields.
 */
package com.melnevan.tianshui;

import android.widget.EditText;

import butterknife.ButterKnife;

public class ModifyPwdActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, ModifyPwdActivity target, Object source)
  {
    target.edtOldPwd = ((EditText)finder.findRequiredView(source, R.id.edt_old_pwd, "field 'edtOldPwd'"));
    target.edtNewPwd = ((EditText)finder.findRequiredView(source, R.id.edt_pwd, "field 'edtNewPwd'"));
    target.edtConfirmNewPwd = ((EditText)finder.findRequiredView(source, R.id.edt_pwd2, "field 'edtConfirmNewPwd'"));
  }

  public static void reset(ModifyPwdActivity target)
  {
    target.edtOldPwd = null;
    target.edtNewPwd = null;
    target.edtConfirmNewPwd = null;
  }
}
