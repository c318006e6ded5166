package com.jalvivik.aframework.vendor.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Conversions between AMap's types and codes.
 */
public class CFAMapUtil {

    private static final String SUFFIXES = "市区县";

    public static LatLng convertToLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /** The adcode of the city holding the district adCode, e.g. 500103 gives 500100. */
    public static String getCityCode(String adCode) {
        return adCode.substring(0, 4) + "00";
    }

    /** The name without its trailing 市, 区 or 县, e.g. "重庆市" gives "重庆", "渝中区" gives "渝中". */
    public static String removeSuffix(String name) {
        if (name.length() > 2 && SUFFIXES.indexOf(name.charAt(name.length() - 1)) >= 0) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }
}
