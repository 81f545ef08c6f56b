/*
 * Static access point for the app's SharedPreferences, with two stores. The default preferences,
 * cached on the first getPrefs call, hold device-wide values written synchronously through put and
 * read with get. A per-account store named after the logged-in user's id, cached by
 * getDynamicPrefs and replaced by setDynamicPrefs, holds values written with apply through refresh
 * and read with load. Both stores are opened through SafeCloudApp.getContext(). Key constants name
 * the entries, and location, address parts and login fields have their own wrappers.
 */
package com.melnevan.tianshui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.SafeCloudApp;

import java.util.Map;

public class PrefsUtils {
    /**
     * Int flag values that isEnabled compares against; any stored int other than YES reads as
     * disabled.
     */
    public static final int YES = 0x1;
    public static final int NO = 0x0;

    public static final String NOTI_ENABLED = "ne";
    public static final String NOTI_SOUND_ENABLED = "nse";
    public static final String NOTI_TIPS_ENABLED = "nte";
    public static final String LAST_CHECKING_MESSAGE_TIME = "lcmt";
    public static final String CACHE_HX_GROUP_LIST = "cache_hx_group_list";
    public static final String CACHE_GROUP_MEMBER_LIST = "cache_group_member_list";
    public static final String CACHE_USER_INFO = "cache_user_info";
    public static final String CACHE_HX_FRIEND_LIST = "cache_hx_friend_list";

    public static final String CACHE_FRIEND_LIST = "cache_friend_list";
    public static final String CACHE_GROUP_LIST = "cache_group_list";

    public static final String REPLY_DYNAMIC_NOTI_ENABLED = "rdne";
    public static final String FOLLOWED_NOTI_ENABLED = "fne";
    public static final String GAME_INVITATION_NOTI_ENABLED = "gine";
    public static final String GAME_WINNER_NOTI_ENABLED = "gwne";

    public static final String PUSH_USERID = "pu";
    public static final String PUSH_CHANNELID = "pc";
    public static final String PUSH_APPID = "pa";
    public static final String PUSH_UPLOADED = "pudd";
    public static final String INSTALL_AFTER_DOWNLOAD = "iad";
    public static final String DELETE_APK_AFTER_INSTALL = "daai";
    private static final String CLIENT_SETTING = "cs";
    private static final String LAST_LOCATION = "ll";
    public static final String SERIAL_NUMBER = "sn";
    private static final String DEVICE_REGISTERED = "dr";
    private static final String INVITE_CONTENT = "ic";
    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String DISTRICT = "district";
    public static final String ADDRESS = "address";
    public static final String ROAD = "road";
    public static final String BAIDU_BIND = "bind_flag";
    public static final String NEW_MESSAGE = "newmessage";

    public static final String LAST_GROUP = "last_group";
    private static final String LOGINED_USER_NAME = "logined_user_name";
    private static final String LOGINED_USER_PWD = "logined_user_pwd";

    /**
     * Name of the per-account file; it stays "default" until a login id or a non-empty
     * setDynamicPrefs argument replaces it.
     */
    public static String dynamicPrefsname = "default";
    /**
     * Assigned only in getPrefs, so the default store is looked up once and then reused.
     */
    private static SharedPreferences defaultSharedPreferences;
    /**
     * Cached per-account store; getDynamicPrefs keeps returning it after the login changes, until
     * setDynamicPrefs reopens it.
     */
    private static SharedPreferences dynamicSharedPreferences;

    //是否是第一次启动
    public static String FIRST_START = "firststart3.0";
    public static String NEW_VERSION_NAME = "NEW_VERSION_NAME";

    //安全箱是否被锁
    public static String IS_LOCK = "islock";

    /**
     * 保证数据持久化
     *
     * @param editor the editor that want to be saved in the local storage permanently.
     */
    public static void commit(Editor editor) {
        // Synchronous write whose boolean result is ignored; an exception goes only to
        // L.handleException.
        try {
            editor.commit();
        } catch (Exception e) {
            L.handleException(e);
        }
    }

    /**
     * 保证数据持久化
     *
     * @param editor the editor that want to be saved in the local storage permanently.
     */
    public static void apply(Editor editor) {
        // apply queues the disk write and returns at once, unlike commit.
        try {
            editor.apply();
        } catch (Exception e) {
            L.handleException(e);
        }
    }

    public static Map<String, ?> getAll() {
        Map<String, ?> all = getPrefs().getAll();
        return all;
    }

    /**
     * This method only read local data. it will not require any data from the server.
     */
    public static boolean isEnabled(Map<String, ?> all, String key, boolean defaultValue) {
        // Expects values stored as Integer through put(String, int). A value of another type
        // throws ClassCastException, and an absent key returns defaultValue.
        Integer v = (Integer) all.get(key);
        boolean result = defaultValue;
        if (v != null)
            result = v == YES;

        return result;
    }

    /**
     * Each put opens its own editor and commits synchronously, so writing several keys costs
     * several disk writes.
     */
    public static void put(String key, int value) {
        Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        commit(editor);
    }

    public static void put(String key, long value) {
        Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        commit(editor);
    }

    public static void put(String key, String value) {
        Editor editor = getPrefs().edit();
        editor.putString(key, value);
        commit(editor);
    }

    /**
     * The value is unboxed for putBoolean, so a null Boolean throws NullPointerException;
     * getboolean unboxes defValue the same way.
     */
    public static void putboolean(String key, Boolean value) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        commit(editor);
    }

    public static int get(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static long get(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static String get(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static boolean getboolean(String key, Boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static SharedPreferences getPrefs() {
        if (defaultSharedPreferences == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SafeCloudApp.getContext());
        }

        return defaultSharedPreferences;
    }

    public static SharedPreferences getDynamicPrefs() {
        if (dynamicSharedPreferences == null) {
            // With no login info, the name stays whatever dynamicPrefsname already holds,
            // initially "default".
            if(SafeCloudApp.getMyLoginInfo()!=null) {
                dynamicPrefsname = SafeCloudApp.getMyLoginInfo().getId();
            }
            dynamicSharedPreferences = SafeCloudApp.getContext().getSharedPreferences(dynamicPrefsname, Context.MODE_PRIVATE);
        }

        return dynamicSharedPreferences;
    }

    /**
     * A null or empty id keeps the previous name, but that store is still reopened and cached
     * again.
     */
    public static SharedPreferences setDynamicPrefs(String id) {
        if (!TextUtils.isEmpty(id)) {
            dynamicPrefsname = id;
        }
        dynamicSharedPreferences = SafeCloudApp.getContext().getSharedPreferences(dynamicPrefsname, Context.MODE_PRIVATE);
        return dynamicSharedPreferences;
    }

    /**
     * Opens any named store without caching it.
     */
    public static SharedPreferences getPrefs(String str) {
        return SafeCloudApp.getContext().getSharedPreferences(str, Context.MODE_PRIVATE);
    }

    /**
     * Per-account writes use apply, so a load right after sees the new value in memory before it
     * reaches disk.
     */
    public static void refresh(String key, long value) {
        Editor editor = getDynamicPrefs().edit();
        editor.putLong(key, value);
        apply(editor);
    }

    public static void refresh(String key, String value) {
        Editor editor = getDynamicPrefs().edit();
        editor.putString(key, value);
        apply(editor);
    }

    public static void refreshBoolean(String key, Boolean value) {
        Editor editor = getDynamicPrefs().edit();
        editor.putBoolean(key, value);
        apply(editor);
    }

    public static long load(String key, long defValue) {
        return getDynamicPrefs().getLong(key, defValue);
    }

    public static String load(String key, String defValue) {
        return getDynamicPrefs().getString(key, defValue);
    }

    public static boolean loadBoolean(String key, Boolean defValue) {
        return getDynamicPrefs().getBoolean(key, defValue);
    }

    /**
     * Swaps every double quote for ^; e.g. {"a":1} becomes {^a^:1}. decodeJsonData restores the
     * original only when the input held no ^.
     */
    public static String encodeJsonData(String jsonData) {
        return jsonData != null ? jsonData.replace("\"", "^") : jsonData;
    }

    private static String decodeJsonData(String jsonData) {
        return jsonData != null ? jsonData.replace("^", "\"") : jsonData;
    }

    /**
     * Stored as "lat/lng" text; when nothing is stored, the fixed default coordinates are returned
     * without being saved.
     */
    public static LatLng getMyLastLocation() {
        String latlng = get(LAST_LOCATION, null);
        LatLng loc = new LatLng(30.204293, 120.204999);
        if (!TextUtils.isEmpty(latlng)) {
            try {
                String[] temp = latlng.split("/");
                LatLng my = new LatLng(Double.parseDouble(temp[0]), Double.parseDouble(temp[1]));
                loc = my;
            } catch (Exception ex) {
                setMyLastLocation(loc);
            }
        }
        return loc;
    }

    public static void setMyLastLocation(LatLng location) {
        if (location != null) {
            // Example: latitude 1.5 and longitude 2.25 are stored as "1.5/2.25", the form
            // getMyLastLocation splits on the slash.
            put(LAST_LOCATION, location.latitude + "/" + location.longitude);
        }
    }

    public static void clearMyLastLocation() {
        Editor editor = getPrefs().edit();
        editor.remove(LAST_LOCATION);
        commit(editor);
    }

    /**
     * Address parts live in the default store and read back as "" when unset.
     */
    public static void setProvince(String province) {
        put(PROVINCE, province);
    }

    public static String getProvince() {
        return get(PROVINCE, "");
    }

    public static void setCity(String city) {
        put(CITY, city);
    }

    public static String getCity() {
        return get(CITY, "");
    }

    public static void setDistrict(String district) {
        put(DISTRICT, district);
    }

    public static String getDistrict() {
        return get(DISTRICT, "");
    }

    public static void setAddress(String address) {
        put(ADDRESS, address);
    }

    public static String getAddress() {
        return get(ADDRESS, "");
    }

    public static void setLoginedName(String name) {
        put(LOGINED_USER_NAME, name);
    }

    public static void setLoginedPwd(String pwd) {
        put(LOGINED_USER_PWD, pwd);
    }

    /**
     * Returns null when no login name has been saved.
     */
    public static String getLoginedName() {
        return get(LOGINED_USER_NAME, null);
    }

    public static String getLoginedPwd() {
        return get(LOGINED_USER_PWD, null);
    }

    /**
     * Removes only the password; the saved name stays for getLoginedName.
     */
    public static void clearLoginInfo() {
        Editor editor = getPrefs().edit();
        editor.remove(LOGINED_USER_PWD);
        commit(editor);
    }
}
