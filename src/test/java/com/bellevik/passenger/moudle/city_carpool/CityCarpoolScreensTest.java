/*
 * Robolectric tests that drive the passenger app from login through the city carpool form and into
 * the trip screen that publishing opens. The backend's side is scripted through app.backend calls
 * such as take, confirm, arrive and finish. Every test begins with start(), which sets the
 * location fix, clears the cached service areas and logs in. The helpers fill the form, publish it
 * and open the trip screen. The fields app, main, orderId and screen carry state between the
 * helpers of one test, and tearDown resets what outlives it. Waits.until and the looper idles let
 * delayed and network work finish before each check.
 */
package com.bellevik.passenger.moudle.city_carpool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.bellevik.passenger.ContainerActivity;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.address.service.CityCarpoolAddressService;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.network.VolleySingleton;
import com.jalvivik.aframework.widget.city_index.CityIndexModel;
import com.jalvivik.aframework.widget.date_picker.DateModel;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import testing.AppDriver;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city carpool tab and its trip screen from the app's start, the driver played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CityCarpoolScreensTest {

    /**
     * Written as "latitude,longitude", as start() expects: the first test finds the camera at
     * LatLng(29.5586, 106.5772) after starting here.
     */
    private static final String JIEFANGBEI = "29.5586,106.5772";
    /**
     * Set anew by each start(); its backend records the last parameters sent to each path and
     * scripts the order's states.
     */
    private AppDriver app;
    /**
     * The activity that loggedIn() returns; the text(int) helper and the form helpers read their
     * views from it.
     */
    private ContainerActivity main;
    /**
     * Taken from the travelOrderId extra of the intent that publishing starts; the backend calls
     * in the trip tests use it.
     */
    private String orderId;
    /** The trip screen last opened. */
    private ActivityController<CityCarpoolExecuteActivity> screen;

    /**
     * Pending requests are cancelled first, so that no answer arrives once the trip screen is
     * gone. The shared location instance is then stopped and emptied of listeners, and the fix
     * property is cleared, so the next start() begins without them. paid is reset because the
     * payment test sets it to true.
     */
    @After
    public void tearDown() {
        AppDriver.cancelRequests();
        endTrip();
        WXAPIFactory.paid = false;
        CFLocation.getInstance().onDestory();
        CFLocation.getInstance().removeAllListener();
        System.clearProperty("amap.location");
    }

    @Test
    public void thePickupIsTheMapCentreInsideAnAreaAndTheLocationButtonGoesBack() {
        start(JIEFANGBEI);
        assertEquals("在这里上车 解放碑", text(R.id.markTips) + " " + text(R.id.fromAddressTv));
        assertEquals(new LatLng(29.5586, 106.5772), map().getMap().getCameraPosition().target);

        // The passenger drags the map to 万州: while its address is looked up nothing can be done.
        map().changeCamera(new LatLng(30.811, 108.3966), 17);
        // Only one task runs here, not a full idle. The camera change is handled, but its address
        // lookup is not yet answered, which is the window in which the loading text shows and
        // actionBtn is disabled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("正在获取上车地点...", text(R.id.fromAddressTv));
        assertFalse(main.findViewById(R.id.actionBtn).isEnabled());
        Waits.until(() -> text(R.id.markTips).equals("不在服务区域"));
        assertEquals("你从哪里出发？", text(R.id.fromAddressTv));

        // The fix property still holds JIEFANGBEI, so the location button brings the pickup back
        // to 解放碑 and the text changes from 不在服务区域 back to 在这里上车.
        tap(main.findViewById(R.id.location));
        Waits.until(() -> text(R.id.markTips).equals("在这里上车"));
        assertEquals("解放碑", text(R.id.fromAddressTv));
    }

    /** In 两江新区, which has no time rules yet, the time step (opened by itself) says so. */
    @Test
    public void theSearchSetsOriginAndDestinationAndTheBackArrowResetsTheForm() {
        // This fix lies outside any service area, so the form starts with no origin, and toBtn
        // only raises a toast until an origin is chosen.
        start("30.811,108.3966");
        assertEquals("不在服务区域", text(R.id.markTips));
        tap(main.findViewById(R.id.toBtn));
        assertEquals("请先选择出发地点", ShadowToast.getTextOfLatestToast());

        tap(main.findViewById(R.id.fromBtn));
        View search = dialog("fromAddress");
        // The city list is reached by position: child 1 of cityListLayout, then that child's child
        // 0. A change to the layout's nesting breaks this line.
        ListView cities = (ListView) ((ViewGroup) ((ViewGroup) search.findViewById(R.id.cityListLayout)).getChildAt(1)).getChildAt(0);
        Waits.until(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
        // Every row whose model is named 两江新区 is clicked, and rows of other types are skipped. If
        // no row matches, nothing is clicked and the wait on cityNameTv times out.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            Object row = cities.getAdapter().getItem(i);
            if (row instanceof CityIndexModel && ((CityIndexModel) row).getName().equals("两江新区")) {
                cities.performItemClick(null, i, i);
            }
        }
        Waits.until(() -> ((TextView) search.findViewById(R.id.cityNameTv)).getText().toString().equals("两江新区"));
        // Choosing 机场 inside 两江新区 sets the origin, so the pickup text turns to 在这里上车 even though
        // the fix is outside an area.
        choose(search, "机场");
        Waits.until(() -> text(R.id.markTips).equals("在这里上车"));
        assertEquals("重庆江北国际机场", text(R.id.fromAddressTv));

        tap(main.findViewById(R.id.toBtn));
        choose(dialog("toAddress"), "园博");
        assertEquals("重庆园博园 确认呼叫", text(R.id.toAddressTv) + " " + text(R.id.toolbar_title));
        // The toast comes from the time step, which opens by itself once the destination is set.
        Waits.until(() -> "当前区域，还未开通服务".equals(ShadowToast.getTextOfLatestToast()));

        // The back arrow returns the title, the destination and the time to their empty labels.
        // The pickup goes back to what the fix outside any area gives.
        tap(main.findViewById(R.id.toolbar_left_action));
        assertEquals(main.getString(R.string.app_title), text(R.id.toolbar_title));
        assertEquals("你要到哪里去？ 出行时间？", text(R.id.toAddressTv) + " " + text(R.id.plainTimeTv));
        Waits.until(() -> text(R.id.markTips).equals("不在服务区域"));
    }

    @Test
    public void theActionButtonWalksThroughTheStepsTimeFromTheRulesAndPassengers() {
        // actionBtn's label names the next missing step, and a tap on it opens that step. After
        // the destination, the time picker and then the passenger dialog open without further
        // taps.
        start(JIEFANGBEI);
        assertEquals("请完善出行地址", text(R.id.actionBtn));
        tap(main.findViewById(R.id.actionBtn));
        choose(dialog("toAddress"), "北城");
        Waits.until(() -> text(R.id.actionBtn).equals("请设置出行时间"));
        pick("10点");
        Waits.until(() -> text(R.id.actionBtn).equals("请设置乘客人数"));
        assertTrue(text(R.id.plainTimeTv).endsWith("10:00"));
        assertEquals("温馨提示：拼车、包车均可", text(R.id.tipsTv));
        Dialog passengers = shown(R.id.sfc_popup_increase_btn);
        // One press of increase takes the count from its default of 1 to the "2人" asserted below.
        // Checking the kid box makes carryKidIv visible and sets kid in carryInfo.
        passengers.findViewById(R.id.sfc_popup_increase_btn).performClick();
        ((CheckBox) passengers.findViewById(R.id.sfc_popup_kid_check)).setChecked(true);
        passengers.findViewById(R.id.ok_btn).performClick();
        assertEquals("2人", text(R.id.numberOfPassengerTv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.carryKidIv).getVisibility());
        Waits.until(() -> text(R.id.actionBtn).equals("确认发布"));
        // travelOrder is sent as a JSON string, and its carryInfo is a JSON string again inside
        // it, so it is parsed twice. isScheduled comes out true because a time was picked.
        JSONObject order = JSON.parseObject(app.backend.lastParams("charge/calculateChargeByOrder").get("travelOrder"));
        assertEquals("2 true true", order.get("hasPassenger") + " " + JSON.parseObject(order.getString("carryInfo")).get("kid")
                + " " + order.get("isScheduled"));
    }

    /** The price job of the action view: loading, carpool or exclusive, a failure and its retry. */
    @Test
    public void thePriceLoadsForCarpoolOrExclusiveAndIsRetriedAfterAFailure() {
        start(JIEFANGBEI);
        fill("北城", "10点");
        // Carpool is chosen by default. Coupon row 1 is 拼车8折券, so 14.78 × 0.8 = 11.824 shows as
        // 11.82元.
        assertEquals("14.78元", text(R.id.totalPriceTv));
        assertTrue(chosen(R.id.pcBtn) && !chosen(R.id.unPcBtn));
        coupon(1);
        Waits.until(() -> text(R.id.totalPriceTv).equals("11.82元"));
        assertEquals("拼车8折券", text(R.id.useCouponBtn));

        // The carpool coupon can't go on an exclusive ride: the price fails, a tap prices it again.
        tap(main.findViewById(R.id.unPcBtn));
        // While the new price loads, the loading layout replaces the total. The failure then shows
        // priceLoadFailedTv, and actionBtn reads 计算行程价格.
        assertTrue(chosen(R.id.unPcBtn) && !chosen(R.id.pcBtn));
        assertEquals(View.VISIBLE, main.findViewById(R.id.priceLoadingLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.totalPriceLayout).getVisibility());
        Waits.until(() -> main.findViewById(R.id.priceLoadFailedTv).getVisibility() == View.VISIBLE);
        assertEquals("该优惠券不能用于当前行程 计算行程价格", ShadowToast.getTextOfLatestToast() + " " + text(R.id.actionBtn));
        // Tapping the failure label asks for the price again. It comes back at 42.24元 with the
        // coupon button reset to 使用优惠券.
        tap(main.findViewById(R.id.priceLoadFailedTv));
        Waits.until(() -> text(R.id.totalPriceTv).equals("42.24元"));
        assertEquals("使用优惠券 确认发布", text(R.id.useCouponBtn) + " " + text(R.id.actionBtn));
    }

    @Test
    public void couponsArePickedOrNotUsedAndTheRulePagesOpen() {
        start(JIEFANGBEI);
        fill("北城", "10点");
        // Row 0 is 新人立减5元: 14.78 − 5 = 9.78元. Row 1's name is read by building that row's view
        // from the adapter.
        ListView coupons = coupon(0);
        assertEquals("拼车8折券", ((TextView) coupons.getAdapter().getView(1, null, coupons).findViewById(R.id.couponName)).getText().toString());
        Waits.until(() -> text(R.id.totalPriceTv).equals("9.78元"));
        assertEquals("新人立减5元", text(R.id.useCouponBtn));
        tap(main.findViewById(R.id.useCouponBtn));
        Waits.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.unUserCouponBtn) != null);
        // Not using a coupon brings the total back to the plain 14.78元 and the button back to
        // 使用优惠券.
        ShadowDialog.getLatestDialog().findViewById(R.id.unUserCouponBtn).performClick();
        assertEquals("14.78元 使用优惠券", text(R.id.totalPriceTv) + " " + text(R.id.useCouponBtn));

        // page() takes the intent each button starts, so every assertion reads the page the tap
        // just opened.
        tap(main.findViewById(R.id.rideExplainBtn));
        assertEquals("/webApp/pages/rideProtocol.html", page(main));
        tap(main.findViewById(R.id.priceRulesBtn));
        assertEquals("/webApp/pages/priceRule.html", page(main));
    }

    @Test
    public void publishingOpensTheTripAndAnUnfinishedTripOrAnotherFailureIsTold() {
        // A fix in another city. Its backend answers give the order id cq1001, and after
        // publishing the form returns to the empty destination.
        start("30.6573,104.0808");
        fill("宽窄", "10点");
        tap(main.findViewById(R.id.actionBtn));
        Intent trip = started(main);
        assertEquals(CityCarpoolExecuteActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals("cq1001 你要到哪里去？", trip.getStringExtra("travelOrderId") + " " + text(R.id.toAddressTv));

        // Publishing the same trip again brings the unfinished-trip alert. Its positive button
        // opens the travel page instead of a new trip screen.
        fill("宽窄", "10点");
        tap(main.findViewById(R.id.actionBtn));
        alert("你120分钟内还有未完成的行程,请先完成或取消（是否跳转到行程页面?）").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("/webApp/pages/travel.html", page(main));

        // At 23:00 成都 has no service; the app still prices the ride, the backend refuses it.
        tap(main.findViewById(R.id.plainTimeBtn));
        pick("23点");
        assertEquals("系统维护，暂停服务！", ShadowToast.getTextOfLatestToast());
        Waits.until(() -> text(R.id.actionBtn).equals("确认发布"));
        tap(main.findViewById(R.id.actionBtn));
        Waits.until(() -> "当前时段暂停服务".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDriverTakesTheTripThePassengerPaysByWeChatToBoardAndTheTripEnds() {
        start(JIEFANGBEI);
        // trip() publishes from 解放碑 to 北城天街 and returns once the trip screen shows its price.
        CityCarpoolExecuteActivity trip = trip();
        assertEquals("订单已经发布，正在努力为你寻找司机... 重庆主城.解放碑 重庆主城.北城天街", text(trip, R.id.travelTipsView) + " "
                + text(trip, R.id.travelFromLocalView) + " " + text(trip, R.id.travelToLocalView));
        BaseMapFragment map = (BaseMapFragment) trip.getSupportFragmentManager().findFragmentByTag("base_map_fragment");
        // The markers appear only after location fixes come in, so the clock is moved on with
        // ticking while waiting for the three markers.
        ticking(() -> map.containsMarkerKey(orderId) && map.getMap().getMapScreenMarkers().size() == 3);
        assertEquals(View.GONE, trip.findViewById(R.id.driverInfo).getVisibility());

        // driverInfo stays hidden until the backend marks the order taken. The driver's name, car
        // and score then fill in from its answer.
        app.backend.cityCarpool().take(orderId);
        Waits.until(() -> text(trip, R.id.driver_name).equals("刘师傅.渝A12345"));
        assertEquals("白色 大众朗逸 4.8分", text(trip, R.id.driver_car_info) + " " + text(trip, R.id.driver_score));
        app.backend.cityCarpool().confirm(orderId);
        // After confirm, the screen subscribes to the driver's location. The first move then adds
        // the drv001 marker to the map.
        Waits.until(() -> app.backend.lastParams("location/passengerAddSubscribe") != null);
        app.backend.cityCarpool().move(orderId, 29.559, 106.576, 90);
        Waits.until(() -> map.containsMarkerKey("drv001"));
        // Dispatch and driver fetched again (10020 once more): the driver's marker still moves.
        Map<String, String> subscribed = app.backend.lastParams("location/passengerAddSubscribe");
        // The pushed message is fed directly. The wait compares by reference, so it ends once
        // lastParams returns a different map from the one saved before the message.
        trip.onMessageRecived(10020, message(orderId));
        Waits.until(() -> app.backend.lastParams("location/passengerAddSubscribe") != subscribed);
        app.backend.cityCarpool().move(orderId, 29.5595, 106.5765, 90);
        ticking(() -> map.getMarker("drv001").getPosition().equals(new LatLng(29.5595, 106.5765)));
        // A new fix is set for the location polling to pick up. The reported latitude 29.5600
        // shows as "29.56", sent together with the driver's id.
        System.setProperty("amap.location", "29.5600,106.5780");
        ticking(() -> app.backend.lastParams("location/updatePassengerLocation") != null);
        assertEquals("29.56 drv001", app.backend.lastParams("location/updatePassengerLocation").get("latitude") + " "
                + app.backend.lastParams("location/updatePassengerLocation").get("driverId"));

        app.backend.cityCarpool().arrive(orderId);
        Waits.until(() -> text(trip, R.id.actionBtn).equals("确认上车(并支付)"));
        // With paid false, the first payment ends in the cancelled toast. With paid true, the
        // order only reaches PAY_PROCESSING until the backend's notify arrives.
        payByWeChat(trip);
        Waits.until(() -> "你取消了支付".equals(ShadowToast.getTextOfLatestToast()));
        WXAPIFactory.paid = true;
        payByWeChat(trip);
        Waits.until(() -> "PAY_PROCESSING".equals(app.backend.cityCarpool().order(orderId).getString("payState")));
        app.backend.cityCarpool().wxPayNotify(orderId);
        Waits.until(() -> text(trip, R.id.travelTipsView).equals("正在前往目的地，祝你旅途愉快..."));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trip.findViewById(R.id.actionBtn).getVisibility());

        // Finishing the order closes the trip screen and opens the rating page for this order's
        // id.
        app.backend.cityCarpool().finish(orderId);
        Waits.until(trip::isFinishing);
        assertEquals("/webApp/pages/cqpcAppraise.html?travelOrderId=" + orderId, page(trip));
    }

    @Test
    public void aboardWithTheDriverThePassengerCanPayComplainOrCallButNotCancel() {
        start(JIEFANGBEI);
        CityCarpoolExecuteActivity trip = trip();
        app.backend.cityCarpool().take(orderId);
        Waits.until(() -> trip.findViewById(R.id.driverInfo).getVisibility() == View.VISIBLE);
        app.backend.cityCarpool().arrive(orderId);
        Waits.until(() -> text(trip, R.id.actionBtn).equals("确认上车(并支付)"));
        // After boarding unpaid, actionBtn turns to 去支付, and the cancel button only answers with a
        // toast.
        app.backend.cityCarpool().aboard(orderId);
        Waits.until(() -> text(trip, R.id.actionBtn).equals("去支付"));
        payByWeChat(trip);
        Waits.until(() -> "你取消了支付".equals(ShadowToast.getTextOfLatestToast()));
        tap(trip.findViewById(R.id.cancelBtn));
        assertEquals("你已经上车，无法取消当前行程，如有疑问，请联系司机", ShadowToast.getTextOfLatestToast());

        tap(trip.findViewById(R.id.complainBtn));
        Dialog complaint = shown(R.id.complainEt);
        // Sending an empty complaint is refused with a toast. The text typed next goes to the
        // backend as depict.
        complaint.findViewById(R.id.complainBtn).performClick();
        assertEquals("请输入投诉内容", ShadowToast.getTextOfLatestToast());
        ((EditText) complaint.findViewById(R.id.complainEt)).setText("车内吸烟");
        complaint.findViewById(R.id.complainBtn).performClick();
        Waits.until(() -> "投诉成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("车内吸烟", app.backend.lastParams("complaint/complaintDriver").get("depict"));

        // The call button starts the dialer with the driver's number instead of calling directly.
        tap(trip.findViewById(R.id.driver_call));
        Intent call = shadowOf(trip).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13900001111", call.getAction() + " " + call.getData());

        // The push for this user sent with -1 logs the passenger out. It shows the toast, finishes
        // the screen and clears the stored login response.
        app.backend.push("cus001", -1, null);
        Waits.until(() -> "您已在其他设备上进行了登录".equals(ShadowToast.getTextOfLatestToast()) && trip.isFinishing());
        assertEquals(null, BaseSettings.getInstance().getLoginResponse());
    }

    @Test
    public void theBackendRedispatchesOrCancelsAndThePassengerCancelsOnceConfirmed() {
        start(JIEFANGBEI);
        CityCarpoolExecuteActivity trip = trip();
        app.backend.cityCarpool().take(orderId);
        Waits.until(() -> trip.findViewById(R.id.driverInfo).getVisibility() == View.VISIBLE);
        // Redispatch hides the driver again, and a later cancel is told through an alert. Its
        // negative button closes the trip screen.
        app.backend.cityCarpool().redispatch(orderId);
        Waits.until(() -> text(trip, R.id.travelTipsView).equals("您的行程正在重新派单，请稍后..."));
        assertEquals(View.GONE, trip.findViewById(R.id.driverInfo).getVisibility());
        app.backend.cityCarpool().cancel(orderId);
        alert("没有找到同行车友接单，订单已经被取消！").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(trip::isFinishing);

        // Messages that come before the screen has the order or the new dispatch are left to its
        // own fetch, which shows where the trip is.
        CityCarpoolExecuteActivity next = trip(opened -> {
            app.backend.cityCarpool().take(orderId);
            opened.onMessageRecived(10020, message(orderId));
        });
        Waits.until(() -> text(next, R.id.driver_name).equals("刘师傅.渝A12345"));
        app.backend.cityCarpool().redispatch(orderId);
        Waits.until(() -> text(next, R.id.travelTipsView).equals("您的行程正在重新派单，请稍后..."));
        // Taken again, confirmed and arrived while the dispatch fetch that 10020 starts is held.
        synchronized (app.backend) {
            app.backend.cityCarpool().take(orderId);
            app.backend.cityCarpool().confirm(orderId);
            app.backend.cityCarpool().arrive(orderId);
            for (int type : new int[]{10020, 11000, 10080}) {
                next.onMessageRecived(type, message(orderId));
            }
        }
        // Once released, the screen must show the arrived state and subscribe to drv001. Both
        // parts are waited on, since they arrive separately.
        Waits.until(() -> next.findViewById(R.id.actionBtn).getVisibility() == View.VISIBLE
                && app.backend.lastParams("location/passengerAddSubscribe") != null);
        assertEquals("确认上车(并支付) drv001", text(next, R.id.actionBtn) + " " + app.backend.lastParams("location/passengerAddSubscribe").get("driverId"));
        tap(next.findViewById(R.id.cancelBtn));
        // Confirming the cancel ends the screen, and the backend's order state is checked to be
        // −10.
        alert("你确认取消当前订单吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(next::isFinishing);
        assertEquals(-10, app.backend.cityCarpool().order(orderId).getIntValue("state"));
    }

    // ------------------------------------------------------------------ helpers

    /** Publishes a ride from 解放碑 to 北城天街 and opens the trip screen the app starts for it. */
    private CityCarpoolExecuteActivity trip() {
        return trip(null);
    }

    /** trip(), with what happens (the backend held) after the screen opened and before its first fetch is answered. */
    private CityCarpoolExecuteActivity trip(Consumer<CityCarpoolExecuteActivity> beforeLoaded) {
        // Any earlier trip screen is ended first, so screen always refers to a single live
        // activity.
        endTrip();
        fill("北城", "10点");
        tap(main.findViewById(R.id.actionBtn));
        Intent intent = started(main);
        orderId = intent.getStringExtra("travelOrderId");
        if (beforeLoaded == null) {
            // setup() runs the activity through create, start and resume with the intent the form
            // started.
            screen = Robolectric.buildActivity(CityCarpoolExecuteActivity.class, intent).setup();
        } else {
            synchronized (app.backend) {
                screen = Robolectric.buildActivity(CityCarpoolExecuteActivity.class, intent).setup();
                beforeLoaded.accept(screen.get());
            }
        }
        CityCarpoolExecuteActivity trip = screen.get();
        // The price is the last thing the first fetch shows, so seeing 14.78元 means the screen is
        // loaded.
        Waits.until(() -> text(trip, R.id.travelPriceView).equals("14.78元"));
        return trip;
    }

    /** The trip screen ends as on a device once left: its 2 s location mode goes back to 5 s. */
    private void endTrip() {
        if (screen != null) {
            // The lifecycle is walked in device order. Nulling screen keeps tearDown from
            // destroying it a second time.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /**
     * The result depends on WXAPIFactory.paid: false gives the cancelled toast in the tests. The
     * dialog's list is waited for before its first item is read and clicked.
     */
    private static void payByWeChat(CityCarpoolExecuteActivity trip) {
        tap(trip.findViewById(R.id.actionBtn));
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals("微信支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** A pushed message's data for the order. */
    private static JSONObject message(String orderId) {
        // Only orderId is set, which is all the trip screen's handlers are given here.
        JSONObject message = new JSONObject();
        message.put("orderId", orderId);
        return message;
    }

    private static AlertDialog alert(String message) {
        // String.valueOf turns a missing message into "null", so an alert without a message never
        // matches the text asked for.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent started(android.app.Activity activity) {
        // Peeking leaves the intent in place, and getNextStartedActivity then consumes it. Each
        // started intent is therefore returned once, and the next call sees the following one.
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The form filled to the destination typed, at that hour the day after tomorrow, for two. */
    private void fill(String to, String hour) {
        // The form is expected to be at its first step, where actionBtn opens the destination
        // search. Unlike the passenger test, the kid box is left unchecked.
        tap(main.findViewById(R.id.actionBtn));
        choose(dialog("toAddress"), to);
        pick(hour);
        Dialog passengers = shown(R.id.sfc_popup_increase_btn);
        passengers.findViewById(R.id.sfc_popup_increase_btn).performClick();
        passengers.findViewById(R.id.ok_btn).performClick();
        Waits.until(() -> text(R.id.actionBtn).equals("确认发布"));
    }

    /** The dialog on screen that holds the view id. */
    private static Dialog shown(int id) {
        // A one-element array lets the lambda store its result. The last showing dialog that has
        // the view wins.
        Dialog[] found = new Dialog[1];
        Waits.until(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks the hour of the day after tomorrow in the time picker, at minute 0. */
    private static void pick(String hour) {
        // The picker is found by its title text and then walked by position. Child 1 holds the day
        // list at 0 and the hour list at 1.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请选择时间"));
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ListView days = (ListView) ((ViewGroup) picker.getChildAt(1)).getChildAt(0);
        // The last day in the list is clicked.
        days.performItemClick(null, days.getCount() - 1, 0);
        ListView hours = (ListView) ((ViewGroup) picker.getChildAt(1)).getChildAt(1);
        // Every hour row whose text equals hour is clicked, with no minute chosen. In the
        // passenger test this gives a time ending in "10:00".
        for (int i = 0; i < hours.getCount(); i++) {
            if (((DateModel) hours.getAdapter().getItem(i)).getPickerViewText().equals(hour)) {
                hours.performItemClick(null, i, i);
            }
        }
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the coupon list and picks the coupon in that row; the list. */
    private ListView coupon(int row) {
        // getView builds a fresh row view, and clicking it runs the listener that the adapter
        // attaches there. This picks the coupon without scrolling the list.
        tap(main.findViewById(R.id.useCouponBtn));
        Waits.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.couponList) != null);
        ListView coupons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.couponList);
        coupons.getAdapter().getView(row, null, coupons).performClick();
        return coupons;
    }

    /** Whether the carpool or exclusive label is drawn in the colour of the chosen one. */
    private boolean chosen(int id) {
        // Only the first ForegroundColorSpan is compared. A label without spans would throw here
        // instead of returning false.
        Spanned label = (Spanned) ((TextView) main.findViewById(id)).getText();
        return label.getSpans(0, label.length(), ForegroundColorSpan.class)[0].getForegroundColor() == main.getResources().getColor(R.color.res_primary);
    }

    /** The page of the app's domain that the intent opens in the web screen. */
    private static String page(android.app.Activity from) {
        // Consumes the started intent and checks it opens HybridActivity under the domain. For
        // example, domain + "/webApp/pages/priceRule.html" returns "/webApp/pages/priceRule.html".
        Intent intent = started(from);
        String domain = BaseSettings.getInstance().getDomainUrl();
        assertEquals(HybridActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url").startsWith(domain + "/"));
        return intent.getStringExtra("url").substring(domain.length());
    }

    /** The app from its start, logged in, the passenger at lat,lng: the city carpool tab once located. */
    private void start(String location) {
        // The property is set before AppDriver is built, so the app's first fix already reports
        // this place.
        System.setProperty("amap.location", location);
        try {
            // A new app process has no service areas cached.
            Field areas = CityCarpoolAddressService.class.getDeclaredField("cityCarpoolAreas");
            areas.setAccessible(true);
            ((List<?>) areas.get(CityCarpoolAddressService.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app = new AppDriver();
        // The first fix looks its place up twice (itself, then the camera's move): both answers
        // are in before the form is touched, or the later one clears the destination. Requests
        // whose answers went to an earlier test's looper never finish.
        Set<Request<?>> asked = ReflectionHelpers.getField(
                VolleySingleton.getVolleySingleton(RuntimeEnvironment.getApplication()).getRequestQueue(), "mCurrentRequests");
        // A copy of the requests in flight before login. Only service-area requests made after it
        // are waited on.
        Set<Request<?>> stale = new HashSet<>(asked);
        main = app.loggedIn();
        // Ready means the pickup progress is gone, markTips has text and no new find-service-area
        // request is still pending.
        ticking(() -> main.findViewById(R.id.mark_progress).getVisibility() == View.GONE && !text(R.id.markTips).isEmpty()
                && asked.stream().noneMatch(request -> !stale.contains(request) && request.getUrl().equals(UrlMapping.CQPC_FIND_SERVICE_AREA_BY_CODE())));
    }

    /** Waits while the clock runs on, as the location fixes need. */
    private static void ticking(BooleanSupplier condition) {
        // Each check first moves the main looper's clock by one second, so timed location work can
        // run between checks.
        Waits.until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    private BaseMapFragment map() {
        // The map lives two fragment levels down: child 0 of the main fragment, then the fragment
        // tagged base_map_fragment.
        return (BaseMapFragment) AppDriver.mainFragment(main).getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("base_map_fragment");
    }

    /** A tap as a passenger makes it, a while after the one before. */
    private static void tap(View view) {
        // Moving the clock one second first runs any delayed work due before the tap. The idle
        // after it runs what the click posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View dialog(String tag) {
        // The search is shown as a tagged fragment. Its view exists only after it is created, so
        // both conditions are waited on.
        Waits.until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Types into the address search and picks the first place it offers. */
    private static void choose(View search, String typed) {
        ((EditText) search.findViewById(R.id.localeNameEt)).setText(typed);
        // Moving the clock 300 ms lets work that the text change posts with a delay run, before
        // the results list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup places = (ViewGroup) search.findViewById(R.id.placeInfoRv);
        // The first result must contain the typed text, which keeps an older result list from
        // being clicked.
        Waits.until(() -> places.getChildCount() > 0 && AppDriver.texts(places.getChildAt(0)).toString().contains(typed));
        places.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        // Reads from the main container activity. The static overload serves the trip screen.
        return text(main, id);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
