/*
 * Turns a JSON request string from the page into a network call and sends the reply back through
 * the bridge callback. Each entry point parses the string into an AjaxEntity and shows a loading
 * dialog when loadingText is set. It then flattens the data JSON into a string map and passes url
 * and map to RequestUtil or RequestUtilV2. On response it hides the dialog and returns the result
 * as JSON text; ajax and ajaxV2 differ only in the request utility and the response type.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.ex.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.HashMap;
import java.util.Map;

public class HybridAjax {
    public static void ajax(String ajaxData, final CallBackFunction function) {
        // The page string supplies url, data and loadingText; data is itself a JSON object string.
        final AjaxEntity entity = JSON.parseObject(ajaxData, AjaxEntity.class);
        final String loadingText = entity.getLoadingText();

        // The same non-empty check guards hideLoading in onResponse, so the dialog is hidden
        // exactly when it was shown.
        if(!StringUtil.IsEmptyOrNullString(loadingText)) {
            LoadingDialog.getInstance().showLoading(loadingText);
        }

        // Stays null when data is empty, so the request is made with null params.
        Map<String, String> params = null;

        if(!StringUtil.IsEmptyOrNullString(entity.getData())){
            JSONObject jsonObject = JSON.parseObject(entity.getData());
            params = getValueMap(jsonObject);
        }
        RequestUtil.request(entity.getUrl(), params, false, true, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult responseResult) {
                if(!StringUtil.IsEmptyOrNullString(loadingText)) {
                    LoadingDialog.getInstance().hideLoading();
                }

                // Whatever the result holds, the page receives it as JSON text through the
                // callback.
                function.onCallBack(responseResult.toJSONString());
            }

        });
    }


    private static Map<String, String> getValueMap(JSONObject jsonObject) {
        // Each top-level value becomes a string via getString, so nested values keep their JSON
        // text, e.g. {"id":5,"tags":[1,2]} gives id="5" and tags="[1,2]".
        Map<String, String> map = new HashMap<String, String>();
        for (String key : jsonObject.keySet()) {
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }

    public static void ajaxV2(String ajaxData, final CallBackFunction function) {
        final AjaxEntity entity = JSON.parseObject(ajaxData, AjaxEntity.class);
        final String loadingText = entity.getLoadingText();

        if(!StringUtil.IsEmptyOrNullString(loadingText)) {
            LoadingDialog.getInstance().showLoading(loadingText);
        }

        Map<String, String> params = null;

        if(!StringUtil.IsEmptyOrNullString(entity.getData())){
            JSONObject jsonObject = JSON.parseObject(entity.getData());
            params = getValueMap(jsonObject);
        }
        RequestUtilV2.request(entity.getUrl(), params, false, true, new RequestOnceV2.ResponseListener() {
            @Override
            public void onResponse(ResponseEntity responseResult) {
                if(!StringUtil.IsEmptyOrNullString(loadingText)) {
                    LoadingDialog.getInstance().hideLoading();
                }

                // ResponseEntity is serialized with JSON.toJSONString, whereas ajax uses
                // ResponseResult's own toJSONString.
                function.onCallBack(JSON.toJSONString(responseResult));
            }

        });
    }
}
