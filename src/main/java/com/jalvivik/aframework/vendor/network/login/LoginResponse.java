/*
 * Holds the result of a login request. On success it is parsed from the server body and later
 * filled in with the entity used and a success flag. On failure it carries only the message in
 * tip. userInfo and attachInfo are kept untyped and converted on demand through fastjson.
 */
package com.jalvivik.aframework.vendor.network.login;

import com.alibaba.fastjson.JSONObject;

public class LoginResponse {
    //用户信息
    private Object userInfo;
    //附加信息
    private Object attachInfo;
    //token
    private String token;
    //是否新用户
    private boolean isNewUser = false;
    /**
     * Not part of the server reply. LoginUtil sets it after a successful parse so the stored
     * result remembers which credentials were used.
     */
    private LoginEntity loginEntity = null;

    /**
     * Filled with the server's message when the login fails; stays empty on success.
     */
    private String tip = "";
    private boolean success = false;

    public Object getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Object userInfo) {
        this.userInfo = userInfo;
    }

    public Object getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(Object attachInfo) {
        this.attachInfo = attachInfo;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Converts userInfo into an instance of clz. It returns null when userInfo is null or not a
     * fastjson JSONObject, for example when it was left as a plain string.
     */
    public <T> T pareUserInfoToObject(Class<T> clz) {
        T object = null;

        if (userInfo != null && userInfo instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)userInfo;
            object = jsonObject.toJavaObject(clz);
        }

        return object;
    }

    /**
     * Same conversion for attachInfo, returning null unless it holds a JSONObject.
     */
    public <T> T pareAttachInfoToObject(Class<T> clz) {
        T object = null;

        if (attachInfo != null && attachInfo instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)attachInfo;
            object = jsonObject.toJavaObject(clz);
        }

        return object;
    }
}
