package com.jalvivik.aframework.widget.city_index;

/**
 * A city of the index list: its name, code, id and index letter (topc).
 */
public class CityIndexModel {

    private String name;
    private String cityCode;
    private String id;
    private String topc = "#";

    public CityIndexModel(String name, String cityCode, String id) {
        this.name = name;
        this.cityCode = cityCode;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getId() {
        return id;
    }

    public String getTopc() {
        return topc;
    }

    public void setTopc(String topc) {
        this.topc = topc;
    }
}
