package com.melnevan.tianshui.model;

/**
 * Result of device/checkDevice.action: iChangeSim 2 means the device asks for a new SIM number.
 */
public class ChangeSim {
    private int iChangeSim;

    public int getIChangeSim() {
        return iChangeSim;
    }

    public void setIChangeSim(int iChangeSim) {
        this.iChangeSim = iChangeSim;
    }
}
