/*
 * Holds a service area as it is sent: its id, names, served district codes and outline text.
 * latLngs is kept apart from range and is never parsed on its own, so updateLatLngs must run after
 * range is set. latLngs is left out of JSON in both directions.
 */
package com.jalvivik.aframework.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.clip.Point2D;

import java.util.ArrayList;
import java.util.List;

/**
 * A city carpool service area: its city, the district adcodes it serves (realCityCode, comma
 * separated) and its outline, the range "lng,lat;lng,lat;...".
 */
public class ServiceArea {

    private Long id;
    private String name;
    private String cityCode;
    /**
     * Both strings default to empty instead of null, so reading them before they are set yields no
     * null.
     */
    private String realCityCode = "";
    private String range = "";
    private List<Point2D> latLngs = new ArrayList<>();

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

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getRealCityCode() {
        return realCityCode;
    }

    public void setRealCityCode(String realCityCode) {
        this.realCityCode = realCityCode;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /**
     * Stays an empty list until updateLatLngs runs, whatever range holds.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<Point2D> getLatLngs() {
        return latLngs;
    }

    /**
     * Parses the range into the outline's points, replacing any parsed before.
     */
    public void updateLatLngs() {
        // Builds a new list each time, so a caller holding the old list keeps the old points.
        latLngs = new ArrayList<>();
        if (!StringUtil.isBlank(range)) {
            for (String point : range.split(";")) {
                String[] xy = point.split(",");
                // Pieces that lack exactly two parts are skipped: "106.5,29.5;bad;106.6,29.6"
                // gives two points. A two-part piece that is not numeric throws
                // NumberFormatException and leaves the points parsed so far.
                if (xy.length == 2) {
                    // Keeps the text order: the first value (lng) and then the second (lat) are
                    // passed to Point2D.
                    latLngs.add(new Point2D(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
                }
            }
        }
    }
}
