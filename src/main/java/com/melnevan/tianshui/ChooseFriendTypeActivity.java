/*
 * Lets the user pick what kind of friend to add. Tapping the app row opens AddAppActivity, and
 * tapping the device row opens AddDeviceMd5Activity. The rows are bound by ButterKnife.inject
 * before their listeners are set. Either choice finishes this screen, so going back from the next
 * screen skips past it.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.ui.TopBannerActivity;

public class ChooseFriendTypeActivity extends TopBannerActivity {
    @InjectView(R.id.ll_app)
    LinearLayout mLlApp;
    @InjectView(R.id.ll_device)
    LinearLayout mLlDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_choose_friend_type, R.string.title_activity_choose_friend_type);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLlApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseFriendTypeActivity.this, AddAppActivity.class));
                // Finishing after startActivity takes the chooser off the back stack.
                finish();
            }
        });
        mLlDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseFriendTypeActivity.this, AddDeviceMd5Activity.class));
                finish();
            }
        });
    }
}
