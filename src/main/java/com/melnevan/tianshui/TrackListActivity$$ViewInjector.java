/*
 * Binds TrackListActivity's expandable list: inject looks up the required view R.id.lv_track_list
 * in source and stores it in lvTrackList, and reset sets that field back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

public class TrackListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TrackListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_track_list, "field 'lvTrackList'");
    target.lvTrackList = (ExpandableListView) view;
  }

  public static void reset(TrackListActivity target) {
    target.lvTrackList = null;
  }
}
