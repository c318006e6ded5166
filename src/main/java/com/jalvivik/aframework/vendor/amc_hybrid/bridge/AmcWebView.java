/*
 * Sets up a jsbridge WebView for hybrid pages; each constructor stores the context and then runs
 * the same initWebView setup. That setup enables content debugging only in debuggable builds,
 * blocks file URLs from reading other files or origins, and makes the back key walk page history.
 * It also swallows long presses, appends the hybrid config string to the user agent, and keeps DOM
 * storage, the database and the app cache under files/webcache.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvivik.aframework.vendor.amc_hybrid.model.HybridConfigure;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * WebView
 *
 */
public class AmcWebView extends BridgeWebView {

    /**
     * initWebView reads the application flags and the files directory from this, so each
     * constructor assigns it before calling initWebView.
     */
    Context mContext;

    public AmcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initWebView();
    }

    public AmcWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initWebView();
    }

    public AmcWebView(Context context) {
        super(context);
        mContext = context;
        initWebView();
    }

    public void initWebView() {
        // web content can be inspected only in a debuggable build
        if (Build.VERSION.SDK_INT >= 19 && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // From API 16 on, a page loaded from a file URL may not read other file URLs or
        // cross-origin content; the version guard keeps these calls off older releases.
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        WebSettings mWebSettings = getSettings();
        mWebSettings.setAllowFileAccess(true);  //设置可以访问文件
        mWebSettings.setAllowContentAccess(true);

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so the matching key-up always falls through and
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On the first history entry the list is cleared on every key-down, whatever
                    // the key.
                    if (!canGoBack()) {
                        clearHistory();
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back is consumed only when there is a previous page; otherwise false
                            // lets the host's default back handling run.
                            if (canGoBack()) {
                                goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }

        });

        // The config string is appended to the default user agent rather than replacing it, so the
        // standard tokens stay.
        getSettings().setUserAgentString(getSettings().getUserAgentString() + HybridConfigure.getConfig());
        // Returning true consumes every long press, so the WebView's default long-press handling
        // does not start.
        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        // The database and the app cache share one directory inside the app's private files
        // directory.
        String cacheDirPath = mContext.getFilesDir().getAbsolutePath() + "/webcache";
        getSettings().setDatabasePath(cacheDirPath);
        getSettings().setAppCachePath(cacheDirPath);
        getSettings().setAppCacheEnabled(true);
    }
}
