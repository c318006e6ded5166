/*
 * Shows the passenger's city carpool trip while it is running. It loads the dispatch for the order
 * id passed in the intent. When no dispatch exists it loads the bare travel order instead, and
 * otherwise it loads the driver. It then fills the trip, driver, tip and action-button views from
 * that state. Socket messages and location callbacks move the trip forward: driver positions
 * animate a map marker, order events cancel, redispatch, confirm, mark arrival, boarding and
 * completion, and the passenger's own position is sent to the server until boarding. The action
 * button confirms boarding, and a payment demanded by the server is polled on a timer until a
 * success state comes back.
 */
package com.bellevik.passenger.moudle.city_carpool;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.ImageUtil;
import com.bellevik.passenger.view.ComplainDialog;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.model.Dispatch;
import com.jalvivik.aframework.model.Driver;
import com.jalvivik.aframework.model.PaymentType;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amap.MoveMarker;
import com.jalvivik.aframework.vendor.amap.MoveMarkerData;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.amc_pay.AmcPay;
import com.jalvivik.aframework.vendor.amc_pay.service.IPayLogic;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.titleBar.AmcTitleBar;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;
import com.jalvivik.aframework.widget.view.CircleImageView;
import com.jaeger.library.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 执行中
 */
public class CityCarpoolExecuteActivity extends BaseActivity implements CFLocation.LocationChangeListener, WebSocketClientManager.OnMessageListener, WebSocketClientManager.OnReLoginListenner, View.OnClickListener, AmcPay.JPayListener {

    /**
     * Holds this activity so anonymous listeners can register and remove it as a CFLocation
     * listener without qualifying this.
     */
    private CityCarpoolExecuteActivity me = null;

    AmcTitleBar mTitleBar;

    private TextView travelTipsView;
    private TextView travelPriceView;
    private TextView travelFromLocalView;
    private TextView travelToLocalView;
    private TextView cancelBtn;
    private TextView complainBtn;
    private Button actionBtn;
    private View driverInfo;
    private TextView driverName;
    private TextView driverCarInfo;
    private TextView driverScore;
    private RatingBar ratingStart;
    private ImageView driverCallBtn;
    private CircleImageView driverHeadImg;

    ComplainDialog complainDialog;

    // 地图
    private BaseMapFragment baseMapFragment;
    /**
     * Only the first location callback creates the order's start marker and the passenger location
     * marker; later callbacks only move the location marker.
     */
    private boolean isFirstLocation = true;
    /**
     * Driver-marker animator, created the first time driver info is shown and cleared by
     * resetPage; while it is null, shareLocation drops every driver position.
     */
    private MoveMarker moveMarker = null;
    /**
     * End point of the last queued driver segment, which is the start point of the next one. It is
     * set when the driver marker is first created.
     */
    private LatLng lastDriverLocation = null;
    /**
     * Number of driver segments queued since the last camera refit; shareLocation refits the
     * camera and resets it to 0 on every third segment.
     */
    private int moveMarkerCount = 0;
    /**
     * Passenger's latest position from CFLocation. It is read later by the delayed log upload in
     * updateExecuteLogLocation.
     */
    private LatLng lastLatLng = null;

    private boolean mapInited = false;

    // 行程
    private TravelOrder travelOrder = null;
    /**
     * Order id taken from the intent; every fetch sends it as orderId, and a blank id stops all
     * three fetches before any request.
     */
    private String travelOrderId = "";
    /**
     * Null until the dispatch fetch returns one, and null again after resetPage; most branches
     * check it before use because socket messages can arrive first.
     */
    private Dispatch dispatch;
    private Driver driver;

    /**
     * Starts true and is recomputed by setData from the order's confirm flag and pay state; a
     * polled payment success sets it false.
     */
    boolean isNeedPay = true;
    /**
     * True only while the dispatch execute state is 30, which the tips describe as the driver
     * waiting at the pickup point.
     */
    boolean isNeedGetOnCar = false;


    // 支付
    private String[] paymentTypes;
    /**
     * Non-null while payment polling runs; queryPayState also reads it to ignore answers that
     * arrive after polling has stopped.
     */
    Timer queryPayStateTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel2);

        me = this;

        // Socket message and re-login listeners are registered here, and onDestroy removes both,
        // so messages only reach a live screen.
        WebSocketClientManager.getInstance().addListener(this);
        WebSocketClientManager.getInstance().reLoginListenner = this;

        initMap();
        initView();
        initTitle();
        // The map fragment is created in initMap, which is why initMap must run before this
        // transaction commits it.
        getSupportFragmentManager().beginTransaction().replace(R.id.travelMap, baseMapFragment, "base_map_fragment").commit();
        travelOrderId = getIntent().getStringExtra("travelOrderId");
        // The dispatch fetch starts the whole load chain: dispatch, then either driver or travel
        // order, then location updates.
        getDispatch();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        baseMapFragment = BaseMapFragment.newInstance(getBaseContext());
        // When the map finishes loading, the last known position is replayed only if the order is
        // already loaded, because the first onLocationChange reads travelOrder's state and would
        // fail on null.
        baseMapFragment.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mapInited = true;
                LatLng lastKnownLatLng = CFLocation.getInstance().getLastKnownLatLng();
                if (lastKnownLatLng != null && travelOrder != null) {
                    onLocationChange(lastKnownLatLng, CFLocation.getInstance().getLastKnownRotateAngle());
                }
            }
        });
        // 设置感应器频率为2s
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_2S);
    }

    private void initTitle() {
        mTitleBar = (AmcTitleBar) findViewById(R.id.titleBar);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.res_primary), 0);
        mTitleBar.setTitle("行程详情");
        mTitleBar.setColor(getResources().getColor(R.color.res_primary), getResources().getColor(R.color.res_white));
        mTitleBar.setLeftText("返回");
        mTitleBar.setLeftImageResource(R.drawable.title_bar_left_arrows);
        // The title-bar arrow behaves exactly like the system back key.
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        this.travelTipsView = (TextView) findViewById(R.id.travelTipsView);
        this.travelPriceView = (TextView) findViewById(R.id.travelPriceView);
        this.travelFromLocalView = (TextView) findViewById(R.id.travelFromLocalView);
        this.travelToLocalView = (TextView) findViewById(R.id.travelToLocalView);
        this.cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        // Cancel, complain, action and call buttons all route to this activity's onClick, which
        // switches on the view id.
        this.cancelBtn.setOnClickListener(this);
        this.complainBtn = (TextView) findViewById(R.id.complainBtn);
        this.complainBtn.setOnClickListener(this);

        this.actionBtn = (Button) findViewById(R.id.actionBtn);
        this.actionBtn.setOnClickListener(this);

        this.driverInfo = findViewById(R.id.driverInfo);
        this.driverName = (TextView) findViewById(R.id.driver_name);
        this.driverCarInfo = (TextView) findViewById(R.id.driver_car_info);

        this.driverScore = (TextView) findViewById(R.id.driver_score);
        this.ratingStart = (RatingBar) findViewById(R.id.rating_start);
        this.driverHeadImg = (CircleImageView) findViewById(R.id.driver_head);
        this.driverCallBtn = (ImageView) findViewById(R.id.driver_call);
        this.driverCallBtn.setOnClickListener(this);
    }

    /**
     * 获取dispatch信息
     */
    private void getDispatch() {
        // With a blank order id nothing is requested and no loading dialog is shown.
        if (!StringUtil.isBlank(this.travelOrderId)) {

            // This loading dialog stays up until getTravelOrder or getDriver answers; a failed
            // dispatch request hides it here instead.
            LoadingDialog.getInstance().showLoading("正在获取数据...");

            Map<String, String> param = new HashMap<>();
            param.put("orderId", this.travelOrderId);

            RequestUtilV2.request(UrlMapping.CQPC_DISPATCH_FIDN_BY_ORDER_ID(), param, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity responseEntity) {
                    if (responseEntity.isSuccess()) {
                        dispatch = responseEntity.pareToObject("dispatch", Dispatch.class);
                        // No dispatch yet means no driver has been matched, so only the travel
                        // order is loaded and shown.
                        if (dispatch == null) {
                            getTravelOrder();
                        } else {
                            // An order already held is kept rather than replaced, so local state
                            // changes made by socket handlers, such as setting state 20 before
                            // refetching, survive the refetch.
                            if (travelOrder == null) {
                                travelOrder = dispatch.getOrderInfo();
                            }
                            getDriver();
                            // Location updates start only once order data exists, since
                            // onLocationChange reads travelOrder on its first call.
                            CFLocation.getInstance().addListener(me);
                        }
                    } else {
                        LoadingDialog.getInstance().hideLoading();
                    }
                }
            });
        }
    }

    /**
     * 获取行程信息
     */
    private void getTravelOrder() {
        if (!StringUtil.isBlank(this.travelOrderId)) {
            Map<String, String> param = new HashMap<>();
            param.put("orderId", this.travelOrderId);

            RequestUtilV2.request(UrlMapping.CQPC_TRAVEL_ORDER_FIND_BY_ID(), param, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    // Hides the loading dialog that getDispatch opened before falling back to this
                    // request.
                    LoadingDialog.getInstance().hideLoading();
                    if (entity.isSuccess()) {
                        travelOrder = entity.pareToObject("travelOrder", TravelOrder.class);
                        // Runs with dispatch null and usually driver null, so the driver panel is
                        // hidden, isNeedGetOnCar is false and the action button stays hidden.
                        setData();
                        setTips();
                        setActionBtnByState();
                        CFLocation.getInstance().addListener(me);
                    }
                }
            });
        }
    }

    /**
     * 获取司机信息
     */
    private void getDriver() {
        if (!StringUtil.isBlank(this.travelOrderId)) {
            Map<String, String> param = new HashMap<>();
            param.put("orderId", this.travelOrderId);

            RequestUtilV2.request(UrlMapping.queryDriverByTravelNew(), param, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity responseEntity) {
                    // The dialog opened by getDispatch is hidden on every answer, including
                    // failures, so a failed driver request leaves the views unfilled.
                    LoadingDialog.getInstance().hideLoading();
                    // A driver answer that comes after a redispatch has cleared the dispatch is stale.
                    if (responseEntity.isSuccess() && dispatch != null) {
                        driver = responseEntity.pareToObject("driver", Driver.class);

                        // setData shows both the order and the driver, and through setDriverInfo
                        // it also subscribes or unsubscribes from the driver's positions.
                        setData();

                        setTips();
                        setActionBtnByState();
                    }
                }
            });
        }
    }

    /**
     * 显示数据
     */
    private void setData() {
        this.setTravelOrderInfo();
        this.setDriverInfo();

        // Payment is needed only when the order is unconfirmed and its pay state is neither
        // finished nor success. For example, isConfirmPay false with payState "PAY_PROCESSING"
        // gives true, and payState "TRADE_SUCCESS" gives false.
        isNeedPay = !travelOrder.getIsConfirmPay() && !travelOrder.getPayState().equals("TRADE_FINISHED") && !travelOrder.getPayState().equals("TRADE_SUCCESS");
        // For example, an execute state of 30 sets this true, while 40 (boarded) or no dispatch
        // sets it false.
        isNeedGetOnCar = (dispatch != null && dispatch.getExecuteState() == 30);
    }

    /**
     * 设置行程信息
     */
    private void setTravelOrderInfo() {
        if (travelOrder != null) {
            // Price gets a yuan suffix; the from and to lines join the city name and the locale
            // with a dot.
            this.travelPriceView.setText(travelOrder.getTotalPrice() + "元");
            this.travelFromLocalView.setText(travelOrder.getFcName() + "." + travelOrder.getFromLocale());
            this.travelToLocalView.setText(travelOrder.getTcName() + "." + travelOrder.getToLocale());
        }
    }

    /**
     * 显示司机信息
     */
    private void setDriverInfo() {
        // A null driver, as after resetPage or when the order has no dispatch, hides the whole
        // driver panel.
        if (driver == null) {
            this.driverInfo.setVisibility(View.GONE);
        } else {
            // The first time driver info is shown, an animator and segment counter are created; a
            // re-fetch keeps the running one. shareLocation ignores positions while moveMarker is null.
            if (moveMarker == null) {
                moveMarker = new MoveMarker();
                moveMarkerCount = 0;
            }
            this.driverName.setText(driver.getDriverName() + "." + driver.getCarNO());
            this.driverCarInfo.setText(driver.getCarName());
            this.driverScore.setText(driver.getScore() + "分");
            this.ratingStart.setRating(driver.getScore());
            // The head image is loaded from the base URL plus the photo id only when an id exists;
            // otherwise the view keeps its layout image.
            if (!StringUtil.IsEmptyOrNullString(driver.getPhotoId())) {
                this.driverHeadImg.setImgHeight(48);
                this.driverHeadImg.setImgWidth(48);
                ImageUtil.setImg(driverHeadImg, BaseSettings.getInstance().getBaseUrl() + "/" + driver.getPhotoId());
            }
            this.driverInfo.setVisibility(View.VISIBLE);

            // Subscribes once the dispatch state reaches 20 and unsubscribes below it, so a
            // re-fetched dispatch below 20 ends without a subscription. Only one request is sent,
            // because two sent together may arrive in either order.
            if (dispatch.getState() >= 20) {
                passengerAddSubscribe();
            } else {
                passengerRemoveSubscribe();
            }
        }
    }

    /**
     * 退出行程
     */
    private void cancelTravel() {
        if (travelOrder != null) {
            // An execute state of 40 or more means the passenger is on board, so cancelling is
            // refused locally without asking the server.
            if (dispatch != null && dispatch.getExecuteState() >= 40) {
                ToastUtil.show("你已经上车，无法取消当前行程，如有疑问，请联系司机");
            } else {
                Map<String, String> param = new HashMap<>();
                param.put("orderId", this.travelOrder.getId());
                // The server receives an empty reason; the user is only asked to confirm.
                param.put("reason", "");

                // The user confirms in a dialog first. Success closes the screen, and a
                // data-changed error refetches the dispatch so the screen shows the state that
                // blocked the cancel.
                RequestUtilV2.requestConfirm("取消提示", "你确认取消当前订单吗？", "取消", "确定", "正在取消...",
                        UrlMapping.CQPC_TRAVEL_ORDER_CANCEL(), param, new RequestOnceV2.ResponseListener() {
                            @Override
                            public void onResponse(ResponseEntity entity) {
                                if (entity.isSuccess()) {
                                    finish();
                                } else if (entity.getBizCode() == ResponseEntity.ERROR_DATA_CHANGED) {
                                    getDispatch();
                                }
                                LoadingDialog.getInstance().hideLoading();
                            }
                        });
            }
        }
    }

    /*
     *  添加司机位置订阅
     */
    private void passengerAddSubscribe() {
        // The state check is repeated here so direct callers, such as the 11000 message handler,
        // subscribe only at state 20 or above; the old driver id is the same key that
        // shareLocation matches.
        if (dispatch != null && dispatch.getDrivingInfo() != null && dispatch.getState() >= 20) {
            Map<String, String> map = new HashMap<>();
            map.put("driverId", dispatch.getDrivingInfo().getOldDriverId());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_ADD_SUBSCRIBE(), map);
        }
    }

    /*
     * 取消司机位置订阅
     */
    private void passengerRemoveSubscribe() {
        // Unlike subscribing, unsubscribing has no state check, so it works from any state,
        // including onDestroy and resetPage.
        if (dispatch != null && dispatch.getDrivingInfo() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("driverId", dispatch.getDrivingInfo().getOldDriverId());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_REMOVE_SUBSCRIBE(), map);
        }
    }

    /**
     * 显示tips
     */
    private void setTips() {
        // Order state wins first: 10 searching, -10 cancelled, 0 done. Dispatch states 10 and 30
        // come next, then the execute state. For example, order 20 with dispatch state 20 and
        // execute state 30 shows the driver-arrived tip. Execute states outside 20 to 50 leave the
        // old text.
        if (travelOrder != null) {
            if (travelOrder.getState() == 10) {
                this.travelTipsView.setText("订单已经发布，正在努力为你寻找司机...");
            } else if (travelOrder.getState() == -10) {
                this.travelTipsView.setText("行程已经取消");
            } else if (travelOrder.getState() == 0) {
                this.travelTipsView.setText("行程已经完成");
            } else if (dispatch != null) {
                if (dispatch.getState() == 10) {
                    this.travelTipsView.setText("订单预约中...");
                } else if (dispatch.getState() == 30) {
                    this.travelTipsView.setText("订单正在改派");
                } else {
                    switch (dispatch.getExecuteState()) {
                        case 20:
                            if (driver != null) {
                                this.travelTipsView.setText("司机 " + driver.getDriverName() + " 选择与你同行，祝你旅途愉快...");
                            } else {
                                this.travelTipsView.setText("已有司机选择与你同行，祝你旅途愉快...");
                            }
                            break;
                        case 30:
                            this.travelTipsView.setText("司机已经到达约定上车地点，请及时上车...");
                            break;
                        case 40:
                            this.travelTipsView.setText("正在前往目的地，祝你旅途愉快...");
                            break;
                        case 50:
                            this.travelTipsView.setText("你已经到达目的，欢迎下次乘坐");
                            break;
                    }
                }
            }
        }
    }

    /**
     * 重置页面
     */
    private void resetPage() {
        if (dispatch != null && dispatch.getDrivingInfo() != null) {
            // The driver id is copied into a final local because the callback runs after the
            // looper stops, by which time dispatch has been cleared below.
            final String driverId = dispatch.getDrivingInfo().getOldDriverId();
            if (moveMarker != null) {
                moveMarker.setStopMoveLooperListener(new MoveMarker.StopMoveLooperListener() {
                    @Override
                    public void onStoped() {
                        baseMapFragment.removeMarker(driverId);
                    }
                });
                moveMarker.stopMoveLooper();
            }
        }
        // The old driver's positions are no longer followed.
        passengerRemoveSubscribe();
        // Location updates are registered again because boarding removes this listener, and a
        // reset trip needs the passenger's position once more.
        CFLocation.getInstance().addListener(this);
        this.dispatch = null;
        this.driver = null;
        this.lastDriverLocation = null;
        this.moveMarker = null;
        this.moveMarkerCount = 0;

        // With dispatch and driver cleared, setData hides the driver panel and sets isNeedGetOnCar
        // to false. Every shown caller checks travelOrder for null first, which setData requires.
        setData();
    }

    /**
     * 上车&支付
     */
    private void getOnCar() {
        if (travelOrder != null && dispatch != null) {
            LoadingDialog.getInstance().showLoading("正在提交...");
            Map<String, String> params = new ArrayMap<>();
            params.put("orderId", travelOrder.getId());
            // On success the pickup markers and location updates are dropped and the execute state
            // is set to 40 locally, matching what a 10100 message does.
            RequestUtilV2.request(UrlMapping.CQPC_TRAVEL_ORDER_CONFIRM_ON_BOARD(), params, false, true, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    LoadingDialog.getInstance().hideLoading();
                    if (entity.isSuccess()) {
                        baseMapFragment.removeMarker(travelOrderId);
                        baseMapFragment.removeLocaitonMarker();
                        CFLocation.getInstance().removeListener(me);
                        dispatch.setExecuteState(40);
                        isNeedGetOnCar = false;
                        setTips();
                        setActionBtnByState();
                        updateExecuteLogLocation(3);
                    } else if (entity.getBizCode() == 3) {
                        // The payment type is set to 2 before the sheet is built, so
                        // PaymentType.getPaymentTypes returns the options for that value.
                        travelOrder.setPaymentType(2);
                        pay();
                    }
                }
            });
        }
    }

    /**
     * 支付
     */
    private void pay() {
        if (travelOrder != null) {
            // 支付方式
            paymentTypes = PaymentType.getPaymentTypes(travelOrder.getPaymentType());
            new AlertView("支付选项", "请选择支付方式", "取消支付", null, paymentTypes, this, AlertView.Style.ActionSheet, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // A position of -1 or an order cleared in the meantime closes the sheet
                    // without paying.
                    if (travelOrder == null || position == -1) {
                        return;
                    }
                    // Only the WeChat label starts a payment; any other label in the list does
                    // nothing.
                    if (paymentTypes[position].equals("微信支付")) {
                        Map<String, String> payParams = new HashMap<>();
                        payParams.put("orderId", travelOrder.getId());
                        payParams.put("payType", "10");
                        // Storing pay type 10 on the order lets queryPayState poll with it, since
                        // polling is skipped while the pay type is -1.
                        travelOrder.setPayType(10);
                        // The payment result comes back through onPaySuccess, onPayError or
                        // onPayCancel on this activity.
                        IPayLogic.getIntance(CityCarpoolExecuteActivity.this).WXPay(UrlMapping.CQPC_TRAVEL_ORDER_PAY(), payParams, CityCarpoolExecuteActivity.this);
                    }
                }
            }).show();
        }
    }

    /**
     * 共享司机位置
     *
     * @param driverId
     * @param latLng
     */
    private void shareLocation(String driverId, LatLng latLng, int rotateAngle) {
        // Positions from any driver other than the dispatch's old driver id are ignored.
        if (moveMarker != null && driverId.equals(dispatch.getDrivingInfo().getOldDriverId())) {
            // The first position creates the marker and starts the animation loop. Each later
            // position that differs from the last one queues one segment. For example, positions
            // A, B, C, D: A creates the marker, B to D queue three segments, and D refits the
            // camera and resets the count. Repeats of the same point are dropped.
            if (!baseMapFragment.containsMarkerKey(driverId)) {
                baseMapFragment.createMarker(driverId, latLng, rotateAngle, R.drawable.map_icon_fast);
                lastDriverLocation = latLng;
                moveMarker.moveLooper();
            } else if (!lastDriverLocation.equals(latLng)) {
                Marker marker = baseMapFragment.getMarker(driverId);
                MoveMarkerData moveMarkerData = new MoveMarkerData(marker, lastDriverLocation, latLng);
                lastDriverLocation = latLng;
                moveMarker.queue.add(moveMarkerData);
                moveMarkerCount++;
                if (moveMarkerCount == 3) {
                    moveMarkerCount = 0;
                    baseMapFragment.changeCameraByMarkers();
                }
            }
        }
    }

    /**
     * 更新行程日志表中的位置点(不要求百分百成功)
     *
     * @param type 位置点类型
     */
    private void updateExecuteLogLocation(final int type) {
        // The upload is posted 5000 ms later on this thread's handler, and lastLatLng and dispatch
        // are read when it runs, not when it is called. If the dispatch is cleared within those 5
        // seconds, nothing is sent. Any exception is only printed. Callers pass 2 on driver
        // arrival, 3 on boarding and 4 on completion.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (lastLatLng != null && dispatch != null) {
                        Map<String, String> param = new HashMap<>();
                        param.put("remark", String.valueOf(lastLatLng.latitude) + "," + String.valueOf(lastLatLng.longitude));
                        param.put("type", type + "");
                        param.put("orderId", dispatch.getOrderId());
                        param.put("drivingRecordId", dispatch.getDrivingRecordId());

                        RequestUtilV2.request(UrlMapping.updatePassengerLocation(), param);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * 更改为等待中
     */
    private void change2Wait() {
        if (travelOrder != null) {
            Map<String, String> params = new HashMap<>();
            params.put("orderId", travelOrder.getId());
            // The local pay state becomes PAY_PROCESSING on any answer, success or not, before the
            // button is refreshed.
            RequestUtilV2.request(UrlMapping.CQPC_TRAVEL_ORDER_PAY_CHANGE_2_PROCESSING(), params, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    travelOrder.setPayState("PAY_PROCESSING");
                    setActionBtnByState();
                }
            });
        }
    }

    /**
     * 循环查询状态
     */
    private void loopQueryPayState() {
        LoadingDialog.getInstance().showLoading("正在支付...");
        // A poll left from an earlier payment success is stopped, so only one runs.
        if (queryPayStateTimer != null) {
            queryPayStateTimer.cancel();
        }
        queryPayStateTimer = new Timer();
        // Fires at once and then every 2000 ms on the Timer's own thread. It keeps polling until a
        // success state is seen, a later payment success replaces it or onDestroy cancels it.
        queryPayStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryPayState();
            }
        }, 0, 2000);
    }

    /**
     * 查询支付状态
     */
    private void queryPayState() {
        // Nothing is polled until a pay type has been chosen, that is while the pay type is -1.
        if (travelOrder != null && travelOrder.getPayType() != -1) {
            Map<String, String> params = new HashMap<>();
            params.put("orderId", travelOrder.getId());
            params.put("payType", travelOrder.getPayType() + "");
            RequestUtilV2.request(UrlMapping.CQPC_TRAVEL_ORDER_PAY_QUERY(), params, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    // Answers to polls still in flight after a success find the timer gone.
                    if (entity.isSuccess() && queryPayStateTimer != null) {
                        LoadingDialog.getInstance().hideLoading();
                        // The response data is read as the pay state string, and only
                        // TRADE_SUCCESS or TRADE_FINISHED end the polling.
                        String payState = (String) entity.getData();
                        if (payState.equals("TRADE_SUCCESS") || payState.equals("TRADE_FINISHED")) {
                            ToastUtil.show("支付成功");
                            travelOrder.setPaymentType(-2);
                            isNeedPay = false;
                            setActionBtnByState();
                            // At execute state 30 or below the passenger has not boarded, so
                            // boarding is confirmed again now that payment went through.
                            if (dispatch != null && dispatch.getExecuteState() <= 30) {
                                getOnCar();
                            }
                            if (queryPayStateTimer != null) {
                                queryPayStateTimer.cancel();
                                queryPayStateTimer = null;
                            }
                        }
                    }
                }
            });
        }
    }

    private void setActionBtnByState() {
        // The button is hidden before the driver arrives (execute state below 30). For example,
        // state 30 with both flags true shows the combined board-and-pay label, and state 40 when
        // already paid hides it. Whatever the label, a click always calls getOnCar.
        if (dispatch == null || dispatch.getExecuteState() < 30) {
            actionBtn.setVisibility(View.GONE);
        } else {
            if (isNeedPay && isNeedGetOnCar) {
                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("确认上车(并支付)");
            } else if (isNeedPay) {
                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("去支付");
            } else if (isNeedGetOnCar) {
                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("确认上车");
            } else {
                actionBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 投诉
     *
     * @param text
     */
    private void complain(String text) {
        if (travelOrder != null) {
            LoadingDialog.getInstance().showLoading("正在提交");
            Map<String, String> params = new HashMap<>();
            params.put("depict", text);
            params.put("travelOrderId", travelOrder.getId());
            RequestUtilV2.request(UrlMapping.CQPC_feedback_complaint_complaintDriver(), params, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    // The dialog is closed after any answer, but the success toast appears only
                    // when the complaint was accepted.
                    LoadingDialog.getInstance().hideLoading();
                    complainDialog.hidePicker();
                    if (entity.isSuccess()) {
                        ToastyUtil.showSuccess("投诉成功！");
                    }
                }
            });
        }
    }

    /**
     * 页面销毁时
     */
    @Override
    public void onDestroy() {
        // Undoes each registration made while the screen ran: socket listener, driver
        // subscription, animation loop, location listener, sensing rate, re-login hook and payment
        // poll.
        WebSocketClientManager.getInstance().removeListener(this);
        passengerRemoveSubscribe();
        if (moveMarker != null) {
            moveMarker.stopMoveLooper();
        }
        CFLocation.getInstance().removeListener(this);
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_5S);
        WebSocketClientManager.getInstance().reLoginListenner = null;
        if (queryPayStateTimer != null) {
            queryPayStateTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChange(LatLng latLng, int rotateAngle) {
        // The previous fix is kept before it is overwritten, so the distance check below compares
        // two consecutive fixes.
        LatLng previousLatLng = lastLatLng;
        lastLatLng = latLng;
        if (isFirstLocation) {
            isFirstLocation = false;
            // The order's start marker is keyed by the order id and created only once, for order
            // states of 10 or more.
            if (travelOrder.getState() >= 10 && !baseMapFragment.containsMarkerKey(travelOrder.getId())) {
                baseMapFragment.createMarker(travelOrder.getId(), travelOrder.getFromLocaleXY(), 0, R.drawable.mylocation_icon);
            }
            // The icon's heading is offset by 45 degrees and wrapped. For example, 330 + 45 = 375
            // becomes 15.
            rotateAngle += 45;
            if (rotateAngle >= 360) {
                rotateAngle -= 360;
            }
            // 未上车时显示乘客位置
            if (dispatch == null || dispatch.getExecuteState() < 40) {
                baseMapFragment.createLocationMarker(latLng, R.drawable.map_point_location_regular_pic, R.drawable.map_point_location_regular_bg, rotateAngle);
            }
        } else {

            // 更新乘客位置信息
            if (dispatch != null && dispatch.getDrivingInfo() != null && dispatch.getExecuteState() < 40) {
                // Once a driver exists and before boarding, the position is sent only after moving
                // more than 5 metres; calculateLineDistance returns metres. The first fix after
                // the initial one is always compared against a non-null previous fix.
                if (previousLatLng != null && AMapUtils.calculateLineDistance(previousLatLng, latLng) > 5) {
                    Map<String, String> param = new HashMap<>();
                    param.put("latitude", String.valueOf(latLng.latitude));
                    param.put("longitude", String.valueOf(latLng.longitude));
                    param.put("driverId", dispatch.getDrivingInfo().getOldDriverId());
                    RequestUtil.request(UrlMapping.UPDATE_PASSENGER_LOCATION(), param);
                }
            }
            // The location marker follows every fix after the first without moving the camera, so
            // the user's panning is kept.
            this.baseMapFragment.updateLocaitonMarkerNoChangeCamera(latLng);
        }
    }

    @Override
    public void onRotateAngleChange(int rotateAngle) {
        // 方向角偏移45度
        rotateAngle += 45;
        if (rotateAngle >= 360) {
            rotateAngle -= 360;
        }
        this.baseMapFragment.updateLocaitonMarker(rotateAngle);
    }

    @Override
    public void onCityChange(Address address) {

    }

    @Override
    public void onMessageRecived(final int type, final JSONObject msgObj) {
        // Socket messages are handled on the UI thread because every branch touches views or map
        // markers. Order messages that come before the order is loaded are left to the screen's
        // own fetch, which shows the current state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    // 司机位置
                    case 21:
                        // Driver positions are handled only while a dispatch with driving info
                        // exists and the trip is not past execute state 50.
                        if (dispatch != null && dispatch.getDrivingInfo() != null && dispatch.getExecuteState() <= 50) {
                            String driverId = msgObj.getString("driverId");
                            double latitude = msgObj.getDouble("latitude");
                            double longitude = msgObj.getDouble("longitude");
                            int rotateAngle = msgObj.getIntValue("rotateAngle");
                            LatLng latLng = new LatLng(latitude, longitude);
                            shareLocation(driverId, latLng, rotateAngle);
                        }
                        break;
                    // 订单取消
                    case 10010:
                        // A cancellation is applied only while this activity is the one in front;
                        // otherwise the message is dropped.
                        if (MyActivityManager.getInstance().currentActivity().getClass().getName().equals(CityCarpoolExecuteActivity.class.getName())) {
                            if (travelOrder != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                                travelOrder.setState(-10);
                                // resetPage runs before setTips, so dispatch is null and the tip
                                // comes from the order state -10.
                                resetPage();
                                setTips();
                                setActionBtnByState();
                                int role = msgObj.getIntValue("role");
                                // Role 0 gets an alert that closes the screen on confirm; other
                                // roles stay on the screen with the cancelled tip.
                                if (role == 0) {
                                    new AlertView("行程提示", "没有找到同行车友接单，订单已经被取消！", "确认", null, null, CityCarpoolExecuteActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(Object o, int position) {
                                            finish();
                                        }
                                    }).show();
                                }
                            }
                        }
                        break;
                    // 已派单
                    case 10020:
                        if (travelOrder != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            // The order is moved to state 20 locally, and getDispatch keeps this
                            // order object, so that state survives the refetch.
                            travelOrder.setState(20);
                            getDispatch();
                        }
                        break;
                    // 重新派单
                    case 10070:
                        if (travelOrder != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            travelOrder.setState(10);
                            resetPage();
                            setTips();
                            setActionBtnByState();
                            // This text replaces the searching tip that setTips just set for order
                            // state 10.
                            travelTipsView.setText("您的行程正在重新派单，请稍后...");
                        }
                        break;
                    // 派单已确认
                    case 11000:
                        // Without a dispatch yet, the pending dispatch fetch brings its state.
                        if (travelOrder != null && dispatch != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            dispatch.setState(20);
                            passengerAddSubscribe();
                            setActionBtnByState();
                            setTips();
                        }
                        break;
                    // 司机到达上车点
                    case 10080:

                        if (travelOrder != null && dispatch != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            // The pickup-arrival position is logged with type 2, and setting
                            // execute state 30 turns on the boarding button.
                            updateExecuteLogLocation(2);
                            actionBtn.setVisibility(View.VISIBLE);
                            dispatch.setExecuteState(30);
                            isNeedGetOnCar = true;
                            setActionBtnByState();
                            setTips();
                        }
                        break;
                    // 已上车
                    case 10100:
                        if (travelOrder != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            // The server reports boarding, so the same cleanup as a successful
                            // getOnCar is done: log type 3, drop the pickup markers and stop
                            // location updates.
                            updateExecuteLogLocation(3);

                            baseMapFragment.removeMarker(travelOrderId);
                            baseMapFragment.removeLocaitonMarker();
                            CFLocation.getInstance().removeListener(me);

                            if (dispatch != null) {
                                dispatch.setExecuteState(40);
                                isNeedGetOnCar = false;
                                setActionBtnByState();
                                setTips();
                            }
                        }
                        break;
                    // 行程完成
                    case 10120:
                        if (travelOrder != null && travelOrder.getId().equals(msgObj.getString("orderId"))) {
                            // Completion is logged with type 4, and both the dispatch and the
                            // order are moved to their final states locally.
                            updateExecuteLogLocation(4);
                            if (dispatch != null) {
                                dispatch.setExecuteState(50);

                                dispatch.setState(0);
                            }
                            travelOrder.setState(0);

                            // When an appraisal menu URL is configured, the rating page opens with
                            // the order id and this screen closes; otherwise the screen stays
                            // open.
                            if (!StringUtil.isBlank(MenuUtil.getMenuBySubName("cqpc_appraise").getUrl())) {
                                String url = BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("cqpc_appraise").getUrl() + "?travelOrderId=" + travelOrder.getId();
                                Intent intent = new Intent(CityCarpoolExecuteActivity.this, HybridActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                finish();
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onRelogin() {

        // The re-login prompt touches the UI, so it runs on the UI thread; the empty string is
        // passed as it stands.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(BaseApplication.getAppContext(), "您已在其他设备上进行了登录");
                MyApplication.instance().reLogin("");
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelBtn:
                cancelTravel();
                break;
            case R.id.complainBtn:
                // The complaint dialog is created once and reused, and its OK listener is set
                // again on each click.
                if (complainDialog == null) {
                    complainDialog = new ComplainDialog(this);
                }
                complainDialog.setOnOkClickListener(new ComplainDialog.OkClickListener() {
                    @Override
                    public void onOkClick(String text) {
                        complain(text);
                    }
                });
                complainDialog.showPicker();
                break;
            case R.id.actionBtn:
                if (travelOrder != null && dispatch != null) {
                    // Fast repeated taps are dropped so boarding is not submitted twice.
                    if (!CommonUtils.isFastDoubleClick()) {
                        getOnCar();
                    }
                }
                break;
            case R.id.driver_call:
                if (!CommonUtils.isFastDoubleClick()) {
                    if (dispatch != null && dispatch.getDrivingInfo() != null) {
                        String tel = dispatch.getDrivingInfo().getTel();
                        // ACTION_DIAL only fills in the dialer with the driver's number from the
                        // dispatch; the user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onPaySuccess() {
        // A success from the payment client is not treated as final: the order is marked as
        // processing and the server is polled until it reports a success state.
        change2Wait();
        loopQueryPayState();
    }

    @Override
    public void onPayError(int error_code, String message) {
        // Shows the error code and message; no order state changes, so the user can pay again.
        ToastUtil.show("支付失败>" + error_code + " " + message);
    }

    @Override
    public void onPayCancel() {
        ToastUtil.show("你取消了支付");
    }
}
