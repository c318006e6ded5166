/*
 * Sends one POST of the form map to url on the shared Volley queue and parses the body into a
 * ResponseEntity. Both a success and a network failure arrive through the same ResponseListener
 * callback.
 */
package com.jalvivik.aframework.vendor.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * The V2 twin of RequestOnce: one POST whose answer, or failure (bizCode ERROR_NETWORK_ERROR with
 * the error text), reaches ResponseListener.onResponse as a ResponseEntity.
 */
public class RequestOnceV2 {

    private Context context;
    private String url;
    private ResponseListener listener;

    public RequestOnceV2(Context context, String url, ResponseListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public void request(Map<String, String> map) {
        FastJsonPostRequest<ResponseEntity> request = new FastJsonPostRequest<>(
                url,
                ResponseEntity.class,
                new Response.Listener<ResponseEntity>() {
                    @Override
                    public void onResponse(ResponseEntity t) {
                        if (listener != null) {
                            listener.onResponse(t);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (listener != null) {
                            // A Volley failure becomes an entity with bizCode ERROR_NETWORK_ERROR
                            // and the error's message, so callers only ever inspect an entity.
                            listener.onResponse(ResponseEntity.entity(ResponseEntity.ERROR_NETWORK_ERROR, volleyError.getMessage()));
                        }
                    }
                },
                map);
        // The tag lets the queue's cancelAll with "framework" cancel these requests together. The
        // header marks the request as V2 to the server.
        request.setTag("framework");
        request.addHeader("requestVersion", "V2");
        VolleySingleton.getVolleySingleton(context).addToRequestQueue(request);
    }

    public interface ResponseListener {
        void onResponse(ResponseEntity result);
    }
}
