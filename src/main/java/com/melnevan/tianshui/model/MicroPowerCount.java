/*
 * Holds six separate int counts, each defaulting to 0, with plain getters and setters.
 */
package com.melnevan.tianshui.model;

public class MicroPowerCount {
	private int countHelp;
	private int countForHelper;
	private int countVolunteer;
	private int countUser;
	
	/**
	 * No method keeps these counts consistent with each other or with the four counts above. For
	 * example, numPassive 3 and numActive 5 are stored as given, and no total is derived from
	 * them.
	 */
	private int numPassive;
	private int numActive;
	
	public int getNumPassive() {
		return numPassive;
	}
	public void setNumPassive(int numPassive) {
		this.numPassive = numPassive;
	}
	public int getNumActive() {
		return numActive;
	}
	public void setNumActive(int numActive) {
		this.numActive = numActive;
	}
	public int getCountVolunteer() {
		return countVolunteer;
	}
	public void setCountVolunteer(int countVolunteer) {
		this.countVolunteer = countVolunteer;
	}
	public int getCountForHelper() {
		return countForHelper;
	}
	public void setCountForHelper(int countForHelper) {
		this.countForHelper = countForHelper;
	}
	public int getCountHelp() {
		return countHelp;
	}
	public void setCountHelp(int countHelp) {
		this.countHelp = countHelp;
	}
	public int getCountUser() {
		return countUser;
	}
	public void setCountUser(int countUser) {
		this.countUser = countUser;
	}
	
}
