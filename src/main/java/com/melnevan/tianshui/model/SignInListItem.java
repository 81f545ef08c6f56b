/*
 * Holds one sign-in record as bean fields with get/set pairs; nothing is parsed or checked.
 */
package com.melnevan.tianshui.model;

/**
 * One sign-in record from the sign-in history; lat/lon are WGS-84, created is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class SignInListItem {
    private String id;
    /**
     * Stays text; turning it into a date needs that pattern, and its fixed-width form sorts
     * correctly as a plain string.
     */
    private String created;
    private double lat;
    private double lon;
    /**
     * Address text as sent, alongside the raw coordinates.
     */
    private String position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
