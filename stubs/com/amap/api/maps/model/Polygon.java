/* Stand-in for the AMap SDK's Polygon (not served by any registry): a filled area on the map, kept by its AMap. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;

    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<LatLng>(options.getPoints());
    }
}
