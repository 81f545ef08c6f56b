/*
 * Fills the three view fields of a ContactListActivity from the given source by resource id, and
 * clears them again. inject looks up each view with findRequiredView, whose description string
 * names the field in its failure message, then casts it to the field's type. reset sets the same
 * three fields to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.ui.MyLetterListView;

@SuppressWarnings("all")
public class ContactListActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final com.melnevan.tianshui.ContactListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.MyLetterListView, "field 'letterListView'");
    target.letterListView = (com.melnevan.tianshui.ui.MyLetterListView) view;
    view = finder.findRequiredView(source, R.id.img_null, "field 'imgNull'");
    target.imgNull = (android.widget.ImageView) view;
  }

  public static void reset(com.melnevan.tianshui.ContactListActivity target) {
    target.mListView = null;
    target.letterListView = null;
    target.imgNull = null;
  }
}
