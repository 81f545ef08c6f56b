/*
 * Shows the volunteer information page, an HTML file bundled with the app, in a WebView under a
 * top banner whose back button closes the screen.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.melnevan.tianshui.ui.TopBannerActivity;

public class VolunteerProActivity extends TopBannerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_volunteer_pro,
				R.string.title_activity_volunteer_pro);
		super.onCreate(savedInstanceState);
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView wvProtocol = (WebView) findViewById(R.id.wv_protocol);
		wvProtocol.loadUrl("file:///android_asset/Melnevan.htm");
	}

}
