package com.bellevik.passenger.route;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.model.LatLng;

import java.io.Serializable;

/**
 * A place a trip can start or end at. type: 0 常用, 1 推荐, 2 hot address, 3 search tip.
 */
public class PlaceInfo implements Serializable {

    private String name;
    private String district;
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

    /** The point of lat and lng; not a property of the JSON form. */
    @JSONField(serialize = false)
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
