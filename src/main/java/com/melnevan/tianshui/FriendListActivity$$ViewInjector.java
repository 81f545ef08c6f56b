/*
 * Binds the three views that FriendListActivity marks for injection. inject looks up each id in
 * the given source through the finder, which requires the view to be present, and casts it to its
 * field's type. reset sets the same three fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

public class FriendListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.FriendListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = (com.baoyz.swipemenulistview.SwipeMenuListView) view;
    view = finder.findRequiredView(source, R.id.MyLetterListView, "field 'letterListView'");
    target.letterListView = (com.melnevan.tianshui.ui.MyLetterListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (android.widget.ImageView) view;
  }

  public static void reset(com.melnevan.tianshui.FriendListActivity target) {
    target.mListView = null;
    target.letterListView = null;
    target.imgNull = null;
  }
}
