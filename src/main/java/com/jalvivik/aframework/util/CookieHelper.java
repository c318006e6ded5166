package com.jalvivik.aframework.util;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieHelper {

    /**
     * The cookies the app holds for the URL (the session set at login among them).
     */
    public static String getCookie(Context context, String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
