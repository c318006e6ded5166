/*
 * Maps an integer payment policy code to the list of payment option labels shown to the user.
 */
package com.jalvivik.aframework.model;

/**
 * 支付方式 -- 前端专用
 */
public class PaymentType {

    /**
     * 不支付
     */
    public static final int PAYMENT_DO_NOTHING = -2;

    /**
     * 未定义
     */
    public static final int PAYMENT_UNDEFINE = -1;

    /**
     * 只能线下支付
     */
    public static final int PAYMENT_ONLY_OFFLINE = 0;

    /**
     * 可以混合支付
     */
    public static final int PAYMENT_MIX = 1;

    /**
     * 只能线上支付
     */
    public static final int PAYMENT_ONLY_ONLINE = 2;

    /**
     * 通过支付方式，获取允许的支付方式字符串
     */
    public static String[] getPaymentTypes(int paymentType) {
        // Codes 0, 1 and 2 give one, two and one labels. Codes -1 and -2, and any unknown code,
        // give an empty array, never null, so callers can loop without a check. A new array is
        // created on each call.
        String[] payTypes;
        switch (paymentType) {
            case PAYMENT_ONLY_OFFLINE: // 0
                payTypes = new String[]{"当面付"};
                break;
            case PAYMENT_MIX: // 1
                payTypes = new String[]{"当面付", "微信支付"};
                break;
            case PAYMENT_ONLY_ONLINE: // 2
                payTypes = new String[]{"微信支付"};
                break;
            default:
                payTypes = new String[0];
        }
        return payTypes;
    }
}
