/*
 * Binds the views of AppDetailActivity's layout to its fields, and clears them again. inject looks
 * up each id through the given Finder on the source and casts the result to the field's type.
 * reset nulls the same nineteen fields, so the activity's view references can be dropped. inject
 * must run once the layout exists, and reset undoes exactly what inject set.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;

public class AppDetailActivity$$ViewInjector {
  /**
   * Every lookup is required: when an id is missing, the finder fails with a message that names
   * the field through the description string. Renaming a field or a layout id must therefore be
   * matched here. The cast after each lookup must fit the field's declared type, or injection
   * throws a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.AppDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.AMapView, "field 'mMapView'");
    target.mMapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.txt_escort, "field 'txtEscort'");
    target.txtEscort = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_day, "field 'txtDay'");
    target.txtDay = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_alarm_type, "field 'txtAlarmType'");
    target.txtAlarmType = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_location_addr, "field 'txtLocationAddr'");
    target.txtLocationAddr = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_location_time, "field 'txtLocationTime'");
    target.txtLocationTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_query_track, "field 'rlHistoryTrack'");
    target.rlHistoryTrack = (RelativeLayout) view;
    // The view under R.id.rl_has_been_guard_you is cast to LinearLayout, so the layout must
    // declare it as a LinearLayout or a subclass of it.
    view = finder.findRequiredView(source, R.id.rl_has_been_guard_you, "field 'llHasBeenGuardYou'");
    target.llHasBeenGuardYou = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.rl_alarm_info, "field 'llAlarmInfo'");
    target.llAlarmInfo = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.txt_app_contact_num, "field 'txtAppContactNum'");
    target.txtAppContactNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_app_contact_dial, "field 'imgAppContactDial'");
    target.imgAppContactDial = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_post, "field 'txtPost'");
    target.txtPost = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_start_time, "field 'txtStartTime'");
    target.txtStartTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_end_time, "field 'txtEndTime'");
    target.txtEndTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_user_depict, "field 'txtDepict'");
    target.txtDepict = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_friend_op, "field 'txtFriendOp'");
    target.txtFriendOp = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_clear_chat, "field 'rlClearChat'");
    target.rlClearChat = (RelativeLayout) view;
  }

  /**
   * Nulls exactly the fields inject assigned, in the same order, and leaves the views themselves
   * untouched.
   */
  public static void reset(com.melnevan.tianshui.AppDetailActivity target) {
    target.mMapView = null;
    target.txtEscort = null;
    target.txtDay = null;
    target.txtAlarmType = null;
    target.imgAvatar = null;
    target.txtLocationAddr = null;
    target.txtLocationTime = null;
    target.rlHistoryTrack = null;
    target.llHasBeenGuardYou = null;
    target.llAlarmInfo = null;
    target.txtAppContactNum = null;
    target.imgAppContactDial = null;
    target.txtName = null;
    target.txtPost = null;
    target.txtStartTime = null;
    target.txtEndTime = null;
    target.txtDepict = null;
    target.txtFriendOp = null;
    target.rlClearChat = null;
  }
}
