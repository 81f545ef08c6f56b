/*
 * Binds the seven views of MicroPowerForVolunteerActivity to its fields and clears them again.
 * inject finds each view by id in the source through the Finder and casts it to the field's type,
 * and reset sets the same seven fields back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MicroPowerForVolunteerActivity$$ViewInjector
{
  /**
   * Every view here is required. The description string names the field so the Finder's error can
   * identify it when an id is missing, and a view of another class at that id fails the cast.
   */
  public static void inject(ButterKnife.Finder finder, MicroPowerForVolunteerActivity target, Object source)
  {
    View localView1 = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");

    target.imgAvatar = ((ImageView)localView1);

    View localView2 = finder.findRequiredView(source, R.id.txt_name, "field 'txtName'");

    target.txtName = ((TextView)localView2);

    View localView3 = finder.findRequiredView(source, R.id.txt_complete_mp, "field 'txtCompleteMp'");

    target.txtCompleteMp = ((TextView)localView3);

    View localView4 = finder.findRequiredView(source, R.id.txt_volunteer_num, "field 'txtCountVolunteer'");

    target.txtCountVolunteer = ((TextView)localView4);

    View localView5 = finder.findRequiredView(source, R.id.txt_ask_help_num, "field 'txtCountForHelper'");

    target.txtCountForHelper = ((TextView)localView5);

    View localView6 = finder.findRequiredView(source, R.id.txt_helped_num, "field 'txtCountHelp'");

    target.txtCountHelp = ((TextView)localView6);

    View localView7 = finder.findRequiredView(source, R.id.txt_goto_rank, "field 'txtCountUser'");

    target.txtCountUser = ((TextView)localView7);
  }

  /**
   * After this the activity's view fields stay null until inject runs again.
   */
  public static void reset(MicroPowerForVolunteerActivity target)
  {
    target.imgAvatar = null;
    target.txtName = null;
    target.txtCompleteMp = null;
    target.txtCountVolunteer = null;
    target.txtCountForHelper = null;
    target.txtCountHelp = null;
    target.txtCountUser = null;
  }
}
