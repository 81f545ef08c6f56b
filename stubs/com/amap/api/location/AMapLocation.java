/* Stand-in for the AMap SDK's AMapLocation (not served by any registry): a location fix as the SDK hands it to the app, made from an android.location.Location (WGS-84) and turned into the map's own coordinates (GCJ-02), as the SDK gives them. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.utils.Utils;

public class AMapLocation extends Location {
    public AMapLocation(Location fix) {
        super(fix);
        LatLng gcj = Utils.wgs84ToGcj02(new LatLng(fix.getLatitude(), fix.getLongitude()));
        setLatitude(gcj.latitude);
        setLongitude(gcj.longitude);
    }
}
