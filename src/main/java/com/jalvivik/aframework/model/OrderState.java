package com.jalvivik.aframework.model;

/**
 * 出行单状态定义 -- 前端专用
 */
public interface OrderState{

    /**
     * 完成
     */
    int FINISH = 0;

    /**
     * 撤销
     */
    int REPEALED = -10;

    /**
     * 待派车
     */
    int PUBLISH = 10;

    /**
     * 已接车
     */
    int DISPATCHED = 20;

}
