/*
 * Picasso target that installs a loaded avatar as one marker's icon: the bitmap is saved in a
 * static map under the given id, the marker's Bundle, if any, gets isAvatarLoaded set to true, and
 * a visible marker is hidden and shown again. Failure and the prepare step do nothing, so the
 * marker keeps its earlier icon.
 */
package com.melnevan.tianshui.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.melnevan.tianshui.utils.L;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

public class GetMarkerIcon implements Target {
	public static Map<String,Bitmap> mMarkerBitmap = new HashMap<String,Bitmap>();
	String id;
	Marker marker;
	
	public GetMarkerIcon(String id, Marker list){
		this.id = id;
		this.marker = list;
	}
	

    
    @Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
    	Bitmap marker = Bitmap.createBitmap(bitmap);
    	
    	mMarkerBitmap.put(this.id, bitmap);

		this.marker.setIcon(BitmapDescriptorFactory.fromBitmap(marker));

		if (this.marker.getObject() != null) {
			// Any non-null marker object is treated as a Bundle; another type would throw
			// ClassCastException here.
			Bundle ids = (Bundle) this.marker.getObject();
			ids.putBoolean("isAvatarLoaded", true);
			this.marker.setObject(ids);
		}
		
		if(this.marker.isVisible()){
			this.marker.setVisible(false);
			this.marker.setVisible(true);			
		}

		L.i("set avatar:" + this.marker.getId());

	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

}
