package com.melnevan.tianshui.model;

/**
 * One cached group member: user id and the nickname used in the group.
 */
public class CacheGroupMemberListItem {
    private String id;
    private String cNickname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCNickname() {
        return cNickname;
    }

    public void setCNickname(String cNickname) {
        this.cNickname = cNickname;
    }
}
