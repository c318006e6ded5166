// Stand-in for the AMap SDK's AMapLocationClient (the position comes from a device): the position
// is read at each fix from the system property "amap.location" ("lat,lng"), else the default of
// com/amap/api/places.json; the address is that of the nearest place there. Once started it
// delivers a fix at once and then every interval, on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.Places;
import com.amap.api.maps.model.LatLng;

public class AMapLocationClient {

    private static final String POSITION_PROPERTY = "amap.location";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LatLng lastPosition;
    private float bearing;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            deliver();
            handler.postDelayed(this, option.interval);
        }
    };

    public AMapLocationClient(Context context) {
    }

    /** A new interval takes effect after the next fix. */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(fix);
        handler.post(fix);
    }

    public void stopLocation() {
        handler.removeCallbacks(fix);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver() {
        LatLng position = currentPosition();
        if (lastPosition != null && !lastPosition.equals(position)) {
            bearing = bearing(lastPosition, position);
        }
        lastPosition = position;
        AMapLocation location = new AMapLocation(position.latitude, position.longitude, bearing, Places.nearest(position));
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    private static LatLng currentPosition() {
        String value = System.getProperty(POSITION_PROPERTY);
        if (value == null) {
            return Places.defaultLocation();
        }
        String[] parts = value.split(",");
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    /** The heading from a to b in degrees clockwise from north, as a moving device reports it. */
    private static float bearing(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
