/*
 * Binds the seven view fields of AddSmartFenceActivity to views found by resource id for
 * ButterKnife, and sets the same seven fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;
import com.melnevan.tianshui.ui.xlistview.XListView;

public class AddSmartFenceActivity$$ViewInjector {
  /**
   * Each lookup passes a field description that ButterKnife uses in its error when the id is
   * absent. The view is then cast to the field's type, so a layout view of another class throws
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final AddSmartFenceActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edt_fence_name, "field 'edtFenceName'");
    target.edtFenceName = (EditText) view;
    view = finder.findRequiredView(source, R.id.txt_fence_loc, "field 'txtFenceLoc'");
    target.txtFenceLoc = (TextView) view;
    view = finder.findRequiredView(source, R.id.map, "field 'mMapView'");
    target.mMapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.img_fence, "field 'imgFence'");
    target.imgFence = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_radius, "field 'txtRadius'");
    target.txtRadius = (TextView) view;
    view = finder.findRequiredView(source, R.id.lv_search, "field 'mLvPoiResult'");
    target.mLvPoiResult = (XListView) view;
    view = finder.findRequiredView(source, R.id.txt_confirm, "field 'txtConfirm'");
    target.txtConfirm = (TextView) view;
  }

  /**
   * Clears exactly the fields that inject sets. After this, the activity's null checks on mMapView
   * skip the map lifecycle calls.
   */
  public static void reset(AddSmartFenceActivity target) {
    target.edtFenceName = null;
    target.txtFenceLoc = null;
    target.mMapView = null;
    target.imgFence = null;
    target.txtRadius = null;
    target.mLvPoiResult = null;
    target.txtConfirm = null;
  }
}
