/* Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry): no analytics are sent, so these do nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
