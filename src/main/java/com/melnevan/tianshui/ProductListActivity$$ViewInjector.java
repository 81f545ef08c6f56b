/*
 * Binds ProductListActivity's list view and empty-state image by id, casting each required view
 * found through the finder into its field. reset sets both fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

public class ProductListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, ProductListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_product, "field 'lvProduct'");
    target.lvProduct = (ListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  public static void reset(ProductListActivity target) {
    target.lvProduct = null;
    target.imgNull = null;
  }
}
