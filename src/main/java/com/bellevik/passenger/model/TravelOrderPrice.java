/*
 * Holds the fare quote for a travel order, which is fetched from the server and deserialized by
 * fastjson into this same class. getTravelPrice posts the order and hands a new instance, or null,
 * to an OnCalculateComplete callback. calculatePrice maps a ride type and a seat level onto one of
 * the seven priceN fields, rounded to two decimals. discount compares that fare with level times
 * the one-seat carpool fare and returns a discount rate string. Each calculation has two
 * overloads: one reads this instance's fields and the other reads those of a passed instance.
 */
package com.bellevik.passenger.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelOrderPrice {

    private double totalPrice; //总计价格
    private int hasPassenger; //是否有对应的乘客
    private int isCarPool; //是否拼车
    /**
     * Per-level fares read by calculatePrice. Carpool level N uses priceN, while charter levels
     * 1-4 share price4, levels 5-6 share price6 and level 7 uses price7.
     */
    private float price1;
    private float price2;
    private float price3;
    private float price4;
    private float price5;
    private float price6;
    private float price7;
    private float price;

    private float basePrice;//初始费用
    private float fcPrice;//始发地基础费
    private float fcOtherPrice;//始发地其他费
    private float tcPrice;//目的地基础费
    private float tcOtherPrice;//目的地其他费

    private float discountPrice = 0;

    /**
     * Defaults to "new" when neither the setter nor the parsed JSON sets it.
     */
    private String orderType = "new";

    /**
     * 特殊地点行程的优惠券集合
     */
    private List<Coupon> specialDiscountCoupons = new ArrayList<>();

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public float getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(float discountPrice) {
        this.discountPrice = discountPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getHasPassenger() {
        return hasPassenger;
    }

    public void setHasPassenger(int hasPassenger) {
        this.hasPassenger = hasPassenger;
    }

    public int getIsCarPool() {
        return isCarPool;
    }

    public void setIsCarPool(int isCarPool) {
        this.isCarPool = isCarPool;
    }

    public float getPrice1() {
        return price1;
    }

    public void setPrice1(float price1) {
        this.price1 = price1;
    }

    public float getPrice2() {
        return price2;
    }

    public void setPrice2(float price2) {
        this.price2 = price2;
    }

    public float getPrice3() {
        return price3;
    }

    public void setPrice3(float price3) {
        this.price3 = price3;
    }

    public float getPrice4() {
        return price4;
    }

    public void setPrice4(float price4) {
        this.price4 = price4;
    }

    public float getPrice5() {
        return price5;
    }

    public void setPrice5(float price5) {
        this.price5 = price5;
    }

    public float getPrice6() {
        return price6;
    }

    public void setPrice6(float price6) {
        this.price6 = price6;
    }

    public float getPrice7() {
        return price7;
    }

    public void setPrice7(float price7) {
        this.price7 = price7;
    }

    public float getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(float basePrice) {
        this.basePrice = basePrice;
    }

    public float getFcPrice() {
        return fcPrice;
    }

    public void setFcPrice(float fcPrice) {
        this.fcPrice = fcPrice;
    }

    public float getFcOtherPrice() {
        return fcOtherPrice;
    }

    public void setFcOtherPrice(float fcOtherPrice) {
        this.fcOtherPrice = fcOtherPrice;
    }

    public float getTcPrice() {
        return tcPrice;
    }

    public void setTcPrice(float tcPrice) {
        this.tcPrice = tcPrice;
    }

    public float getTcOtherPrice() {
        return tcOtherPrice;
    }

    public void setTcOtherPrice(float tcOtherPrice) {
        this.tcOtherPrice = tcOtherPrice;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public List<Coupon> getSpecialDiscountCoupons() {
        return specialDiscountCoupons;
    }

    public void setSpecialDiscountCoupons(List<Coupon> specialDiscountCoupons) {
        this.specialDiscountCoupons = specialDiscountCoupons;
    }

    /**
     * 获取行程价格
     */
    public void getTravelPrice(Context context, String travelOrder, final OnCalculateComplete calculateComplete) {

        // The loading dialog opened here is hidden inside the response listener after the callback
        // has run, whatever the outcome.
        LoadingDialog.getInstance().showLoading("正在获取行程费用");

        Map<String, String> param = new HashMap<>();
        param.put("travelOrder", travelOrder);

        // The listener calls back once per response: with a parsed TravelOrderPrice when the
        // result passes isSysResult and validCount(1), otherwise with null, so callers must handle
        // null. calculateComplete is called without a null check.
        RequestUtil.request(UrlMapping.URL_GET_TRAVEL_ORDER_PRICE(), param, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                if (result.isSysResult()) {
                    if (result.validCount(1)) {
                        // The first returned object is parsed into a fresh instance; the instance
                        // this method was called on is left unchanged.
                        TravelOrderPrice travelPrice = JSON.parseObject(result.firstObjectString(), TravelOrderPrice.class);
                        calculateComplete.doBack(travelPrice);
                    } else {
                        calculateComplete.doBack(null);
                    }
                } else {
                    calculateComplete.doBack(null);
                }
                LoadingDialog.getInstance().hideLoading();
            }
        });

    }

    /**
     * Receives the fetched price, or null when the request did not yield one.
     */
    public interface OnCalculateComplete {
        void doBack(TravelOrderPrice travelOrderPrice);
    }

    /**
     * 计算拼车/包车价格(1-拼车；其他-包车)
     */
    public double calculatePrice(int type, int level, TravelOrderPrice travelOrderPrice) {
        // Stays 0 when level is outside 1-7, so an unknown level gives 0 rather than an error.
        double result = 0;
        switch (type) {
            // The default branch is written first but still runs only for types other than 1, so
            // every non-carpool type, including 0, is priced as a charter, with levels grouped
            // onto price4, price6 and price7.
            default://包车
                switch (level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // getPrice4 returns a float, so the two-decimal format(float) overload is
                        // chosen; for example, 88.125f becomes 88.13.
                        result = format(travelOrderPrice.getPrice4());
                        break;
                    case 5:
                    case 6:
                        result = format(travelOrderPrice.getPrice6());
                        break;
                    case 7:
                        result = format(travelOrderPrice.getPrice7());
                        break;
                }
                break;
            // Carpool maps each level directly onto the matching priceN field.
            case 1://拼车
                switch (level) {
                    case 1:
                        result = format(travelOrderPrice.getPrice1());
                        break;
                    case 2:
                        result = format(travelOrderPrice.getPrice2());
                        break;
                    case 3:
                        result = format(travelOrderPrice.getPrice3());
                        break;
                    case 4:
                        result = format(travelOrderPrice.getPrice4());
                        break;
                    case 5:
                        result = format(travelOrderPrice.getPrice5());
                        break;
                    case 6:
                        result = format(travelOrderPrice.getPrice6());
                        break;
                    case 7:
                        result = format(travelOrderPrice.getPrice7());
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * 计算拼车/包车价格(1-拼车；其他-包车)
     */
    public double calculatePrice(int type, int level) {
        // Uses the same mapping as the three-argument overload, but reads this instance's own
        // fields instead of another instance's getters.
        double result = 0;
        switch (type) {
            default://包车
                switch (level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        result = format(price4);
                        break;
                    case 5:
                    case 6:
                        result = format(price6);
                        break;
                    case 7:
                        result = format(price7);
                        break;
                }
                break;
            case 1://拼车
                switch (level) {
                    case 1:
                        result = format(price1);
                        break;
                    case 2:
                        result = format(price2);
                        break;
                    case 3:
                        result = format(price3);
                        break;
                    case 4:
                        result = format(price4);
                        break;
                    case 5:
                        result = format(price5);
                        break;
                    case 6:
                        result = format(price6);
                        break;
                    case 7:
                        result = format(price7);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Widens the float to its exact binary value, then rounds half up to two decimals.
     */
    private double format(float price) {
        return new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * The double overload rounds half up to one decimal; discount relies on it for the rate, so
     * 8.04 becomes 8.0.
     */
    private double format(double price) {
        return new BigDecimal(price).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 获取折扣率
     */
    public String discount(int type, int level, TravelOrderPrice travelOrderPrice) {
        // Returns "" when the one-seat carpool fare is 0. Otherwise it returns the fare ratio
        // times ten, rounded to one decimal, or "" when that rounds to 10.
        double basePrice = calculatePrice(1, 1, travelOrderPrice);//拼车一人的价格作为算折扣的基础
        double levelPrice = calculatePrice(type, level, travelOrderPrice);

        // Only type 0 collapses the level to its charter seat group, so the divisor counts the
        // seats the charter price covers. For example, type 0, level 2, price1 50 and price4 160
        // give 160 / (4 * 50) = 0.8, returned as "8.0".
        switch (type) {
            case 0://包车
                switch (level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        level = 4;
                        break;
                    case 5:
                    case 6:
                        level = 6;
                        break;
                    case 7:
                        level = 7;
                        break;
                }
                break;
            case 1://拼车
                break;
        }
        String discountRate = "";
        double dis;
        // An exact zero base fare returns early, which also keeps the division below from
        // producing infinity or NaN.
        if (basePrice == 0) {
            return "";
        } else {
            // Concatenating the double onto "" yields its Double.toString form, such as "8.0" or
            // "9.5".
            dis = levelPrice / (level * basePrice);
            // A ratio that rounds to 10.0 means no discount, so the result stays "".
            if (format(dis * 10) != 10)
                discountRate += format(dis * 10);
        }
        return discountRate;
    }

    /**
     * 获取折扣率
     */
    public String discount(int type, int level) {
        // Runs the same algorithm as the three-argument overload, with both fares taken from this
        // instance's fields.
        double basePrice = calculatePrice(1, 1);//拼车一人的价格作为算折扣的基础
        double levelPrice = calculatePrice(type, level);

        switch (type) {
            case 0://包车
                switch (level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        level = 4;
                        break;
                    case 5:
                    case 6:
                        level = 6;
                        break;
                    case 7:
                        level = 7;
                        break;
                }
                break;
            case 1://拼车
                break;
        }
        String discountRate = "";
        double dis;
        if (basePrice == 0) {
            return "";
        } else {
            // With a carpool type the level is used unchanged. For example, three carpool seats
            // with price3 90 and price1 50 give 90 / (3 * 50) = 0.6, returned as "6.0".
            dis = levelPrice / (level * basePrice);
            if (format(dis * 10) != 10)
                discountRate += format(dis * 10);
        }
        return discountRate;
    }
}
