/*
 * Sends login, logout and verification-code requests and updates shared app state from the
 * replies. Login posts the serialized LoginEntity to the entity's URL plus "V2". On success it
 * stores the response in BaseSettings, caches the entity and starts both request utilities before
 * calling the listener. Logout stops those utilities again and, once the server answers, destroys
 * the Volley queue and clears cookies.
 */
package com.jalvivik.aframework.vendor.network.login;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.vendor.network.VolleySingleton;
import com.jalvivik.aframework.vendor.version.Version;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.vendor.version.VersionManager;

import java.util.HashMap;
import java.util.Map;

public class LoginUtil {
    public interface LoginListener {
        void onLoginResult(LoginResponse response);
    }

    /**
     * Uses the application context, so a caller without an activity can still log in.
     */
    public static boolean login(LoginListener loginListener, final LoginEntity loginEntity,
                                final boolean setAutoLogin) {
        return login(BaseApplication.getAppContext(), loginListener, loginEntity, setAutoLogin);
    }

    /**
     * Returns true only when the request was sent, which needs a non-null context, entity and
     * listener. The result itself comes later through the listener.
     */
    public static boolean login(Context context, final LoginListener loginListener, final LoginEntity loginEntity,
                                final boolean setAutoLogin) {

        boolean bResult = false;

        if (context != null && loginEntity != null && loginListener != null) {
            RequestOnceV2 requestOnce = new RequestOnceV2(context,
                    loginEntity.getLoginUrl() + "V2",
                    new RequestOnceV2.ResponseListener() {
                        @Override
                        public void onResponse(ResponseEntity result) {
                            // Replies flagged as a repeated request are dropped, and the listener
                            // is not called for them.
                            if (result.getBizCode() != ResponseEntity.ERROR_REPEAT_REQUEST) {
                                LoginResponse loginResult = null;
                                if (result.isSuccess()) {
                                    // Assumes a successful reply always parses to a LoginResponse,
                                    // since the result is used without a null check.
                                    loginResult = result.pareToObject(LoginResponse.class);
                                    loginEntity.setAutoLogin(setAutoLogin);
                                    loginResult.setLoginEntity(loginEntity);
                                    loginResult.setSuccess(true);

                                    // The stored response and cache are written before RequestUtil
                                    // and RequestUtilV2 start, so they can see the new login.
                                    BaseSettings.getInstance().setLoginResponse(loginResult);
                                    CacheUtil.setLoginCache(loginEntity);

                                    RequestUtil.start();
                                    RequestUtilV2.start();
                                } else {
                                    loginResult = new LoginResponse();
                                    loginResult.setSuccess(false);
                                    loginResult.setTip(result.getMsg());

                                    // For business code -31, if the body parses as a Version, the
                                    // update dialog is shown and the method returns without
                                    // calling the login listener. If parsing yields null, the
                                    // failure is reported as usual.
                                    if (result.getBizCode() == -31) {
                                        Version version = result.pareToObject(Version.class);
                                        if (version != null) {
                                            VersionManager.showVersion(MyActivityManager.getInstance().currentActivity(), loginEntity.getAppName(), version,
                                                    new VersionListener() {
                                                        @Override
                                                        public void onVersionCheckOver(boolean isForceUpdate) {
                                                            BaseApplication.instance().removeAllCookie();
                                                            MyActivityManager.getInstance()
                                                                    .currentActivity().finish();
                                                            System.exit(0);
                                                        }
                                                    });
                                            return;
                                        }
                                    }
                                }

                                loginListener.onLoginResult(loginResult);
                            }
                        }
                    }
            );

            // This runs before the request is sent but after the listener is built, so the
            // serialized JSON never carries a null password.
            if (loginEntity.getPwd() == null) {
                loginEntity.setPwd("");
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("loginEntity", JSON.toJSONString(loginEntity));
            requestOnce.request(params);

            bResult = true;
        }

        return bResult;
    }

    /**
     * 登出
     *
     * @param logoutUrl 登出地址
     */
    public static void logout(String logoutUrl) {
        // A blank URL skips the server call. The two request utilities are still stopped below, so
        // local logout always happens.
        if (!StringUtil.isBlank(logoutUrl)) {
            RequestUtilV2.request(logoutUrl, null, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity result) {
                    // The Volley queue and cookies are cleared only when the logout response
                    // arrives, not when it is sent.
                    VolleySingleton.destroy(BaseApplication.getAppContext());
                    BaseApplication.instance().removeAllCookie();
                }
            });
        }

        RequestUtil.stop();
        RequestUtilV2.stop();
    }

    /**
     * Asks the server for a code for userName at url plus "V2". A blank url or user name shows a
     * toast and sends nothing, and the server's message is shown as a toast when it replies.
     */
    public static void getCode(String url, String userName) {
        if (StringUtil.isBlank(url)) {
            ToastUtil.show("url为空");
            return;
        }

        if (StringUtil.isBlank(userName)) {
            ToastUtil.show("用户名为空");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", userName);
        RequestUtilV2.request(url + "V2", params, false, true, new RequestOnceV2.ResponseListener() {

            @Override
            public void onResponse(ResponseEntity result) {
                ToastUtil.show(result.getMsg());
            }
        });
    }
}
