// Stand-in for the AMap SDK's Polygon (the SDK's map is a native renderer that needs a device):
// keeps its outline while it is on the map's list.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> map;
    private final List<LatLng> points;

    /** Made by AMap.addPolygon, which passes its list of polygons. */
    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        map.remove(this);
    }
}
