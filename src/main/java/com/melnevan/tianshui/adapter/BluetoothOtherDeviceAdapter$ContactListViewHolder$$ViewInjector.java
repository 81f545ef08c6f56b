/*
 * Binds and clears the three view fields of BluetoothOtherDeviceAdapter's row holder: inject looks
 * each view up by id in the inflated row, and reset sets the same fields back to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class BluetoothOtherDeviceAdapter$ContactListViewHolder$$ViewInjector {
  /**
   * The field description passed to findRequiredView lets a missing id be reported by field name.
   */
  public static void inject(ButterKnife.Finder finder, final BluetoothOtherDeviceAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_device_md5, "field 'mTxtMd5'");
    target.mTxtMd5 = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_bond, "field 'imgBond'");
    target.imgBond = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_lost, "field 'imgLost'");
    target.imgLost = (ImageView) view;
  }

  public static void reset(BluetoothOtherDeviceAdapter.ContactListViewHolder target) {
    target.mTxtMd5 = null;
    target.imgBond = null;
    target.imgLost = null;
  }
}
