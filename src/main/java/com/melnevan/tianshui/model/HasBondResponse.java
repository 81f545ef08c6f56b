/*
 * Carries one String id. The field has no private modifier, so code in the same package can also
 * set it directly.
 */
package com.melnevan.tianshui.model;

/**
 * 查询是否绑定过实体返回
 *
 */
public class HasBondResponse {
	String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
}
