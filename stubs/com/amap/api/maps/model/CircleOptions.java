/* Stand-in for the AMap SDK's CircleOptions (not served by any registry): the centre, radius and colours a circle is created with. */
package com.amap.api.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Accepted; this map does not draw outlines or fills. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    /** Accepted. */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    /** Accepted. */
    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
