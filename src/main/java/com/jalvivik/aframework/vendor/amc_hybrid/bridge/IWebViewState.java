package com.jalvivik.aframework.vendor.amc_hybrid.bridge;

import android.webkit.WebView;

/**
 * What a page host hears of its page: loading, progress, title, errors, and the title bar the
 * page asks for.
 */
public interface IWebViewState {

    void onPageStart(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onProgressChanged(WebView view, int progress);

    void onPageError(WebView view, int errorCode);

    void onReceivedTitle(WebView view, String title);

    void onSetTitleBar(int titleBarState, String titleBarColor, String menus);
}
