/*
 * Binds GroupMemberListActivity's list, letter bar and add-member row. inject looks each one up by
 * id in source through ButterKnife's Finder, and findRequiredView throws if a view is missing.
 * reset sets all three fields back to null.
 */
package com.melnevan.tianshui;

import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyLetterListView;
import com.baoyz.swipemenulistview.SwipeMenuListView;

public class GroupMemberListActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, GroupMemberListActivity target, Object source)
  {
    target.mListView = ((SwipeMenuListView)finder.findRequiredView(source, R.id.list_view, "field 'mListView'"));
    target.letterListView = ((MyLetterListView)finder.findRequiredView(source, R.id.MyLetterListView, "field 'letterListView'"));
    target.mRlAddFriend = ((RelativeLayout)finder.findRequiredView(source, R.id.rl_add_friend, "field 'mRlAddFriend'"));
  }

  /**
   * Lets the activity drop its references to the views once they are no longer needed.
   */
  public static void reset(GroupMemberListActivity target)
  {
    target.mListView = null;
    target.letterListView = null;
    target.mRlAddFriend = null;
  }
}
