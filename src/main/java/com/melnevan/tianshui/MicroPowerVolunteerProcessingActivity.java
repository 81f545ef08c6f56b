/*
 * Shows a screen with the shared top banner, using the volunteer-modify string as its title and a
 * back-arrow left button that closes the screen.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;

import com.melnevan.tianshui.adapter.VolunteerListViewAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;

public class MicroPowerVolunteerProcessingActivity extends TopBannerActivity {

	
	VolunteerListViewAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_micro_power_volunteer_processing,
				R.string.title_activity_volunteer_modify);
		super.onCreate(savedInstanceState);

		initView();
	}

	private void initView() {
	
		 // Shows the left banner button, gives it the back image and sets its click handler.
		 showLeftButton();
		 setLeftButtonImage(R.drawable.back);
		 setLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends this activity, so the user goes back to the screen below it on the back
				// stack.
				finish();
			}
		});
	}

	
}
