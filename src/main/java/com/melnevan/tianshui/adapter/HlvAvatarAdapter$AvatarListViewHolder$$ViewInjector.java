/*
 * Fills the five view fields of an AvatarListViewHolder from an inflated gallery item by id
 * through the given finder, casting each view to its field type. reset sets those five fields back
 * to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class HlvAvatarAdapter$AvatarListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HlvAvatarAdapter.AvatarListViewHolder target, Object source) {
    View view;
    // Each lookup fails with the quoted field name when the id is missing, so the item layout must
    // contain all five ids.
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtMemberName'");
    target.txtMemberName = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_device_indicator, "field 'imgIndicator'");
    target.imgIndicator = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_alarm, "field 'imgAlarm'");
    target.imgAlarm = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_group_host, "field 'imgGroupHost'");
    target.imgGroupHost = (ImageView) view;
  }

  public static void reset(HlvAvatarAdapter.AvatarListViewHolder target) {
    target.imgAvatar = null;
    target.txtMemberName = null;
    target.imgIndicator = null;
    target.imgAlarm = null;
    target.imgGroupHost = null;
  }
}
