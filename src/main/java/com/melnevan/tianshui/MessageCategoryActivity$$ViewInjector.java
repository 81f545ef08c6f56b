package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

/**
 * Both views are required, so a missing id fails injection and names the field.
 */
public class MessageCategoryActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final MessageCategoryActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_msg_category, "field 'lvMsgCategory'");
    target.lvMsgCategory = (ListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (ImageView) view;
  }

  /**
   * Clears exactly the fields inject sets. Keep both lists in step.
   */
  public static void reset(MessageCategoryActivity target) {
    target.lvMsgCategory = null;
    target.imgNull = null;
  }
}
