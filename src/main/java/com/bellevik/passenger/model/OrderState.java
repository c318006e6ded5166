package com.bellevik.passenger.model;

/**
 * These codes are not in lifecycle order: cancelled and awaiting dispatch are negative, and
 * finished is 0.
 */
public interface OrderState
{
    /** 已取消 */
    int ORDER_CANCEL = -1;
    /** 待派单 */
    int ORDER_SCHEDULED = -2;
    /** 已完结 */
    int ORDER_OVER = 0;
    /** 已释放 */
    int ORDER_RELEASE = 1;
    /** 调度中 */
    int ORDER_DISPATCHING = 2;
    /** 已调度 */
    int ORDER_DISPATCHED = 3;
    /** 已上车 */
    int ORDER_GET_ON_CAR = 4;
    /** 已送达 */
    int ORDER_SEND_PASSENGER = 5;
}
