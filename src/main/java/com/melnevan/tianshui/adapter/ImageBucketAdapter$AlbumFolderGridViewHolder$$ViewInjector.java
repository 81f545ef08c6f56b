/*
 * Binds the four view fields of an AlbumFolderGridViewHolder from an inflated bucket cell by id,
 * casting each view to its field type. reset sets those fields back to null. A missing id makes
 * the lookup fail with the quoted field name.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class ImageBucketAdapter$AlbumFolderGridViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ImageBucketAdapter.AlbumFolderGridViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'iv'");
    target.iv = (ImageView) view;
    view = finder.findRequiredView(source, R.id.isselected, "field 'selected'");
    target.selected = (ImageView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.count, "field 'count'");
    target.count = (TextView) view;
  }

  public static void reset(ImageBucketAdapter.AlbumFolderGridViewHolder target) {
    target.iv = null;
    target.selected = null;
    target.name = null;
    target.count = null;
  }
}
