// Stand-in for the WeChat open SDK's answer handler: WeChat Pay is a billing service that can't be
// had here (see WXAPIFactory).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
