/*
 * Binds the history screen's pull-to-load list and its empty-state image from a view source into
 * the activity's fields, and clears them again; each lookup passes the field's name as a
 * description.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.xlistview.XListView;

public class MicroPowerMyHistoryActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerMyHistoryActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_history_list, "field 'lvHistoryListView'");
    target.lvHistoryListView = (XListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  /**
   * Nulls both fields so the activity keeps no references to these views after it is reset.
   */
  public static void reset(com.melnevan.tianshui.MicroPowerMyHistoryActivity target) {
    target.lvHistoryListView = null;
    target.imgNull = null;
  }
}
