/*
 * Maps the server's payment-state codes to user-facing labels. formatPayState compares the input
 * against each constant in turn and falls back to the unpaid label for anything it does not
 * recognise.
 */
package com.bellevik.passenger.model;

public class PayState
{
    /** 交易成功 */
    public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    /** 交易终结 */
    public static final String TRADE_FINISHED = "TRADE_FINISHED";
    /** 等待支付 */
    public static final String TRADE_WAIT_PAY = "TRADE_WAIT_PAY";
    /** 支付中 */
    public static final String PAY_PROCESSING = "PAY_PROCESSING";
    /** 异常交易 */
    public static final String TRADE_ERROR = "TRADE_ERROR";
    /** 交易已关闭 */
    public static final String TRADE_CLOSED = "TRADE_CLOSED";

    /**
     * payState must be non-null because equals is called on it. An unknown code, such as an empty
     * string, keeps the initial default label instead of failing. Matching is exact and
     * case-sensitive.
     */
    public static String formatPayState(String payState)
    {
        String tradeStatus = "未支付";
        if (payState.equals(PayState.TRADE_SUCCESS))
        {
            tradeStatus = "支付成功";
        }
        else if (payState.equals(PayState.TRADE_FINISHED))
        {
            tradeStatus = "支付完成";
        }
        else if (payState.equals(PayState.TRADE_WAIT_PAY))
        {
            tradeStatus = "等待支付";
        }
        else if (payState.equals(PayState.PAY_PROCESSING))
        {
            tradeStatus = "支付中...";
        }
        else if (payState.equals(PayState.TRADE_ERROR))
        {
            tradeStatus = "支付失败";
        }
        else if (payState.equals(PayState.TRADE_CLOSED))
        {
            tradeStatus = "支付关闭";
        }

        return tradeStatus;
    }

}
