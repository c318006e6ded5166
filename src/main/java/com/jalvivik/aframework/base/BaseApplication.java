package com.jalvivik.aframework.base;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.util.AppUtil;
import com.jalvivik.aframework.util.CookieHelper;
import com.jalvivik.aframework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The application base: app context, session cookie and user headers for requests, and the
 * hand-over of parameters to fragments registered by class name.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private final Map<String, BaseFragment> transferParamListeners = new HashMap<>();

    public static BaseApplication instance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(MyActivityManager.getInstance());
    }

    /**
     * The session is lost; the app overrides this to go back to its login screen.
     */
    public void reLogin(String msg) {
    }

    public void addTransferParamListener(String className, BaseFragment fragment) {
        transferParamListeners.put(className, fragment);
    }

    public void removeTransferParamListener(String className, BaseFragment fragment) {
        if (transferParamListeners.get(className) == fragment) {
            transferParamListeners.remove(className);
        }
    }

    /**
     * Hands the parameter to the fragment registered under the class name, if there is one.
     */
    public void transferParam(String targetClassName, FragmentParam fragmentParam) {
        BaseFragment fragment = transferParamListeners.get(targetClassName);
        if (fragment != null) {
            fragment.onTransferParam(fragmentParam);
        }
    }

    public Map<String, String> getInfoHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("version", AppUtil.getVersion(this));
        return headers;
    }

    public void addSessionCookieAndUserHeaders(Map<String, String> headers, String url) {
        String cookie = CookieHelper.getCookie(this, url);
        if (!StringUtil.isBlank(cookie)) {
            headers.put("Cookie", cookie);
        }
        headers.putAll(getInfoHeaders());
    }

    public void checkSessionCookie(Map<String, String> responseHeaders, String url) {
        String cookie = responseHeaders.get("Set-Cookie");
        if (!StringUtil.isBlank(cookie)) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
