/*
 * Holds one group member entry with plain getters and setters. rcvTime is the only field that
 * starts at something other than the Java default.
 */
package com.melnevan.tianshui.model;

public class GroupMemberListItem {
	private String cGuardianId;
	private String cNickname;
	private String cAvatar;
	private String iState;
	private String alarmType;
	private int iRegType;
	private int isEditable;
	private boolean isOnLine;
	/**
	 * Starts at Long.MAX_VALUE instead of 0, so a member whose time was never set compares larger
	 * than any real time. In an ascending sort it lands after, for example, an entry holding 1000.
	 */
	private long rcvTime = Long.MAX_VALUE;
	
	public long getRcvTime() {
		return rcvTime;
	}
	public void setRcvTime(long rcvTime) {
		this.rcvTime = rcvTime;
	}
	/**
	 * The boolean accessors are named isOnLine and setOnLine, so the property name is onLine, not
	 * isOnLine.
	 */
	public boolean isOnLine() {
		return isOnLine;
	}
	public void setOnLine(boolean isOnLine) {
		this.isOnLine = isOnLine;
	}
	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	public String getCGuardianId() {
		return cGuardianId;
	}
	public void setCGuardianId(String cGuardianId) {
		this.cGuardianId = cGuardianId;
	}
	public String getCNickname() {
		return cNickname;
	}
	public void setCNickname(String cNickname) {
		this.cNickname = cNickname;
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
	public String getIState() {
		return iState;
	}
	/**
	 * The parameter is named isAdmin, but its value is stored in iState and read back through
	 * getIState.
	 */
	public void setIState(String isAdmin) {
		this.iState = isAdmin;
	}
	public int getIsEditable() {
		return isEditable;
	}
	public void setIsEditable(int isEditable) {
		this.isEditable = isEditable;
	}
	
}
