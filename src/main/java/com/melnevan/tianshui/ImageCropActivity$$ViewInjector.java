/*
 * Binds the two button rows and the crop view that ImageCropActivity marks for injection. inject
 * finds each id in source and casts it into its field, and reset sets all three fields back to
 * null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.edmodo.cropper.CropImageView;

public class ImageCropActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.ImageCropActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when source has no view with this id.
    view = finder.findRequiredView(source, R.id.ll_rotate, "field 'llRotate'");
    target.llRotate = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_crop, "field 'llCrop'");
    target.llCrop = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.CropImageView, "field 'cropImageView'");
    target.cropImageView = (com.edmodo.cropper.CropImageView) view;
  }

  public static void reset(com.melnevan.tianshui.ImageCropActivity target) {
    target.llRotate = null;
    target.llCrop = null;
    target.cropImageView = null;
  }
}
