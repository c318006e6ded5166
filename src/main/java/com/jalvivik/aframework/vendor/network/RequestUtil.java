/*
 * Static entry point for requests that also runs a heartbeat and a fast re-login. Each result from
 * request resets the heartbeat timer to 5 minutes unless it is a network error. The heartbeat runs
 * on the shared Handler, schedules itself again on success and retries after 30 seconds on a
 * network error. A NEED_RELOGIN result, from a call or from the heartbeat, goes to loginFast,
 * which posts the cached login and on success sends the waiting call again. start and stop switch
 * the enable flag that gates ordinary calls, and stop also cancels the pending heartbeat.
 */
package com.jalvivik.aframework.vendor.network;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class RequestUtil {

    /**
     * Gates request unless mustExecute is set. It is false until start is called, so earlier calls
     * are dropped without any callback.
     */
    private static boolean enable = false;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that loads this
     * class.
     */
    private static Handler handler = new Handler();
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The heartbeat goes straight through RequestOnce, so it runs even while disabled and
            // skips the toast and listener handling of request.
            new RequestOnce(BaseApplication.getAppContext(), BaseUrlMapping.URL_HEARTBEAT(), new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    if (result.isSysResult()) {
                        keepAlive();
                    } else {
                        // ONLY_PRINT_MSG and REPEAT_REQUEST schedule nothing, so no heartbeat is
                        // pending until a later request result calls keepAlive.
                        switch (result.getErrorType()) {
                            case ResponseResult.ONLY_PRINT_MSG:
                                break;
                            case ResponseResult.REPEAT_REQUEST:
                                break;
                            case ResponseResult.NETWORK_ERROR:
                                handler.removeCallbacks(runnable);
                                handler.postDelayed(runnable, 30 * 1000);
                                break;
                            case ResponseResult.NEED_RELOGIN:
                                // With no URL or listener, loginFast only logs in again and
                                // nothing is resent.
                                loginFast(null, null, false, null);
                                break;
                        }
                    }
                }
            }).request(null);
        }
    };

    /**
     * Removing first keeps at most one heartbeat pending; 5 * 60 * 1000 = 300000 ms.
     */
    private static void keepAlive() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5 * 60 * 1000);
    }

    public static void stop() {
        handler.removeCallbacks(runnable);
        enable = false;
    }

    /**
     * Does not schedule a heartbeat; the first one comes from keepAlive after a request result.
     */
    public static void start() {
        enable = true;
    }


    public static void request(String url, Map<String, String> map, final boolean toastError, boolean mustExecute, final RequestOnce.ResponseListener listener) {
        if (enable || mustExecute) {
            RequestOnce requestOnce = new RequestOnce(BaseApplication.getAppContext(), url, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    // Failures marked NEED_RELOGIN or REPEAT_REQUEST are not toasted. Only
                    // ONLY_PRINT_MSG and NETWORK_ERROR failures show their message.
                    if (toastError && !result.isSysResult() && (result.getErrorType() == ResponseResult.ONLY_PRINT_MSG
                            || result.getErrorType() == ResponseResult.NETWORK_ERROR)) {
                        ToastUtil.show(BaseApplication.getAppContext(), result.getSysMsg());
                    }
                    // Any answer other than a network error, even a failure, pushes the heartbeat
                    // 5 minutes away.
                    if (result.getErrorType() != ResponseResult.NETWORK_ERROR) {
                        keepAlive();
                    }
                    // For NEED_RELOGIN the caller is not called now; its request is sent again after
                    // a fast login.
                    if (result.getErrorType() == ResponseResult.NEED_RELOGIN) {
                        loginFast(url, map, toastError, listener);
                    } else if (result.getErrorType() == ResponseResult.REPEAT_REQUEST) {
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

    private static void loginFast(final String url, final Map<String, String> params, final boolean toastError, final RequestOnce.ResponseListener listener) {
        // Without a cached login there is nothing to send, so the heartbeat is stopped and a full
        // login is requested.
        LoginEntity loginEntity = CacheUtil.getLoginCache();
        if (loginEntity == null) {
            handler.removeCallbacks(runnable);
            ToastUtil.show(BaseApplication.getAppContext(), "登录已过期");
            BaseApplication.instance().reLogin("");
        } else {
            LoadingDialog.getInstance().showLoadingOrChangeMessage("检测到已掉线，正在重连...");
            RequestOnce requestOnce = new RequestOnce(BaseApplication.getAppContext(), loginEntity.getLoginUrl() + "FastV1", new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    ToastUtil.showLong(BaseApplication.getAppContext(), result.getSysMsg());
                    LoadingDialog.getInstance().hideLoading();
                    if (result.getErrorType() != ResponseResult.NETWORK_ERROR) {
                        keepAlive();
                    }
                    // An HTTP error status shows up as a message starting "网络请求出错：" and forces a
                    // full login. Success sends the waiting request again; "无法连接到服务器" has no such
                    // prefix and goes to the listener.
                    if (result.getErrorType() == ResponseResult.NEED_RELOGIN || (result.getSysMsg() != null && result.getSysMsg().startsWith("网络请求出错："))) {
                        handler.removeCallbacks(runnable);
                        BaseApplication.instance().reLogin("");
                    } else if (listener != null && result.isSysResult()) {
                        // mustExecute is true, so the resent call goes out even if stop was called
                        // in between. A further NEED_RELOGIN result leads back into loginFast.
                        request(url, params, toastError, true, listener);
                    } else if (listener != null) {
                        listener.onResponse(result);
                    }
                }
            });
            Map<String, String> map = new HashMap<>();
            // The whole cached LoginEntity is sent as one JSON string under the key loginEntity,
            // to its login URL plus FastV1.
            map.put("loginEntity", JSON.toJSONString(loginEntity));
            requestOnce.request(map);
        }
    }

    /**
     * Errors are toasted, and the call is sent only while enabled.
     */
    public static void request(String url, Map<String, String> map, RequestOnce.ResponseListener listener) {
        request(url, map, true, false, listener);
    }

    public static void request(String url, boolean toastError, RequestOnce.ResponseListener listener) {
        request(url, null, toastError, false, listener);
    }

    public static void request(String url, RequestOnce.ResponseListener listener) {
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
     * Requests only on the first button (position 0), through request(url, map, listener), and is
     * dropped while disabled, with no loading shown, since no answer would hide it.
     */
    public static void requestConfirm(String title, String msg, String cancelText, String sureText, final String loadingText, final String url, final Map<String, String> map, final RequestOnce.ResponseListener listener) {
        new AlertView(title, msg, cancelText, new String[]{sureText}, null, MyActivityManager.getInstance().currentActivity(), AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0 && enable) {
                    LoadingDialog.getInstance().showLoading(loadingText);
                    RequestUtil.request(url, map, listener);
                }
            }
        }).show();
    }

}
