/*
 * A PopupWindow whose content is built in code: a title row in the assistant text colour, then one
 * row per item, at full width. Tapping an item dismisses the window and then, if a listener is
 * set, reports the item's index in the items array. The title row takes no clicks. Because it is
 * focusable and outside-touchable, a tap outside it or the back key closes it without any report.
 */
package com.jalvivik.aframework.widget.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvivik.aframework.R;

/**
 * A sheet of choices under a title, shown at the bottom of the screen; a choice closes it and
 * goes to the listener by its position.
 */
public class BottomPopWindowSelect extends PopupWindow {

    public interface ListItemClickListener {
        void onItemClick(int position);
    }

    private ListItemClickListener itemClickListener;

    public BottomPopWindowSelect(Activity activity, String title, String[] items) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(createRow(activity, title, R.color.res_text_assistant));
        for (int i = 0; i < items.length; i++) {
            // Each listener keeps its own copy of i. Position 0 is the first entry of items, not
            // the title row.
            final int position = i;
            TextView item = createRow(activity, items[i], R.color.res_text_primary);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The window is dismissed before the callback, so it is already closing when
                    // the listener runs.
                    dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            content.addView(item);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because PopupWindow relies on one for outside touches to
        // dismiss it on some Android versions.
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.res_white)));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setItemClickListener(ListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private static TextView createRow(Activity activity, String text, int colorRes) {
        TextView row = new TextView(activity);
        // This gives 14dp of padding on every side, in pixels; at density 3.0 that is 42 px.
        int padding = (int) (14 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(activity, colorRes));
        return row;
    }
}
