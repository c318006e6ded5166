/*
 * Nearly every member is a field getter or setter with no checks. Each boolean uses a getIs/setIs
 * pair, so a bean mapper sees the properties as isCarpool, isScheduled and isConfirmPay.
 * getFromLocaleXY builds a fresh LatLng from the two pickup coordinates on each call and is left
 * out of serialized JSON. Unset fields stay null, 0 or false, except payType, which starts at -1.
 */
package com.jalvivik.aframework.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.model.LatLng;

/**
 * A city carpool order (同城拼车): what the form sends to price and publish, and what the backend
 * answers for a trip. Not the app's own intercity model.TravelOrder.
 */
public class TravelOrder {

    /** the order's id, given by the backend at publish */
    private String id;
    /** see OrderState */
    private int state;
    /** the price to pay, yuan */
    private Float totalPrice;
    /** see OrderSourceType */
    private int source;
    /** true carpool (拼车), false exclusive (包车) */
    private boolean isCarpool;
    /** the service area's id */
    private String serviceTypeId;
    /** origin district adcode */
    private String fcCode;
    /** origin service area's name */
    private String fcName;
    /**
     * The pickup as text; its point is kept in the two doubles that follow.
     */
    private String fromLocale;
    /**
     * With fromLocaleLng it forms the point that getFromLocaleXY returns, which is 0,0 when
     * neither has been set.
     */
    private double fromLocaleLat;
    private double fromLocaleLng;
    /** destination district adcode */
    private String tcCode;
    private String tcName;
    /**
     * The destination text and its coordinates; unlike the pickup, nothing in this class turns
     * them into a LatLng.
     */
    private String toLocale;
    private double toLocaleLat;
    private double toLocaleLng;
    /** yyyy-MM-dd HH:mm:ss */
    private String planTime;
    /**
     * A flag separate from planTime; nothing here ties the two together or checks that planTime is
     * set when this is true.
     */
    private boolean isScheduled;
    /** the number of passengers */
    private int hasPassenger;
    /** {"kid":b,"pet":b,"luggage":b} */
    private String carryInfo;
    /**
     * A single string that this class neither splits nor checks.
     */
    private String couponCodeIds;
    /**
     * False until set; nothing here links it to payState.
     */
    private boolean isConfirmPay;
    /** see PayState */
    private String payState;
    /** see PaymentType */
    private int paymentType;
    /** see PayType; -1 not chosen */
    private int payType = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * A boxed Float, so it is null until a price has been set; unboxing that null to a float
     * throws NullPointerException.
     */
    public Float getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Float totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * 0 when unset, like state and paymentType, whether or not 0 is a defined code.
     */
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Named getIsCarpool rather than isCarpool, so JSON keeps the is prefix in the property name.
     */
    public boolean getIsCarpool() {
        return isCarpool;
    }

    public void setIsCarpool(boolean isCarpool) {
        this.isCarpool = isCarpool;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public String getFcCode() {
        return fcCode;
    }

    public void setFcCode(String fcCode) {
        this.fcCode = fcCode;
    }

    public String getFcName() {
        return fcName;
    }

    public void setFcName(String fcName) {
        this.fcName = fcName;
    }

    public String getFromLocale() {
        return fromLocale;
    }

    public void setFromLocale(String fromLocale) {
        this.fromLocale = fromLocale;
    }

    public double getFromLocaleLat() {
        return fromLocaleLat;
    }

    public void setFromLocaleLat(double fromLocaleLat) {
        this.fromLocaleLat = fromLocaleLat;
    }

    public double getFromLocaleLng() {
        return fromLocaleLng;
    }

    public void setFromLocaleLng(double fromLocaleLng) {
        this.fromLocaleLng = fromLocaleLng;
    }

    public String getTcCode() {
        return tcCode;
    }

    public void setTcCode(String tcCode) {
        this.tcCode = tcCode;
    }

    public String getTcName() {
        return tcName;
    }

    public void setTcName(String tcName) {
        this.tcName = tcName;
    }

    public String getToLocale() {
        return toLocale;
    }

    public void setToLocale(String toLocale) {
        this.toLocale = toLocale;
    }

    public double getToLocaleLat() {
        return toLocaleLat;
    }

    public void setToLocaleLat(double toLocaleLat) {
        this.toLocaleLat = toLocaleLat;
    }

    public double getToLocaleLng() {
        return toLocaleLng;
    }

    public void setToLocaleLng(double toLocaleLng) {
        this.toLocaleLng = toLocaleLng;
    }

    public String getPlanTime() {
        return planTime;
    }

    public void setPlanTime(String planTime) {
        this.planTime = planTime;
    }

    public boolean getIsScheduled() {
        return isScheduled;
    }

    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    /**
     * Holds whatever count is set, with no lower or upper bound checked.
     */
    public int getHasPassenger() {
        return hasPassenger;
    }

    public void setHasPassenger(int hasPassenger) {
        this.hasPassenger = hasPassenger;
    }

    public String getCarryInfo() {
        return carryInfo;
    }

    public void setCarryInfo(String carryInfo) {
        this.carryInfo = carryInfo;
    }

    public String getCouponCodeIds() {
        return couponCodeIds;
    }

    public void setCouponCodeIds(String couponCodeIds) {
        this.couponCodeIds = couponCodeIds;
    }

    public boolean getIsConfirmPay() {
        return isConfirmPay;
    }

    public void setIsConfirmPay(boolean isConfirmPay) {
        this.isConfirmPay = isConfirmPay;
    }

    /**
     * A String, unlike the int codes beside it, so a comparison must use string equality.
     */
    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Reads -1 until a setter runs, which tells "not chosen" apart from every real code.
     */
    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /**
     * The pickup point.
     */
    @JSONField(serialize = false)
    public LatLng getFromLocaleXY() {
        // Returns a new LatLng on each call, so changing the fields later does not alter a point
        // already handed out.
        return new LatLng(fromLocaleLat, fromLocaleLng);
    }
}
