package com.easemob.applib.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's chat helper: starts the chat SDK, keeps the chat account (id and password, also in
 * preferences so they survive a restart) and the contact list in memory, and logs out.
 */
public class SafeCloudHXSDKHelper {
    private static final String PREFS = "hx_account";
    private static final String KEY_HX_ID = "hx_id";
    private static final String KEY_PASSWORD = "hx_password";

    private Context appContext;
    private String hxId;
    private String password;
    private Map<String, User> contactList;

    public synchronized void onInit(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        EMChat.getInstance().init(appContext);
        SharedPreferences prefs = prefs();
        hxId = prefs.getString(KEY_HX_ID, null);
        password = prefs.getString(KEY_PASSWORD, null);
        contactList = null;
    }

    /** The contacts in memory; loaded from the saved list the first time. Never null. */
    public synchronized Map<String, User> getContactList() {
        if (contactList == null) {
            contactList = appContext == null ? new HashMap<String, User>()
                    : new UserDao(appContext).getContactList();
        }
        return contactList;
    }

    public synchronized void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    public synchronized String getHXId() {
        return hxId;
    }

    public synchronized void setHXId(String hxId) {
        this.hxId = hxId;
        save(KEY_HX_ID, hxId);
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
        save(KEY_PASSWORD, password);
    }

    /** Logs out of the chat server, then forgets the password and the contacts in memory. */
    public void logout(final EMCallBack callback) {
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                setPassword(null);
                setContactList(null);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save(String key, String value) {
        if (appContext != null) {
            prefs().edit().putString(key, value).apply();
        }
    }
}
