/*
 * A singleton that adds itself to the receiver's static listener list once, when the class is
 * first initialized; its network-change callback has an empty body.
 */
package com.bellevik.passenger.utils;

import com.jalvivik.aframework.vendor.network.state.NetBroadcastReceiver;

/**
 * 网络监听类(单例模式)
 */
public class NetListener implements NetBroadcastReceiver.netEventHandler {

    private static NetListener ourInstance = new NetListener();

    public static NetListener getInstance() {
        return ourInstance;
    }

    private NetListener() {
        NetBroadcastReceiver.mListeners.add(this);
    }

    @Override
    public void onNetChange(int c_old, int c_new) {
    }


}
