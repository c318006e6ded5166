/*
 * Robolectric tests that drive the passenger city-carpool flow against a Backend, which is started
 * and reset before each test. They cover service-area checks, the address search dialog,
 * service-time options and ride models, the passenger and coupon pickers, price calculation,
 * WeChat payment and the trip execution view. Each test logs in by code first, then calls the
 * singleton services or builds views on the activity, and blocks with Waits.until until the
 * asynchronous answers arrive. Helpers turn observables, v2 requests and widget contents into
 * strings so that one assertion can compare several values. The @After method resets the singleton
 * and static state these tests touch, which would otherwise carry into the next test.
 */
package com.bellevik.passenger.moudle.city_carpool;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.address.CityCarpoolAddressSearchDialog;
import com.bellevik.passenger.moudle.city_carpool.address.adapter.PlaceInfoAdapter;
import com.bellevik.passenger.moudle.city_carpool.address.service.CityCarpoolAddressService;
import com.bellevik.passenger.moudle.city_carpool.price.CityCarpoolPriceService;
import com.bellevik.passenger.moudle.city_carpool.service_time.CityCarpoolServiceTimeService;
import com.bellevik.passenger.moudle.city_carpool.view.CouponListDialog;
import com.bellevik.passenger.moudle.city_carpool.view.PassengerDialogPicker;
import com.bellevik.passenger.moudle.city_carpool.view.ViewAddressAndDateAndNumberOfPassenger;
import com.bellevik.passenger.moudle.city_carpool.view.ViewCityCarpoolExecuteAction;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.model.Coupon;
import com.jalvivik.aframework.model.Dispatch;
import com.jalvivik.aframework.model.Driver;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_pay.AmcPay;
import com.jalvivik.aframework.vendor.amc_pay.service.IPayLogic;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.city_index.CityIndexModel;
import com.jalvivik.aframework.widget.date_picker.DateModel;
import com.jalvivik.aframework.widget.date_picker.DatePicker;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import testing.AppDriver;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CityCarpoolTest {

    /**
     * Phone number every test logs in with through AppDriver.loginByCode.
     */
    private static final String PHONE = "13812345678";
    private Backend backend;
    private BaseActivity activity;

    @Before
    public void logIn() {
        backend = Backend.start();
        // The reset comes before the activity is built and the login is made, so the login lands
        // in the cleared state rather than being wiped after it.
        backend.reset();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppDriver.loginByCode(backend, activity, PHONE);
    }

    @After
    public void tearDown() {
        // The payment test sets this static flag so that WeChat pay reports success. With the flag
        // false, pay answers "cancel", which the first payment in that test expects.
        WXAPIFactory.paid = false;
        // The address test starts the CFLocation singleton. It is stopped here so later tests
        // don't get its last address.
        CFLocation.getInstance().onDestory();
        // This property fed the fixed GPS position in the address test. Clearing it keeps later
        // tests from starting with 成都 as the located city.
        System.clearProperty("amap.location");
        RequestUtil.stop();
        RequestUtilV2.stop();
        // Wipes the "config" preferences, so nothing written there during this test is read by the
        // next one.
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void aPointInsideAServiceAreaGetsItAndOneOutsideNone() {
        CityCarpoolAddressService service = CityCarpoolAddressService.getInstance();
        // checkLocaleInServiceArea emits a single boolean, which emitted renders as "[true]" or
        // "[false]".
        assertEquals("[true]", emitted(service.checkLocaleInServiceArea(new LatLng(29.5586, 106.5772), "500103")));
        // Area id "1" is the one trip() passes for 重庆主城, so these later tests rely on this
        // mapping.
        assertEquals("1", service.getServiceIdByCityCode("500105"));
        // The airport is in 渝北 but outside 重庆主城's outline; 万州 has no area at all.
        assertEquals("[false]", emitted(service.checkLocaleInServiceArea(new LatLng(29.7197, 106.6386), "500112")));
        assertEquals("[false]", emitted(service.checkLocaleInServiceArea(new LatLng(30.811, 108.3966), "500101")));
        // Even for a city without any area, the lookup reaches the backend with the city code
        // unchanged.
        assertEquals("500101", backend.lastParams("serviceArea/customerFindByGPSInfo").get("cityCode"));

        // checkInServiceArea answers synchronously from the cache, so area "2" must be loaded here
        // before the next two checks.
        assertEquals("[true]", emitted(service.checkServiceAreaInCache("2")));
        assertTrue(service.checkInServiceArea(new LatLng(30.6573, 104.0808), "2"));
        // The 解放碑 point belongs to area "1", so it falls outside area "2".
        assertFalse(service.checkInServiceArea(new LatLng(29.5586, 106.5772), "2"));
        // An area id the backend doesn't know emits false instead of failing.
        assertEquals("[false]", emitted(service.checkServiceAreaInCache("9")));
    }

    @Test
    public void theAddressDialogListsCitiesByLetterAndThePlacesInTheChosenArea() {
        // Fixes the GPS position that CFLocation reports, so the located city is deterministic.
        System.setProperty("amap.location", "30.6573,104.0808");
        CFLocation.getInstance().start();
        // Waits for reverse geocoding to finish on the expected adCode. Without this wait the
        // dialog could open with no located city.
        Waits.until(() -> CFLocation.getInstance().getLastAddress() != null && CFLocation.getInstance().getLastAddress().getAdCode().equals("510104"));
        // Loads area "1" into the cache before the dialog is opened on that area.
        emitted(CityCarpoolAddressService.getInstance().checkServiceAreaInCache("1"));
        CityCarpoolAddressSearchDialog dialog = new CityCarpoolAddressSearchDialog("fromAddress", "500100", "重庆主城", "1", null);
        List<String> picked = new ArrayList<>();
        // Each selection is recorded as one string of place name, adCode, city name and service
        // id, so one assertion checks all four.
        dialog.setCityCarpoolAddressSelectListener((place, adCode, cityName, serviceId) ->
                picked.add(place.getName() + " " + adCode + " " + cityName + " " + serviceId));
        dialog.show("address");
        // Showing the dialog doesn't build its view at once, so findViewById must wait until
        // getView is non-null.
        Waits.until(() -> dialog.getView() != null);
        View root = dialog.getView();

        // Only places inside the area are offered: the airport is in 重庆 but not in 重庆主城.
        type(root, "机场");
        // The searchFailedLayout becoming visible is how an empty result shows, since the airport
        // lies outside the chosen area.
        Waits.until(() -> root.findViewById(R.id.searchFailedLayout).getVisibility() == View.VISIBLE);
        type(root, "洪崖");
        Waits.until(() -> places(root).equals("[洪崖洞 重庆市渝中区]"));

        // The located city (成都) lists its areas; "more cities" lists them all.
        root.findViewById(R.id.cityNameTv).performClick();
        // The city list mixes letter header rows ("C") with city rows. cities() renders both
        // kinds.
        Waits.until(() -> cities(root).equals("[C, 成都市区]"));
        assertEquals("当前定位城市：成都", text(root, R.id.locationCityNameTv));
        root.findViewById(R.id.moreCityBtn).performClick();
        Waits.until(() -> cities(root).equals("[C, 成都市区, L, 两江新区, Z, 重庆主城]"));
        // Once every city is listed, the "more cities" button is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.moreCityBtn).getVisibility());

        // Position 1 is the first city after the "C" header, that is 成都市区.
        cityList(root).performItemClick(null, 1, 1);
        Waits.until(() -> text(root, R.id.cityNameTv).equals("成都市区"));
        type(root, "宽窄");
        Waits.until(() -> places(root).equals("[宽窄巷子 四川省成都市青羊区]"));
        ((ViewGroup) root.findViewById(R.id.placeInfoRv)).getChildAt(0).performClick();
        // The reported adCode is the place's own, while the name and id "2" come from the area
        // chosen in the list.
        assertEquals("[宽窄巷子 510105 成都市区 2]", picked.toString());
    }

    @Test
    public void serviceTimeRulesBecomeTheTimeOptionsAndTheRideModels() {
        CityCarpoolServiceTimeService service = CityCarpoolServiceTimeService.getInstance();
        // The observable emits the list of time records for the area: two for area "1", none for
        // area "3".
        assertEquals("[2]", emitted(service.checkAreaHasServiceTimeDefine("1").map(List::size)));
        assertEquals("[0]", emitted(service.checkAreaHasServiceTimeDefine("3").map(List::size)));
        // Loads area "2" into the shared singleton, which analysisServiceCanRideModel("2", ...)
        // below needs.
        emitted(service.checkAreaHasServiceTimeDefine("2"));
        // Two calls for a route not loaded yet both get its records, the later answer finding it cached.
        CityCarpoolServiceTimeService fresh = new CityCarpoolServiceTimeService();
        List<Integer> sizes = new ArrayList<>();
        fresh.checkAreaHasServiceTimeDefine("2").subscribe(records -> sizes.add(records.size()));
        fresh.checkAreaHasServiceTimeDefine("2").subscribe(records -> sizes.add(records.size()));
        Waits.until(() -> sizes.size() == 2);
        assertEquals("[2, 2]", sizes.toString());

        // The first entry is the immediate option "现在" and the last is the day after tomorrow.
        // Each day holds hour rows, and each hour holds minute rows.
        List<DateModel> days = service.createDateOptions1Items("1");
        DateModel dayAfter = days.get(days.size() - 1);
        assertEquals("现在 后天", days.get(0).getPickerViewText() + " " + dayAfter.getPickerViewText());
        assertEquals("6点 0分 30分", dayAfter.getSub().get(0).getPickerViewText() + " "
                + dayAfter.getSub().get(0).getSub().get(0).getPickerViewText() + " " + dayAfter.getSub().get(0).getSub().get(1).getPickerViewText());
        assertEquals("23点", dayAfter.getSub().get(dayAfter.getSub().size() - 1).getPickerViewText());

        // rideModel codes as the backend rules yield them: 2 means both kinds, 0 means night
        // charter only, 1 means carpool only, -1 means no night service, and -2 means the time
        // matched no rule (03:00 here).
        assertEquals("2 拼车、包车均可", rideModel(service.analysisServiceCanRideModel("1", true, at(1, 10))));
        assertEquals("0 夜间只能包车", rideModel(service.analysisServiceCanRideModel("1", true, at(1, 22))));
        assertEquals("1 只能拼车", rideModel(service.analysisServiceCanRideModel("2", false, at(1, 10))));
        assertEquals("-1 夜间停运", rideModel(service.analysisServiceCanRideModel("2", true, at(1, 23))));
        assertEquals("-2 解析失败", rideModel(service.analysisServiceCanRideModel("1", true, at(1, 3))));

        List<String> chosen = new ArrayList<>();
        DatePicker picker = new DatePicker();
        picker.showDatePicker(activity, days, date -> chosen.add(date == null ? "现在" : new SimpleDateFormat("HH:mm").format(date.getTime())));
        // Hours start at 6点, so hour index 4 is 10点. Minute index 1 is 30分, which gives "10:30".
        pick(days.size() - 1, 4, 1);
        picker.showDatePicker(activity, days, date -> chosen.add(date == null ? "现在" : "?"));
        // Choosing "现在" hands the callback a null date, which the listener maps to "现在".
        pick(0, 0, 0);
        assertEquals("[10:30, 现在]", chosen.toString());
    }

    @Test
    public void passengersOneToFourWithWhatTheyCarryAndACouponOrNone() {
        PassengerDialogPicker picker = new PassengerDialogPicker(activity);
        List<JSONObject> confirmed = new ArrayList<>();
        picker.setOnOkClickListener(confirmed::add);
        picker.showPicker();
        for (int i = 0; i < 4; i++) {
            // Four increases bring the display to 4人, and the single decrease below leaves 3.
            picker.findViewById(R.id.sfc_popup_increase_btn).performClick();
        }
        assertEquals("4人", ((TextView) picker.findViewById(R.id.sfc_popup_haspassenger_text)).getText().toString());
        picker.findViewById(R.id.sfc_popup_decrease_btn).performClick();
        ((CheckBox) picker.findViewById(R.id.sfc_popup_kid_check)).setChecked(true);
        ((CheckBox) picker.findViewById(R.id.sfc_popup_luggage_check)).setChecked(true);
        picker.findViewById(R.id.ok_btn).performClick();
        JSONObject data = confirmed.get(0);
        // The confirmed JSON carries the count plus one flag per carried item. Pet was never
        // checked, so it is false.
        assertEquals("3 true false true", data.get("hasPassenger") + " " + data.get("kid") + " " + data.get("pet") + " " + data.get("luggage"));
        ViewAddressAndDateAndNumberOfPassenger header = new ViewAddressAndDateAndNumberOfPassenger(activity, null);
        // The header takes the same JSON, showing the kid icon and hiding the pet icon based on
        // those flags.
        header.setNumberOfPassengerAndCarry(3, confirmed.get(0));
        assertEquals("3人", text(header, R.id.numberOfPassengerTv));
        assertEquals(View.VISIBLE, header.findViewById(R.id.carryKidIv).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.carryPetIv).getVisibility());

        Map<String, String> params = new HashMap<>();
        params.put("travelOrder", JSON.toJSONString(trip(3)));
        // A page size far above any coupon count fetches every usable coupon in one page.
        params.put("pageable", "{\"pageSize\":100000,\"pageNumber\":1}");
        // The usable coupons arrive under "realCouponCodes" for a three-passenger trip.
        List<Coupon> coupons = v2(UrlMapping.QUEY_USABLE_FOR_CQPC_ORDER(), params).pareToArray("realCouponCodes", Coupon.class);
        List<Coupon> checked = new ArrayList<>();
        CouponListDialog dialog = new CouponListDialog(activity, coupons);
        dialog.setCouponCheckedListener(checked::add);
        dialog.showDialog();
        ListView list = (ListView) dialog.findViewById(R.id.couponList);
        // Rows are built straight from the adapter, so the assertions don't depend on the list
        // being laid out.
        View second = list.getAdapter().getView(1, null, list);
        // A fixed-amount coupon shows its deduction as 元, and a ratio coupon shows it as 折.
        assertEquals("新人立减5元 5元, 拼车8折券 8.0折", text(list.getAdapter().getView(0, null, list), R.id.couponName) + " "
                + text(list.getAdapter().getView(0, null, list), R.id.couponDeduction) + ", "
                + text(second, R.id.couponName) + " " + text(second, R.id.couponDeduction));
        assertEquals(View.GONE, dialog.findViewById(R.id.noCoupon).getVisibility());
        // Clicking a row reports that coupon (id 102). The "don't use" button reports null, which
        // appears as the second entry.
        second.performClick();
        dialog.findViewById(R.id.unUserCouponBtn).performClick();
        assertEquals(102L, (long) checked.get(0).getId());
        assertNull(checked.get(1));

        // A ratio coupon's rate reads as its decimal: 0.57 is 5.7折.
        Coupon ratio = new Coupon();
        // Type 2 is the kind this dialog renders as a ratio.
        ratio.setType(2);
        ratio.setDeduction(new BigDecimal("0.57"));
        CouponListDialog rates = new CouponListDialog(activity, Collections.singletonList(ratio));
        rates.showDialog();
        ListView rateList = (ListView) rates.findViewById(R.id.couponList);
        assertEquals("5.7折", text(rateList.getAdapter().getView(0, null, rateList), R.id.couponDeduction));

        CouponListDialog none = new CouponListDialog(activity, new ArrayList<Coupon>());
        none.showDialog();
        // With no coupons, the noCoupon placeholder is visible in place of the list.
        assertEquals(View.VISIBLE, none.findViewById(R.id.noCoupon).getVisibility());
    }

    @Test
    public void thePriceComesFromTheDistanceTheRideAndTheCoupon() {
        CityCarpoolPriceService service = CityCarpoolPriceService.getInstance();
        TravelOrder order = trip(2);
        // calculatePrice emits whether the price was accepted. The getters then hold the charge
        // from that last call.
        assertEquals("[true]", emitted(service.calculatePrice(order)));
        // The carpool price, the standard charge and a remark with the route distance.
        assertEquals("14.78 10.56 约4.6公里", service.getPrice() + " " + service.getOrderCharge().getStandardCharge() + " " + service.getOrderCharge().getRemark());
        order.setIsCarpool(false);
        order.setCouponCodeIds("101");
        assertEquals("[true]", emitted(service.calculatePrice(order)));
        // As a charter the original charge is 42.24. The coupon 101 takes 5 off it, giving 42.24 −
        // 5 = 37.24.
        assertEquals("37.24 42.24 新人立减5元", service.getPrice() + " " + service.getOrderCharge().getOriginalCharge() + " " + service.getOrderCharge().getCouponDesc());

        order.setCouponCodeIds("102");
        // Coupon 102 (the 8折 one) is rejected for this trip. A toast explains why, the price drops
        // to 0.00 and the order's coupon ids are cleared.
        assertEquals("[false]", emitted(service.calculatePrice(order)));
        assertEquals("该优惠券不能用于当前行程", ShadowToast.getTextOfLatestToast());
        assertEquals("0.00 ", service.getPrice() + " " + order.getCouponCodeIds());
        // Moves the destination to the airport point, which lies outside area "1", so the price is
        // refused with a toast.
        order.setToLocaleLat(29.7197);
        order.setToLocaleLng(106.6386);
        assertEquals("[false]", emitted(service.calculatePrice(order)));
        assertEquals("目的地点不在服务区域内", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payingAsksTheBackendForThePaymentOrderAndWeChatAnswers() {
        // The trip is published first so the payment request has a real order id.
        String orderId = publish(trip(2));
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("payType", "10");
        // WXAPIFactory.paid is false here, so WeChat answers with a cancel.
        assertEquals("cancel", pay(params));
        assertEquals(orderId, backend.lastParams("pay/order/appPay").get("orderId"));
        // The backend stores the pay type from the request on the order.
        assertEquals(10, backend.cityCarpool().order(orderId).getIntValue("payType"));

        WXAPIFactory.paid = true;
        assertEquals("success", pay(params));
        params.put("payType", "20");
        // Pay type "20" is refused by the backend with code -1.
        assertEquals("error -1 不支持的支付方式", pay(params));
        // Marks the order paid on the backend, so the next payment attempt is refused.
        assertTrue(backend.cityCarpool().wxPayNotify(orderId));
        params.put("payType", "10");
        assertEquals("error -1 订单已支付", pay(params));
    }

    @Test
    public void theExecuteViewShowsTheTripTheDriverAndWhatCanBeDone() {
        String orderId = publish(trip(2));
        // take assigns the order to a driver and returns that driver's id.
        assertEquals("drv001", backend.cityCarpool().take(orderId));
        ViewCityCarpoolExecuteAction view = new ViewCityCarpoolExecuteAction(activity, null);
        showTrip(view, orderId);
        assertEquals("刘师傅.渝A12345 白色 大众朗逸 4.8分 14.78元 等待支付", text(view, R.id.driverDesTv) + " " + text(view, R.id.carDesTv)
                + " " + text(view, R.id.driverScoreTv) + " " + text(view, R.id.travelPriceTv) + " " + text(view, R.id.travelPayStateTv));
        // The trip line ends with the plan time, the passenger count and the ride kind.
        assertTrue(text(view, R.id.travelDesTv).endsWith("10:00 2 拼车"));
        assertEquals("重庆主城.解放碑 重庆主城.北城天街", text(view, R.id.travelFromLocalTv) + " " + text(view, R.id.travelToLocalTv));
        // No action is offered before the driver arrives.
        assertEquals(View.GONE, view.findViewById(R.id.actionLayout).getVisibility());

        backend.cityCarpool().arrive(orderId);
        showTrip(view, orderId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.actionLayout).getVisibility());
        // After the driver arrives, the action confirms boarding and pays in one step.
        assertEquals("确认上车并支付", text(view, R.id.actionBtn));
        backend.cityCarpool().aboard(orderId);
        showTrip(view, orderId);
        assertEquals("去支付", text(view, R.id.actionBtn));
        // Once aboard, only paying remains, and cancelling is disabled.
        assertFalse(view.findViewById(R.id.cancelBtn).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** The values the observable emits once the backend (or the cache) answered. */
    private static <T> String emitted(io.reactivex.Observable<T> observable) {
        List<T> values = new ArrayList<>();
        observable.subscribe(values::add);
        // Returns as soon as at least one value has arrived, so for these single-value observables
        // the result has exactly one element.
        Waits.until(() -> !values.isEmpty());
        return values.toString();
    }

    private static ResponseEntity v2(String url, Map<String, String> params) {
        // A one-element array lets the callback lambda store the answer, since a lambda can't
        // assign a local variable.
        ResponseEntity[] answer = new ResponseEntity[1];
        RequestUtilV2.request(url, params, false, true, entity -> answer[0] = entity);
        Waits.until(() -> answer[0] != null);
        return answer[0];
    }

    /** From 解放碑 to 北城天街 in 重庆主城, carpool, tomorrow at 10:00, as the form sets it. */
    private static TravelOrder trip(int passengers) {
        CityCarpoolManager manager = new CityCarpoolManager();
        manager.setTravelOrderFcParams(place("解放碑", 29.5586, 106.5772), "500103", "重庆主城", "1");
        manager.setTravelOrderTcParams(place("北城天街", 29.5788, 106.5357), "500105", "重庆主城");
        // The order is built through CityCarpoolManager with the from and to places, so its fields
        // match what the form would send.
        TravelOrder order = manager.getTravelOrder();
        order.setHasPassenger(passengers);
        // For example, at(1, 10) gives tomorrow at 10:00:00. That time is one area "1" serves with
        // both ride kinds.
        order.setPlanTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at(1, 10).getTime()));
        order.setIsScheduled(true);
        return order;
    }

    private static PlaceInfo place(String name, double lat, double lng) {
        PlaceInfo place = new PlaceInfo();
        place.setName(name);
        place.setLat(lat);
        place.setLng(lng);
        return place;
    }

    private String publish(TravelOrder order) {
        Map<String, String> params = new HashMap<>();
        params.put("travelOrder", JSON.toJSONString(order));
        // The backend answers with the created order under "travelOrder". Only its id is kept.
        return v2(UrlMapping.PUBLISH_TRAVEL_ORDER(), params).pareToObject("travelOrder", TravelOrder.class).getId();
    }

    private String pay(Map<String, String> params) {
        List<String> result = new ArrayList<>();
        // Exactly one listener callback is expected per payment. Its outcome is recorded as a
        // string, with the code and message for errors.
        IPayLogic.getIntance(activity).WXPay(UrlMapping.CQPC_TRAVEL_ORDER_PAY(), params, new AmcPay.JPayListener() {
            @Override
            public void onPaySuccess() {
                result.add("success");
            }

            @Override
            public void onPayError(int code, String message) {
                result.add("error " + code + " " + message);
            }

            @Override
            public void onPayCancel() {
                result.add("cancel");
            }
        });
        Waits.until(() -> !result.isEmpty());
        return result.get(0);
    }

    private static void showTrip(ViewCityCarpoolExecuteAction view, String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        // The dispatch and the driver are fetched one after the other before the view is filled,
        // so setData sees both at once.
        Dispatch dispatch = v2(UrlMapping.CQPC_DISPATCH_FIDN_BY_ORDER_ID(), params).pareToObject("dispatch", Dispatch.class);
        Driver driver = v2(UrlMapping.queryDriverByTravelNew(), params).pareToObject("driver", Driver.class);
        view.setData(dispatch, driver);
    }

    private static Calendar at(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        // Adds whole days to today and then overwrites the hour, minute and second, so the date
        // can roll over a month end but the time of day is exact.
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    private static String rideModel(JSONObject analysis) {
        // Joins the numeric ride model and its message into one string, for example "0 夜间只能包车".
        return analysis.getIntValue("rideModel") + " " + analysis.getString("msg");
    }

    /** Picks an option in each of the date picker's three lists, then its "确定". */
    private static void pick(int... options) {
        // The picker dialog's content root holds a title bar at child 0 and a row of three
        // ListViews (day, hour, minute) at child 1.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            ((ListView) ((ViewGroup) picker.getChildAt(1)).getChildAt(i)).performItemClick(null, options[i], options[i]);
        }
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
    }

    /** Types into the place field and lets the typing pause pass. */
    private static void type(View root, String text) {
        ((EditText) root.findViewById(R.id.localeNameEt)).setText(text);
        // Advancing the main looper by 300 ms runs any delayed search task that typing scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String places(View root) {
        List<String> shown = new ArrayList<>();
        // Reads the adapter's data rather than the rendered rows, so the result doesn't depend on
        // RecyclerView layout.
        for (PlaceInfo place : ((PlaceInfoAdapter) ((android.support.v7.widget.RecyclerView) root.findViewById(R.id.placeInfoRv)).getAdapter()).getData()) {
            shown.add(place.getName() + " " + place.getDistrict());
        }
        return shown.toString();
    }

    private static String cities(View root) {
        ListView list = cityList(root);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Header rows are plain letter strings, and city rows are CityIndexModel items.
            rows.add(row instanceof CityIndexModel ? ((CityIndexModel) row).getName() : (String) row);
        }
        return rows.toString();
    }

    /** The list of ViewCityIndexList, which the dialog puts under its city list header. */
    private static ListView cityList(View root) {
        // Child 1 of cityListLayout is the city index view, and that view's child 0 is the
        // ListView.
        return (ListView) ((ViewGroup) ((ViewGroup) root.findViewById(R.id.cityListLayout)).getChildAt(1)).getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
