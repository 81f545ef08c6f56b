/*
 * Binds the member-row views of ModifyGroupMemberAdapter.ContactListViewHolder by resource id;
 * ButterKnife.inject in the holder constructor runs it. inject looks up each of the nine views
 * with findRequiredView and casts it to the field's type. The description string names the field
 * in the error that findRequiredView raises when an id is missing from the layout. reset nulls the
 * same nine fields, so the holder stops referencing the row's views.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class ModifyGroupMemberAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ModifyGroupMemberAdapter.ContactListViewHolder target, Object source) {
    View view;
    // img_fake_checkbox is cast to CheckBox, so the layout element with this id must be a CheckBox
    // or the cast throws ClassCastException.
    view = finder.findRequiredView(source, R.id.img_fake_checkbox, "field 'mCheckbox'");
    target.mCheckbox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.img_contact_avatar, "field 'mImgAvatar'");
    target.mImgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_contact_name, "field 'mTxtName'");
    target.mTxtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.alpha, "field 'mTxtAlpha'");
    target.mTxtAlpha = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_friend_item, "field 'mRlFriendItem'");
    target.mRlFriendItem = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.img_device_indicator, "field 'imgDeviceIndicator'");
    target.imgDeviceIndicator = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_disable_checkbox, "field 'imgDisable'");
    target.imgDisable = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.img_alarm, "field 'imgAlarm'");
    target.imgAlarm = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_mine, "field 'mTxtMine'");
    target.mTxtMine = (TextView) view;
  }

  public static void reset(ModifyGroupMemberAdapter.ContactListViewHolder target) {
    target.mCheckbox = null;
    target.mImgAvatar = null;
    target.mTxtName = null;
    target.mTxtAlpha = null;
    target.mRlFriendItem = null;
    target.imgDeviceIndicator = null;
    target.imgDisable = null;
    target.imgAlarm = null;
    target.mTxtMine = null;
  }
}
