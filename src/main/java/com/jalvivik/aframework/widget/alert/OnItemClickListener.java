package com.jalvivik.aframework.widget.alert;

public interface OnItemClickListener {
    /**
     * position: -1 for the cancel button, then 0, 1... for the destructive and other buttons.
     */
    void onItemClick(Object o, int position);
}
