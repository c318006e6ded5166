package com.jalvivik.aframework.vendor.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue.
 */
public class VolleySingleton {

    private static VolleySingleton volleySingleton;

    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // Built by hand: Volley.newRequestQueue also loads the Apache HTTP client, which the
        // platform no longer has.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized VolleySingleton getVolleySingleton(Context context) {
        if (volleySingleton == null) {
            volleySingleton = new VolleySingleton(context);
        }
        return volleySingleton;
    }

    /**
     * Stops the queue; the next request makes a new one.
     */
    public static synchronized void destroy(Context context) {
        if (volleySingleton != null) {
            volleySingleton.requestQueue.stop();
            volleySingleton = null;
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
