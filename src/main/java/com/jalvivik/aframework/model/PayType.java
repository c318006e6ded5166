/*
 * Holds integer codes for payment methods, plus a check that treats the four channel codes as
 * online payment.
 */
package com.jalvivik.aframework.model;

/**
 * 支付方式 -- 前端专用
 */
public class PayType {

    /**
     * 线下支付
     */
    public static final int OFFLINE_PAY = 1;

    /**
     * 混合支付
     */
    public static final int MIX_PAY = 2;

    /**
     * 线上支付
     */
    public static final int ONLINE_PAY = 3;

    /**
     * 微信APP支付
     */
    public static final int WX_APP_PAY = 10;

    /**
     * 微信JSAPI支付
     */
    public static final int WX_JSAPI_PAY = 11;

    /**
     * 支付宝APP支付
     */
    public static final int ALI_APP_PAY = 20;

    /**
     * 支付宝WAP支付
     */
    public static final int ALI_WAP_PAY = 21;

    /**
     * 是否线上支付
     */
    public static boolean isOnlinePay(int payType) {
        // Only 10, 11, 20 and 21 count as online; ONLINE_PAY (3) and MIX_PAY (2) themselves return
        // false.
        return payType == ALI_APP_PAY || payType == ALI_WAP_PAY || payType == WX_APP_PAY || payType == WX_JSAPI_PAY;
    }
}
