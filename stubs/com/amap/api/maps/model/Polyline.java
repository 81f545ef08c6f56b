/* Stand-in for the AMap SDK's Polyline (not served by any registry): a line on the map, kept by its AMap. */
package com.amap.api.maps.model;

public final class Polyline {
    private OverlayHost host;
    private final float zIndex;

    public Polyline(PolylineOptions options, OverlayHost host) {
        this.host = host;
        this.zIndex = options.getZIndex();
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Accepted; this map does not draw lines. */
    public void setVisible(boolean visible) {
    }

    public void remove() {
        if (host != null) {
            host.removeOverlay(this);
            host = null;
        }
    }
}
