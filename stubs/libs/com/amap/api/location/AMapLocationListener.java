// Stand-in for the AMap SDK's AMapLocationListener (the location SDK needs a device): receives
// the fixes of AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
