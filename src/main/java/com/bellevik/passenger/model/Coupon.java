package com.bellevik.passenger.model;

import java.math.BigDecimal;

/**
 * A coupon as the backend lists it: type 1 takes deduction off in yuan, any other type is a
 * discount rate (deduction 0.8 is 8折). validPrice is the lowest price it applies to, cappedPrice
 * the most it takes off, bizInfo a JSON text whose useRange names where it may be used.
 */
public class Coupon {

    private String id;
    private String name;
    private int type;
    private BigDecimal deduction;
    private BigDecimal validPrice;
    private BigDecimal cappedPrice;
    private String bizInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getValidPrice() {
        return validPrice;
    }

    public void setValidPrice(BigDecimal validPrice) {
        this.validPrice = validPrice;
    }

    public BigDecimal getCappedPrice() {
        return cappedPrice;
    }

    public void setCappedPrice(BigDecimal cappedPrice) {
        this.cappedPrice = cappedPrice;
    }

    public String getBizInfo() {
        return bizInfo;
    }

    public void setBizInfo(String bizInfo) {
        this.bizInfo = bizInfo;
    }
}
