package com.jalvivik.aframework.model;

/**
 * 记录出行单执行日志类型
 */
public interface ExecuteLogType {

    /**
     * 开始行驶
     */
    int START_DRIVING = 1;

    /**
     * 达到乘车地
     */
    int ARRIVE_FROM_LOCAL = 2;

    /**
     * 确认上车
     */
    int CONFIRM_ON_BOARD = 3;

    /**
     * 达到下车地
     */
    int ARRIVE_TO_LOCAL = 4;

    /**
     * 停止行驶
     */
    int STOP_DRIVING = 0;
}
