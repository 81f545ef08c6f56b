/*
 * Binds five views of SmartFenceMapActivity by resource id and casts each to its field type.
 * inject fills the fields and reset sets them back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;

public class SmartFenceMapActivity$$ViewInjector {

    /**
     * findRequiredView fails with the quoted field description if the id is absent from source.
     * Note that the txt_fence_name view is stored in the txtAddress field.
     */
    public static void inject(ButterKnife.Finder finder, SmartFenceMapActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.txt_fence_name, "field 'txtAddress'");
        target.txtAddress = (TextView) view;
        view = finder.findRequiredView(source, R.id.txt_fence_create_time, "field 'txtFenceCreateTime'");
        target.txtFenceCreateTime = (TextView) view;
        view = finder.findRequiredView(source, R.id.map_view, "field 'mMapView'");
        target.mMapView = (MapView) view;
        view = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
        target.imgZoomIn = (ImageView) view;
        view = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
        target.imgZoomOut = (ImageView) view;
    }

    /**
     * Clears every field that inject set, so the activity holds no view references after reset.
     */
    public static void reset(SmartFenceMapActivity target) {
        target.txtAddress = null;
        target.txtFenceCreateTime = null;
        target.mMapView = null;
        target.imgZoomIn = null;
        target.imgZoomOut = null;
    }
}
