// Stand-in for the AMap SDK's RegeocodeQuery (the search SDK needs AMap's web services): a point
// to reverse-geocode and the radius in metres to look for places around it.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    private final LatLonPoint point;
    final float radius;

    /** latLonType is GeocodeSearch.AMAP: points are in AMap's own coordinates. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
