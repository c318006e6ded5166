/*
 * Builds full request URLs by joining the current base URL from BaseSettings, a module path looked
 * up by key, a slash and a relative path. Each call rebuilds the string, so a later change to the
 * base URL is picked up.
 */
package com.jalvivik.aframework.constants;

import com.jalvivik.aframework.config.BaseSettings;

public class BaseUrlMapping {


    public static String createResUrl(String url) {
        return BaseSettings.getInstance().getBaseUrl() + BaseSettings.getInstance().getModuleByKey("res") + "/" + url;
    }

    public static String getResUrl() {
        return BaseSettings.getInstance().getBaseUrl();
    }

    public static String createFrameUrl(String url) {
        return BaseSettings.getInstance().getBaseUrl() + BaseSettings.getInstance().getModuleByKey("frame") + "/" + url;
    }

    /***********************************************************************
     * Common URL
     *************************************************************************/
    /**
     * 心跳检测地址
     */
    public static String URL_HEARTBEAT() {
        return createResUrl("heartbeat/heartbeat");
    }

    /**
     * 版本检测地址
     */
    public static String URL_CHECK_VERSION() {
        return createResUrl("api/version/checkVersionV2");
    }

    /**
     * 登录地址
     */
    public static String URL_LOGIN() {
        return createResUrl("login/login");
    }


}
