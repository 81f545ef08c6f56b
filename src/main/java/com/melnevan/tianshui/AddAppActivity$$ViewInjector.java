/*
 * Binds the three views AddAppActivity uses to its fields once ButterKnife.inject runs, and clears
 * them again in reset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class AddAppActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AddAppActivity target, Object source) {
    View view;
    // The quoted text names the field in the error that findRequiredView raises when the id is not
    // found in source.
    view = finder.findRequiredView(source, R.id.edt_app_num, "field 'mEdtAppNum'");
    target.mEdtAppNum = (EditText) view;
    view = finder.findRequiredView(source, R.id.ll_scan, "field 'mLlScan'");
    target.mLlScan = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_contact, "field 'mLlContact'");
    target.mLlContact = (LinearLayout) view;
  }

  public static void reset(AddAppActivity target) {
    target.mEdtAppNum = null;
    target.mLlScan = null;
    target.mLlContact = null;
  }
}
