/*
 * Same request, heartbeat and fast re-login flow as RequestUtil, but over RequestOnceV2 with
 * ResponseEntity results and bizCode values, against heartbeat and fast-login URLs ending in V2. A
 * result resets the 5-minute heartbeat unless its bizCode is ERROR_NETWORK_ERROR. The heartbeat
 * retries after 30 seconds on that code and hands ERROR_NEED_LOGIN to loginFast. The enable flag,
 * Handler and pending heartbeat are separate from RequestUtil's, so starting one class does not
 * start the other.
 */
package com.jalvivik.aframework.vendor.network;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 内置心跳检测、优化网络和接口提示机制、快速自动重连
 */
public class RequestUtilV2 {

    /**
     * Checked by request unless mustExecute is set, and by requestConfirm; false until start is
     * called.
     */
    private static boolean enable = false;

    private static Handler handler = new Handler();
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs even while disabled, since it bypasses request. Only success, a network error
            // or a login-required code lead to anything further.
            new RequestOnceV2(BaseApplication.getAppContext(), BaseUrlMapping.URL_HEARTBEAT() + "V2", new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity result) {
                    if (ResponseEntity.isSuccess(result)) {
                        keepAlive();
                    } else {
                        // Any other bizCode, for example ERROR_AUTHORIZATION, leaves no heartbeat
                        // pending until a later request result calls keepAlive.
                        switch (result.getBizCode()) {
                            case ResponseEntity.ERROR_NETWORK_ERROR:
                                handler.removeCallbacks(runnable);
                                handler.postDelayed(runnable, 30 * 1000);
                                break;
                            case ResponseEntity.ERROR_NEED_LOGIN:
                                loginFast(null, null, false, null);
                                break;
                        }
                    }
                }
            }).request(null);
        }
    };

    /**
     * Keeps at most one heartbeat pending, due in 300000 ms.
     */
    private static void keepAlive() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5 * 60 * 1000);
    }

    public static void stop() {
        handler.removeCallbacks(runnable);
        enable = false;
    }

    public static void start() {
        enable = true;
    }


    /**
     * Dropped with no callback when disabled and mustExecute is false.
     */
    public static void request(String url, Map<String, String> map, final boolean toastError, boolean mustExecute, final RequestOnceV2.ResponseListener listener) {
        if (enable || mustExecute) {
            RequestOnceV2 requestOnce = new RequestOnceV2(BaseApplication.getAppContext(), url, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity result) {
                    // Unlike RequestUtil, every failing bizCode is toasted as long as its message
                    // is not blank, ERROR_NEED_LOGIN included.
                    if (toastError && ResponseEntity.isError(result) && !StringUtil.isBlank(result.getMsg())) {
                        ToastUtil.show(BaseApplication.getAppContext(), result.getMsg());
                    }
                    // A failure answered by the server still pushes the heartbeat 5 minutes away.
                    if (result.getBizCode() != ResponseEntity.ERROR_NETWORK_ERROR) {
                        keepAlive();
                    }
                    // For ERROR_NEED_LOGIN the request is sent again after a fast login.
                    if (result.getBizCode() == ResponseEntity.ERROR_NEED_LOGIN) {
                        loginFast(url, map, toastError, listener);
                    } else if (result.getBizCode() == ResponseEntity.ERROR_REPEAT_REQUEST) {
                        // 重复请求的结果不回调
                    } else {
                        if (listener != null) {
                            listener.onResponse(result);
                        }
                    }
                }
            });
            requestOnce.request(map);
        }
    }

    private static void loginFast(final String url, final Map<String, String> params, final boolean toastError, final RequestOnceV2.ResponseListener listener) {
        // With no cached login, the heartbeat is stopped, a toast is shown and a full login is
        // requested; the waiting request is not sent.
        LoginEntity loginEntity = CacheUtil.getLoginCache();
        if (loginEntity == null) {
            handler.removeCallbacks(runnable);
            ToastUtil.show(BaseApplication.getAppContext(), "登录已过期");
            BaseApplication.instance().reLogin("");
        } else {
            // Shows or updates the shared loading dialog; the fast-login answer hides it whatever
            // its result.
            LoadingDialog.getInstance().showLoadingOrChangeMessage("检测到已掉线，正在重连...");
            RequestOnceV2 requestOnce = new RequestOnceV2(BaseApplication.getAppContext(), loginEntity.getLoginUrl() + "FastV2", new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity result) {
                    ToastUtil.showLong(BaseApplication.getAppContext(), result.getMsg());
                    LoadingDialog.getInstance().hideLoading();
                    if (result.getBizCode() != ResponseEntity.ERROR_NETWORK_ERROR) {
                        keepAlive();
                    }
                    // Either a login-required code or a message starting "网络请求出错：" forces a full
                    // login; success sends the waiting request again, other results go to the listener.
                    if (result.getBizCode() == ResponseEntity.ERROR_NEED_LOGIN || (result.getMsg() != null && result.getMsg().startsWith("网络请求出错："))) {
                        handler.removeCallbacks(runnable);
                        BaseApplication.instance().reLogin("");
                    } else if (listener != null && result.isSuccess()) {
                        // Resent with mustExecute true, so a stop in between does not drop it; its
                        // result then goes through the normal handling of request again.
                        request(url, params, toastError, true, listener);
                    } else if (listener != null) {
                        listener.onResponse(result);
                    }
                }
            });
            Map<String, String> map = new HashMap<>();
            // Posts the cached LoginEntity as a JSON string under the key loginEntity, to the
            // stored login URL plus FastV2.
            map.put("loginEntity", JSON.toJSONString(loginEntity));
            requestOnce.request(map);
        }
    }

    /**
     * Errors are toasted, and the call is sent only while enabled.
     */
    public static void request(String url, Map<String, String> map, RequestOnceV2.ResponseListener listener) {
        request(url, map, true, false, listener);
    }

    public static void request(String url, boolean toastError, RequestOnceV2.ResponseListener listener) {
        request(url, null, toastError, false, listener);
    }

    public static void request(String url, RequestOnceV2.ResponseListener listener) {
        request(url, null, true, false, listener);
    }

    /**
     * No toast and no callback.
     */
    public static void request(String url, Map<String, String> map) {
        request(url, map, false, false, null);
    }

    public static void request(String url) {
        request(url, null, false, false, null);
    }

    /**
     * Only the first button (position 0) sends, through request(url, map, listener). It is
     * dropped while disabled, with no loading shown, since no answer would hide it.
     */
    public static void requestConfirm(String title, String msg, String cancelText, String sureText, final String loadingText, final String url, final Map<String, String> map, final RequestOnceV2.ResponseListener listener) {
        new AlertView(title, msg, cancelText, new String[]{sureText}, null, MyActivityManager.getInstance().currentActivity(), AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0 && enable) {
                    LoadingDialog.getInstance().showLoading(loadingText);
                    RequestUtilV2.request(url, map, listener);
                }
            }
        }).show();
    }

}
