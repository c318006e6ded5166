/*
 * Picks a message from the AMap result code and shows it as a short toast.
 */
package com.jalvivik.aframework.vendor.amap;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.jalvivik.aframework.util.ToastUtil;

/**
 * Tells the user that an AMap search failed.
 */
public class AmapToastUtil {

    public static void showerror(Context context, int rCode) {
        String msg;
        switch (rCode) {
            case AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER:
                msg = "搜索条件无效，请重新输入";
                break;
            default:
                // Every code except invalid-parameter, success included, gets the generic
                // service-error message with the number appended.
                msg = "地图服务出错，错误码：" + rCode;
                break;
        }
        ToastUtil.show(context, msg);
    }
}
