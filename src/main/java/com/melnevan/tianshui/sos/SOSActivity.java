/*
 * Screen shown when an SOS is raised: opening it puts the shared location service into SOS mode,
 * starts LocationService, sets the user's iShowFlag to 1 and saves the cached user info;
 * destroying it turns SOS mode off again.
 */
package com.melnevan.tianshui.sos;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

public class SOSActivity extends TopBannerActivity{
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.i("oncreate");
		super.setContentView(R.layout.activity_sos);
		super.onCreate(savedInstanceState);
		MainActivity.locationService.setSOS(true);
		startService(new Intent(this, LocationService.class));
		getMyInfo().setIShowFlag(1);
		SafeCloudApp.getmCache().saveCacheUserInfo();
		
		// These flags let the screen show over the lock screen and dismiss the keyguard, so it can
		// be seen without unlocking first.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.locationService.setSOS(false);
	}
}
