/*
 * Follows the same builder pattern as BaseDialog, with a message and two buttons. Every setter
 * changes the one dialog made in the Builder's constructor, and create() returns it as is. Setters
 * called after create() therefore still change the dialog that was returned.
 */
package com.jalvivik.aframework.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and two buttons.
 */
public class BaseDialog2 extends AlertDialog {

    protected BaseDialog2(Context context) {
        super(context);
    }

    public static class Builder {

        private final BaseDialog2 dialog;

        public Builder(Context context) {
            dialog = new BaseDialog2(context);
        }

        public Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            // AlertDialog keeps one button per slot, so calling this again replaces the earlier
            // label and listener.
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public BaseDialog2 create() {
            return dialog;
        }
    }
}
