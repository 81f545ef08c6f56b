/*
 * Binds the eight views of the normal user's micro power screen to the target's fields. Each view
 * is looked up as required and cast to its widget type, and reset clears all eight fields.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

public class MicroPowerForNormalActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerForNormalActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (android.widget.TextView) view;
    // The txt_i_need_help view is stored in txtJoinVolunteer, the field the activity styles as its
    // join-volunteer button.
    view = finder.findRequiredView(source, R.id.txt_i_need_help, "field 'txtJoinVolunteer'");
    target.txtJoinVolunteer = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.txt_volunteer_num, "field 'txtCountVolunteer'");
    target.txtCountVolunteer = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.txt_ask_help_num, "field 'txtCountForHelper'");
    target.txtCountForHelper = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.txt_helped_num, "field 'txtCountHelp'");
    target.txtCountHelp = (android.widget.TextView) view;
    // Likewise, txt_goto_rank is stored as txtCountUser, which the activity fills with the
    // user-count sentence.
    view = finder.findRequiredView(source, R.id.txt_goto_rank, "field 'txtCountUser'");
    target.txtCountUser = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.rl_questions, "field 'rlQuestion'");
    target.rlQuestion = (android.widget.RelativeLayout) view;
  }

  public static void reset(com.melnevan.tianshui.MicroPowerForNormalActivity target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtJoinVolunteer = null;
    target.txtCountVolunteer = null;
    target.txtCountForHelper = null;
    target.txtCountHelp = null;
    target.txtCountUser = null;
    target.rlQuestion = null;
  }
}
