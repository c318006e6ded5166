package com.bellevik.passenger.model;

/**
 * The driver of an intercity trip, as the backend gives it for an order. photoId is a path under
 * the base URL.
 */
public class Driver extends com.jalvivik.aframework.model.Driver {

    private String oid;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }
}
