package com.jalvivik.aframework.model;

/**
 * 调度状态定义 -- 前端专用
 */
public interface DispatchState {

    /**
     * 完成
     */
    int FINISH = 0;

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
     * 改派
     */
    int REASSIGNMENT = 30;
}
