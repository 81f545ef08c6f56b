/*
 * Holds one category's id, name and unread count as bean fields with get/set pairs and no logic.
 */
package com.melnevan.tianshui.model;

/**
 * One message category from message/findMessageCategory.action; num is its unread count.
 */
public class MsgCategoryItem {
    private String id;
    private String cName;
    /**
     * Primitive int, so a reply without num reads as 0 unread.
     */
    private int num;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
