/*
 * Picasso transformation that builds a map marker from an avatar: the avatar is clipped to a
 * circle at the top of a green or red marker image chosen by the GPS flag, the marker image is
 * drawn over it, and for any type other than 5 a device indicator is added. The key lets Picasso
 * cache each type, flag and online combination separately.
 */
package com.melnevan.tianshui.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melnevan.tianshui.R;
import com.squareup.picasso.Transformation;

public class AvatarTransformer implements Transformation {
	int type;
	String cGpsFlag;
	Context mContext;
	boolean isOnline;


	public AvatarTransformer(Context ctx, int type, String cGpsFlag) {
		this(ctx, type, cGpsFlag, true);
	}
	public AvatarTransformer(Context ctx, int type, String cGpsFlag,boolean isOnline) {
		this.type = type;
		this.cGpsFlag = cGpsFlag;
		this.mContext = ctx;
		this.isOnline = isOnline;
	}

	@Override
	public Bitmap transform(Bitmap avatar) {
		Bitmap bg = null;
		// Without an avatar or a flag nothing is drawn and null is returned.
		if (null == avatar || null == cGpsFlag) {
			return bg;
		}				

		Drawable tmp;
		if(cGpsFlag.equals("A")){
			tmp = mContext.getResources().getDrawable(R.drawable.marker_green_idle);
		}else{
			tmp = mContext.getResources().getDrawable(R.drawable.marker_red_idle);
		}



		Bitmap backGroud = ((BitmapDrawable) tmp).getBitmap();
		int bwidth = backGroud.getWidth();
		int bhieght = backGroud.getHeight();
		int width = avatar.getWidth();
		int height = avatar.getHeight();
		// Anti-aliasing
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		bg = Bitmap.createBitmap(bwidth, bhieght, Bitmap.Config.ARGB_8888);
		// The mask circle uses the marker width for both centre coordinates, so it fills the top
		// square of the marker, and SRC_IN keeps avatar pixels only inside it; an 80-wide marker
		// and a 60 by 60 avatar give offset (10, 10).
		final Canvas canvas = new Canvas(bg);

		// create mask
		canvas.drawCircle(bwidth / 2, bwidth / 2, bwidth / 2 - 1, paint);

		// clear making area
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// draw avater
		canvas.drawBitmap(avatar, (bwidth - width) / 2, (bwidth - height) / 2, paint);
		// Picasso expects a transformation that returns a new bitmap to recycle its input, and the
		// avatar is not used after this point.
		avatar.recycle();

		// draw back ground
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		canvas.drawBitmap(backGroud, 0, 0, paint);

		if (type != 5) {
			Drawable indicatoer = mContext.getResources().getDrawable(R.drawable.device_indicator);
			Bitmap indicator = ((BitmapDrawable) indicatoer).getBitmap();
			width = indicator.getWidth();
			height = indicator.getHeight();
			// Centred horizontally with its middle on y = bwidth, the bottom of the circle area: a
			// 20 by 20 indicator on an 80-wide marker lands at (30, 70).
			canvas.drawBitmap(indicator, (bwidth - width) / 2, bwidth - height / 2, paint);
		}

		return bg;
	}

	@Override
	public String key() {
		return "Avatar" + type + cGpsFlag+(isOnline?"online":"offline");
	}

}
