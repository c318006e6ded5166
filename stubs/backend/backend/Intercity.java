/*
 * Stand-in for the app's backend, which can't be had: its intercity carpool part. Routes, cities
 * and service areas, hot addresses, coupons and drivers come from stubs/backend/data/ (routes.json,
 * hotAddresses.json, interCoupons.json, interDrivers.json); orders live in memory. The driver's
 * side of a trip comes from a driver app that is not part of this project: the public methods
 * below play it, change the order and push the passenger the message types the trip screens read.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Intercity {

    static final List<String> ROUTES = Arrays.asList(
            "route/queryAllForAppPassenger", "route/searchHotAddress", "travelOrder/travelPrice",
            "couponCode/listUsableForOrder", "travelOrder/checkHasYYRecord", "travelOrder/createTravel",
            "travelOrder/queryById", "travelOrder/cancelTravel", "travelOrder/queryNotFinishedNoYY",
            "driver/queryDriverByTravel", "customer/getOnCar", "order/appPay", "order/change2Processing",
            "order/queryOrder", "complaint/complaintDriver", "executeLog/createOrUpdate",
            "location/passengerAddSubscribe", "location/passengerRemoveSubscribe", "location/updatePassengerLocation");

    /** An open order is released (1), dispatched (2), taken (3), boarded (4) or under way (5). */
    private static final int CANCELLED = -1;
    private static final int FINISHED = 0;
    private static final int RELEASED = 1;
    private static final int DISPATCHED = 2;
    private static final int TAKEN = 3;
    private static final int ABOARD = 4;
    private static final int UNDER_WAY = 5;
    private static final long HALF_HOUR = 30 * 60 * 1000;
    private static final double HOT_RANGE_METRES = 30000;

    private final Backend backend;
    private final JSONObject cities;
    private final Map<String, JSONObject> routes = new LinkedHashMap<>();
    private final JSONArray areas;
    private final JSONArray hotAddresses;
    private final JSONArray coupons;
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private boolean systemRepair;

    Intercity(Backend backend) {
        this.backend = backend;
        JSONObject data = JSON.parseObject(Backend.readData("routes.json"));
        cities = data.getJSONObject("cities");
        for (Object o : data.getJSONArray("routes")) {
            routes.put(((JSONObject) o).getString("oid"), (JSONObject) o);
        }
        areas = data.getJSONArray("areas");
        hotAddresses = JSON.parseArray(Backend.readData("hotAddresses.json"));
        coupons = JSON.parseArray(Backend.readData("interCoupons.json"));
        for (Object o : JSON.parseArray(Backend.readData("interDrivers.json"))) {
            drivers.put(((JSONObject) o).getString("oid"), (JSONObject) o);
        }
    }

    /** While on, no trip can be created (the app then shows its system repair page). */
    public void setSystemRepair(boolean systemRepair) {
        synchronized (backend) {
            this.systemRepair = systemRepair;
        }
    }

    Backend.Answer call(String endpoint, Map<String, String> params, JSONObject customer) {
        switch (endpoint) {
            case "route/queryAllForAppPassenger":
                return queryAllRoutes();
            case "route/searchHotAddress":
                return searchHotAddress(params);
            case "travelOrder/travelPrice":
                return travelPrice(JSON.parseObject(params.get("travelOrder")));
            case "couponCode/listUsableForOrder":
                return listUsableCoupons(JSON.parseObject(params.get("travelOrder")),
                        JSON.parseObject(params.get("pageable")), customer);
            case "travelOrder/checkHasYYRecord":
                return checkHasYYRecord(customer);
            case "travelOrder/createTravel":
                return createTravel(JSON.parseObject(params.get("travelOrder")), customer);
            case "travelOrder/queryNotFinishedNoYY":
                return queryNotFinishedNoYY(customer);
            case "executeLog/createOrUpdate":
                return executeLog(JSON.parseObject(params.get("executeLog")), customer);
            case "location/passengerAddSubscribe":
            case "location/passengerRemoveSubscribe":
            case "location/updatePassengerLocation":
                // Positions between passenger and driver: the driver's side (move) pushes its
                // positions to the order's passenger anyway, and no driver app reads the passenger's.
                return new Backend.Answer(Backend.SUCCESS, "", null);
            default:
                break;
        }
        String orderId = params.containsKey("orderId") ? params.get("orderId") : params.get("travelOrderId");
        JSONObject order = orders.get(orderId);
        if (order == null || !order.getString("customerId").equals(customer.getString("oid"))) {
            return new Backend.Answer(Backend.ERROR, "未查询到行程", null);
        }
        switch (endpoint) {
            case "travelOrder/queryById":
                return new Backend.Answer(Backend.SUCCESS, "", order);
            case "travelOrder/cancelTravel":
                return cancelTravel(order);
            case "driver/queryDriverByTravel":
                return queryDriver(order);
            case "customer/getOnCar":
                return getOnCar(order, params.get("driverId"));
            case "order/appPay":
                return appPay(order, params.get("payType"));
            case "order/change2Processing":
                return change2Processing(order);
            case "order/queryOrder":
                return queryPayState(order);
            default:
                return complain(order, params.get("depict"));
        }
    }

    // ------------------------------------------------------------------ booking

    /** Every route with its two cities, and the service areas. */
    private Backend.Answer queryAllRoutes() {
        JSONArray list = new JSONArray();
        for (JSONObject route : routes.values()) {
            JSONObject item = new JSONObject(true);
            item.put("oid", route.getString("oid"));
            item.put("fromCity", cities.getJSONObject(route.getString("from")));
            item.put("toCity", cities.getJSONObject(route.getString("to")));
            list.add(item);
        }
        return new Backend.Answer(Backend.SUCCESS, "", new String[]{list.toJSONString(), areas.toJSONString()});
    }

    /** The city's hot addresses within 30 km of the passenger. */
    private Backend.Answer searchHotAddress(Map<String, String> params) {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        JSONArray list = new JSONArray();
        for (Object o : hotAddresses) {
            JSONObject place = (JSONObject) o;
            if (place.getString("cityCode").equals(params.get("cityCode"))
                    && distance(lat, lng, place.getDoubleValue("lat"), place.getDoubleValue("lng")) <= HOT_RANGE_METRES) {
                JSONObject item = new JSONObject(true);
                item.put("lng", place.getDoubleValue("lng"));
                item.put("lat", place.getDoubleValue("lat"));
                item.put("name", place.getString("name"));
                item.put("district", place.getString("district"));
                list.add(item);
            }
        }
        return new Backend.Answer(Backend.SUCCESS, "", list);
    }

    /** The route's price levels and the price of this order: per passenger count, carpool or charter. */
    private Backend.Answer travelPrice(JSONObject order) {
        JSONObject route = routes.get(order.getString("routeId"));
        int passengers = order.getIntValue("hasPassenger");
        if (route == null || passengers < 1 || passengers > 7) {
            return new Backend.Answer(Backend.ERROR, route == null ? "暂未开通当前城市线路" : "乘车人数有误", null);
        }
        JSONObject price = new JSONObject(true);
        price.putAll(route.getJSONObject("prices"));
        double total = price(route, passengers, order.getBooleanValue("isCarpool"));
        price.put("totalPrice", total);
        price.put("price", total);
        price.put("hasPassenger", passengers);
        price.put("isCarPool", order.getBooleanValue("isCarpool") ? 1 : 0);
        price.put("specialDiscountCoupons", new JSONArray());
        return new Backend.Answer(Backend.SUCCESS, "", price);
    }

    /** Carpool: priceN for N passengers; charter: the car of 4, 6 or 7 seats that holds them. */
    private static double price(JSONObject route, int passengers, boolean carpool) {
        int level = carpool ? passengers : passengers <= 4 ? 4 : passengers <= 6 ? 6 : 7;
        return route.getJSONObject("prices").getDoubleValue("price" + level);
    }

    /** The passenger's coupons usable on the order's route and price, one page of them. */
    private Backend.Answer listUsableCoupons(JSONObject order, JSONObject pageable, JSONObject customer) {
        JSONObject route = routes.get(order.getString("routeId"));
        if (route == null) {
            return new Backend.Answer(Backend.ERROR, "暂未开通当前城市线路", null);
        }
        double price = price(route, Math.max(1, order.getIntValue("hasPassenger")), order.getBooleanValue("isCarpool"));
        String fc = route.getString("from");
        String tc = route.getString("to");
        List<Object> usable = new ArrayList<>();
        for (Object o : coupons) {
            JSONObject coupon = (JSONObject) o;
            String owner = coupon.getString("customerId");
            String range = JSON.parseObject(coupon.getString("bizInfo")).getString("useRange");
            if ((owner == null || owner.equals(customer.getString("oid")))
                    && (range.contains("all-" + fc + ",") || range.contains(fc + "-" + tc + ","))
                    && price >= coupon.getDoubleValue("validPrice")) {
                usable.add(coupon);
            }
        }
        int size = pageable.getIntValue("pageSize");
        int from = Math.min(usable.size(), (pageable.getIntValue("pageNumber") - 1) * size);
        return new Backend.Answer(Backend.SUCCESS, "", new JSONArray(usable.subList(from, Math.min(usable.size(), from + size))));
    }

    /** errorType 1 when the passenger booked a trip in the last half hour that is still open. */
    private Backend.Answer checkHasYYRecord(JSONObject customer) {
        for (JSONObject order : openOrders(customer)) {
            if (order.getBooleanValue("isScheduled")
                    && System.currentTimeMillis() - time(order.getString("orderTime")) < HALF_HOUR) {
                return new Backend.Answer(1, "你最近半小时内已有预约行程", null);
            }
        }
        return new Backend.Answer(Backend.SUCCESS, "", null);
    }

    /**
     * Creates the order: errorType 1 in system repair, 2 beside an open trip leaving now, 3 within
     * half an hour of an open booking. Answers the new order's id and the order.
     */
    private Backend.Answer createTravel(JSONObject order, JSONObject customer) {
        if (systemRepair) {
            return new Backend.Answer(1, "系统维护中，暂停发布行程", null);
        }
        JSONObject route = routes.get(order.getString("routeId"));
        int passengers = order.getIntValue("hasPassenger");
        if (route == null || passengers < 1 || passengers > 6) {
            return new Backend.Answer(Backend.ERROR, route == null ? "暂未开通当前城市线路" : "乘车人数有误", null);
        }
        boolean scheduled = order.getBooleanValue("isScheduled");
        long planTime = scheduled ? time(order.getString("planTime")) : System.currentTimeMillis();
        for (JSONObject open : openOrders(customer)) {
            if (!scheduled && !open.getBooleanValue("isScheduled")) {
                return new Backend.Answer(2, "你当前有未完成的立即出行行程", null);
            }
            if (open.getBooleanValue("isScheduled") && Math.abs(time(open.getString("planTime")) - planTime) < HALF_HOUR) {
                return new Backend.Answer(3, "你在半小时内已有预约行程", null);
            }
        }
        order.remove("myTravelOrder");
        order.remove("fromLocaleXY");
        order.remove("toLocaleXY");
        String oid = String.format("to%03d", orders.size() + 1);
        double total = price(route, passengers, order.getBooleanValue("isCarpool"));
        order.put("oid", oid);
        order.put("customerId", customer.getString("oid"));
        order.put("customerName", customer.getString("name"));
        order.put("customerTel", customer.getString("tel"));
        order.put("fcName", cities.getJSONObject(route.getString("from")).getString("name"));
        order.put("tcName", cities.getJSONObject(route.getString("to")).getString("name"));
        order.put("orderTime", format(System.currentTimeMillis()));
        double discount = discount(coupon(order.getString("couponCodeIds")), total);
        order.put("discountPrice", discount);
        order.put("totalPrice", total - discount);
        order.put("orderType", RELEASED);
        order.put("isActivated", !scheduled);
        order.put("isConfirmPay", false);
        order.put("payState", "WAIT_PAY");
        order.put("paymentType", route.getIntValue("paymentType"));
        order.put("payType", -1);
        order.put("rateState", false);
        orders.put(oid, order);
        return new Backend.Answer(Backend.SUCCESS, "行程发布成功", new String[]{oid, order.toJSONString()});
    }

    private JSONObject coupon(String id) {
        for (Object o : coupons) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Type 1 takes its yuan off, a rate takes the rest of the price off up to its cap. */
    private static double discount(JSONObject coupon, double price) {
        if (coupon == null || price < coupon.getDoubleValue("validPrice")) {
            return 0;
        }
        if (coupon.getIntValue("type") == 1) {
            return Math.min(price, coupon.getDoubleValue("deduction"));
        }
        double off = price * (1 - coupon.getDoubleValue("deduction"));
        return coupon.containsKey("cappedPrice") ? Math.min(off, coupon.getDoubleValue("cappedPrice")) : off;
    }

    private Backend.Answer queryNotFinishedNoYY(JSONObject customer) {
        JSONArray list = new JSONArray();
        for (JSONObject order : openOrders(customer)) {
            if (!order.getBooleanValue("isScheduled")) {
                list.add(order);
            }
        }
        return new Backend.Answer(Backend.SUCCESS, "", list);
    }

    private List<JSONObject> openOrders(JSONObject customer) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            int type = order.getIntValue("orderType");
            if (order.getString("customerId").equals(customer.getString("oid")) && type >= RELEASED && type <= UNDER_WAY) {
                list.add(order);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ the trip

    /** Only before boarding; errorType 2 tells the app the order has moved on. */
    private Backend.Answer cancelTravel(JSONObject order) {
        int type = order.getIntValue("orderType");
        if (type < RELEASED || type > TAKEN) {
            return new Backend.Answer(2, "行程状态已改变，无法取消", null);
        }
        order.put("orderType", CANCELLED);
        return new Backend.Answer(Backend.SUCCESS, "行程已取消", null);
    }

    private Backend.Answer queryDriver(JSONObject order) {
        JSONObject driver = drivers.get(order.getString("driverId"));
        if (driver == null) {
            return new Backend.Answer(Backend.ERROR, "暂无司机接单", null);
        }
        return new Backend.Answer(Backend.SUCCESS, "", driver);
    }

    /**
     * The passenger confirms boarding the order's driver's car: errorType 3 while an online-only
     * order is unpaid; else the order is boarded and the answer is its payment type (-2 when paid).
     */
    private Backend.Answer getOnCar(JSONObject order, String driverId) {
        if (order.getIntValue("orderType") != TAKEN || !order.getString("driverId").equals(driverId)) {
            return new Backend.Answer(Backend.ERROR, "当前行程无法确认上车", null);
        }
        boolean paid = order.getBooleanValue("isConfirmPay");
        if (!paid && order.getIntValue("paymentType") == 2) {
            return new Backend.Answer(3, "请先完成支付再上车", null);
        }
        order.put("orderType", ABOARD);
        order.put("boardingTime", format(System.currentTimeMillis()));
        return new Backend.Answer(Backend.SUCCESS, "已确认上车", String.valueOf(paid ? -2 : order.getIntValue("paymentType")));
    }

    /** A WeChat app payment order (the fields of WeChat's pay request), signed. */
    private Backend.Answer appPay(JSONObject order, String payType) {
        if (order.getBooleanValue("isConfirmPay")) {
            return new Backend.Answer(Backend.ERROR, "订单已支付", null);
        }
        order.put("payType", Integer.parseInt(payType));
        order.put("payState", "WAIT_PAY");
        String prepayId = "wx" + order.getString("oid") + System.currentTimeMillis();
        JSONObject prepay = new JSONObject(true);
        prepay.put("appid", "wxbellevik0001");
        prepay.put("partnerid", "1900000109");
        prepay.put("prepayid", prepayId);
        prepay.put("package", "Sign=WXPay");
        prepay.put("noncestr", Integer.toHexString(prepayId.hashCode()));
        prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign here is only the hex hash code of the other fields' JSON text, unlike WeChat
        // Pay, where the app's pay request is signed with the merchant key (an MD5 or HMAC-SHA256
        // digest over the sorted parameters); WeChat itself would not accept this sign.
        prepay.put("sign", Integer.toHexString(prepay.toJSONString().hashCode()));
        return new Backend.Answer(Backend.SUCCESS, "", prepay);
    }

    /** The app's pay channel reported the payment made: it is now being processed. */
    private Backend.Answer change2Processing(JSONObject order) {
        if ("WAIT_PAY".equals(order.getString("payState"))) {
            order.put("payState", "PAY_PROCESSING");
        }
        return new Backend.Answer(Backend.SUCCESS, "", null);
    }

    /** The pay state; a payment being processed completes here, as the channel's notice comes in. */
    private Backend.Answer queryPayState(JSONObject order) {
        if ("PAY_PROCESSING".equals(order.getString("payState"))) {
            order.put("payState", "TRADE_SUCCESS");
            order.put("isConfirmPay", true);
        }
        return new Backend.Answer(Backend.SUCCESS, "", order.getString("payState"));
    }

    private Backend.Answer complain(JSONObject order, String depict) {
        if (depict == null || depict.trim().isEmpty() || order.getString("driverId") == null) {
            return new Backend.Answer(Backend.ERROR, depict == null || depict.trim().isEmpty() ? "请输入投诉内容" : "当前行程没有司机", null);
        }
        order.put("complaint", depict.trim());
        return new Backend.Answer(Backend.SUCCESS, "投诉成功", null);
    }

    /** Keeps the passenger's last log of each type on the order ("remark" is "lat,lng"). */
    private Backend.Answer executeLog(JSONObject log, JSONObject customer) {
        JSONObject order = orders.get(log.getString("travelOrderId"));
        if (order == null || !order.getString("customerId").equals(customer.getString("oid"))) {
            return new Backend.Answer(Backend.ERROR, "未查询到行程", null);
        }
        JSONObject logs = order.containsKey("executeLogs") ? order.getJSONObject("executeLogs") : new JSONObject(true);
        logs.put(log.getString("type"), log.getString("remark"));
        order.put("executeLogs", logs);
        return new Backend.Answer(Backend.SUCCESS, "", null);
    }

    // ------------------------------------------------------------------ the driver's side

    /** Dispatch has sent the order to drivers: type 2, message 11. */
    public void dispatch(String orderId) {
        driverEvent(orderId, DISPATCHED, 11, null);
    }

    /** The driver takes the order: type 3, activated, message 12. */
    public void takeOrder(String orderId, String driverId) {
        synchronized (backend) {
            orders.get(orderId).put("driverId", driverId);
            orders.get(orderId).put("isActivated", true);
            driverEvent(orderId, TAKEN, 12, null);
        }
    }

    /** The driver is at the pickup point: message 31. */
    public void arrive(String orderId) {
        synchronized (backend) {
            orders.get(orderId).put("driverArrived", true);
            driverEvent(orderId, orders.get(orderId).getIntValue("orderType"), 31, null);
        }
    }

    /** The passengers are aboard and the car leaves: type 5, message 14. */
    public void aboard(String orderId) {
        synchronized (backend) {
            orders.get(orderId).put("drivingTime", format(System.currentTimeMillis()));
            driverEvent(orderId, UNDER_WAY, 14, null);
        }
    }

    /** The car is at the destination: type 0, message 8. */
    public void finish(String orderId) {
        synchronized (backend) {
            orders.get(orderId).put("arrivalTime", format(System.currentTimeMillis()));
            driverEvent(orderId, FINISHED, 8, null);
        }
    }

    /** The driver's position: message 21. */
    public void move(String orderId, double latitude, double longitude, int rotateAngle) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            order.put("driverLat", latitude);
            order.put("driverLng", longitude);
            JSONObject data = new JSONObject(true);
            data.put("driverId", order.getString("driverId"));
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            data.put("rotateAngle", rotateAngle);
            backend.push(order.getString("customerId"), 21, data);
        }
    }

    /** Dispatch cancels the trip: type -1, message 7 with the reason. */
    public void cancel(String orderId, String msg) {
        driverEvent(orderId, CANCELLED, 7, msg);
    }

    /** The driver gives the order back for dispatch to send again: type 1, message 27. */
    public void giveBack(String orderId) {
        synchronized (backend) {
            orders.get(orderId).remove("driverId");
            orders.get(orderId).remove("driverArrived");
            orders.get(orderId).put("isActivated", false);
            driverEvent(orderId, RELEASED, 27, null);
        }
    }

    /** A booking becomes due and active, with a tip for the passenger: message 24. */
    public void activate(String orderId, String msg) {
        synchronized (backend) {
            orders.get(orderId).put("isActivated", true);
            driverEvent(orderId, orders.get(orderId).getIntValue("orderType"), 24, msg);
        }
    }

    /** A coupon of yuan off the order's route for its passenger: message 101. */
    public void giveCoupon(String orderId, String name, double yuan) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            JSONObject route = routes.get(order.getString("routeId"));
            JSONObject coupon = new JSONObject(true);
            coupon.put("id", "c" + (coupons.size() + 1));
            coupon.put("name", name);
            coupon.put("type", 1);
            coupon.put("deduction", yuan);
            coupon.put("validPrice", 0);
            coupon.put("bizInfo", "{\"useRange\":\"" + route.getString("from") + "-" + route.getString("to") + ",\"}");
            coupon.put("customerId", order.getString("customerId"));
            coupons.add(coupon);
            JSONObject data = new JSONObject(true);
            data.put("couponId", coupon.getString("id"));
            data.put("name", name);
            backend.push(order.getString("customerId"), 101, data);
        }
    }

    private void driverEvent(String orderId, int orderType, int messageType, String msg) {
        synchronized (backend) {
            JSONObject order = orders.get(orderId);
            order.put("orderType", orderType);
            JSONObject data = new JSONObject(true);
            data.put("travelOrderId", orderId);
            if (order.containsKey("driverId")) {
                data.put("driverId", order.getString("driverId"));
            }
            if (msg != null) {
                data.put("msg", msg);
            }
            backend.push(order.getString("customerId"), messageType, data);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static long time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** Metres along the earth's surface. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
