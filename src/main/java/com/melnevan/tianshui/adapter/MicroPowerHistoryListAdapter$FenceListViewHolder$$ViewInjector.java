/*
 * Assigns the avatar, content and date views of a history-list row to the holder fields by id, and
 * reset clears them. A missing id makes findRequiredView fail, naming the field.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MicroPowerHistoryListAdapter$FenceListViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MicroPowerHistoryListAdapter.FenceListViewHolder target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = ((ImageView)view);

    view = finder.findRequiredView(source, R.id.txt_content, "field 'txtContent'");
    target.txtContent = ((TextView)view);

    view = finder.findRequiredView(source, R.id.txt_date, "field 'txtDate'");
    target.txtDate = ((TextView)view);
  }

  /**
   * Nulling the three fields releases the row's views from the holder.
   */
  public static void reset(MicroPowerHistoryListAdapter.FenceListViewHolder target) {
    target.imgAvatar = null;
    target.txtContent = null;
    target.txtDate = null;
  }
}
