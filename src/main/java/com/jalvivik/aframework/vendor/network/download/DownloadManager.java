/*
 * Shows an app-update prompt and, once the user confirms, starts downloading the new APK. The
 * entry method first makes sure the current activity holds external storage read and write
 * permission, requesting it through RxPermissions when missing. If the user refuses, an alert is
 * shown whose only button exits the whole app. With permission held, a VersionUploadDialog shows
 * the version text and description, and its callback either reports back to the VersionListener or
 * hands the URL and target file to a DownloadAsyncTask with a DownloadInstall callback.
 */
package com.jalvivik.aframework.vendor.network.download;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.vendor.version.Version;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.dialog.VersionUploadDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 下载处理
 * 现只有一种下载安装一种处理方式
 * 特点：在对话框中点击确定后才能进行下载操作
 * 无法设置是哪个app进行下载，默认当前activity
 */
public class DownloadManager {
    /**
     * Entry point. The permission check and request both use the activity from MyActivityManager,
     * not the passed context, so a current activity must exist when this is called.
     */
    public static void showNoticeDialog(Context context, Version version, String apkName, VersionListener listener) {

        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // When both permissions are already held, the dialog opens straight away and no request is
        // made.
        if (EasyPermissions.hasPermissions(MyActivityManager.getInstance().currentActivity(), permissions)) {
            showDialog(context, version, apkName, listener);
        } else {
            RxPermissions rxPermissions = new RxPermissions(MyActivityManager.getInstance().currentActivity());
            rxPermissions.request(permissions)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(@NonNull Boolean aBoolean) throws Exception {
                            // The request emits true only when every listed permission was
                            // granted, so one denial leads to the exit alert.
                            if (aBoolean) {
                                showDialog(context, version, apkName, listener);
                            } else {
                                new AlertView("权限提醒", "你拒绝了软件更新需要的权限,请到系统开启软件权限授权！",
                                        null, new String[]{"确定"},
                                        null, context, AlertView.Style.Alert, new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o,int position) {
                                        // Any tap on the alert's single button shuts the app down,
                                        // so update checks cannot go on without storage
                                        // permission.
                                        MyActivityManager.getInstance().AppExit(context);
                                    }
                                }).show();
                            }
                        }
                    });
        }

    }

    /**
     * Builds an intent that opens this app's page in the system settings. FLAG_ACTIVITY_NEW_TASK
     * is needed so it can be started from a non-activity context.
     */
    private static void turnSettingIntent(Context context)
    {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On API 9 and above the public app-details settings action is used with a "package:" URI.
        // Older releases get an explicit component and an extra instead.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(localIntent);
    }

    /**
     * Builds the update dialog and decides what happens on the user's answer. The force flag is
     * passed to the dialog and also to the download handler.
     */
    private static void showDialog(Context context, Version version, String apkName, VersionListener listener) {
        String versionStr = version.getVersion();
        String uploadDescribe = version.getMessage();

        VersionUploadDialog dialog = new VersionUploadDialog(context, versionStr,
                uploadDescribe, version.isForce());
        dialog.setUploadListener(new VersionUploadDialog.UploadListener() {
            @Override
            public void upload(boolean isUpload) {
                // Declining does not download. The listener, if any, gets the version's force
                // flag, so a forced update that is declined reports true.
                if (!isUpload) {
                    if (listener != null) {
                        if (version.isForce()) {
                            listener.onVersionCheckOver(true);
                        } else {
                            listener.onVersionCheckOver(false);
                        }

                    }
                } else {
                    // The target folder is "update" under the external storage root, with a
                    // trailing separator, e.g. <root>/update/ plus apkName gives
                    // <root>/update/app.apk.
                    File file = Environment.getExternalStorageDirectory();
                    String apkPath = file.getAbsolutePath() + File.separator  +
                            "update" + File.separator;
                    DownloadCallback downCallback;
                    //确定更新
                    downCallback = new DownloadInstall(context,
                            apkPath, version.getMessage(),
                            apkName, version.isForce(), listener);
                    // The task reads its two arguments in order: the download URL first, then the
                    // full local file path.
                    DownloadAsyncTask request = new DownloadAsyncTask(downCallback);
                    //下载地址，下载至手机路径
                    request.execute(version.getUrl(), apkPath+apkName);

                }
            }
        });
        dialog.show();
    }

}
