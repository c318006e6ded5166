// Stand-in for the AMap SDK's MapView (the real one is a native renderer that needs a device): a
// plain FrameLayout holding an AMap that keeps what the code sets; the map counts as loaded on
// the main looper right after the view is created, resumed or attached.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map;

    public MapView(Context context) {
        super(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        map.load();
    }

    public void onResume() {
        map.load();
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.load();
    }
}
