package com.melnevan.tianshui.model;

/**
 * Latest alarm of one user, from track/findAlarmInfo.action (also carried in the "alarm"
 * local broadcast). optId is "userId" or "userId|fenceId" for fence alarms.
 */
public class ALARM_INFO {
    private String userId;
    private String alarmType;
    private String info;
    private String messageId;
    private String optId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getOptId() {
        return optId;
    }

    public void setOptId(String optId) {
        this.optId = optId;
    }
}
