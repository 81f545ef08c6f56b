/*
 * Binds the personal-info screen's views to fields of PersonalInfoActivity and later clears them.
 * inject looks up each of fifteen view ids through the ButterKnife Finder against the given source
 * and casts each result to the widget type of its field. reset sets the same fifteen fields to
 * null. inject has to run once the layout holding these ids is in place; reset drops the view
 * references afterwards.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

public class PersonalInfoActivity$$ViewInjector {
  /**
   * Each findRequiredView call fails when its id is absent from the source, and the description
   * string names the field in that failure. The cast that follows fixes the expected widget type,
   * so a layout that puts a different widget under one of these ids fails with a
   * ClassCastException at this point.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.PersonalInfoActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_user_avatar, "field 'imgUserAvatar'");
    target.imgUserAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.edt_user_name, "field 'edtUserName'");
    target.edtUserName = (EditText) view;
    view = finder.findRequiredView(source, R.id.txt_user_tel, "field 'txtUserTel'");
    target.txtUserTel = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_post, "field 'txtPost'");
    target.txtPost = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_start_time, "field 'txtStartTime'");
    target.txtStartTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_end_time, "field 'txtEndTime'");
    target.txtEndTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_user_depict, "field 'txtDepict'");
    target.txtDepict = (TextView) view;
    // The toggle_steal id feeds the tgl_steal field that PersonalInfoActivity reads to set and
    // send the invisibility state.
    view = finder.findRequiredView(source, R.id.toggle_steal, "field 'tgl_steal'");
    target.tgl_steal = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.rl_my_QRCode, "field 'rlMyQRCode'");
    target.rlMyQRCode = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_modify_pwd, "field 'rlModifyPwd'");
    target.rlModifyPwd = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.radio_user_gender, "field 'rgUserGender'");
    target.rgUserGender = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.radio_user_male, "field 'rbtUserMale'");
    target.rbtUserMale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.radio_user_female, "field 'rbtUserFemale'");
    target.rbtUserFemale = (RadioButton) view;
    // The id and the field name differ here, and the binding follows the id.
    view = finder.findRequiredView(source, R.id.rl_query_track, "field 'rlHistoryTrack'");
    target.rlHistoryTrack = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_data_statistic, "field 'rlDataStatistic'");
    target.rlDataStatistic = (RelativeLayout) view;
  }

  /**
   * Clears every field that inject set, in the same order, and touches nothing else on the target.
   */
  public static void reset(com.melnevan.tianshui.PersonalInfoActivity target) {
    target.imgUserAvatar = null;
    target.edtUserName = null;
    target.txtUserTel = null;
    target.txtPost = null;
    target.txtStartTime = null;
    target.txtEndTime = null;
    target.txtDepict = null;
    target.tgl_steal = null;
    target.rlMyQRCode = null;
    target.rlModifyPwd = null;
    target.rgUserGender = null;
    target.rbtUserMale = null;
    target.rbtUserFemale = null;
    target.rlHistoryTrack = null;
    target.rlDataStatistic = null;
  }
}
