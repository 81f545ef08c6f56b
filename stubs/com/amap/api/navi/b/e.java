/* Stand-in for the AMap navigation SDK's internal error log b.e (not served by any registry): logs errors of the request thread c. */
package com.amap.api.navi.b;

import android.util.Log;

public class e {
    private e() {
    }

    public static void a(Throwable t) {
        Log.w("AMapNavi", "request thread error", t);
    }
}
