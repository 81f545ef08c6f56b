/* Stand-in for the AMap SDK's RegeocodeQuery (not served by any registry): the point to turn into an address. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    /** The radius (metres) and coordinate type are accepted; the answer is made for the point. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
