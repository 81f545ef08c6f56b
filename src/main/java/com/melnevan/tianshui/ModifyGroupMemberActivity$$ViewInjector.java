/*
 * Binds the group-member screen's list view and letter index bar to the activity's fields;
 * ButterKnife's findRequiredView fails if either view is missing.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyLetterListView;

public class ModifyGroupMemberActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ModifyGroupMemberActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.MyLetterListView, "field 'letterListView'");
    target.letterListView = (MyLetterListView) view;
  }

  /**
   * Clears both view references so the activity no longer holds the views.
   */
  public static void reset(ModifyGroupMemberActivity target) {
    target.mListView = null;
    target.letterListView = null;
  }
}
