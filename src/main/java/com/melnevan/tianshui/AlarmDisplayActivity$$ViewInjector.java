/*
 * Binds the activity's two zoom image views: inject looks each required view up by id through the
 * finder and casts it into the target's field, and reset sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class AlarmDisplayActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AlarmDisplayActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
    target.imgZoomIn = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
    target.imgZoomOut = (ImageView) view;
  }

  public static void reset(AlarmDisplayActivity target) {
    target.imgZoomIn = null;
    target.imgZoomOut = null;
  }
}
