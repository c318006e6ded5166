package com.jalvivik.aframework.model;

import java.io.Serializable;

/**
 * A place picked for a trip: a point, its name, district text and district adcode. type 3 is a
 * search result; 1 and 2 are recommended places.
 */
public class PlaceInfo implements Serializable {

    private String name;
    private String district;
    private String adCode;
    private double lat;
    private double lng;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
