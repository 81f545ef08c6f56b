/*
 * Holds one help request as bean fields with get/set pairs and no logic; it carries the request
 * and asker ids but no asker name or avatar.
 */
package com.melnevan.tianshui.model;

/**
 * One open help request from microPower/needHelp.action. iHelpContentType 2 means
 * cHelpContent names a voice file of iVoiceTime seconds; otherwise it is the text.
 */
public class NeedHelpItem {
    private String id;
    private String userId;
    /**
     * Primitive int: absent reads as 0, which is not 2, so the content then counts as text.
     */
    private int iHelpContentType;
    private String cHelpContent;
    /**
     * A String despite the i prefix, so a caller needing the seconds as a number must parse it.
     */
    private String iVoiceTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIHelpContentType() {
        return iHelpContentType;
    }

    public void setIHelpContentType(int iHelpContentType) {
        this.iHelpContentType = iHelpContentType;
    }

    public String getCHelpContent() {
        return cHelpContent;
    }

    public void setCHelpContent(String cHelpContent) {
        this.cHelpContent = cHelpContent;
    }

    public String getIVoiceTime() {
        return iVoiceTime;
    }

    public void setIVoiceTime(String iVoiceTime) {
        this.iVoiceTime = iVoiceTime;
    }
}
