/*
 * Holds one key/value option record and fetches a single option value from the server by key.
 * getOptionValue shows the shared loading dialog and posts the key as the only request parameter.
 * It answers through OnOptionCallBack with either the first returned object string or an empty
 * string, then hides the dialog.
 */
package com.bellevik.passenger.model;

import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class Option
{
    public static final String DEFAULT_PRICERULE = "priceRule-";
    public static final String SERVICE_NOTE_SFC = "ServiceNote-SFC";

    private String oid;
    private String sysKey;
    private String sysValue;

    public String getOid()
    {
        return oid;
    }

    public void setOid(String oid)
    {
        this.oid = oid;
    }

    public String getSysKey()
    {
        return sysKey;
    }

    public void setSysKey(String sysKey)
    {
        this.sysKey = sysKey;
    }

    public String getSysValue()
    {
        return sysValue;
    }

    public void setSysValue(String sysValue)
    {
        this.sysValue = sysValue;
    }

    /**
     * The callback gets one call per response. A failed lookup and a stored empty value both reach
     * it as an empty string.
     */
    public static void getOptionValue(String key, final OnOptionCallBack onOptionCallBack)
    {
        LoadingDialog.getInstance().showLoading("正在加载...");
        Map<String, String> param = new HashMap<>();
        param.put("key", key);
        RequestUtil.request(UrlMapping.URL_GET_OPTION(), param, new RequestOnce.ResponseListener()
        {
            @Override
            public void onResponse(ResponseResult result)
            {
                if (result.isSysResult() && result.validCount(1))
                {
                    onOptionCallBack.doBack(result.firstObjectString());
                }
                else
                {
                    onOptionCallBack.doBack("");
                }

                // Runs after doBack in both branches, so the dialog opened at the start is
                // dismissed on success and on failure alike.
                LoadingDialog.getInstance().hideLoading();
            }
        });
    }

    public interface OnOptionCallBack
    {
        void doBack(String value);
    }
}
