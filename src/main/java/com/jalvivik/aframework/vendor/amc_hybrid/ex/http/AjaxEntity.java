package com.jalvivik.aframework.vendor.amc_hybrid.ex.http;

/**
 * A page's request through the app: the URL, the form data as a JSON object string, and the
 * loading text to show meanwhile (none when empty).
 */
public class AjaxEntity {

    private String url;
    private String data;
    private String loadingText;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }
}
