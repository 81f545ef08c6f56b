/*
 * Holds the full record of one help entry as seventeen fields with plain getters and setters and
 * no checks. Every field of MicroHelpItem appears here with the same name and type. The two
 * classes are not related by inheritance, and nothing here converts one into the other.
 */
package com.melnevan.tianshui.model;

public class HelpDetail {
	private String id;
	private String cHelpContent;
	private String cTraitId;
	private String cTraitName;
	private String cName;
	private String cAvatar;
	private String userId;
	private String helpTime;
	/**
	 * appraisalState and state are both free-form Strings. Neither setter checks the other field,
	 * so the two can hold any combination of values.
	 */
	private String appraisalState;
	private String cComment;
	private String state;
	/**
	 * A String, like iVoiceTime, while the other i-prefixed fields here are ints.
	 */
	private String iCreater;
	/**
	 * Defaults to 0 and accepts any int; no range is enforced.
	 */
	private int iScore;
	/**
	 * Typed as a String, unlike iScore and iHelpContentType, so a caller must parse it before
	 * doing any arithmetic.
	 */
	private String iVoiceTime;
	private int iHelpContentType;
	private String cComplaint;
	private String cRecipient;
	public String getCRecipient() {
		return cRecipient;
	}
	public void setCRecipient(String cRecipient) {
		this.cRecipient = cRecipient;
	}
	public int getIHelpContentType() {
		return iHelpContentType;
	}
	public void setIHelpContentType(int iHelpContentType) {
		this.iHelpContentType = iHelpContentType;
	}
	public String getIVoiceTime() {
		return iVoiceTime;
	}
	public void setIVoiceTime(String iVoiceTime) {
		this.iVoiceTime = iVoiceTime;
	}
	public String getCComplaint() {
		return cComplaint;
	}
	public void setCComplaint(String cComplaint) {
		this.cComplaint = cComplaint;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCTraitId() {
		return cTraitId;
	}
	public void setCTraitId(String cTraitId) {
		this.cTraitId = cTraitId;
	}
	public String getCTraitName() {
		return cTraitName;
	}
	public void setCTraitName(String cTraitName) {
		this.cTraitName = cTraitName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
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
	public int getIScore() {
		return iScore;
	}
	public void setIScore(int iScore) {
		this.iScore = iScore;
	}
	public String getCHelpContent() {
		return cHelpContent;
	}
	public void setCHelpContent(String cHelpContent) {
		this.cHelpContent = cHelpContent;
	}
	public String getCComment() {
		return cComment;
	}
	public void setCComment(String cComment) {
		this.cComment = cComment;
	}
	public String getICreater() {
		return iCreater;
	}
	public void setICreater(String iCreater) {
		this.iCreater = iCreater;
	}
	
}
