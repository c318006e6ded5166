/*
 * Stand-in for the app's backend (see Backend.java): its city carpool part (同城拼车). Service
 * areas (data/serviceAreas.json) answer by district, city and id; prices come from the
 * straight-line distance and the area's rules (data/cityPrices.json); coupons (data/coupons.json)
 * are the customer's, filtered by the order; publishing checks the areas, the time rules
 * (data/travelTimes.json) and the customer's unfinished trips; orders, dispatches, payments,
 * subscriptions and complaints are kept in memory. The driver's side of a trip comes from a driver
 * app that is not part of this project: the public methods under "driver control" play it (drivers
 * from data/drivers.json), change the order and push the app's message types to the passenger.
 * WeChat's payment notice to the backend comes the same way (wxPayNotify).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CityCarpool {

    /** Endpoints by the tail of their path, as Backend routes them. */
    static final List<String> ROUTES = Arrays.asList(
            "serviceArea/customerFindByGPSInfo", "serviceArea/customerFindByCityCode", "serviceArea/findById",
            "charge/calculateChargeByOrder", "couponCode/listUsableForCQPCOrder",
            "travelOrder/customerPublish", "travelOrder/findById", "travelOrder/customerCancel",
            "dispatch/findValidByOrderId", "execute/passengerConfirmOnBoard",
            "pay/order/appPay", "pay/order/change2Processing", "pay/order/queryOrder",
            "feedback/complaint/complaintDriver", "driver/queryDriverByTravelNew",
            "location/passengerAddSubscribe", "location/passengerRemoveSubscribe",
            "location/updatePassengerLocation", "executeLog/updatePassengerLocation");

    private static final String DATA_DIR = "stubs/backend/data";
    private static final int SUCCESS = 0;
    private static final int ERROR = -1;
    private static final int DATA_CHANGED = -12;
    private static final int NEED_PAY = 3;
    private static final int UNFINISHED_TRIP = 23;
    private static final int COUPON_UNUSABLE = 150;
    /** Minutes around a trip's time in which the customer can't publish another. */
    private static final int TRIP_WINDOW = 120;

    private final Backend backend;
    private List<JSONObject> areas;
    private JSONObject prices;
    private JSONObject travelTimes;
    private List<JSONObject> coupons;
    private List<JSONObject> drivers;
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Order id to its dispatch (the last one, also when cancelled). */
    private final Map<String, JSONObject> dispatches = new HashMap<>();
    /** Customer id to the drivers whose positions the customer follows. */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    /** Customer id to the last position the passenger sent. */
    private final Map<String, JSONObject> passengerLocations = new HashMap<>();
    private final List<JSONObject> executeLogs = new ArrayList<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private int sequence;

    CityCarpool(Backend backend) {
        this.backend = backend;
    }

    /** Back to the seed data, with no orders. */
    void reset() {
        areas = JSON.parseArray(read("serviceAreas.json"), JSONObject.class);
        prices = JSON.parseObject(read("cityPrices.json"));
        travelTimes = JSON.parseObject(read("travelTimes.json"));
        coupons = JSON.parseArray(read("coupons.json"), JSONObject.class);
        drivers = JSON.parseArray(read("drivers.json"), JSONObject.class);
        orders.clear();
        dispatches.clear();
        subscriptions.clear();
        passengerLocations.clear();
        executeLogs.clear();
        complaints.clear();
        sequence = 1000;
    }

    Backend.Answer call(String endpoint, Map<String, String> params, String customerId) {
        switch (endpoint) {
            case "serviceArea/customerFindByGPSInfo":
                return areasOfDistrict(params.get("cityCode"));
            case "serviceArea/customerFindByCityCode":
                return areasOfCity(params.get("cityCode"));
            case "serviceArea/findById":
                return areaById(params.get("serviceAreaId"));
            case "charge/calculateChargeByOrder":
                return calculateCharge(JSON.parseObject(params.get("travelOrder")), customerId);
            case "couponCode/listUsableForCQPCOrder":
                return usableCoupons(JSON.parseObject(params.get("travelOrder")), JSON.parseObject(params.get("pageable")), customerId);
            case "travelOrder/customerPublish":
                return publish(JSON.parseObject(params.get("travelOrder")), customerId);
            case "location/passengerAddSubscribe":
                subscriptionsOf(customerId).add(params.get("driverId"));
                return answer(SUCCESS, "", null);
            case "location/passengerRemoveSubscribe":
                subscriptionsOf(customerId).remove(params.get("driverId"));
                return answer(SUCCESS, "", null);
            case "location/updatePassengerLocation":
                passengerLocations.put(customerId, new JSONObject(new HashMap<String, Object>(params)));
                return answer(SUCCESS, "", null);
            case "executeLog/updatePassengerLocation":
                executeLogs.add(new JSONObject(new HashMap<String, Object>(params)));
                return answer(SUCCESS, "", null);
            default:
                break;
        }
        String orderId = params.containsKey("orderId") ? params.get("orderId") : params.get("travelOrderId");
        JSONObject order = orders.get(orderId);
        if (order == null || !customerId.equals(order.getString("customerId"))) {
            return answer(ERROR, "订单不存在", null);
        }
        switch (endpoint) {
            case "travelOrder/findById":
                return answer(SUCCESS, "", data("travelOrder", order));
            case "dispatch/findValidByOrderId":
                JSONObject dispatch = validDispatch(orderId);
                return answer(SUCCESS, "", data("dispatch", dispatch == null ? null : withOrder(dispatch)));
            case "driver/queryDriverByTravelNew":
                return driverOf(orderId);
            case "travelOrder/customerCancel":
                return customerCancel(order);
            case "execute/passengerConfirmOnBoard":
                return confirmOnBoard(order);
            case "pay/order/appPay":
                return appPay(order, params.get("payType"));
            case "pay/order/change2Processing":
                if (!isPaid(order)) {
                    order.put("payState", "PAY_PROCESSING");
                }
                return answer(SUCCESS, "", null);
            case "pay/order/queryOrder":
                return answer(SUCCESS, "", order.getString("payState"));
            case "feedback/complaint/complaintDriver":
                return complain(order, params.get("depict"));
            default:
                throw new IllegalArgumentException(endpoint);
        }
    }

    // ------------------------------------------------------------------ service areas

    /** The areas serving a district (adcode), first by id. */
    private Backend.Answer areasOfDistrict(String adCode) {
        JSONArray found = new JSONArray();
        for (JSONObject area : areas) {
            if (adCode != null && Arrays.asList(area.getString("realCityCode").split(",")).contains(adCode)) {
                found.add(area);
            }
        }
        return answer(SUCCESS, "", data("serviceArea", found));
    }

    /** All areas for "", else those of the province or city the code's first three digits name. */
    private Backend.Answer areasOfCity(String cityCode) {
        String prefix = cityCode == null || cityCode.length() < 3 ? "" : cityCode.substring(0, 3);
        JSONArray found = new JSONArray();
        for (JSONObject area : areas) {
            if (area.getString("cityCode").startsWith(prefix)) {
                found.add(area);
            }
        }
        return answer(SUCCESS, "", data("serviceArea", found));
    }

    private Backend.Answer areaById(String id) {
        JSONObject area = area(id);
        return area == null ? answer(ERROR, "服务区域不存在", null) : answer(SUCCESS, "", data("serviceArea", area));
    }

    private JSONObject area(String id) {
        for (JSONObject area : areas) {
            if (area.getString("id").equals(id)) {
                return area;
            }
        }
        return null;
    }

    /** Whether the point lies in the area's outline (even-odd rule). */
    private static boolean inArea(JSONObject area, double lat, double lng) {
        String[] points = area.getString("range").split(";");
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            String[] a = points[i].split(",");
            String[] b = points[j].split(",");
            double x1 = Double.parseDouble(a[0]), y1 = Double.parseDouble(a[1]);
            double x2 = Double.parseDouble(b[0]), y2 = Double.parseDouble(b[1]);
            if ((y1 > lat) != (y2 > lat) && lng < (x2 - x1) * (lat - y1) / (y2 - y1) + x1) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ------------------------------------------------------------------ price and coupons

    private Backend.Answer calculateCharge(JSONObject order, String customerId) {
        Object charge = charge(order, customerId);
        return charge instanceof Backend.Answer ? (Backend.Answer) charge : answer(SUCCESS, "", data("orderCharge", charge));
    }

    /**
     * The order's charge, or the Answer saying why it has none. Per seat: the start price, then the
     * price per km past startKm of the straight-line distance. A carpool pays carpoolRate of its
     * seats, an exclusive ride the whole car; a coupon gives the discount charge (-10: none).
     */
    private Object charge(JSONObject order, String customerId) {
        JSONObject area = order == null ? null : area(order.getString("serviceTypeId"));
        if (area == null) {
            return answer(ERROR, "请选择出发地点", null);
        }
        JSONObject rules = prices.getJSONObject(area.getString("id"));
        if (rules == null) {
            return answer(ERROR, "当前区域，还未开通服务", null);
        }
        if (!inArea(area, order.getDoubleValue("fromLocaleLat"), order.getDoubleValue("fromLocaleLng"))) {
            return answer(ERROR, "出发地点不在服务区域内", null);
        }
        if (!inArea(area, order.getDoubleValue("toLocaleLat"), order.getDoubleValue("toLocaleLng"))) {
            return answer(ERROR, "目的地点不在服务区域内", null);
        }
        int passengers = order.getIntValue("hasPassenger");
        if (passengers < 1 || passengers > 4) {
            return answer(ERROR, "乘车人数为1至4人", null);
        }
        double km = distanceKm(order.getDoubleValue("fromLocaleLat"), order.getDoubleValue("fromLocaleLng"),
                order.getDoubleValue("toLocaleLat"), order.getDoubleValue("toLocaleLng"));
        double seat = round2(rules.getDoubleValue("startPrice") + Math.max(0, km - rules.getDoubleValue("startKm")) * rules.getDoubleValue("pricePerKm"));
        boolean carpool = order.getBooleanValue("isCarpool");
        double original = carpool ? round2(seat * passengers * rules.getDoubleValue("carpoolRate")) : round2(seat * rules.getIntValue("exclusiveSeats"));
        JSONObject charge = new JSONObject(true);
        charge.put("orderId", order.getString("id"));
        charge.put("serviceType", carpool ? "carpool" : "exclusive");
        charge.put("standardCharge", seat);
        charge.put("originalCharge", original);
        charge.put("discountCharge", -10);
        charge.put("couponCodeIds", "");
        charge.put("remark", String.format("约%.1f公里", km));
        charge.put("couponDesc", "");
        String couponId = order.getString("couponCodeIds");
        if (couponId != null && !couponId.isEmpty()) {
            JSONObject coupon = null;
            for (JSONObject c : usable(order, area, original, customerId)) {
                if (c.getString("id").equals(couponId)) {
                    coupon = c;
                }
            }
            if (coupon == null) {
                return answer(COUPON_UNUSABLE, "该优惠券不能用于当前行程", null);
            }
            double deduction = coupon.getDoubleValue("deduction");
            charge.put("discountCharge", coupon.getIntValue("type") == 1 ? round2(Math.max(0, original - deduction)) : round2(original * deduction));
            charge.put("couponCodeIds", couponId);
            charge.put("couponDesc", coupon.getString("name"));
        }
        return charge;
    }

    /** The customer's unused coupons for this area, ride and price. */
    private List<JSONObject> usable(JSONObject order, JSONObject area, double price, String customerId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject coupon : coupons) {
            if (customerId.equals(coupon.getString("customerId")) && !coupon.getBooleanValue("used")
                    && coupon.getJSONArray("serviceAreaIds").contains(area.getIntValue("id"))
                    && (order.getBooleanValue("isCarpool") || !coupon.getBooleanValue("carpoolOnly"))
                    && price >= coupon.getDoubleValue("minPrice")) {
                found.add(coupon);
            }
        }
        return found;
    }

    private Backend.Answer usableCoupons(JSONObject order, JSONObject pageable, String customerId) {
        JSONObject plain = order == null ? null : (JSONObject) order.clone();
        if (plain != null) {
            plain.remove("couponCodeIds");
        }
        Object charge = charge(plain, customerId);
        if (charge instanceof Backend.Answer) {
            return (Backend.Answer) charge;
        }
        List<JSONObject> found = usable(plain, area(plain.getString("serviceTypeId")), ((JSONObject) charge).getDoubleValue("originalCharge"), customerId);
        int size = pageable == null ? found.size() : pageable.getIntValue("pageSize");
        int from = pageable == null ? 0 : Math.max(0, pageable.getIntValue("pageNumber") - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < found.size() && i < from + size; i++) {
            JSONObject coupon = new JSONObject(true);
            for (String key : new String[]{"id", "name", "type", "deduction"}) {
                coupon.put(key, found.get(i).get(key));
            }
            page.add(coupon);
        }
        return answer(SUCCESS, "", data("realCouponCodes", page));
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371.0;
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ------------------------------------------------------------------ orders

    /**
     * A priced order in an opened area at a time its rules allow, with no other unfinished trip of
     * the customer within TRIP_WINDOW minutes (bizCode 23, data the window).
     */
    private Backend.Answer publish(JSONObject order, String customerId) {
        Object charge = charge(order, customerId);
        if (charge instanceof Backend.Answer) {
            return (Backend.Answer) charge;
        }
        JSONObject rules = travelTimes.getJSONObject(order.getString("serviceTypeId"));
        if (rules == null) {
            return answer(ERROR, "当前区域，还未开通服务", null);
        }
        Date time = tripTime(order);
        String refusal = rideRefusal(rules.getJSONArray("records"), time, order.getBooleanValue("isScheduled"), order.getBooleanValue("isCarpool"));
        if (refusal != null) {
            return answer(ERROR, refusal, null);
        }
        for (JSONObject other : orders.values()) {
            int state = other.getIntValue("state");
            if (customerId.equals(other.getString("customerId")) && (state == 10 || state == 20)
                    && Math.abs(tripTime(other).getTime() - time.getTime()) < TRIP_WINDOW * 60000L) {
                return answer(UNFINISHED_TRIP, "你还有未完成的行程", TRIP_WINDOW);
            }
        }
        JSONObject priced = (JSONObject) charge;
        String id = "cq" + (++sequence);
        order.put("id", id);
        order.put("customerId", customerId);
        order.put("state", 10);
        order.put("totalPrice", priced.getDoubleValue("discountCharge") == -10 ? priced.getDoubleValue("originalCharge") : priced.getDoubleValue("discountCharge"));
        order.put("payState", "TRADE_WAIT_PAY");
        order.put("isConfirmPay", false);
        order.put("paymentType", 2);
        order.put("payType", -1);
        orders.put(id, order);
        for (JSONObject coupon : coupons) {
            if (coupon.getString("id").equals(priced.getString("couponCodeIds"))) {
                coupon.put("used", true);
            }
        }
        return answer(SUCCESS, "发布成功", data("travelOrder", order));
    }

    /** The planned time of a booked trip, else its publishing time, else now. */
    private static Date tripTime(JSONObject order) {
        String planTime = order.getString("planTime");
        if (order.getBooleanValue("isScheduled") && planTime != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(planTime);
            } catch (ParseException e) {
                return new Date();
            }
        }
        if (!order.containsKey("publishTime")) {
            order.put("publishTime", System.currentTimeMillis());
        }
        return new Date(order.getLongValue("publishTime"));
    }

    /**
     * Why the rules refuse the ride at that time, or null. The first record whose hours hold the
     * time decides; its model ("travelable, carpool, exclusive" as 1/0) is the booked one
     * (outTimeModel) or the one for now (inTimeModel).
     */
    private static String rideRefusal(JSONArray records, Date time, boolean scheduled, boolean carpool) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            int begin = Integer.parseInt(record.getString("beginTime").substring(0, 2));
            int end = Integer.parseInt(record.getString("endTime").substring(0, 2));
            if (hour >= begin && hour <= end) {
                String model = record.getString(scheduled ? "outTimeModel" : "inTimeModel");
                if (model.charAt(0) == '0') {
                    return "当前时段暂停服务";
                }
                if (model.charAt(carpool ? 1 : 2) == '0') {
                    return carpool ? "当前时段不能拼车" : "当前时段不能包车";
                }
                return null;
            }
        }
        return "当前时段不在服务时间内";
    }

    /** Cancels an order still waiting or taken, unless the passenger is aboard; -12 when it moved on. */
    private Backend.Answer customerCancel(JSONObject order) {
        int state = order.getIntValue("state");
        if (state != 10 && state != 20) {
            return answer(DATA_CHANGED, "行程状态已经变化", null);
        }
        JSONObject dispatch = validDispatch(order.getString("id"));
        if (dispatch != null && dispatch.getIntValue("executeState") >= 40) {
            return answer(ERROR, "你已经上车，无法取消当前行程", null);
        }
        order.put("state", -10);
        if (dispatch != null) {
            dispatch.put("state", -10);
        }
        for (JSONObject coupon : coupons) {
            if (coupon.getString("id").equals(order.getString("couponCodeIds"))) {
                coupon.put("used", false);
            }
        }
        return answer(SUCCESS, "行程已取消", null);
    }

    /** Boarding needs the driver at the pickup, and an online payment first (bizCode 3), even when the driver pushed it. */
    private Backend.Answer confirmOnBoard(JSONObject order) {
        JSONObject dispatch = validDispatch(order.getString("id"));
        if (dispatch == null || dispatch.getIntValue("executeState") < 30) {
            return answer(ERROR, "司机还未到达上车地点", null);
        }
        if (order.getIntValue("paymentType") == 2 && !isPaid(order)) {
            return answer(NEED_PAY, "请先支付", null);
        }
        if (dispatch.getIntValue("executeState") >= 40) {
            return answer(ERROR, "你已经上车", null);
        }
        dispatch.put("executeState", 40);
        return answer(SUCCESS, "已确认上车", null);
    }

    private static boolean isPaid(JSONObject order) {
        String payState = order.getString("payState");
        return order.getBooleanValue("isConfirmPay") || "TRADE_SUCCESS".equals(payState) || "TRADE_FINISHED".equals(payState);
    }

    /** A WeChat app payment order (payType 10) for the order's price, signed. */
    private Backend.Answer appPay(JSONObject order, String payType) {
        if (isPaid(order)) {
            return answer(ERROR, "订单已支付", null);
        }
        if (!"10".equals(payType)) {
            return answer(ERROR, "不支持的支付方式", null);
        }
        String prepayId = "wx" + order.getString("id") + (++sequence);
        order.put("prepayId", prepayId);
        order.put("payType", 10);
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("appid", "wxbellevik0001");
        pay.put("noncestr", Integer.toHexString(prepayId.hashCode()));
        pay.put("package", "Sign=WXPay");
        pay.put("partnerid", "1900000109");
        pay.put("prepayid", prepayId);
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : pay.entrySet()) {
            signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        JSONObject data = new JSONObject(true);
        data.putAll(pay);
        data.put("sign", md5(signed.append("key=bellevik").toString()));
        return answer(SUCCESS, "", data);
    }

    private Backend.Answer complain(JSONObject order, String depict) {
        if (depict == null || depict.trim().isEmpty()) {
            return answer(ERROR, "请输入投诉内容", null);
        }
        JSONObject dispatch = dispatches.get(order.getString("id"));
        JSONObject complaint = new JSONObject(true);
        complaint.put("orderId", order.getString("id"));
        complaint.put("driverId", dispatch == null ? null : dispatch.getJSONObject("drivingInfo").getString("oldDriverId"));
        complaint.put("depict", depict);
        complaints.add(complaint);
        return answer(SUCCESS, "投诉成功", null);
    }

    private Backend.Answer driverOf(String orderId) {
        JSONObject dispatch = validDispatch(orderId);
        if (dispatch == null) {
            return answer(ERROR, "暂无司机接单", null);
        }
        JSONObject driver = driver(dispatch.getJSONObject("drivingInfo").getString("oldDriverId"));
        JSONObject shown = new JSONObject(true);
        for (String key : new String[]{"driverName", "carNO", "carName", "score", "photoId", "tel"}) {
            shown.put(key, driver.get(key));
        }
        return answer(SUCCESS, "", data("driver", shown));
    }

    /** The order's dispatch unless cancelled or dropped. */
    private JSONObject validDispatch(String orderId) {
        JSONObject dispatch = dispatches.get(orderId);
        return dispatch == null || dispatch.getIntValue("state") == -10 ? null : dispatch;
    }

    private JSONObject withOrder(JSONObject dispatch) {
        JSONObject shown = (JSONObject) dispatch.clone();
        shown.put("orderInfo", orders.get(dispatch.getString("orderId")));
        return shown;
    }

    private JSONObject driver(String id) {
        for (JSONObject driver : drivers) {
            if (driver.getString("id").equals(id)) {
                return driver;
            }
        }
        return null;
    }

    private Set<String> subscriptionsOf(String customerId) {
        if (!subscriptions.containsKey(customerId)) {
            subscriptions.put(customerId, new HashSet<String>());
        }
        return subscriptions.get(customerId);
    }

    // ------------------------------------------------------------------ driver control

    /** A copy of an order as the backend holds it, or null. */
    public JSONObject order(String orderId) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            return order == null ? null : (JSONObject) order.clone();
        }
    }

    /**
     * The nearest free driver of the order's area takes the waiting order (dispatch state 10,
     * executeState 20; order state 20); pushes 10020. Returns the driver's id, or null if none.
     */
    public String take(String orderId) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            if (order == null || order.getIntValue("state") != 10) {
                return null;
            }
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JSONObject driver : drivers) {
                double km = distanceKm(driver.getDoubleValue("lat"), driver.getDoubleValue("lng"),
                        order.getDoubleValue("fromLocaleLat"), order.getDoubleValue("fromLocaleLng"));
                if (driver.getString("serviceAreaId").equals(order.getString("serviceTypeId")) && !busy(driver.getString("id")) && km < best) {
                    nearest = driver;
                    best = km;
                }
            }
            if (nearest == null) {
                return null;
            }
            JSONObject drivingInfo = new JSONObject(true);
            drivingInfo.put("oldDriverId", nearest.getString("id"));
            drivingInfo.put("tel", nearest.getString("tel"));
            JSONObject dispatch = new JSONObject(true);
            dispatch.put("orderId", orderId);
            dispatch.put("drivingRecordId", "dr" + (++sequence));
            dispatch.put("state", 10);
            dispatch.put("executeState", 20);
            dispatch.put("drivingInfo", drivingInfo);
            dispatches.put(orderId, dispatch);
            order.put("state", 20);
            push(order, 10020, null);
            return nearest.getString("id");
        }
    }

    /** The driver confirms the dispatch (state 20); pushes 11000. */
    public void confirm(String orderId) {
        changeDispatch(orderId, "state", 20, 11000);
    }

    /** The driver is at the pickup (executeState 30); pushes 10080. */
    public void arrive(String orderId) {
        changeDispatch(orderId, "executeState", 30, 10080);
    }

    /** The driver has the passenger aboard (executeState 40); pushes 10100. */
    public void aboard(String orderId) {
        changeDispatch(orderId, "executeState", 40, 10100);
    }

    /** The trip ends at the destination (executeState 50, dispatch and order 0); pushes 10120. */
    public void finish(String orderId) {
        synchronized (backend) {
            JSONObject dispatch = validDispatch(orderId);
            if (dispatch != null) {
                dispatch.put("executeState", 50);
                dispatch.put("state", 0);
                orders.get(orderId).put("state", 0);
                push(orders.get(orderId), 10120, null);
            }
        }
    }

    /**
     * The order's driver moves: pushes 21 with the position to the passenger when the passenger
     * follows that driver (passengerAddSubscribe).
     */
    public void move(String orderId, double latitude, double longitude, int rotateAngle) {
        synchronized (backend) {
            JSONObject dispatch = validDispatch(orderId);
            if (dispatch == null) {
                return;
            }
            String driverId = dispatch.getJSONObject("drivingInfo").getString("oldDriverId");
            JSONObject driver = driver(driverId);
            driver.put("lat", latitude);
            driver.put("lng", longitude);
            JSONObject order = orders.get(orderId);
            if (subscriptionsOf(order.getString("customerId")).contains(driverId)) {
                JSONObject data = new JSONObject(true);
                data.put("driverId", driverId);
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                data.put("rotateAngle", rotateAngle);
                backend.push(order.getString("customerId"), 21, data);
            }
        }
    }

    /**
     * The order is cancelled by the driver (role 20) or, when nobody took it, by the system
     * (role 0); pushes 10010.
     */
    public void cancel(String orderId) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            if (order == null || (order.getIntValue("state") != 10 && order.getIntValue("state") != 20)) {
                return;
            }
            JSONObject dispatch = validDispatch(orderId);
            order.put("state", -10);
            if (dispatch != null) {
                dispatch.put("state", -10);
            }
            JSONObject data = new JSONObject();
            data.put("role", dispatch == null ? 0 : 20);
            push(order, 10010, data);
        }
    }

    /** The driver drops the order before the passenger is aboard: it waits again (10); pushes 10070. */
    public void redispatch(String orderId) {
        synchronized (backend) {
            JSONObject dispatch = validDispatch(orderId);
            if (dispatch != null && dispatch.getIntValue("executeState") < 40) {
                dispatch.put("state", -10);
                orders.get(orderId).put("state", 10);
                push(orders.get(orderId), 10070, null);
            }
        }
    }

    /** WeChat's notice that the order's payment order was paid. False when there is none. */
    public boolean wxPayNotify(String orderId) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            if (order == null || !order.containsKey("prepayId")) {
                return false;
            }
            order.put("payState", "TRADE_SUCCESS");
            order.put("isConfirmPay", true);
            return true;
        }
    }

    private void changeDispatch(String orderId, String key, int value, int type) {
        synchronized (backend) {
            JSONObject dispatch = validDispatch(orderId);
            if (dispatch != null) {
                dispatch.put(key, value);
                push(orders.get(orderId), type, null);
            }
        }
    }

    private boolean busy(String driverId) {
        for (JSONObject dispatch : dispatches.values()) {
            int state = dispatch.getIntValue("state");
            if (state != -10 && state != 0 && driverId.equals(dispatch.getJSONObject("drivingInfo").getString("oldDriverId"))) {
                return true;
            }
        }
        return false;
    }

    private void push(JSONObject order, int type, JSONObject data) {
        JSONObject message = data == null ? new JSONObject() : data;
        message.put("orderId", order.getString("id"));
        backend.push(order.getString("customerId"), type, message);
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject data(String key, Object value) {
        JSONObject data = new JSONObject(true);
        data.put(key, value);
        return data;
    }

    private static Backend.Answer answer(int code, String msg, Object data) {
        return new Backend.Answer(code, msg, data);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_DIR + "/" + name, e);
        }
    }
}
