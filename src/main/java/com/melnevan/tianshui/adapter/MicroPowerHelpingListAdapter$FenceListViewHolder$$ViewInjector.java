/*
 * Assigns the four views of a helping-list row to the holder fields by id. findRequiredView fails,
 * quoting the field name, when the layout lacks one of the ids.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MicroPowerHelpingListAdapter$FenceListViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MicroPowerHelpingListAdapter.FenceListViewHolder target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = ((ImageView)view);

    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = ((TextView)view);

    view = finder.findRequiredView(source, R.id.txt_date, "field 'txtDate'");
    target.txtDate = ((TextView)view);

    view = finder.findRequiredView(source, R.id.txt_comment, "field 'txtComment'");
    target.txtComment = ((TextView)view);
  }

  /**
   * Nulling the fields lets the holder drop its references to the row's views.
   */
  public static void reset(MicroPowerHelpingListAdapter.FenceListViewHolder target) {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtDate = null;
    target.txtComment = null;
  }
}
