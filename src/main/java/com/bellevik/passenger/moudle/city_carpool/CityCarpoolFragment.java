/*
 * Runs the in-city carpool ordering screen. A map pin's position is reverse-geocoded into the
 * pickup address, and further panels collect the destination, planned time and passenger count,
 * then show a price quote and publish the order. A CityCarpoolManager drives an ordered series of
 * steps and calls back into this fragment: doProgress opens the picker or request for a step,
 * unExecute labels the action button for an unfinished step, and allExecuted offers publishing.
 * Each picker writes into the manager's shared travel order, finishes its own step and then
 * re-runs the price step, so the quote follows every edit. onCreateView relies on the map fragment
 * built in onCreate, so the two must run in that order.
 */
package com.bellevik.passenger.moudle.city_carpool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.TransferParameter;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.manager.ProcessEntity;
import com.bellevik.passenger.manager.ProcessManagerInterface;
import com.bellevik.passenger.moudle.city_carpool.address.CityCarpoolAddressSearchDialog;
import com.bellevik.passenger.moudle.city_carpool.address.service.CityCarpoolAddressService;
import com.bellevik.passenger.moudle.city_carpool.price.CityCarpoolPriceService;
import com.bellevik.passenger.moudle.city_carpool.service_time.CityCarpoolServiceTimeService;
import com.bellevik.passenger.moudle.city_carpool.view.PassengerDialogPicker;
import com.bellevik.passenger.moudle.city_carpool.view.ViewAddressAndDateAndNumberOfPassenger;
import com.bellevik.passenger.moudle.city_carpool.view.ViewCityCarpoolAction;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.model.ServiceTimeDefineRecord;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amap.CFRegeocodeListener;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.alert.AlertViewUitl;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;
import com.jalvivik.aframework.widget.date_picker.DatePicker;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;
import com.jaredrummler.android.util.HtmlBuilder;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityCarpoolFragment extends BaseFragment implements CFLocation.LocationChangeListener, CFRegeocodeListener, ProcessManagerInterface {
    //主布局
    View rootView;
    //地图
    private BaseMapFragment baseMapFragment;
    //地图中心点
    private View makerContainer;
    //用户位置
    private ImageButton locationBtn;
    //当前是否用户位置
    private boolean isFirstLocation = true;
    //地址转义进度
    private ProgressBar markProgress;


    /**
     * True from onRegeocodeStart until stopLocation. Only while it is true does a geocode result
     * fill the pickup address. A manual pickup choice clears it, so a late geocode result cannot
     * overwrite what the user picked.
     */
    private boolean isLocation = false;

    /**
     * Created in onCreateView and handed to both panels, so the panels, the pickers and this
     * fragment all read and write the same travel order through it.
     */
    CityCarpoolManager manager;


    //地址选择日期人数等
    ViewAddressAndDateAndNumberOfPassenger viewAddressAndDateAndNumberOfPassenger;
    //下单操作面板
    ViewCityCarpoolAction viewCityCarpoolAction;
    //人数组件
    private PassengerDialogPicker passengerDialogPicker;


    private TextView markTime;

    /**
     * Label on the map pin: a pickup prompt when the pin lies inside a service area, otherwise a
     * styled out-of-area notice.
     */
    private TextView markTips;

    /**
     * Builds the map fragment once per fragment instance and attaches it to the R.id.map
     * container. When the map has loaded, the user-position marker is drawn at the last known fix;
     * if there is no fix yet, the marker waits for the first onLocationChange.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransferParamListener();
        //地图组件
        baseMapFragment = BaseMapFragment.newInstance(getContext());
        baseMapFragment.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
                if (latLng != null) {
                    int rotateAngle = CFLocation.getInstance().getLastKnownRotateAngle();
                    // The marker angle is shifted back by 45 and wrapped into 0..359. For example,
                    // 90 becomes 45 and 30 becomes 30 - 45 + 360 = 345. onLocationChange and
                    // onRotateAngleChange apply the same shift.
                    if (rotateAngle >= 45) {
                        rotateAngle = rotateAngle - 45;
                    } else {
                        rotateAngle = rotateAngle - 45 + 360;
                    }
                    baseMapFragment.createLocationMarker(latLng,
                            R.drawable.map_point_location_regular_pic,
                            R.drawable.map_point_location_regular_bg, rotateAngle);
                }
            }
        });
        // Replace rather than add, so the R.id.map container holds only this one map fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.map, baseMapFragment, "base_map_fragment").commit();
    }

    /**
     * Removes this fragment from the location singleton it joined in onCreateView, so location
     * updates stop reaching a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        //移除定位监听
        CFLocation.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_city_carpool, null);
        //地图控件
        makerContainer = inflater.inflate(R.layout.marker, null);
        //定位按钮
        locationBtn = (ImageButton) makerContainer.findViewById(R.id.location);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFastDoubleClick drops rapid repeat taps, so the camera is not sent back to the
                // user's position twice in a row.
                if (!CommonUtils.isFastDoubleClick()) {
                    baseMapFragment.goBackLocation();
                }
            }
        });

        markProgress = makerContainer.findViewById(R.id.mark_progress);
        markTime = makerContainer.findViewById(R.id.mark_time);

        markTips = makerContainer.findViewById(R.id.markTips);
        markTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        View markerView = makerContainer.findViewById(R.id.markImg);
        // The map moves this view as its centre pin. With the geocode listener set next, the map
        // reports the start and end of each address lookup to onRegeocodeStart and
        // onRegeocodeFinish.
        baseMapFragment.createMarker(makerContainer, markerView);
        baseMapFragment.setRegeocodeListener(CityCarpoolFragment.this);

        CFLocation.getInstance().addListener(this);

        // On the first call the manager and panels do not exist yet, so the null checks in
        // onRegeocodeStart skip them. The call then only raises isLocation and shows the spinner,
        // which lets the first geocode result be accepted.
        onRegeocodeStart();

        //处理业务
        manager = new CityCarpoolManager();
        manager.setProcessManagerListener(this);
        viewAddressAndDateAndNumberOfPassenger = (ViewAddressAndDateAndNumberOfPassenger) rootView.findViewById(R.id.viewAddressAndDateAndNumberOfPassenger);
        viewAddressAndDateAndNumberOfPassenger.setManager(manager);
        viewCityCarpoolAction = (ViewCityCarpoolAction) rootView.findViewById(R.id.viewCityCarpoolAction);
        viewCityCarpoolAction.setManager(manager);
        // start() comes last, after both panels hold the manager, because the manager's callbacks
        // (doProgress, unExecute) touch viewCityCarpoolAction.
        manager.start();

        return rootView;
    }


    /**
     * Clears the order, restarts the step sequence, then resets the map and every panel. It runs
     * after a successful publish and when an INIT_MSG parameter arrives. The map is sent back to
     * the user only once the first fix has been handled, that is when isFirstLocation is false.
     */
    private void doResetView() {
        manager.restTravelOrder();

        manager.reset();
        manager.start();
        //重置地图
        if (!isFirstLocation) {
            baseMapFragment.goBackLocation();
        }
        if (viewAddressAndDateAndNumberOfPassenger != null) viewAddressAndDateAndNumberOfPassenger.resetView();
        if (viewCityCarpoolAction != null) viewCityCarpoolAction.restView();
        if (passengerDialogPicker != null) passengerDialogPicker.reset();

    }

    /**
     * Ends the geocode-pending state: the flag is cleared, the action button is enabled with empty
     * text and the pin spinner is hidden.
     */
    private void stopLocation(){
        isLocation = false;
        if (viewCityCarpoolAction != null) viewCityCarpoolAction.setAction(true, "");
        markProgress.setVisibility(View.GONE);
    }

    /**
     * If a pickup city code is already set, the search dialog is scoped to that service area's
     * city, name and service id. Otherwise all three are passed as null. The map's last geocoded
     * address is also passed to the dialog.
     */
    public void openFromAddressSearch() {
        String cityCode = null, cityName = null, serviceId = null;
        if (!StringUtil.isBlank(manager.getTravelOrder().getFcCode())) {
            cityName = manager.getTravelOrder().getFcName();
            serviceId = manager.getTravelOrder().getServiceTypeId();
            cityCode = CityCarpoolAddressService.getInstance().getServiceAreaById(manager.getTravelOrder().getServiceTypeId()).getCityCode();
        }
        CityCarpoolAddressSearchDialog addressSearchDialog = new CityCarpoolAddressSearchDialog("fromAddress", cityCode, cityName, serviceId, baseMapFragment.getLastAddress());
        addressSearchDialog.setCityCarpoolAddressSelectListener(new CityCarpoolAddressSearchDialog.CityCarpoolAddressSelectInterface() {
            @Override
            public void onSelectComplete(PlaceInfo placeInfo, String cityCode, String cityName, String serviceId) {
                // A pending geocode is stopped first, so its result cannot replace the place the
                // user just chose.
                if (isLocation) {
                    stopLocation();
                }
                baseMapFragment.changeCamera(new LatLng(placeInfo.getLat(), placeInfo.getLng()), 17);
                viewAddressAndDateAndNumberOfPassenger.setFromAddress(placeInfo, cityCode, cityName, serviceId);
                // Marks the pickup step done, then re-runs the price step so the quote reflects
                // the new origin.
                manager.finishProcessByName(CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP);
                manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
            }
        });
        addressSearchDialog.show("fromAddress");
    }

    public void openToAddressSearch() {
        // A destination can only be searched once the pickup has both a city code and a name.
        // Otherwise the user gets a "choose departure first" warning and no dialog opens.
        if (!StringUtil.isBlank(manager.getTravelOrder().getFcCode()) && !StringUtil.isBlank(manager.getTravelOrder().getFcName())) {
            CityCarpoolAddressSearchDialog addressSearchDialog = new CityCarpoolAddressSearchDialog("toAddress", CityCarpoolAddressService.getInstance().getServiceAreaById(manager.getTravelOrder().getServiceTypeId()).getCityCode(), manager.getTravelOrder().getFcName(), manager.getTravelOrder().getServiceTypeId(), null);
            addressSearchDialog.setCityCarpoolAddressSelectListener(new CityCarpoolAddressSearchDialog.CityCarpoolAddressSelectInterface() {
                @Override
                    public void onSelectComplete(PlaceInfo placeInfo, String cityCode, String cityName, String serviceId) {
                    viewAddressAndDateAndNumberOfPassenger.setToAddress(placeInfo, cityCode, cityName);
                    manager.finishProcessByName(CityCarpoolManager.TO_ADDRESS_SELECTED_STEP);
                    manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                    // After a destination is chosen, MainFragment is told through the
                    // application's transferParam that order creation has started.
                    FragmentParam param = new FragmentParam(TransferParameter.START_CREATE_TRAVEL_ORDER);
                    MyApplication.instance().transferParam(MainFragment.class.getName(), param);
                }
            });
            addressSearchDialog.show("toAddress");
        } else {
            ToastyUtil.showWarning("请先选择出发地点");
        }
    }

    /**
     * Asks for the planned departure time. With no pickup city code, it only shows a warning.
     * Otherwise the service id is looked up from the pickup city code, and the date picker opens
     * only if that area has at least one service-time definition; an empty list gives a "service
     * not yet open here" warning.
     */
    public void openPlainTimeSelect() {
        if (StringUtil.isBlank(manager.getTravelOrder().getFcCode())) {
            ToastyUtil.showWarning("请先选择出发地址");
        } else {
            String serviceId = CityCarpoolAddressService.getInstance().getServiceIdByCityCode(manager.getTravelOrder().getFcCode());
            CityCarpoolServiceTimeService.getInstance().checkAreaHasServiceTimeDefine(serviceId).subscribe(new Consumer<List<ServiceTimeDefineRecord>>() {
                @Override
                public void accept(@NonNull List<ServiceTimeDefineRecord> defineRecords) throws Exception {
                    if (defineRecords.isEmpty()) {
                        ToastyUtil.showWarning("当前区域，还未开通服务");

                    } else {

                        DatePicker datePicker = new DatePicker();
                        datePicker.showDatePicker(getContext(), CityCarpoolServiceTimeService.getInstance().createDateOptions1Items(serviceId), new DatePicker.DateSelectInterface() {
                            @Override
                            public void onDateSelect(Calendar calendar) {

                                // A null calendar marks the order as unscheduled. planTime is
                                // written only when a date is actually chosen, formatted by
                                // DateFormatUtil.
                                boolean isScheduled = false;
                                if(calendar != null) {
                                    isScheduled = true;
                                    manager.getTravelOrder().setPlanTime(DateFormatUtil.toStr(calendar.getTime()));
                                    manager.getTravelOrder().setIsScheduled(true);
                                }else{
                                    manager.getTravelOrder().setIsScheduled(false);
                                }

                                if (viewAddressAndDateAndNumberOfPassenger != null)
                                    viewAddressAndDateAndNumberOfPassenger.setPlainTime(calendar, false);

                                if (viewCityCarpoolAction != null) {
                                    // The service-time rules return a JSON object whose int
                                    // "rideModel" and string "msg" set the action panel's allowed
                                    // ride mode and tip text for this area, schedule flag and
                                    // date.
                                    JSONObject canRideModel = CityCarpoolServiceTimeService.getInstance().analysisServiceCanRideModel(serviceId, isScheduled, calendar);
                                    viewCityCarpoolAction.setCanRideModel(canRideModel.getIntValue("rideModel"));
                                    viewCityCarpoolAction.setTipsStr(canRideModel.getString("msg"));
                                }

                                manager.finishProcessByName(CityCarpoolManager.PLAINTIME_SELECTED_STEP);
                                manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                            }
                        });
                    }
                }
            });
        }
    }

    public void openNumberOfPassengerAndCarrySelect() {
        // The picker is created once and then reused, so its OK listener is registered only one
        // time. Later calls just show it again.
        if (passengerDialogPicker == null) {
            passengerDialogPicker = new PassengerDialogPicker(getContext());
            passengerDialogPicker.setOnOkClickListener(new PassengerDialogPicker.OkClickListener() {
                @Override
                public void onOkClick(JSONObject data) {
                    int number = data.getIntValue("hasPassenger");
                    viewAddressAndDateAndNumberOfPassenger.setNumberOfPassengerAndCarry(number, data);
                    // The panel switches to the action view only when the passenger-count step is
                    // the one currently pending.
                    if (manager.getUnFinishedProcess() != null && manager.getUnFinishedProcess().getProcessName() == CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP) {
                        viewCityCarpoolAction.showActiveView(ViewCityCarpoolAction.SHOW_ACTION_PANEL);
                    }
                    manager.getTravelOrder().setHasPassenger(number);
                    // "hasPassenger" is removed only after the view has read it and the count has
                    // been stored, so carryInfo serializes just the remaining carry entries.
                    data.remove("hasPassenger");
                    manager.getTravelOrder().setCarryInfo(data.toJSONString());
                    manager.finishProcessByName(CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP);
                    manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                }
            });
        }
        passengerDialogPicker.showPicker();
    }

    /**
     * Requests a quote only when no step is pending, or when the first pending step is the price
     * step or a later one. While an earlier step such as the destination is still open, nothing
     * happens. If the order parameters fail the manager's check, the price step is marked
     * unfinished and the failed panel is shown without any request.
     */
    private void calculatePrice() {

        if (manager.getUnFinishedProcess() == null || manager.getUnFinishedProcess().getProcessName() >= CityCarpoolManager.CALCULATE_PRICE_STEP) {
            if (!manager.checkOrderParams()) {
                manager.unFinishProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                viewCityCarpoolAction.showActiveView(ViewCityCarpoolAction.SHOW_PRICE_LOAD_FAILED);
            } else {
                viewCityCarpoolAction.showActiveView(ViewCityCarpoolAction.SHOW_PRICE_LOADING);
                // The loading panel is shown while the request is pending. The success panel
                // follows on success and the failed panel on failure, with step 5 marked
                // unfinished so it can run again.
                CityCarpoolPriceService.getInstance().calculatePrice(manager.getTravelOrder()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        if (!aBoolean) {
                            manager.unFinishProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                            viewCityCarpoolAction.showActiveView(ViewCityCarpoolAction.SHOW_PRICE_LOAD_FAILED);
                        } else {
                            manager.finishProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                            viewCityCarpoolAction.showActiveView(ViewCityCarpoolAction.SHOW_PRICE_LOAD_SUCCESS);
                        }
                        // The price display is refreshed after both success and failure.
                        viewCityCarpoolAction.setPrice();
                    }
                });
            }
        }

    }


    /**
     * Publishes the order only when the manager's parameter check passes; otherwise it returns
     * silently. The whole travel order is sent as JSON under "travelOrder", behind a blocking
     * loading dialog.
     */
    private void publishTravelOrder() {
        if (manager.checkOrderParams()) {
            LoadingDialog.getInstance().showLoading("正在提交数据...");
            Map<String, String> params = new HashMap<>();
            params.put("travelOrder", JSON.toJSONString(manager.getTravelOrder()));
            RequestUtilV2.request(UrlMapping.PUBLISH_TRAVEL_ORDER(), params, false, true, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    // The loading dialog is hidden before any branch, so it closes on success, on
                    // bizCode 23 and on any other error.
                    LoadingDialog.getInstance().hideLoading();
                    if (entity.isSuccess()) {
                        // On success the form is reset first, then MainFragment is told to start
                        // the trip, using the order id parsed from the response's "travelOrder"
                        // object.
                        doResetView();
                        FragmentParam param = new FragmentParam(TransferParameter.START_QCPC_TRAVEL);
                        param.put("travelOrderId", entity.pareToObject("travelOrder", TravelOrder.class).getId());
                        getBaseApplication().transferParam(MainFragment.class.getName(), param);
                    } else if (entity.getBizCode() == 23) {
                        String minStr = "" + entity.getData();
                        if (!StringUtil.isBlank(minStr)) {
                            AlertViewUitl.showAlertView("行程提示", "你" + minStr + "分钟内还有未完成的行程,请先完成或取消（是否跳转到行程页面?）", "取消", "跳转", new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position 0 opens the trip web page: the domain URL plus the
                                    // URL of the "travel" menu entry, tagged "order", sent to
                                    // MainFragment.
                                    if (position == 0) {
                                        //跳转到行程页面
                                        FragmentParam param = new FragmentParam(TransferParameter.JUMP_WEB);
                                        param.put("url", BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("travel").getUrl());
                                        param.put("tag", "order");
                                        getBaseApplication().transferParam(MainFragment.class.getName(), param);
                                    }
                                }
                            });
                        }

                    } else {
                        // Any other failure shows the server's message as a warning toast.
                        ToastyUtil.showWarning(entity.getMsg());
                    }
                }
            });
        }
    }


    /**
     * The first fix turns on geocoding, geocodes that point, zooms the camera to level 17 and
     * creates the rotated position marker. Later fixes only move the marker and leave the camera
     * where the user put it.
     */
    @Override
    public void onLocationChange(LatLng latLng, int rotateAngle) {
        if (isFirstLocation) {
            isFirstLocation = false;
            baseMapFragment.setNeedRegeocode(true);
            baseMapFragment.regeocodeQuery(latLng);
            baseMapFragment.changeCamera(latLng, 17);
            if (rotateAngle >= 45) {
                rotateAngle = rotateAngle - 45;
            } else {
                rotateAngle = rotateAngle - 45 + 360;
            }
            baseMapFragment.createLocationMarker(latLng,
                    R.drawable.map_point_location_regular_pic,
                    R.drawable.map_point_location_regular_bg, rotateAngle);

        } else {
            baseMapFragment.updateLocaitonMarkerNoChangeCamera(latLng);
        }
    }

    /**
     * Heading changes reuse the 45-degree shift, e.g. 0 becomes 315, and rotate the existing
     * marker.
     */
    @Override
    public void onRotateAngleChange(int rotateAngle) {
        if (rotateAngle >= 45) {
            rotateAngle = rotateAngle - 45;
        } else {
            rotateAngle = rotateAngle - 45 + 360;
        }
        baseMapFragment.updateLocaitonMarker(rotateAngle);
    }

    @Override
    public void onCityChange(Address address) {

    }

    /**
     * Called whenever the pin starts being geocoded. The order's four pickup fields are cleared so
     * a stale origin cannot be priced or published, and the button is disabled while the spinner
     * shows.
     */
    @Override
    public void onRegeocodeStart() {
        isLocation = true;
        if (viewAddressAndDateAndNumberOfPassenger != null)
            viewAddressAndDateAndNumberOfPassenger.showLoactionText("正在获取上车地点...");
        if (manager != null) manager.setTravelOrderFcParams(null, null, null, null);
        // After the clearing, whose unfinished step 1 enables the button again.
        if (viewCityCarpoolAction != null) viewCityCarpoolAction.setAction(false, "");
        markProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the fragment's visibility on to the map fragment as its user-visible hint.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (baseMapFragment != null) baseMapFragment.setUserVisibleHint(!hidden);


    }

    /**
     * Acts only while isLocation is true; after a manual pickup choice the result is ignored. A
     * null address skips the service-area check but still ends the pending state.
     */
    @Override
    public void onRegeocodeFinish(final RegeocodeAddress regeocodeAddress, final String place, final LatLng latLng) {

        //地点选择时，不监听转义地址
        if (isLocation) {
            if (regeocodeAddress != null) {
                // The service-area check is asynchronous. Inside an area, the pickup is filled
                // from the geocoded place, its district, and the area name and service id found by
                // adcode, and the pickup step is finished. Outside, both pickup and destination
                // are cleared. Either way the price step is re-run.
                CityCarpoolAddressService.getInstance().checkLocaleInServiceArea(latLng, regeocodeAddress.getAdCode()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            PlaceInfo placeInfo = new PlaceInfo();
                            placeInfo.setLat(latLng.latitude);
                            placeInfo.setLng(latLng.longitude);
                            placeInfo.setName(place);
                            placeInfo.setDistrict(regeocodeAddress.getDistrict());
                            viewAddressAndDateAndNumberOfPassenger.setFromAddress(placeInfo, regeocodeAddress.getAdCode(), CityCarpoolAddressService.getInstance().getServiceAreaByCityCode(regeocodeAddress.getAdCode()).getName(), CityCarpoolAddressService.getInstance().getServiceIdByCityCode(regeocodeAddress.getAdCode()));
                            markTips.setText("在这里上车");
                            manager.finishProcessByName(CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP);
                        } else {

                            HtmlBuilder pcHtml = new HtmlBuilder();
                            pcHtml.font().text("不在服务区域");
                            markTips.setText(pcHtml.build());
                            viewAddressAndDateAndNumberOfPassenger.setFromAddress(null, null, null, null);
                            viewAddressAndDateAndNumberOfPassenger.setToAddress(null, null, null);
                        }
                        manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                    }
                });
            }
            // stopLocation runs right after subscribing, not inside the consumer, so the pending
            // state ends whatever the area check returns.
            stopLocation();
        }
    }



    /**
     * Sends the manager's current step to its handler. The init step has no user action, so it is
     * finished at once; every other step opens its picker or makes its request.
     */
    @Override
    public void doProgress(ProcessEntity processEntity) {
        //开始处理
        switch (processEntity.getProcessName()) {
            case CityCarpoolManager.INIT_STEP:
                //初始流程直接完成
                manager.finishProcessByName(CityCarpoolManager.INIT_STEP);
                break;
            case CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP:
                openFromAddressSearch();
                break;
            case CityCarpoolManager.TO_ADDRESS_SELECTED_STEP:
                openToAddressSearch();
                break;
            case CityCarpoolManager.PLAINTIME_SELECTED_STEP:
                openPlainTimeSelect();
                break;
            case CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP:
                openNumberOfPassengerAndCarrySelect();
                break;
            case CityCarpoolManager.CALCULATE_PRICE_STEP:
                calculatePrice();
                break;
            case CityCarpoolManager.CREATE_TRAVEL_STEP:
                publishTravelOrder();
        }
    }

    /**
     * Runs for a step that is still unfinished and sets the action button's enabled flag and hint.
     * The init step keeps the button disabled. The time and passenger steps also start themselves
     * at once through doOneProcess, so their pickers open without a tap, while the address steps
     * only change the label.
     */
    @Override
    public void unExecute(ProcessEntity processEntity) {
        switch (processEntity.getProcessName()) {
            case CityCarpoolManager.INIT_STEP:
                //定位
                viewCityCarpoolAction.setAction(false, "请完善出行地址");
                break;
            case CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP:
            case CityCarpoolManager.TO_ADDRESS_SELECTED_STEP:
                viewCityCarpoolAction.setAction(true, "请完善出行地址");
                break;
            case CityCarpoolManager.PLAINTIME_SELECTED_STEP:
                viewCityCarpoolAction.setAction(true, "请设置出行时间");
                manager.doOneProcess(processEntity);
                break;
            case CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP:
                viewCityCarpoolAction.setAction(true, "请设置乘客人数");
                manager.doOneProcess(processEntity);
                break;
            case CityCarpoolManager.CALCULATE_PRICE_STEP:
                viewCityCarpoolAction.setAction(true, "计算行程价格");
                break;
        }
    }

    /**
     * Once every step is done, the button is enabled and labelled to confirm publishing.
     */
    @Override
    public void allExecuted() {
        viewCityCarpoolAction.setAction(true, "确认发布");
    }

    /**
     * After the base class has handled the parameter, only INIT_MSG is acted on here, by resetting
     * the whole form. Other types and a null parameter are ignored.
     */
    @Override
    public void onTransferParam(FragmentParam param) {
        super.onTransferParam(param);
        if (param != null) {
            switch (param.getType()) {
                case TransferParameter.INIT_MSG:
                    doResetView();
                    break;
            }
        }
    }
}
