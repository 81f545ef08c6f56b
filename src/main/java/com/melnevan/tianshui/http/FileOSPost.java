/*
 * Same flow as the config request but against the base URL from HomeClient.getFileosUrl(): a
 * Volley POST whose body is decoded, parsed into an APIResult, logged under the relative path and
 * handed to the listener.
 */
package com.melnevan.tianshui.http;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.utils.L;

import java.io.UnsupportedEncodingException;

public class FileOSPost extends Request<APIResult> {

    private final Response.Listener<APIResult> mListener;
    private String url;

    private FileOSPost(int method, String url,
                       Response.Listener<APIResult> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1f));
    }

    public FileOSPost(String url,
                      Response.Listener<APIResult> listener, Response.ErrorListener errorListener) {
        this(Method.POST, HomeClient.getFileosUrl() + url, listener, errorListener);
        this.url = url;
        L.i(getCacheKey().replaceFirst("&", "?"));
    }

    @Override
    protected void deliverResponse(APIResult response) {
        // With a null listener the parsed result is dropped; errors go to the error listener given
        // to the base class.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<APIResult> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Without a usable charset the bytes are decoded with the platform default charset.
            parsed = new String(response.data);
        }

        APIResult apiResult = JSON.parseObject(parsed, APIResult.class);

        L.i(url + "=" + parsed);


        // The cache entry comes from the unmodified response headers, so how long the answer stays
        // cached is the server's choice.
        return Response.success(apiResult, HttpHeaderParser.parseCacheHeaders(response));
    }
}
