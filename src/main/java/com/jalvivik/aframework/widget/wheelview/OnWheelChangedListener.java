package com.jalvivik.aframework.widget.wheelview;

/**
 * Told each time a wheel's current item changes, by scrolling or by setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
