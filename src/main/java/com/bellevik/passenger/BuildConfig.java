package com.bellevik.passenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.nine.passenger";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "ninepc";
    public static final String ENVIRONMENT = "nine";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.7";
    public static final boolean LOG_DEBUG = true;
}
