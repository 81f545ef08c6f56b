/*
 * Holds one message entry as nine String fields, with plain getters and setters that store values
 * unchanged.
 */
package com.melnevan.tianshui.model;

public class MessageListItem {
	private String cContent;
	private String dCreated;
	/**
	 * A String, like dCreated, so both the read state and the creation time need parsing before
	 * any numeric or date comparison.
	 */
	private String iReadState;
	private String cOptId;
	/**
	 * cOptType, cOptId and cOptTitle are stored separately, and nothing here keeps them consistent
	 * with one another.
	 */
	private String cOptType;
	private String id;
	private String title;
	private String applyId;
	private String cOptTitle;
	
	public String getCOptTitle() {
		return cOptTitle;
	}
	public void setCOptTitle(String cOptTitle) {
		this.cOptTitle = cOptTitle;
	}
	public String getApplyId() {
		return applyId;
	}
	public void setApplyId(String applyId) {
		this.applyId = applyId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCOptId() {
		return cOptId;
	}
	public void setCOptId(String cOptId) {
		this.cOptId = cOptId;
	}
	public String getCOptType() {
		return cOptType;
	}
	public void setCOptType(String cOptType) {
		this.cOptType = cOptType;
	}
	public String getIReadState() {
		return iReadState;
	}
	public void setIReadState(String iReadState) {
		this.iReadState = iReadState;
	}
	public String getDCreated() {
		return dCreated;
	}
	public void setDCreated(String dCreated) {
		this.dCreated = dCreated;
	}
	public String getCContent() {
		return cContent;
	}
	public void setCContent(String cContent) {
		this.cContent = cContent;
	}
	
	
}
