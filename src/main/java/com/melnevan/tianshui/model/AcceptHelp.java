package com.melnevan.tianshui.model;

/**
 * Reply of microPower/acceptHelp.action: the chat account of the person who asked for help.
 */
public class AcceptHelp {
    private String easemobId;
    private String cAvatar;
    private String cName;

    public String getEasemobId() {
        return easemobId;
    }

    public void setEasemobId(String easemobId) {
        this.easemobId = easemobId;
    }

    public String getCAvatar() {
        return cAvatar;
    }

    public void setCAvatar(String cAvatar) {
        this.cAvatar = cAvatar;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }
}
