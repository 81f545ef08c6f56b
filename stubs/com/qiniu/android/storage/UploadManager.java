/*
 * Stand-in for the Qiniu SDK's UploadManager (the served SDK only reaches Qiniu's cloud): the upload
 * token is the upload URL the backend handed out; put POSTs the file's bytes to
 * token + "?key=" + the URL-encoded key on a background thread, then calls the handler on the main
 * thread with the reply's JSON (null if the reply is not a JSON object).
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler handler, UploadOptions options) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject reply = null;
                try {
                    byte[] data = readAll(new FileInputStream(new File(filePath)));
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                            token + "?key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
                    try {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setFixedLengthStreamingMode(data.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(data);
                        out.close();
                        int code = conn.getResponseCode();
                        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                        String body = in == null ? "" : new String(readAll(in), "UTF-8");
                        info = new ResponseInfo(code, code == 200 ? null : body);
                        try {
                            reply = new JSONObject(body);
                        } catch (JSONException e) {
                            reply = null;
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    info = new ResponseInfo(-1, String.valueOf(e));
                }
                final ResponseInfo finalInfo = info;
                final JSONObject finalReply = reply;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, finalInfo, finalReply);
                    }
                });
            }
        }, "qiniu-upload");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
