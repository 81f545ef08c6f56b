/*
 * Binds the three views GroupQRCodeActivity marks for injection. inject looks up each id in source
 * through the finder and casts the view into the matching field, and reset sets the same fields
 * back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class GroupQRCodeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.GroupQRCodeActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name in its message when source has no view
    // with this id.
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.txt_group_type, "field 'txtGroupType'");
    target.txtGroupType = (android.widget.TextView) view;
  }

  public static void reset(com.melnevan.tianshui.GroupQRCodeActivity target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtGroupType = null;
  }
}
