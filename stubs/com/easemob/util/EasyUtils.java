/* Stand-in for the Easemob chat SDK's EasyUtils (not served by any registry): tells whether the app is in the foreground. */
package com.easemob.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.easemob.chat.EMChat;

import java.util.List;

public class EasyUtils {
    /**
     * True while one of the app's activities is started (EMChat counts them once it is
     * initialised); before that, the process's importance as the ActivityManager reports it.
     */
    public static boolean isAppRunningForeground(Context context) {
        if (EMChat.getInstance().isActivityTracking()) {
            return EMChat.getInstance().getStartedActivityCount() > 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
