/*
 * Shows a fixed web page in a WebView under the top banner, with a back button that closes the
 * activity.
 */
package com.melnevan.tianshui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnevan.tianshui.ui.TopBannerActivity;

@SuppressLint("SetJavaScriptEnabled")
public class ProtocolWebActivity extends TopBannerActivity {
    private static final String URL = "http://app.example/appstore/help/xieyi.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_protocol_web, R.string.title_activity_protocol_web);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.wv_protocol);
        // Loading each URL in the same view and returning true keeps every link inside this
        // WebView instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // JavaScript is enabled and may open windows without a user gesture. A plain
        // WebChromeClient is set to receive the page's browser UI events.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(URL);
    }
}
