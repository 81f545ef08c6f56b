/*
 * Binds the seven views that FriendConfirmActivity marks with @InjectView and clears them again.
 * inject runs before the activity reads those fields, and reset puts them back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FriendConfirmActivity$$ViewInjector {
  /**
   * Each lookup uses findRequiredView, so a layout without one of these ids fails here, and the
   * quoted field name is part of that failure message. Each found view is cast to the field's
   * declared type.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.FriendConfirmActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_mobile_title, "field 'mTxtMobileTitle'");
    target.mTxtMobileTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_mobile_num, "field 'mTxtMobileNum'");
    target.mTxtMobileNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_province_city, "field 'mTxtProvinceCity'");
    target.mTxtProvinceCity = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_gender, "field 'mTxtGender'");
    target.mTxtGender = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_friend_name, "field 'mTxtFriendName'");
    target.mTxtFriendName = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_friend_avatar, "field 'mImgFriendAvatar'");
    target.mImgFriendAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.rl_clear_chat, "field 'rlClearChat'");
    target.rlClearChat = (RelativeLayout) view;
  }

  /**
   * Nulls the same seven fields that inject sets, so the activity stops holding those views.
   */
  public static void reset(com.melnevan.tianshui.FriendConfirmActivity target) {
    target.mTxtMobileTitle = null;
    target.mTxtMobileNum = null;
    target.mTxtProvinceCity = null;
    target.mTxtGender = null;
    target.mTxtFriendName = null;
    target.mImgFriendAvatar = null;
    target.rlClearChat = null;
  }
}
