/*
 * Binds the title text and new-message image of a message category row to the holder. inject finds
 * each required view by id and casts it, and reset sets both fields back to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MessageCategoryListAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MessageCategoryListAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_msg_title, "field 'mTxtMsgTitle'");
    target.mTxtMsgTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_new_msg, "field 'mImgNewMsg'");
    target.mImgNewMsg = (ImageView) view;
  }

  public static void reset(MessageCategoryListAdapter.ContactListViewHolder target) {
    target.mTxtMsgTitle = null;
    target.mImgNewMsg = null;
  }
}
