/*
 * Wraps a single list of Strings, which stays null until it is set.
 */
package com.melnevan.tianshui.model;

public class LostMonitor {
	private java.util.ArrayList<String> lostMonitor;

	/**
	 * Returns the stored list itself, so any change made through it alters this object.
	 */
	public java.util.ArrayList<String> getLostMonitor() {
		return lostMonitor;
	}

	public void setLostMonitor(java.util.ArrayList<String> lostMonitor) {
		this.lostMonitor = lostMonitor;
	}
}
