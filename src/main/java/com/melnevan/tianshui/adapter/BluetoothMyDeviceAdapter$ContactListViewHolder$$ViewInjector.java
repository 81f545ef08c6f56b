/*
 * Binds BluetoothMyDeviceAdapter.ContactListViewHolder's three fields, the name text and the bond
 * and lost icons, to the views with the matching ids in source, failing through the finder if one
 * is missing. reset nulls the same three fields.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class BluetoothMyDeviceAdapter$ContactListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BluetoothMyDeviceAdapter.ContactListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_device_md5, "field 'mTxtMd5'");
    target.mTxtMd5 = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_bond, "field 'imgBond'");
    target.imgBond = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_lost, "field 'imgLost'");
    target.imgLost = (ImageView) view;
  }

  public static void reset(BluetoothMyDeviceAdapter.ContactListViewHolder target) {
    target.mTxtMd5 = null;
    target.imgBond = null;
    target.imgLost = null;
  }
}
