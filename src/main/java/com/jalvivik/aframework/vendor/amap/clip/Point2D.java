/*
 * An immutable coordinate pair used by the polygon-union code, with value equality and conversion
 * of outline lists to map points.
 */
package com.jalvivik.aframework.vendor.amap.clip;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a polygon: x is the longitude, y the latitude.
 */
public class Point2D {

    private final double x;
    private final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** The outlines of PolyDefault.getPoints as map points. */
    public static List<List<LatLng>> fromList(List<List<Point2D>> outlines) {
        List<List<LatLng>> result = new ArrayList<>();
        for (List<Point2D> outline : outlines) {
            List<LatLng> latLngs = new ArrayList<>();
            for (Point2D point : outline) {
                // LatLng takes latitude first, so y goes before x.
                latLngs.add(new LatLng(point.y, point.x));
            }
            result.add(latLngs);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point2D)) {
            return false;
        }
        Point2D other = (Point2D) o;
        // Equality is exact, unlike PolyDefault's EPS vertex matching. Double.compare treats NaN
        // as equal to itself and 0.0 as different from -0.0, unlike ==.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both follow Double's own identity rules.
        return 31 * Double.valueOf(x).hashCode() + Double.valueOf(y).hashCode();
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
