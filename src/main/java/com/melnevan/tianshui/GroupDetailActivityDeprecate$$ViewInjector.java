/*
 * Binds the comment list for GroupDetailActivityDeprecate. inject looks up the required view with
 * id lv_group_comment through the finder and casts it to XListView, and reset sets that field back
 * to null.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.xlistview.XListView;

public class GroupDetailActivityDeprecate$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.GroupDetailActivityDeprecate target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_group_comment, "field 'lvGroupCommentList'");
    target.lvGroupCommentList = (XListView) view;
  }

  public static void reset(com.melnevan.tianshui.GroupDetailActivityDeprecate target) {
    target.lvGroupCommentList = null;
  }
}
