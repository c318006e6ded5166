/*
 * Builds a popup whose content is a vertical column of text rows, added one at a time. Clicking a
 * row closes the popup and then passes the row's index to whatever listener is set at that moment.
 * Items must be added before they appear. showAsDropDown only places the popup, already built,
 * under an anchor view.
 */
package com.jalvivik.aframework.widget.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvivik.aframework.util.DisplayUtil;

/**
 * A drop-down menu of text items under a view; tapping an item closes it and tells the listener
 * the item's position.
 */
public class PopMenu {

    public interface OnPopItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final LinearLayout itemsLayout;
    private final PopupWindow popupWindow;
    private OnPopItemClickListener itemClickListener;

    public PopMenu(Context context) {
        this.context = context;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setBackgroundColor(0xFFFFFFFF);
        // The last argument makes the popup focusable, so it takes key events such as back.
        popupWindow = new PopupWindow(itemsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background, set together with outside touchability, lets a tap outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
    }

    public void addItem(String text) {
        // The index is the child count before this row is added, so rows get 0, 1, 2 and so on in
        // the order they were added.
        final int position = itemsLayout.getChildCount();
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(15);
        item.setTextColor(0xFF333333);
        item.setGravity(Gravity.CENTER);
        // 12 dp of padding above and below, and twice that on the left and right.
        int padding = DisplayUtil.dip2px(context, 12);
        item.setPadding(padding * 2, padding, padding * 2, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, so it is already closed when the listener runs.
                popupWindow.dismiss();
                // The field is read at click time, so a listener set after the items were added
                // still receives their clicks.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        itemsLayout.addView(item);
    }

    public void setItemClickListener(OnPopItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }
}
