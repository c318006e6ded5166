/*
 * Keeps one shared price result for a city carpool trip and formats it for display. calculatePrice
 * sends the serialized TravelOrder through queryTravelOrderPrice and, once subscribed, stores the
 * returned OrderCharge in the instance field. getPrice, getDiscountByCoupon and getDiscount then
 * read that field. They show values only after a successful calculation, and fall back to "0.00"
 * or an empty string before one or after a failure. Every amount they show is rounded to two
 * decimals by formatPrice.
 */
package com.bellevik.passenger.moudle.city_carpool.price;

import com.alibaba.fastjson.JSON;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.service_time.CityCarpoolServiceTimeService;
import com.jalvivik.aframework.model.OrderCharge;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 计算价格的核心缓存
 */

public class CityCarpoolPriceService {

    /**
     * Created eagerly; every caller of getInstance shares this one instance and so sees the same
     * stored OrderCharge.
     */
    private static CityCarpoolPriceService ourInstance = new CityCarpoolPriceService();

    public static CityCarpoolPriceService getInstance() {
        return ourInstance;
    }

    /**
     * Last charge from calculatePrice: replaced on a successful response, set to null on a failed
     * one.
     */
    private OrderCharge orderCharge;

    public OrderCharge getOrderCharge(){
        return orderCharge;
    }

    public Observable<Boolean> calculatePrice(final TravelOrder travelOrder){

        // Nothing is requested until subscription, and each subscription sends a new request and
        // emits one Boolean: true when the charge was stored, false otherwise.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter e) throws Exception {
                queryTravelOrderPrice(travelOrder, new RequestOnceV2.ResponseListener() {
                    @Override
                    public void onResponse(ResponseEntity entity) {
                        if(entity.isSuccess()){
                            orderCharge = entity.pareToObject("orderCharge",OrderCharge.class);
                            e.onNext(true);
                        }else{
                            ToastyUtil.showWarning(entity.getMsg());
                            orderCharge = null;
                            if(entity.getBizCode() >= 150){// 清空已选优惠券
                                // This changes the caller's TravelOrder, so the next calculation
                                // with the same order is serialized with empty coupon ids.
                                travelOrder.setCouponCodeIds("");
                            }
                            e.onNext(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 探测旅行订单费用
     */
    public void queryTravelOrderPrice(TravelOrder travelOrder, RequestOnceV2.ResponseListener listener){
        Map<String,String> params = new HashMap<>();
        // The whole order goes as one JSON string under the key travelOrder.
        params.put("travelOrder", JSON.toJSONString(travelOrder));
        RequestUtilV2.request(UrlMapping.CQPC_CALCULATE_PRICE_BY_ORDER(),params, false, true,listener);
    }

    /**
     * 最终显示的价格(优惠后)
     */
    public String getPrice(){
        String prifixText = "";
        if(orderCharge == null){
            return "0.00";
        }else{
            // A discount charge that is missing or equal to -10 falls back to the original charge;
            // e.g. original 30 with no discount shows "30.00", with discount 24 it shows "24.00".
            if(orderCharge.getDiscountCharge() == null || orderCharge.getDiscountCharge().floatValue() == -10.0F){
                return prifixText + formatPrice(orderCharge.getOriginalCharge().floatValue());
            }else{
                return prifixText + formatPrice(orderCharge.getDiscountCharge().floatValue());
            }
        }
    }

    /**
     * 使用优惠券后的折扣金额
     */
    public String getDiscountByCoupon(){
        String prifixText = "";
        if(orderCharge == null || orderCharge.getDiscountCharge() == null){
            return "";
        }else{
            // Difference of original and discounted charge, e.g. original 30 and discount 24 give
            // "6.00".
            float price = orderCharge.getOriginalCharge().floatValue() - orderCharge.getDiscountCharge().floatValue();
            return prifixText + formatPrice(price);
        }
    }

    /**
     * 原价相对标准价的折扣率
     */
    public String getDiscount(int rideModel, int number){// 0:bc 1:pc 2:pc_bc
        if(orderCharge == null){
            return "";
        }

        if(rideModel == CityCarpoolServiceTimeService.BC_MODEL){// 按座位数调整计价人数
            // Head counts are rounded up to a seat tier: 1 to 4 become 4, 5 and 6 become 6, 7
            // stays 7, and any other count keeps its value; other ride modes use the given number
            // unchanged.
            switch (number){
                case 1:
                case 2:
                case 3:
                case 4:
                    number = 4;
                    break;
                case 5:
                case 6:
                    number = 6;
                    break;
                case 7:
                    number = 7;
                    break;
            }
        }

        float standardPrice = orderCharge.getStandardCharge() * number;

        // Example: standard charge 10 and 2 people in mode 0 gives 40; an original charge of 32
        // gives 0.8, shown as 8.00. A ratio of exactly 1 means no discount and returns "".
        float discountRate = orderCharge.getOriginalCharge() / standardPrice;// 折扣率
        if(discountRate != 1){
            return ""+formatPrice(discountRate * 10);
        }else{
            return "";
        }
    }

    /**
     * 格式化价格，保留两位小数（四舍五入）
     */
    private String formatPrice(float price){
        // For example 2.675f prints as "2.675" and so rounds half up to "2.68".
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(price));
        // The float is converted from its printed form, so rounding applies to that decimal
        // value, and the text keeps both decimals.
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }


}
