package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * Shows a system message's content (extras "type" = 1 and "content"): a web address is opened,
 * any other text is shown as HTML.
 */
public class WebViewActivity extends TopBannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_web_view, R.string.h6_title_web_view);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.wv_content);
        // Links keep loading inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        String content = getIntent().getStringExtra("content");
        if (content == null) {
            content = "";
        }
        String trimmed = content.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            webView.loadUrl(trimmed);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }
}
