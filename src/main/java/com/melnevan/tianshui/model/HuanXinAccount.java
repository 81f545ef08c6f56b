/*
 * Holds a chat account's id and password as two plain strings with bean get/set pairs and no
 * checks.
 */
package com.melnevan.tianshui.model;

/**
 * Chat (Easemob) account of a user, from easemob/findEasemobUsers.action.
 */
public class HuanXinAccount {
    private String easemobId;
    /**
     * Kept as the string the reply carries.
     */
    private String easemobPwd;

    public String getEasemobId() {
        return easemobId;
    }

    public void setEasemobId(String easemobId) {
        this.easemobId = easemobId;
    }

    public String getEasemobPwd() {
        return easemobPwd;
    }

    public void setEasemobPwd(String easemobPwd) {
        this.easemobPwd = easemobPwd;
    }
}
