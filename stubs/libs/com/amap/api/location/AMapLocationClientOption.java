// Stand-in for the AMap SDK's AMapLocationClientOption (the location SDK needs a device): how
// often AMapLocationClient delivers a fix.
package com.amap.api.location;

public class AMapLocationClientOption {

    long interval = 2000;

    /** Milliseconds between fixes; 2000 unless set. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
