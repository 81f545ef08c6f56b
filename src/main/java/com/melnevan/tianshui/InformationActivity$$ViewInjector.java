/*
 * Binds the XListView that InformationActivity marks for injection. inject finds lv_info in source
 * and casts it into lvInfo, and reset sets lvInfo back to null.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.xlistview.XListView;

public class InformationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.InformationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_info, "field 'lvInfo'");
    target.lvInfo = (com.melnevan.tianshui.ui.xlistview.XListView) view;
  }

  public static void reset(com.melnevan.tianshui.InformationActivity target) {
    target.lvInfo = null;
  }
}
