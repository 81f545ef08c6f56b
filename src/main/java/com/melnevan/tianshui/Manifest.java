package com.melnevan.tianshui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names as constants. Each value is used verbatim as the permission string.
     */
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    public static final String tianshui="getui.permission.GetuiService.com.melnevan.tianshui";
    }
}
