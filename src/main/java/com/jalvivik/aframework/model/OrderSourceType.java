package com.jalvivik.aframework.model;

/**
 * 订单来源 -- 前端专用
 */
public interface OrderSourceType {

    /**
     * APP
     */
    int FROM_APP = 1;

    /**
     * WX
     */
    int FROM_WX = 2;

    /**
     * SYSTEM
     */
    int FROM_SYSTEM = 3;


}
