/*
 * Assigns the five views of a ranking row to the holder fields txtRanking, imgAvatar, txtName,
 * txtMyContribute and txtMyContributeTimes by id. findRequiredView fails, naming the field, if the
 * layout lacks an id.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class MicroPowerRankingListAdapter$MPRankingListViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, MicroPowerRankingListAdapter.MPRankingListViewHolder target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.txt_ranking, "field 'txtRanking'");
    target.txtRanking = ((TextView)view);

    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = ((ImageView)view);

    view = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");
    target.txtName = ((TextView)view);

    view = finder.findRequiredView(source, R.id.txt_my_contribute, "field 'txtMyContribute'");
    target.txtMyContribute = ((TextView)view);

    // The layout id txt_contribute_times feeds the field txtMyContributeTimes, so renaming either
    // side means updating this pair.
    view = finder.findRequiredView(source, R.id.txt_contribute_times, "field 'txtMyContributeTimes'");
    target.txtMyContributeTimes = ((TextView)view);
  }

  /**
   * reset nulls all five fields, so the holder no longer references the row's views.
   */
  public static void reset(MicroPowerRankingListAdapter.MPRankingListViewHolder target) {
    target.txtRanking = null;
    target.imgAvatar = null;
    target.txtName = null;
    target.txtMyContribute = null;
    target.txtMyContributeTimes = null;
  }
}
