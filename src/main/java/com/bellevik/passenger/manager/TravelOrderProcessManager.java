/*
 * Builds a fixed six-step booking sequence on top of ProcessManager and turns the gathered trip
 * data into a TravelOrder for a price request. The caller supplies a TravelOrderProcess holding
 * cities, places, route, date, passengers, carry options and coupon. createTravelOrder validates
 * that data and copies it into one reused TravelOrder. calculatePrice runs only after the step
 * rescan has marked all steps executed. It sends the order as JSON to TravelOrderPrice, stores the
 * returned price on the TravelOrderProcess and passes it to the OnProcessManagerInterface
 * listener.
 */
package com.bellevik.passenger.manager;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.model.TravelOrderPrice;
import com.bellevik.passenger.model.TravelOrderProcess;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.jalvivik.aframework.model.OrderSourceType;
import com.jalvivik.aframework.util.ToastUtil;

public class TravelOrderProcessManager extends ProcessManager{
    public static final int INIT_STEP=0;
    public static final int FROM_LOCATION_SELECTED_STEP=1;
    public static final int TO_LOCATION_SELECTED_STEP=2;
    public static final int TIME_SELECTED_STEP=3;
    public static final int HAS_PASSENGER_SELECTED_STEP=4;
    public static final int CREATE_TRAVEL_STEP=5;
    private OnProcessManagerInterface processManagerInterface=null;
    private Context mContext=null;
    private TravelOrderProcess travelOrderProcess=null;
    private TravelOrder mTravelOrder=null;

    public void setOnProcessManagerListener(OnProcessManagerInterface processManagerListener) {
        this.processManagerInterface = processManagerListener;
    }

    public TravelOrderProcessManager() {
        super();
        createProcessManager();
    }

    public TravelOrderProcessManager(Context context) {
        super();
        this.mContext=context;
        createProcessManager();
    }

    public TravelOrderProcessManager(TravelOrderProcess process, Context context) {
        super();
        setTravelOrderProcess(process);
        this.mContext = context;
        createProcessManager();
    }

    /**
     * Adds the steps in list order from INIT_STEP (start type) through HAS_PASSENGER_SELECTED_STEP
     * (end type), then CREATE_TRAVEL_STEP after the end step. The base rescan stops at the end
     * step, so CREATE_TRAVEL_STEP's executed flag has no effect on allExecuted.
     */
    private void createProcessManager(){
        ProcessEntity fromPlaceProcess=new ProcessEntity(INIT_STEP, ProcessEntity.START_TYPE);
        ProcessEntity toPlaceProcess=new ProcessEntity(FROM_LOCATION_SELECTED_STEP);
        ProcessEntity toTimeProcess=new ProcessEntity(TO_LOCATION_SELECTED_STEP);
        ProcessEntity passengerProcess=new ProcessEntity(TIME_SELECTED_STEP);
        ProcessEntity completeTravelOrderProcess=new ProcessEntity(HAS_PASSENGER_SELECTED_STEP, ProcessEntity.END_TYPE);

        super.add(fromPlaceProcess);
        super.add(toPlaceProcess);
        super.add(toTimeProcess);
        super.add(passengerProcess);
        super.add(completeTravelOrderProcess);

        ProcessEntity createTravelOrderProcess=new ProcessEntity(CREATE_TRAVEL_STEP);
        super.add(createTravelOrderProcess);
    }

    public TravelOrderProcess getTravelOrderProcess() {
        return travelOrderProcess;
    }

    /**
     * Each call starts a new empty TravelOrder, so fields set by earlier createTravelOrder calls
     * do not carry over to the new process. Without this call mTravelOrder stays null, but
     * createTravelOrder then returns null first, because checkParams fails on a null process.
     */
    public void setTravelOrderProcess(TravelOrderProcess travelOrderProcess) {
        this.mTravelOrder=new TravelOrder();
        this.travelOrderProcess = travelOrderProcess;
    }

    /**
     * Returns null when validation fails. Otherwise it fills and returns the same TravelOrder
     * object on each call, overwriting its fields from the current TravelOrderProcess.
     */
    public TravelOrder createTravelOrder(){
        if (!checkParams()){
            return null;
        }

        mTravelOrder.setFcCode(travelOrderProcess.getFcCityInfo().getCityCode());
        mTravelOrder.setFromLocale(travelOrderProcess.getFcPlaceInfo().getName());
        mTravelOrder.setFromLocaleLat(travelOrderProcess.getFcPlaceInfo().getLat());
        mTravelOrder.setFromLocaleLng(travelOrderProcess.getFcPlaceInfo().getLng());
        mTravelOrder.setTcCode(travelOrderProcess.getTcCityInfo().getCityCode());
        mTravelOrder.setToLocale(travelOrderProcess.getTcPlaceInfo().getName());
        mTravelOrder.setToLocaleLat(travelOrderProcess.getTcPlaceInfo().getLat());
        mTravelOrder.setToLocaleLng(travelOrderProcess.getTcPlaceInfo().getLng());
        mTravelOrder.setRouteId(travelOrderProcess.getRoute().getOid());
        // A set date makes the order scheduled with a plan time formatted by DateFormatUtil; no
        // date marks it unscheduled.
        if (travelOrderProcess.getTravelOrderDate()!=null){
            mTravelOrder.setPlanTime(DateFormatUtil.toStr(travelOrderProcess.getTravelOrderDate().getTime()));
            mTravelOrder.setIsScheduled(true);
        }else{
            mTravelOrder.setIsScheduled(false);
        }
        mTravelOrder.setHasPassenger(travelOrderProcess.getPassengerCount());
        mTravelOrder.setIsCarpool(travelOrderProcess.isCarpool());

        // Carry options are packed into a JSON string with boolean keys luggage, pet and kid, each
        // read from the same key of the carry data.
        JSONObject carryInfoObj=new JSONObject();
        carryInfoObj.put("luggage",travelOrderProcess.getCarryData().getBoolean("luggage"));
        carryInfoObj.put("pet",travelOrderProcess.getCarryData().getBoolean("pet"));
        carryInfoObj.put("kid",travelOrderProcess.getCarryData().getBoolean("kid"));
        mTravelOrder.setCarryInfo(carryInfoObj.toJSONString());

        // Without a coupon, the discount and coupon ids of an earlier call are cleared.
        if (travelOrderProcess.getCoupon()!=null){
            mTravelOrder.setDiscountPrice(travelOrderProcess.getCoupon().getDeduction().doubleValue());
            mTravelOrder.setCouponCodeIds(""+travelOrderProcess.getCoupon().getId());
        }else{
            mTravelOrder.setDiscountPrice(0);
            mTravelOrder.setCouponCodeIds(null);
        }

        mTravelOrder.setSource(OrderSourceType.FROM_APP);

        return mTravelOrder;
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast through mContext:
     * departure city, then destination city, then route, then a passenger count of zero. A null
     * TravelOrderProcess fails with no toast.
     */
    private boolean checkParams(){
        boolean isPass=false;
        if (travelOrderProcess!=null){
            if (travelOrderProcess.getFcCityInfo()==null){
                ToastUtil.show(mContext,"请选择出发城市！");
            }else if (travelOrderProcess.getTcCityInfo()==null){
                ToastUtil.show(mContext,"请选择目的城市！");
            }else if (travelOrderProcess.getRoute()==null){
                ToastUtil.show(mContext,"暂未开通当前城市线路");
            }else if (travelOrderProcess.getPassengerCount()==0){
                ToastUtil.show(mContext,"请选乘车人数！");
            }else{
                isPass=true;
            }
        }

        return isPass;
    }

    /**
     * Does nothing until all steps up to the end step are marked executed.
     */
    public void calculatePrice(){
        if (isAllProcessExecuted()){
            final TravelOrder travelOrder=createTravelOrder();

            // Invalid input clears the stored price, if there is an order process, and still reports
            // success as true, with a null price.
            if (travelOrder==null){
                if (getTravelOrderProcess()!=null){
                    getTravelOrderProcess().setTravelOrderPrice(null);
                }
                if (this.processManagerInterface!=null){
                    this.processManagerInterface.onCalculatePrice(null,true);
                }
            }else{
                // The price request body is the travel order serialized to JSON, and the result
                // arrives in doBack.
                TravelOrderPrice travelPrice=new TravelOrderPrice();
                travelPrice.getTravelPrice(mContext, JSON.toJSONString(travelOrder),
                        new TravelOrderPrice.OnCalculateComplete() {
                    @Override
                    public void doBack(TravelOrderPrice price) {
                        getTravelOrderProcess().setTravelOrderPrice(price);

                        // Success is true exactly when a non-null price came back; the price, null
                        // or not, has already been stored on the TravelOrderProcess.
                        boolean success=false;
                        if (price!=null){
                            success=true;
                        }

                        if (processManagerInterface !=null){
                            processManagerInterface.onCalculatePrice(price,success);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the outcome of calculatePrice as a price and a success flag.
     */
    public interface OnProcessManagerInterface {
        void onCalculatePrice(TravelOrderPrice price, boolean success);
    }
}
