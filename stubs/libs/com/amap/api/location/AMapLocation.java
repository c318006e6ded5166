// Stand-in for the AMap SDK's AMapLocation (the location SDK needs a device): an Android Location
// with the address of the fix, which AMap's servers would add.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.Places;

public class AMapLocation extends Location {

    private final Places.Place place;

    /** A fix at lat/lng heading bearing degrees; its address is that of place. */
    AMapLocation(double latitude, double longitude, float bearing, Places.Place place) {
        super("lbs");
        setLatitude(latitude);
        setLongitude(longitude);
        setBearing(bearing);
        setTime(System.currentTimeMillis());
        this.place = place;
    }

    /** 0: the fix succeeded. */
    public int getErrorCode() {
        return 0;
    }

    public String getProvince() {
        return place.province;
    }

    public String getCity() {
        return place.city;
    }

    public String getCityCode() {
        return place.citycode;
    }

    public String getDistrict() {
        return place.district;
    }

    public String getAdCode() {
        return place.adcode;
    }

    public String getAddress() {
        return place.formattedAddress();
    }
}
