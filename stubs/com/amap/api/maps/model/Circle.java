/* Stand-in for the AMap SDK's Circle (not served by any registry): a circle of a radius in metres on the map, kept by its AMap. */
package com.amap.api.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }
}
