/*
 * Holds seven server base addresses as separate Strings, one getter and setter each; nothing is
 * filled in here, so every getter returns null until its setter runs.
 */
package com.melnevan.tianshui.model;

/**
 * 服务器Url集合
 * 
 */
public class UrlConfig {

	/**
	 * Field names are upper case and the accessors keep that spelling, so any mapping by field or
	 * property name expects keys spelled exactly like NOTICE_SERVER.
	 */
	private String NOTICE_SERVER;
	private String IMG_SERVER;
	private String NEXT_CONF_SERVER;
	private String APP_SERVER;
	private String WEB_SHARE_SERVER;
	private String UPLOAD_SERVER;
	private String WEB_CENTER_SERVER;

	public String getNOTICE_SERVER() {
		return NOTICE_SERVER;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so this plain
	 * assignment already targets the field.
	 */
	public void setNOTICE_SERVER(String nOTICE_SERVER) {
		NOTICE_SERVER = nOTICE_SERVER;
	}

	public String getIMG_SERVER() {
		return IMG_SERVER;
	}

	public void setIMG_SERVER(String iMG_SERVER) {
		IMG_SERVER = iMG_SERVER;
	}

	public String getNEXT_CONF_SERVER() {
		return NEXT_CONF_SERVER;
	}

	public void setNEXT_CONF_SERVER(String nEXT_CONF_SERVER) {
		NEXT_CONF_SERVER = nEXT_CONF_SERVER;
	}

	public String getAPP_SERVER() {
		return APP_SERVER;
	}

	public void setAPP_SERVER(String aPP_SERVER) {
		APP_SERVER = aPP_SERVER;
	}

	public String getWEB_SHARE_SERVER() {
		return WEB_SHARE_SERVER;
	}

	public void setWEB_SHARE_SERVER(String wEB_SHARE_SERVER) {
		WEB_SHARE_SERVER = wEB_SHARE_SERVER;
	}

	public String getUPLOAD_SERVER() {
		return UPLOAD_SERVER;
	}

	public void setUPLOAD_SERVER(String uPLOAD_SERVER) {
		UPLOAD_SERVER = uPLOAD_SERVER;
	}

	public String getWEB_CENTER_SERVER() {
		return WEB_CENTER_SERVER;
	}

	public void setWEB_CENTER_SERVER(String wEB_CENTER_SERVER) {
		WEB_CENTER_SERVER = wEB_CENTER_SERVER;
	}

}
