/*
 * Connects a GroupListAdapter GroupListViewHolder to its row view. inject looks up the group-type
 * image, group-name text and member text by id and stores them in the matching fields. reset sets
 * all three fields back to null.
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
public class GroupListAdapter$GroupListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.adapter.GroupListAdapter.GroupListViewHolder target, Object source) {
    View view;
    // Each lookup throws if its id is missing. Each cast assumes the layout declares that id with
    // the matching widget type.
    view = finder.findRequiredView(source, R.id.img_group_type, "field 'imgGroupType'");
    target.imgGroupType = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_group_name, "field 'txtGroupName'");
    target.txtGroupName = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_group_member, "field 'txtGroupMember'");
    target.txtGroupMember = (TextView) view;
  }

  public static void reset(com.melnevan.tianshui.adapter.GroupListAdapter.GroupListViewHolder target) {
    target.imgGroupType = null;
    target.txtGroupName = null;
    target.txtGroupMember = null;
  }
}
