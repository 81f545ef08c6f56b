/* Stand-in for the AMap navigation SDK's internal client info a.c (not served by any registry): the API key from the app's manifest and the X-INFO header text built from the app's package. */
package com.amap.api.navi.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class c {
    private static final String KEY_META = "com.amap.api.v2.apikey";

    private static c sInstance;

    private final Context context;

    private c(Context context) {
        this.context = context;
    }

    public static synchronized c a(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new c(app);
        }
        return sInstance;
    }

    /** The API key from the manifest's com.amap.api.v2.apikey meta-data, or "" without one. */
    public static synchronized String g() {
        if (sInstance == null) {
            return "";
        }
        try {
            ApplicationInfo info = sInstance.context.getPackageManager().getApplicationInfo(
                    sInstance.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String key = meta == null ? null : meta.getString(KEY_META);
            return key == null ? "" : key;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** X-INFO text naming the app's package (the flag adds nothing here). */
    public String a(boolean flag) {
        return info();
    }

    /** X-INFO text naming the app's package, followed by the given text. */
    public String a(String text) {
        return text == null ? info() : info() + ";" + text;
    }

    private String info() {
        return "pkg=" + context.getPackageName();
    }
}
