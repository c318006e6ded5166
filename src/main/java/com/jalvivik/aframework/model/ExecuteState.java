package com.jalvivik.aframework.model;

/**
 * 行车单执行工作状态
 */
public interface ExecuteState {
    /**
     * 已接车
     */
    int DISPATCHED = 20;
    /**
     * 到达乘车地
     */
    int ARRIVE_FROM_LOCAL = 30;
    /**
     * 确认上车
     */
    int CONFIRM_ON_BOARD = 40;
    /**
     * 达到下车地
     */
    int ARRIVE_TO_LOCAL = 50;
}
