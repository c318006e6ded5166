/*
 * Wraps an AlertDialog in a small builder. The Builder creates the dialog at once and each setter
 * applies directly to it. create() returns that same instance, so two calls give one object.
 */
package com.jalvivik.aframework.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A dialog with a title, a content view and one button.
 */
public class BaseDialog extends AlertDialog {

    /**
     * The constructor is protected, so code outside this package gets the dialog through Builder.
     */
    protected BaseDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final BaseDialog dialog;

        public Builder(Context context) {
            dialog = new BaseDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setContentView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            // The only button uses the negative slot.
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public BaseDialog create() {
            return dialog;
        }
    }
}
