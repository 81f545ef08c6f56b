/*
 * Binds the add-group screen's views to seven fields of an AddGroupActivity, and clears them
 * again. inject looks up each view by its resource id through the finder and casts it to the
 * field's type. reset sets the same seven fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyGridView;

public class AddGroupActivity$$ViewInjector {
  /**
   * findRequiredView fails when the id is not found in source, and the quoted field description is
   * used to name the missing view. Each cast must match the field's declared type.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.AddGroupActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edt_group_name, "field 'edtGroupName'");
    target.edtGroupName = (EditText) view;
    view = finder.findRequiredView(source, R.id.rl_time_limit, "field 'rlTimeLimit'");
    target.rlTimeLimit = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_time_limit, "field 'txtTimeLimit'");
    target.txtTimeLimit = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_tag, "field 'rlTag'");
    target.rlTag = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.txt_tag_addr, "field 'txtTagAddr'");
    target.txtTagAddr = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_member_num, "field 'txtMemberNum'");
    target.txtMemberNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.grid_avatar, "field 'gridView'");
    target.gridView = (MyGridView) view;
  }

  /**
   * Clears exactly the fields that inject assigned, so the activity no longer holds the views.
   */
  public static void reset(com.melnevan.tianshui.AddGroupActivity target) {
    target.edtGroupName = null;
    target.rlTimeLimit = null;
    target.txtTimeLimit = null;
    target.rlTag = null;
    target.txtTagAddr = null;
    target.txtMemberNum = null;
    target.gridView = null;
  }
}
