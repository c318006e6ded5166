package com.jalvivik.aframework.vendor.amc_hybrid.ex;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;

/**
 * A page's task that waits for an activity result: it gets {type: request code, data: Intent}
 * from JsBridgeMixer and answers the page's handler callBackFun.
 */
public abstract class BaseEx {

    protected AmcWebView webView;
    protected String callBackFun;

    public BaseEx(AmcWebView webView, String callBackFun) {
        this.webView = webView;
        this.callBackFun = callBackFun;
    }

    public abstract void executeTask(JSONObject object);
}
