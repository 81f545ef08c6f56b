package com.melnevan.tianshui.model;

/**
 * Reply of the order call: payInfo is the order string handed to the payment client.
 */
public class PayInfo {
    private String payInfo;

    public String getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(String payInfo) {
        this.payInfo = payInfo;
    }
}
