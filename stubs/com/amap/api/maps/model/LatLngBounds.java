/* Stand-in for the AMap SDK's LatLngBounds (not served by any registry): the rectangle between a south-west and a north-east corner. */
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
