/*
 * Holds a shared in-memory cache of carpool service areas and uses it to find the area for a city
 * code or id and to test whether a coordinate lies inside an area polygon. Areas enter the cache
 * only through checkLocaleInServiceArea and checkServiceAreaInCache, which ask the server on a
 * miss and add what comes back. searchPlaceByKey fetches AMap input tips, turns them into
 * PlaceInfo, keeps those inside a service area and hands the list to the registered listener. The
 * containment test is an even-odd ray cast built on the cross-product, point-on-segment and
 * segment-intersection helpers. addPolygon merges the areas of each city before drawing them.
 */
package com.bellevik.passenger.moudle.city_carpool.address.service;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.model.ServiceArea;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.AmapToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFAMapUtil;
import com.jalvivik.aframework.vendor.amap.clip.Point2D;
import com.jalvivik.aframework.vendor.amap.clip.Poly;
import com.jalvivik.aframework.vendor.amap.clip.PolyDefault;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CityCarpoolAddressService {

    /**
     * One eagerly created instance, so every caller shares the same area cache and search
     * listener.
     */
    private static CityCarpoolAddressService ourInstance = new CityCarpoolAddressService();

    public static CityCarpoolAddressService getInstance() {
        return ourInstance;
    }

    /**
     * Every lookup below scans this list in order, so when several areas match, the one added
     * first wins.
     */
    private List<ServiceArea> cityCarpoolAreas = new ArrayList<>();
    /**
     * Only one listener is held. A search result goes to whichever listener is set when the
     * asynchronous reply arrives, or nowhere if none is set.
     */
    private PlaceSearchResultListener placeSearchResultListener;

    public void setPlaceSearchResultListener(PlaceSearchResultListener placeSearchResultListener) {
        this.placeSearchResultListener = placeSearchResultListener;
    }

    public void searchPlaceByKey(final String keyWords, String searchCode, final String serviceAreaId) {

        // searchCode is passed as the city of the query, and setCityLimit keeps the tips to that
        // city.
        InputtipsQuery inputquery = new InputtipsQuery(keyWords, searchCode);
        inputquery.setCityLimit(true);
        Inputtips inputTips = new Inputtips(BaseApplication.getAppContext(), inputquery);

        inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List<Tip> tipList, int rCode) {

                List<PlaceInfo> searchList = new ArrayList<>();

                if (rCode == AMapException.CODE_AMAP_SUCCESS) {

                    for (Tip tip : tipList) {

                        PlaceInfo placeInfo = new PlaceInfo();

                        // A tip whose name, adcode or district is present but blank is skipped. A
                        // null field does not cause a skip; it is simply left unset.
                        if (tip.getName() != null) {
                            if (tip.getName().trim().isEmpty())
                                continue;
                            placeInfo.setName(tip.getName());
                        }

                        if (tip.getAdcode() != null) {
                            if (tip.getAdcode().trim().isEmpty())
                                continue;
                            placeInfo.setAdCode(tip.getAdcode());
                        }

                        if (tip.getDistrict() != null) {
                            if (tip.getDistrict().trim().isEmpty())
                                continue;
                            placeInfo.setDistrict(tip.getDistrict());
                        }

                        // Only tips with a point go on. Each is marked type 3 and kept only if it
                        // falls inside a cached area: any area when serviceAreaId is blank,
                        // otherwise only the area with that id.
                        if (tip.getPoint() != null) {
                            LatLng latLng = CFAMapUtil.convertToLatLng(tip.getPoint());
                            placeInfo.setLat(latLng.latitude);
                            placeInfo.setLng(latLng.longitude);
                            placeInfo.setType(3);

                            if (checkInServiceArea(latLng, serviceAreaId))
                                searchList.add(placeInfo);
                        }
                    }

                } else {
                    AmapToastUtil.showerror(BaseApplication.getAppContext(), rCode);
                }

                // The listener is called on failure too, after the error toast, with an empty
                // list.
                if (placeSearchResultListener != null)
                    placeSearchResultListener.onReturn(searchList);
            }
        });
        inputTips.requestInputtipsAsyn();
    }

    /**
     * An area matches when its city code equals cityCode or its real city code contains it. The
     * first match's id is returned, or null when nothing matches or the cache is empty.
     */
    public String getServiceIdByCityCode(String cityCode) {

        for (ServiceArea serviceArea : cityCarpoolAreas) {

            if (cityCode.equals(serviceArea.getCityCode()))
                return serviceArea.getId().toString();

            if (serviceArea.getRealCityCode().contains(cityCode))
                return serviceArea.getId().toString();

        }

        return null;
    }

    /**
     * Uses the same matching as getServiceIdByCityCode but returns the area itself.
     */
    public ServiceArea getServiceAreaByCityCode(String cityCode) {

        for (ServiceArea serviceArea : cityCarpoolAreas) {

            if (cityCode.equals(serviceArea.getCityCode()))
                return serviceArea;

            if (serviceArea.getRealCityCode().contains(cityCode))
                return serviceArea;
        }

        return null;
    }

    public ServiceArea getServiceAreaById(String id) {

        for (ServiceArea serviceArea : cityCarpoolAreas) {

            if (id.equals(serviceArea.getId().toString()))
                return serviceArea;
        }

        return null;
    }

    /**
     * Emits one value per subscription and never completes. The point is first tested against
     * every cached area, and the server is asked for the area of cityCode only on a miss.
     */
    public Observable<Boolean> checkLocaleInServiceArea(final LatLng latLng, final String cityCode) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter e) throws Exception {

                if (checkInServiceArea(latLng, "")) {
                    e.onNext(true);
                } else {
                    queryServiceAreaByCode(cityCode, new RequestOnceV2.ResponseListener() {
                        @Override
                        public void onResponse(ResponseEntity responseEntity) {

                            if (!responseEntity.isSuccess()) {
                                e.onNext(false);
                            } else {
                                List<ServiceArea> serviceAreaList = responseEntity.pareToArray("serviceArea", ServiceArea.class);

                                if (serviceAreaList.isEmpty()) {
                                    e.onNext(false);
                                } else {
                                    // Only the first returned area is cached, and the point is
                                    // then tested against that area alone. An empty list or a
                                    // failed reply gives false.
                                    ServiceArea serviceArea = serviceAreaList.get(0);
                                    serviceArea.updateLatLngs();
                                    cityCarpoolAreas.add(serviceArea);

                                    if (checkInServiceArea(latLng, serviceArea.getId().toString()))
                                        e.onNext(true);
                                    else
                                        e.onNext(false);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public Observable<Boolean> checkServiceAreaInCache(final String id) {

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter e) throws Exception {

                // A cached id answers true at once, with no request and no loading dialog.
                for (ServiceArea serviceArea : cityCarpoolAreas)
                    if (serviceArea.getId().toString().equals(id)) {
                        e.onNext(true);
                        return;
                    }

                queryServiceAreaById(id, new RequestOnceV2.ResponseListener() {
                    @Override
                    public void onResponse(ResponseEntity responseEntity) {

                        // The dialog shown by queryServiceAreaById is hidden here, before the
                        // result is checked, so it also closes on failure.
                        LoadingDialog.getInstance().hideLoading();

                        if (responseEntity.isSuccess()) {
                            ServiceArea serviceArea = responseEntity.pareToObject("serviceArea", ServiceArea.class);
                            if (serviceArea != null) {
                                serviceArea.updateLatLngs();
                                cityCarpoolAreas.add(serviceArea);
                            }
                            e.onNext(true);
                        } else {
                            e.onNext(false);
                        }
                    }
                });
            }
        });
    }

    public void queryServiceAreaByCode(String cityCode, RequestOnceV2.ResponseListener responseListener) {

        Map<String, String> params = new HashMap<>();
        params.put("cityCode", cityCode);

        // The reply goes straight to responseListener, and nothing here touches the cache.
        RequestUtilV2.request(UrlMapping.CQPC_FIND_SERVICE_AREA_BY_CODE(), params, responseListener);
    }

    public void queryServiceAreaById(String id, RequestOnceV2.ResponseListener responseListener) {

        // Shows a loading dialog that this method never hides. The response listener has to hide
        // it, as checkServiceAreaInCache does.
        LoadingDialog.getInstance().showLoading("正在获取服务区域...");

        Map<String, String> params = new HashMap<>();
        params.put("serviceAreaId", id);

        RequestUtilV2.request(UrlMapping.CQPC_FIND_SERVICE_AREA_BY_ID(), params, responseListener);
    }

    /**
     * A blank serviceAreaId tests every cached area; otherwise only the area with a matching id is
     * tested. Returns true on the first polygon that contains the point, and false when none does
     * or the cache is empty.
     */
    public boolean checkInServiceArea(LatLng latLng, String serviceAreaId) {

        boolean inServiceArea = false;

        if (cityCarpoolAreas == null)
            return inServiceArea;

        for (ServiceArea serviceArea : cityCarpoolAreas) {

            if (StringUtil.isBlank(serviceAreaId) || serviceAreaId.equals(serviceArea.getId().toString())) {

                List<Point2D> polygon = serviceArea.getLatLngs();

                if (polygon != null) {
                    if (pointerInPolygon(latLng, polygon))
                        return true;
                }
            }
        }

        return inServiceArea;
    }

    /**
     * 判断点是否在多边形内，如果点位于多边形的顶点或边上，也算做点在多边形内，直接返回true
     *
     * @param latLng 点
     * @return 点是否在多边形内
     */
    private static boolean pointerInPolygon(LatLng latLng, List<Point2D> polygons) {

        // 纬度
        double latitude = latLng.latitude;
        // 经度
        double longitude = latLng.longitude;

        // Fewer than three points bound no area. The next step closes the ring by appending the
        // first point to the list passed in, so that list is one element longer afterwards.
        if (polygons.size() < 3)
            return false;

        // 闭合多边形
        if (!polygons.get(0).equals(polygons.get(polygons.size() - 1)))
            polygons.add(polygons.get(0));

        // Casts a ray from the point east along its latitude to longitude 180 and counts edge
        // crossings. Throughout, x is longitude and y is latitude.
        int nCross = 0;
        for (int i = 0; i < polygons.size() - 1; i++) {
            double x1 = polygons.get(i).getX();
            double y1 = polygons.get(i).getY();
            double x2 = polygons.get(i + 1).getX();
            double y2 = polygons.get(i + 1).getY();

            // 判断点是否在边上
            if (isPointOnSegment(longitude, latitude, x1, y1, x2, y2))
                return true;

            // 求解 y=p.y 与 边polygons[i]->polygons[i + 1] 的交点
            if (Math.abs(y2 - y1) < 1e-9) {
                // 线段为水平线时不会有交点（已经判断点在水平边上的情况）
                continue;
            }

            // When the ray passes through a vertex, an edge counts only if that vertex is its
            // higher end. A peak vertex, with both edges below it, counts twice. A valley vertex
            // counts zero times. A vertex where the boundary passes from below to above counts
            // once, which keeps the parity right.
            if (isPointOnSegment(x1, y1, longitude, latitude, 180, latitude)) {
                if (y1 > y2)
                    nCross++;
            } else if (isPointOnSegment(x2, y2, longitude, latitude, 180, latitude)) {
                if (y2 > y1)
                    nCross++;
            } else if (segmentsIntersect(x1, y1, x2, y2, longitude, latitude, 180, latitude)) {
                nCross++;
            }
        }

        // An odd count means inside. A point inside a square crosses only the east edge (1, odd),
        // while a point west of it crosses both the west and east edges (2, even).
        if (nCross % 2 == 1) {
            return true;
        } else {
            return false;
        }
    }

    // 计算向量AB和向量AC的叉积
    public static double crossProduct(double Ax, double Ay, double Bx, double By, double Cx, double Cy) {
        // Positive when C lies counterclockwise of AB, negative when clockwise, and near zero when
        // collinear. For A(0,0), B(1,0), C(0,1): 1·1 − 0·0 = 1.
        return (Bx - Ax) * (Cy - Ay) - (Cx - Ax) * (By - Ay);
    }

    // 判断点A是否在线段BC上
    public static boolean isPointOnSegment(double Ax, double Ay, double Bx, double By, double Cx, double Cy) {
        final double epsilon = 1e-9;
        double crossProduct = crossProduct(Ax, Ay, Bx, By, Cx, Cy);

        // A near-zero cross product puts A on the line through B and C. The sign checks then keep
        // A between B and C on each axis, endpoints included.
        if (Math.abs(crossProduct) < epsilon) {
            if ((Ax - Bx) * (Ax - Cx) <= 0 && (Ay - By) * (Ay - Cy) <= 0) {
                return true;
            }
        }

        return false;
    }

    // 判断线段AB和线段CD是否相交
    public static boolean segmentsIntersect(double Ax, double Ay, double Bx, double By, double Cx, double Cy, double Dx, double Dy) {
        // This is the cross product of the two direction vectors, and it is zero only when they
        // are parallel.
        double denominator = (Bx - Ax) * (Dy - Cy) - (By - Ay) * (Dx - Cx);

        if (denominator == 0) {
            // 线段平行或重合
            return false;
        }

        // t locates the crossing along AB and u along CD, each between 0 and 1 inside its segment.
        // For AB (0,0)-(2,2) and CD (0,2)-(2,0): the denominator is −8, t = −4/−8 = 0.5 and u =
        // 0.5, so they meet at (1,1).
        double t = ((Ay - Cy) * (Dx - Cx) - (Ax - Cx) * (Dy - Cy)) / denominator;
        double u = ((Ay - Cy) * (Bx - Ax) - (Ax - Cx) * (By - Ay)) / denominator;

        if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
            // 线段相交
            return true;
        } else {
            // 线段不相交
            return false;
        }
    }

    public void addPolygon(BaseMapFragment mapFragment) {

        // Holds one entry per city code; areas that share a code are merged into one polygon.
        Map<String, Poly> polygonMap = new Hashtable<>();

        for (final ServiceArea serviceArea : cityCarpoolAreas) {

            if (polygonMap.containsKey(serviceArea.getCityCode())) {

                Poly polyBefore = polygonMap.get(serviceArea.getCityCode());
                PolyDefault polyNext = new PolyDefault();
                polyNext.setPoints(serviceArea.getLatLngs());
                // Each further area with the same code is unioned into the polygon built so far.
                Poly polyAfter = polyBefore.union(polyNext);
                polygonMap.put(serviceArea.getCityCode(), polyAfter);

            } else {

                PolyDefault polyNext = new PolyDefault();
                polyNext.setPoints(serviceArea.getLatLngs());
                polygonMap.put(serviceArea.getCityCode(), polyNext);
            }
        }

        // Hashtable iteration order is unspecified, so the cities are drawn in no set order.
        Iterator<Map.Entry<String, Poly>> entries = polygonMap.entrySet().iterator();

        // 把city集合画在地图上
        while (entries.hasNext()) {

            Map.Entry<String, Poly> entry = entries.next();

            PolyDefault polygon = (PolyDefault) entry.getValue();
            // Each merged outline is converted to a map point list and drawn once per city.
            mapFragment.addPolygonToMap(Point2D.fromList(polygon.getPoints()));
        }
    }

    /**
     * Receives the filtered results from searchPlaceByKey, which may be an empty list.
     */
    public interface PlaceSearchResultListener {
        void onReturn(List<PlaceInfo> placeInfoList);
    }
}
