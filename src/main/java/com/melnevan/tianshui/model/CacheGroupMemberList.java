package com.melnevan.tianshui.model;

/**
 * Member list of one group as friendgroup/findgroupMemberListV2.action returns it and as
 * FileCache stores it: result is the JSON-array text of CacheGroupMemberListItem, dataVer its
 * version.
 */
public class CacheGroupMemberList {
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
