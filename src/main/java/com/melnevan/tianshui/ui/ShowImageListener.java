/*
 * Click listener that opens ImageViewActivity with the given image address passed as the
 * "imagePath" extra.
 */
package com.melnevan.tianshui.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melnevan.tianshui.ImageViewActivity;

public class ShowImageListener implements View.OnClickListener {
	private String imageUrl;
	private Context mContext;

	public ShowImageListener(Context ctx, String imageUrl) {
		this.imageUrl = imageUrl;
		mContext = ctx;
	}

	@Override
	public void onClick(View arg0) {
		// No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
		mContext.startActivity(new Intent(mContext, ImageViewActivity.class)
				.putExtra("imagePath",imageUrl));
	}
}
