/*
 * A data holder with no logic: the ids of the order and the driving record, two int states, and
 * the nested order and driving info. The nested objects stay null until set, and both states start
 * at 0, a value this class gives no meaning to.
 */
package com.jalvivik.aframework.model;

/**
 * The dispatch of a city carpool order to a driver. state: see DispatchState; executeState: see
 * ExecuteState.
 */
public class Dispatch {

    private String orderId;
    private String drivingRecordId;
    private int state;
    private int executeState;
    /**
     * The framework's city carpool TravelOrder from this same package, not any app model that
     * shares the name.
     */
    private TravelOrder orderInfo;
    /**
     * May be null when no driving info has been set; callers must check before reading its tel.
     */
    private DrivingInfo drivingInfo;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDrivingRecordId() {
        return drivingRecordId;
    }

    public void setDrivingRecordId(String drivingRecordId) {
        this.drivingRecordId = drivingRecordId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getExecuteState() {
        return executeState;
    }

    public void setExecuteState(int executeState) {
        this.executeState = executeState;
    }

    public TravelOrder getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(TravelOrder orderInfo) {
        this.orderInfo = orderInfo;
    }

    public DrivingInfo getDrivingInfo() {
        return drivingInfo;
    }

    public void setDrivingInfo(DrivingInfo drivingInfo) {
        this.drivingInfo = drivingInfo;
    }
}
