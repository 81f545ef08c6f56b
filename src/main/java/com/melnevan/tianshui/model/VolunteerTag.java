/*
 * One volunteer specialty tag: id, trait name, default flag and the paid-volunteer group it
 * belongs to, with plain accessors.
 */
package com.melnevan.tianshui.model;

public class VolunteerTag {
	private String id;
	private String cTraitName;//特长名字
	/**
	 * An int left unset reads 0, so a new tag counts as not default until set to 1.
	 */
	private int iDefaultFlag;//是否默认,0否1是
	private String cMicroPowerName;//所属有偿志愿 为空为无偿志愿.
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCTraitName() {
		return cTraitName;
	}
	public void setCTraitName(String cTraitName) {
		this.cTraitName = cTraitName;
	}
	public int getIDefaultFlag() {
		return iDefaultFlag;
	}
	public void setIDefaultFlag(int isSet) {
		this.iDefaultFlag = isSet;
	}
	public String getCMicroPowerName() {
		return cMicroPowerName;
	}
	public void setCMicroPowerName(String cMicroPowerName) {
		this.cMicroPowerName = cMicroPowerName;
	}

	
	
}
