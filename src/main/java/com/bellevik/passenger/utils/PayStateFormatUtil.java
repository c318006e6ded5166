/*
 * Maps payment and refund state codes to Chinese display labels. A null state, or any code that is
 * not matched, gives an empty string.
 */
package com.bellevik.passenger.utils;

/**
 * 支付状态格式化工具类
 */
public class PayStateFormatUtil {
    /**
     * Each constant's value is the same as its name; these are the codes getFormatString compares
     * against.
     */
    public static final String TRADE_WAIT_PAY = "TRADE_WAIT_PAY";
    public static final String PAY_PROCESSING = "PAY_PROCESSING";
    public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    public static final String TRADE_CLOSED = "TRADE_CLOSED";
    public static final String TRADE_FINISHED = "TRADE_FINISHED";
    public static final String REFUND_WAIT = "REFUND_WAIT";
    public static final String REFUND_NONE = "REFUND_NONE";
    public static final String REFUND_PROCESSING = "REFUND_PROCESSING";
    public static final String REFUND_SUCCESS = "REFUND_SUCCESS";
    public static final String REFUND_FAILURE = "REFUND_FAILURE";
    public static final String REFUND_CLOSED = "REFUND_CLOSED";

    /**
     * Null is checked first so that equals is never called on null. TRADE_SUCCESS and
     * TRADE_FINISHED share one label. REFUND_NONE has no branch, so like any unknown code it falls
     * through to the empty string.
     */
    public static String getFormatString(String state) {
        if (state == null) {
            return "";
        } else if (state.equals(TRADE_SUCCESS) || state.equals(TRADE_FINISHED)) {
            return "支付成功";
        } else if (state.equals(TRADE_WAIT_PAY)) {
            return "等待支付";
        } else if (state.equals(PAY_PROCESSING)) {
            return "正在支付";
        } else if (state.equals(TRADE_CLOSED)) {
            return "支付关闭";
        } else if (state.equals(REFUND_WAIT)) {
            return "等待退款";
        } else if (state.equals(REFUND_PROCESSING)) {
            return "退款中";
        } else if (state.equals(REFUND_SUCCESS)) {
            return "退款成功";
        } else if (state.equals(REFUND_FAILURE)) {
            return "退款失败";
        } else if (state.equals(REFUND_CLOSED)) {
            return "退款关闭";
        }
        return "";
    }
}
