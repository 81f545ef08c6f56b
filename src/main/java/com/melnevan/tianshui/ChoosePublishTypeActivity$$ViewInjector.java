/*
 * Binds the view with id grid_tag to ChoosePublishTypeActivity.gridTag, failing with the field
 * name if it is missing; reset sets the field back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

public class ChoosePublishTypeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.ChoosePublishTypeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_tag, "field 'gridTag'");
    target.gridTag = (GridView) view;
  }

  public static void reset(com.melnevan.tianshui.ChoosePublishTypeActivity target) {
    target.gridTag = null;
  }
}
