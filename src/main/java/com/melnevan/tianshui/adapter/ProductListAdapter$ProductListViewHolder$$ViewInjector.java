/*
 * Binds the four views of a product list row to the matching holder fields and clears them again:
 * inject looks up each view by id in the source and casts it, and reset nulls the same fields.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class ProductListAdapter$ProductListViewHolder$$ViewInjector {
  /**
   * Every lookup here is required, so a row layout that lacks any of these ids makes inject fail.
   * The quoted string names the field in that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final ProductListAdapter.ProductListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_product, "field 'imgProduct'");
    target.imgProduct = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_product_name, "field 'txtProductName'");
    target.txtProductName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_product_price, "field 'txtProductPrice'");
    target.txtProductPrice = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_product_orgprice, "field 'txtProductOrgPrice'");
    target.txtProductOrgPrice = (TextView) view;
  }

  /**
   * Drops every view reference so the holder no longer points at the row's views.
   */
  public static void reset(ProductListAdapter.ProductListViewHolder target) {
    target.imgProduct = null;
    target.txtProductName = null;
    target.txtProductPrice = null;
    target.txtProductOrgPrice = null;
  }
}
