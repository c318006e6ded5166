/*
 * Carries an int type and a fastjson object of keyed data. It travels as an EventBus event and
 * through BaseApplication.transferParam, and it can become a Bundle for fragment arguments or JSON
 * text.
 */
package com.jalvivik.aframework.base.fragment;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * A typed message between the app's parts, with its data by key.
 */
public class FragmentParam {

    private int type;
    private JSONObject data;

    public FragmentParam(int type) {
        // Starts with an empty object, so put works without a data argument.
        this(type, new JSONObject());
    }

    /**
     * The given object is held by reference; a null data makes put, get and toBundle throw.
     */
    public FragmentParam(int type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Only Integer, String and other Serializable values reach the bundle, and null or
            // other values are dropped silently. For example, a Long 5 goes in by putSerializable,
            // so getInt on that key then gives 0.
            if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(entry.getKey(), (Serializable) value);
            }
        }
        return bundle;
    }

    public String toJSONString() {
        JSONObject object = new JSONObject();
        // Produces {"type":n,"data":{...}}.
        object.put("type", type);
        object.put("data", data);
        return object.toJSONString();
    }
}
