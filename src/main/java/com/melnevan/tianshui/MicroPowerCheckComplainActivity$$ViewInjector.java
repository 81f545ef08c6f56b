/*
 * Binds the complaint text view onto its activity field, failing if the layout lacks that id, and
 * reset sets the field back to null.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

/**
 * <p/>
 * Generated class from Butter Knife.  Do not modify!
 */
public class MicroPowerCheckComplainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerCheckComplainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_complain, "field 'txtComplain'");
    target.txtComplain = (android.widget.TextView) view;
  }

  public static void reset(com.melnevan.tianshui.MicroPowerCheckComplainActivity target) {
    target.txtComplain = null;
  }
}
