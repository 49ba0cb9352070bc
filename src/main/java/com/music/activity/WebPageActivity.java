/*
 * Fills the screen with a WebView and loads the address passed in the "url" intent extra.
 */
package com.music.activity;

import com.zalderix.multylamp.ui.activity.BaseActivity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given as the "url" extra.
 */
public class WebPageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open inside this WebView and not in an outside browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
