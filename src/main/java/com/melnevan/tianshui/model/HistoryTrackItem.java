/*
 * Holds one recorded track point and its display data as ten fields. Plain getters and setters
 * store each value unchanged.
 */
package com.melnevan.tianshui.model;

public class HistoryTrackItem {
	private String id;
	private String cName;
	private String cAvatar;
	private String cGpsFlag;
	/**
	 * Kept as a String. Nothing here parses it or orders points by time, so sorting a track
	 * requires the caller to parse this value first.
	 */
	private String dRcvTime;
	private String cRoad;
	private int iRegType;
	/**
	 * Defaults to 0 and accepts any int, with no range check.
	 */
	private int iBattery;
	/**
	 * Each coordinate defaults to 0.0, so a point that was never given a position reads as 0.0,
	 * 0.0.
	 */
	private double iLon;
	private double iLat;
	
	public String getCName() {
		return cName;
	}
	public void setCName(String cName) {
		this.cName = cName;
	}
	public String getCAvatar() {
		return cAvatar;
	}
	public void setCAvatar(String cAvatar) {
		this.cAvatar = cAvatar;
	}
	public int getIRegType() {
		return iRegType;
	}
	public void setIRegType(int iRegType) {
		this.iRegType = iRegType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCGpsFlag() {
		return cGpsFlag;
	}
	public void setCGpsFlag(String cGpsFlag) {
		this.cGpsFlag = cGpsFlag;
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
	public double getILon() {
		return iLon;
	}
	public void setILon(double iLon) {
		this.iLon = iLon;
	}
	public double getILat() {
		return iLat;
	}
	public void setILat(double iLat) {
		this.iLat = iLat;
	}
	public String getCRoad() {
		return cRoad;
	}
	public void setCRoad(String cRoad) {
		this.cRoad = cRoad;
	}
	
}
