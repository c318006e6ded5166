/*
 * All three kinds call the same ToastUtil.show, so success, warning and error toasts look
 * identical.
 */
package com.jalvivik.aframework.widget.toasty;

import com.jalvivik.aframework.util.ToastUtil;

/**
 * Toasts for success, warning and error.
 */
public class ToastyUtil {

    public static void showSuccess(String msg) {
        ToastUtil.show(msg);
    }

    public static void showWarning(String msg) {
        ToastUtil.show(msg);
    }

    public static void showError(String msg) {
        ToastUtil.show(msg);
    }
}
