/*
 * Holds one product entry as seven fields behind plain getters and setters.
 */
package com.melnevan.tianshui.model;

public class ProductListItem {
	private String cName;
	private String cOutUrl;
	private String cSkuId;
	private String cUrl;
	/**
	 * iPrice and iPriceOrg are Strings, so comparing or subtracting them needs parsing first.
	 * Nothing here does that parsing; for example, "12.50" and "15.00" are compared only as text.
	 */
	private String iPrice;
	private String iPriceOrg;
	/**
	 * The only int field; it defaults to 0.
	 */
	private int iOptType;
	public String getCName() {
		return cName;
	}
	public void setCName(String cName) {
		this.cName = cName;
	}
	public String getCOutUrl() {
		return cOutUrl;
	}
	public void setCOutUrl(String cOutUrl) {
		this.cOutUrl = cOutUrl;
	}
	public String getCSkuId() {
		return cSkuId;
	}
	public void setCSkuId(String cSkuId) {
		this.cSkuId = cSkuId;
	}
	public String getCUrl() {
		return cUrl;
	}
	public void setCUrl(String cUrl) {
		this.cUrl = cUrl;
	}

	public int getIOptType() {
		return iOptType;
	}
	public void setIOptType(int iOptType) {
		this.iOptType = iOptType;
	}
	public String getIPrice() {
		return iPrice;
	}
	public void setIPrice(String iPrice) {
		this.iPrice = iPrice;
	}
	public String getIPriceOrg() {
		return iPriceOrg;
	}
	public void setIPriceOrg(String iPriceOrg) {
		this.iPriceOrg = iPriceOrg;
	}
}
