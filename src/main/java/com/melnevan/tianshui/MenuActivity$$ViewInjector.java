package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * All three views are required, so a missing id fails injection and names the field.
 */
public class MenuActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final MenuActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_user_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_user_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_msg_center, "field 'imgMsgCenter'");
    target.imgMsgCenter = (ImageView) view;
  }

  /**
   * Clears exactly the fields inject sets. Keep both lists in step.
   */
  public static void reset(MenuActivity target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.imgMsgCenter = null;
  }
}
