/*
 * Pairs an app group's id with its chat group id as two strings with bean get/set pairs, letting a
 * caller map one to the other.
 */
package com.melnevan.tianshui.model;

/**
 * Chat group id of an app group, from easemob/findEasemobGroups.action.
 */
public class HuanXinGroupAccount {
    private String id;
    private String easemobGroupId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEasemobGroupId() {
        return easemobGroupId;
    }

    public void setEasemobGroupId(String easemobGroupId) {
        this.easemobGroupId = easemobGroupId;
    }
}
