/*
 * Links an origin city to a destination city under an id. AddressService parses lists of routes
 * from server JSON and filters them by the two city codes.
 */
package com.bellevik.passenger.route;

import java.io.Serializable;

public class Route implements Serializable{

    private String oid = "";
    private CityInfo fromCity = null;
    private CityInfo toCity = null;

    public Route(){}

    public Route(CityInfo fromCity, CityInfo toCity){
        this.fromCity = fromCity;
        this.toCity = toCity;
    }

    public Route(String oid, CityInfo fromCity, CityInfo toCity){
        this.oid = oid;
        this.fromCity = fromCity;
        this.toCity = toCity;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public CityInfo getFromCity() {
        return fromCity;
    }

    public void setFromCity(CityInfo fromCity) {
        this.fromCity = fromCity;
    }

    public CityInfo getToCity() {
        return toCity;
    }

    public void setToCity(CityInfo toCity) {
        this.toCity = toCity;
    }

    /**
     * Both code getters dereference their city, so fromCity and toCity must be set; the
     * no-argument constructor leaves them null.
     */
    public String getFCCode() {
        return fromCity.getCityCode();
    }

    public String getTCCode() {
        return toCity.getCityCode();
    }
}
