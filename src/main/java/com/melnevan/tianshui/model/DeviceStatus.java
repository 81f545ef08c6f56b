/*
 * Holds an int interval and a String isGPS behind plain getters and setters.
 */
package com.melnevan.tianshui.model;

public class DeviceStatus {
	private int interval;
	/**
	 * This is a String, not a boolean, so it stays null until it is set.
	 */
	private String isGPS;
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public String getIsGPS() {
		return isGPS;
	}
	public void setIsGPS(String isGPS) {
		this.isGPS = isGPS;
	}
	
}
