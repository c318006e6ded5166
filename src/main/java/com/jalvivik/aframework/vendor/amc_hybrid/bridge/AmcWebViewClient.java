/*
 * Extends the bridge library's web view client so that page start, page finish and load errors
 * also reach an IWebViewState listener. Each override runs the superclass first, which keeps the
 * bridge's own handling, and then calls the listener if one is set.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

/**
 * The bridge's web view client that tells the page host when a page starts, ends or fails.
 */
public class AmcWebViewClient extends BridgeWebViewClient {

    private IWebViewState iWebViewState;

    public AmcWebViewClient(AmcWebView webView, Context context) {
        super(webView);
    }

    public void setOnWebViewStateListener(IWebViewState iWebViewState) {
        this.iWebViewState = iWebViewState;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (iWebViewState != null) {
            iWebViewState.onPageStart(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (iWebViewState != null) {
            iWebViewState.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (iWebViewState != null) {
            // Only the error code reaches the listener; the description and the failing URL stay
            // with the superclass.
            iWebViewState.onPageError(view, errorCode);
        }
    }
}
