// Stand-in for the AMap SDK's BitmapDescriptor (the SDK's map is a native renderer that needs a
// device): it only remembers what the marker image was made from, since nothing is drawn.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptor {

    final int resourceId;
    final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }
}
