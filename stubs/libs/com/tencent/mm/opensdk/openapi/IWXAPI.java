// Stand-in for the WeChat open SDK's API object: WeChat Pay is a billing service that can't be had
// here (see WXAPIFactory).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Opens WeChat's cashier for the payment order; WeChat's answer reaches the handler on the
     * main looper. (The SDK brings the answer back through the app's wxapi entry activity and
     * handleIntent; there is no WeChat app here to start it, so the answer goes to the handler.)
     */
    boolean sendReq(PayReq req, IWXAPIEventHandler handler);
}
