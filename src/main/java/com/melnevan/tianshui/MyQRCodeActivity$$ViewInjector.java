/*
 * Binds MyQRCodeActivity's avatar image, name text and gender icon to their layout views through
 * ButterKnife, and reset sets the three fields back to null; they are usable only after inject has
 * run.
 */
package com.melnevan.tianshui;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MyQRCodeActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MyQRCodeActivity target, Object source)
  {
    target.imgAvatar = ((ImageView)finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'"));
    target.txtName = ((TextView)finder.findRequiredView(source, R.id.txt_name, "field 'txtName'"));
    target.imgGender = ((ImageView)finder.findRequiredView(source, R.id.img_gender, "field 'imgGender'"));
  }

  public static void reset(MyQRCodeActivity target)
  {
    target.imgAvatar = null;
    target.txtName = null;
    target.imgGender = null;
  }
}
