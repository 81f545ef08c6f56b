package com.melnevan.tianshui.model;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * The version file: newest versioncode/version with its description and download address
 * (upgradeApp); compatibleVersioncode is the oldest version still allowed.
 */
public class VersionResponse {
    /** The version file's text parsed, or null when it is no JSON (a portal or an error page). */
    public static VersionResponse parse(String content) {
        try {
            return JSONObject.parseObject(content, VersionResponse.class);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int versioncode;
    private int compatibleVersioncode;
    private String version;
    private String description;
    private String upgradeApp;

    public int getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    public int getCompatibleVersioncode() {
        return compatibleVersioncode;
    }

    public void setCompatibleVersioncode(int compatibleVersioncode) {
        this.compatibleVersioncode = compatibleVersioncode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpgradeApp() {
        return upgradeApp;
    }

    public void setUpgradeApp(String upgradeApp) {
        this.upgradeApp = upgradeApp;
    }
}
