/* Stand-in for ShareSDK's PlatformDb (not served by any registry): a platform's signed-in user, kept in the app's preferences. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private final SharedPreferences prefs;

    PlatformDb(Context context, String platformName) {
        prefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    void putUserId(String userId) {
        prefs.edit().putString("userId", userId).apply();
    }
}
