/*
 * Holds one service area of a city: its code, the raw range text and the points parsed from it.
 * AddressService tests locations against those points and draws them.
 */
package com.bellevik.passenger.route;

import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.clip.Point2D;

import java.util.ArrayList;
import java.util.List;

public class RouteArea {

    private String cityCode = "";
    private String range = "";
    private List<Point2D> latLngs = new ArrayList<>();

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public List<Point2D> getLatLngs() {
        return latLngs;
    }

    /**
     * Parses the "x,y;x,y;..." range string into points.
     */
    public void updateLatLngs() {
        if (!StringUtil.IsEmptyOrNullString(range)){
            try {
                // A new parse replaces the points of an earlier one.
                latLngs.clear();
                String[] latlngs = range.split(";");
                for (String latlng : latlngs) {
                    String[] tmp = latlng.split(",");
                    if (tmp.length == 2){
                        Point2D latLng = new Point2D(Double.valueOf(tmp[0]), Double.valueOf(tmp[1]));
                        latLngs.add(latLng);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
