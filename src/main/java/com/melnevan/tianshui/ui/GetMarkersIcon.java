/*
 * Applies one loaded avatar to a whole list of markers: each gets an icon built from the same
 * bitmap, has its Bundle flagged isAvatarLoaded, and is re-shown if visible. The bitmap is stored
 * by id in this class's own static map, separate from GetMarkerIcon's.
 */
package com.melnevan.tianshui.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMarkersIcon implements Target {
	public static Map<String,Bitmap> mMarkerBitmap = new HashMap<String,Bitmap>();
	String id;
	List<Marker> markers;
	
	public GetMarkersIcon(String id, List<Marker> list){
		this.id = id;
		this.markers = list;
	}
	

    
    @Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
    	Bitmap marker = Bitmap.createBitmap(bitmap);
    	
    	mMarkerBitmap.put(this.id, bitmap);

    	// An empty list only stores the bitmap; each marker gets its own descriptor made from that
    	// bitmap.
    	for(Marker m:this.markers){
    		m.setIcon(BitmapDescriptorFactory.fromBitmap(marker));
    		
    		if (m.getObject() != null) {
    			Bundle ids = (Bundle) m.getObject();
    			ids.putBoolean("isAvatarLoaded", true);
    			m.setObject(ids);
    		}
    		
    		if(m.isVisible()){
    			m.setVisible(false);
    			m.setVisible(true);			
    		}

    	}

	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

}
