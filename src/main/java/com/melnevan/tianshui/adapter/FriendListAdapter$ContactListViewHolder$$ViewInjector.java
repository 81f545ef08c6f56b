/*
 * Binds and unbinds the seven child views of a friend list row holder. inject finds each id in the
 * source, casts the view to the field's declared type and assigns it. reset clears all seven
 * fields to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class FriendListAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.FriendListAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_contact_avatar, "field 'mImgAvatar'");
    target.mImgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_contact_name, "field 'mTxtName'");
    target.mTxtName = (TextView) view;
    // The alpha id fills mTxtAlpha, the header text that is shown in place of the friend section
    // on letter rows.
    view = finder.findRequiredView(source, R.id.alpha, "field 'mTxtAlpha'");
    target.mTxtAlpha = (TextView) view;
    // The cast to RelativeLayout must match the type of the rl_friend_item view in the row layout,
    // or inject fails with a ClassCastException.
    view = finder.findRequiredView(source, R.id.rl_friend_item, "field 'mRlFriendItem'");
    target.mRlFriendItem = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.img_device_indicator, "field 'imgDeviceIndicator'");
    target.imgDeviceIndicator = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_alarm, "field 'imgDeviceAlarm'");
    target.imgDeviceAlarm = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_mine, "field 'mTxtMine'");
    target.mTxtMine = (TextView) view;
  }

  /**
   * Clears the seven fields, in the same set that inject assigns, so the holder drops its
   * references to the row's views.
   */
  public static void reset(com.melnevan.tianshui.adapter.FriendListAdapter.ContactListViewHolder target) {
    target.mImgAvatar = null;
    target.mTxtName = null;
    target.mTxtAlpha = null;
    target.mRlFriendItem = null;
    target.imgDeviceIndicator = null;
    target.imgDeviceAlarm = null;
    target.mTxtMine = null;
  }
}
