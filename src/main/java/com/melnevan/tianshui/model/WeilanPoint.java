package com.melnevan.tianshui.model;

/**
 * One point of a fence (WGS-84); a single point is the centre of a circle fence of iRadius
 * metres.
 */
public class WeilanPoint {
    private double latitude;
    private double longitude;
    private int iRadius;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getIRadius() {
        return iRadius;
    }

    public void setIRadius(int iRadius) {
        this.iRadius = iRadius;
    }
}
