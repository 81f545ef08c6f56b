/*
 * Binds the nine views of a message list row to the holder's fields. inject looks up each id
 * through the Finder, which demands that the view exist, and casts it to the type declared on the
 * field. A mismatch between layout and field type therefore fails at the cast rather than later.
 * reset clears the same nine fields to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MessageListAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MessageListAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_msg_type, "field 'mImgMsgType'");
    target.mImgMsgType = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_msg_title, "field 'mTxtMsgTitle'");
    target.mTxtMsgTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_date, "field 'mTxtDate'");
    target.mTxtDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_msg_item, "field 'mRlMsgItem'");
    target.mRlMsgItem = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_msg_time, "field 'mTxtMsgTime'");
    target.mTxtMsgTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_msg_content, "field 'mTxtMsgContent'");
    target.mTxtMsgContent = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_msg_read, "field 'mImgMsgRead'");
    target.mImgMsgRead = (ImageView) view;
    view = finder.findRequiredView(source, R.id.rl_voice, "field 'mRlVoice'");
    target.mRlVoice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.iv_voice, "field 'mImgVoice'");
    target.mImgVoice = (ImageView) view;
  }

  /**
   * Clears every field assigned in inject, so the holder no longer keeps the row's views
   * reachable.
   */
  public static void reset(MessageListAdapter.ContactListViewHolder target) {
    target.mImgMsgType = null;
    target.mTxtMsgTitle = null;
    target.mTxtDate = null;
    target.mRlMsgItem = null;
    target.mTxtMsgTime = null;
    target.mTxtMsgContent = null;
    target.mImgMsgRead = null;
    target.mRlVoice = null;
    target.mImgVoice = null;
  }
}
