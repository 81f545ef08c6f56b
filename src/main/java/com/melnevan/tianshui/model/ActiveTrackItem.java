/*
 * Holds one decoded track entry in private fields reached only through get/set pairs, the bean
 * shape a reflective JSON mapper fills and reads; nothing is computed or checked here.
 */
package com.melnevan.tianshui.model;

/**
 * Latest position of one user or device, from track/findActiveTrackList.action. iLat/iLon
 * are WGS-84; cGpsFlag is the fix source ("A" GPS, "G" base station, else Wi-Fi).
 */
public class ActiveTrackItem {
    private String id;
    /**
     * Primitive coordinates: a reply without them leaves 0.0, which cannot be told apart from a
     * real fix at 0,0.
     */
    private double iLat;
    private double iLon;
    private String cGpsFlag;
    /**
     * Also primitive, so a missing btsNum or iBattery reads as 0 rather than null.
     */
    private int btsNum;
    /**
     * Kept as the raw text sent, not parsed into a date.
     */
    private String dRcvTime;
    private int iBattery;
    private String cRoad;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getILat() {
        return iLat;
    }

    public void setILat(double iLat) {
        this.iLat = iLat;
    }

    public double getILon() {
        return iLon;
    }

    public void setILon(double iLon) {
        this.iLon = iLon;
    }

    public String getCGpsFlag() {
        return cGpsFlag;
    }

    public void setCGpsFlag(String cGpsFlag) {
        this.cGpsFlag = cGpsFlag;
    }

    public int getBtsNum() {
        return btsNum;
    }

    public void setBtsNum(int btsNum) {
        this.btsNum = btsNum;
    }

    public String getDRcvTime() {
        return dRcvTime;
    }

    public void setDRcvTime(String dRcvTime) {
        this.dRcvTime = dRcvTime;
    }

    public int getIBattery() {
        return iBattery;
    }

    public void setIBattery(int iBattery) {
        this.iBattery = iBattery;
    }

    public String getCRoad() {
        return cRoad;
    }

    public void setCRoad(String cRoad) {
        this.cRoad = cRoad;
    }
}
