/* Stand-in for the AMap SDK's Polyline (not served by any registry): a line on the map, kept by its AMap. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private OverlayHost host;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private boolean visible = true;

    public Polyline(PolylineOptions options, OverlayHost host) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        if (host != null) {
            host.removeOverlay(this);
            host = null;
        }
    }
}
