/*
 * Pays through the WeChat SDK. A backend request returns the payment order, which is copied into a
 * PayReq and sent to the SDK, and the SDK's answer is mapped onto AmcPay.JPayListener. The
 * listener is called without a null check on every path, so it must not be null.
 */
package com.jalvivik.aframework.vendor.amc_pay.service;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.vendor.amc_pay.AmcPay;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * Pays an order: the backend makes the payment order, the pay channel takes the money.
 */
public class IPayLogic {

    private final Activity activity;

    private IPayLogic(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new instance on every call; instances share nothing.
     */
    public static IPayLogic getIntance(Activity activity) {
        return new IPayLogic(activity);
    }

    /**
     * Asks url (with params) for a WeChat payment order and hands it to WeChat Pay. A failed
     * request is a pay error with the backend's code and message.
     */
    public void WXPay(String url, Map<String, String> params, final AmcPay.JPayListener listener) {
        RequestUtilV2.request(url, params, false, true, new RequestOnceV2.ResponseListener() {
            @Override
            public void onResponse(ResponseEntity entity) {
                // A response the backend marks unsuccessful, or one that yields no order, ends as
                // a pay error carrying the backend's bizCode and message. In that case nothing is
                // sent to the SDK.
                JSONObject order = entity.pareToObject(JSONObject.class);
                if (!entity.isSuccess() || order == null) {
                    listener.onPayError(entity.getBizCode(), entity.getMsg());
                    return;
                }
                PayReq req = new PayReq();
                // Each PayReq field comes from the order key of the same name in lower case; a
                // missing key leaves that field null.
                req.appId = order.getString("appid");
                req.partnerId = order.getString("partnerid");
                req.prepayId = order.getString("prepayid");
                req.packageValue = order.getString("package");
                req.nonceStr = order.getString("noncestr");
                req.timeStamp = order.getString("timestamp");
                req.sign = order.getString("sign");
                // The API is created and registered with the appid taken from the order itself, so
                // the backend's answer decides which app id pays.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
                api.registerApp(req.appId);
                api.sendReq(req, new IWXAPIEventHandler() {
                    @Override
                    public void onResp(BaseResp resp) {
                        // ERR_OK counts as paid and ERR_USER_CANCEL as a cancel; any other code
                        // goes to onPayError with the SDK's code and text.
                        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                            listener.onPaySuccess();
                        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                            listener.onPayCancel();
                        } else {
                            listener.onPayError(resp.errCode, resp.errStr);
                        }
                    }
                });
            }
        });
    }
}
