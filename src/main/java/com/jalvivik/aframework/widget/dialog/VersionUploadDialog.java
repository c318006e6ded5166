/*
 * A dialog that cannot be cancelled; it offers a new version and reports the choice as a boolean.
 * The positive button gives true. The negative button gives false, and its label reads exit when
 * force is set and later otherwise.
 */
package com.jalvivik.aframework.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Offers a new version: update now, or later (exit, when the update is forced).
 */
public class VersionUploadDialog extends AlertDialog {

    private UploadListener uploadListener;

    public VersionUploadDialog(Context context, String version, String describe, boolean force) {
        super(context);
        setTitle("发现新版本 " + version);
        setMessage(describe);
        // Back presses and outside taps cannot close it, so the user has to pick one of the two
        // buttons.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "立即更新", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // uploadListener must be set before any tap, because neither button checks it for
                // null.
                uploadListener.upload(true);
            }
        });
        setButton(BUTTON_NEGATIVE, force ? "退出" : "以后再说", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                uploadListener.upload(false);
            }
        });
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public interface UploadListener {
        void upload(boolean isUpload);
    }
}
