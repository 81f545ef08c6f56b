/*
 * Binds the three views of one image grid cell to the holder's fields. inject looks each id up
 * through the Finder, which requires that the view exist, and casts it to the field's widget type.
 * reset sets the same fields back to null, so the holder stops referring to the cell's views.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class ImageGridAdapter$SelectedImgGridViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ImageGridAdapter.SelectedImgGridViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'iv'");
    target.iv = (ImageView) view;
    view = finder.findRequiredView(source, R.id.isselected, "field 'selected'");
    target.selected = (ImageView) view;
    view = finder.findRequiredView(source, R.id.item_image_grid_text, "field 'text'");
    target.text = (TextView) view;
  }

  public static void reset(ImageGridAdapter.SelectedImgGridViewHolder target) {
    target.iv = null;
    target.selected = null;
    target.text = null;
  }
}
