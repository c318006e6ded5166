/*
 * Acts as the DownloadCallback of an APK download, and a non-cancelable progress dialog follows
 * the download. When it ends, the APK at apkDir/apkName goes to the package installer, or the
 * error is shown as a toast. Either way, the VersionListener then learns the check is over, along
 * with the force flag it was given.
 */
package com.jalvivik.aframework.vendor.network.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.version.VersionListener;

import java.io.File;

/**
 * Shows the download's progress, then hands the APK to the system installer and tells the
 * listener the check is over.
 */
public class DownloadInstall implements DownloadCallback {

    private final Context context;
    private final String apkDir;
    private final String message;
    private final String apkName;
    private final boolean force;
    private final VersionListener listener;
    private ProgressDialog progressDialog;

    public DownloadInstall(Context context, String apkDir, String message, String apkName, boolean force, VersionListener listener) {
        this.context = context;
        this.apkDir = apkDir;
        this.message = message;
        this.apkName = apkName;
        this.force = force;
        this.listener = listener;
    }

    @Override
    public boolean onCancel() {
        // Never asks to cancel, so the download stops only when it finishes or fails.
        return false;
    }

    @Override
    public void onDownloadPreare() {
        // The dialog is created here because AsyncTask runs this step before any progress or
        // completion call that uses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("正在下载新版本");
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onChangeProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    @Override
    public void onCompleted(boolean success, String errMessage) {
        progressDialog.dismiss();
        if (success) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkDir, apkName)), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtil.show(context, errMessage);
        }
        if (listener != null) {
            listener.onVersionCheckOver(force);
        }
    }
}
