/*
 * Holds one String under the upper-case name SMS. The setter assigns without this. because its
 * parameter sMS differs in case from the field name.
 */
package com.melnevan.tianshui.model;

public class SmsContent {
	private String SMS;

	public String getSMS() {
		return SMS;
	}

	public void setSMS(String sMS) {
		SMS = sMS;
	}
	
}
