package com.jalvivik.aframework.constants;

/**
 * 基础传值常量定义类
 */
public class BaseTransferParameter {

    /**
     * 功能模块调用二维码扫码成功返回码定义
     */
    public static final int QR_SUCCESS = -200;

}
