package com.jalvivik.aframework.vendor.amc_hybrid.ex;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the page task waiting for each request code (camera, gallery, crop) and hands it the
 * activity's result, which the host activity passes on from its onActivityResult.
 */
public class JsBridgeMixer {

    private static JsBridgeMixer ourInstance = new JsBridgeMixer();

    private final Map<String, BaseEx> waiting = new HashMap<>();

    public static JsBridgeMixer getInstance() {
        return ourInstance;
    }

    public void addBaseEx(String requestCodeKey, BaseEx ex) {
        waiting.put(requestCodeKey, ex);
    }

    /** A result for a waiting task goes to it as {type, data}; a cancelled one only ends the wait. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseEx ex = waiting.remove(String.valueOf(requestCode));
        if (ex != null && resultCode == Activity.RESULT_OK) {
            JSONObject object = new JSONObject();
            object.put("type", requestCode);
            object.put("data", data);
            ex.executeTask(object);
        }
    }
}
