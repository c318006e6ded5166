/*
 * Business result of a request: an int bizCode, a message, a payload and the time the instance was
 * made. With the constructor private, code builds one through the static entity, errorEntity and
 * successEntity factories, which chain the fluent setters. Success means bizCode equals
 * NORMAL_SUCCESS (0), so every other code, unknown ones included, counts as an error. The pareTo
 * methods read the payload only when it is a fastjson JSONObject or JSONArray, and give null or an
 * empty list otherwise.
 */
package com.jalvivik.aframework.vendor.network;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求业务响应结果
 */
public class ResponseEntity {

    private int bizCode;
    private String msg;
    private Object data;
    /**
     * Set when the object is constructed and never changed, since there is no setter.
     */
    private long timestamp = System.currentTimeMillis();

    private ResponseEntity() {
    }

    public int getBizCode() {
        return bizCode;
    }

    public ResponseEntity setBizCode(int bizCode) {
        this.bizCode = bizCode;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public ResponseEntity setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ResponseEntity setData(Object data) {
        this.data = data;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 构建响应实例
     *
     * @param bizCode
     * @param msg
     * @param data
     * @return
     */
    public static ResponseEntity entity(int bizCode, String msg, Object data) {
        // Each setter returns this, so the three calls fill one object.
        return new ResponseEntity().setBizCode(bizCode).setMsg(msg).setData(data);
    }

    /**
     * 构建响应实例
     *
     * @param bizCode
     * @param msg
     * @return
     */
    public static ResponseEntity entity(int bizCode, String msg) {
        return entity(bizCode, msg, null);
    }

    /**
     * 构建响应实例
     *
     * @param bizCode
     * @return
     */
    public static ResponseEntity entity(int bizCode) {
        return entity(bizCode, null, null);
    }

    /**
     * 构建一个错误信息实例
     *
     * @param msg
     * @param data
     * @return
     */
    public static ResponseEntity errorEntity(String msg, Object data) {
        // The error factories all use NORMAL_ERROR (-1); a specific code needs entity(bizCode,
        // ...).
        return entity(NORMAL_ERROR, msg, data);
    }

    /**
     * 构建一个错误信息实例
     *
     * @param msg
     * @return
     */
    public static ResponseEntity errorEntity(String msg) {
        return entity(NORMAL_ERROR, msg, null);
    }

    /**
     * 构建一个错误信息实例
     *
     * @param data
     * @return
     */
    public static ResponseEntity errorEntity(Object data) {
        // Called with a String, Java picks errorEntity(String), so a String meant as data needs a
        // cast to Object; successEntity overloads behave the same way.
        return entity(NORMAL_ERROR, null, data);
    }

    /**
     * 构建一个正确信息实例
     *
     * @param msg
     * @param data
     * @return
     */
    public static ResponseEntity successEntity(String msg, Object data) {
        return entity(NORMAL_SUCCESS, msg, data);
    }

    /**
     * 构建一个正确信息实例
     *
     * @param msg
     * @return
     */
    public static ResponseEntity successEntity(String msg) {
        return entity(NORMAL_SUCCESS, msg, null);
    }

    /**
     * 构建一个正确信息实例
     *
     * @param data
     * @return
     */
    public static ResponseEntity successEntity(Object data) {
        return entity(NORMAL_SUCCESS, null, data);
    }

    /**
     * 解析成对象
     *
     * @param key
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> T pareToObject(String key, Class<T> clazz) {
        T instance = null;
        // Null when data is anything other than a JSONObject, for example a JSONArray; a missing
        // key also gives null.
        if (data != null && data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;
            instance = jsonObject.getObject(key, clazz);
        }
        return instance;
    }

    /**
     * 解析成对象
     *
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> T pareToObject(Class<T> clazz) {
        T instance = null;
        if (data != null && data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;
            // Maps the whole payload object onto clazz rather than one of its keys.
            instance = jsonObject.toJavaObject(clazz);
        }
        return instance;
    }

    /**
     * 解析成集合
     */
    public <T> List<T> pareToArray(String key, Class<T> clazz) {
        // Never returns null: a payload that is not a JSONObject, or a missing key, gives an empty
        // list.
        List<T> entities = new ArrayList<>();
        if (data != null && data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    T instance = jsonArray.getObject(i, clazz);
                    // Null elements are skipped, so the list can be shorter than the JSON array;
                    // for example [a, null, b] gives two items.
                    if (instance != null) {
                        entities.add(instance);
                    }
                }
            }
        }
        return entities;
    }

    /**
     * 解析成集合
     */
    public <T> List<T> pareToArray(Class<T> clazz) {
        List<T> entities = new ArrayList<>();
        // The payload itself must be a JSONArray; a JSONObject payload gives an empty list, and
        // the keyed overload reads arrays inside it.
        if (data != null && data instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) data;
            for (int i = 0; i < jsonArray.size(); i++) {
                T instance = jsonArray.getObject(i, clazz);
                if (instance != null) {
                    entities.add(instance);
                }
            }
        }
        return entities;
    }

    public static final int NORMAL_SUCCESS = 0;

    public static final int NORMAL_ERROR = -1;

    public static final int ERROR_NULL_RESPONSE = -10001;

    public static final int ERROR_ILLEGALARGUMENTS = -10;

    public static final int ERROR_NO_DATA = -11;

    public static final int ERROR_DATA_CHANGED = -12;

    /**
     * RequestUtilV2 answers this code with a fast re-login.
     */
    public static final int ERROR_NEED_LOGIN = -20;

    public static final int ERROR_AUTHORIZATION = -21;

    public static final int ERROR_NO_TENANT_INFO = -22;

    public static final int ERROR_MALICIOUS_REQUEST = -1001;

    /**
     * Same value as ResponseResult.REPEAT_REQUEST; RequestUtilV2.request does not pass results
     * with this code to its listener.
     */
    public static final int ERROR_REPEAT_REQUEST = -1002;

    /**
     * RequestUtilV2 treats this code as a network failure: it does not reset the heartbeat, and
     * the heartbeat retries after 30 seconds.
     */
    public static final int ERROR_NETWORK_ERROR = -10000;

    public static final int ERROR_INTERFACE_DEPRECATED = -30;

    public static final int ERROR_NEED_UPGRADE = -31;

    public boolean isSuccess() {
        return bizCode == NORMAL_SUCCESS;
    }

    public boolean isError() {
        return !isSuccess();
    }

    /**
     * A null entity is not a success, so isError(null) is true.
     */
    public static boolean isSuccess(ResponseEntity entity) {
        return entity != null && entity.isSuccess();
    }

    public static boolean isError(ResponseEntity entity) {
        return !isSuccess(entity);
    }

}
