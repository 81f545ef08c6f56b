/*
 * A Volley request that fetches a URL with GET and hands the body to a listener as a String. The
 * public constructor fixes the method and a retry policy. parseNetworkResponse decodes the bytes
 * with the charset named in the response headers and keeps the cache headers. deliverResponse then
 * passes the text on.
 */
package com.melnevan.tianshui.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melnevan.tianshui.utils.L;

import java.io.UnsupportedEncodingException;

/**
 * volley客户端
 */
public class StringPost extends Request<String> {

    private final Response.Listener<String> mListener;
    private String url;

    private StringPost(int method, String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // 10000 ms initial timeout, up to 3 retries and a backoff multiplier of 1f, so each retry
        // keeps the same 10-second timeout.
        setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));
    }

    public StringPost(String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
        this.url = url;
        L.i(getCacheKey().replaceFirst("&","?"));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the header names a charset Java does
            // not support.
            parsed = new String(response.data);
        }
        L.i(url+ '=' + parsed);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

}
