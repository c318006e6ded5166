package com.jalvivik.aframework.vendor.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;

/**
 * Hears BaseMapFragment turn the map centre into an address.
 */
public interface CFRegeocodeListener {

    /** The map stopped on a new centre and its address is being looked up. */
    void onRegeocodeStart();

    /**
     * The address of latLng and the name of the nearest place; with no place near the point the
     * address is null and the place "".
     */
    void onRegeocodeFinish(RegeocodeAddress regeocodeAddress, String place, LatLng latLng);
}
