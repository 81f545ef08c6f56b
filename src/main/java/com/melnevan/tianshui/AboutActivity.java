/*
 * Shows a bundled HTML page in a WebView behind a back button. A tap on the title area shows a
 * toast with the app version, the push binding id and the channel meta value.
 */
package com.melnevan.tianshui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PushUtils;

public class AboutActivity extends TopBannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setActivityView(R.layout.activity_about,R.string.title_activity_about);
        super.onCreate(savedInstanceState);

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
        
        WebView wv = (WebView)findViewById(R.id.wv_about_us);
        wv.loadUrl("file:///android_asset/about/index.html");

		setTitltClick();

    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.rl_title_txt:
				try {
					// If the package lookup fails, the same toast is shown without the version.
					String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					SafeCloudApp.toast("ver:" + versionName + "\nbaiduId:" + PushUtils.getBaidu_BindUserId(getApplicationContext()) + "\nchannel:" + PushUtils.getMetaValue(this, "UMENG_CHANNEL"));
				} catch (PackageManager.NameNotFoundException e) {
					SafeCloudApp.toast("baiduId:" + PushUtils.getBaidu_BindUserId(getApplicationContext()) + "\nchannel:" + PushUtils.getMetaValue(this, "UMENG_CHANNEL"));
				}
				break;
		}
	}
}
