/*
 * Connects a GridVolunteerTagsAdapter VolunteerTagsViewHolder to its cell view: inject finds
 * txt_tag_name and stores it as txtTagName, and reset clears that field to null.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class GridVolunteerTagsAdapter$VolunteerTagsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.GridVolunteerTagsAdapter.VolunteerTagsViewHolder target, Object source) {
    View view;
    // A layout without this id makes the lookup throw, with the field named in the message.
    view = finder.findRequiredView(source, R.id.txt_tag_name, "field 'txtTagName'");
    target.txtTagName = (TextView) view;
  }

  public static void reset(com.melnevan.tianshui.adapter.GridVolunteerTagsAdapter.VolunteerTagsViewHolder target) {
    target.txtTagName = null;
  }
}
