/*
 * Polls a URL on a fixed interval with an Android Handler and Volley, and passes each useful
 * response to a listener as a JSON array. start() posts the Runnable after one interval, and each
 * run of pull() reschedules itself before it sends a POST tagged "pull" through the
 * VolleySingleton queue. Responses reach the listener only while isRunning is still true. stop()
 * clears the flag, removes the pending Runnable and cancels queued requests with the tag, so late
 * callbacks are dropped.
 */
package com.jalvivik.aframework.vendor.network.pull;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvivik.aframework.vendor.network.FastJsonPostRequest;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.vendor.network.VolleySingleton;

public class PullMessage {

    private Context context;
    //url地址
    private String url;
    //拉取间隔（毫秒）
    private int interval;
    //超时时间
    private int timeoutMs = 5 * 1000;

    /**
     * Guards start() and stop() against double scheduling, and is checked again in each response
     * callback.
     */
    private boolean isRunning = false;

    public interface onMessageListener {
        void onMessage(JSONArray jsonArray);
    }

    private onMessageListener listener = null;

    /**
     * Leaves url null and interval at 0, so the setters are needed before start().
     */
    public PullMessage() {

    }

    /**
     * @param context
     * @param url     地址
     * @param interval 间隔 毫秒
     */
    public PullMessage(Context context, String url, int interval, int timeoutMs) {
        this.context = context;
        this.url = url;
        this.interval = interval;
        this.timeoutMs = timeoutMs;
        this.isRunning = false;
    }

    public PullMessage(Context context, String url, int interval) {
        this(context, url, interval, 5 * 1000);
    }

    /**
     * A Handler created this way binds to the Looper of the thread that builds the object, and
     * runnable runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            pull();
        }
    };

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 设置后台间隔时间
     *
     * @param interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setListener(onMessageListener listener) {
        this.listener = listener;
    }

    public void start() {

        if (!isRunning) {
            isRunning = true;
            // The first request goes out after one full interval, not at once; with interval 3000
            // it is sent at about 3 s.
            handler.postDelayed(runnable, interval);
        }
    }

    public void stop() {

        if (isRunning) {
            isRunning = false;
            handler.removeCallbacks(runnable);
            // Cancels every request in that queue tagged "pull", which includes other PullMessage
            // instances if they share the queue.
            VolleySingleton.getVolleySingleton(context).getRequestQueue().cancelAll("pull");
        }
    }

    private void pull() {

        // 安排下一次拉取
        handler.postDelayed(runnable, interval);

        FastJsonPostRequest<ResponseResult> fastJsonPostRequest = new FastJsonPostRequest<>(url, ResponseResult.class,
                new Response.Listener<ResponseResult>() {
                    @Override
                    public void onResponse(ResponseResult response) {

                        if(isRunning) {
                            // Needs a listener, isSysResult() and validCount(1); the first object
                            // string is then parsed as a JSON array.
                            if (null != listener && response.isSysResult() && response.validCount(1)) {
                                JSONArray jsonArray = JSONArray.parseArray(response.firstObjectString());
                                listener.onMessage(jsonArray);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored, and polling continues because the next run is already
                    // scheduled.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, null);

        // Zero retries with backoff 1, so each poll is tried once and waits at most timeoutMs.
        fastJsonPostRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        fastJsonPostRequest.setTag("pull");
        VolleySingleton.getVolleySingleton(context).addToRequestQueue(fastJsonPostRequest);
    }
}
