package com.bellevik.passenger.route;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.model.LatLng;

/**
 * A place a trip can start or end at: the framework's place. type: 0 常用, 1 推荐, 2 hot address,
 * 3 search tip.
 */
public class PlaceInfo extends com.jalvivik.aframework.model.PlaceInfo {

    /** The point of lat and lng; not a property of the JSON form. */
    @JSONField(serialize = false)
    public LatLng getLatLng() {
        return new LatLng(getLat(), getLng());
    }
}
