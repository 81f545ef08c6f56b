/*
 * One point of a device track, also reused when editing a trip and in location lists: record id,
 * satellite-fix flag, receive time, angle, elapsed text, battery, coordinates and road, plus start
 * and end times and the isLocation marker. Fields are read and written only through plain getters
 * and setters.
 */
package com.melnevan.tianshui.model;

public class TrackListItem {
	private String id;//轨迹记录ID
	/**
	 * AvatarTransformer draws a green marker when this flag equals "A" and a red one for any other
	 * value.
	 */
	private String cGpsFlag; //卫星定位标志
	private String dRcvTime;//当前时间1 
	private String angle;
	private String elapsed;
	
	private int iBattery;//设备电量
	/**
	 * Primitive doubles default to 0.0, so an item whose coordinates were never set reports (0, 0)
	 * rather than null.
	 */
	private double iLon;//	经度
	private double iLat;//	纬度
	private String cRoad;//路径
	//编辑用
	private String startTime;//出发时间
	private String endTime;//到达时间	
	private boolean isLocation;//在位置列表用, 是否是"sina api"的地址
	
	
	public String getAngle() {
		return angle;
	}
	public void setAngle(String angle) {
		this.angle = angle;
	}
	public String getElapsed() {
		return elapsed;
	}
	public void setElapsed(String elapsed) {
		this.elapsed = elapsed;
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
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	/**
	 * Accessors are named isLocation and setLocation, so bean-style tools see the property as
	 * "location".
	 */
	public boolean isLocation() {
		return isLocation;
	}
	public void setLocation(boolean isLocation) {
		this.isLocation = isLocation;
	}
	
	
	
}
