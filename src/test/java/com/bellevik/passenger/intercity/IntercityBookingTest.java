/*
 * Drives the intercity booking model and its views under Robolectric against a local Backend that
 * setUp starts, resets and logs into by code with a fixed phone. Helpers build a
 * TravelOrderProcessManager with every booking field set, submit orders while answering the
 * recent-booking question, and bind an SfcActionView to a manager whose steps are all finished.
 * The tests cover submit validation and create states, order filling and pricing, price levels,
 * the time-slot picker with its per-route cache, and coupon listing and application. tearDown
 * clears the "config" preferences and logs the message client out.
 */
package com.bellevik.passenger.intercity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.manager.TravelOrderProcessManager;
import com.bellevik.passenger.model.Coupon;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.model.TravelOrderPrice;
import com.bellevik.passenger.model.TravelOrderProcess;
import com.bellevik.passenger.model.service.CouponService;
import com.bellevik.passenger.model.service.HttpServiceResponseListener;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.bellevik.passenger.route.Route;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.bellevik.passenger.utils.SPUtil;
import com.bellevik.passenger.view.CouponListDialog;
import com.bellevik.passenger.view.DateDialogPicker;
import com.bellevik.passenger.view.SfcActionView;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import testing.AppDriver;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntercityBookingTest {

    private static final String PHONE = "13812345678";
    /**
     * The departure and destination cities for every booked order; their codes 500100 and 510100
     * become the fcCode and tcCode the orders carry.
     */
    private final CityInfo chongqing = new CityInfo("重庆", false, "500100", new ArrayList<PlaceInfo>());
    private final CityInfo chengdu = new CityInfo("成都", true, "510100", new ArrayList<PlaceInfo>());
    private Backend backend;
    private BaseActivity activity;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        // Both request helpers are stopped here, before the activity is built, and again in
        // tearDown, so each test begins and ends with them stopped.
        RequestUtil.stop();
        RequestUtilV2.stop();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppDriver.loginByCode(backend, activity, PHONE);
    }

    @After
    public void tearDown() {
        RequestUtil.stop();
        RequestUtilV2.stop();
        // Clears the "config" shared preferences, so nothing this test stored there reaches the
        // next test.
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
        WebSocketClientManager.getInstance().loginOut();
        WebSocketClientManager.getInstance().removeAllListener();
    }

    private PlaceInfo place(String name, double lat, double lng) {
        PlaceInfo place = new PlaceInfo();
        place.setName(name);
        place.setLat(lat);
        place.setLng(lng);
        return place;
    }

    /** The booking steps done: 解放碑 to 天府广场 on r1, kid and luggage, leaving at date (null: now). */
    private TravelOrderProcessManager booked(Calendar date, int passengers, boolean carpool) {
        TravelOrderProcessManager manager = new TravelOrderProcessManager(activity);
        TravelOrderProcess process = new TravelOrderProcess();
        manager.setTravelOrderProcess(process);
        process.setFcCityInfo(chongqing);
        process.setFcPlaceInfo(place("解放碑", 29.5586, 106.5772));
        process.setTcCityInfo(chengdu);
        process.setTcPlaceInfo(place("天府广场", 30.6574, 104.0658));
        process.setRoute(new Route("r1", chongqing, chengdu));
        process.setTravelOrderDate(date);
        process.setPassengerCount(passengers);
        process.setCarpool(carpool);
        // The carry flags are given as JSON and come back from createTravelOrder as the order's
        // carryInfo string.
        process.setCarryData(JSON.parseObject("{\"kid\":true,\"pet\":false,\"luggage\":true}"));
        return manager;
    }

    private Calendar inMinutes(int minutes) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MINUTE, minutes);
        return date;
    }

    private AlertDialog alert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Yields the latest alert only while it is showing with exactly this message, and null
        // otherwise, so the call can be polled inside Waits.until.
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
    }

    /** Submits the order, publishing anyway when asked about a recent booking; the create state. */
    private int submit(TravelOrder order) {
        // -9 marks that the create-finish listener has not fired yet; a one-element array lets the
        // lambda write it.
        final int[] state = {-9};
        order.setCreateFinishListener((created, createState) -> state[0] = createState);
        order.submitTravelOrder(activity);
        String ask = "你最近半小时内已有预约行程，是否继续发布行程?";
        // Submitting either ends at once with a create state or first shows the recent-booking
        // question; the wait ends at whichever comes first.
        Waits.until(() -> state[0] != -9 || alert(ask) != null);
        if (state[0] == -9) {
            // Confirming publishes the order anyway, after which the listener must still report
            // the create state.
            alert(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Waits.until(() -> state[0] != -9);
        }
        return state[0];
    }

    /** The tab's action view on the manager's booking, every step done. */
    private SfcActionView actionView(TravelOrderProcessManager manager) {
        SfcActionView action = new SfcActionView(activity, Robolectric.buildAttributeSet().build());
        action.init(null, manager);
        manager.start();
        // Finishes every step from 0 through HAS_PASSENGER_SELECTED_STEP inclusive; calculatePrice
        // reports only after this.
        for (int step = 0; step <= TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP; step++) {
            manager.finishProcessByName(step);
        }
        return action;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void submitValidatesAsksAboutARecentBookingAndReportsTheResult() {
        // Each submit below adds one field, and the toast names the first one still missing:
        // destination code, then departure code, then route, then a plan time that is not in the
        // past.
        TravelOrder order = new TravelOrder();
        order.submitTravelOrder(activity);
        assertEquals("请先选择有效目的地", ShadowToast.getTextOfLatestToast());
        order.setTcCode("510100");
        order.submitTravelOrder(activity);
        assertEquals("请先选择有效出发地", ShadowToast.getTextOfLatestToast());
        order.setFcCode("500100");
        order.submitTravelOrder(activity);
        assertEquals("暂未开通当前城市线路", ShadowToast.getTextOfLatestToast());
        order.setRouteId("r1");
        order.setPlanTime("2020-01-01 08:00:00");
        order.submitTravelOrder(activity);
        assertEquals("出行时间小于当前时间，请重新选择", ShadowToast.getTextOfLatestToast());
        // None of the refused submits got as far as asking the backend about recent bookings.
        assertNull(backend.lastParams("travelOrder/checkHasYYRecord"));

        // The first booking that leaves now succeeds and gets the backend's first order id.
        TravelOrder now = booked(null, 1, true).createTravelOrder();
        assertEquals(TravelOrder.CREATE_SUCCESS, submit(now));
        assertEquals("to001", now.getOid());
        // A booking two hours ahead with two passengers is also accepted alongside the open trip
        // that leaves now.
        assertEquals(TravelOrder.CREATE_SUCCESS, submit(booked(inMinutes(120), 2, true).createTravelOrder()));
        // Another trip leaving now is refused while the first one is unfinished.
        assertEquals(TravelOrder.CREATE_HAS_UNFINISH, submit(booked(null, 1, true).createTravelOrder()));
        // A trip at 130 minutes falls 10 minutes after the one booked at 120 minutes, inside the
        // half hour, so it gets CREATE_HAS_UNFINISH_HALFHOUR.
        assertEquals(TravelOrder.CREATE_HAS_UNFINISH_HALFHOUR, submit(booked(inMinutes(130), 1, true).createTravelOrder()));
        // With the backend in repair, even a trip five hours ahead, clear of the others, gets
        // CREATE_SYSTEM_REPAIR.
        backend.intercity().setSystemRepair(true);
        assertEquals(TravelOrder.CREATE_SYSTEM_REPAIR, submit(booked(inMinutes(300), 1, true).createTravelOrder()));
    }

    @Test
    public void bookingStepsToastWhatIsMissingThenFillAndPriceTheOrder() {
        // With zero passengers the otherwise complete booking fails only on the passenger count.
        TravelOrderProcessManager manager = booked(null, 0, true);
        final TravelOrderProcess process = manager.getTravelOrderProcess();
        List<String> toasts = new ArrayList<>();
        // The clears accumulate, so each later toast shows that its check runs before the earlier
        // ones: departure city first, then destination city, then route, then passenger count.
        for (Runnable clear : new Runnable[]{() -> { }, () -> process.setRoute(null), () -> process.setTcCityInfo(null),
                () -> process.setFcCityInfo(null)}) {
            clear.run();
            // A refused booking yields no order at all, only the toast.
            assertNull(manager.createTravelOrder());
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[请选乘车人数！, 暂未开通当前城市线路, 请选择目的城市！, 请选择出发城市！]", toasts.toString());

        // A non-carpool booking for three, two hours ahead, with a 20 yuan coupon; the expected
        // line below reads hasPassenger 3, isCarpool false, isScheduled true, coupon c1, discount
        // 20.0 and source 1.
        manager = booked(inMinutes(120), 3, false);
        Coupon coupon = new Coupon();
        coupon.setId("c1");
        coupon.setDeduction(new BigDecimal(20));
        manager.getTravelOrderProcess().setCoupon(coupon);
        TravelOrder order = manager.createTravelOrder();
        assertEquals("500100 解放碑 29.5586,106.5772 → 510100 天府广场 r1 3 false true c1 20.0 1",
                order.getFcCode() + " " + order.getFromLocale() + " " + order.getFromLocaleLat() + "," + order.getFromLocaleLng()
                        + " → " + order.getTcCode() + " " + order.getToLocale() + " " + order.getRouteId() + " " + order.getHasPassenger()
                        + " " + order.getIsCarpool() + " " + order.getIsScheduled() + " " + order.getCouponCodeIds()
                        + " " + order.getDiscountPrice() + " " + order.getSource());
        // The values are compared as parsed JSON, so the key order in carryInfo does not matter.
        assertEquals(JSON.parseObject("{\"luggage\":true,\"pet\":false,\"kid\":true}"), JSON.parseObject(order.getCarryInfo()));
        assertEquals(DateFormatUtil.toStr(manager.getTravelOrderProcess().getTravelOrderDate().getTime()),
                order.getPlanTime());
        manager.getTravelOrderProcess().setCoupon(null);
        order = manager.createTravelOrder();
        // Without a coupon the order carries a null coupon id and a zero discount.
        assertEquals("null 0.0", order.getCouponCodeIds() + " " + order.getDiscountPrice());
        // A manager built around an existing process puts the same route on its order.
        assertEquals("r1", new TravelOrderProcessManager(manager.getTravelOrderProcess(), activity).createTravelOrder().getRouteId());

        final List<String> prices = new ArrayList<>();
        manager.setOnProcessManagerListener((price, success) -> prices.add(success + " " + price.getTotalPrice()));
        // Before start() and before the steps are finished, calculatePrice reports nothing to the
        // listener.
        manager.calculatePrice();
        assertTrue(prices.isEmpty());
        manager.start();
        for (int step = 0; step <= TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP; step++) {
            manager.finishProcessByName(step);
        }
        manager.calculatePrice();
        Waits.until(() -> prices.size() == 1);
        // Three riders on a non-carpool order cost 340.0, the per-car price that the level check
        // below gives charter for up to four riders.
        assertEquals("true 340.0", prices.get(0));
        assertEquals(340.0, manager.getTravelOrderProcess().getTravelOrderPrice().getTotalPrice(), 0);

        TravelOrderProcessManager unset = new TravelOrderProcessManager(activity); // steps done, no order process
        unset.setOnProcessManagerListener((price, success) -> prices.add(success + " " + price));
        unset.start();
        for (int step = 0; step <= TravelOrderProcessManager.HAS_PASSENGER_SELECTED_STEP; step++) {
            unset.finishProcessByName(step);
        }
        unset.calculatePrice();
        // With no order process, the listener still gets success, but with a null price.
        assertEquals("true null", prices.get(1));
    }

    @Test
    public void priceLevelsGiveCarpoolPerPersonCharterPerCarAndTheDiscount() {
        final List<TravelOrderPrice> got = new ArrayList<>();
        // The price is fetched for a two-rider carpool order serialised as JSON; its total is then
        // 190.0.
        new TravelOrderPrice().getTravelPrice(activity, JSON.toJSONString(booked(null, 2, true).createTravelOrder()), got::add);
        Waits.until(() -> got.size() == 1);
        TravelOrderPrice price = got.get(0);
        assertEquals(190.0, price.getTotalPrice(), 0);
        List<String> carpool = new ArrayList<>();
        List<String> charter = new ArrayList<>();
        // Levels are rider counts 1 to 7; a first argument of 1 selects carpool pricing and 0
        // selects charter, and the charter overloads also take the fetched price.
        for (int level = 1; level <= 7; level++) {
            carpool.add(price.calculatePrice(1, level) + "/" + price.discount(1, level));
            charter.add(price.calculatePrice(0, level, price) + "/" + price.discount(0, level, price));
        }
        // Carpool totals scale a 100.0 fare by a falling rate; for example, level 3 gives 3 ×
        // 100.0 × 0.9 = 270.0, shown as 9.0. Level 1 has no discount text.
        assertEquals("[100.0/, 190.0/9.5, 270.0/9.0, 340.0/8.5, 420.0/8.4, 480.0/8.0, 550.0/7.9]", carpool.toString());
        // Charter is priced per car: 340.0 for up to four riders, 480.0 for five or six and 550.0
        // for seven.
        assertEquals("[340.0/8.5, 340.0/8.5, 340.0/8.5, 340.0/8.5, 480.0/8.0, 480.0/8.0, 550.0/7.9]", charter.toString());

        // A failed price offers a retry; a retry that gets the price shows the panel again.
        TravelOrderProcessManager manager = booked(null, 1, true);
        // Pricing on route r9 fails at the backend, which makes the failure view show.
        manager.getTravelOrderProcess().setRoute(new Route("r9", chongqing, chengdu));
        SfcActionView action = actionView(manager);
        manager.calculatePrice();
        Waits.until(() -> action.findViewById(R.id.price_load_failed).getVisibility() == View.VISIBLE);
        // Switching back to r1 before tapping the failure view makes its retry succeed with the
        // one-rider fare.
        manager.getTravelOrderProcess().setRoute(new Route("r1", chongqing, chengdu));
        action.findViewById(R.id.price_load_failed).performClick();
        Waits.until(() -> text(action, R.id.total_money).equals("￥100.0"));
        assertEquals(View.GONE, action.findViewById(R.id.price_load_failed).getVisibility());
        assertEquals(View.VISIBLE, action.findViewById(R.id.action_panel).getVisibility());
    }

    /**
     * Collects the texts of the wheel's current child views, in order.
     */
    private static String texts(WheelView wheel) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            texts.add(((TextView) wheel.getChildAt(i)).getText().toString());
        }
        return texts.toString();
    }

    @Test
    public void timeSlotsAreFetchedOncePerRouteAndOfferedFromNowByTheRules() {
        final List<Calendar> picked = new ArrayList<>();
        DateDialogPicker picker = new DateDialogPicker(activity, "r1");
        picker.setOnOkClickListener(picked::add);
        picker.showPicker();
        Waits.until(picker::isShowing);
        // Nothing is cached for r1 yet, so the first query sends an empty releaseTime.
        assertEquals("", backend.lastParams("travelTimeDefine/queryTravelTime").get("releaseTime"));
        WheelView day = (WheelView) picker.findViewById(R.id.date_picker_day);
        WheelView hour = (WheelView) picker.findViewById(R.id.date_picker_min);
        WheelView min = (WheelView) picker.findViewById(R.id.date_picker_sec);
        // With 现在 selected, no hour or minute can be picked, so both wheels show a single --.
        assertEquals("[--] [--]", texts(hour) + " " + texts(min));

        // Today is offered while now + 30 min is within the last slot (r1: 06:00-12:00, 12:00-20:00).
        Calendar reachable = inMinutes(30);
        int reachableTime = reachable.get(Calendar.HOUR_OF_DAY) * 3600 + reachable.get(Calendar.MINUTE) * 60 + reachable.get(Calendar.SECOND);
        // Today is offered when now + 30 min, in seconds since midnight, is at or before 20:00
        // (72000 s). For example, at 19:40 it is 20:10 = 72600 s, so only 现在, 明天 and 后天 remain.
        boolean today = reachableTime <= 20 * 3600;
        assertEquals(today ? "[现在, 今天, 明天, 后天]" : "[现在, 明天, 后天]", texts(day));
        if (today) {
            day.setCurrentItem(1);
            // The first hour offered today rounds now + 30 min up to the next hour when past half
            // past, and is never before 6; for example, 14:45 gives 15点 and 14:20 gives 14点.
            int first = reachable.get(Calendar.HOUR_OF_DAY) + (reachable.get(Calendar.MINUTE) > 30 ? 1 : 0);
            assertTrue(texts(hour).startsWith("[" + Math.max(6, first) + "点"));
            day.setCurrentItem(0);
        }
        picker.findViewById(R.id.ok_btn).performClick();
        // Confirming with 现在 delivers a null date to the listener.
        assertNull(picked.get(0));
        // Advances the main looper by a second so the closing picker settles before it is
        // reopened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // A drag of two rows picks 明天 (or 后天); its hours and half hours follow the rules.
        picker.showPicker();
        day.setCurrentItem(0);
        long t = SystemClock.uptimeMillis();
        // Dragging upward by two fifths of the wheel's height moves the day wheel two rows on from
        // 现在.
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 150 - 2 * day.getHeight() / 5, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 150 - 2 * day.getHeight() / 5, 0));
        Waits.until(() -> day.getCurrentItem() == 2);
        // 明天 is item 2 when today is listed and item 1 when it is not.
        day.setCurrentItem(today ? 2 : 1);
        // Later days offer every hour from 6 to 20 and two half-hour minute choices, following
        // r1's slots from 06:00 to 20:00.
        assertEquals("[6点, 7点, 8点, 9点, 10点, 11点, 12点, 13点, 14点, 15点, 16点, 17点, 18点, 19点, 20点]", texts(hour));
        assertEquals("[0分, 30分]", texts(min));
        hour.setCurrentItem(1);
        min.setCurrentItem(1);
        picker.findViewById(R.id.ok_btn).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Item 1 of each wheel is 7点 and 30分, so tomorrow at 7:30 comes back.
        assertEquals(tomorrow.get(Calendar.DATE) + " 7:30",
                picked.get(1).get(Calendar.DATE) + " " + picked.get(1).get(Calendar.HOUR_OF_DAY) + ":" + picked.get(1).get(Calendar.MINUTE));

        // Cached: the same picker asks nothing; a new one sends the cached release and gets nothing new.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Map<String, String> last = backend.lastParams("travelTimeDefine/queryTravelTime");
        picker.showPicker();
        // This is an identity check, not equality: the recorded parameters are the same object, so
        // reopening the picker sent no new query.
        assertTrue(last == backend.lastParams("travelTimeDefine/queryTravelTime"));
        DateDialogPicker again = new DateDialogPicker(activity, "r1");
        again.showPicker();
        Waits.until(again::isShowing);
        // A new picker for r1 sends the release time it cached from the first answer.
        assertEquals("2026-12-01 00:00:00", backend.lastParams("travelTimeDefine/queryTravelTime").get("releaseTime"));
        again.setRouteId("r2");
        again.showPicker();
        Waits.until(() -> "r2".equals(backend.lastParams("travelTimeDefine/queryTravelTime").get("routeId")));
        // The cache is kept per route, so r2 again asks with an empty release time.
        assertEquals("", backend.lastParams("travelTimeDefine/queryTravelTime").get("releaseTime"));

        // Cached rules 06:30-12:00 and 12:00-20:00 whose delay ends an hour past midnight: today is
        // gone, and minutes stay within the rules.
        Calendar now = Calendar.getInstance();
        // The minutes from now until 01:00 tomorrow are 25 × 60 minus the minutes already past
        // today; for example, at 22:10 it is 1500 − 1330 = 170.
        int delay = 25 * 60 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE);
        String record = "{\"beginTime\":\"%s\",\"endTime\":\"%s\",\"timeInterval\":30,\"defaultTimeDelay\":" + delay
                + ",\"inTimeModel\":\"111\",\"outTimeModel\":\"111\"}";
        JSONObject cached = new JSONObject();
        cached.put("travelTimeDefine", "{\"oid\":\"ttd-9\",\"routeId\":\"r9\",\"releaseTime\":\"2026-12-01 00:00:00\"}");
        cached.put("travelTimeDefineRecords", "[" + String.format(record, "06:30:00", "12:00:00") + ","
                + String.format(record, "12:00:00", "20:00:00") + "]");
        // Stores the rules where a picker for r9 reads its cache; the key is travel_time_define
        // followed by the route id.
        SPUtil.put(activity, "travel_time_define" + "r9", cached.toJSONString());
        DateDialogPicker seeded = new DateDialogPicker(activity, "r9");
        seeded.showPicker();
        Waits.until(seeded::isShowing);
        WheelView seededDay = (WheelView) seeded.findViewById(R.id.date_picker_day);
        WheelView seededHour = (WheelView) seeded.findViewById(R.id.date_picker_min);
        // The delay pushes the earliest time past midnight, so today is not offered.
        assertEquals("[现在, 明天, 后天]", texts(seededDay));
        seededDay.setCurrentItem(1);
        assertEquals("[6点, 7点, 8点, 9点, 10点, 11点, 12点, 13点, 14点, 15点, 16点, 17点, 18点, 19点, 20点]", texts(seededHour));
        List<String> minutes = new ArrayList<>();
        for (int item : new int[]{0, 6, 14}) {
            seededHour.setCurrentItem(item);
            minutes.add(texts((WheelView) seeded.findViewById(R.id.date_picker_sec)));
        }
        // The 06:30 start leaves only 30分 at 6点 (item 0); 12点 (item 6) offers both, and 20点 (item
        // 14), the last end, offers only 0分.
        assertEquals("[[30分], [0分, 30分], [0分]]", minutes.toString());
    }

    private List<Coupon> usableCoupons(TravelOrder order) {
        final List<List<Coupon>> got = new ArrayList<>();
        // Only onServiceResponseObject records anything; the list arrives there as an untyped
        // object.
        new CouponService().getUsableCouponList(order, new HttpServiceResponseListener() {
            @Override
            public void onServiceResponse(ResponseResult responseResult) {
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onServiceResponseObject(Object obj) {
                got.add((List<Coupon>) obj);
            }
        });
        Waits.until(() -> got.size() == 1);
        return got.get(0);
    }

    @Test
    public void couponsAreListedForTheOrderAndOneOrNoneIsPicked() {
        // A one-rider carpool order has one usable coupon; with two riders there are two.
        assertEquals(1, usableCoupons(booked(null, 1, true).createTravelOrder()).size());
        List<Coupon> coupons = usableCoupons(booked(null, 2, true).createTravelOrder());
        final List<Coupon> picked = new ArrayList<>();
        CouponListDialog dialog = new CouponListDialog(activity, coupons);
        dialog.setCouponCheckedListener(picked::add);
        dialog.showDialog();
        ListView list = (ListView) dialog.findViewById(R.id.couponList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.couponName)).getText() + " " + ((TextView) row.findViewById(R.id.couponDeduction)).getText());
        }
        // Each row shows a name and a deduction: a fixed reduction as 20元 and a discount coupon as
        // 9.0折.
        assertEquals("[城际拼车立减20元 20元, 重庆-成都9折券 9.0折]", rows.toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.noCoupon).getVisibility());
        // Tapping the second row picks coupon c2, and the not-use button then reports null.
        list.getAdapter().getView(1, null, list).performClick();
        dialog.findViewById(R.id.unUserCouponBtn).performClick();
        assertEquals("c2", picked.get(0).getId());
        assertNull(picked.get(1));

        CouponListDialog empty = new CouponListDialog(activity, Collections.<Coupon>emptyList());
        empty.showDialog();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noCoupon).getVisibility());

        // A total of exactly the coupon's minimum spend keeps the coupon.
        TravelOrderProcessManager manager = booked(null, 1, true);
        SfcActionView action = actionView(manager);
        TravelOrderPrice price = new TravelOrderPrice();
        // The total equals the voucher's valid price exactly, so the 20 yuan voucher still
        // applies: 150.7 − 20 = 130.7.
        price.setPrice1(150.7f);
        manager.getTravelOrderProcess().setTravelOrderPrice(price);
        Coupon voucher = new Coupon();
        voucher.setType(1);
        voucher.setDeduction(new BigDecimal(20));
        voucher.setValidPrice(new BigDecimal("150.7"));
        voucher.setBizInfo("{\"useRange\":\"\"}");
        manager.getTravelOrderProcess().setCoupon(voucher);
        action.setPriceAndCouponText();
        assertEquals("￥130.7 已使用20元代金券", text(action, R.id.total_money) + " " + text(action, R.id.use_coupons));
    }
}
