/*
 * Shows a device's QR code card: avatar, name and gender icon come from intent extras, and the QR
 * image is fetched from the server for the device id. Tapping the root view closes the screen
 * through finish, which adds its own transition.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

public class DeviceQRCodeActivity extends TopBannerActivity {
    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.img_gender)
    ImageView imgGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_device_qrcode);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        String id = getIntent().getStringExtra("id");
        String avatar = getIntent().getStringExtra("avatar");
        String name = getIntent().getStringExtra("name");
        String gender = getIntent().getStringExtra("gender");
        int regType = getIntent().getIntExtra("regType", 1);
        // The avatar path gets a 150 by 150 suffix from Utils, and the image is also resized and
        // center-cropped to 150 by 150; the default avatar shows while loading and on failure.
        Picasso.with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(avatar, 150, 150))
                .resize(150, 150)
                .centerCrop()
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default).into(imgAvatar);
        // The ak parameter is empty when no login info is stored; optId carries the device id from
        // the intent.
        Picasso.with(this).load(HomeClient.getBaseUrl() + "qr/getDeviceQrCodeV2.action" +
                "?ak=" + (SafeCloudApp.getMyLoginInfo() == null ? "" : SafeCloudApp.getMyLoginInfo().getCAk()) +
                "&ver=" + "3.1" +
                "&optId=" + id
        ).into(((ImageView) findViewById(R.id.img_my_QRCode)));
        txtName.setText(name);
        // regType 3 hides the gender icon, and INVISIBLE keeps its space in the layout; otherwise
        // gender "1" picks the male icon and any other value the female one.
        if (regType == 3) {
            imgGender.setVisibility(View.INVISIBLE);
        } else {
            imgGender.setVisibility(View.VISIBLE);
            if (gender.equals("1")) {
                imgGender.setImageResource(R.drawable.icon_male);
            } else {
                imgGender.setImageResource(R.drawable.icon_female);
            }
        }
        findViewById(R.id.root_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceQRCodeActivity.this.finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
    }
}
