/*
 * Binds the map view and both zoom buttons from the layout into the activity's package-visible
 * fields through ButterKnife's finder, and reset nulls the same three fields again.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;

public class MicroPowerMapForVolunteerActivity$$ViewInjector {
	/**
	 * Each quoted string names the target field in the error ButterKnife raises when the required
	 * view id is missing from source.
	 */
	public static void inject(ButterKnife.Finder finder, final MicroPowerMapForVolunteerActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.amap_view, "field 'mMapView'");
		target.mMapView = (MapView) view;
		view = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
		target.imgZoomIn = (ImageView) view;
		view = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
		target.imgZoomOut = (ImageView) view;
	}

	public static void reset(MicroPowerMapForVolunteerActivity target) {
		target.mMapView = null;
		target.imgZoomIn = null;
		target.imgZoomOut = null;
	}
}
