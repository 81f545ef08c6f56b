/* Stand-in for the AMap SDK's PolylineOptions (not served by any registry): the points, colour, width and z-index a line is created with. */
package com.amap.api.maps.model;

public final class PolylineOptions {
    private float zIndex;

    /** Accepted; this map does not draw lines. */
    public PolylineOptions add(LatLng... added) {
        return this;
    }

    /** Accepted. */
    public PolylineOptions color(int color) {
        return this;
    }

    /** Accepted. */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
