/*
 * Mutable bean holding the charge details of one order, filled and read through plain getters and
 * setters that do no checks. The amounts are boxed Float, so each stays null until set instead of
 * defaulting to zero, and their getters can return null.
 */
package com.jalvivik.aframework.model;

/**
 * Order Charge
 */
public class OrderCharge {

    private String orderId;
    private String serviceType;
    /**
     * No relation among the three amounts is enforced here; any one of them may be set without the
     * others.
     */
    private Float standardCharge;
    private Float originalCharge;
    private Float discountCharge;
    /**
     * Several ids share this single String field, and this class does not define how they are
     * separated.
     */
    private String couponCodeIds;
    private String remark;
    private String couponDesc;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Float getStandardCharge() {
        return standardCharge;
    }

    public void setStandardCharge(Float standardCharge) {
        this.standardCharge = standardCharge;
    }

    public Float getOriginalCharge() {
        return originalCharge;
    }

    public void setOriginalCharge(Float originalCharge) {
        this.originalCharge = originalCharge;
    }

    public Float getDiscountCharge() {
        return discountCharge;
    }

    public void setDiscountCharge(Float discountCharge) {
        this.discountCharge = discountCharge;
    }

    public String getCouponCodeIds() {
        return couponCodeIds;
    }

    public void setCouponCodeIds(String couponCodeIds) {
        this.couponCodeIds = couponCodeIds;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCouponDesc() {
        return couponDesc;
    }

    public void setCouponDesc(String couponDesc) {
        this.couponDesc = couponDesc;
    }
}
