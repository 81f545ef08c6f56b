package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * The app's introduction: a short help text on what it does and how to use it.
 */
public class ReadmeActivity extends TopBannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_readme, R.string.h6_title_readme);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_readme)).setText(R.string.h6_readme_text);
    }
}
