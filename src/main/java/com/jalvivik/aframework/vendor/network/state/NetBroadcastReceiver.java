/*
 * Turns each connectivity broadcast into a pair of network types, the one seen on the previous
 * broadcast and the active connected one now, and passes that pair to every handler in the list.
 * The list and the last type are static, so all receiver instances share them.
 */
package com.jalvivik.aframework.vendor.network.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the connectivity changes: the network type before and now (-1 for
 * none).
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public static List<netEventHandler> mListeners = new ArrayList<>();

    private static int lastType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected counts as none (-1), the same as having no
        // active network.
        int type = info != null && info.isConnected() ? info.getType() : -1;
        for (netEventHandler handler : mListeners) {
            handler.onNetChange(lastType, type);
        }
        // This is stored only after the handlers run, so they get the old value as lastNetType; on
        // the first broadcast that is -1.
        lastType = type;
    }

    public interface netEventHandler {
        void onNetChange(int lastNetType, int netType);
    }
}
