/*
 * Binds the gridview GridView and the bt Button of a PublishImageGridActivity to its fields,
 * failing with the named field if a view is missing; reset nulls both fields.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import butterknife.ButterKnife;

public class PublishImageGridActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.PublishImageGridActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gridview, "field \'gridView\'");
    target.gridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.bt, "field \'bt\'");
    target.bt = (Button) view;
  }

  public static void reset(com.melnevan.tianshui.PublishImageGridActivity target) {
    target.gridView = null;
    target.bt = null;
  }
}
