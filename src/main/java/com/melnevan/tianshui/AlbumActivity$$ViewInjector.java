/*
 * Binds AlbumActivity's gridView field to the required view R.id.gridview through the ButterKnife
 * finder. reset sets the field back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

public class AlbumActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, AlbumActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gridview, "field 'gridView'");
    target.gridView = (GridView) view;
  }

  public static void reset(AlbumActivity target) {
    target.gridView = null;
  }
}
