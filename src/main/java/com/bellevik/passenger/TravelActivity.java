/*
 * Shows one travel order to the passenger on a map and keeps it current. onCreate loads the order
 * by the id passed in the intent, then its driver, and from then on WebSocket push messages drive
 * state changes through setTravelOrderState, which updates the tips text and the action button
 * and, on completion, closes the screen with result code 8. The order's orderType is the state
 * most methods branch on, together with the isNeedPay and isNeedGetOnCar flags that pick the
 * action button's label and what a tap on it does. CFLocation updates place the passenger's
 * markers and, once a driver is known, report the passenger's position, while shared driver
 * positions are queued into a MoveMarker that animates the driver's marker. A successful payment
 * starts a timer that polls the server every two seconds until the payment state reads as settled.
 */
package com.bellevik.passenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Driver;
import com.bellevik.passenger.model.PayType;
import com.bellevik.passenger.model.PaymentType;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.ImageUtil;
import com.bellevik.passenger.view.ComplainDialog;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.model.ExecuteLogType;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amap.MoveMarker;
import com.jalvivik.aframework.vendor.amap.MoveMarkerData;
import com.jalvivik.aframework.vendor.amc_pay.AmcPay;
import com.jalvivik.aframework.vendor.amc_pay.service.IPayLogic;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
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
 * Acts as the listener for location, WebSocket messages, relogin, view clicks and payment results,
 * so all those callbacks land on this one instance; onDestroy undoes the location, message and
 * relogin registrations.
 */
public class TravelActivity extends BaseActivity implements CFLocation.LocationChangeListener, WebSocketClientManager.OnMessageListener, WebSocketClientManager.OnReLoginListenner, View.OnClickListener, AmcPay.JPayListener {
    
    /**
     * Set to this at the start of onCreate, before any registration uses it, and null until then.
     */
    private TravelActivity me = null;
    private BaseMapFragment baseMapFragment;
    /**
     * The first onLocationChange creates the markers; every later call moves the location marker
     * and may report the position.
     */
    private boolean isFirstLocation = true;
    /**
     * Created in setDriverInfo when a driver is shown and set back to null by resetPage;
     * shareLocation feeds its queue.
     */
    private MoveMarker moveMarker = null;
    /**
     * Start point of the next driver move segment; null until the driver's first shared position
     * creates the marker.
     */
    private LatLng lastDriverLocation = null;
    /**
     * Counts queued driver moves so that every third one recenters the camera on the markers.
     */
    private int moveMarkerCount = 0;
    /**
     * The passenger's latest position, which createExecuteLog sends as its remark.
     */
    private LatLng lastLatLng = null;
    /**
     * Set once the map has loaded, so setMapByTravel knows whether it can draw the first location
     * at once.
     */
    private boolean mapInited = false;
    /**
     * Null until the order query returns; most methods and the push handler do nothing while it is
     * null.
     */
    private TravelOrder travelOrder = null;
    private String travelOrderId = "";
    
    private Driver driver = null;
    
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
    private CircleImageView driverHeadImg;
    private ImageView driverCallBtn;
    
    ComplainDialog complainDialog;
    
    /**
     * Recomputed in setTravelOrderInfo and cleared by a confirmed payment in queryPayState.
     */
    boolean isNeedPay = true;
    
    /**
     * setTravelOrderState keeps this true exactly while the order type is 3, and getOnCar clears
     * it on success.
     */
    boolean isNeedGetOnCar = false;
    
    /**
     * Kept in a field so onItemClick can map the tapped position back to the option label.
     */
    private String[] paymentTypes;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel2);
        me = this;
        // Registered before the order query, so pushes that arrive in the meantime reach
        // onMessageRecived.
        WebSocketClientManager.getInstance().addListener(me);
        WebSocketClientManager.getInstance().reLoginListenner = me;
        initMap();
        initView();
        initTitle();
        // baseMapFragment is created in initMap, so initMap must run before this transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.travelMap, baseMapFragment, "base_map_fragment").commit();
        // getTravelOrder reads travelOrderId, so the id must be taken from the intent before the
        // query starts.
        travelOrderId = getIntent().getStringExtra("travelOrderId");
        getTravelOrder();
    }
    
    private void initMap() {
        baseMapFragment = BaseMapFragment.newInstance(this.getBaseContext());
        // The map load and the order query finish in either order: this callback draws the
        // location if the order is already there, and setMapByTravel draws it if the map is
        // already loaded.
        baseMapFragment.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mapInited = true;
                LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
                if (latLng != null && travelOrder != null) {
                    onLocationChange(latLng, CFLocation.getInstance().getLastKnownRotateAngle());
                }
            }
        });
        // Location sensing runs in MODE_2S while this screen is open; onDestroy sets it back to
        // MODE_5S.
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_2S);
    }
    
    private void initTitle() {
        mTitleBar = (AmcTitleBar) findViewById(R.id.titleBar);
        StatusBarUtil.setColor(me, getResources().getColor(R.color.res_primary), 0);
        mTitleBar.setTitle("行程详情");
        mTitleBar.setColor(getResources().getColor(R.color.res_primary), getResources().getColor(R.color.res_white));
        mTitleBar.setLeftText("返回");
        mTitleBar.setLeftImageResource(R.drawable.title_bar_left_arrows);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    
    private void initView() {
        travelTipsView = (TextView) findViewById(R.id.travelTipsView);
        travelPriceView = (TextView) findViewById(R.id.travelPriceView);
        travelFromLocalView = (TextView) findViewById(R.id.travelFromLocalView);
        travelToLocalView = (TextView) findViewById(R.id.travelToLocalView);
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(me);
        complainBtn = (TextView) findViewById(R.id.complainBtn);
        complainBtn.setOnClickListener(me);
        actionBtn = (Button) findViewById(R.id.actionBtn);
        // All four clickable views route to this activity's onClick, which dispatches on the view
        // id.
        actionBtn.setOnClickListener(me);
        
        driverInfo = findViewById(R.id.driverInfo);
        driverName = (TextView) findViewById(R.id.driver_name);
        driverCarInfo = (TextView) findViewById(R.id.driver_car_info);
        driverScore = (TextView) findViewById(R.id.driver_score);
        ratingStart = (RatingBar) findViewById(R.id.rating_start);
        driverHeadImg = (CircleImageView) findViewById(R.id.driver_head);
        driverCallBtn = (ImageView) findViewById(R.id.driver_call);
        driverCallBtn.setOnClickListener(me);
    }
    
    /**
     * Loads the order for travelOrderId; only a system result that passes validCount(1) is
     * applied. cancelTravel also calls this to refresh the order after a refused cancel.
     */
    private void getTravelOrder() {
        if (!StringUtil.isBlank(travelOrderId)) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("travelOrderId", travelOrderId);
            RequestUtil.request(UrlMapping.TRAVELORDER_QUERY_BY_ID(), param, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    if (result.isSysResult()) {
                        if (result.validCount(1)) {
                            travelOrder = JSON.parseObject(result.firstObjectString(), TravelOrder.class);
                            setTravelOrderInfo();
                            // Adds the location listener unless the order's type is 4 or 5.
                            setMapByTravel();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Orders of type 4 or 5 get no location listener, so no passenger marker is drawn for them
     * here.
     */
    private void setMapByTravel() {
        if (travelOrder != null && travelOrder.getOrderType() != 4 && travelOrder.getOrderType() != 5) {
            LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
            if (latLng != null && mapInited) {
                onLocationChange(latLng, CFLocation.getInstance().getLastKnownRotateAngle());
            }
            CFLocation.getInstance().addListener(me);
        }
    }
    
    private void cancelTravel() {
        if (travelOrder != null) {
            // Types above 3 are refused with a toast; types up to 3 go on to a confirmation before
            // the cancel request is sent.
            if (travelOrder.getOrderType() > 3) {
                ToastUtil.show("你已经上车，无法取消当前行程，如有疑问，请联系司机");
            } else {
                // Reads the id from the intent again; this local shadows the field of the same
                // name.
                final String travelOrderId = getIntent().getStringExtra("travelOrderId");
                Map<String, String> param = new HashMap<String, String>();
                param.put("travelOrderId", travelOrderId);
                RequestUtil.requestConfirm("取消提示", "你确认取消当前订单吗？", "取消", "确定", "正在取消...", UrlMapping.CANCEL_TRAVEL(), param, new RequestOnce.ResponseListener() {
                            @Override
                            public void onResponse(ResponseResult result) {
                                if (result.isSysResult()) {
                                    // A successful cancel just closes the screen; no result code
                                    // is set.
                                    finish();
                                } else {
                                    // Error type 2 reloads the order so the screen shows the state
                                    // the server holds.
                                    if (result.getErrorType() == 2) {
                                        getTravelOrder();
                                    }
                                }
                                // Hides the loading dialog whatever the outcome.
                                LoadingDialog.getInstance().hideLoading();
                            }
                        }
                );
            }
        }
    }
    
    private void setTravelOrderInfo() {
        if (travelOrder != null) {
            travelPriceView.setText(travelOrder.getTotalPrice() + "元");
            travelFromLocalView.setText(travelOrder.getFcName() + "." + travelOrder.getFromLocale());
            travelToLocalView.setText(travelOrder.getTcName() + "." + travelOrder.getToLocale());
            // The order counts as paid when the pay-confirmed flag is set or the pay state is
            // TRADE_FINISHED or TRADE_SUCCESS.
            if (travelOrder.getIsConfirmPay() || travelOrder.getPayState().equals("TRADE_FINISHED") || travelOrder.getPayState().equals("TRADE_SUCCESS")) {
                isNeedPay = false;
            } else {
                isNeedPay = true;
            }
            // Re-applies the order's own type so the flags, button and tips match the freshly
            // loaded order.
            setTravelOrderState(travelOrder.getOrderType());
            getDriverInfo();
        }
    }
    
    /**
     * Loads the order's driver; the reply is applied only while the order type is 3 or higher.
     */
    private void getDriverInfo() {
        if (!StringUtil.isBlank(travelOrderId)) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("travelOrderId", travelOrderId);
            RequestUtil.request(UrlMapping.QUERY_DRIVER_BY_TRAVEL(), param, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    if (result.isSysResult()) {
                        if (result.validCount(1)) {
                            // For example, an order still of type 2 ignores the reply, leaving
                            // driver null and the driver panel as it was.
                            if (travelOrder.getOrderType() >= 3) {
                                driver = JSON.parseObject(result.firstObjectString(), Driver.class);
                                setDriverInfo();
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * With no driver the panel is hidden, which is how resetPage clears it; otherwise fills in the
     * panel and sets up map tracking for that driver.
     */
    private void setDriverInfo() {
        if (driver == null) {
            driverInfo.setVisibility(View.GONE);
        } else {
            // A new driver gets a move queue; a reloaded one keeps the queue its looper runs.
            if (moveMarker == null) {
                moveMarker = new MoveMarker();
            }
            // Restarts the count so the camera recenters after the third move of this driver.
            moveMarkerCount = 0;
            driverName.setText(driver.getDriverName() + "." + driver.getCarNO());
            driverCarInfo.setText(driver.getCarName());
            driverScore.setText(driver.getScore() + "分");
            ratingStart.setRating(driver.getScore());
            if (!StringUtil.IsEmptyOrNullString(driver.getPhotoId())) {
                driverHeadImg.setImgHeight(48);
                driverHeadImg.setImgWidth(48);
                // The photo URL is the configured base URL, a slash and the photo id.
                ImageUtil.setImg(driverHeadImg, BaseSettings.getInstance().getBaseUrl() + "/" + driver.getPhotoId());
            }
            driverInfo.setVisibility(View.VISIBLE);
            // Always unsubscribes first and resubscribes only while the order is activated, so an
            // inactive order ends up unsubscribed from this driver.
            passengerRemoveSubscribe();
            if (travelOrder.getIsActivated()) {
                passengerAddSubscribe();
            }
        }
    }
    
    /**
     * Sends the driver id to the subscribe endpoint; the response is not read. Does nothing
     * without a driver.
     */
    private void passengerAddSubscribe() {
        if (driver != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("driverId", driver.getOid());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_ADD_SUBSCRIBE(), map);
        }
    }
    
    /**
     * Counterpart of passengerAddSubscribe, also called from onDestroy; does nothing without a
     * driver.
     */
    private void passengerRemoveSubscribe() {
        if (driver != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("driverId", driver.getOid());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_REMOVE_SUBSCRIBE(), map);
        }
    }
    
    /**
     * A blank text picks the message from the order type; types outside -1 to 5 leave the current
     * text unchanged. A non-blank text, such as a pushed msg, is shown as it is.
     */
    private void setTips(String tips) {
        if (travelOrder != null) {
            if (StringUtil.isBlank(tips)) {
                switch (travelOrder.getOrderType()) {
                    case -1:
                        travelTipsView.setText("行程已经取消");
                        break;
                    case 0:
                        travelTipsView.setText("你的行程已经完成，欢迎下次乘坐");
                        break;
                    case 1:
                        travelTipsView.setText("调度已经派单，请等待司机接单");
                        break;
                    case 2:
                        travelTipsView.setText("调度已经派单，请等待司机接单");
                        break;
                    case 3:
                        travelTipsView.setText("司机已经接单");
                        break;
                    case 4:
                        travelTipsView.setText("您已经上车，请等待出发...");
                        break;
                    case 5:
                        travelTipsView.setText("正在前往目的地，祝你旅途愉快");
                        break;
                }
            } else {
                travelTipsView.setText(tips);
            }
        }
    }
    
    /**
     * Runs after a cancel push (7) or push 27, once the caller has set the new order type. Stops
     * the driver animation, forgets the driver and redraws the page from the order.
     */
    private void resetPage() {
        travelOrder.setIsActivated(false);
        if (moveMarker != null) {
            // The id is captured now because driver is set to null below, before the looper
            // reports that it stopped.
            final String driverId = driver.getOid();
            moveMarker.setStopMoveLooperListener(new MoveMarker.StopMoveLooperListener() {
                @Override
                public void onStoped() {
                    // The driver marker is removed only after the looper has stopped, so no queued
                    // move touches it after removal.
                    baseMapFragment.removeMarker(driverId);
                }
            });
            moveMarker.stopMoveLooper();
        }
        // Listens to location again for the order that has just been reset.
        CFLocation.getInstance().addListener(me);
        
        driver = null;
        lastDriverLocation = null;
        moveMarker = null;
        moveMarkerCount = 0;
        
        // setTravelOrderInfo recomputes flags and tips; setDriverInfo then sees a null driver and
        // hides the panel.
        setTravelOrderInfo();
        setDriverInfo();
    }
    
    /**
     * Tells the server the passenger has boarded this driver's car; needs both the order and the
     * driver.
     */
    private void getOnCar() {
        if (travelOrder != null && driver != null) {
            LoadingDialog.getInstance().showLoading("正在提交...");
            Map<String, String> params = new ArrayMap<String, String>();
            params.put("driverId", driver.getOid());
            params.put("travelOrderId", travelOrderId);
            RequestUtil.request(UrlMapping.URL_GET_ON_CAR(), params, false, true, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    LoadingDialog.getInstance().hideLoading();
                    if (result.isSysResult() && result.validCount(1)) {
                        isNeedGetOnCar = false;
                        // On success the order moves to type 4 locally, which hides the button via
                        // setActionBtnByState.
                        setTravelOrderState(4);
                    } else {
                        // Error type 3 turns the order to online-only payment and opens the
                        // payment sheet; after payment, queryPayState calls getOnCar again while
                        // the type is still 3 or lower.
                        if (result.getErrorType() == 3) {
                            travelOrder.setPaymentType(PaymentType.PAYMENT_ONLY_ONLINE);
                            pay();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Offers the payment options derived from the order's payment type in an action sheet.
     */
    private void pay() {
        if (travelOrder != null) {
            paymentTypes = PaymentType.getPaymentTypes(travelOrder.getPaymentType());
            new AlertView("支付选项", "请选择支付方式", "取消支付", null, paymentTypes, TravelActivity.this, AlertView.Style.ActionSheet,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (travelOrder != null && position != -1) {
                                // Only the option labelled 微信支付 starts a payment; any other
                                // selection does nothing.
                                if (paymentTypes[position].equals("微信支付")) {
                                    Map<String, String> payParams = new HashMap<>();
                                    payParams.put("orderId", travelOrder.getOid());
                                    payParams.put("payType", "10");
                                    // Records the pay type on the order, which queryPayState sends
                                    // with each poll.
                                    travelOrder.setPayType(PayType.WX_APP_PAY);
                                    IPayLogic.getIntance(TravelActivity.this).WXPay(UrlMapping.WX_PAY(), payParams, TravelActivity.this);
                                }
                            }
                        }
                    }).show();
        }
    }
    
    /**
     * Ignores positions from any driver but the current one. The first position creates the marker
     * and starts the move looper once; each later position that differs becomes a move from
     * lastDriverLocation to the new point.
     */
    private void shareLocation(String driverId, LatLng latLng, int rotateAngle) {
        if (driverId.equals(driver.getOid())) {
            if (!baseMapFragment.containsMarkerKey(driverId)) {
                baseMapFragment.createMarker(driverId, latLng, rotateAngle, R.drawable.map_icon_fast);
                lastDriverLocation = latLng;
                moveMarker.moveLooper();
            } else {
                //如果latLng不等于前一个值
                if (!lastDriverLocation.equals(latLng)) {
                    Marker marker = baseMapFragment.getMarker(driverId);
                    MoveMarkerData moveMarkerData = new MoveMarkerData(marker, lastDriverLocation, latLng);
                    lastDriverLocation = latLng;
                    moveMarker.queue.add(moveMarkerData);
                    moveMarkerCount++;
                    // For example, with moves 1 and 2 the camera stays; move 3 recenters it and
                    // the count starts over at 0.
                    if (moveMarkerCount == 3) {
                        moveMarkerCount = 0;
                        baseMapFragment.changeCameraByMarkers();
                    }
                }
            }
        }
    }
    
    /**
     * Sends nothing until a passenger position is known; the remark is "latitude,longitude", e.g.
     * "30.5,114.3", and the order id is left out when blank.
     */
    private void createExecuteLog(int type, String travelOrderId) {
        if (lastLatLng != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("remark", lastLatLng.latitude + "," + lastLatLng.longitude);
            jsonObject.put("type", type);
            if (!StringUtil.isBlank(travelOrderId))
                jsonObject.put("travelOrderId", travelOrderId);
            Map<String, String> param = new HashMap<String, String>();
            param.put("executeLog", jsonObject.toJSONString());
            RequestUtil.request(UrlMapping.URL_EXECUTELOG_CREATEORUPDATE(), param);
        }
    }
    
    /**
     * Marks the order PAY_PROCESSING locally on any response; the action button depends only on
     * the order type and the flags, so it does not change here.
     */
    private void change2Wait() {
        if (travelOrder != null) {
            Map<String, String> params = new HashMap<>();
            params.put("orderId", travelOrder.getOid());
            RequestUtilV2.request(UrlMapping.CHANGE_2_PROCESSINGY(), params, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity entity) {
                    travelOrder.setPayState("PAY_PROCESSING");
                    setActionBtnByState();
                }
            });
        }
    }
    
    /**
     * One poll timer at a time; it is cancelled on a confirmed payment, before a new loop starts
     * and in onDestroy.
     */
    Timer queryPayStateTimer;
    
    private void loopQueryPayState() {
        LoadingDialog.getInstance().showLoading("正在支付...");
        if (queryPayStateTimer != null) queryPayStateTimer.cancel();
        queryPayStateTimer = new Timer();
        // Delay 0 and period 2000 ms: the first poll runs at once, then every two seconds until
        // cancelled.
        queryPayStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryPayState();
            }
        }, 0, 2000);
    }
    
    /**
     * Polls the payment state for the order; skipped while the order's pay type is -1.
     */
    private void queryPayState() {
        if (travelOrder != null) {
            if (travelOrder.getPayType() != -1) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderId", travelOrder.getOid());
                params.put("payType", travelOrder.getPayType() + "");
                RequestUtilV2.request(UrlMapping.QUERY_ORDER(), params, new RequestOnceV2.ResponseListener() {
                    @Override
                    public void onResponse(ResponseEntity entity) {
                        if (entity.isSuccess()) {
                            // The loading dialog is hidden on any successful poll, even one that
                            // has not yet found the order paid.
                            LoadingDialog.getInstance().hideLoading();
                            String payState = (String) entity.getData();
                            // Only the first success counts; polls still on their way find it paid.
                            if (isNeedPay && (payState.equals("TRADE_SUCCESS") || payState.equals("TRADE_FINISHED"))) {
                                ToastUtil.show("支付成功");
                                travelOrder.setPaymentType(PaymentType.PAYMENT_DO_NOTHING);
                                isNeedPay = false;
                                setActionBtnByState();
                                // A payment made before boarding is followed right away by the
                                // boarding request.
                                if (travelOrder.getOrderType() <= 3) getOnCar();
                                if (queryPayStateTimer != null) queryPayStateTimer.cancel();
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Below type 3 the button is hidden. From type 3 the flags choose: both set gives the combined
     * board-and-pay label, one set gives its own label, none hides it. For example, type 3 unpaid
     * sets both flags and shows 确认上车(并支付).
     */
    private void setActionBtnByState() {
        if (travelOrder != null && travelOrder.getOrderType() >= 3) {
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
        } else {
            actionBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * Central state change: stores the type, derives isNeedGetOnCar, refreshes button and tips.
     */
    private void setTravelOrderState(int state) {
        travelOrder.setOrderType(state);
        isNeedGetOnCar = travelOrder.getOrderType() == 3;
        setActionBtnByState();
        setTips("");
        // Type 0 logs the arrival; the screen closes with result code 8 only if the order is
        // already paid, otherwise it stays open.
        if (state == 0) {
            createExecuteLog(ExecuteLogType.ARRIVE_TO_LOCAL, travelOrder.getOid());
            if (travelOrder.getIsConfirmPay() || travelOrder.getPayState().equals("TRADE_SUCCESS") || travelOrder.getPayState().equals("TRADE_FINISHED")) {
                Intent intent = new Intent();
                intent.putExtra("travelOrderId", getIntent().getStringExtra("travelOrderId"));
                setResult(8, intent);
                finish();
            }
        }
    }
    
    /**
     * Sends the complaint text for the order; the loading dialog and complaint dialog are hidden
     * whatever the outcome, and a success toast appears only on a system result.
     */
    private void complain(String text) {
        if (travelOrder != null) {
            LoadingDialog.getInstance().showLoading("正在提交");
            Map<String, String> params = new HashMap<>();
            params.put("depict", text);
            params.put("travelOrderId", travelOrder.getOid());
            RequestUtil.request(UrlMapping.complaint_complaintDriver(), params, new RequestOnce.ResponseListener() {
                @Override
                public void onResponse(ResponseResult result) {
                    LoadingDialog.getInstance().hideLoading();
                    complainDialog.hidePicker();
                    if (result.isSysResult()) {
                        ToastyUtil.showSuccess("投诉成功！");
                    }
                }
            });
        }
    }
    
    /**
     * Releases what onCreate and later steps set up: message and relogin listeners, the driver
     * subscription, the move looper, the location listener and the poll timer.
     */
    @Override
    public void onDestroy() {
        WebSocketClientManager.getInstance().removeListener(me);
        passengerRemoveSubscribe();
        if (moveMarker != null) {
            moveMarker.stopMoveLooper();
        }
        CFLocation.getInstance().removeListener(me);
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_5S);
        WebSocketClientManager.getInstance().reLoginListenner = null;
        if (queryPayStateTimer != null) {
            queryPayStateTimer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public void onLocationChange(LatLng latLng, int rotateAngle) {
        // The previous position is kept before the field is overwritten so the distance to it can
        // be measured.
        LatLng previousLatLng = lastLatLng;
        lastLatLng = latLng;
        if (isFirstLocation) {
            isFirstLocation = false;
            
            // Orders of type 1 to 3 show a pickup marker at the order's start point, keyed by the
            // order id and created only once.
            if (travelOrder.getOrderType() >= 1 && travelOrder.getOrderType() <= 3) {
                if (!baseMapFragment.containsMarkerKey(travelOrder.getOid()))
                    baseMapFragment.createMarker(travelOrder.getOid(), travelOrder.getFromLocaleXY(), 0, R.drawable.mylocation_icon);
            }
            
            // The marker is drawn 45 degrees off the heading, wrapped at 360: for example, 330
            // gives 375, which becomes 15.
            int markerAngle = rotateAngle + 45;
            if (markerAngle >= 360) markerAngle = markerAngle - 360;
            if (travelOrder.getOrderType() < 4)
                baseMapFragment.createLocationMarker(latLng, R.drawable.map_point_location_regular_pic, R.drawable.map_point_location_regular_bg, markerAngle);
        } else {
            // Reports the position only with a known driver and an order type below 5.
            if (driver != null && travelOrder.getOrderType() < 5) {
                // 与上一次位置相距超过5米才上报
                if (previousLatLng != null && AMapUtils.calculateLineDistance(previousLatLng, latLng) > 5) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("latitude", String.valueOf(latLng.latitude));
                    param.put("longitude", String.valueOf(latLng.longitude));
                    param.put("driverId", driver.getOid());
                    RequestUtil.request(UrlMapping.UPDATE_PASSENGER_LOCATION(), param);
                }
            }
            // Every later fix moves the location marker without moving the camera.
            baseMapFragment.updateLocaitonMarkerNoChangeCamera(latLng);
        }
    }
    
    @Override
    public void onRotateAngleChange(int rotateAngle) {
        // Same 45-degree offset as onLocationChange: for example, 315 gives 360, which wraps to 0.
        int markerAngle = rotateAngle + 45;
        if (markerAngle >= 360) markerAngle = markerAngle - 360;
        baseMapFragment.updateLocaitonMarker(markerAngle);
    }
    
    /**
     * City changes are not used by this screen.
     */
    @Override
    public void onCityChange(Address address) {
    
    }
    
    @Override
    public void onMessageRecived(final int type, final JSONObject jsonObject) {
        // Push callbacks are moved to the UI thread because each case updates views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the order has loaded there is nothing to update; its query answers with
                // the current state.
                if (travelOrder == null) {
                    return;
                }
                switch (type) {
                    case 7:    // 行程取消
                        // Applies only when the cancel is for this order.
                        if (travelOrder.getOid().equals(jsonObject.getString("travelOrderId"))) {
                            travelOrder.setOrderType(-1);
                            resetPage();
                        }
                        break;
                    case 8: // 行程完成
                        String driverId = jsonObject.getString("driverId");
                        // Only a completion from the current driver closes the screen with result
                        // code 8; setTravelOrderState(0) logs it.
                        if (driver != null && driverId.equals(driver.getOid())) {
                            setTravelOrderState(0);
                            Intent intent = new Intent();
                            intent.putExtra("travelOrderId", getIntent().getStringExtra("travelOrderId"));
                            setResult(8, intent);
                            finish();
                        }
                        break;
                    // Type 11 sets the order type to 2.
                    case 11:
                        setTravelOrderState(2);
                        break;
                    case 12:   // 司机接单
                        // The type is set to 3 before getDriverInfo runs, so its reply passes the
                        // type-3 check and the driver is shown.
                        setTravelOrderState(3);
                        travelOrder.setIsActivated(true);
                        getDriverInfo();
                        break;
                    case 14:    // 开始行程
                        String startedDriverId = jsonObject.getString("driverId");
                        // Only the current driver can move the order to type 5.
                        if (driver != null && startedDriverId.equals(driver.getOid())) {
                            setTravelOrderState(5);
                        }
                        break;
                    case 21:    // 司机位置共享
                        // Needs a known driver because shareLocation compares against its id and
                        // uses its move queue.
                        if (driver != null && travelOrder.getOrderType() <= 5) {
                            String senderId = jsonObject.getString("driverId");
                            LatLng latLng = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
                            int rotateAngle = jsonObject.getIntValue("rotateAngle");
                            shareLocation(senderId, latLng, rotateAngle);
                        }
                        break;
                    case 24:
                        // The server's msg replaces the tip, and the order is activated and
                        // subscribed to the driver's location.
                        String msg = jsonObject.getString("msg");
                        setTips(msg);
                        travelOrder.setIsActivated(true);
                        passengerAddSubscribe();
                        break;
                    case 27:
                        // Type 27 puts the order back to type 1 and clears the driver through
                        // resetPage.
                        travelOrder.setOrderType(1);
                        resetPage();
                        break;
                    case 31:    // 司机到达上车地址
                        // Shows the button without touching the flags, so it keeps the label
                        // setActionBtnByState set last.
                        actionBtn.setVisibility(View.VISIBLE);
                        setTips("司机已经到达指定上车地址，请尽快上车");
                        break;
                    case 101:   // 优惠券
                        ToastUtil.show(getApplicationContext(), "你有新的优惠券");
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    @Override
    public void onRelogin() {
        // Runs on the UI thread, shows the toast, then hands over to the application's relogin
        // with an empty argument.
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
                // The complaint dialog is created once and reused; its OK listener is set again on
                // each open.
                if (complainDialog == null) {
                    complainDialog = new ComplainDialog(me);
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
                // Needs both order and driver, and isFastDoubleClick drops rapid repeat taps.
                if (travelOrder != null && driver != null) {
                    if (!CommonUtils.isFastDoubleClick()) {
                        // When both are needed, boarding goes first; a server error type 3 then
                        // leads to payment inside getOnCar.
                        if (isNeedPay && isNeedGetOnCar) {
                            getOnCar();
                        } else if (isNeedPay) {
                            pay();
                        } else if (isNeedGetOnCar) {
                            getOnCar();
                        }
                    }
                }
                break;
            case R.id.driver_call:  // 司机电话
                if (!CommonUtils.isFastDoubleClick()) {
                    if (driver != null) {
                        String tel = driver.getTel();
                        // ACTION_DIAL opens the dialer with the driver's number filled in; the
                        // user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
        }
    }
    
    /**
     * The client-side success only starts the check: the order is marked processing, and isNeedPay
     * clears once QUERY_ORDER reports a settled state.
     */
    @Override
    public void onPaySuccess() {
        change2Wait();
        loopQueryPayState();
    }
    
    /**
     * Shows the error code and message; the order and flags are unchanged, so the button still
     * offers payment.
     */
    @Override
    public void onPayError(int error_code, String message) {
        ToastUtil.show("支付失败>" + error_code + " " + message);
    }
    
    @Override
    public void onPayCancel() {
        // Cancelling leaves the order and flags unchanged, so payment can be started again from
        // the button.
        ToastUtil.show("你取消了支付");
    }
}
