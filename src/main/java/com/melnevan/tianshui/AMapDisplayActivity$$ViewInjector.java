/*
 * Binds the two zoom ImageViews of AMapDisplayActivity by id, through findRequiredView, from the
 * given source; reset sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class AMapDisplayActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, AMapDisplayActivity target, Object source) {
    View zoomInView = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
    target.imgZoomIn = ((ImageView)zoomInView);
    View zoomOutView = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
    target.imgZoomOut = ((ImageView)zoomOutView);
  }

  public static void reset(AMapDisplayActivity target) {
    target.imgZoomIn = null;
    target.imgZoomOut = null;
  }
}
