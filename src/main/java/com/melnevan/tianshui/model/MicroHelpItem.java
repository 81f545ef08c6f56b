/*
 * Holds one help list entry as eight fields with plain getters and setters. Each field also exists
 * with the same name and type in HelpDetail, which adds nine more fields.
 */
package com.melnevan.tianshui.model;

public class MicroHelpItem {
	private String id;
	private String cName;
	private String cAvatar;
	/**
	 * Stored as a String, so ordering entries by time requires the caller to parse it.
	 */
	private String helpTime;
	private String appraisalState;
	private String cHelpContent;
	private String cTraitName;
	/**
	 * The only int field here; it defaults to 0 and accepts any value.
	 */
	private int iHelpContentType;
	
	public String getCTraitName() {
		return cTraitName;
	}
	public void setCTraitName(String cTraitName) {
		this.cTraitName = cTraitName;
	}
	public String getCHelpContent() {
		return cHelpContent;
	}
	public void setCHelpContent(String cHelpContent) {
		this.cHelpContent = cHelpContent;
	}
	public int getIHelpContentType() {
		return iHelpContentType;
	}
	public void setIHelpContentType(int iHelpContentType) {
		this.iHelpContentType = iHelpContentType;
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
	public String getHelpTime() {
		return helpTime;
	}
	public void setHelpTime(String helpTime) {
		this.helpTime = helpTime;
	}
	public String getCAvatar() {
		return cAvatar;
	}
	public void setCAvatar(String cAvatar) {
		this.cAvatar = cAvatar;
	}
	public String getAppraisalState() {
		return appraisalState;
	}
	public void setAppraisalState(String appraisalState) {
		this.appraisalState = appraisalState;
	}
	
}
