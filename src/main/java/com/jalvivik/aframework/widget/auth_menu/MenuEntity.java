package com.jalvivik.aframework.widget.auth_menu;

/**
 * One menu item the backend gives the user: a drawer item (LEFT_MENU) or a main-screen tab
 * (TOP_MENU), what it opens (urlTarget and url) and the app version it needs.
 */
public class MenuEntity {

    public static final String LEFT_MENU = "left_menu";
    public static final String TOP_MENU = "top_menu";

    private String code;
    private String subName;
    private String title;
    private String icon;
    private String urlTarget;
    private String url;
    private String version;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrlTarget() {
        return urlTarget;
    }

    public void setUrlTarget(String urlTarget) {
        this.urlTarget = urlTarget;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
