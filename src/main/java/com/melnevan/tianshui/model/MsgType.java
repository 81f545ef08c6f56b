/*
 * Holds one information type's id, name and default flag as bean fields with get/set pairs;
 * nothing is derived.
 */
package com.melnevan.tianshui.model;

/**
 * One information type from msgType/findList.action; iDefaultFlag 1 marks the selected one.
 */
public class MsgType {
    private String id;
    private String name;
    /**
     * Primitive int: when absent it reads as 0, so the type is not marked selected.
     */
    private int iDefaultFlag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIDefaultFlag() {
        return iDefaultFlag;
    }

    public void setIDefaultFlag(int iDefaultFlag) {
        this.iDefaultFlag = iDefaultFlag;
    }
}
