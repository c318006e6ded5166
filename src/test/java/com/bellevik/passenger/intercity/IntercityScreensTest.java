/*
 * Each test opens the app through AppDriver, logged in, selects tab 1 and waits for the located
 * start. It then taps through the screens while the backend's intercity control plays dispatch,
 * driver and payment events. Waiting is done by until, which advances the main looper 100 ms per
 * poll, and each tap advances it 600 ms first so the double-tap guards let the tap through. The
 * booking helpers chain dialogs: picking a destination opens the date picker, which leads to the
 * passenger picker, after which the tab is priced. tearDown cancels requests, clears amap.location
 * and WXAPIFactory.paid, and resets the locating singleton.
 */
package com.bellevik.passenger.intercity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.bellevik.passenger.ContainerActivity;
import com.bellevik.passenger.NewTravelActivity;
import com.bellevik.passenger.R;
import com.bellevik.passenger.TravelActivity;
import com.bellevik.passenger.moudle.intercity_carpool.IntercityCarpoolFragment;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.view.ComplainDialog;
import com.bellevik.passenger.view.CouponListDialog;
import com.bellevik.passenger.view.DateDialogPicker;
import com.bellevik.passenger.view.LocationFailedDialog;
import com.bellevik.passenger.view.LocationSearchDialog;
import com.bellevik.passenger.view.PassengerDialogPicker;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.amap.BaseMapFragment;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.network.VolleySingleton;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.wheelview.WheelView;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Intercity;
import testing.AppDriver;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intercity tab of the main screen, its place search dialog and page, and both trip screens,
 * from the app's start against the backend stand-in, with the driver played by its control.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercityScreensTest {

    /**
     * The coordinates of 天府广场, given to amap.location to place the user in 成都.
     */
    private static final String CHENGDU = "30.6574,104.0658";
    private AppDriver app;
    private ContainerActivity container;
    private View tab;

    @After
    public void tearDown() {
        AppDriver.cancelRequests();
        System.clearProperty("amap.location");
        // WXAPIFactory.paid decides whether a WeChat payment succeeds; the trip screen test sets
        // it.
        WXAPIFactory.paid = false;
        // The screens are not destroyed: the locating singleton keeps their listeners and mode.
        CFLocation.getInstance().removeAllListener();
        CFLocation.getInstance().changeSenseMode(CFLocation.SenseMode.MODE_5S);
    }

    /**
     * Polls the condition after advancing the main looper by 100 ms each time, so posted work and
     * delayed callbacks make progress between checks.
     */
    private static void until(BooleanSupplier condition) {
        Waits.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Finds the view tree of a View, a Dialog's window or an Activity's window, whichever the
     * screen is.
     */
    private static View root(Object screen) {
        return screen instanceof View ? (View) screen : screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((android.app.Activity) screen).getWindow().getDecorView();
    }

    /** A tap on a view guarded against double taps: the fake clock moves on first. */
    private static void click(Object screen, int id) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        root(screen).findViewById(id).performClick();
    }

    private Intercity driver() {
        return app.backend.intercity();
    }

    /** Logged in at location (null: 解放碑), the intercity tab selected until its start shows start. */
    private void open(String location, String start) {
        if (location != null) {
            System.setProperty("amap.location", location);
        }
        CommonUtils.isFastDoubleClick(); // its last tap time outlives the previous test's clock
        app = new AppDriver();
        container = app.loggedIn();
        ((TabLayout) container.findViewById(R.id.mainTabs)).getTabAt(1).select();
        // Waits until the intercity fragment exists and its start field names the located place.
        until(() -> fragment(IntercityCarpoolFragment.class) != null
                && start.equals(text(fragment(IntercityCarpoolFragment.class).getView(), R.id.from_location)));
        tab = fragment(IntercityCarpoolFragment.class).getView();
    }

    private <T> T fragment(Class<T> type) {
        // Searches each top-level fragment and its direct children; the first fragment of the type
        // wins, and null means none is attached.
        for (Fragment fragment : container.getSupportFragmentManager().getFragments()) {
            List<Fragment> all = new ArrayList<>(fragment.getChildFragmentManager().getFragments());
            all.add(fragment);
            for (Fragment f : all) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Waits until the newest dialog is of the type and showing; an older dialog of the same
        // type doesn't count.
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The titles of a search list's rows, once it has some. */
    private static List<String> rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.search_list);
        // Rows are read only once the list is visible with a non-empty adapter, so a list that is
        // still loading is not read as empty.
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.search_item_title));
        }
        return rows;
    }

    private static void pick(View root, String row) {
        // Waits until the row appears, then clicks it by position, passing the position as the id
        // too.
        until(() -> rows(root).contains(row));
        int i = rows(root).indexOf(row);
        ((ListView) root.findViewById(R.id.search_list)).performItemClick(null, i, i);
    }

    private static void type(View root, String text) {
        ((EditText) root.findViewById(R.id.search_edit)).setText(text);
        // Advances the main looper by 300 ms so the search started by the text change can run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Taps a field of the tab; the search dialog. */
    private View search(int field) {
        click(tab, field);
        return root(shown(LocationSearchDialog.class));
    }

    private static List<String> wheel(WheelView wheel) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            texts.add(((TextView) wheel.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Picks the destination place, then the day in the date picker, then one passenger; priced. */
    private void book(String place, String day) {
        pick(search(R.id.to_btn), place);
        DateDialogPicker date = shown(DateDialogPicker.class);
        WheelView days = (WheelView) date.findViewById(R.id.date_picker_day);
        // Selects the day by its label, for example 明天, wherever it sits on the wheel.
        days.setCurrentItem(wheel(days).indexOf(day));
        click(date, R.id.ok_btn);
        click(shown(PassengerDialogPicker.class), R.id.ok_btn);
        // ￥0.00 is the total before pricing; any other total means the price has arrived.
        until(() -> !text(tab, R.id.total_money).equals("￥0.00"));
    }

    /** Opens the coupons of the order and picks the one at index. */
    private void coupon(int index) {
        click(tab, R.id.use_coupons);
        ListView list = (ListView) shown(CouponListDialog.class).findViewById(R.id.couponList);
        list.getAdapter().getView(index, null, list).performClick();
    }

    /** Calls the car; the intent of the screen started. */
    private Intent submit() {
        click(tab, R.id.action_btn);
        return started();
    }

    private Intent started() {
        // Peeks first so the wait doesn't consume the intent; getNextStartedActivity then removes
        // it, so the next call sees the following intent.
        until(() -> shadowOf(container).peekNextStartedActivity() != null);
        return shadowOf(container).getNextStartedActivity();
    }

    private static AlertDialog alert(String message) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void toast(String text) {
        until(() -> ShadowToast.showedToast(text));
    }

    private static String url(Intent intent) {
        // Web pages open in HybridActivity, with the address in the url extra.
        assertEquals(HybridActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void theStartIsNamedInsideAServiceAreaAndClearedOutside() {
        open(null, "重庆.解放碑");
        pick(search(R.id.action_btn), "天府广场"); // step 1 is done: the button goes on to the destination
        assertEquals("成都.天府广场", text(tab, R.id.to_location));

        System.setProperty("amap.location", "30.811,108.3966"); // 万州
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        click(tab, R.id.location);
        // Outside the service area, the start reads 当前不在服务区 and the chosen destination is cleared.
        until(() -> text(tab, R.id.from_location).equals("当前不在服务区"));
        assertEquals("请选择目的地址", text(tab, R.id.to_location));
        assertTrue(shown(LocationFailedDialog.class).isShowing());
        click(tab, R.id.to_btn);
        // With no valid start, the destination button only shows a toast.
        assertEquals("请先选择有效出发地", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSearchDialogOffersRouteCitiesFixedPointsHotAndTypedPlaces() {
        open(null, "重庆.解放碑");
        View dialog = search(R.id.from_btn);
        LocationSearchDialog searchDialog = shown(LocationSearchDialog.class);
        assertEquals("[解放碑, 重庆北站, 重庆江北国际机场, 洪崖洞, 南坪万达广场, 观音桥]", rows(dialog).toString());
        click(dialog, R.id.city_select);
        // The city selector lists the cities of the routes.
        assertEquals("[重庆, 成都]", rows(dialog).toString());
        pick(dialog, "成都");
        assertEquals("[天府广场, 成都南站]", rows(dialog).toString());
        // 成都 offers only its fixed points, and the search hint says nothing else can be chosen.
        assertEquals("当前城市只能选择推荐点", ((EditText) dialog.findViewById(R.id.search_edit)).getHint());
        click(dialog, R.id.city_select);
        pick(dialog, "重庆");
        type(dialog, "西山"); // 万州西山公园 lies outside the service area
        until(() -> dialog.findViewById(R.id.search_failed).getVisibility() == View.VISIBLE);
        // The failure view shows the service phone in its hyphenated form.
        assertEquals("客服热线：400-800-1234", text(dialog, R.id.customer_service_tel));
        type(dialog, "天地");
        pick(dialog, "重庆天地");
        // Picking a typed result sets the start on the tab.
        until(() -> text(tab, R.id.from_location).equals("重庆.重庆天地"));

        // Located in 成都, a fixed-point city: no hot addresses join its points.
        System.setProperty("amap.location", CHENGDU);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        click(tab, R.id.location);
        until(() -> text(tab, R.id.from_location).equals("成都.天府广场"));
        assertEquals("[天府广场, 成都南站]", rows(search(R.id.from_btn)).toString());
        click(dialog, R.id.search_cancel);
        until(() -> !searchDialog.isShowing());

        // Opened for a departure without a located city code, then for the destinations of a city
        // without routes after being left with places.
        searchDialog.showSearchDialog(JSONObject.parseObject("{\"type\":0,\"fcCode\":\"\"}"));
        pick(dialog, "重庆");
        // Without a city code, 重庆 offers three places, fewer than the six listed when the tab was
        // located there.
        assertEquals("[解放碑, 重庆北站, 重庆江北国际机场]", rows(dialog).toString());
        click(dialog, R.id.search_cancel);
        until(() -> !searchDialog.isShowing());
        // fcCode 000000 matches no route, so loading ends with an empty list.
        searchDialog.showSearchDialog(JSONObject.parseObject("{\"type\":1,\"fcCode\":\"000000\"}"));
        until(() -> dialog.findViewById(R.id.search_load).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) dialog.findViewById(R.id.search_list)).getAdapter().getCount());
    }

    @Test
    public void dateSeatsRideModeCouponsAndTheRidePages() {
        open(null, "重庆.解放碑");
        book("天府广场", "明天");
        // Tomorrow's first slot is 06:00, with one rider, a carpool fare of 100.0 per rider and
        // 340.0 for the whole car; one rider pays 100.0.
        assertEquals("明天06:00 1人 ￥100.0/人 ￥340.0 ￥100.0", text(tab, R.id.date) + " " + text(tab, R.id.has_passenger)
                + " " + text(tab, R.id.pc_text2) + " " + text(tab, R.id.bc_text2) + " " + text(tab, R.id.total_money));
        click(tab, R.id.has_passenger_and_carry_btn);
        PassengerDialogPicker seats = shown(PassengerDialogPicker.class);
        click(seats, R.id.sfc_popup_increase_btn);
        click(seats, R.id.sfc_popup_kid_check);
        click(seats, R.id.ok_btn);
        // Two riders cost 190.0, shown as 9.5折 against the undiscounted 200.0.
        until(() -> text(tab, R.id.total_money).equals("￥190.0"));
        assertEquals("2人 9.5折", text(tab, R.id.has_passenger) + " " + text(tab, R.id.discount));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.carry_kid).getVisibility());
        click(tab, R.id.bc_btn);
        // The whole-car option raises the total to 340.0 at 8.5折.
        until(() -> text(tab, R.id.total_money).equals("￥340.0") && text(tab, R.id.discount).equals("8.5折"));
        click(tab, R.id.pc_btn);

        // 9折 up to 30 yuan from 150 yuan on 重庆-成都: lost below its threshold, then out of range.
        coupon(1);
        // 9折 on 190.0 gives 171.0, a saving of 19.0, within the 30 yuan cap.
        until(() -> text(tab, R.id.total_money).equals("￥171.0") && text(tab, R.id.use_coupons).equals("已使用9.0折打折券"));
        click(tab, R.id.has_passenger_and_carry_btn);
        click(seats, R.id.sfc_popup_decrease_btn);
        click(seats, R.id.ok_btn);
        // One rider pays 100.0, below the 150 threshold, so the coupon is dropped.
        until(() -> text(tab, R.id.total_money).equals("￥100.0") && text(tab, R.id.use_coupons).equals("使用优惠券"));
        click(tab, R.id.has_passenger_and_carry_btn);
        click(seats, R.id.sfc_popup_increase_btn);
        click(seats, R.id.ok_btn);
        coupon(1);
        View dialog = search(R.id.from_btn);
        rows(dialog);
        click(dialog, R.id.city_select);
        pick(dialog, "成都");
        pick(dialog, "天府广场");
        // Reversing the trip to 成都 → 解放碑 puts the order outside the coupon's 重庆-成都 range; the
        // toast clears the coupon, and two riders then pay 210.0.
        pick(search(R.id.to_btn), "解放碑");
        toast("优惠券超出使用范围,请重新选择");
        until(() -> text(tab, R.id.total_money).equals("￥210.0"));

        click(tab, R.id.ride_explain);
        // Both links open HybridActivity on pages under the configured domain.
        assertEquals(BaseSettings.getInstance().getDomainUrl() + "/webApp/pages/rideProtocol.html", url(started()));
        click(tab, R.id.price_rules);
        assertEquals(BaseSettings.getInstance().getDomainUrl() + "/webApp/pages/priceRule.html", url(started()));
    }

    @Test
    public void submitOpensTheTripOrAsksOrOpensTheRepairOrTravelPage() {
        open(null, "重庆.解放碑");
        book("天府广场", "现在");
        // A trip leaving now opens TravelActivity for the backend's first order.
        assertEquals("TravelActivity to001", opened(submit()));
        book("天府广场", "明天");
        // A trip tomorrow is accepted too and gets the second order id.
        assertEquals("TravelActivity to002", opened(submit()));

        book("天府广场", "现在");
        click(tab, R.id.action_btn);
        // A third trip leaving now first prompts about the recent booking; confirming leads to the
        // unfinished-trip question, whose OK opens the travel page.
        alert("你最近半小时内已有预约行程，是否继续发布行程?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("你当前有未完成的立即出行行程,请先取消原行程再创建（是否跳转到行程页面?）").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(BaseSettings.getInstance().getDomainUrl() + "/webApp/pages/travel.html", url(started()));
        driver().setSystemRepair(true);
        // In repair, confirming the recent-booking prompt opens the bundled repair page instead of
        // creating a trip.
        click(tab, R.id.action_btn);
        alert("你最近半小时内已有预约行程，是否继续发布行程?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("file:///android_asset/web/pages/systemRepair.html", url(started()));
    }

    private static String opened(Intent intent) {
        // Turns an intent into its short class name without the leading dot plus the order id, for
        // example "TravelActivity to001".
        return intent.getComponent().getShortClassName().replace(".", "") + " " + intent.getStringExtra("travelOrderId");
    }

    /** A trip booked now from the tab at location to place; the id of its order. */
    private String order(String location, String start, String place) {
        open(location, start);
        book(place, "现在");
        // Submitting returns the intent of the started trip screen, whose extra is the order id.
        return submit().getStringExtra("travelOrderId");
    }

    /** The trip screen the tab starts for a trip from 解放碑 to 天府广场, loaded. */
    private TravelActivity travel() {
        // The order is booked through the tab, and the trip screen is then started with only the
        // order id in its intent.
        TravelActivity trip = Robolectric.buildActivity(TravelActivity.class, submitted(order(null, "重庆.解放碑", "天府广场"))).setup().get();
        // The trip is loaded once its price shows 100.0元, the one-rider fare.
        until(() -> text(root(trip), R.id.travelPriceView).equals("100.0元"));
        return trip;
    }

    private static Intent submitted(String id) {
        return new Intent().putExtra("travelOrderId", id);
    }

    private static BaseMapFragment map(FragmentActivity trip) {
        // The trip screens keep their map in a fragment tagged base_map_fragment.
        return (BaseMapFragment) trip.getSupportFragmentManager().findFragmentByTag("base_map_fragment");
    }

    /** Moves the driver and waits for the driver's marker to get there. */
    private void move(FragmentActivity trip, String id, double lat, double lng) {
        driver().move(id, lat, lng, 90);
        // Waits until marker d1, the driver's, sits exactly at the new position.
        until(() -> map(trip).getMarker("d1") != null && map(trip).getMarker("d1").getPosition().equals(new LatLng(lat, lng)));
    }

    private static AlertDialog sheet(String... items) {
        // Matches a list dialog by its items in order, for example the payment choices.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && Arrays.equals(items, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theTripScreenFollowsTheDriverTakesPaymentBoardsAndFinishes() {
        TravelActivity trip = travel();
        String id = trip.getIntent().getStringExtra("travelOrderId");
        View screen = root(trip);
        // Before dispatch the screen shows only the route, the price, and the cancel and complain
        // actions.
        assertEquals("[返回, 行程详情, 调度已经派单，请等待司机接单, 重庆.解放碑, 成都.天府广场, 100.0元, 取消行程, 投诉]",
                AppDriver.texts(trip).toString());
        until(() -> map(trip).containsMarkerKey(id)); // the pickup point

        // The backend dispatches the order and driver d1 accepts it; the driver panel then fills
        // in.
        driver().dispatch(id);
        driver().takeOrder(id, "d1");
        until(() -> text(screen, R.id.driver_name).equals("刘师傅.渝A12345"));
        assertEquals("司机已经接单 白色大众帕萨特 4.8分", text(screen, R.id.travelTipsView) + " "
                + text(screen, R.id.driver_car_info) + " " + text(screen, R.id.driver_score));
        // After acceptance the screen subscribes to the driver's location at the backend.
        until(() -> app.backend.lastParams("location/passengerAddSubscribe") != null);
        assertEquals("d1", app.backend.lastParams("location/passengerAddSubscribe").get("driverId"));
        // A new passenger position is then reported together with the driver id.
        System.setProperty("amap.location", "29.5632,106.5792");
        until(() -> app.backend.lastParams("location/updatePassengerLocation") != null);
        assertEquals("29.5632 d1", app.backend.lastParams("location/updatePassengerLocation").get("latitude") + " "
                + app.backend.lastParams("location/updatePassengerLocation").get("driverId"));
        move(trip, id, 29.60, 106.55);
        move(trip, id, 29.59, 106.56);
        click(trip, R.id.driver_call);
        // Calling the driver dials the driver's phone number.
        assertEquals("tel:13900000001", started().getData().toString());

        driver().arrive(id);
        until(() -> text(screen, R.id.travelTipsView).equals("司机已经到达指定上车地址，请尽快上车"));
        assertEquals("确认上车(并支付)", text(screen, R.id.actionBtn));
        click(trip, R.id.actionBtn); // r1 is paid online before boarding
        shadowOf(sheet("微信支付")).clickOnItem(0);
        // With paid false, the WeChat payment ends as cancelled and the passenger is not yet
        // aboard.
        toast("你取消了支付");
        WXAPIFactory.paid = true;
        click(trip, R.id.actionBtn);
        shadowOf(sheet("微信支付")).clickOnItem(0);
        toast("支付成功");
        // A paid order boards: the action button disappears and cancelling is refused with a
        // toast.
        until(() -> text(screen, R.id.travelTipsView).equals("您已经上车，请等待出发..."));
        assertEquals(View.GONE, screen.findViewById(R.id.actionBtn).getVisibility());
        click(trip, R.id.cancelBtn);
        assertEquals("你已经上车，无法取消当前行程，如有疑问，请联系司机", ShadowToast.getTextOfLatestToast());

        driver().aboard(id);
        until(() -> text(screen, R.id.travelTipsView).equals("正在前往目的地，祝你旅途愉快"));
        driver().finish(id);
        until(trip::isFinishing);
        // A finished trip closes the screen with result code 8 and the order id.
        assertEquals(8, shadowOf(trip).getResultCode());
        assertEquals(id, shadowOf(trip).getResultIntent().getStringExtra("travelOrderId"));
    }

    @Test
    public void theTripScreenTakesTipsCouponsAComplaintAReDispatchAndACancel() {
        TravelActivity trip = travel();
        String id = trip.getIntent().getStringExtra("travelOrderId");
        View screen = root(trip);
        // Tips pushed from the backend replace the screen's tip text.
        driver().activate(id, "行程已生效");
        until(() -> text(screen, R.id.travelTipsView).equals("行程已生效"));
        driver().giveCoupon(id, "行程返券", 5);
        toast("你有新的优惠券");
        driver().takeOrder(id, "d2");
        until(() -> text(screen, R.id.driver_name).equals("陈师傅.川A67890"));
        click(trip, R.id.complainBtn);
        ComplainDialog complaint = shown(ComplainDialog.class);
        ((EditText) complaint.findViewById(R.id.complainEt)).setText("司机绕路");
        click(complaint, R.id.complainBtn);
        toast("投诉成功！");
        // The complaint text is sent as the depict parameter.
        assertEquals("司机绕路", app.backend.lastParams("complaint/complaintDriver").get("depict"));

        driver().giveBack(id);
        // When the driver gives the order back, the driver panel hides and the tip returns to
        // waiting for dispatch.
        until(() -> screen.findViewById(R.id.driverInfo).getVisibility() == View.GONE);
        assertEquals("调度已经派单，请等待司机接单", text(screen, R.id.travelTipsView));
        click(trip, R.id.cancelBtn);
        // Cancelling needs confirmation, after which the screen finishes.
        alert("你确认取消当前订单吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(trip::isFinishing);
    }

    @Test
    public void theTripScreenShowsADispatchCancelAndALoginElsewhere() {
        TravelActivity trip = travel();
        JSONObject cancel = new JSONObject();
        cancel.put("travelOrderId", trip.getIntent().getStringExtra("travelOrderId"));
        RequestQueue queue = VolleySingleton.getVolleySingleton(trip).getRequestQueue();
        queue.stop(); // a message arrives before the order's query is answered
        TravelActivity early = Robolectric.buildActivity(TravelActivity.class, trip.getIntent()).setup().get();
        try {
            // Message 7 carries the order id as a dispatch cancel; the early screen must still
            // finish loading once the queue restarts.
            early.onMessageRecived(7, cancel);
        } finally {
            queue.start();
        }
        until(() -> text(root(early), R.id.travelPriceView).equals("100.0元"));
        driver().cancel(trip.getIntent().getStringExtra("travelOrderId"), "调度取消");
        // A cancel by dispatch is shown as a tip on the open screen.
        until(() -> text(root(trip), R.id.travelTipsView).equals("行程已经取消"));
        // A push of type -1 to user cus001 reports a login elsewhere and returns to
        // ContainerActivity.
        app.backend.push("cus001", -1, new JSONObject());
        toast("您已在其他设备上进行了登录");
        assertEquals(ContainerActivity.class.getName(), started().getComponent().getClassName());
    }

    private NewTravelActivity newTravel(String id) {
        // Started with just the order id, as the tab's submit provides it.
        NewTravelActivity trip = Robolectric.buildActivity(NewTravelActivity.class, submitted(id)).setup().get();
        // The screen counts as loaded once its toolbar title shows.
        until(() -> text(root(trip), R.id.toolbar_title).equals("我的行程"));
        return trip;
    }

    @Test
    public void theNewTripScreenBoardsAfterConfirmingAndShowsTipsByState() {
        String id = order(CHENGDU, "成都.天府广场", "解放碑"); // r2: the driver is paid
        driver().dispatch(id);
        NewTravelActivity trip = newTravel(id);
        View screen = root(trip);
        assertEquals("调度已经派单，请等待司机接单", text(screen, R.id.tips));
        // Each tap on the fold control toggles the tips panel.
        click(trip, R.id.fold);
        assertEquals(View.GONE, screen.findViewById(R.id.tips_panel).getVisibility());
        click(trip, R.id.fold);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tips_panel).getVisibility());

        driver().takeOrder(id, "d1");
        until(() -> text(screen, R.id.driver_name).equals("刘师傅.渝A12345"));
        assertEquals("司机已经接单", text(screen, R.id.tips));
        move(trip, id, 30.65, 104.06);
        ((TextView) screen.findViewById(R.id.driver_name)).setText("");
        driver().takeOrder(id, "d1"); // a repeated accept loads the same driver again
        until(() -> text(screen, R.id.driver_name).equals("刘师傅.渝A12345"));
        move(trip, id, 30.655, 104.062);
        driver().arrive(id);
        // On arrival the screen asks for confirmation of boarding; here the negative button is the
        // one that confirms, and it hides the boarding button.
        alert("请确认你已经上车").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> screen.findViewById(R.id.getOnCarBtn).getVisibility() == View.GONE);
        assertFalse(LoadingDialog.getInstance().isShowing()); // "正在提交..." is hidden
        driver().aboard(id);
        until(() -> text(screen, R.id.tips).equals("开始前往目的地，祝你路途愉快"));
        // A freshly opened screen for the same order shows the same state's tip.
        assertEquals("开始前往目的地，祝你路途愉快", text(root(newTravel(id)), R.id.tips));
        click(trip, R.id.payBtn);
        // On r2 the payment sheet offers 支付宝支付 and 当面付 besides WeChat.
        sheet("微信支付", "支付宝支付", "当面付");
        driver().finish(id);
        until(trip::isFinishing);
        assertEquals(8, shadowOf(trip).getResultCode());
    }

    @Test
    public void theNewTripScreenTakesItsPushesAndCancelsFromTheMenu() {
        String id = order(null, "重庆.解放碑", "天府广场"); // r1: paid online before boarding
        RequestQueue queue = VolleySingleton.getVolleySingleton(container).getRequestQueue();
        queue.stop(); // a message arrives before the order's query is answered
        try {
            // Message 24 arrives on a screen whose order query is still waiting; the next screen
            // must still load normally.
            Robolectric.buildActivity(NewTravelActivity.class, submitted(id)).setup().get().onMessageRecived(24, new JSONObject());
        } finally {
            queue.start();
        }
        NewTravelActivity trip = newTravel(id);
        View screen = root(trip);
        driver().dispatch(id);
        // Pushes from dispatch update the tips here as they do on the older trip screen.
        until(() -> text(screen, R.id.tips).equals("调度已经派单，请等待司机接单"));
        driver().activate(id, "行程已生效");
        until(() -> text(screen, R.id.tips).equals("行程已生效"));
        driver().giveCoupon(id, "行程返券", 5);
        toast("你有新的优惠券");
        driver().takeOrder(id, "d2");
        until(() -> text(screen, R.id.driver_name).equals("陈师傅.川A67890"));
        driver().arrive(id);
        alert("请确认你已经上车").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // On r1, boarding before paying is refused with a toast.
        toast("请先完成支付再上车");
        driver().giveBack(id);
        until(() -> text(screen, R.id.tips).equals("调度正在重新派单，请稍后..."));
        // Giving the order back hides the car info and shows the re-dispatch tip.
        assertEquals(View.GONE, screen.findViewById(R.id.travel_car_info).getVisibility());
        click(trip, R.id.getOnCarBtn); // still shown, with no driver
        alert("请确认你已经上车").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The toolbar menu opens a popup whose first item cancels the trip, which finishes the
        // screen.
        click(trip, R.id.toolbar_right_action);
        ((ViewGroup) shadowOf(trip.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        until(trip::isFinishing);
    }
}
