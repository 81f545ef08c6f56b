/*
 * Connects one toggle to SafeCloudApp's lost-hint silent flag. onResume shows the toggle checked
 * when the flag is off, and flipping the toggle stores the inverse of its state, so checked always
 * means the sound is on.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.ui.TopBannerActivity;

public class LostAudioActivity extends TopBannerActivity {

    @InjectView(R.id.toggle_audio)
    ToggleButton tgAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_lost_audio, R.string.title_activity_lost_audio);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tgAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the inverse keeps the meaning consistent: checking the toggle clears the
                // silent flag, and unchecking sets it.
                SafeCloudApp.setLostHintSilent(!isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read on every resume, so changes made elsewhere show here. When the state
        // changes, setChecked also fires the listener, which writes back the same value.
        tgAudio.setChecked(!SafeCloudApp.isLostHintSilent());
    }
}
