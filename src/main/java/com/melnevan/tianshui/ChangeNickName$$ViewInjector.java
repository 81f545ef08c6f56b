/*
 * Binds ChangeNickName's three views: inject looks up each id on the source through the finder and
 * casts it into the matching field, failing on a missing view, and reset sets the same fields back
 * to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ChangeNickName$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChangeNickName target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_change_nick_name, "field 'mTxtTitle'");
    target.mTxtTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.edt_change_nick_name, "field 'mEdtNickName'");
    target.mEdtNickName = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_confirm, "field 'mBtnConfirm'");
    target.mBtnConfirm = (Button) view;
  }

  public static void reset(ChangeNickName target) {
    target.mTxtTitle = null;
    target.mEdtNickName = null;
    target.mBtnConfirm = null;
  }
}
