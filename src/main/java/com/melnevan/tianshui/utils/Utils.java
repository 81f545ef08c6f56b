package com.melnevan.tianshui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.model.CacheFriendListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.LoginResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared helpers: coordinates, dates, image addresses and files, and questions about the cached
 * friends, groups and users.
 */
public class Utils {

    /**
     * Folder for photos, thumbnails, voice files and downloads. It is the same public folder that
     * the DownloadManager requests name ("melnevan/safecloud/photo_cache").
     */
    public static final String CACHE_FOLDER = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "melnevan/safecloud/photo_cache";

    /** A position received less than this long ago counts as online. */
    private static final long ONLINE_PERIOD_MS = 10 * 60 * 1000L;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private static final Pattern CELL_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    // ---------------------------------------------------------------- coordinates

    private static final double PI = Math.PI;
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** Whether the point lies outside the area where GCJ-02 differs from WGS-84. */
    public static boolean outOfChina(LatLng latLng) {
        double lat = latLng.latitude;
        double lon = latLng.longitude;
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    public static LatLng wgs84ToGcj02(LatLng wgs) {
        if (outOfChina(wgs)) {
            return new LatLng(wgs.latitude, wgs.longitude);
        }
        double[] d = gcjDelta(wgs.latitude, wgs.longitude);
        return new LatLng(wgs.latitude + d[0], wgs.longitude + d[1]);
    }

    /** The usual inverse: the offset is computed at the GCJ-02 point and taken off again. */
    public static LatLng gcj02ToWgs84(LatLng gcj) {
        if (outOfChina(gcj)) {
            return new LatLng(gcj.latitude, gcj.longitude);
        }
        double[] d = gcjDelta(gcj.latitude, gcj.longitude);
        return new LatLng(gcj.latitude - d[0], gcj.longitude - d[1]);
    }

    private static double[] gcjDelta(double lat, double lon) {
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    // ---------------------------------------------------------------- dates

    public static String getStringDate(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Reformats a server time text ("yyyy-MM-dd HH:mm:ss", or without seconds or time). A text
     * that cannot be read is returned as it is, and null gives "".
     */
    public static String getStringDate(String pattern, String dateText) {
        Date date = getDate(dateText);
        if (date == null) {
            return dateText == null ? "" : dateText;
        }
        return getStringDate(pattern, date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" (or without seconds or time); null when it cannot. */
    public static Date getDate(String dateText) {
        if (TextUtils.isEmpty(dateText)) {
            return null;
        }
        String text = dateText.trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
            } catch (ParseException e) {
                // try the next, shorter pattern
            }
        }
        return null;
    }

    /** The day of the week in the device's language, e.g. "Monday". */
    public static String getWeekOfDate(Date date) {
        return getStringDate("EEEE", date);
    }

    /** Time from start to end as "2h 5min" or "35min"; "" when a time is missing. */
    public static String getTimeDuration(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        long minutes = Math.max(0, (end.getTime() - start.getTime()) / 60000);
        long hours = minutes / 60;
        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "min";
        }
        return minutes + "min";
    }

    /** Whether a position received at dRcvTime is recent enough to count as online. */
    public static boolean isOnline(String dRcvTime) {
        Date date = getDate(dRcvTime);
        return date != null && System.currentTimeMillis() - date.getTime() <= ONLINE_PERIOD_MS;
    }

    // ---------------------------------------------------------------- texts

    /** An address text for display: "" for none. */
    public static String getLocation(String road) {
        return road == null ? "" : road.trim();
    }

    /** The characters a password may contain. */
    public static String getABC123() {
        return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }

    /** A Chinese mobile number: 11 digits, starting 13 to 19. */
    public static boolean isCellPhone(String tel) {
        return tel != null && CELL_PHONE.matcher(tel.trim()).matches();
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            return manufacturer;
        }
        if (manufacturer == null || model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Reads back a map written by HashMap.toString(), e.g. "{k1=v1, k2=v2}". Keys are taken up
     * to "="; a value is taken up to the next ", key=" or the closing brace, and a value that
     * opens with "[" or "{" (a JSON text, a nested map) is taken up to its matching bracket, so
     * commas and "=" inside it are kept. All values come back as Strings.
     */
    public static HashMap<String, Object> transferStringToHashMap(String text) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.putAll(transferStringToStringHashMap(text));
        return map;
    }

    public static HashMap<String, String> transferStringToStringHashMap(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(text)) {
            return map;
        }
        String s = text.trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1);
        }
        int pos = 0;
        int len = s.length();
        while (pos < len) {
            int eq = s.indexOf('=', pos);
            if (eq < 0) {
                break;
            }
            String key = s.substring(pos, eq).trim();
            int valueStart = eq + 1;
            int valueEnd;
            char first = valueStart < len ? s.charAt(valueStart) : 0;
            if (first == '[' || first == '{') {
                valueEnd = matchingBracket(s, valueStart);
            } else {
                valueEnd = nextEntry(s, valueStart);
            }
            map.put(key, s.substring(valueStart, valueEnd));
            pos = valueEnd;
            if (s.startsWith(", ", pos)) {
                pos += 2;
            } else if (pos < len && s.charAt(pos) == ',') {
                pos += 1;
            }
        }
        return map;
    }

    /** End (exclusive) of the bracketed value starting at start; quoted text is skipped. */
    private static int matchingBracket(String s, int start) {
        int depth = 0;
        boolean inQuote = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inQuote) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inQuote = false;
                }
            } else if (c == '"') {
                inQuote = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        return s.length();
    }

    /** End (exclusive) of a plain value: the next ", " that is followed by "key=". */
    private static int nextEntry(String s, int start) {
        int i = s.indexOf(", ", start);
        while (i >= 0) {
            int eq = s.indexOf('=', i + 2);
            if (eq > i + 2) {
                String key = s.substring(i + 2, eq);
                if (key.indexOf(',') < 0 && key.indexOf(' ') < 0) {
                    return i;
                }
            }
            i = s.indexOf(", ", i + 2);
        }
        return s.length();
    }

    // ---------------------------------------------------------------- screen and input

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showInput(EditText editText, Activity activity) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean IsHaveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- image addresses

    /**
     * Address of a w x h thumbnail of an image on the image server (the image key plus a size
     * query). An empty key gives "".
     */
    public static String addLitSuffix(String path, int w, int h) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path + "?w=" + w + "&h=" + h;
    }

    /** As addLitSuffix, for the grey (offline) version of the image. */
    public static String addLitGraySuffix(String path, int w, int h) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return addLitSuffix(path, w, h) + "&gray=1";
    }

    /** An avatar thumbnail of the size the share sheet and map markers use. */
    public static String getLitAvatar(String path) {
        return addLitSuffix(path, 150, 150);
    }

    // ---------------------------------------------------------------- files and bitmaps

    /** Where a voice file of the image server is kept once downloaded. */
    public static String getVoiceLocalUrl(String name) {
        return CACHE_FOLDER + File.separator + name;
    }

    public static int readPictureDegree(String path) {
        return FileUtils.readPictureDegree(path);
    }

    /**
     * Writes the bitmap, turned by rotate degrees, as a JPEG to path; overwrite false keeps an
     * existing file. Returns whether the file was written.
     */
    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path, boolean overwrite, int quality, int rotate) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            return FileUtils.saveBitmapToSDCard(rotate(bitmap, rotate), path, overwrite, quality);
        } catch (IOException e) {
            L.handleException(e);
            return false;
        }
    }

    /**
     * Makes a copy of the image at src at most width pixels wide, turned by degree, in folder.
     * Returns its path, or null when src cannot be read.
     */
    public static String saveThumbBitmapToSDCard(String src, String folder, int width, int degree) {
        String srcPath = src != null && src.startsWith("file://") ? src.substring("file://".length()) : src;
        if (TextUtils.isEmpty(srcPath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int srcWidth = (degree % 180 == 0) ? options.outWidth : options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width > 0 && srcWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return null;
        }
        bitmap = rotate(bitmap, degree);
        if (width > 0 && bitmap.getWidth() > width) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        String path = folder + File.separator + "thumb_" + new File(srcPath).getName();
        try {
            FileUtils.saveBitmapToSDCard(bitmap, path, true, 90);
        } catch (IOException e) {
            L.handleException(e);
            return null;
        }
        return path;
    }

    /** A copy of the bitmap sized for a home-screen shortcut icon. */
    public static Bitmap getShortCut(Bitmap bitmap) {
        int size = Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);
        if (size <= 0) {
            size = 96;
        }
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---------------------------------------------------------------- cached friends, groups, users

    public static boolean isFriend(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        for (CacheFriendListItem item : FileCache.getCacheFriendList()) {
            if (id.equals(item.getCFriendId())) {
                return true;
            }
        }
        return false;
    }

    /** A friend that is a device (its cached iRegType is not 5, the app user). */
    public static boolean isFriendDevice(String id) {
        if (!isFriend(id)) {
            return false;
        }
        CacheUserInfo info = FileCache.getCacheUserInfo(id);
        return info != null && info.getIRegType() != 5;
    }

    /**
     * A device of mine: a friend device whose first contact (set to my number when I registered
     * it) is my phone number.
     */
    public static boolean isDeviceEditable(String id) {
        if (!isFriendDevice(id)) {
            return false;
        }
        String myTel = getMyTel();
        return !TextUtils.isEmpty(myTel) && myTel.equals(FileCache.getCacheUserInfo(id).getCFirstConTel());
    }

    private static String getMyTel() {
        LoginResponse login = SafeCloudApp.getMyLoginInfo();
        if (login == null) {
            return null;
        }
        CacheUserInfo me = FileCache.getCacheUserInfo(login.getId());
        if (me != null && !TextUtils.isEmpty(me.getCTel())) {
            return me.getCTel();
        }
        return login.getCTel();
    }

    public static boolean isGroupMember(String groupId) {
        return findGroup(groupId) != null;
    }

    /** Whether I own the group (its isMine flag is 1). */
    public static boolean isGroupHost(String groupId) {
        GroupListItem group = findGroup(groupId);
        return group != null && group.getIsMine() == 1;
    }

    /** My group of that id in the cached group list, or null. */
    public static GroupListItem findGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        for (GroupListItem item : FileCache.getCacheGroupList()) {
            if (groupId.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The cached user of a device whose serial (the md5 a Bluetooth name or QR code carries) is
     * md5, matched without case against the user's md5 and, failing that, its id. Null when none.
     */
    public static CacheUserInfo getUserInfoByMd5(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        for (CacheUserInfo item : FileCache.getAllCacheUserInfoList()) {
            if (md5.equalsIgnoreCase(item.getMd5())) {
                return item;
            }
        }
        for (CacheUserInfo item : FileCache.getAllCacheUserInfoList()) {
            if (md5.equalsIgnoreCase(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
