/*
 * Provides route, city and service-area data plus place search from a shared instance returned by
 * getInstance. getRoutes fetches all routes and service areas from the server into the routes and
 * routeAreas lists and caches them. The listener-based queries filter only after that refresh
 * attempt ends, while the plain getters read whatever is cached. Service areas are polygons tested
 * with a ray-casting point-in-polygon check, which both filters input tips and decides whether a
 * located address is served. searchTips delays a keyword search through a Handler and merges a
 * city's fixed places with AMap input tips. searchHotAddress sorts server-provided hot places by
 * distance.
 */
package com.bellevik.passenger.route;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.AmapToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFAMapUtil;
import com.jalvivik.aframework.vendor.amap.clip.Point2D;
import com.jalvivik.aframework.vendor.amap.clip.Poly;
import com.jalvivik.aframework.vendor.amap.clip.PolyDefault;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddressService {

    /**
     * Time of the last successful route load in milliseconds; zero means no load has succeeded
     * yet, which forces a request.
     */
    private long timeMark = 0;
    /**
     * Cached routes, replaced as a whole by each successful load whose first object parses; every
     * route query reads this list.
     */
    private List<Route> routes = new ArrayList<>();
    /**
     * Guards init so the startup load is requested only once per instance.
     */
    private boolean isInited = false;
    /**
     * Keywords and city of the latest searchTips call, read by the runnable when it runs, not when
     * it was posted.
     */
    private String keyWords = "";
    private CityInfo cityInfo = null;
    /**
     * Single receiver of input-tip results; setting a new one replaces the old one.
     */
    private InputtipsListener inputtipsListener = null;
    /**
     * Service-area polygons tagged by city code, replaced by the second object of each successful
     * load and read by checkInServiceArea and addPolygon.
     */
    private List<RouteArea> routeAreas = new ArrayList<>();
    /**
     * Eagerly created instance returned by getInstance.
     */
    private static AddressService ourInstance = new AddressService();

    /**
     * Handler that delays the tip search; cancelSearch removes the pending run from it.
     */
    Handler searchHandler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String trimmedKeyWords = keyWords.trim();
            // Blank input sends no query and never calls the listener, so callers get no empty
            // result for it.
            if (StringUtil.IsEmptyOrNullString(trimmedKeyWords)){
                return;
            }
            // The query uses the keywords as typed rather than the trimmed form, and it needs the
            // cityInfo set by searchTips; setCityLimit asks for tips limited to that city.
            InputtipsQuery inputquery = new InputtipsQuery(keyWords, cityInfo.getCityCode());

            inputquery.setCityLimit(true);
            Inputtips inputTips = new Inputtips(MyApplication.getAppContext(), inputquery);
            inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                @Override
                public void onGetInputtips(List<Tip> list, int rCode) {
                    List<PlaceInfo> placeInfos = new ArrayList<>();
                    // Fixed places of the city that match the keywords come first
                    for (PlaceInfo placeInfo : cityInfo.getPlaceInfos()) {
                        // Case-sensitive substring match against the keywords as typed, spaces
                        // included.
                        if (placeInfo.getName().contains(keyWords)){
                            placeInfos.add(placeInfo);
                        }
                    }

                    List<PlaceInfo> searchList = new ArrayList<>();
                    // On any other code an error is shown and only the fixed places are returned.
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        for (Tip tip : list) {
                            PlaceInfo placeInfo = new PlaceInfo();
                            // A tip with a blank name or a blank district is skipped; a null name
                            // or district is not checked and leaves that field unset.
                            if (tip.getName() != null) {
                                if (!tip.getName().trim().isEmpty()){
                                    placeInfo.setName(tip.getName());
                                } else {
                                    continue;
                                }
                            }
                            if (tip.getDistrict() != null) {
                                if (!tip.getDistrict().trim().isEmpty()){
                                    placeInfo.setDistrict(tip.getDistrict());
                                }else {
                                    continue;
                                }
                            }
                            // Tips without a point are dropped; the rest become type 3 places and
                            // are kept only if they fall in a service area of the searched city.
                            if (tip.getPoint() != null) {
                                LatLng latLng = CFAMapUtil.convertToLatLng(tip.getPoint());
                                placeInfo.setLat(latLng.latitude);
                                placeInfo.setLng(latLng.longitude);
                                placeInfo.setType(3);
                                if (checkInServiceArea(latLng, cityInfo.getCityCode())){
                                    searchList.add(placeInfo);
                                }
                            }
                        }
                    } else {
                        AmapToastUtil.showerror(MyApplication.getAppContext(), rCode);
                    }

                    // Fixed places come first, then the filtered tips; e.g. one matching fixed
                    // place and two tips inside the area give a list of three, with the fixed
                    // place at index 0.
                    placeInfos.addAll(searchList);

                    // Results arrive asynchronously and are dropped if no listener is set.
                    if (inputtipsListener != null) {
                        inputtipsListener.onReturn(placeInfos);
                    }
                }
            });
            inputTips.requestInputtipsAsyn();
        }
    };

    public static AddressService getInstance() {
        return ourInstance;
    }

    /**
     * Removes the pending delayed search, so a tip query that has not started is never sent; a
     * request already sent still reports back.
     */
    public void cancelSearch() {
        searchHandler.removeCallbacks(runnable);
    }

    /**
     * Stores the inputs and runs the search 100 ms later. Because the runnable reads the fields at
     * run time, a newer call made before then makes it query the newer keywords.
     */
    public void searchTips(String keyWords, CityInfo cityInfo){
        this.keyWords = keyWords;
        this.cityInfo = cityInfo;
        searchHandler.postDelayed(runnable, 100);
    }

    /**
     * Asks the server for hot places near the point and returns them as type 2 places, nearest
     * first.
     */
    public void searchHotAddress(double lat, double lng, String cityCode, final PlacesSearchListener listener) {
        Map<String,String> map = new HashMap<>();
        map.put("lat", String.valueOf(lat));
        map.put("lng", String.valueOf(lng));
        map.put("cityCode", cityCode);
        RequestUtil.request(UrlMapping.SEARCH_HOT_ADDRESS(), map, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                List<PlaceInfo> placeInfos = new ArrayList<>();
                // If the result check fails or the array does not parse, the listener still
                // receives an empty list.
                if (result.isSysResult() && result.validCount(1)){
                    JSONArray jsonArray = JSONArray.parseArray(result.firstObjectString());
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            PlaceInfo placeInfo = new PlaceInfo();
                            placeInfo.setType(2);
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            placeInfo.setLng(jsonObject.getDouble("lng"));
                            placeInfo.setLat(jsonObject.getDouble("lat"));
                            placeInfo.setName(jsonObject.getString("name"));
                            placeInfo.setDistrict(jsonObject.getString("district"));
                            placeInfos.add(placeInfo);
                        }
                        // Sorts by straight-line distance to the query point; e.g. places 2 km and
                        // 500 m away end up in the order 500 m, 2 km.
                        Collections.sort(placeInfos, new DistanceComparator(new LatLng(lat, lng)));
                    }
                }

                if (listener != null) {
                    listener.onReturn(placeInfos);
                }
            }
        });
    }

    public void setInputtipsListener(InputtipsListener inputtipsListener){
        this.inputtipsListener = inputtipsListener;
    }

    /**
     * Starts the first route load without a listener. Later calls do nothing, because isInited
     * stays true even if that load fails.
     */
    public void init(){
        if (!isInited){
            isInited = true;
            getRoutes(null);
        }
    }

    /**
     * Loads routes and service areas from the server; cached results are reused for 5 minutes.
     */
    private void getRoutes(final RouteListener listener){
        // The cache window is 1000*60*5 = 300000 ms. timeMark is set only on success, so after a
        // failure the next call requests again.
        if (timeMark == 0 || System.currentTimeMillis() - timeMark >= 1000*60*5) {
            RequestUtil.request(UrlMapping.QUERY_ALL_ROUTE_FOR_APP_PASSENGER(), null, false, true, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    if (result.isSysResult()){
                        if (result.getObjects().size() > 0){
                            // The first object holds the route list; a null parse keeps the old
                            // routes.
                            List<Route> list = JSON.parseArray(result.firstObjectString(),Route.class);
                            if (list != null) {
                                routes = list;
                            }
                        }

                        if (result.getObjects().size() > 1){
                            // The second object holds the service areas; if it is absent, the old
                            // areas and their points stay as they are.
                            List<RouteArea> list = JSON.parseArray(result.getObjects().get(1),RouteArea.class);
                            if (list != null) {
                                routeAreas = list;
                            }

                            // Parses each area's range into points. updateLatLngs replaces the
                            // points it already holds.
                            for (RouteArea routeArea : routeAreas) {
                                routeArea.updateLatLngs();
                            }
                        }

                        timeMark = System.currentTimeMillis();
                    } else {
                        // A failed load shows an error toast and leaves routes, areas and timeMark
                        // untouched.
                        ToastUtil.show(MyApplication.getAppContext(), "\u7ebf\u8def\u83b7\u53d6\u5931\u8d25");
                    }

                    // The listener runs after both success and failure, so callers filter whatever
                    // data is cached at that point.
                    if (listener != null) {
                        listener.onReturn();
                    }
                }
            });
        } else {
            // Within the cache window the listener runs at once on the calling thread with the
            // cached data.
            if (listener != null) {
                listener.onReturn();
            }
        }
    }

    /**
     * Reads the cache only, without refreshing. contains() relies on Route equality, which Route
     * does not override, so only the same object appearing twice is skipped.
     */
    public List<Route> getRoutesByFCCode(String cityCode){
        List<Route> operationLinesTmp = new ArrayList<>();
        for (Route route : routes) {
            if (route.getFCCode().equals(cityCode) && !operationLinesTmp.contains(route)){
                operationLinesTmp.add(route);
            }
        }

        return operationLinesTmp;
    }

    /**
     * Synchronous lookup in the cache that never triggers a load; it returns the first route whose
     * two codes both match, or null.
     */
    public Route getOneRoute(String fcCode, String tcCode){
        for (Route route : routes) {
            if (route.getFCCode().equals(fcCode) && route.getTCCode().equals(tcCode)) {
                return route;
            }
        }

        return null;
    }

    /**
     * Decides whether the located address is served. The address code is compared with route
     * origin codes both directly and in its city-level form from CFAMapUtil.getCityCode;
     * isCityLevel is true when the two forms are the same.
     */
    public void getRoutesByFCCode(RegeocodeAddress regeocodeAddress, final LatLng latLng, final RouteExistSearchListener listener) {
        final String cityCode = regeocodeAddress.getAdCode();
        final String newCityCode = CFAMapUtil.getCityCode(cityCode);
        getRoutes(new RouteListener() {
            @Override
            public void onReturn() {
                boolean existDefault = false;
                boolean existNew = false;
                boolean isCityLevel = newCityCode.equals(cityCode);
                // Stops at the first exact match; a city-level match is only noted, so the exact
                // code wins when both exist.
                for (Route route : routes) {
                    if (route.getFCCode().equals(cityCode)){
                        existDefault = true;
                        break;
                    } else if (!existNew && route.getFCCode().equals(newCityCode)){
                        existNew = true;
                    }
                }

                if (listener != null) {
                    // A known city still yields false when the point lies outside every matching
                    // area, reporting the original code.
                    if ((existDefault || existNew) && !checkInServiceArea(latLng, cityCode)){
                        listener.onReturn(false, cityCode, isCityLevel);
                    } else if (existDefault){
                        listener.onReturn(true, cityCode, isCityLevel);
                    } else if (existNew) {
                        // Only the city-level code has routes, so it is reported and marked
                        // city-level. E.g. code A maps to city code C, routes start at C and the
                        // point is inside C's areas: the listener gets (true, C, true).
                        listener.onReturn(true, newCityCode, true);
                    } else {
                        listener.onReturn(false, cityCode ,isCityLevel);
                    }
                }
            }
        });
    }

    /**
     * Lists each origin city once, keyed by city code, in route order, keeping the fromCity object
     * of the first route with that code.
     */
    public void getAllFromCities(final CitiesSearchListener listener) {
        getRoutes(new RouteListener() {
            @Override
            public void onReturn() {
                List<CityInfo> cityInfos = new ArrayList<>();
                for (Route route : routes) {
                    boolean exist = false;
                    for (CityInfo cityInfo : cityInfos) {
                        if (cityInfo.getCityCode().equals(route.getFCCode())){
                            exist = true;
                            break;
                        }
                    }
                    if (!exist){
                        cityInfos.add(route.getFromCity());
                    }
                }

                if (listener != null) {
                    listener.onReturn(cityInfos);
                }
            }
        });
    }

    /**
     * Lists the destination cities reachable from cityCode, each destination code once, using the
     * toCity of the first matching route.
     */
    public void getToCitiesByFCCode(final String cityCode, final CitiesSearchListener listener) {
        getRoutes(new RouteListener() {
            @Override
            public void onReturn() {
                List<CityInfo> cityInfos = new ArrayList<>();
                for (Route route : routes) {
                    if (route.getFCCode().equals(cityCode)) {
                        boolean exist = false;
                        for (CityInfo cityInfo : cityInfos) {
                            if (cityInfo.getCityCode().equals(route.getTCCode())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist){
                            cityInfos.add(route.getToCity());
                        }
                    }
                }

                if (listener != null) {
                    listener.onReturn(cityInfos);
                }
            }
        });
    }

    /**
     * Works like the synchronous getOneRoute but refreshes the cache first when it is stale; the
     * listener gets null when no route matches.
     */
    public void getOneRoute(final String fcCode, final String tcCode, final RouteSearchListener listener){
        getRoutes(new RouteListener() {
            @Override
            public void onReturn() {
                Route matchedRoute = null;
                for (Route route : routes) {
                    if (route.getFCCode().equals(fcCode) && route.getTCCode().equals(tcCode)) {
                        matchedRoute = route;
                        break;
                    }
                }

                if (listener != null) {
                    listener.onReturn(matchedRoute);
                }
            }
        });
    }

    /**
     * Checks the point against the areas of the given city code, falling back to the areas of its city-level code.
     */
     private boolean checkInServiceArea(LatLng latLng, String cityCode){
        boolean isIn = false;
        // An empty or null code gives false without looking at any area.
        if (!StringUtil.IsEmptyOrNullString(cityCode)){
            String newCityCode = CFAMapUtil.getCityCode(cityCode);
            List<RouteArea> areas = new ArrayList<>();
            List<RouteArea> cityLevelAreas = new ArrayList<>();
            // One pass collects both the exact-code areas and the city-level areas.
            for (RouteArea routeArea : routeAreas) {
                if (cityCode.equals(routeArea.getCityCode())){
                    areas.add(routeArea);
                }

                if (newCityCode.equals(routeArea.getCityCode())) {
                    cityLevelAreas.add(routeArea);
                }
            }

            // City-level areas are used only when the exact code has none; e.g. a district code
            // with no areas of its own is checked against its city's areas.
            if (areas.isEmpty()){
                areas = cityLevelAreas;
            }
            for (RouteArea routeArea : areas) {
                List<Point2D> latLngList = routeArea.getLatLngs();
                // Areas whose points are null are skipped, and the first area containing the point
                // ends the search.
                if (latLngList != null && pointerInPolygon(latLng, latLngList)){
                    isIn = true;
                    break;
                }
            }
        }
         return isIn;
     }

    /**
     * Ray casting test: counts crossings of a horizontal ray from the point towards longitude 180.
     */
    private static boolean pointerInPolygon(LatLng pointerLatlng, List<Point2D> lngLatList) {
        boolean isIn = false;
        double EPS = 1e-09;
        // The ray runs east from the point to longitude 180 at the same latitude, so (px0, py0) is
        // its far end.
        double MAX_VALUE = 180;

        int count = 0;
        double px0 = MAX_VALUE;
        double py0 = pointerLatlng.latitude;
        double px = pointerLatlng.longitude;
        double py = pointerLatlng.latitude;

        // Fewer than three points cannot enclose anything and give false.
        if (lngLatList.size() < 3) return false;

        Point2D first = lngLatList.get(0);
        // The closing point is appended to the caller's own list, so the area's stored points stay
        // closed and later calls skip this step.
        if(!first.equals(lngLatList.get(lngLatList.size() - 1))) {
            // Close the polygon
            lngLatList.add(first);
        }

        for(int i = 0; i < lngLatList.size() - 1; i++) {
            double lng1 = lngLatList.get(i).getX();
            double lat1 = lngLatList.get(i).getY();
            double lng2 = lngLatList.get(i + 1).getX();
            double lat2 = lngLatList.get(i + 1).getY();

            // A point lying on any edge counts as inside at once.
            if (isPointOnSegment(px, py, lng1, lat1, lng2, lat2)) {
                isIn = true;
                break;
            }

            // Horizontal edges are skipped because they cannot cross a horizontal ray in a single
            // point.
            if (Math.abs(lat2 - lat1) < EPS) {
                continue;
            }

            // When the ray passes through a vertex, the edge counts only if that vertex is its
            // upper end. A vertex shared by two edges is therefore counted once when the ray
            // crosses there, and zero or two times when the ray only touches it.
            if (isPointOnSegment(lng1, lat1, px, py, px0, py0)) {
                if (lat1 > lat2) count++;
                continue;
            }
            if (isPointOnSegment(lng2, lat2, px, py, px0, py0)) {
                if (lat2 > lat1) count++;
                continue;
            }

            if (segmentsIntersect(lng1, lat1, lng2, lat2, px, py, px0, py0)){
                count++;
            }
        }
        // An odd count means inside. E.g. point (1,1) in the square (0,0),(2,0),(2,2),(0,2)
        // crosses only the edge at x=2, so the count is 1 and the point is inside.
        if (count % 2 != 0) {
            isIn = true;
        }

        return isIn;
    }

    /**
     * Cross product of AB and AP; zero means P lies on the line through A and B, and the sign
     * tells which side it is on.
     */
    public static double crossProduct(double Ax, double Ay, double Bx, double By, double Px, double Py){
        return (Bx - Ax) * (Py - Ay) - (Px - Ax) * (By - Ay);
    }

    public static boolean isPointOnSegment(double Px, double Py, double Ax, double Ay, double Bx, double By) {
        boolean isPointOnSegment = false;
        double EPS = 1e-9;
        // The point must be collinear within 1e-9 and inside the segment's bounding box on both
        // axes; endpoints count as on the segment.
        if (Math.abs(crossProduct(Px, Py, Ax, Ay, Bx, By)) < EPS && (Px - Ax) * (Px - Bx) <= 0 && (Py - Ay) * (Py - By) <= 0)
            isPointOnSegment = true;

        return isPointOnSegment;
    }

    /**
     * Solves A + s(B-A) = S + t(E-S) by Cramer's rule; the segments meet when both s and t lie in
     * [0, 1], endpoints included.
     */
    public static boolean segmentsIntersect(double Ax, double Ay, double Bx, double By, double Sx, double Sy, double Ex, double Ey) {

        boolean isIntersect = false;

        double a1 = Bx - Ax;
        double b1 = Sx - Ex;
        double c1 = Sx - Ax;
        double a2 = By - Ay;
        double b2 = Sy - Ey;
        double c2 = Sy - Ay;
        double dif = a1 * b2 - a2 * b1;
        // Parallel segments (zero determinant), including overlapping collinear ones, report no
        // intersection.
        if (dif != 0) {
            double s = (b2 * c1 - b1 * c2) / dif;
            double t = (a1 * c2 - a2 * c1) / dif;
            if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
                isIntersect = true;
            }
        }

        return isIntersect;
    }

    /**
     * Draws the service areas on the map. All areas of one city code are first merged into a
     * single polygon by union, so overlapping areas of a city show as one shape.
     */
    public void addPolygon(BaseMapFragment mapFragment){
        Map<String, Poly> polyMap = new Hashtable<>();
        for (RouteArea routeArea : routeAreas) {
            if (polyMap.containsKey(routeArea.getCityCode())){
                Poly polyBefore = polyMap.get(routeArea.getCityCode());
                PolyDefault polyDefault = new PolyDefault();
                polyDefault.setPoints(routeArea.getLatLngs());
                polyMap.put(routeArea.getCityCode(), polyBefore.union(polyDefault));
            }else {
                PolyDefault polyDefault = new PolyDefault();
                polyDefault.setPoints(routeArea.getLatLngs());
                polyMap.put(routeArea.getCityCode(), polyDefault);
            }
        }

        // Hashtable iteration order is unspecified, so the polygons are drawn in no set city
        // order.
        Iterator<Map.Entry<String, Poly>> entries = polyMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Poly> entry = entries.next();
            PolyDefault polyDefault = (PolyDefault)entry.getValue();
            mapFragment.addPolygonToMap(Point2D.fromList(polyDefault.getPoints()));
        }
    }

    /**
     * exist tells whether the address is served, cityCode is the code the decision applies to, and
     * isCityLevel marks a city-level code.
     */
    public interface RouteExistSearchListener {
        void onReturn(boolean exist, String cityCode, boolean isCityLevel);
    }

    /**
     * Internal signal that a refresh attempt finished, fired whether it succeeded or not.
     */
    private interface RouteListener {
        void onReturn();
    }

    public interface CitiesSearchListener {
        void onReturn(List<CityInfo> cityInfos);
    }

    public interface RouteSearchListener {
        void onReturn(Route route);
    }

    public interface PlacesSearchListener {
        void onReturn(List<PlaceInfo> placeInfos);
    }

    public interface InputtipsListener {
        void onReturn(List<PlaceInfo> placeInfos);
    }
}
