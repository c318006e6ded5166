/*
 * Builds one AlertDialog in the constructor and shows it only when show() is called. Every tap
 * becomes a single position index for the OnItemClickListener. The destructive labels come first
 * and the others follow, so positions run across both arrays in that order. In action-sheet style
 * all labels become list items. In alert style only the first two become buttons. A cancel label,
 * when given, becomes the negative button and reports -1.
 */
package com.jalvivik.aframework.widget.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An alert (title, message, buttons) or an action sheet (title and a list of choices), with a
 * cancel button. The listener gets -1 for cancel and the index among the destructive then other
 * buttons for the rest.
 */
public class AlertView {

    public enum Style {
        ActionSheet,
        Alert
    }

    private final AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        // This merged list fixes the index that every branch reports. For example, destructive
        // {"Delete"} and others {"Share","Copy"} give Delete 0, Share 1 and Copy 2.
        List<String> buttons = new ArrayList<>();
        if (destructive != null) {
            buttons.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            buttons.addAll(Arrays.asList(others));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (style == Style.ActionSheet) {
            // For a list item, which is the item's index in buttons, so it is passed on unchanged.
            builder.setItems(buttons.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    click(onItemClickListener, which);
                }
            });
        } else {
            builder.setMessage(msg);
            // Only the positive and neutral slots are used here, because negative is kept for
            // cancel. The loop therefore stops at two, and a third label, such as Copy in the
            // example above, gets no button.
            int[] slots = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < buttons.size() && i < slots.length; i++) {
                // Each listener captures its own copy of i, so it reports its index in buttons and
                // not the dialog's button constant.
                final int position = i;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        click(onItemClickListener, position);
                    }
                };
                if (slots[i] == DialogInterface.BUTTON_POSITIVE) {
                    builder.setPositiveButton(buttons.get(i), listener);
                } else {
                    builder.setNeutralButton(buttons.get(i), listener);
                }
            }
        }
        if (cancel != null) {
            // This is added in both styles; when cancel is null, no button reports -1.
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    click(onItemClickListener, -1);
                }
            });
        }
        dialog = builder.create();
    }

    private void click(OnItemClickListener onItemClickListener, int position) {
        // The listener may be null; a tap then only closes the dialog.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, position);
        }
    }

    public void show() {
        dialog.show();
    }
}
