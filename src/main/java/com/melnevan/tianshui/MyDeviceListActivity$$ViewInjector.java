/*
 * Binds MyDeviceListActivity's device ListView and its empty-state ImageView to layout views
 * through ButterKnife; reset sets both back to null, and inject must run before the activity
 * touches them.
 */
package com.melnevan.tianshui;

import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

public class MyDeviceListActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MyDeviceListActivity target, Object source)
  {
    target.lvMyDevice = ((ListView)finder.findRequiredView(source, R.id.lv_my_device, "field 'lvMyDevice'"));
    target.imgNull = ((ImageView)finder.findRequiredView(source, R.id.img_null, "field 'imgNull'"));
  }

  public static void reset(MyDeviceListActivity target)
  {
    target.lvMyDevice = null;
    target.imgNull = null;
  }
}
