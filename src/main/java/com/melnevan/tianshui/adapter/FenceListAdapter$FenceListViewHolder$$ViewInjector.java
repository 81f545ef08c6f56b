/*
 * Binds and unbinds the three child views of a fence list row holder. inject looks up each id in
 * the source, casts the result to the field's type and stores it in the holder. reset sets those
 * same three fields back to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class FenceListAdapter$FenceListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.FenceListAdapter.FenceListViewHolder target, Object source) {
    View view;
    // findRequiredView gets a description of the target field, so a missing id can be reported
    // against that field. Each cast assumes the row layout uses an ImageView or a TextView for
    // that id.
    view = finder.findRequiredView(source, R.id.img_fence_type, "field 'imgFenceType'");
    target.imgFenceType = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_fence_name, "field 'txtFenceName'");
    target.txtFenceName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_fence_location, "field 'txtFenceLocation'");
    target.txtFenceLocation = (TextView) view;
  }

  /**
   * Clears the same three fields that inject fills, so the holder no longer points at the row's
   * views.
   */
  public static void reset(com.melnevan.tianshui.adapter.FenceListAdapter.FenceListViewHolder target) {
    target.imgFenceType = null;
    target.txtFenceName = null;
    target.txtFenceLocation = null;
  }
}
