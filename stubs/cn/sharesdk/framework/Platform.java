/*
 * Stand-in for ShareSDK's Platform (not served by any registry): a social platform the user signs in
 * with or shares to. showUser acts as the platform does once the user has agreed: the user (whose id
 * is the platform's name + "_user") is saved as signed in, and the listener gets onComplete with
 * ACTION_USER_INFOR and the platform's user fields, on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private PlatformDb db;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public abstract String getName();

    /** The user fields the platform hands back for a signed-in user. */
    protected abstract HashMap<String, Object> userInfo(String userId);

    public Context getContext() {
        return context;
    }

    public synchronized PlatformDb getDb() {
        if (db == null) {
            db = new PlatformDb(context, getName());
        }
        return db;
    }

    /** True once a user has signed in through this platform. */
    public boolean isValid() {
        return !TextUtils.isEmpty(getDb().getUserId());
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Accepted; showUser acts the same with or without single sign-on. */
    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        final String userId = getName() + "_user";
        getDb().putUserId(userId);
        final HashMap<String, Object> info = userInfo(userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, info);
                }
            }
        });
    }
}
