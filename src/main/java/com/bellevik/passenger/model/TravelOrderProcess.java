/*
 * Collects the choices made while building a travel order: route, origin and destination places
 * and cities, date, passenger count, carpool flag, coupon, fetched price and extra JSON data. Only
 * setRoute notifies the registered OnDataChangeInterface, and only when the route actually
 * changes; every other setter just stores its value.
 */
package com.bellevik.passenger.model;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.bellevik.passenger.route.Route;

import java.util.Calendar;

public class TravelOrderProcess {
    private Route route;
    private TravelOrderPrice travelOrderPrice;
    private PlaceInfo fcPlaceInfo;
    private PlaceInfo tcPlaceInfo;
    private CityInfo fcCityInfo;
    private CityInfo tcCityInfo;
    /**
     * Date and passenger count start unset as null and 0; carpool starts true.
     */
    private Calendar travelOrderDate = null;
    private int passengerCount = 0;
    /**
     * Holds extra JSON that nothing in this class reads or interprets.
     */
    private JSONObject carryData = null;
    private boolean carpool = true;
    private Coupon coupon;
    private OnDataChangeInterface onDataChangeInterface;

    /**
     * Register the listener before calling setRoute; a route set earlier fires no notification
     * later.
     */
    public void setOnDataChangeListener(OnDataChangeInterface dataChangeListener) {
        this.onDataChangeInterface = dataChangeListener;
    }

    public TravelOrderProcess() {
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {

        // Change is decided with Route.equals. Null to null, or one route to an equal route, is no
        // change; null to a route, a route to null, or one route to a different route is a change.
        boolean isChange = false;

        if (route == null) {
            if (this.route != null) {
                isChange = true;
            }
        } else {
            if (this.route == null || !this.route.equals(route)) {
                isChange = true;
            }
        }
        // The field is updated before the listener runs, so getRoute inside onDataChange already
        // returns the new route.
        this.route = route;

        if (onDataChangeInterface != null && isChange) {
            onDataChangeInterface.onDataChange();
        }
    }

    public TravelOrderPrice getTravelOrderPrice() {
        return travelOrderPrice;
    }

    public void setTravelOrderPrice(TravelOrderPrice travelOrderPrice) {
        this.travelOrderPrice = travelOrderPrice;
    }

    public PlaceInfo getFcPlaceInfo() {
        return fcPlaceInfo;
    }

    public void setFcPlaceInfo(PlaceInfo fcPlaceInfo) {
        this.fcPlaceInfo = fcPlaceInfo;
    }

    public PlaceInfo getTcPlaceInfo() {
        return tcPlaceInfo;
    }

    public void setTcPlaceInfo(PlaceInfo tcPlaceInfo) {
        this.tcPlaceInfo = tcPlaceInfo;
    }

    public CityInfo getFcCityInfo() {
        return fcCityInfo;
    }

    public void setFcCityInfo(CityInfo fcCityInfo) {
        this.fcCityInfo = fcCityInfo;
    }

    public CityInfo getTcCityInfo() {
        return tcCityInfo;
    }

    public void setTcCityInfo(CityInfo tcCityInfo) {
        this.tcCityInfo = tcCityInfo;
    }

    public Calendar getTravelOrderDate() {
        return travelOrderDate;
    }

    public void setTravelOrderDate(Calendar travelOrderDate) {
        this.travelOrderDate = travelOrderDate;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public JSONObject getCarryData() {
        return carryData;
    }

    public void setCarryData(JSONObject carryData) {
        this.carryData = carryData;
    }

    public boolean isCarpool() {
        return carpool;
    }

    public void setCarpool(boolean carpool) {
        this.carpool = carpool;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    /**
     * Called after setRoute changes the route, at most once per call.
     */
    public interface OnDataChangeInterface {
        void onDataChange();
    }

}
