/*
 * Holds one row of a group list as eleven fields behind plain getters and setters. Eight of these
 * fields, including the coordinates and memberNum, match fields in GroupDetailInfo. The fields
 * memberName, cTargetAddress and isMine appear only in this class.
 */
package com.melnevan.tianshui.model;

public class GroupListItem {
	private String id;
	private String cGuardianId;
	private String memberName;
	private String groupName;
	private String targetName;
	/**
	 * Stored as given and independent of iLon and iLat, so setting one of them does not update the
	 * others.
	 */
	private String cTargetAddress;
	/**
	 * Both are doubles that start at 0.0. No range is checked, so any value, including NaN, is
	 * stored.
	 */
	private double iLon;
	private double iLat;
	private int iType;
	private int memberNum;
	/**
	 * An int that defaults to 0 and accepts any value. Nothing here links it to cGuardianId or to
	 * any other field.
	 */
	private int isMine;

	
	
	public String getCTargetAddress() {
		return cTargetAddress;
	}
	public void setCTargetAddress(String cTargetAddress) {
		this.cTargetAddress = cTargetAddress;
	}
	public String getCGuardianId() {
		return cGuardianId;
	}
	public void setCGuardianId(String cGuardianId) {
		this.cGuardianId = cGuardianId;
	}
	public double getILon() {
		return iLon;
	}
	public void setILon(double iLon) {
		this.iLon = iLon;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public double getILat() {
		return iLat;
	}
	public void setILat(double iLat) {
		this.iLat = iLat;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public int getIType() {
		return iType;
	}
	public void setIType(int iType) {
		this.iType = iType;
	}
	public int getMemberNum() {
		return memberNum;
	}
	public void setMemberNum(int memberNum) {
		this.memberNum = memberNum;
	}
	public String getMemberName() {
		return memberName;
	}
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	public int getIsMine() {
		return isMine;
	}
	public void setIsMine(int isMine) {
		this.isMine = isMine;
	}
	
	
	
}
