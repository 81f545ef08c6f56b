/*
 * Binds the grid_img GridView and the edt_publish_content EditText of a PublishActivity to its
 * fields, and findRequiredView fails with the quoted field name if either view is missing; reset
 * sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import butterknife.ButterKnife;

public class PublishActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.PublishActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grid_img, "field \'gridSelectedImg\'");
    target.gridSelectedImg = (GridView) view;
    view = finder.findRequiredView(source, R.id.edt_publish_content, "field \'edtContent\'");
    target.edtContent = (EditText) view;
  }

  public static void reset(com.melnevan.tianshui.PublishActivity target) {
    target.gridSelectedImg = null;
    target.edtContent = null;
  }
}
