/*
 * Asks the server for the latest app version and hands the result to DownloadManager's notice
 * dialog. Both check methods parse a Version from a successful response. They make a relative
 * download path absolute by prefixing the base URL, and mark the update forced when the installed
 * version is below the server minimum. They differ only on failure: checkVersion reports false to
 * the listener, while checkVersionShowToast shows a toast. showVersion applies the same URL rule
 * to a Version the caller already holds. isValidVersion compares three-part dotted versions
 * numerically.
 */
package com.jalvivik.aframework.vendor.version;

import android.content.Context;

import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.vendor.network.download.DownloadManager;

public class VersionManager {

    /**
     * 版本检测
     *
     * @param context         上下文
     * @param apkName         apk名称
     * @param versionListener 版本监听
     */
    public static void checkVersion(final Context context, final String apkName, final VersionListener versionListener) {

        RequestUtilV2.request(BaseUrlMapping.URL_CHECK_VERSION(),
                null,
                false,
                true,
                new RequestOnceV2.ResponseListener() {
                    @Override
                    public void onResponse(ResponseEntity responseEntity) {

                        if (responseEntity.isSuccess()) {
                            final Version v = responseEntity.pareToObject(Version.class);
                            if (!v.getUrl().startsWith("http://") && !v.getUrl().startsWith("https://")) {
                                v.setUrl(BaseSettings.getInstance().getBaseUrl() + v.getUrl());
                            }

                            // A server-forced update stays forced; only a non-forced one can be
                            // upgraded to forced here.
                            if(!v.isForce()) {

                                //获取当前版本号
                                String fullVersion = (String) BaseApplication.instance().getInfoHeaders().get("version");
                                // isValidVersion also returns false for malformed input, so an
                                // installed version such as "1.2" makes the update forced.
                                if(!isValidVersion(fullVersion, v.getMinimumVersion())) {
                                    v.setForce(true);
                                }
                            }
                            // On success the listener is passed to the dialog rather than called
                            // here.
                            DownloadManager.showNoticeDialog(context, v, apkName, versionListener);
                        } else {
                            if (versionListener != null) {
                                // A null listener is allowed; failure is then silent.
                                versionListener.onVersionCheckOver(false);
                            }
                        }
                    }
                });
    }


    /**
     * 版本检测
     * 是否更新都提示
     *
     * @param context         上下文
     * @param apkName         apk名称
     * @param versionListener 版本监听
     */
    public static void checkVersionShowToast(final Context context, final String apkName, final VersionListener versionListener) {

        RequestUtilV2.request(BaseUrlMapping.URL_CHECK_VERSION(),
                null,
                false,
                true,
                new RequestOnceV2.ResponseListener() {
                    @Override
                    public void onResponse(ResponseEntity responseEntity) {

                        if (responseEntity.isSuccess()) {
                            final Version v = responseEntity.pareToObject(Version.class);
                            if (!v.getUrl().startsWith("http://") && !v.getUrl().startsWith("https://")) {
                                v.setUrl(BaseSettings.getInstance().getBaseUrl() + v.getUrl());
                            }
                            if(!v.isForce()) {

                                //获取当前版本号
                                String fullVersion = (String) BaseApplication.instance().getInfoHeaders().get("version");
                                if(!isValidVersion(fullVersion, v.getMinimumVersion())) {
                                    v.setForce(true);
                                }
                            }
                            DownloadManager.showNoticeDialog(context, v, apkName, versionListener);
                        } else {
                            // On failure this variant never calls the listener, even when one is
                            // given.
                            ToastUtil.show(context, "已经是最新版本！");
                        }
                    }
                });
    }

    /**
     * 显示版本信息，更新提示
     *
     * @param context
     * @param apkName
     * @param version
     * @param versionListener
     */
    public static void showVersion(Context context, String apkName, Version version, VersionListener versionListener) {

        // The Version is changed in place, so the caller's object ends up holding the absolute
        // URL.
        if (!version.getUrl().startsWith("http://") && !version.getUrl().startsWith("https://")) {
            version.setUrl(BaseSettings.getInstance().getBaseUrl() + version.getUrl());
        }
        DownloadManager.showNoticeDialog(context, version, apkName, versionListener);
    }

    /**
     * 判断版本号是否符合最低版本要求
     * 返回true为符合
     * 返回false为太低了
     *
     * @param fullVersion
     * @param minimumVersion
     */
    public static boolean isValidVersion(String fullVersion, String minimumVersion) {

        // Starting at true means equal versions pass. The parts are compared in order (major,
        // minor, patch), and the first part that differs decides; the empty branches mean "higher,
        // so pass". Example: "1.4.0" against "1.3.9" passes on the minor part, and "1.3.2" against
        // "1.3.10" fails because 2 < 10 numerically.
        boolean ispass = true;

        try {
            String[] currents = fullVersion.split("\\.");
            String[] orgins = minimumVersion.split("\\.");

            if (currents.length != 3 || orgins.length != 3) {
                ispass = false;
            } else if (Integer.valueOf(currents[0]) > Integer.valueOf(orgins[0])) {

            } else if (Integer.valueOf(currents[0]) < Integer.valueOf(orgins[0])) {
                ispass = false;
            } else {
                if (Integer.valueOf(currents[1]) > Integer.valueOf(orgins[1])) {

                } else if (Integer.valueOf(currents[1]) < Integer.valueOf(orgins[1])) {
                    ispass = false;
                } else {
                    if (Integer.valueOf(currents[2]) > Integer.valueOf(orgins[2])) {

                    } else if (Integer.valueOf(currents[2]) < Integer.valueOf(orgins[2])) {
                        ispass = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null argument or a non-numeric part such as "1a" throws, and the version is then
            // treated as too low.
            ispass = false;
        }

        return ispass;
    }
}
