package com.jalvivik.aframework.model;

/**
 * 行车单状态定义 -- 前端专用
 */
public interface DrivingRecordState {

    /**
     * 完成
     */
    int OVER = 0;

    /**
     * 撤销
     */
    int CANCEL = -10;

    /**
     * 预派单
     */
    int SCHEDULED = 10;

    /**
     * 发布
     */
    int RELEASE = 20;

    /**
     * 作废
     */
    int DISABLE = 30;
}
