/*
 * Holds one city: its display name, city code, a fixed-point flag and a list of fixed places.
 * AddressService matches search keywords against those places and uses the code to pair routes
 * with service areas.
 */
package com.bellevik.passenger.route;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CityInfo implements Serializable{

    private String name = "";
    private boolean fixedPoint = false;
    private String cityCode = "";
    private List<PlaceInfo> placeInfos = new ArrayList<>();

    public CityInfo(){}

    public CityInfo(String name, boolean fixedPoint, String cityCode, List<PlaceInfo> placeInfos){
        this.name = name;
        this.fixedPoint = fixedPoint;
        this.cityCode = cityCode;
        // Keeps a reference to the caller's list rather than a copy.
        this.placeInfos = placeInfos;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFixedPoint() {
        return fixedPoint;
    }

    public void setFixedPoint(boolean fixedPoint) {
        this.fixedPoint = fixedPoint;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public List<PlaceInfo> getPlaceInfos() {
        return placeInfos;
    }

    public void setPlaceInfos(List<PlaceInfo> placeInfos) {
        this.placeInfos = placeInfos;
    }

    /**
     * Returns only the name, so a CityInfo prints as its city name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
