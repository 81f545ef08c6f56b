/*
 * Shows the user's avatar, name, gender icon and a QR code image loaded from the server, and
 * closes with a custom transition when the root view is tapped. All views are filled in onResume
 * from getMyInfo and getMyLoginInfo, so they are refreshed each time the screen returns.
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

public class MyQRCodeActivity extends TopBannerActivity {

    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;

    @InjectView(R.id.txt_name)
    TextView txtName;

    @InjectView(R.id.img_gender)
    ImageView imgGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_my_qrcode);

        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The avatar URL asks for a 150x150 image through Utils.addLitSuffix, and Picasso resizes
        // it to match; the default avatar covers both loading and failure.
        Picasso.with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(), 150, 150))
                .resize(150, 150)
                .centerCrop()
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .into(imgAvatar);

        // The ak parameter is left empty when there is no login info; ver is always "3.1".
        Picasso.with(this)
                .load(HomeClient.getBaseUrl() + "qr/getMyQrCodeV2.action?ak=" + ((getMyLoginInfo() == null) ? "" : getMyLoginInfo().getCAk()) + "&ver=" + "3.1")
                .into((ImageView) findViewById(R.id.img_my_QRCode));

        txtName.setText(getMyInfo().getCName());

        // Only a gender value of exactly "1" shows the male icon; any other value, null included,
        // shows the female icon.
        if ("1".equals(getMyInfo().getGuaGender())) {
            imgGender.setImageResource(R.drawable.icon_male);
        } else {
            imgGender.setImageResource(R.drawable.icon_female);
        }

        //点击屏幕 退出
        findViewById(R.id.root_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // overridePendingTransition follows super.finish so the two given animations replace the
        // default exit transition whenever this activity finishes.
        super.finish();
        //关闭动画
        overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
    }
}
