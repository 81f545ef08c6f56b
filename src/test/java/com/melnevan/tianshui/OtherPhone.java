package com.melnevan.tianshui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.backend.BackendServer;

/** Another user's phone: signs in to the backend stand-in and calls it as that user's app does. */
class OtherPhone {
    private final BackendServer backend;
    final String ak;

    OtherPhone(BackendServer backend, String phone, String password) {
        this.backend = backend;
        this.ak = JSON.parseObject(call("account/login.action", "loginname", phone, "password", password)
                .getString("result")).getString("cAk");
    }

    /** POSTs a form to the main API; returns the {state, code, message, result} answer. */
    JSONObject call(String path, String... kv) {
        try {
            StringBuilder form = new StringBuilder("ver=3.1");
            if (ak != null) form.append("&ak=").append(ak);
            for (int i = 0; i + 1 < kv.length; i += 2) {
                form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "superapp/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return JSON.parseObject(new String(read(c.getInputStream()), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The text that a camera reads from a QR code image the app shows (qr/... GET), or null. */
    static String codeText(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            read(c.getInputStream());
            return c.getHeaderField("X-QR-Text");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of this user's own QR code (MyQRCodeActivity's image). */
    String myCode() {
        return codeText(backend.baseUrl() + "superapp/qr/getMyQrCodeV2.action?ak=" + ak + "&ver=3.1");
    }

    /** The text of a group's QR code (GroupQRCodeActivity's image). */
    String groupCode(String groupId) {
        return codeText(backend.baseUrl() + "superapp/qr/getGroupQrCodeV2.action?ak=" + ak + "&ver=3.1&groupId=" + groupId);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
