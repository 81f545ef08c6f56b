package com.melnevan.tianshui.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Push registration and manifest settings.
 */
public class PushUtils {

    /**
     * The push client id that the push receiver stored (key PrefsUtils.BAIDU_BIND); "" before the
     * push service has registered.
     */
    public static String getBaidu_BindUserId(Context context) {
        return PrefsUtils.get(PrefsUtils.BAIDU_BIND, "");
    }

    /** A meta-data value of the application in the manifest, or null. */
    public static String getMetaValue(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            L.handleException(e);
            return null;
        }
    }
}
