// Stand-in for the AMap SDK's BitmapDescriptorFactory (the SDK's map is a native renderer that
// needs a device): makes the marker images, which only remember their source.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(0, view);
    }
}
