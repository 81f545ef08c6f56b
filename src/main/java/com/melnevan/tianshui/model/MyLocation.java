/*
 * Holds the last location values as four primitives with get/set pairs, so a new instance reads 0
 * for each until set.
 */
package com.melnevan.tianshui.model;

/**
 * The phone's last own location as the location broadcast reports it.
 */
public class MyLocation {
    private double lat;
    private double lng;
    /**
     * bearing and radius are floats while lat and lng are doubles; no unit is fixed here.
     */
    private float bearing;
    private float radius;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
