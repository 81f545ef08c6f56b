/*
 * Binds the avatar image, name text and gender icon of DeviceQRCodeActivity to its fields by view
 * id, and nulls them again in reset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DeviceQRCodeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.DeviceQRCodeActivity target, Object source) {
    View view;
    // Fails if the id is missing from source; the quoted text names the field in that error.
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_gender, "field 'imgGender'");
    target.imgGender = (ImageView) view;
  }

  public static void reset(DeviceQRCodeActivity target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.imgGender = null;
  }
}
