package com.jalvivik.aframework.vendor.amap;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.model.Address;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's location for the whole app: once started, every fix of the AMap location client
 * goes to the listeners, and the last position, heading and address are kept.
 */
public class CFLocation implements AMapLocationListener {

    /** How often a fix comes: every 2 s (a trip on screen) or every 5 s (the default). */
    public enum SenseMode {
        MODE_2S, MODE_5S
    }

    public interface LocationChangeListener {

        /** Every fix, with the heading in degrees clockwise from north. */
        void onLocationChange(LatLng latLng, int rotateAngle);

        /** A fix whose heading differs from the one before. */
        void onRotateAngleChange(int rotateAngle);

        /** The first fix, and a fix in another city than the one before. */
        void onCityChange(Address address);
    }

    private static CFLocation instance;

    private final List<LocationChangeListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClient client;
    private SenseMode senseMode = SenseMode.MODE_5S;
    private LatLng lastKnownLatLng;
    private int lastKnownRotateAngle;
    private Address lastAddress;

    public static synchronized CFLocation getInstance() {
        if (instance == null) {
            instance = new CFLocation();
        }
        return instance;
    }

    public void start() {
        if (client == null) {
            client = new AMapLocationClient(BaseApplication.getAppContext());
            client.setLocationListener(this);
        }
        client.setLocationOption(option());
        client.startLocation();
    }

    /** Stops locating for good (until start is called again). */
    public void onDestory() {
        if (client != null) {
            client.onDestroy();
            client = null;
        }
    }

    public void changeSenseMode(SenseMode senseMode) {
        this.senseMode = senseMode;
        if (client != null) {
            client.setLocationOption(option());
        }
    }

    public void addListener(LocationChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationChangeListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListener() {
        listeners.clear();
    }

    /** null before the first fix. */
    public LatLng getLastKnownLatLng() {
        return lastKnownLatLng;
    }

    public int getLastKnownRotateAngle() {
        return lastKnownRotateAngle;
    }

    /** null before the first fix. */
    public Address getLastAddress() {
        return lastAddress;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location.getErrorCode() != 0) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        int rotateAngle = (int) location.getBearing();
        boolean rotated = lastKnownLatLng != null && rotateAngle != lastKnownRotateAngle;
        boolean cityChanged = lastAddress == null || !lastAddress.getCityCode().equals(location.getCityCode());

        Address address = new Address();
        address.setCity(location.getCity());
        address.setCityCode(location.getCityCode());
        address.setAdCode(location.getAdCode());
        address.setDistrict(location.getDistrict());
        address.setAddress(location.getAddress());
        address.setLatitude(latLng.latitude);
        address.setLongitude(latLng.longitude);

        lastKnownLatLng = latLng;
        lastKnownRotateAngle = rotateAngle;
        lastAddress = address;

        for (LocationChangeListener listener : listeners) {
            listener.onLocationChange(latLng, rotateAngle);
            if (rotated) {
                listener.onRotateAngleChange(rotateAngle);
            }
            if (cityChanged) {
                listener.onCityChange(address);
            }
        }
    }

    private AMapLocationClientOption option() {
        return new AMapLocationClientOption().setInterval(senseMode == SenseMode.MODE_2S ? 2000 : 5000);
    }
}
