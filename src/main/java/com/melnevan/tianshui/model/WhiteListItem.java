package com.melnevan.tianshui.model;

/**
 * One number on a device's whitelist.
 */
public class WhiteListItem {
    private String cTel;

    public String getCTel() {
        return cTel;
    }

    public void setCTel(String cTel) {
        this.cTel = cTel;
    }
}
