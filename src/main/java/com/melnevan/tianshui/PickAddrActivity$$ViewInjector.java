/*
 * Binds the four views of PickAddrActivity by id. inject looks up each required view in source
 * through the finder and casts it into the matching field, and reset sets the same four fields
 * back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;

public class PickAddrActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, PickAddrActivity target, Object source) {
    View view;
    // The third argument is the field description the finder uses in its message when the id is
    // not found.
    view = finder.findRequiredView(source, R.id.map, "field 'mMapView'");
    target.mMapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.txt_search_window, "field 'mSearchWindow'");
    target.mSearchWindow = (TextView) view;
    view = finder.findRequiredView(source, R.id.edt_addr_detail, "field 'mEdtAddrDetail'");
    target.mEdtAddrDetail = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_confirm, "field 'mBtnConfirm'");
    target.mBtnConfirm = (Button) view;
  }

  public static void reset(PickAddrActivity target) {
    target.mMapView = null;
    target.mSearchWindow = null;
    target.mEdtAddrDetail = null;
    target.mBtnConfirm = null;
  }
}
