package com.melnevan.tianshui.model;

import android.net.Uri;
import android.text.TextUtils;

/**
 * What a scanned QR code of the app (an address starting with HomeClient.getQRHeader()) carries
 * in its query: md5 (a device serial), or type "1" with the user id, or type "2" with a group
 * share token. For example ".../index.html?type=2&token=T1".
 */
public class MelnevanScanResult {
    private String md5;
    private String type;
    private String id;
    private String token;

    public static MelnevanScanResult parse(String code) {
        MelnevanScanResult result = new MelnevanScanResult();
        if (TextUtils.isEmpty(code)) {
            return result;
        }
        int start = code.indexOf('?');
        if (start < 0) {
            return result;
        }
        String query = code.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = Uri.decode(pair.substring(eq + 1));
            if (key.equals("md5")) {
                result.md5 = value;
            } else if (key.equals("type")) {
                result.type = value;
            } else if (key.equals("id")) {
                result.id = value;
            } else if (key.equals("token")) {
                result.token = value;
            }
        }
        return result;
    }

    public String getMd5() {
        return md5;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
