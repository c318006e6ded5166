// Stand-in for the AMap SDK's GeocodeSearch (reverse geocoding is an AMap web service that can't
// be had here): answers from the places of com/amap/api/places.json, on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.Places;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {

    /** Coordinate type of AMap's own (GCJ-02) coordinates. */
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** The places within the query's radius become the pois, nearest first; the nearest gives the address. */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final LatLng point = new LatLng(query.getPoint().getLatitude(), query.getPoint().getLongitude());
        List<Places.Place> near = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (place.distanceTo(point) <= query.radius) {
                near.add(place);
            }
        }
        Collections.sort(near, new Comparator<Places.Place>() {
            @Override
            public int compare(Places.Place a, Places.Place b) {
                return Float.compare(a.distanceTo(point), b.distanceTo(point));
            }
        });
        List<PoiItem> pois = new ArrayList<>();
        for (Places.Place place : near) {
            pois.add(new PoiItem(new LatLonPoint(place.latLng.latitude, place.latLng.longitude), place.name, place.address));
        }
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(near.isEmpty() ? null : near.get(0), pois));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }
}
