/*
 * Binds the single name TextView of BluetoothSelectAdapter's row holder by id in inject, and
 * clears it back to null in reset.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class BluetoothSelectAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BluetoothSelectAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_device_md5, "field 'mTxtMd5'");
    target.mTxtMd5 = (TextView) view;
  }

  public static void reset(BluetoothSelectAdapter.ContactListViewHolder target) {
    target.mTxtMd5 = null;
  }
}
