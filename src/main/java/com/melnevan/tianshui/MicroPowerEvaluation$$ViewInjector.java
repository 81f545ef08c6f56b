/*
 * Binds the evaluation screen's five rating star images and its comment box to the target's
 * fields, and sends a click on each star to the target method of the same name. Every view is
 * looked up as required, so an id missing from the layout makes the lookup fail. reset nulls all
 * six fields.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

public class MicroPowerEvaluation$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.MicroPowerEvaluation target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgStar1, "field 'star1' and method 'star1'");
    target.star1 = (android.widget.ImageView) view;
    // DebouncingOnClickListener passes a click to doClick only while debounced clicks are enabled.
    // After one click it ignores further clicks on any debounced view until a task posted to the
    // main thread turns them back on, so quick taps on several stars do not all run.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.star1(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.imgStar2, "field 'star2' and method 'star2'");
    target.star2 = (android.widget.ImageView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.star2(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.imgStar3, "field 'star3' and method 'star3'");
    target.star3 = (android.widget.ImageView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.star3(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.imgStar4, "field 'star4' and method 'star4'");
    target.star4 = (android.widget.ImageView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.star4(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.imgStar5, "field 'star5' and method 'star5'");
    target.star5 = (android.widget.ImageView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.star5(p0);
        }
      });
    // The comment box has no click binding; only its reference is stored.
    view = finder.findRequiredView(source, R.id.edt_evaluation, "field 'edtEvaluation'");
    target.edtEvaluation = (android.widget.EditText) view;
  }

  public static void reset(com.melnevan.tianshui.MicroPowerEvaluation target) {
    target.star1 = null;
    target.star2 = null;
    target.star3 = null;
    target.star4 = null;
    target.star5 = null;
    target.edtEvaluation = null;
  }
}
