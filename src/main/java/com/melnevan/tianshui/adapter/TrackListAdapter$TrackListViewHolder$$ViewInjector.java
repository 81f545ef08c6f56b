/*
 * Copies the five views of a track row out of an inflated layout into the fields of a
 * TrackListAdapter.TrackListViewHolder. inject fills the fields when the holder is built, and
 * reset drops them again.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/** Binder for views in {@link TrackListAdapter.TrackListViewHolder}. */
public class TrackListAdapter$TrackListViewHolder$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, so a layout that lacks any of the five ids fails
   * here; the quoted field name describes the missing view. The cast to each field's widget type
   * fails if an id belongs to a different widget.
   */
  public static void inject(ButterKnife.Finder finder, final TrackListAdapter.TrackListViewHolder target, Object source) {
    View view = finder.findRequiredView(source, R.id.img_track_list_item_type, "field 'imgTrackListItemType'");
    target.imgTrackListItemType = (ImageView) view;

    view = finder.findRequiredView(source, R.id.txt_track_location, "field 'txtTrackLocation'");
    target.txtTrackLocation = (TextView) view;

    view = finder.findRequiredView(source, R.id.txt_track_duration, "field 'txtTrackDuration'");
    target.txtTrackDuration = (TextView) view;

    view = finder.findRequiredView(source, R.id.txt_track_time, "field 'txtTrackTime'");
    target.txtTrackTime = (TextView) view;

    view = finder.findRequiredView(source, R.id.img_triangle, "field 'imgTriagle'");
    target.imgTriagle = (ImageView) view;
  }

  /**
   * Nulls every field that inject set, so the holder stops referencing the row's views.
   */
  public static void reset(TrackListAdapter.TrackListViewHolder target) {
    target.imgTrackListItemType = null;
    target.txtTrackLocation = null;
    target.txtTrackDuration = null;
    target.txtTrackTime = null;
    target.imgTriagle = null;
  }
}
