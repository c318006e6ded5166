/*
 * Stores small pieces of app state in the private SharedPreferences file named "config": a cached
 * address and a login entity as JSON strings, and the last latitude and longitude as decimal
 * strings. Each getter returns null when its key is absent or empty, so callers must handle the
 * case where nothing is cached. getSysShare and saveSysMap give the same string put-and-apply
 * access to any named preferences file.
 */
package com.jalvivik.aframework.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;

public class CacheUtil {

    /**
     * 系统配置文件存储名称
     */
    private static String CONFIG = "config";

    /**
     * 获取系默认取地址
     */
    public static Address getAddressByCache(Context context) {
        Address address = null;
        SharedPreferences share = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        String addressStr = share.getString("address", "");
        if (StringUtil.IsEmptyOrNullString(addressStr)) {
            return address;
        }
        // This class only reads the address key, so the stored value must be JSON whose fields
        // match Address for fastjson to map it back.
        address = JSON.parseObject(addressStr, Address.class);
        return address;
    }

    /**
     * 设置最新定位经纬度
     */
    public static void setLocationCache(Context context, double latitude, double longitude) {
        SharedPreferences share = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("latitude", String.valueOf(latitude));
        edit.putString("longitude", String.valueOf(longitude));
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getLocationCache already sees the new pair.
        edit.apply();
    }

    /**
     * 获取最新定位经纬度
     */
    public static LatLng getLocationCache(Context context) {
        SharedPreferences share = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        String latitude = share.getString("latitude", "");
        String longitude = share.getString("longitude", "");
        LatLng latLng = null;
        // Both keys must be present; having only one of them yields null.
        if (StringUtil.IsEmptyOrNullString(latitude) ||  StringUtil.IsEmptyOrNullString(longitude)) {
            return latLng;
        }

        // A stored value that is not a number, such as "abc", is caught here, and the method then
        // returns null.
        try {
            latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return latLng;
    }


    /**
     * 设置 LoginEntity
     */
    public static void setLoginCache(LoginEntity loginEntity) {
        // Uses the application context, so this can be called without an Activity; getLoginCache
        // works the same way.
        SharedPreferences share = BaseApplication.getAppContext().getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("loginEntityStr", (JSON.toJSONString(loginEntity)));
        edit.apply();
    }

    /**
     * 获取 loginEntity
     */
    public static LoginEntity getLoginCache() {
        LoginEntity loginEntity = null;
        SharedPreferences share = BaseApplication.getAppContext().getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        String loginEntityStr = share.getString("loginEntityStr", "");
        if (StringUtil.IsEmptyOrNullString(loginEntityStr)) {
            return loginEntity;
        }
        loginEntity = JSON.parseObject(loginEntityStr, LoginEntity.class);
        return loginEntity;
    }

    public static SharedPreferences getSysShare(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Any key and value strings are written, and an existing key is overwritten.
     */
    public static void saveSysMap(Context context, String name, String key, String value) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shared.edit();
        edit.putString(key, value);
        edit.apply();
    }
}
