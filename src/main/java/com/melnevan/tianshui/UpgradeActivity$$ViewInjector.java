/*
 * Binds UpgradeActivity's three view fields to views found by id in source, and clears them again;
 * findRequiredView throws instead of returning a missing view, so inject never leaves a field
 * unset.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class UpgradeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, UpgradeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress, "field 'prog_download'");
    target.prog_download = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.txt_download_status, "field 'txtStatus'");
    target.txtStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_install, "field 'btnInstall'");
    target.btnInstall = (TextView) view;
  }

  /**
   * Nulls each bound field so the activity keeps no references to released views.
   */
  public static void reset(UpgradeActivity target) {
    target.prog_download = null;
    target.txtStatus = null;
    target.btnInstall = null;
  }
}
