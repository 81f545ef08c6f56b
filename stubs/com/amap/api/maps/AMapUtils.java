/* Stand-in for the AMap SDK's AMapUtils (not served by any registry): great-circle distance between two points. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.standin.Cities;

public final class AMapUtils {
    private AMapUtils() {
    }

    /** Haversine distance in metres. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) Cities.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
