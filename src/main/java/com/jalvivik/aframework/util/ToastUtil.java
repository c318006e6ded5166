/*
 * Shows short or long toasts; the overloads without a context use BaseApplication's application
 * context.
 */
package com.jalvivik.aframework.util;

import android.content.Context;
import android.widget.Toast;

import com.jalvivik.aframework.base.BaseApplication;

public class ToastUtil {

    public static void show(String msg) {
        show(BaseApplication.getAppContext(), msg);
    }

    public static void show(Context context, String msg) {
        // The only difference from showLong is LENGTH_SHORT against LENGTH_LONG.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String msg) {
        showLong(BaseApplication.getAppContext(), msg);
    }

    public static void showLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
