/*
 * Binds three fields of SettingActivity to views. inject finds each view by id in source through
 * the Finder, which requires the view to exist, and casts it to the field's type; reset sets the
 * same three fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

public class SettingActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.SettingActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_pattern_lock_state, "field 'txtPatternLockState'");
    target.txtPatternLockState = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_new_version, "field 'imgNewVersion'");
    target.imgNewVersion = (ImageView) view;
    view = finder.findRequiredView(source, R.id.toggle_steal, "field 'tgl_steal'");
    target.tgl_steal = (ToggleButton) view;
  }

  public static void reset(com.melnevan.tianshui.SettingActivity target) {
    target.txtPatternLockState = null;
    target.imgNewVersion = null;
    target.tgl_steal = null;
  }
}
