package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melnevan.tianshui.ui.TopBannerActivity;

public class MapSetting extends TopBannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setActivityView is called before super.onCreate, the same order the other
        // TopBannerActivity screens here use.
        setActivityView(R.layout.activity_map_setting,R.string.title_activity_map_setting);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.rl_offline_map).setOnClickListener(this);
    }

    /**
     * The base handler runs first for every click. Only rl_offline_map is handled here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_offline_map:
                startActivity(new Intent(MapSetting.this, OfflineMap.class));
                break;
        }
    }
}
