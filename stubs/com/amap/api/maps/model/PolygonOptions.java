/* Stand-in for the AMap SDK's PolygonOptions (not served by any registry): the corners and colours a polygon is created with. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolygonOptions addAll(Iterable<LatLng> added) {
        for (LatLng p : added) {
            points.add(p);
        }
        return this;
    }

    /** Accepted; this map does not draw outlines or fills. */
    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    /** Accepted. */
    public PolygonOptions strokeColor(int color) {
        return this;
    }

    /** Accepted. */
    public PolygonOptions fillColor(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
