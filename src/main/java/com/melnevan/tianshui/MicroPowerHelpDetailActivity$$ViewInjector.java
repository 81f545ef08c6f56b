/*
 * Binds each view of the help-detail layout to its matching field on the activity, and later
 * clears those fields again. inject asks the finder for every view by resource id, starting from
 * the given source, and casts it to the widget type of the field it fills. The string passed with
 * each lookup names the field in the finder's error when that view is absent. reset sets the same
 * twenty fields back to null, so the activity stops holding the views.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MicroPowerHelpDetailActivity$$ViewInjector {
  /**
   * Every lookup here is required, so a layout missing any of these ids fails at injection time
   * instead of leaving a field null for later code to trip over. A view of the wrong widget type
   * fails at its cast.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerHelpDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvartar'");
    target.imgAvartar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_date, "field 'txtDate'");
    target.txtDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_tag, "field 'txtTag'");
    target.txtTag = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_voice, "field 'rlVoice'");
    target.rlVoice = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_second, "field 'txtSecond'");
    target.txtSecond = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_voice, "field 'imgVoice'");
    target.imgVoice = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_content, "field 'txtContent'");
    target.txtContent = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_comment, "field 'rlComment'");
    target.rlComment = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_comment, "field 'txtComment'");
    target.txtComment = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_comment_title, "field 'txtCommentTitle'");
    target.txtCommentTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_start_comment, "field 'txtStartComment'");
    target.txtStartComment = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_answer, "field 'txtAnswer'");
    target.txtAnswer = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_stars, "field 'llStars'");
    target.llStars = (LinearLayout) view;
    // The five star fields follow the ids imgStar1 to imgStar5 in order. The activity reaches the
    // same views again through findViewById with its starArray, so both must keep pointing at the
    // same ids.
    view = finder.findRequiredView(source, R.id.imgStar1, "field 'star1'");
    target.star1 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgStar2, "field 'star2'");
    target.star2 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgStar3, "field 'star3'");
    target.star3 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgStar4, "field 'star4'");
    target.star4 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgStar5, "field 'star5'");
    target.star5 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_complain, "field 'txtComplain'");
    target.txtComplain = (TextView) view;
  }

  /**
   * Must null exactly the fields that inject sets. A field left out here would keep its view
   * reachable after reset.
   */
  public static void reset(com.melnevan.tianshui.MicroPowerHelpDetailActivity target) {
    target.imgAvartar = null;
    target.txtName = null;
    target.txtDate = null;
    target.txtTag = null;
    target.rlVoice = null;
    target.txtSecond = null;
    target.imgVoice = null;
    target.txtContent = null;
    target.rlComment = null;
    target.txtComment = null;
    target.txtCommentTitle = null;
    target.txtStartComment = null;
    target.txtAnswer = null;
    target.llStars = null;
    target.star1 = null;
    target.star2 = null;
    target.star3 = null;
    target.star4 = null;
    target.star5 = null;
    target.txtComplain = null;
  }
}
