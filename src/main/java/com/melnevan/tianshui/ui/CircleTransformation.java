/*
 * Picasso transformation that crops an avatar to a circle on a transparent square bitmap as wide
 * as the source, logging and returning null if anything throws.
 */
package com.melnevan.tianshui.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.melnevan.tianshui.utils.L;
import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {
	int circleDimension;
	Context mCtx;


	public CircleTransformation(Context ctx, int dp) {
		this.mCtx = ctx;
		this.circleDimension = dp;
	}
	public CircleTransformation(){

	}

	@Override
	public Bitmap transform(Bitmap avatar) {
		if (null == avatar) {
			return null;
		}	
		Bitmap bg = null;
		try {
			// Only the width is used, so a 100 by 150 source yields a 100 by 100 circle taken from
			// its top part.
			int widthAndHeight = avatar.getWidth();
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			bg = Bitmap.createBitmap(widthAndHeight, widthAndHeight,
					Bitmap.Config.ARGB_4444);
			final Canvas canvas = new Canvas(bg);
			canvas
			.drawCircle(widthAndHeight / 2, widthAndHeight / 2,
					widthAndHeight / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(avatar, 0, 0, paint);

			avatar.recycle();

		} catch (Exception e) {
			L.handleException(e);
			bg = null;
		}
		return bg;
	}

	@Override
	public String key() {
		// The key varies only with circleDimension, which stays 0 after the no-argument
		// constructor.
		return "circle" + circleDimension;
	}
}
