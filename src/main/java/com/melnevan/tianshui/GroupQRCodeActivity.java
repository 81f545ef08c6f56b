/*
 * Shows one group's QR code. onCreate parses the groupInfo JSON string extra into a
 * GroupDetailInfo. onResume then fills in the group name and a fixed group icon, and Picasso
 * fetches the QR image from the server only when someone is logged in. Tapping the root content
 * closes the screen through finish, which swaps in the QR open/close animations.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.GroupDetailInfo;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.squareup.picasso.Picasso;

public class GroupQRCodeActivity extends TopBannerActivity {

    GroupDetailInfo groupDetailInfo;
    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.txt_group_type)
    TextView txtGroupType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_group_qrcode);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // onResume reads groupDetailInfo's id and name without a null check, so this parse must
        // have produced an object.
        groupDetailInfo = JSONObject.parseObject(getIntent().getStringExtra("groupInfo"), GroupDetailInfo.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a login no image is requested and the QR view stays empty; the URL carries the
        // login's access key, a fixed ver=3.1 and the group id.
        if (SafeCloudApp.getMyLoginInfo() != null) {
            Picasso.with(this).
                    load(HomeClient.getBaseUrl() + "qr/getGroupQrCodeV2.action?ak=" + SafeCloudApp.getMyLoginInfo().getCAk() + "&ver=3.1&groupId=" + groupDetailInfo.getId())
                    .into((ImageView) findViewById(R.id.img_my_QRCode));
        }
        txtGroupType.setVisibility(View.GONE);
        imgAvatar.setImageResource(R.drawable.icon_all_group);
        txtName.setText(groupDetailInfo.getGroupName());
        findViewById(R.id.root_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish, so every exit, including the root tap, uses these two
        // animations instead of the default ones.
        overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
    }
}
