/*
 * Result bean for the first request API: a success flag, a message, an error type that decides how
 * RequestUtil reacts, and a list of string values. FastJsonPostRequest fills it from the response
 * body with fastjson, and toJSONString writes it back.
 */
package com.jalvivik.aframework.vendor.network;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class ResponseResult {

    /**
     * These defaults mean an empty JSON object reads as a success with an empty message and error
     * type ONLY_PRINT_MSG.
     */
    private String sysMsg = "";
    private boolean sysResult = true;
    private int errorType = ONLY_PRINT_MSG;
    private ArrayList<String> objects = new ArrayList<>();

    public ResponseResult() {
    }

    public ResponseResult(boolean sysResult) {
        this.sysResult = sysResult;
    }

    public ResponseResult(boolean sysResult, String sysMsg) {
        this.sysResult = sysResult;
        this.sysMsg = sysMsg;
    }

    public String getSysMsg() {
        return sysMsg;
    }

    public void setSysMsg(String sysMsg) {
        this.sysMsg = sysMsg;
    }

    public boolean isSysResult() {
        return sysResult;
    }

    public void setSysResult(boolean sysResult) {
        this.sysResult = sysResult;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public ArrayList<String> getObjects() {
        return objects;
    }

    public void setObjects(ArrayList<String> objects) {
        this.objects = objects;
    }

    public String firstObjectString() {
        // Gives an empty string, not null, when the list is empty.
        return objects.size() > 0 ? objects.get(0) : "";
    }

    public boolean validCount(int count){
        // Exact match only: a list of 3 fails validCount(2).
        return objects.size() == count;
    }

    /**
     * 序列化Bean
     */
    public final String toJSONString() {
        return JSON.toJSONString(this);
    }

    /**
     * 序列化Bean
     *
     * @param prettyFormat 是否格式化
     */
    public final String toJSONString(boolean prettyFormat) {
        return JSON.toJSONString(this, prettyFormat);
    }

    /**
     * 解析Json为Bean对象
     */
    public static ResponseResult parseFromJson(String json) {
        return JSON.parseObject(json, ResponseResult.class);
    }

    public static final int ONLY_PRINT_MSG = 0;

    public static final int NEED_RELOGIN = -1;

    public static final int NETWORK_ERROR = -2;

    /**
     * Same value as ResponseEntity.ERROR_REPEAT_REQUEST.
     */
    public static final int REPEAT_REQUEST = -1002;

}
