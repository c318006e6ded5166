/*
 * A singleton that holds at most one ProgressDialog, built on whatever activity MyActivityManager
 * reports as current. Every show first hides any open dialog, so a new call replaces the old
 * dialog instead of stacking on it.
 */
package com.jalvivik.aframework.widget.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import com.jalvivik.aframework.base.MyActivityManager;

/**
 * One loading dialog at a time, shown over the current activity.
 */
public class LoadingDialog {

    private static LoadingDialog ourInstance = new LoadingDialog();

    private ProgressDialog dialog;

    public static LoadingDialog getInstance() {
        return ourInstance;
    }

    public void showLoading(String text) {
        showLoading(text, false);
    }

    public void showLoading(String text, boolean cancelable) {
        // The earlier dialog is hidden first so it is dismissed, possibly on another activity,
        // before its reference is replaced.
        hideLoading();
        Activity activity = MyActivityManager.getInstance().currentActivity();
        // When there is no usable activity, nothing is shown and dialog stays null, so isShowing
        // returns false.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setMessage(text);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void showLoadingOrChangeMessage(String text) {
        if (isShowing()) {
            dialog.setMessage(text);
        } else {
            showLoading(text);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void hideLoading() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so no old dialog or its
        // activity is held after a hide.
        dialog = null;
    }
}
