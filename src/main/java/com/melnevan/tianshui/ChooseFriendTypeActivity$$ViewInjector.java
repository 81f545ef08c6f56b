/*
 * Binds ChooseFriendTypeActivity's two rows: inject finds each required view by id through the
 * finder and casts it into its field, and reset clears both fields to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class ChooseFriendTypeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChooseFriendTypeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_app, "field 'mLlApp'");
    target.mLlApp = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_device, "field 'mLlDevice'");
    target.mLlDevice = (LinearLayout) view;
  }

  public static void reset(ChooseFriendTypeActivity target) {
    target.mLlApp = null;
    target.mLlDevice = null;
  }
}
