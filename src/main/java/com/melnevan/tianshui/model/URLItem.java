package com.melnevan.tianshui.model;

/**
 * One image of an information post; url is the image key on the image server.
 */
public class URLItem {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
