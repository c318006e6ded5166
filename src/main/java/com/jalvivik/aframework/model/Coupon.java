package com.jalvivik.aframework.model;

import java.math.BigDecimal;

/**
 * A coupon of the customer. type 1 takes deduction yuan off; any other type multiplies the price
 * by deduction (0.8 is 8折).
 */
public class Coupon {

    private Long id;
    private String name;
    private int type;
    private BigDecimal deduction;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
}
