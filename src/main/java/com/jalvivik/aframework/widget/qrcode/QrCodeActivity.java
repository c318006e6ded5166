package com.jalvivik.aframework.widget.qrcode;

import android.app.Activity;
import android.os.Bundle;

import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.constants.BaseTransferParameter;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the QR code scanner: scanning needs the camera, a device. What the camera would
 * read comes from the intent extra "qrCode"; the result goes out at once on EventBus as
 * FragmentParam(QR_SUCCESS) with the caller's "request" and "success" and the "qrCode", and the
 * screen closes.
 */
public class QrCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentParam result = new FragmentParam(BaseTransferParameter.QR_SUCCESS);
        result.put("request", getIntent().getStringExtra("request"));
        result.put("success", getIntent().getStringExtra("success"));
        result.put("qrCode", getIntent().getStringExtra("qrCode"));
        EventBus.getDefault().post(result);
        finish();
    }
}
