/*
 * Binds four required views into FeedbackActivity: the radio group rbt_group and its three buttons
 * rbt_crash, rbt_loc_fail and rbt_other, each cast to its field's type. reset sets all four fields
 * back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

public class FeedbackActivity$$ViewInjector {
  /**
   * Each lookup passes a field description, so a missing view can be reported by name.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.FeedbackActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rbt_group, "field 'radioGroup'");
    target.radioGroup = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.rbt_crash, "field 'btnCrash'");
    target.btnCrash = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.rbt_loc_fail, "field 'btnLocFail'");
    target.btnLocFail = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.rbt_other, "field 'btnOther'");
    target.btnOther = (RadioButton) view;
  }

  public static void reset(com.melnevan.tianshui.FeedbackActivity target) {
    target.radioGroup = null;
    target.btnCrash = null;
    target.btnLocFail = null;
    target.btnOther = null;
  }
}
