/*
 * Holds one contact entry as plain fields, each with its own getter and setter, plus five int
 * codes from 1 to 5 meant for the state field. No method checks or changes what it stores, so an
 * unset String reads as null and an unset int reads as 0.
 */
package com.melnevan.tianshui.model;

public class ContactListItem {
	public static final int STATE_FRIEND = 1;	//已经是好友
	public static final int STATE_REGISTED = 2;
	public static final int STATE_IDLE = 3;		//本地通讯录
	public static final int STATE_INVITED = 4;	//已经邀请过
	public static final int STATE_WAIT_CONFIRM = 5; //等待对方确认
	private String cName;
	private String contactName;
	private String id;
	private String cAvatar;
	private String cTel;
	private String pinyinName;
	private int iRegType;
	/**
	 * Starts at 0, which matches none of the STATE_ codes until setState is called.
	 */
	private int state;
	
	public String getPinyinName() {
		return pinyinName;
	}
	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}
	public int getState() {
		return state;
	}
	/**
	 * Stores any int as given; a value outside 1 to 5 is kept without error.
	 */
	public void setState(int state) {
		this.state = state;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCName() {
		return cName;
	}
	public void setCName(String cName) {
		this.cName = cName;
	}
	public String getCAvatar() {
		return cAvatar;
	}
	public void setCAvatar(String cAvatar) {
		this.cAvatar = cAvatar;
	}
	public String getCTel() {
		return cTel;
	}
	public void setCTel(String cTel) {
		this.cTel = cTel;
	}
	public int getIRegType() {
		return iRegType;
	}
	public void setIRegType(int iRegType) {
		this.iRegType = iRegType;
	}
	
	
}
