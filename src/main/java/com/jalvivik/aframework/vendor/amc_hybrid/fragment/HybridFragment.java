/*
 * Hosts a web page as a tab. onCreateView inflates the layout, makes this fragment the
 * IWebViewState of both web view clients, and then loads the "url" argument. Of the state
 * callbacks, only progress does anything here, by driving the progress bar; start, finish, error,
 * title and title bar requests are ignored.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.action.AmcAction;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebChromeClient;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebViewClient;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.IWebViewState;

/**
 * The page host as a tab: loads the argument "url" with its progress bar and the page's bridge
 * handlers; a tab has no title bar of its own.
 */
public class HybridFragment extends BaseFragment implements IWebViewState {

    private AmcWebView mAmcWebView;
    private ProgressBar mProgressBar;
    private AmcAction mAmcAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hybrid, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mAmcWebView = (AmcWebView) view.findViewById(R.id.webview);

        // Each client gets this fragment as its listener before it is attached, and both are
        // attached before the page is loaded below.
        AmcWebViewClient amcWebViewClient = new AmcWebViewClient(mAmcWebView, getContext());
        amcWebViewClient.setOnWebViewStateListener(this);
        mAmcWebView.setWebViewClient(amcWebViewClient);
        AmcWebChromeClient amcWebChromeClient = new AmcWebChromeClient(getContext());
        amcWebChromeClient.setOnWebViewStateListener(this);
        mAmcWebView.setWebChromeClient(amcWebChromeClient);

        // A missing arguments bundle counts as no URL. A null URL, or one StringUtil finds blank,
        // leaves the view empty and mAmcAction null.
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (!StringUtil.isBlank(url)) {
            mAmcWebView.loadUrl(url);
            // The action is built only when a page is loaded, and it gets the host activity and
            // this web view.
            mAmcAction = new AmcAction(getBaseActivity(), mAmcWebView);
        }
        return view;
    }

    @Override
    public void onPageStart(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // progress is the web view's 0 to 100 value. The bar hides only at exactly 100: 99 keeps
        // it visible and 100 hides it. It shows again when a later load reports a lower value.
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageError(WebView view, int errorCode) {
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public void onSetTitleBar(int titleBarState, String titleBarColor, String menus) {
    }
}
