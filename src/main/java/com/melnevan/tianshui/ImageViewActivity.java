package com.melnevan.tianshui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows one image full size: the image server's key in the "imagePath" extra, or the default
 * avatar when there is none. A tap on the image closes the screen.
 */
public class ImageViewActivity extends TopBannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_image_view, R.string.h6_title_image_view);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView image = (ImageView) findViewById(R.id.img_full);
        String imagePath = getIntent().getStringExtra("imagePath");
        if (TextUtils.isEmpty(imagePath)) {
            Picasso.with(this).load(R.drawable.avatar_default).into(image);
        } else {
            Picasso.with(this).load(HomeClient.getImageUrl() + imagePath)
                    .placeholder(R.drawable.bg_grey_1_1).error(R.drawable.avatar_default).into(image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
