/*
 * Shows a support page in a WebView that fills the activity, with JavaScript enabled.
 * Wide-viewport and overview mode make the page fit the screen width. The title-bar progress
 * indicator spins between the start and the end of each page load.
 */
package com.adyen.adyenpos.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.adyen.adyenpos.util.Theme;

public class FAQ extends SherlockActivity {

    /**
     * Public constant; it is loaded once in onCreate.
     */
    public final static String URL = "https://docs.vendor.example/support/point-of-sale";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.makeCustomActionBar(getSupportActionBar());

        // create webview
        WebView wv = new WebView(this);
        setContentView(wv);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the indeterminate progress that onPageStarted turned on.
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }

        });
        wv.loadUrl(URL);
    }
}
