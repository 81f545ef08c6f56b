/*
 * Links a GridMsgTypeAdapter VolunteerTagsViewHolder to its item view: inject finds the
 * txt_tag_name view and stores it as txtTagName, and reset sets that field back to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class GridMsgTypeAdapter$VolunteerTagsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.GridMsgTypeAdapter.VolunteerTagsViewHolder target, Object source) {
    View view;
    // A missing id makes this lookup throw, naming the field in its message.
    view = finder.findRequiredView(source, R.id.txt_tag_name, "field 'txtTagName'");
    target.txtTagName = (TextView) view;
  }

  public static void reset(com.melnevan.tianshui.adapter.GridMsgTypeAdapter.VolunteerTagsViewHolder target) {
    target.txtTagName = null;
  }
}
