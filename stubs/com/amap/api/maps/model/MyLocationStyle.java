/* Stand-in for the AMap SDK's MyLocationStyle (not served by any registry): how the my-location dot and its accuracy circle are drawn. */
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Accepted; this map does not draw the my-location dot. */
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    /** Accepted. */
    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    /** Accepted. */
    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    /** Accepted. */
    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
