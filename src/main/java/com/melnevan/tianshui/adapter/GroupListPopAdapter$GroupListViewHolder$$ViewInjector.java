/*
 * Connects a GroupListPopAdapter GroupListViewHolder to its row view. inject looks up four views
 * by id, the group-type image, group name, member text and choose image, and stores each in its
 * field. reset nulls all four.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class GroupListPopAdapter$GroupListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.GroupListPopAdapter.GroupListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_group_type, "field 'imgGroupType'");
    target.imgGroupType = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_group_name, "field 'txtGroupName'");
    target.txtGroupName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_group_member, "field 'txtGroupMember'");
    target.txtGroupMember = (TextView) view;
    // The imgSelected field is filled from the img_choose id, so the field name and layout id
    // differ. Renaming either one means keeping the other in step.
    view = finder.findRequiredView(source, R.id.img_choose, "field 'imgSelected'");
    target.imgSelected = (ImageView) view;
  }

  public static void reset(com.melnevan.tianshui.adapter.GroupListPopAdapter.GroupListViewHolder target) {
    target.imgGroupType = null;
    target.txtGroupName = null;
    target.txtGroupMember = null;
    target.imgSelected = null;
  }
}
