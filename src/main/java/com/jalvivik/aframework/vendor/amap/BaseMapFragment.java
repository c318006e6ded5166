package com.jalvivik.aframework.vendor.amap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jalvivik.aframework.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment holding the AMap map view: markers by key, the own-location marker, a centre pin laid
 * over the map, camera moves, service-area polygons, and the address of the map centre each time
 * the map stops moving (when asked for).
 */
public class BaseMapFragment extends Fragment implements AMap.OnCameraChangeListener,
        GeocodeSearch.OnGeocodeSearchListener {

    private static final float LOCATION_ZOOM = 17;
    private static final int MARKERS_PADDING = 100;
    private static final float REGEOCODE_RADIUS = 1000;

    private MapView mapView;
    private GeocodeSearch geocodeSearch;
    private final Map<String, Marker> markers = new HashMap<>();
    private Marker locationMarker;
    private Marker locationBgMarker;
    private View markerContainer;
    private CFRegeocodeListener regeocodeListener;
    private boolean needRegeocode;
    private RegeocodeAddress lastAddress;

    /** The map exists from here on, so markers and listeners can be set before the view is shown. */
    public static BaseMapFragment newInstance(Context context) {
        BaseMapFragment fragment = new BaseMapFragment();
        fragment.mapView = new MapView(context);
        fragment.mapView.getMap().setOnCameraChangeListener(fragment);
        fragment.geocodeSearch = new GeocodeSearch(context);
        fragment.geocodeSearch.setOnGeocodeSearchListener(fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_map, container, false);
        addInto((ViewGroup) view.findViewById(R.id.base_map_view), mapView);
        if (markerContainer != null) {
            addInto((ViewGroup) view.findViewById(R.id.base_map_marker), markerContainer);
        }
        mapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    public AMap getMap() {
        return mapView.getMap();
    }

    public void setOnMapLoadedListener(AMap.OnMapLoadedListener listener) {
        getMap().setOnMapLoadedListener(listener);
    }

    public boolean containsMarkerKey(String key) {
        return markers.containsKey(key);
    }

    /** A marker under key (replacing one already there), turned to rotateAngle. */
    public void createMarker(String key, LatLng latLng, int rotateAngle, int drawableRes) {
        removeMarker(key);
        markers.put(key, getMap().addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(drawableRes)).rotateAngle(rotateAngle)));
    }

    public Marker getMarker(String key) {
        return markers.get(key);
    }

    public void removeMarker(String key) {
        Marker marker = markers.remove(key);
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * Lays container over the map; markerView, the pin in it, marks the map centre whose address is
     * looked up.
     */
    public void createMarker(View container, View markerView) {
        markerContainer = container;
        if (getView() != null) {
            addInto((ViewGroup) getView().findViewById(R.id.base_map_marker), container);
        }
    }

    /**
     * The own-location marker: the picture picRes turned to rotateAngle over the still background
     * bgRes, replacing the one there; the camera goes to it.
     */
    public void createLocationMarker(LatLng latLng, int picRes, int bgRes, int rotateAngle) {
        removeLocaitonMarker();
        locationBgMarker = getMap().addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(bgRes)));
        locationMarker = getMap().addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(picRes)).rotateAngle(rotateAngle));
        changeCamera(latLng, LOCATION_ZOOM);
    }

    public void updateLocaitonMarker(int rotateAngle) {
        if (locationMarker != null) {
            locationMarker.setRotateAngle(rotateAngle);
        }
    }

    public void updateLocaitonMarkerNoChangeCamera(LatLng latLng) {
        if (locationMarker != null) {
            locationMarker.setPosition(latLng);
            locationBgMarker.setPosition(latLng);
        }
    }

    public void removeLocaitonMarker() {
        if (locationMarker != null) {
            locationMarker.remove();
            locationBgMarker.remove();
            locationMarker = null;
            locationBgMarker = null;
        }
    }

    public void changeCamera(LatLng latLng, float zoom) {
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /** Fits every marker on the map into view. */
    public void changeCameraByMarkers() {
        List<Marker> onMap = getMap().getMapScreenMarkers();
        if (onMap.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker marker : onMap) {
            bounds.include(marker.getPosition());
        }
        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MARKERS_PADDING));
    }

    /** Centres the map on the device's last known position, if there is one. */
    public void goBackLocation() {
        LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
        if (latLng != null) {
            changeCamera(latLng, LOCATION_ZOOM);
        }
    }

    /** Draws each outline as a service-area polygon. */
    public List<Polygon> addPolygonToMap(List<List<LatLng>> outlines) {
        List<Polygon> polygons = new ArrayList<>();
        for (List<LatLng> outline : outlines) {
            polygons.add(getMap().addPolygon(new PolygonOptions().addAll(outline)
                    .fillColor(Color.argb(40, 30, 144, 255)).strokeColor(Color.rgb(30, 144, 255)).strokeWidth(4)));
        }
        return polygons;
    }

    public void setRegeocodeListener(CFRegeocodeListener regeocodeListener) {
        this.regeocodeListener = regeocodeListener;
    }

    /** Whether each stop of the map looks up the address of its centre. */
    public void setNeedRegeocode(boolean needRegeocode) {
        this.needRegeocode = needRegeocode;
    }

    /** Looks up the address of latLng; the listener hears onRegeocodeFinish. */
    public void regeocodeQuery(LatLng latLng) {
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude),
                REGEOCODE_RADIUS, GeocodeSearch.AMAP));
    }

    /** The address last found for the map centre; null when there is no place near it. */
    public RegeocodeAddress getLastAddress() {
        return lastAddress;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        if (needRegeocode) {
            if (regeocodeListener != null) {
                regeocodeListener.onRegeocodeStart();
            }
            regeocodeQuery(position.target);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        String place = "";
        lastAddress = null;
        if (rCode == AMapException.CODE_AMAP_SUCCESS && !result.getRegeocodeAddress().getPois().isEmpty()) {
            lastAddress = result.getRegeocodeAddress();
            place = lastAddress.getPois().get(0).getTitle();
        }
        if (regeocodeListener != null) {
            regeocodeListener.onRegeocodeFinish(lastAddress, place,
                    CFAMapUtil.convertToLatLng(result.getRegeocodeQuery().getPoint()));
        }
    }

    private static void addInto(ViewGroup parent, View child) {
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
    }
}
