/*
 * Looks up the title and date text views of a sign-in row by id and stores them in the holder;
 * reset clears both references. Both lookups are required, so a layout that lacks either id makes
 * inject fail.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class SignInListAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SignInListAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_msg_title, "field 'mTxtMsgTitle'");
    target.mTxtMsgTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_date, "field 'mTxtDate'");
    target.mTxtDate = (TextView) view;
  }

  public static void reset(SignInListAdapter.ContactListViewHolder target) {
    target.mTxtMsgTitle = null;
    target.mTxtDate = null;
  }
}
