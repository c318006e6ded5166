/*
 * Sends one POST to a fixed URL. Each request call builds a new FastJsonPostRequest that parses
 * into ResponseResult, tags it, adds a version header and queues it on the shared Volley queue,
 * and both success and failure reach the single ResponseListener as a ResponseResult.
 */
package com.jalvivik.aframework.vendor.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class RequestOnce {

    private Context context;
    private String url;
    private ResponseListener listener;

    public RequestOnce(Context context, String url, ResponseListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public void request(Map<String, String> map) {
        FastJsonPostRequest<ResponseResult> request = new FastJsonPostRequest<>(
                url,
                ResponseResult.class,
                new Response.Listener<ResponseResult>() {
                    @Override
                    public void onResponse(ResponseResult t) {
                        if (listener != null) {
                            listener.onResponse(t);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // FastJsonPostRequest.deliverError hands on a message-only error, so
                        // networkResponse is null here. The message, such as "无法连接到服务器", becomes
                        // the sysMsg of a failed result marked NETWORK_ERROR.
                        if (listener != null && volleyError.networkResponse == null) {
                            ResponseResult result = new ResponseResult(false, volleyError.getMessage());
                            result.setErrorType(ResponseResult.NETWORK_ERROR);
                            listener.onResponse(result);
                        }
                    }
                },
                map);
        request.setTag("framework");
        // Added after the constructor's session headers, so it replaces any header with the same
        // name.
        request.addHeader("requestVersion","V1");
        VolleySingleton.getVolleySingleton(context).addToRequestQueue(request);
    }

    public interface ResponseListener {
        void onResponse(ResponseResult result);
    }

}
