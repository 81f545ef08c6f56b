/*
 * Binds the two device list views of the search screen: inject finds each by id in the given
 * source, failing if it is absent, and casts it into the target's fields; reset sets both fields
 * to null again.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class BTDevicesSearchActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.BTDevicesSearchActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_my_device, "field 'lvMyDevice'");
    target.lvMyDevice = (com.melnevan.tianshui.ui.MyListView) view;
    view = finder.findRequiredView(source, R.id.lv_other_device, "field 'lvOtherDevice'");
    target.lvOtherDevice = (com.melnevan.tianshui.ui.MyListView) view;
  }

  public static void reset(com.melnevan.tianshui.BTDevicesSearchActivity target) {
    target.lvMyDevice = null;
    target.lvOtherDevice = null;
  }
}
