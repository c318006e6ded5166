// Not an AMap class: the place data behind the AMap stand-ins (web services and location client),
// which answer from places.json next to this file instead of AMap's servers and the device.
package com.amap.api;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Places {

    /** One place of places.json. */
    public static class Place {
        public final String name;
        public final String address;
        public final String township;
        public final String district;
        public final String adcode;
        public final String city;
        public final String citycode;
        public final String cityAdcode;
        public final String province;
        public final LatLng latLng;

        Place(JSONObject o) throws JSONException {
            name = o.getString("name");
            address = o.getString("address");
            township = o.getString("township");
            district = o.getString("district");
            adcode = o.getString("adcode");
            city = o.getString("city");
            citycode = o.getString("citycode");
            cityAdcode = o.getString("cityAdcode");
            province = o.getString("province");
            latLng = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
        }

        /** Province, city (when it differs from the province) and district, e.g. "四川省成都市锦江区". */
        public String area() {
            return province + (city.equals(province) ? "" : city) + district;
        }

        /** The full address, area first, then township and street address. */
        public String formattedAddress() {
            return area() + township + address;
        }

        /** Whether the given city (name, city code, city adcode, district adcode or name) holds this place. */
        public boolean inCity(String c) {
            return c.equals(city) || c.equals(citycode) || c.equals(cityAdcode) || c.equals(adcode) || c.equals(district);
        }

        public float distanceTo(LatLng point) {
            return AMapUtils.calculateLineDistance(latLng, point);
        }
    }

    private static LatLng defaultLocation;
    private static List<Place> places;

    public static synchronized List<Place> all() {
        if (places == null) {
            load();
        }
        return places;
    }

    public static synchronized LatLng defaultLocation() {
        if (defaultLocation == null) {
            load();
        }
        return defaultLocation;
    }

    /** The place nearest to the point. */
    public static Place nearest(LatLng point) {
        Place best = null;
        for (Place p : all()) {
            if (best == null || p.distanceTo(point) < best.distanceTo(point)) {
                best = p;
            }
        }
        return best;
    }

    private static void load() {
        try (InputStream in = Places.class.getResourceAsStream("places.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject root = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            JSONObject d = root.getJSONObject("defaultLocation");
            defaultLocation = new LatLng(d.getDouble("lat"), d.getDouble("lng"));
            JSONArray a = root.getJSONArray("places");
            List<Place> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(new Place(a.getJSONObject(i)));
            }
            places = Collections.unmodifiableList(list);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read com/amap/api/places.json", e);
        }
    }
}
