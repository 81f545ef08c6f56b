/*
 * Binds two views of the activity by id: inject finds the list view and the letter index view
 * through the finder, which fails naming the field if one is absent, and reset nulls both fields.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyLetterListView;

public class AddGroupMemberActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.AddGroupMemberActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.MyLetterListView, "field 'letterListView'");
    target.letterListView = (MyLetterListView) view;
  }

  public static void reset(com.melnevan.tianshui.AddGroupMemberActivity target) {
    target.mListView = null;
    target.letterListView = null;
  }
}
