/*
 * Wraps an array so that a wheel can count its elements and get a text row for any index. Each row
 * is a centred label showing the element's toString.
 */
package com.jalvivik.aframework.widget.wheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The items of a WheelView from an array: one centred text row per element.
 */
public class ArrayWheelAdapter<T> {

    private final Context context;
    private final T[] items;
    private int textSize = 24;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /** In sp. */
    public void setTextSize(int textSize) {
        // The new size applies only to rows created after this call.
        this.textSize = textSize;
    }

    public int getItemsCount() {
        return items.length;
    }

    /**
     * A new view is created on every call. The index must lie within the array, and a null element
     * throws when toString is called on it.
     */
    public View getItem(int index) {
        TextView view = new TextView(context);
        view.setText(items[index].toString());
        view.setTextSize(textSize);
        view.setTextColor(0xFF333333);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
