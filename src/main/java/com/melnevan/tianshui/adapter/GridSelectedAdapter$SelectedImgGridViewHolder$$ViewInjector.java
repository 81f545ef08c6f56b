/*
 * Links a GridSelectedAdapter SelectedImgGridViewHolder to its cell view: inject finds the
 * img_selected view and stores it as imgSelected, and reset nulls that field again.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class GridSelectedAdapter$SelectedImgGridViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.GridSelectedAdapter.SelectedImgGridViewHolder target, Object source) {
    View view;
    // If the layout lacks this id, the lookup throws with the quoted field name.
    view = finder.findRequiredView(source, R.id.img_selected, "field 'imgSelected'");
    target.imgSelected = (ImageView) view;
  }

  public static void reset(com.melnevan.tianshui.adapter.GridSelectedAdapter.SelectedImgGridViewHolder target) {
    target.imgSelected = null;
  }
}
