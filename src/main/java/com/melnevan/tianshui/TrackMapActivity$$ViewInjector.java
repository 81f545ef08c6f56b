/*
 * Binds the four views TrackMapActivity reads into its fields by resource id, and sets them back
 * to null in reset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class TrackMapActivity$$ViewInjector {
  /**
   * Each lookup is required, so a layout lacking any of these ids fails here, and each cast
   * assumes the id is on a widget of the field's type.
   */
  public static void inject(ButterKnife.Finder finder, final TrackMapActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.seek_bar, "field 'seekBar'");
    target.seekBar = (DiscreteSeekBar) view;
    view = finder.findRequiredView(source, R.id.amap_view, "field 'mMapView'");
    target.mMapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
    target.imgZoomIn = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
    target.imgZoomOut = (ImageView) view;
  }

  public static void reset(TrackMapActivity target) {
    target.seekBar = null;
    target.mMapView = null;
    target.imgZoomIn = null;
    target.imgZoomOut = null;
  }
}
