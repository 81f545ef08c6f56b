/*
 * Holds the values of one login reply as ten fields with plain getters and setters and no checks.
 */
package com.melnevan.tianshui.model;

public class LoginResponse {
	private String cAk;
	private String id;
	private String cName;
	private String cAvatar;
	private String cTel;
	/**
	 * isSuper and hasFinished are Strings, not booleans. They start as null, and comparing them
	 * needs equals rather than ==.
	 */
	private String isSuper;
	private String hasFinished;
	private String stId;
	/**
	 * Both ints default to 0 when they are never set.
	 */
	private int iInterval;
	private int isRegister;
	public String getStId() {
		return stId;
	}
	public void setStId(String stId) {
		this.stId = stId;
	}
	public int getIsRegister() {
		return isRegister;
	}
	public void setIsRegister(int isRegister) {
		this.isRegister = isRegister;
	}
	public int getIInterval() {
		return iInterval;
	}
	public void setIInterval(int iInterval) {
		this.iInterval = iInterval;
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
	public String getCName() {
		return cName;
	}
	public void setCName(String cName) {
		this.cName = cName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCAk() {
		return cAk;
	}
	public void setCAk(String cAk) {
		this.cAk = cAk;
	}
	public String getHasFinished() {
		return hasFinished;
	}
	/**
	 * The parameter is spelled hassFinished, but its value is stored in hasFinished and read
	 * through getHasFinished.
	 */
	public void setHasFinished(String hassFinished) {
		this.hasFinished = hassFinished;
	}
	public String getIsSuper() {
		return isSuper;
	}
	public void setIsSuper(String isSuper) {
		this.isSuper = isSuper;
	}
	
	
}
