// Stand-in for the WeChat open SDK (WeChat Pay), which can't be had here: paying is a billing
// service of WeChat's servers and app. A plain stand-in for its cashier: a payment order that
// lacks its app id, partner id, prepay id or sign is an error (ERR_COMM); a complete one is not
// paid, the customer cancels (ERR_USER_CANCEL), unless test code has set paid (ERR_OK).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    /** Not part of the SDK: whether the customer pays in WeChat. Only test code sets it. */
    public static volatile boolean paid;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(PayReq req, final IWXAPIEventHandler handler) {
                final BaseResp resp;
                if (isBlank(req.appId) || !req.appId.equals(registered) || isBlank(req.partnerId)
                        || isBlank(req.prepayId) || isBlank(req.sign)) {
                    resp = new BaseResp(BaseResp.ErrCode.ERR_COMM, "支付参数错误");
                } else if (paid) {
                    resp = new BaseResp(BaseResp.ErrCode.ERR_OK, "");
                } else {
                    resp = new BaseResp(BaseResp.ErrCode.ERR_USER_CANCEL, "用户取消支付");
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResp(resp);
                    }
                });
                return true;
            }
        };
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
