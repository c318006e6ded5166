/*
 * Shows a passenger's current trip on a map and keeps it in step with the server and the driver.
 * onCreate registers for pushed messages and re-login notices, adds the map fragment, wires the
 * views and queries the order named by the intent's "travelOrderId" extra. getNowTravel stores
 * travelOrder, starts location listening for most order types, sets the tip and pay state, and at
 * order type 3 or above loads the driver through getDriver, which fills the driver card and the
 * location subscription. Pushed messages then change the order type in memory, animate the driver
 * marker through a MoveMarker queue, reset the screen through goBack, or finish the activity.
 * travelOrder must be loaded before onLocationChange runs, and onDestroy undoes the registrations
 * made in onCreate and getNowTravel.
 */
package com.bellevik.passenger;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Driver;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.ImageUtil;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.model.ExecuteLogType;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amap.MoveMarker;
import com.jalvivik.aframework.vendor.amap.MoveMarkerData;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.dialog.BaseDialog2;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.view.CircleImageView;
import com.jalvivik.aframework.widget.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes location fixes and heading changes from CFLocation, and pushed messages and re-login
 * notices from WebSocketClientManager; onDestroy removes this activity from both sources.
 */
public class NewTravelActivity extends AppCompatActivity implements CFLocation.LocationChangeListener,
        WebSocketClientManager.OnMessageListener, WebSocketClientManager.OnReLoginListenner {

    static final String TAG = "TravelActivity";

    TextView driverName;
    TextView driverCarInfo;
    CircleImageView driverHead;
    TextView driverScore;
    TextView tips;
    ImageView callBtn;
    View travelCarInfo;
    RatingBar ratingBar;
    View tipsView;
    View foldViewBtn;
    Button payBtn;
    Button getOnCarBtn;

    private BaseMapFragment baseMapFragment;
    /**
     * Null until getDriver parses a response, and reset to null by goBack; the message handlers
     * for types 8, 14 and 21 check it before use.
     */
    Driver driver = null;
    /**
     * Set by getNowTravel, but pushed messages also change its order type and activation in memory
     * (goBack sets 1, type 12 sets 3, type 14 sets 5, type 8 sets 0), so it can differ from the
     * server until the next query.
     */
    private TravelOrder travelOrder = null;
    /**
     * The first fix creates the markers; later fixes only move the location marker and may report
     * the position.
     */
    private boolean isFirstLocation = true;
    /**
     * Refers to this activity inside anonymous listeners, where "this" would mean the listener.
     */
    private NewTravelActivity me = null;
    TextView title;
    /**
     * Created lazily in getDriver, stopped and dropped in goBack, and stopped in onDestroy.
     */
    private MoveMarker moveMarker = null;
    /**
     * Start point of the next driver animation segment; set when the driver marker is first
     * created and advanced with each new position.
     */
    private LatLng lastDriverLocation = null;
    /**
     * Counts queued animation segments so the camera is refitted on every third one.
     */
    private int moveMarkerCount = 0;
    /**
     * Passenger's latest fix, read by the distance check in onLocationChange and by
     * createExecuteLog.
     */
    private LatLng lastLatLng = null;
    /**
     * Lets getNowTravel know whether it can draw the first position itself or must leave it to the
     * map-loaded callback.
     */
    private boolean mapInited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        me = this;

        // Registering before the order query returns means messages can arrive while travelOrder
        // is still null.
        WebSocketClientManager.getInstance().addListener(this);
        WebSocketClientManager.getInstance().reLoginListenner = this;
        setContentView(R.layout.activity_travel);

        baseMapFragment = BaseMapFragment.newInstance(getBaseContext());
        // The map load and the order query finish in either order: this callback draws the first
        // position when the order came first, and getNowTravel does it, via mapInited, when the
        // map came first.
        baseMapFragment.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mapInited = true;

                LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
                if (latLng == null) {
                    return;
                }

                if (travelOrder == null) {
                    return;
                }

                // Being the first call, this creates the pickup and location markers rather than
                // just moving them.
                onLocationChange(latLng, CFLocation.getInstance().getLastKnownRotateAngle());
            }
        });


        // MODE_2S is held for this screen's lifetime; onDestroy sets MODE_5S again.
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_2S);

        // The fragment goes into the travel_map container under the tag "base_map_fragment",
        // replacing any fragment already there.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.travel_map, baseMapFragment, "base_map_fragment")
                .commit();

        travelCarInfo = findViewById(R.id.travel_car_info);
        driverName = (TextView) findViewById(R.id.driver_name);
        driverCarInfo = (TextView) findViewById(R.id.driver_car_info);
        driverHead = (CircleImageView) findViewById(R.id.driver_head);
        driverScore = (TextView) findViewById(R.id.driver_score);
        callBtn = (ImageView) findViewById(R.id.driver_call);

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps that follow the previous one too quickly, so one press opens the
                // dialer once.
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }


                String phoneNum = driver.getTel();
                // ACTION_DIAL opens the dialer with the driver's number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ratingBar = (RatingBar) findViewById(R.id.rating_start);

        tips = (TextView) findViewById(R.id.tips);
        tipsView = findViewById(R.id.tips_panel);
        foldViewBtn = findViewById(R.id.fold);
        foldViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(17)
            public void onClick(View view) {
                // Only VISIBLE counts as shown, so a panel that is INVISIBLE or GONE becomes
                // VISIBLE on the next tap.
                int isVisibility = tipsView.getVisibility();
                if (isVisibility == View.VISIBLE) {
                    tipsView.setVisibility(View.GONE);
                } else {
                    tipsView.setVisibility(View.VISIBLE);
                }
            }
        });

        // isFirst true makes this query also start location listening, set the payment state and
        // set the first tip.
        getNowTravel(getIntent().getStringExtra("travelOrderId"), true);

        payBtn = (Button) findViewById(R.id.payBtn);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        getOnCarBtn = (Button) findViewById(R.id.getOnCarBtn);
        getOnCarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetOnCarDialog();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity with a toast saying the trip can be opened again from
        // the trip list, and returns true so the default handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ToastUtil.show(MyApplication.getAppContext(), "通过行程列表，可以再次进入该行程");
            this.finish();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks the server to cancel the order from the intent extra, showing a loading dialog until
     * the answer comes.
     */
    public void cancelTravel() {
        LoadingDialog.getInstance().showLoading("正在取消...");

        Map<String, String> param = new HashMap<String, String>();
        param.put("travelOrderId", this.getIntent().getStringExtra("travelOrderId"));

        RequestUtil.request(UrlMapping.CANCEL_TRAVEL(), param, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                // Success closes the screen; error type 2 re-queries the order with isFirst false,
                // which only refreshes the toolbar and, from type 3, the driver. The loading
                // dialog is hidden in every case.
                if (result.isSysResult()) {
                    me.finish();
                } else {
                    if (result.getErrorType() == 2) {
                        getNowTravel(getIntent().getStringExtra("travelOrderId"), false);
                    }
                }

                LoadingDialog.getInstance().hideLoading();
            }
        });
    }

    private void getNowTravel(final String travelOrderId, final boolean isFirst) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("travelOrderId", travelOrderId);

        // Only a successful result that passes validCount(1) is used; any other response is
        // dropped without a message.
        RequestUtil.request(UrlMapping.TRAVELORDER_QUERY_BY_ID(), param, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                if (result.isSysResult() && result.validCount(1)) {
                    travelOrder = JSON.parseObject(result.firstObjectString(), TravelOrder.class);
                    if (travelOrder == null) {
                        ToastUtil.show(BaseApplication.getAppContext(), "未查询到行程");
                        return;
                    }

                    // Types 4 and 5 skip location listening here; for the other types the first
                    // query draws the position at once if the map is ready and then subscribes to
                    // fixes.
                    if (travelOrder.getOrderType() != 4 && travelOrder.getOrderType() != 5) {
                        if (isFirst) {
                            LatLng latLng = CFLocation.getInstance().getLastKnownLatLng();
                            if (latLng != null && mapInited) {
                                onLocationChange(latLng, CFLocation.getInstance().getLastKnownRotateAngle());
                            }

                            CFLocation.getInstance().addListener(me);
                        }
                    }

                    // Gated on isFirst so a re-query after a failed cancel does not reset the pay
                    // button or the tip. Order types not listed in the switch leave the tip
                    // unchanged.
                    if (isFirst) {
                        dealPaymentType(travelOrder.getPaymentType());

                        switch (travelOrder.getOrderType()) {
                            case 2:
                                tips.setText("调度已经派单，请等待司机接单");
                                break;
                            case 3:
                                getOnCarBtn.setVisibility(View.VISIBLE);
                                tips.setText("司机已经接单");
                                break;
                            case 4:
                                tips.setText("您已经上车，请等待出发...");
                                break;
                            case 5:
                                tips.setText("开始前往目的地，祝你路途愉快");
                                break;
                        }
                    }

                    // Runs on every successful response, so each re-query sets the toolbar
                    // listeners again.
                    initToolbar();
                    // The driver is loaded only from type 3, the type whose tip says the driver
                    // has accepted.
                    if (travelOrder.getOrderType() >= 3) {
                        initTravel();
                    }
                }
            }
        });
    }

    private void initTravel() {
        // Uses the id from the intent extra, not the one stored in travelOrder.
        getDriver(this.getIntent().getStringExtra("travelOrderId"));
    }

    private void getDriver(String travelOrderId) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("travelOrderId", travelOrderId);
        RequestUtil.request(UrlMapping.QUERY_DRIVER_BY_TRAVEL(), param, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                if (!result.isSysResult() || !result.validCount(1)) {
                    return;
                }

                // The order type can drop below 3 while this request is in flight (goBack sets 1),
                // and then the late driver is not shown.
                if (me.travelOrder.getOrderType() < 3) {
                    return;
                }

                driver = JSON.parseObject(result.firstObjectString(), Driver.class);
                if (driver == null) {
                    return;
                }

                // A new driver gets a MoveMarker (a reloaded one keeps the queue its looper runs)
                // and a fresh move count. Type 21 messages feed its queue.
                if (moveMarker == null) {
                    moveMarker = new MoveMarker();
                }
                moveMarkerCount = 0;

                // Shown as name, a dot, then car number.
                driverName.setText(driver.getDriverName() + "." + driver.getCarNO());
                driverCarInfo.setText(driver.getCarName());
                driverScore.setText(driver.getScore() + "分");
                ratingBar.setRating(driver.getScore());
                // The photo URL is the base URL, a slash and the photo id, loaded at 48 by 48.
                if (!StringUtil.IsEmptyOrNullString(driver.getPhotoId())) {
                    driverHead.setImgHeight(48);
                    driverHead.setImgWidth(48);
                    ImageUtil.setImg(driverHead, BaseSettings.getInstance().getBaseUrl() + "/" + driver.getPhotoId());
                }

                travelCarInfo.setVisibility(View.VISIBLE);

                // The driver field already holds the new driver here, so this removes that
                // driver's subscription and adds it back only when the order is activated; an
                // order that is not activated ends up unsubscribed.
                passengerRemoveSubscribe();
                if (travelOrder.getIsActivated()) {
                    passengerAddSubscribe();
                }
            }
        });
    }

    /**
     * A request without a response listener; with no driver loaded it sends nothing.
     */
    private void passengerAddSubscribe() {
        if (driver != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("driverId", driver.getOid());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_ADD_SUBSCRIBE(), map);
        }
    }

    /**
     * Mirrors passengerAddSubscribe with the remove URL and also sends nothing without a driver.
     */
    private void passengerRemoveSubscribe() {
        if (driver != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("driverId", driver.getOid());
            RequestUtil.request(UrlMapping.LOCATION_PASSENGER_REMOVE_SUBSCRIBE(), map);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Removing the message listener first stops pushed messages from reaching views that are
        // being torn down.
        WebSocketClientManager.getInstance().removeListener(this);
        // Runs before driver is cleared, so the unsubscribe names the current driver.
        this.passengerRemoveSubscribe();

        if (moveMarker != null) {
            moveMarker.stopMoveLooper();
        }

        CFLocation.getInstance().removeListener(this);
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_5S);

        WebSocketClientManager.getInstance().reLoginListenner = null;

        super.onDestroy();
    }

    @Override
    public void onLocationChange(LatLng latLng, int rotateAngle) {
        // Kept before lastLatLng is overwritten so the distance check compares the new fix with
        // the previous one.
        LatLng previousLatLng = lastLatLng;
        lastLatLng = latLng;

        if (isFirstLocation) {
            isFirstLocation = false;

            // Types 1 to 3 get a marker at the order's pickup point, keyed by the order id so it
            // is created once.
            if (travelOrder.getOrderType() >= 1 && travelOrder.getOrderType() <= 3 && !baseMapFragment.containsMarkerKey(travelOrder.getOid())) {
                baseMapFragment.createMarker(travelOrder.getOid(), travelOrder.getFromLocaleXY(), 0, R.drawable.mylocation_icon);
            }

            // Adds 45 degrees and wraps past 360; for example 330 becomes 375 and then 15.
            int rotateAngleTmp = rotateAngle + 45;
            if (rotateAngleTmp >= 360) {
                rotateAngleTmp = rotateAngleTmp - 360;
            }

            // From type 4 no location marker is created.
            if (travelOrder.getOrderType() < 4) {
                baseMapFragment.createLocationMarker(latLng, R.drawable.map_point_location_regular_pic,
                        R.drawable.map_point_location_regular_bg, rotateAngleTmp);
            }
        } else {

            // previousLatLng is non-null here because the first call stores lastLatLng. A move of
            // more than 5 metres is reported to the server, and only while a driver is loaded and
            // the type is below 5.
            if (driver != null && travelOrder.getOrderType() < 5) {
                if (AMapUtils.calculateLineDistance(previousLatLng, latLng) > 5f) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("latitude", String.valueOf(latLng.latitude));
                    param.put("longitude", String.valueOf(latLng.longitude));
                    param.put("driverId", driver.getOid());

                    RequestUtil.request(UrlMapping.UPDATE_PASSENGER_LOCATION(), param);
                }
            }

            baseMapFragment.updateLocaitonMarkerNoChangeCamera(latLng);
        }
    }

    @Override
    public void onRotateAngleChange(int rotateAngle) {
        // Same 45-degree offset as the first fix; 350 becomes 395 and then 35. One subtraction
        // keeps inputs from 0 to 359 in that range.
        int rotateAngleTmp = rotateAngle + 45;
        if (rotateAngleTmp >= 360) {
            rotateAngleTmp = rotateAngleTmp - 360;
        }
        baseMapFragment.updateLocaitonMarker(rotateAngleTmp);
    }

    /**
     * City changes do not affect this screen.
     */
    @Override
    public void onCityChange(Address address) {

    }

    @Override
    public void onMessageRecived(final int type, final JSONObject jsonObject) {
        // All handling is posted to the UI thread, so fields and views are changed only on that
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the order has loaded there is nothing to update; its query answers with
                // the current state.
                if (travelOrder == null) {
                    return;
                }
                switch (type) {
                    case 21:
                        // Positions are ignored with no driver loaded or once the order type is
                        // above 5.
                        if (driver == null || travelOrder.getOrderType() > 5) {
                            return;
                        }

                        String driverId = jsonObject.getString("driverId");
                        // Positions from any other driver are dropped.
                        if (driverId.equals(driver.getOid())) {
                            LatLng latLng = new LatLng(jsonObject.getDouble("latitude"),
                                    jsonObject.getDouble("longitude"));

                            // The first position creates the driver marker and starts the looper.
                            // Each later position that differs from the last becomes a segment
                            // from lastDriverLocation to the new point on the queue, and a
                            // repeated identical position adds nothing.
                            if (!baseMapFragment.containsMarkerKey(driverId)) {
                                baseMapFragment.createMarker(driverId, latLng,
                                        jsonObject.getIntValue("rotateAngle"), R.drawable.map_icon_fast);
                                lastDriverLocation = latLng;
                                moveMarker.moveLooper();
                            } else {
                                if (!lastDriverLocation.equals(latLng)) {
                                    Marker marker = baseMapFragment.getMarker(driverId);
                                    MoveMarkerData moveMarkerData = new MoveMarkerData(marker, lastDriverLocation, latLng);
                                    lastDriverLocation = latLng;
                                    moveMarker.queue.add(moveMarkerData);
                                    moveMarkerCount++;

                                    // Counts 1, 2, 3 trigger a refit at 3 and a reset to 0, so the
                                    // camera follows every third segment instead of every one.
                                    if (moveMarkerCount == 3) {
                                        moveMarkerCount = 0;

                                        baseMapFragment.changeCameraByMarkers();
                                    }
                                }
                            }
                        }
                        break;
                    // The order is being dispatched again: goBack clears the driver, the tip panel
                    // is shown and the driver card hidden.
                    case 27:
                        tips.setText("调度正在重新派单，请稍后...");
                        goBack();
                        tipsView.setVisibility(View.VISIBLE);
                        travelCarInfo.setVisibility(View.GONE);
                        break;
                    case 7:
                        // Acts only when the message names this order; the server text replaces
                        // the tip only if the message carries "msg".
                        if (travelOrder.getOid().equals(jsonObject.getString("travelOrderId"))) {
                            goBack();
                            tipsView.setVisibility(View.VISIBLE);
                            travelCarInfo.setVisibility(View.GONE);

                            if (jsonObject.containsKey("msg")) {
                                tips.setText(jsonObject.getString("msg"));
                            }
                        }
                        break;
                    case 8:
                        if (driver == null) {
                            break;
                        }

                        String arrivedDriverId = jsonObject.getString("driverId");
                        if (arrivedDriverId.equals(driver.getOid())) {
                            // Arrival logs ARRIVE_TO_LOCAL at the last fix, sets type 0, returns
                            // result code 8 with the order id to the caller and closes the screen.
                            createExecuteLog(ExecuteLogType.ARRIVE_TO_LOCAL, travelOrder.getOid());
                            travelOrder.setOrderType(0);
                            tips.setText("你已经到达目的地，欢迎下次乘坐");

                            Intent intent = new Intent();
                            intent.putExtra("travelOrderId", me.getIntent().getStringExtra("travelOrderId"));
                            me.setResult(8, intent);

                            me.finish();
                        }
                        break;
                    case 12:
                        // Acceptance moves the order to type 3 and marks it activated before
                        // loading the driver, so getDriver passes its type check and subscribes.
                        travelOrder.setOrderType(3);
                        tips.setText("司机已经接单");
                        travelOrder.setIsActivated(true);
                        // Uses the order id from the message, not the intent.
                        getDriver(jsonObject.getString("travelOrderId"));
                        break;
                    case 11:
                        tips.setText("调度已经派单，请等待司机接单");
                        break;
                    case 24:
                        tips.setText(jsonObject.getString("msg"));
                        // Activation shows the server text and subscribes, which sends nothing
                        // until a driver is loaded.
                        travelOrder.setIsActivated(true);
                        passengerAddSubscribe();
                        break;
                    case 14:
                        String startedDriverId = jsonObject.getString("driverId");
                        if (driver != null && startedDriverId.equals(driver.getOid())) {
                            // Type 5 also stops the position reports in onLocationChange.
                            travelOrder.setOrderType(5);
                            tips.setText("开始前往目的地，祝你路途愉快");
                        }
                        break;
                    case 101:
                        ToastUtil.show(getApplicationContext(), "你有新的优惠券");
                        break;
                    case 31:
                        // The driver is at the pickup point: the boarding button is shown and the
                        // confirm dialog opens right away.
                        tips.setText("司机已经到达指定上车地址，请尽快上车");
                        getOnCarBtn.setVisibility(View.VISIBLE);
                        showGetOnCarDialog();
                        break;
                }
            }
        });
    }

    private void goBack() {
        // Puts the order back to type 1, not activated, and drops all driver state so a later
        // acceptance starts fresh.
        this.travelOrder.setOrderType(1);
        travelOrder.setIsActivated(false);
        if (moveMarker != null) {
            // The listener removes the driver's map marker once the looper has stopped.
            moveMarker.setStopMoveLooperListener(new MoveMarker.StopMoveLooperListener() {
                @Override
                public void onStoped() {
                    baseMapFragment.removeMarker(driver.getOid());
                }
            });
            moveMarker.stopMoveLooper();
        }

        // Listens to fixes again, as getNowTravel does for a type 1 order.
        CFLocation.getInstance().addListener(this);
        // With moveMarker null, the next getDriver builds a new one, and with lastDriverLocation
        // null the next position creates a new marker.
        driver = null;
        lastDriverLocation = null;
        moveMarker = null;
        moveMarkerCount = 0;
    }

    private void initToolbar() {
        title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("我的行程");

        final View leftAction = findViewById(R.id.toolbar_left_action);
        final View rightAction = findViewById(R.id.toolbar_right_action);

        leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls onBackPressed directly, which does not go through onKeyDown, so no
                // toast is shown.
                onBackPressed();
            }
        });

        final TextView rightText = (TextView)findViewById(R.id.toolbar_right_action_text);
        rightText.setText("更多");
        rightText.setVisibility(View.VISIBLE);
        rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on each tap; its single item, at position 0, cancels the
                // trip.
                PopMenu popMenu = new PopMenu(me);
                popMenu.addItem("取消行程");
                popMenu.showAsDropDown(rightAction, rightAction.getWidth(), -10);
                popMenu.setItemClickListener(new PopMenu.OnPopItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        switch (position) {
                            case 0:
                                // 取消行程
                                cancelTravel();
                                break;
                        }
                    }
                });
            }
        });
    }

    private Polyline mVirtureRoad;
    /**
     * Builds a red circle of 0.02 degrees radius around a fixed centre and starts feeding its
     * points as driver positions.
     */
    private void initRoadData() {
        double cos;
        double sin;

        double lat1 = 39.916049;
        double lon1 = 116.399792;
        double d = 0.02;

        PolylineOptions polylineOptions = new PolylineOptions();
        double radina = 0;
        double r = d;
        double stepAngle = Math.PI / 180 * 5;
        while (radina < 2 * Math.PI) {
            cos = Math.cos(radina);
            sin = Math.sin(radina);
            // Angle 0 gives latitude 39.916049 - 0.02 and longitude 116.399792, south of the
            // centre; 90 degrees gives the centre latitude and longitude plus 0.02, east of it.
            float x = (float) (lat1 + (-cos * r));
            float y = (float) (lon1 + sin * r);
            polylineOptions.add(new LatLng(x, y));
            // Points come every 5 degrees until the angle passes pi, then every 30 degrees.
            if (radina > Math.PI) {
                stepAngle = Math.PI / 6;
            }
            radina += stepAngle;
        }

        // Adds the angle-0 point again so the line closes on its start.
        cos = Math.cos(0);//画合
        sin = Math.sin(0);
        float x = (float) (lat1 + (-cos * r));
        float y = (float) (lon1 + sin * r);
        polylineOptions.add(new LatLng(x, y));

        //向地图添加一个多段线（组成圆形）
        polylineOptions.width(10);
        polylineOptions.color(Color.RED);
        mVirtureRoad = baseMapFragment.getMap().addPolyline(polylineOptions);

        // The first position is sent one second after the circle is drawn.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Bound to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler();
    // Feeds the points of mVirtureRoad as driver position messages, one per second
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            JSONObject positionMessage = new JSONObject();
            positionMessage.put("latitude", mVirtureRoad.getPoints().get(nowIndex).latitude);
            positionMessage.put("longitude", mVirtureRoad.getPoints().get(nowIndex).longitude);
            positionMessage.put("rotateAngle", 0);

            // Advances before sending and stops rescheduling after the last point; nowIndex is
            // never reset.
            nowIndex += 1;
            onMessageRecived(21, positionMessage);
            if (nowIndex < mVirtureRoad.getPoints().size()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Index of the next point of mVirtureRoad to send.
     */
    private int nowIndex = 0;

    private void createExecuteLog(int type, String travelOrderId) {
        // Without any fix there is nothing to log, so nothing is sent.
        if (lastLatLng == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // The remark is latitude and longitude joined by a comma, for example "39.9,116.3".
        jsonObject.put("remark", String.valueOf(lastLatLng.latitude) + "," + String.valueOf(lastLatLng.longitude));
        jsonObject.put("type", type);
        if (!StringUtil.isBlank(travelOrderId)) {
            jsonObject.put("travelOrderId", travelOrderId);
        }

        Map<String, String> param = new HashMap<String, String>();
        // The whole log travels as one JSON string under "executeLog", with "travelOrderId" only
        // when it is not blank.
        param.put("executeLog", jsonObject.toJSONString());

        RequestUtil.request(UrlMapping.URL_EXECUTELOG_CREATEORUPDATE(), param);
    }

    @Override
    public void onRelogin() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tells the user the account was logged in on another device, then hands over to
                // the application's reLogin with an empty string.
                ToastUtil.show(BaseApplication.getAppContext(), "您已在其他设备上进行了登录");

                MyApplication.instance().reLogin("");
            }
        });
    }

    // 支付选项 actionSheet
    AlertView payActionSheetAlert;
    List<Map<String, String>> payOptions;
    /**
     * Builds a new action sheet on each tap with three payment choices and a cancel button, and
     * resets payOptions to an empty list.
     */
    private void pay() {
        payOptions = new ArrayList<Map<String, String>>();
        payActionSheetAlert = new AlertView("请选择支付方式", null, "取消", null,
                new String[]{"微信支付", "支付宝支付", "当面付"}, this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
            }
        });

        payActionSheetAlert.show();
    }

    /**
     * Negative types hide the pay button; 0 and above show it, and 3 also calls remindPay. For
     * example -1 hides it and 3 shows it.
     */
    private void dealPaymentType(int paymentType) {
        if (paymentType >= 0) {
            payBtn.setVisibility(View.VISIBLE);

            if (paymentType == 3) {
                remindPay();
            }
        } else {
            payBtn.setVisibility(View.GONE);
        }
    }

    private void remindPay() {}

    private void showGetOnCarDialog() {
        // The negative button carries the confirm label and submits; the positive button carries
        // the cancel label and only dismisses.
        BaseDialog2 dialog = new BaseDialog2.Builder(this).setTitle("确认上车？").setMessage("请确认你已经上车").setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Boarding names the driver, so it waits until one is loaded.
                if (driver != null) {
                    getOnCar(driver.getOid(), travelOrder.getOid());
                }
            }
        }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        dialog.show();
    }

    private void getOnCar(String driverId, String travelOrderId) {
        LoadingDialog.getInstance().showLoading("正在提交...");

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("driverId", driverId);
        params.put("travelOrderId", travelOrderId);
        // On success, the first object is the payment type as an integer string, which drives the
        // pay button. Error type 3 shows the pay state for type 3. Every failure shows the server
        // message once (toastError is off).
        RequestUtil.request(UrlMapping.URL_GET_ON_CAR(), params, false, true, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                // Hidden before either branch, so the loading dialog never stays up after a
                // response.
                LoadingDialog.getInstance().hideLoading();
                if (result.isSysResult() && result.validCount(1)) {
                    // A successful boarding hides the button so it cannot be submitted twice from
                    // this screen.
                    getOnCarBtn.setVisibility(View.GONE);

                    // A first object that is not an integer string throws NumberFormatException
                    // here.
                    int paymentType = Integer.parseInt(result.firstObjectString());
                    dealPaymentType(paymentType);
                } else {
                    if (result.getErrorType() == 3) {
                        dealPaymentType(3);
                    }

                    ToastUtil.show(NewTravelActivity.this, result.getSysMsg());
                }
            }
        });
    }
}
