package com.jalvivik.aframework.vendor.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/**
 * One move of a marker, from one position to the next, for MoveMarker.
 */
public class MoveMarkerData {

    final Marker marker;
    final LatLng from;
    final LatLng to;

    public MoveMarkerData(Marker marker, LatLng from, LatLng to) {
        this.marker = marker;
        this.from = from;
        this.to = to;
    }
}
