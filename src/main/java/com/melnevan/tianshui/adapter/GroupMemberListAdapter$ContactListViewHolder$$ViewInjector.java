/*
 * Copies each view that a ContactListViewHolder needs out of an inflated list row into the
 * holder's fields, and later clears them. inject looks up eight ids through the supplied finder
 * and casts each view to the field's widget type. reset sets the same eight fields back to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class GroupMemberListAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GroupMemberListAdapter.ContactListViewHolder target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is absent, and the quoted
    // field description names the culprit. The row layout must therefore hold all eight ids, and
    // the cast that follows also fails if a view has a different widget type.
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
    view = finder.findRequiredView(source, R.id.img_alarm, "field 'imgDeviceAlarm'");
    target.imgDeviceAlarm = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_group_host, "field 'imgGroupHost'");
    target.imgGroupHost = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_mine, "field 'mTxtMine'");
    target.mTxtMine = (TextView) view;
  }

  public static void reset(GroupMemberListAdapter.ContactListViewHolder target) {
    target.mImgAvatar = null;
    target.mTxtName = null;
    target.mTxtAlpha = null;
    target.mRlFriendItem = null;
    target.imgDeviceIndicator = null;
    target.imgDeviceAlarm = null;
    target.imgGroupHost = null;
    target.mTxtMine = null;
  }
}
