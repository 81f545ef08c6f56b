/*
 * Binds the avatar, device name and validity views of
 * MyDeviceListAdapter.MyDeviceListItemViewHolder by resource id when ButterKnife.inject runs in
 * the holder constructor. A missing id fails with the named field in the error. reset clears the
 * three fields again.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MyDeviceListAdapter$MyDeviceListItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MyDeviceListAdapter.MyDeviceListItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_device_name, "field 'txtDeviceName'");
    target.txtDeviceName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_valid, "field 'txtValid'");
    target.txtValid = (TextView) view;
  }

  public static void reset(MyDeviceListAdapter.MyDeviceListItemViewHolder target) {
    target.imgAvatar = null;
    target.txtDeviceName = null;
    target.txtValid = null;
  }
}
