/*
 * Looks up the required view with id lv_conversation and stores it as a ListView in the activity's
 * listView field; reset clears that field to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class EaseConversationListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.EaseConversationListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_conversation, "field 'listView'");
    target.listView = (ListView) view;
  }

  public static void reset(com.melnevan.tianshui.EaseConversationListActivity target) {
    target.listView = null;
  }
}
