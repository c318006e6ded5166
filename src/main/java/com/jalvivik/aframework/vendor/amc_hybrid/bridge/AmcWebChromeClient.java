/*
 * Passes the page's loading progress and title on to one IWebViewState listener, after the
 * platform's own handling runs; with no listener set, both events stop at the superclass.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.bridge;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells the page host the page's loading progress and its title.
 */
public class AmcWebChromeClient extends WebChromeClient {

    /**
     * The single listener, set later through setOnWebViewStateListener; each call replaces the
     * previous one rather than adding another.
     */
    private IWebViewState iWebViewState;

    public AmcWebChromeClient(Context context) {
    }

    public void setOnWebViewStateListener(IWebViewState iWebViewState) {
        this.iWebViewState = iWebViewState;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (iWebViewState != null) {
            iWebViewState.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (iWebViewState != null) {
            iWebViewState.onReceivedTitle(view, title);
        }
    }
}
