// Stand-in for the JsBridge library's web view: the library is not served here.
// Native handlers are kept by name. The page sends {handlerName, data, callbackId} (or
// {responseId, responseData} to answer a native call) to handlePageMessage, through the
// JavaScript interface named JS_INTERFACE. Messages to the page are evaluated as
// WebViewJavascriptBridge._handleMessageFromNative(<message>); the page script is not written.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs native handlers that the page calls by name and sends native calls to the page, keeping
 * each callback by id until the page answers; all map and page work runs on the main looper.
 */
public class BridgeWebView extends WebView {

    public static final String JS_INTERFACE = "AndroidBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long nextCallbackId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageChannel(), JS_INTERFACE);
    }

    /** The object the page calls: JS_INTERFACE.send(json). */
    public class PageChannel {

        @JavascriptInterface
        public void send(String json) {
            handlePageMessage(json);
        }
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(final String handlerName, final String data, final CallBackFunction callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject();
                message.put("handlerName", handlerName);
                message.put("data", data);
                if (callback != null) {
                    String callbackId = "native_cb_" + (++nextCallbackId);
                    callbacks.put(callbackId, callback);
                    message.put("callbackId", callbackId);
                }
                sendToPage(message);
            }
        });
    }

    /** A message from the page: a call of a native handler, or the answer to a native call. */
    public void handlePageMessage(String json) {
        final JSONObject message = JSON.parseObject(json);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                String responseId = message.getString("responseId");
                if (responseId != null) {
                    CallBackFunction callback = callbacks.remove(responseId);
                    if (callback != null) {
                        callback.onCallBack(message.getString("responseData"));
                    }
                    return;
                }
                BridgeHandler handler = handlers.get(message.getString("handlerName"));
                if (handler != null) {
                    handler.handler(message.getString("data"), answerTo(message.getString("callbackId")));
                }
            }
        });
    }

    private CallBackFunction answerTo(final String callbackId) {
        return new CallBackFunction() {
            @Override
            public void onCallBack(final String data) {
                if (callbackId == null) {
                    return;
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject response = new JSONObject();
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                        sendToPage(response);
                    }
                });
            }
        };
    }

    private void sendToPage(JSONObject message) {
        String js = "WebViewJavascriptBridge._handleMessageFromNative(" + message.toJSONString() + ");";
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
