/*
 * Holds four configuration values under upper-case names, with matching getters and setters.
 */
package com.melnevan.tianshui.model;

public class KeyConfig {
	
	/**
	 * These names are upper-case, but the fields are neither static nor final. Each instance
	 * therefore keeps its own values, and the setters can change them. The setters assign without
	 * this. because their parameter names differ in case from the field names.
	 */
	private int FRIEND_GROUP_RANGE;
	private int MICRO_POWER_TIMEOUT;
	private String VOLUNTEER_AVATAR;
	private String EXIGENCY_ALARM;
	
	public int getFRIEND_GROUP_RANGE() {
		return FRIEND_GROUP_RANGE;
	}
	public void setFRIEND_GROUP_RANGE(int fRIEND_GROUP_RANGE) {
		FRIEND_GROUP_RANGE = fRIEND_GROUP_RANGE;
	}
	public int getMICRO_POWER_TIMEOUT() {
		return MICRO_POWER_TIMEOUT;
	}
	public void setMICRO_POWER_TIMEOUT(int mICRO_POWER_TIMEOUT) {
		MICRO_POWER_TIMEOUT = mICRO_POWER_TIMEOUT;
	}
	public String getVOLUNTEER_AVATAR() {
		return VOLUNTEER_AVATAR;
	}
	public void setVOLUNTEER_AVATAR(String vOLUNTEER_AVATAR) {
		VOLUNTEER_AVATAR = vOLUNTEER_AVATAR;
	}
	public String getEXIGENCY_ALARM() {
		return EXIGENCY_ALARM;
	}
	public void setEXIGENCY_ALARM(String eXIGENCY_ALARM) {
		EXIGENCY_ALARM = eXIGENCY_ALARM;
	}
	
	
	
}
