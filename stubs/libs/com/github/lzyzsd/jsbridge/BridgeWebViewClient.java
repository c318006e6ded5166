// Stand-in for the JsBridge library's web view client: the library is not served here.
// Messages from the page reach BridgeWebView through its JavaScript interface, so this
// client only keeps the web view for the subclasses that extend it.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
