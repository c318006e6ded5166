/*
 * Starts app-wide services when the process starts and handles the forced return to login. reLogin
 * logs the user out, sets isRelogin and restarts ContainerActivity with no login response. That
 * activity then calls reLoginConfigValue, which clears the flag and reconnects the message socket
 * that reLogin closed.
 */
package com.bellevik.passenger;

import android.content.Intent;
import android.os.RemoteException;

import com.amap.api.maps.MapsInitializer;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.vendor.network.login.LoginResponse;
import com.jalvivik.aframework.vendor.network.login.LoginUtil;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.xutils.x;

public class MyApplication extends BaseApplication {

    /**
     * Static flag set by reLogin and cleared by reLoginConfigValue, which reconnects only when it
     * is true.
     */
    public static boolean isRelogin = false;///app是否要退出登录重新打开
    public static boolean isShowLoactionFailedDialog = false;///app是否显示本次定位失败dialog

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If map setup fails, the error is printed and startup continues.
            MapsInitializer.initialize(getApplicationContext());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        //-----------fresco 图片加载-------------//
        Fresco.initialize(this);
        CFLocation.getInstance().start();
        //-----------------end-------------------//
        //-----------websocket连接--------------//
        WebSocketClientManager.getInstance().connect(BaseSettings.getInstance().getMsgServerUrl());

        // init xUtils3
        x.Ext.init(this);
    }

    public void reLoginConfigValue() {
        // The flag keeps an ordinary first login from calling connect again after onCreate already
        // did.
        if (isRelogin) {
            isRelogin = false;
            WebSocketClientManager.getInstance().connect(BaseSettings.getInstance().getMsgServerUrl());
        }
    }

    @Override
    public void reLogin(String msg) {
        // The null check and the clearing of the login response run under one lock, so among
        // concurrent calls the first does the work and later ones return early.
        synchronized (this) {
            if (BaseSettings.getInstance().getLoginResponse() == null) {//如果已经回到登录了，就不操作了
                return;
            }
            isRelogin = true;
            CFLocation.getInstance().removeAllListener();
            LoginResponse response = BaseSettings.getInstance().getLoginResponse();
            LoginEntity loginEntity = response.getLoginEntity();
            // Turning off auto-login in the cache stops the splash from logging in again on the
            // next launch.
            loginEntity.setAutoLogin(false);
            CacheUtil.setLoginCache(loginEntity);
            // Cleared before ContainerActivity starts so that its onCreate shows the login
            // fragment.
            BaseSettings.getInstance().setLoginResponse(null);

            Intent intent = new Intent(getAppContext(), ContainerActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            LoginUtil.logout(UrlMapping.LOGOUT());
            WebSocketClientManager.getInstance().removeAllListener();
            WebSocketClientManager.getInstance().loginOut();
            MyActivityManager.getInstance().finishActivity();
        }
    }

}
