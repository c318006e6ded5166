package com.jalvivik.aframework.model;

/**
 * 调度变更状态定义 -- 前端专用
 */
public interface DispatchChangeState {

    /**
     * 完成
     */
    int FINISH = 0;

    /**
     * 撤销
     */
    int CANCEL = -10;

    /**
     * 派车
     */
    int RELEASE = 10;
}
