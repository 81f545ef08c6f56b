/*
 * Binds six views of MicroPowerForWeakActivity to its fields and clears them again; unlike the
 * volunteer screen, there is no completed count view. inject finds each required view by id
 * through the Finder and casts it, and reset nulls the same six fields.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MicroPowerForWeakActivity$$ViewInjector
{
  /**
   * A missing id makes the Finder report the named field, and a view of the wrong class fails the
   * cast.
   */
  public static void inject(ButterKnife.Finder finder, MicroPowerForWeakActivity target, Object source)
  {
    View localView1 = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");

    target.imgAvatar = ((ImageView)localView1);

    View localView2 = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");

    target.txtName = ((TextView)localView2);

    View localView3 = finder.findRequiredView(source, R.id.txt_volunteer_num, "field 'txtCountVolunteer'");

    target.txtCountVolunteer = ((TextView)localView3);

    View localView4 = finder.findRequiredView(source, R.id.txt_ask_help_num, "field 'txtCountForHelper'");

    target.txtCountForHelper = ((TextView)localView4);

    View localView5 = finder.findRequiredView(source, R.id.txt_helped_num, "field 'txtCountHelp'");

    target.txtCountHelp = ((TextView)localView5);

    View localView6 = finder.findRequiredView(source, R.id.txt_goto_rank, "field 'txtCountUser'");

    target.txtCountUser = ((TextView)localView6);
  }

  /**
   * The fields stay null after this until inject runs again.
   */
  public static void reset(MicroPowerForWeakActivity target)
  {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtCountVolunteer = null;
    target.txtCountForHelper = null;
    target.txtCountHelp = null;
    target.txtCountUser = null;
  }
}
