// Stand-in for the AMap SDK's Inputtips (input tips are an AMap web service that can't be had
// here): searches the places of com/amap/api/places.json whose name holds the keyword, and
// answers on the main looper.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.Places;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private static final int MAX_TIPS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** A blank keyword is an invalid parameter; otherwise up to 10 tips, the city's places first. */
    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        final int rCode;
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        if (keyword.isEmpty()) {
            rCode = AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
        } else {
            rCode = AMapException.CODE_AMAP_SUCCESS;
            String city = query.city == null ? "" : query.city.trim();
            List<Places.Place> inCity = new ArrayList<>();
            List<Places.Place> others = new ArrayList<>();
            for (Places.Place place : Places.all()) {
                if (place.name.contains(keyword)) {
                    if (city.isEmpty() || place.inCity(city)) {
                        inCity.add(place);
                    } else if (!query.cityLimit) {
                        others.add(place);
                    }
                }
            }
            inCity.addAll(others);
            for (Places.Place place : inCity) {
                if (tips.size() == MAX_TIPS) {
                    break;
                }
                tips.add(new Tip(place.name, place.area(), place.adcode,
                        new LatLonPoint(place.latLng.latitude, place.latLng.longitude)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetInputtips(tips, rCode);
                }
            }
        });
    }
}
