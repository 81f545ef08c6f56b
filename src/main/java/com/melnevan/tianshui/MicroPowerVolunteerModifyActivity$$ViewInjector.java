/*
 * Binds the volunteer settings screen's toggle, tag list, user-id text and cover view from a view
 * source into the activity's fields, and clears them again.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.ListViewInScrollView;

public class MicroPowerVolunteerModifyActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerVolunteerModifyActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toggle_volunteer, "field 'tgIsVolunteer'");
    target.tgIsVolunteer = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.lst_volunteer, "field 'lstVolunteer'");
    target.lstVolunteer = (ListViewInScrollView) view;
    view = finder.findRequiredView(source, R.id.txt_user_id, "field 'txtUserId'");
    target.txtUserId = (TextView) view;
    view = finder.findRequiredView(source, R.id.view_cover, "field 'vCover'");
    // view_cover is bound as a plain View, so no cast is needed.
    target.vCover = view;
  }

  /**
   * Nulls all four fields so the activity keeps no references to these views after it is reset.
   */
  public static void reset(com.melnevan.tianshui.MicroPowerVolunteerModifyActivity target) {
    target.tgIsVolunteer = null;
    target.lstVolunteer = null;
    target.txtUserId = null;
    target.vCover = null;
  }
}
