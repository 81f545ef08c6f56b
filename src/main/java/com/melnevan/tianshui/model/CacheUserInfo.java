/*
 * Holds one user or device record in private fields with matching get/set pairs and no logic, the
 * bean shape a reflective JSON mapper fills from a reply and writes back out for the cache.
 * Server-sent fields and the locally filled nickname and alarm fields sit in the same object, so
 * one cached entry carries all of them. Every numeric field is a primitive, so anything a reply
 * omits reads as 0 or 0.0 rather than null.
 */
package com.melnevan.tianshui.model;

/**
 * One user or device as user/findUserInfoV2.action returns it and as FileCache keeps it (a JSON
 * list in prefs). iRegType 5 is an app user; other types are devices (1 elder, 2 child, 3 pet),
 * whose md5 is the device serial and cFirstConTel the guardian's number. iLat/iLon (WGS-84),
 * cRoad, dRcvTime and iBattery are the last position. friendNickname and groupNickname are not
 * sent by the server; FileCache fills them from the friend and group member lists. The alarm
 * fields are filled from the latest alarm.
 */
public class CacheUserInfo {
    private String id;
    /**
     * Record version as text; any ordering of versions is a string comparison unless a caller
     * parses it.
     */
    private String dataVer;
    /**
     * An absent type reads as 0, and under the rule that every type but 5 is a device, such a
     * record counts as a device.
     */
    private int iRegType;
    private String md5;
    /**
     * Profile strings are held exactly as sent; none is validated, trimmed or normalised here.
     */
    private String cName;
    private String cAvatar;
    private String cTel;
    private String guaGender;
    private String cAdMc;
    private String cIdCode;
    private String depict;
    private String post;
    private String startTime;
    /**
     * Spelled endtime, unlike startTime; the field and accessor names fix the property name, so
     * renaming it for symmetry changes which key is read and written.
     */
    private String endtime;
    private String cFirstConTel;
    private String cSecondConTel;
    private String dValidity;
    /**
     * iState is a String while every other i-prefixed field here is numeric, so a caller needing a
     * number must parse it.
     */
    private String iState;
    /**
     * Flags and counts: a missing value reads as 0, so unset and zero look the same.
     */
    private int iShowFlag;
    private int iHelpMeFlag;
    private int iVolApproveState;
    private int iMicroPowerFlag;
    private int iEscortDays;
    /**
     * Last position; 0.0 is also the default, and 0,0 is a valid coordinate, so a missing fix
     * cannot be told from the value alone.
     */
    private double iLat;
    private double iLon;
    private String cRoad;
    /**
     * Receive time kept as the text sent; no format is checked.
     */
    private String dRcvTime;
    private int iBattery;
    /**
     * Both stay null on an instance parsed straight from a user reply, so a caller preferring them
     * for display needs a fallback such as cName.
     */
    private String friendNickname;
    private String groupNickname;
    /**
     * These four correspond to ALARM_INFO's alarmType, info, messageId and optId, so one cached
     * object carries a user together with that user's latest alarm.
     */
    private String alarmType;
    private String alarmInfo;
    private String alarmMessageId;
    private String alarmOptId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataVer() {
        return dataVer;
    }

    public void setDataVer(String dataVer) {
        this.dataVer = dataVer;
    }

    public int getIRegType() {
        return iRegType;
    }

    public void setIRegType(int iRegType) {
        this.iRegType = iRegType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getCAvatar() {
        return cAvatar;
    }

    public void setCAvatar(String cAvatar) {
        this.cAvatar = cAvatar;
    }

    public String getCTel() {
        return cTel;
    }

    public void setCTel(String cTel) {
        this.cTel = cTel;
    }

    public String getGuaGender() {
        return guaGender;
    }

    public void setGuaGender(String guaGender) {
        this.guaGender = guaGender;
    }

    public String getCAdMc() {
        return cAdMc;
    }

    public void setCAdMc(String cAdMc) {
        this.cAdMc = cAdMc;
    }

    public String getCIdCode() {
        return cIdCode;
    }

    public void setCIdCode(String cIdCode) {
        this.cIdCode = cIdCode;
    }

    public String getDepict() {
        return depict;
    }

    public void setDepict(String depict) {
        this.depict = depict;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getCFirstConTel() {
        return cFirstConTel;
    }

    public void setCFirstConTel(String cFirstConTel) {
        this.cFirstConTel = cFirstConTel;
    }

    public String getCSecondConTel() {
        return cSecondConTel;
    }

    public void setCSecondConTel(String cSecondConTel) {
        this.cSecondConTel = cSecondConTel;
    }

    public String getDValidity() {
        return dValidity;
    }

    public void setDValidity(String dValidity) {
        this.dValidity = dValidity;
    }

    public String getIState() {
        return iState;
    }

    public void setIState(String iState) {
        this.iState = iState;
    }

    public int getIShowFlag() {
        return iShowFlag;
    }

    public void setIShowFlag(int iShowFlag) {
        this.iShowFlag = iShowFlag;
    }

    public int getIHelpMeFlag() {
        return iHelpMeFlag;
    }

    public void setIHelpMeFlag(int iHelpMeFlag) {
        this.iHelpMeFlag = iHelpMeFlag;
    }

    public int getIVolApproveState() {
        return iVolApproveState;
    }

    public void setIVolApproveState(int iVolApproveState) {
        this.iVolApproveState = iVolApproveState;
    }

    public int getIMicroPowerFlag() {
        return iMicroPowerFlag;
    }

    public void setIMicroPowerFlag(int iMicroPowerFlag) {
        this.iMicroPowerFlag = iMicroPowerFlag;
    }

    public int getIEscortDays() {
        return iEscortDays;
    }

    public void setIEscortDays(int iEscortDays) {
        this.iEscortDays = iEscortDays;
    }

    public double getILat() {
        return iLat;
    }

    public void setILat(double iLat) {
        this.iLat = iLat;
    }

    public double getILon() {
        return iLon;
    }

    public void setILon(double iLon) {
        this.iLon = iLon;
    }

    public String getCRoad() {
        return cRoad;
    }

    public void setCRoad(String cRoad) {
        this.cRoad = cRoad;
    }

    public String getDRcvTime() {
        return dRcvTime;
    }

    public void setDRcvTime(String dRcvTime) {
        this.dRcvTime = dRcvTime;
    }

    public int getIBattery() {
        return iBattery;
    }

    public void setIBattery(int iBattery) {
        this.iBattery = iBattery;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public String getGroupNickname() {
        return groupNickname;
    }

    public void setGroupNickname(String groupNickname) {
        this.groupNickname = groupNickname;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getAlarmInfo() {
        return alarmInfo;
    }

    public void setAlarmInfo(String alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    public String getAlarmMessageId() {
        return alarmMessageId;
    }

    public void setAlarmMessageId(String alarmMessageId) {
        this.alarmMessageId = alarmMessageId;
    }

    public String getAlarmOptId() {
        return alarmOptId;
    }

    public void setAlarmOptId(String alarmOptId) {
        this.alarmOptId = alarmOptId;
    }
}
