/*
 * Holds the details of one group as eleven plain fields with getters and setters and no checks. It
 * shares id, cGuardianId, groupName, targetName, iLon, iLat, iType and memberNum with
 * GroupListItem, but the two classes are not related by type. A change made to one class is
 * therefore not carried over to the other.
 */
package com.melnevan.tianshui.model;

public class GroupDetailInfo {
	private String id;
	private String cGuardianId;
	/**
	 * Kept as a String and never parsed here, so a value in any format passes through unchanged.
	 */
	private String dEndTime;
	private String cDescription;
	private String groupName;
	private String targetName;
	/**
	 * Both coordinates default to 0.0, so a position that was never set reads as 0.0, 0.0 rather
	 * than null.
	 */
	private double iLon;
	private double iLat;
	private int iType;
	/**
	 * Both counts default to 0 and accept any int, including negatives.
	 */
	private int memberNum;
	private int commentNum;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCGuardianId() {
		return cGuardianId;
	}
	public void setCGuardianId(String cGuardianId) {
		this.cGuardianId = cGuardianId;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public int getMemberNum() {
		return memberNum;
	}
	public void setMemberNum(int memberNum) {
		this.memberNum = memberNum;
	}
	public int getCommentNum() {
		return commentNum;
	}
	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}
	public String getDEndTime() {
		return dEndTime;
	}
	public void setDEndTime(String dEndTime) {
		this.dEndTime = dEndTime;
	}
	public String getCDescription() {
		return cDescription;
	}
	public void setCDescription(String cDescription) {
		this.cDescription = cDescription;
	}
	public int getIType() {
		return iType;
	}
	public void setIType(int iType) {
		this.iType = iType;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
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
	
	
	
}
