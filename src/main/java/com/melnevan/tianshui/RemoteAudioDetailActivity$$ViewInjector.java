/*
 * Binds six views of RemoteAudioDetailActivity by their ids into its fields, and reset clears
 * those fields again.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class RemoteAudioDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RemoteAudioDetailActivity target, Object source) {
    View view;
    // findRequiredView fails with an error naming the given field if source has no view with that
    // id, so injection stops at the first missing view.
    view = finder.findRequiredView(source, R.id.img_user_avatar, "field 'imgAvartar'");
    target.imgAvartar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_date, "field 'txtDate'");
    target.txtDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_voice, "field 'rlVoice'");
    target.rlVoice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_second, "field 'txtSecond'");
    target.txtSecond = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_voice, "field 'imgVoice'");
    target.imgVoice = (ImageView) view;
  }

  /**
   * Sets every bound field back to null, so the activity no longer holds references to its views.
   */
  public static void reset(RemoteAudioDetailActivity target) {
    target.imgAvartar = null;
    target.txtName = null;
    target.txtDate = null;
    target.rlVoice = null;
    target.txtSecond = null;
    target.imgVoice = null;
  }
}
