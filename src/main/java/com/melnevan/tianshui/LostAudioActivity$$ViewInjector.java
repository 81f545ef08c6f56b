/*
 * Binds the toggle that LostAudioActivity marks for injection. inject finds toggle_audio in source
 * and casts it into tgAudio, and reset sets tgAudio back to null.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

public class LostAudioActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.LostAudioActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toggle_audio, "field 'tgAudio'");
    target.tgAudio = (android.widget.ToggleButton) view;
  }

  public static void reset(com.melnevan.tianshui.LostAudioActivity target) {
    target.tgAudio = null;
  }
}
