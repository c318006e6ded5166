/*
 * Drives the intercity carpool booking screen: a child map fragment, a location panel and an
 * action panel move the user through a series of named steps held by a TravelOrderProcessManager.
 * The manager calls back doProgress to carry out a step, unExecute to prompt for a step, and
 * allExecuted once every step is finished, when the order is priced. Each user choice (start
 * point, destination, date, passenger data) is written into the manager's TravelOrderProcess and
 * then that step is finished by name. The first location fix starts an address lookup, and the
 * isLocation flag decides whether a lookup's result may fill in the start point. Submitting an
 * order reports a status through a listener; on success MainFragment is told to start the trip and
 * the steps restart from INIT.
 */
package com.bellevik.passenger.moudle.intercity_carpool;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.TransferParameter;
import com.bellevik.passenger.manager.ProcessEntity;
import com.bellevik.passenger.manager.ProcessManagerInterface;
import com.bellevik.passenger.manager.TravelOrderProcessManager;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.model.TravelOrderProcess;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.view.DateDialogPicker;
import com.bellevik.passenger.view.PassengerDialogPicker;
import com.bellevik.passenger.view.SfcActionView;
import com.bellevik.passenger.view.SfcLocationView;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amap.CFRegeocodeListener;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.widget.alert.AlertViewUitl;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;

import java.util.Calendar;

/**
 * Main map interface
 */
public class IntercityCarpoolFragment extends BaseFragment implements CFLocation.LocationChangeListener, CFRegeocodeListener,
        View.OnClickListener, ProcessManagerInterface {

    /**
     * Created in onCreate, before onCreateView, because onCreateView hands it the marker view and
     * registers the regeocode listener on it.
     */
    private BaseMapFragment baseMapFragment;

    /**
     * Stays true until the first location callback. That callback runs the address lookup and
     * zooms the camera; later callbacks only move the marker. resetPageView also reads it to
     * decide whether to move the camera back.
     */
    private boolean isFirstLocation = true;

    /**
     * Built on the first date step and reused afterwards, so doInitStep must check it for null
     * before hiding it.
     */
    private DateDialogPicker dateDialogPicker;

    private PassengerDialogPicker passengerDialogPicker;

    /**
     * Inflated marker layout holding the locate button, the progress spinner and the time text;
     * the map fragment draws it as the centre marker.
     */
    private View makerContainer;

    SfcActionView sfcActionView;

    SfcLocationView sfcLocationView;

    View view;

    /**
     * A fresh instance replaces it at every INIT step and is handed to the manager; the rest of
     * the class reads the order through processManager.getTravelOrderProcess().
     */
    private TravelOrderProcess travelOrderProcess;

    private ImageButton locationBtn;

    private TravelOrderProcessManager processManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTransferParamListener();

        // Must run before onCreateView, which passes processManager to both panel views.
        initManager();

        baseMapFragment = BaseMapFragment.newInstance(getContext());
        // Once the map has loaded, redraws the location marker from the last known fix, if there
        // is one, and adds the service polygons.
        baseMapFragment.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {

                LatLng location = CFLocation.getInstance().getLastKnownLatLng();
                if (location != null) {
                    // Shifts the heading back by 45 degrees and wraps it into 0..359, e.g. 90
                    // gives 45 and 30 gives 30-45+360 = 345. onLocationChange and
                    // onRotateAngleChange apply the same shift.
                    int rotateAngle = CFLocation.getInstance().getLastKnownRotateAngle();
                    if (rotateAngle >= 45) {
                        rotateAngle = rotateAngle - 45;
                    } else {
                        rotateAngle = rotateAngle - 45 + 360;
                    }
                    baseMapFragment.createLocationMarker(location, R.drawable.map_point_location_regular_pic,
                            R.drawable.map_point_location_regular_bg, rotateAngle);
                }
                AddressService.getInstance().addPolygon(baseMapFragment);
            }
        });

        // Puts the map into the R.id.map container under the tag "base_map_fragment".
        getChildFragmentManager().beginTransaction().replace(R.id.map, baseMapFragment, "base_map_fragment").commit();

    }

    private void initManager() {
        processManager = new TravelOrderProcessManager(getContext());
        processManager.setProcessManagerListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (baseMapFragment != null) {
            // Passes the hidden state to the child map as its visible hint, so the map tracks
            // whether this screen is shown.
            baseMapFragment.setUserVisibleHint(!hidden);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_scf_map, null);

        sfcLocationView = (SfcLocationView) view.findViewById(R.id.sfc_location_view);

        // Both panels need processManager, which initManager has already created in onCreate.
        sfcLocationView.init(this, processManager);

        sfcLocationView.setLocationSelectedListener(new SfcLocationView.OnLocationSelectedListener() {
            @Override
            public void locationSelected(CityInfo cityInfo, PlaceInfo placeInfo, int type) {
                travelLocationSelected(placeInfo, type);
            }
        });

        sfcActionView = (SfcActionView) view.findViewById(R.id.sfc_action_view);

        sfcActionView.init(this, processManager);

        makerContainer = inflater.inflate(R.layout.marker, null);
        locationBtn = (ImageButton) makerContainer.findViewById(R.id.location);
        locationBtn.setOnClickListener(this);

        markProgress = (ProgressBar) makerContainer.findViewById(R.id.mark_progress);
        markTime = (TextView) makerContainer.findViewById(R.id.mark_time);


        View markerView = makerContainer.findViewById(R.id.markImg);
        // The whole marker layout goes to the map, together with markImg, the view inside it.
        baseMapFragment.createMarker(makerContainer, markerView);
        baseMapFragment.setRegeocodeListener(this);
        // The CFLocation singleton keeps this listener until onDestroy removes it.
        CFLocation.getInstance().addListener(this);


        // The step callbacks use sfcLocationView and sfcActionView, so the panels are set up
        // before the manager starts.
        processManager.start();

        // After the steps start (which reset the texts and enable the button): show the locating
        // state and disable the action button until the first address lookup finishes.
        onRegeocodeStart();

        return view;
    }

    @Override
    public void onTransferParam(FragmentParam param) {
        super.onTransferParam(param);
        if (param != null) {
            // INIT_MSG restarts the booking steps from the beginning; REGEO_LOCATION only moves
            // the camera back to the current location.
            switch (param.getType()) {
                case TransferParameter.INIT_MSG: {
                    resetPageView();
                }
                break;
                case TransferParameter.REGEO_LOCATION: {
                    baseMapFragment.goBackLocation();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * The marker shows markProgress while an address lookup runs and markTime otherwise;
     * onRegeocodeStart and stopLocation switch between them.
     */
    private ProgressBar markProgress;
    private TextView markTime;

    /**
     * True from onRegeocodeStart until stopLocation. While it is false, onRegeocodeFinish ignores
     * lookup results, so a late result cannot overwrite a start point the user has chosen.
     */
    private boolean isLocation = false;

    public String routeId = "";

    @Override
    public void onRegeocodeStart() {
        // Disables the action button and sets the placeholder start text until a lookup finishes
        // or the user picks a start point.
        setButtonEnabled(false);
        isLocation = true;
        sfcLocationView.setFromLocationText("正在获取上车地点...");
        markProgress.setVisibility(View.VISIBLE);
        markTime.setVisibility(View.GONE);
        MyApplication.isShowLoactionFailedDialog = true;
    }

    private void stopLocation() {
        // Undoes the button and marker changes of onRegeocodeStart; the start text is left for
        // initRoute or the user's choice to replace.
        isLocation = false;
        setButtonEnabled(true);
        markProgress.setVisibility(View.GONE);
        markTime.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRegeocodeFinish(RegeocodeAddress regeocodeAddress, String placeName, LatLng latLng) {
        //是否定位标识，如果不是直接返回
        if (!isLocation) {
            return;
        }
        // A null address still ends the locating state, but the route is left as it was.
        if (regeocodeAddress != null) {
            sfcLocationView.initRoute(regeocodeAddress, placeName, latLng);
        }
        stopLocation();

    }

    @Override
    public void onLocationChange(LatLng location, int rotateAngle) {
        // Only the first fix turns on reverse geocoding, queries that point so onRegeocodeFinish
        // fills the start point, and zooms to level 17.
        if (isFirstLocation) {
            isFirstLocation = false;
            baseMapFragment.setNeedRegeocode(true);
            baseMapFragment.regeocodeQuery(location);
            baseMapFragment.changeCamera(location, 17);

            if (rotateAngle >= 45) {
                rotateAngle = rotateAngle - 45;
            } else {
                rotateAngle = rotateAngle - 45 + 360;
            }
            baseMapFragment.createLocationMarker(location, R.drawable.map_point_location_regular_pic, R.drawable.map_point_location_regular_bg, rotateAngle);
        } else {
            // Later fixes move the marker without moving the camera, so the user's panning is
            // kept.
            baseMapFragment.updateLocaitonMarkerNoChangeCamera(location);
        }
    }

    @Override
    public void onRotateAngleChange(int rotateAngle) {

        // Same shift as on map load: a heading of 0 becomes 315 and 45 becomes 0.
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


    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so the CFLocation singleton stops calling back into a
        // destroyed fragment.
        CFLocation.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location:
                // Ignores rapid repeat taps so one press moves the camera only once.
                if (!CommonUtils.isFastDoubleClick()) {
                    baseMapFragment.goBackLocation();
                }
                break;
            default:
                break;
        }
    }


    private void setButtonEnabled(boolean enabled) {
        // Action panel button is the only button this toggles.
        sfcActionView.setActionBtnState(enabled);
    }

    /**
     * 地址选择后的回调
     *
     * @param placeInfo 位置对象
     * @param type      位置类型
     */
    private void travelLocationSelected(PlaceInfo placeInfo, int type) {
        //只有type为0时移动地图
        if (type == 0) {
            //如果正在执行定位就取消定位
            if (isLocation) {
                // Ending the lookup clears isLocation, so its result can no longer replace the
                // start point the user picked.
                stopLocation();
            }
            baseMapFragment.changeCamera(new LatLng(placeInfo.getLat(), placeInfo.getLng()), 17);

            // Marks the start point chosen; the manager then goes on to its next step.
            processManager.finishProcessByName(TravelOrderProcessManager.FROM_LOCATION_SELECTED_STEP);
        }
        if (type == 1) {

            // The date and passenger layout is shown only while the destination step is the
            // manager's newest step.
            if (processManager.getNewestProcess().getProcessName() == TravelOrderProcessManager.TO_LOCATION_SELECTED_STEP) {
                sfcLocationView.showDateAndHasPassengerLayout();
            }

            processManager.finishProcessByName(TravelOrderProcessManager.TO_LOCATION_SELECTED_STEP);

            // Tells MainFragment, through the application, that order creation has begun.
            FragmentParam param = new FragmentParam(TransferParameter.START_CREATE_TRAVEL_ORDER);
            MyApplication.instance().transferParam(MainFragment.class.getName(), param);
        }
        // The price follows from finishProcessByName once every step is done (allExecuted).
    }

    /**
     * 选择日期后的回调
     *
     * @param c 选择的日期
     */
    private void dateSelected(Calendar c) {
        // The date is stored before the step is finished, so pricing in allExecuted can read it.
        processManager.getTravelOrderProcess().setTravelOrderDate(c);
        sfcLocationView.changePageView();

        // Date chosen, so step 3 is done; once every step is done, allExecuted prices the order.
        processManager.finishProcessByName(TravelOrderProcessManager.TIME_SELECTED_STEP);

    }

    /**
     * 选择乘客信息的回调
     *
     * @param object 存放乘客信息的对象
     */
    private void hasPassengerSelected(JSONObject object) {
        //乘车人数
        processManager.getTravelOrderProcess().setPassengerCount(object.getInteger("hasPassenger"));
        //其它信息
        processManager.getTravelOrderProcess().setCarryData(object);
        sfcLocationView.changePageView();

        processManager.finishProcessByName(TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP);
    }

    /**
     * 主页最初的地图样式
     */
    private void resetPageView() {
        // reset then start reruns the steps from INIT, and doInitStep then clears the order and
        // the panels.
        processManager.reset();

        processManager.start();

        // Before the first fix there is nothing to move back to, and onLocationChange will move
        // the camera itself when the fix arrives.
        if (!isFirstLocation) {
            baseMapFragment.goBackLocation();
        }

    }


    /**
     * 重置变量
     */
    private void doInitStep() {
        //重新初始化对象
        this.travelOrderProcess = new TravelOrderProcess();
        // A new object drops every earlier choice, so no route, date or passenger data carries
        // over into the next order.
        processManager.setTravelOrderProcess(travelOrderProcess);

        // The pickers may not exist yet because they are built lazily.
        if (dateDialogPicker != null) {
            dateDialogPicker.hidePicker();
        }
        if (passengerDialogPicker != null) {
            passengerDialogPicker.reset();
            passengerDialogPicker.hidePicker();
        }

        if (sfcActionView != null) {
            sfcActionView.resetPageView();
        }

        if (sfcLocationView != null) {
            sfcLocationView.resetPageView();
        }

        // Finishing INIT lets the manager move on to the location steps.
        processManager.finishProcessByName(TravelOrderProcessManager.INIT_STEP);
    }

    /**
     * 弹出选择日期的对话框
     */
    private void doSelectDateStep() {
        //如果没有选择上下车地址就不打开选择日期弹框
        if (processManager.getTravelOrderProcess().getRoute() == null) {
            // Returns without finishing the step, so the manager stays on the date step.
            ToastUtil.show(getContext(), "请选择行程地点");
            return;
        }
        if (dateDialogPicker == null) {
            // The picker is built once with the route id at that moment; the id is set again below
            // each time because the route can change later.
            dateDialogPicker = new DateDialogPicker(getContext(),
                    processManager.getTravelOrderProcess().getRoute().getOid());
            dateDialogPicker.setOnOkClickListener(new DateDialogPicker.OkClickListener() {

                @Override
                public void onOkClick(Calendar c) {
                    dateSelected(c);
                }
            });
        }

        dateDialogPicker.setRouteId(processManager.getTravelOrderProcess().getRoute().getOid());

        dateDialogPicker.showPicker();
    }

    /**
     * 弹出选择乘车人数的对话框
     */
    private void doSelectHasPassengerStep() {
        // Built once; the OK listener sends the chosen values to hasPassengerSelected.
        if (passengerDialogPicker == null) {
            passengerDialogPicker = new PassengerDialogPicker(getContext());
            passengerDialogPicker.setOnOkClickListener(new PassengerDialogPicker.OkClickListener() {
                @Override
                public void onOkClick(JSONObject jsonObject) {
                    hasPassengerSelected(jsonObject);
                }
            });
        }

        // Refills the picker with earlier choices. The stored count is written back into the carry
        // object under "hasPassenger"; that object is changed in place.
        if (processManager.getTravelOrderProcess().getCarryData() != null) {
            JSONObject object = processManager.getTravelOrderProcess().getCarryData();
            object.put("hasPassenger", processManager.getTravelOrderProcess().getPassengerCount());

            passengerDialogPicker.setData(object);
        }

        passengerDialogPicker.showPicker();

    }

    /**
     * 下单
     */
    private void doCreateTravel() {
        //创建订单实例
        final TravelOrder travelOrder = processManager.createTravelOrder();
        // A null order means nothing is submitted and no step changes.
        if (travelOrder != null) {
            // The listener is set before submitTravelOrder so the result status has a handler.
            travelOrder.setCreateFinishListener(new TravelOrder.OnCreateFinishListener() {
                @Override
                public void createFinish(TravelOrder travelOrder, int status) {
                    switch (status) {
                        case TravelOrder.CREATE_SUCCESS:
                            //订单创建成功
                            FragmentParam param = new FragmentParam(TransferParameter.START_TRAVEL);
                            // Scheduled orders send START_YY_TRAVEL instead of START_TRAVEL, both
                            // with the order id.
                            if (travelOrder.getIsScheduled()) {
                                param.setType(TransferParameter.START_YY_TRAVEL);
                            }
                            param.put("travelOrderId", travelOrder.getOid());
                            getBaseApplication().transferParam(MainFragment.class.getName(), param);

                            //重置页面
                            resetPageView();
                            break;
                        case TravelOrder.CREATE_SYSTEM_REPAIR:
                            // Opens the bundled system repair page in HybridActivity.
                            Intent intent = new Intent(getActivity(), HybridActivity.class);
                            intent.putExtra("url", "file:///android_asset/web/pages/systemRepair.html");
                            startActivity(intent);
                            break;
                        case TravelOrder.CREATE_HAS_UNFINISH:
                        case TravelOrder.CREATE_HAS_UNFINISH_HALFHOUR:
                            //有订单行程需要提示
                            AlertViewUitl.showAlertView("行程提示", "你当前有未完成的立即出行行程,请先取消原行程再创建（是否跳转到行程页面?）", "取消", "跳转", new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Only position 0 navigates: it builds the travel page URL
                                    // from the domain plus the "travel" menu entry's URL and asks
                                    // MainFragment to open it with tag "order".
                                    if (position == 0) {
                                        //跳转到行程页面
                                        FragmentParam fParam = new FragmentParam(TransferParameter.JUMP_WEB);
                                        fParam.put("url", BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("travel").getUrl());
                                        fParam.put("tag", "order");
                                        getBaseApplication().transferParam(MainFragment.class.getName(), fParam);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
            travelOrder.submitTravelOrder(getContext());
        }
    }


    @Override
    public void doProgress(ProcessEntity process) {
        // Called by the manager for each step to carry out; each step name maps to one action, and
        // any other name is ignored.
        switch (process.getProcessName()) {
            //重置初始化地图样式
            case TravelOrderProcessManager.INIT_STEP: {
                doInitStep();
            }
            break;
            //跳转到选择出发地点
            case TravelOrderProcessManager.FROM_LOCATION_SELECTED_STEP: {
                // Opens the start point search; its result comes back through
                // travelLocationSelected with type 0.
                sfcLocationView.searchFromLocation();
            }
            break;
            //跳转到选择目标地点
            case TravelOrderProcessManager.TO_LOCATION_SELECTED_STEP: {
                // Destination search; its result comes back with type 1.
                sfcLocationView.searchToLocation();
            }
            break;
            //弹出选择日期对话框
            case TravelOrderProcessManager.TIME_SELECTED_STEP: {
                doSelectDateStep();

            }
            break;
            //弹出乘车人数对话框
            case TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP: {
                doSelectHasPassengerStep();
            }
            break;

            //提交订单
            case TravelOrderProcessManager.CREATE_TRAVEL_STEP: {
                doCreateTravel();

            }
            break;
            default:
                break;
        }
    }

    @Override
    public void unExecute(ProcessEntity process) {
        // Sets the action panel's prompt for a step. For the time and passenger steps it also
        // hands the step straight back to the manager.
        switch (process.getProcessName()) {
            //初始化
            case TravelOrderProcessManager.INIT_STEP: {
                // At INIT the button is disabled and asks for the trip addresses.
                sfcActionView.setActionTips("");
                sfcActionView.setActionBtnState(false);
                sfcActionView.setActionBtnText("请完善出行地址");
            }
            break;

            //填写出发地和目的地
            case TravelOrderProcessManager.FROM_LOCATION_SELECTED_STEP:
            case TravelOrderProcessManager.TO_LOCATION_SELECTED_STEP: {
                // For either location step the button stays enabled with the same address prompt.
                sfcActionView.setActionTips("请完善出行地址");
                sfcActionView.setActionBtnState(true);
                sfcActionView.setActionBtnText("请完善出行地址");
            }
            break;

            //设置时间
            case TravelOrderProcessManager.TIME_SELECTED_STEP: {
                sfcActionView.setActionBtnText("请设置出行时间");
                sfcActionView.setActionTips("你还没有设置出行时间");
                // After setting the prompt, doOneProcess hands the same step back to the manager
                // for it to run.
                processManager.doOneProcess(process);
            }
            break;

            //设置乘车人数
            case TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP: {
                sfcActionView.setActionBtnText("请设置乘客人数");
                sfcActionView.setActionTips("你还没有设置乘客信息");
                // Same pattern as the time step, for the passenger count.
                processManager.doOneProcess(process);

            }
            break;
            default:
                break;
        }
    }


    /**
     * 所有流程执行完毕后的回调
     */
    @Override
    public void allExecuted() {
        // Reached once no step is left unfinished: the call button and action panel are shown,
        // then the price is calculated from the filled-in TravelOrderProcess.
        sfcActionView.setActionBtnText("呼叫顺风车");
        sfcActionView.showActiveView(SfcActionView.SHOW_ACTION_PANEL);

        processManager.calculatePrice();
    }
}
