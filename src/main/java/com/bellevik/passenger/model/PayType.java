/*
 * Integer codes for payment categories and for concrete payment channels.
 */
package com.bellevik.passenger.model;

public class PayType
{
    /** 当面付 */
    public static final int OFFLINE_PAY = 1;
    /** 混合支付 */
    public static final int MIX_PAY = 2;
    /** 在线付 */
    public static final int ONLINE_PAY = 3;

    /** 微信app支付 */
    public static final int WX_APP_PAY = 10;
    public static final int WX_JSAPI_PAY = 11;
    /** 支付宝app支付 */
    public static final int ALI_APP_PAY = 20;
    public static final int ALI_WAP_PAY = 21;

    /**
     * True only for the four channel codes 10, 11, 20 and 21; the category code ONLINE_PAY (3)
     * returns false.
     */
    public static boolean isOnlinePay(int payType)
    {
        return payType == ALI_APP_PAY || payType == ALI_WAP_PAY || payType == WX_APP_PAY || payType == WX_JSAPI_PAY;
    }
}
