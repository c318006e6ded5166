// Stand-in for the AMap SDK's MapsInitializer (the SDK loads native libraries that need a
// device): there is nothing to load, so initialising only succeeds.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public final class MapsInitializer {

    public static void initialize(Context context) throws RemoteException {
    }
}
