/*
 * Holds the carpool TravelOrder being built and registers a fixed series of step entries with the
 * inherited process manager. Setting or clearing the departure and destination fills or blanks the
 * matching order fields, and clearing also marks related steps unfinished. checkOrderParams then
 * validates departure, destination and passenger count before the order is used.
 */
package com.bellevik.passenger.moudle.city_carpool;

import com.bellevik.passenger.manager.ProcessEntity;
import com.bellevik.passenger.manager.ProcessManager;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;

public class CityCarpoolManager extends ProcessManager {

    /**
     * Starts as a carpool order with source 1; the constructor sets both values.
     */
    private TravelOrder travelOrder = new TravelOrder();

    public TravelOrder getTravelOrder() {
        return travelOrder;
    }

    /**
     * Replaces the order instead of clearing its fields, so a reference taken earlier from
     * getTravelOrder keeps the old data; source and carpool flag are set again so the new order
     * matches the constructor's.
     */
    public void restTravelOrder() {
        travelOrder = new TravelOrder();
        travelOrder.setSource(1);
        travelOrder.setIsCarpool(true);
    }

    public static final int INIT_STEP = 0;
    public static final int FROM_ADDRESS_SELECTED_STEP = 1;
    public static final int TO_ADDRESS_SELECTED_STEP = 2;
    public static final int PLAINTIME_SELECTED_STEP = 3;
    public static final int NUMBER_OF_PASSENGER_SELECTED_STEP = 4;
    public static final int CALCULATE_PRICE_STEP = 5;
    public static final int CREATE_TRAVEL_STEP = 6;

    public CityCarpoolManager() {
        travelOrder.setSource(1);
        travelOrder.setIsCarpool(true);
        createProcessManager();
    }

    /**
     * Steps are added in numeric order, with INIT_STEP typed as start and CALCULATE_PRICE_STEP as
     * end; CREATE_TRAVEL_STEP is added after the end entry.
     */
    private void createProcessManager() {
        ProcessEntity entity0 = new ProcessEntity(INIT_STEP, ProcessEntity.START_TYPE);
        ProcessEntity entity1 = new ProcessEntity(FROM_ADDRESS_SELECTED_STEP);
        ProcessEntity entity2 = new ProcessEntity(TO_ADDRESS_SELECTED_STEP);
        ProcessEntity entity3 = new ProcessEntity(PLAINTIME_SELECTED_STEP);
        ProcessEntity entity4 = new ProcessEntity(NUMBER_OF_PASSENGER_SELECTED_STEP);
        ProcessEntity entity5 = new ProcessEntity(CALCULATE_PRICE_STEP, ProcessEntity.END_TYPE);
        this.add(entity0);
        this.add(entity1);
        this.add(entity2);
        this.add(entity3);
        this.add(entity4);
        this.add(entity5);

        ProcessEntity entity6 = new ProcessEntity(CREATE_TRAVEL_STEP);
        this.add(entity6);
    }

    /**
     * A null placeInfo clears every departure field, the service type id included, to empty text
     * or 0.0, ignores the other arguments and marks both the departure and planned-time steps
     * unfinished.
     */
    public void setTravelOrderFcParams(PlaceInfo placeInfo, String fcCode, String fcName, String serviceId) {
        if (placeInfo == null) {
            travelOrder.setFcCode("");
            travelOrder.setFcName("");
            travelOrder.setFromLocale("");
            travelOrder.setFromLocaleLat(0.0);
            travelOrder.setFromLocaleLng(0.0);
            travelOrder.setServiceTypeId("");
            this.unFinishProcessByName(FROM_ADDRESS_SELECTED_STEP);
            this.unFinishProcessByName(PLAINTIME_SELECTED_STEP);
        } else {
            travelOrder.setFcCode(fcCode);
            travelOrder.setFcName(fcName);
            travelOrder.setFromLocale(placeInfo.getName());
            travelOrder.setFromLocaleLat(placeInfo.getLat());
            travelOrder.setFromLocaleLng(placeInfo.getLng());
            travelOrder.setServiceTypeId(serviceId);
        }
    }

    /**
     * Same pattern for the destination, except that null marks only TO_ADDRESS_SELECTED_STEP
     * unfinished.
     */
    public void setTravelOrderTcParams(PlaceInfo placeInfo, String tcCode, String tcName) {
        if (placeInfo == null) {
            travelOrder.setTcCode("");
            travelOrder.setTcName("");
            travelOrder.setToLocale("");
            travelOrder.setToLocaleLat(0.0);
            travelOrder.setToLocaleLng(0.0);
            this.unFinishProcessByName(TO_ADDRESS_SELECTED_STEP);
        } else {
            travelOrder.setTcCode(tcCode);
            travelOrder.setTcName(tcName);
            travelOrder.setToLocale(placeInfo.getName());
            travelOrder.setToLocaleLat(placeInfo.getLat());
            travelOrder.setToLocaleLng(placeInfo.getLng());
        }
    }

    /**
     * Checks departure code, then destination code, then passenger count, and warns only about the
     * first one missing, so at most one toast appears; for example, both codes set with a zero
     * passenger count gives false.
     */
    public boolean checkOrderParams() {
        boolean checkResult = false;

        if (this.travelOrder == null) {
            checkResult = false;
        } else {
            if (StringUtil.isBlank(travelOrder.getFcCode())) {
                ToastyUtil.showWarning("请选择出发位置");
            } else if (StringUtil.isBlank(travelOrder.getTcCode())) {
                ToastyUtil.showWarning("请选择目的位置");
            } else if (travelOrder.getHasPassenger() <= 0) {
                ToastyUtil.showWarning("请选择目人数");
            } else {
                checkResult = true;
            }
        }

        return checkResult;
    }
}
