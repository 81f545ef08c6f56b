/*
 * Holds three values from one reply: a single String guardianIds, a String helpId, and an int
 * pushNum that defaults to 0.
 */
package com.melnevan.tianshui.model;

/**
 * 小能量申请帮助返回
 *
 */
public class MicroAskResponse {
	/**
	 * A single String, not a list, so any splitting is left to the caller.
	 */
	private String guardianIds;
	private String helpId;
	private int pushNum;
	
	public String getGuardianIds() {
		return guardianIds;
	}
	public void setGuardianIds(String guardianIds) {
		this.guardianIds = guardianIds;
	}
	public String getHelpId() {
		return helpId;
	}
	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}
	public int getPushNum() {
		return pushNum;
	}
	public void setPushNum(int pushNum) {
		this.pushNum = pushNum;
	}
	
}
