/*
 * Holds one friend entry as eight fields, each read and written through its own getter and setter
 * with no checks. Unset Strings read as null and the two ints read as 0.
 */
package com.melnevan.tianshui.model;

public class FriendListItem  {
	private String cFriendId;
	private String cName;
	private String cNickname;
	private String cAvatar;
	private int iRegType;
	private String alarmType;
	/**
	 * Defaults to 0 and accepts any int.
	 */
	private int isAdd;
	private String simValid;
	
	
	public String getSimValid() {
		return simValid;
	}

	public void setSimValid(String simValid) {
		this.simValid = simValid;
	}

	public int getIsAdd() {
		return isAdd;
	}

	public void setIsAdd(int isAdd) {
		this.isAdd = isAdd;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	/**
	 * Each accessor capitalizes the letter after get or set, so cFriendId is exposed as CFriendId.
	 * Renaming either the field or the accessor changes that property name.
	 */
	public String getCFriendId() {
		return cFriendId;
	}
	
	public void setCFriendId(String cFriendId) {
		this.cFriendId = cFriendId;
	}
	
	public String getCName() {
		return cName;
	}
	
	public void setCName(String cName) {
		this.cName = cName;
	}
	
	public String getCNickname() {
		return cNickname;
	}
	
	public void setCNickname(String cNickname) {
		this.cNickname = cNickname;
	}
	
	public int getIRegType() {
		return iRegType;
	}
	
	public void setIRegType(int iRegType) {
		this.iRegType = iRegType;
	}
	
	public String getCAvatar() {
		return cAvatar;
	}
	
	public void setCAvatar(String cAvatar) {
		this.cAvatar = cAvatar;
	}

	
}
