/*
 * Volley POST request that sends form parameters and parses the response body into the given class
 * with fastjson. The constructor lets BaseApplication.addSessionCookieAndUserHeaders fill a
 * private header map, addHeader adds to it, and getHeaders merges it into Volley's headers when
 * the request is sent. Before the body is parsed, the response headers go to
 * BaseApplication.checkSessionCookie. Each error is replaced by a message-only VolleyError before
 * it reaches the error listener.
 */
package com.jalvivik.aframework.vendor.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalvivik.aframework.base.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FastJsonPostRequest<T> extends Request<T> {

    private final Class<T> mClazz;
    private Response.Listener<T> mListener = null;
    private Map<String, String> mMap;

    /**
     * Kept apart from Volley's own headers; a later put with the same key overwrites the earlier
     * value, so addHeader can replace a header set in the constructor.
     */
    private Map<String, String> mHeaders = new HashMap<String, String>();

    /**
     * 默认请求超时时间
     */
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * 默认重连次数
     */
    private static final int RECONNECT_COUNT = -1;

    public FastJsonPostRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> map) {
        super(Request.Method.POST, url, errorListener);
        mListener = listener;
        // A null map becomes an empty one, so getParams never returns null.
        mMap = (map != null ? map : new HashMap<String, String>());
        mClazz = clazz;

        BaseApplication.instance().addSessionCookieAndUserHeaders(mHeaders, getUrl());

        //设置超时时间
        setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, RECONNECT_COUNT, 1.0f));
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        return super.setRetryPolicy(retryPolicy);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mMap;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        BaseApplication.instance().checkSessionCookie(response.headers, getUrl());
        try {
            //解析网络请求的数据
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            //用fastjson执行转化
            return Response.success(JSON.parseObject(parsed, mClazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError("数据解析出错"));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The error passed on is built from a message alone, so its networkResponse is always
        // null. For example, a 500 reply reaches the listener as "网络请求出错：500".
        if (error.networkResponse == null) {
            //通用报错信息
            super.deliverError(new VolleyError("无法连接到服务器"));
        } else {
            super.deliverError(new VolleyError(
                    "网络请求出错：" + error.networkResponse.statusCode
            ));
        }
        Log.d("FastJsonPostRequest", error.toString());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // Volley's default headers are an immutable empty map, so putAll on it would throw; a new
        // HashMap takes its place.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        headers.putAll(mHeaders);
        return headers;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

}
