package com.jalvivik.aframework.model;

/**
 * 支付状态 -- 前端专用
 */
public interface PayState {

    /**
     * 支付完成
     */
    String TRADE_FINISHED = "TRADE_FINISHED";

    /**
     * 支付成功
     */
    String TRADE_SUCCESS = "TRADE_SUCCESS";

    /**
     * 支付关闭
     */
    String TRADE_CLOSED = "TRADE_CLOSED";

    /**
     * 支付撤销
     */
    String TRADE_REVOKED = "TRADE_REVOKED";

    /**
     * 等待支付
     */
    String TRADE_WAIT_PAY = "TRADE_WAIT_PAY";

    /**
     * 支付中
     */
    String PAY_PROCESSING = "PAY_PROCESSING";

    /**
     * 支付错误
     */
    String TRADE_ERROR = "TRADE_ERROR";

    /**
     * 支付退款
     */
    String TRADE_REFUNDED = "TRADE_REFUNDED";

    /**
     * 支付退款中
     */
    String TRADE_REFUNDING = "TRADE_REFUNDING";

    /**
     * 支付退款失败
     */
    String TRADE_REFUNDERROR = "TRADE_REFUNDERROR";
}
