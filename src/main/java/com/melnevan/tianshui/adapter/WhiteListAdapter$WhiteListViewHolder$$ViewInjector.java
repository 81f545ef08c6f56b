/*
 * Copies the number text view out of an inflated white-list row into WhiteListViewHolder.edtTel,
 * failing if edt_tel is absent; reset clears it.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/** Binder for views in {@link WhiteListAdapter.WhiteListViewHolder}. */
public class WhiteListAdapter$WhiteListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WhiteListAdapter.WhiteListViewHolder target, Object source) {
    View view = finder.findRequiredView(source, R.id.edt_tel, "field 'edtTel'");
    target.edtTel = (TextView) view;
  }

  public static void reset(WhiteListAdapter.WhiteListViewHolder target) {
    target.edtTel = null;
  }
}
