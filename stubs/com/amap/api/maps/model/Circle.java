/* Stand-in for the AMap SDK's Circle (not served by any registry): a circle of a radius in metres on the map, kept by its AMap. */
package com.amap.api.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private OverlayHost host;

    public Circle(CircleOptions options, OverlayHost host) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.host = host;
    }

    public void remove() {
        if (host != null) {
            host.removeOverlay(this);
            host = null;
        }
    }
}
