/*
 * Binds the ranking screen's plain ListView and its empty-state image from a view source into the
 * activity's fields, and clears them again.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

public class MicroPowerRankingListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerRankingListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_ranking_list, "field 'lvRankingListView'");
    target.lvRankingListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  /**
   * Nulls both fields so the activity keeps no references to these views after it is reset.
   */
  public static void reset(com.melnevan.tianshui.MicroPowerRankingListActivity target) {
    target.lvRankingListView = null;
    target.imgNull = null;
  }
}
