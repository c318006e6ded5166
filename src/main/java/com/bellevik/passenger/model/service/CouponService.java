/*
 * Fetches the coupons usable for a travel order from the server while a loading dialog is shown,
 * then reports to the listener in two steps: first the raw response, then a list of coupons. The
 * list is parsed from the first result object only when both isSysResult and validCount(1) pass,
 * and is empty otherwise.
 */
package com.bellevik.passenger.model.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Coupon;
import com.bellevik.passenger.model.TravelOrder;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponService {

    public void getUsableCouponList(TravelOrder travelOrder, final HttpServiceResponseListener httpServiceResponseListener) {
        JSONObject pageable = new JSONObject();
        // A page size of 100000 with page 1 asks for the whole list in one request instead of
        // paging.
        pageable.put("pageSize", 100000);
        pageable.put("pageNumber", 1);

        Map<String, String> param = new HashMap<>();
        param.put("travelOrder", JSON.toJSONString(travelOrder));
        param.put("pageable", JSON.toJSONString(pageable));

        LoadingDialog.getInstance().showLoading("正在获取优惠券...");

        RequestUtil.request(UrlMapping.URL_COUPONCODE_LIST_USABLE_FOR_ORDER(), param, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult responseResult) {
                // The dialog is hidden before the null check, so it closes even when no listener
                // was given.
                LoadingDialog.getInstance().hideLoading();
                if (null != httpServiceResponseListener) {
                    httpServiceResponseListener.onServiceResponse(responseResult);

                    // Starting from an empty list means a failed response still delivers a list
                    // object rather than null.
                    List<Coupon> couponList = new ArrayList<>();
                    if (responseResult.isSysResult() && responseResult.validCount(1)) {
                        couponList = JSON.parseArray(responseResult.firstObjectString(), Coupon.class);
                        httpServiceResponseListener.onServiceResponseObject(couponList);
                    } else {
                        httpServiceResponseListener.onServiceResponseObject(couponList);
                    }
                }
            }
        });
    }
}
