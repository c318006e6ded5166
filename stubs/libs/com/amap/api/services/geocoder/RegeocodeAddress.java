// Stand-in for the AMap SDK's RegeocodeAddress (the search SDK needs AMap's web services): the
// address found for a point. With no place in the query's radius every text is "" and there are
// no pois.
package com.amap.api.services.geocoder;

import com.amap.api.Places;
import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {

    private final String formatAddress;
    private final String province;
    private final String city;
    private final String cityCode;
    private final String district;
    private final String adCode;
    private final String township;
    private final List<PoiItem> pois;

    /** The address of the nearest place, or all "" when nearest is null; pois nearest first. */
    RegeocodeAddress(Places.Place nearest, List<PoiItem> pois) {
        boolean found = nearest != null;
        this.formatAddress = found ? nearest.formattedAddress() : "";
        this.province = found ? nearest.province : "";
        this.city = found ? nearest.city : "";
        this.cityCode = found ? nearest.citycode : "";
        this.district = found ? nearest.district : "";
        this.adCode = found ? nearest.adcode : "";
        this.township = found ? nearest.township : "";
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getTownship() {
        return township;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
