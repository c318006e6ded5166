/*
 * Holds string constants: file URLs of bundled HTML pages, two package-name prefixes, and one
 * plain key string. Each page URL is built by adding a relative path to the assets prefix.
 */
package com.bellevik.passenger.utils;

/**
 * 程序常量配置
 */
public class Constants {
    public final static String ASSET_PACKAGE = "file:///android_asset/";
    /**
     * Both prefixes end in a dot, so appending a simple class name gives a qualified name inside
     * that package.
     */
    public final static String HYBIRD_PACKAGE = "com.bellevik.passenger.hybird.";
    public final static String FRAGMENT_PACKAGE = "com.bellevik.passenger.fragment.";

    public final static String NOTICE_DETAIL = ASSET_PACKAGE + "web/pages/noticeDetail.html";
    public final static String REGISTER_FIRST_FILE_URL = ASSET_PACKAGE + "web/pages/registerFirst.html";
    public final static String REGISTER_SECOND_FILE_URL = ASSET_PACKAGE + "web/pages/registerSecond.html";
    public final static String LOING_FILE_URL = ASSET_PACKAGE + "web/pages/login.html";
    public final static String TRAVEL_EDIT = ASSET_PACKAGE + "web/pages/travelEdit.html";
    public final static String TRAVEL_APPRAISE = ASSET_PACKAGE + "web/pages/appraise.html";
    public final static String TRAVEL_PRICE_DETAIL = ASSET_PACKAGE + "web/pages/travelPriceDetail.html";
    public final static String VALUAIONRULES = ASSET_PACKAGE + "web/pages/valuationRules.html";

    public final static String TRAVEL_TIME_DEFINE = "travel_time_define";

}
