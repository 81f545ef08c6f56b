/*
 * Holds one fence as private fields with get/set pairs and no logic, ready for a bean-style JSON
 * mapper.
 */
package com.melnevan.tianshui.model;

/**
 * One fence from fence/findFenceList.action. iAuto 1 marks a generated ("smart") fence;
 * latitude/longitude (WGS-84) and iRadius (metres) describe a circle fence.
 */
public class FenceListItem {
    private String id;
    private String cName;
    private String address;
    /**
     * createTime and address are kept as the text sent; neither is parsed.
     */
    private String createTime;
    /**
     * Primitive ints: an absent iAuto reads as 0, so a missing flag does not mark the fence as
     * generated, and an absent iRadius reads as 0 metres.
     */
    private int iAuto;
    private int iRadius;
    /**
     * Both default to 0.0 when absent, which is a valid coordinate, so presence cannot be inferred
     * from the value.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIAuto() {
        return iAuto;
    }

    public void setIAuto(int iAuto) {
        this.iAuto = iAuto;
    }

    public int getIRadius() {
        return iRadius;
    }

    public void setIRadius(int iRadius) {
        this.iRadius = iRadius;
    }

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
}
