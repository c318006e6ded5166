package com.jalvivik.aframework.vendor.amc_hybrid.model;

/**
 * What the app adds to its web views' user agent, so that a page knows it runs inside the app.
 */
public class HybridConfigure {

    private static final String USER_AGENT_SUFFIX = " AmcHybrid/1.0";

    public static String getConfig() {
        return USER_AGENT_SUFFIX;
    }
}
