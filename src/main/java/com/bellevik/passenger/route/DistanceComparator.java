/*
 * Orders places by straight-line distance from a fixed location, nearest first; searchHotAddress
 * sorts hot places with it.
 */
package com.bellevik.passenger.route;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.Comparator;

public class DistanceComparator implements Comparator<PlaceInfo> {

    private LatLng curLocation;

    public DistanceComparator(LatLng curLocation) {
        this.curLocation = curLocation;
    }

    @Override
    public int compare(PlaceInfo lhs, PlaceInfo rhs) {
        float distanceBefore = AMapUtils.calculateLineDistance(lhs.getLatLng(), curLocation);
        float distanceAfter = AMapUtils.calculateLineDistance(rhs.getLatLng(), curLocation);

        // Float.compare treats equal distances as equal and gives a consistent order.
        return Float.compare(distanceBefore, distanceAfter);
    }
}
