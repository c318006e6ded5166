package com.jalvivik.aframework.model;

/**
 * 角色类型定义 -- 前端专用
 */
public interface RoleType {

    /**
     * 系统
     */
    int SYSTEM = 0;

    /**
     * 乘车人
     */
    int PASSENGER = 10;

    /**
     * 司机
     */
    int DRIVER = 20;

    /**
     * 管理员
     */
    int MANAGER = 30;

}
