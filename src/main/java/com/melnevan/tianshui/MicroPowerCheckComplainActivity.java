/*
 * Shows a complaint feedback message passed in by the caller. The message is read after injection,
 * and initView wires the back button and puts the text into the injected view.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * 小微实名投诉反馈查看页面
 *
 */
public class MicroPowerCheckComplainActivity extends TopBannerActivity{
    @InjectView(R.id.txt_complain)
    TextView txtComplain;
    private String content;//投诉反馈信息内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_check_complain,R.string.check_complain);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // A missing "content" extra gives null, which TextView shows as empty text.
        content = getIntent().getStringExtra("content");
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

        txtComplain.setText(content);
    }
}
