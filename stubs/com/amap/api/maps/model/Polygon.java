/* Stand-in for the AMap SDK's Polygon (not served by any registry): a filled area on the map, kept by its AMap. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private OverlayHost host;

    public Polygon(PolygonOptions options, OverlayHost host) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.host = host;
    }

    public void remove() {
        if (host != null) {
            host.removeOverlay(this);
            host = null;
        }
    }
}
