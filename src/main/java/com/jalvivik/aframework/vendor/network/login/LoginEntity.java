/*
 * Holds the login data that LoginUtil serializes to JSON as the login request body and caches
 * after a successful login. The defaults are empty password, user type "passenger", auto-login
 * off, and empty URL and app name, while userName and idCode start as null.
 */
package com.jalvivik.aframework.vendor.network.login;

/**
 * 登录实体
 */
public class LoginEntity {
    private String userName;
    /**
     * Starts empty rather than null. LoginUtil also replaces a null password with "" before
     * sending.
     */
    private String pwd = "";
    private String idCode;
    /**
     * Used whenever a constructor or setter does not give another type. The six-argument
     * constructor can still set it to null.
     */
    private String userType = "passenger";
    /**
     * LoginUtil overwrites this with its setAutoLogin argument after each successful login.
     */
    private boolean autoLogin = false;
    /**
     * LoginUtil sends the login request to this URL with "V2" appended, so it should not already
     * carry that suffix.
     */
    private String loginUrl = "";
    /**
     * Passed to the version dialog when the server demands an update during login.
     */
    private String appName = "";

    public LoginEntity() {
    }

    /**
     * Leaves autoLogin at its default of false.
     */
    public LoginEntity(String userName, String pwd, String idCode, String loginUrl,
                       String userType, String appName) {
        this.userName = userName;
        this.pwd = pwd;
        this.idCode = idCode;
        this.loginUrl = loginUrl;
        this.userType = userType;
        this.appName = appName;
    }

    public LoginEntity(String userName, String pwd, String idCode, String loginUrl,
                       String userType, String appName, boolean autoLogin) {
        this.userName = userName;
        this.pwd = pwd;
        this.idCode = idCode;
        this.loginUrl = loginUrl;
        this.userType = userType;
        this.autoLogin = autoLogin;
        this.appName = appName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
