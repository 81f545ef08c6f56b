package com.melnevan.tianshui.model;

/**
 * Friend list as friendship/findfriendsListV2.action returns it and as FileCache stores it:
 * result is the JSON-array text of CacheFriendListItem, dataVer its version.
 */
public class CacheFriendList {
    private String dataVer;
    private String result;

    public String getDataVer() {
        return dataVer;
    }

    public void setDataVer(String dataVer) {
        this.dataVer = dataVer;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
