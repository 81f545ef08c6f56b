/*
 * Binds the views of an information-feed row to the holder fields, and reset clears them. Avatar,
 * name, time and content are required lookups, so inject fails if the layout lacks any of them.
 * The three image rows, the nine image slots, the delete text and the type text are optional
 * lookups, so a missing id leaves that field null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class TianshuiInformationListAdapter$FriendCircleListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TianshuiInformationListAdapter.FriendCircleListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_time, "field 'txtTime'");
    target.txtTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_content, "field 'txtContent'");
    target.txtContent = (TextView) view;
    // Optional lookups return null instead of failing, so the holder can still be built from a
    // layout that omits these views.
    view = finder.findOptionalView(source, R.id.ll_line_1);
    target.line1 = (LinearLayout) view;
    view = finder.findOptionalView(source, R.id.img_1);
    target.img1 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_2);
    target.img2 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_3);
    target.img3 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.ll_line_2);
    target.line2 = (LinearLayout) view;
    view = finder.findOptionalView(source, R.id.img_4);
    target.img4 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_5);
    target.img5 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_6);
    target.img6 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.ll_line_3);
    target.line3 = (LinearLayout) view;
    view = finder.findOptionalView(source, R.id.img_7);
    target.img7 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_8);
    target.img8 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_9);
    target.img9 = (ImageView) view;
    view = finder.findOptionalView(source, R.id.txt_del);
    target.txtDel = (TextView) view;
    view = finder.findOptionalView(source, R.id.txt_type);
    target.txtMsgType = (TextView) view;
  }

  /**
   * Clears all eighteen references, required and optional alike.
   */
  public static void reset(TianshuiInformationListAdapter.FriendCircleListViewHolder target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtTime = null;
    target.txtContent = null;
    target.line1 = null;
    target.img1 = null;
    target.img2 = null;
    target.img3 = null;
    target.line2 = null;
    target.img4 = null;
    target.img5 = null;
    target.img6 = null;
    target.line3 = null;
    target.img7 = null;
    target.img8 = null;
    target.img9 = null;
    target.txtDel = null;
    target.txtMsgType = null;
  }
}
