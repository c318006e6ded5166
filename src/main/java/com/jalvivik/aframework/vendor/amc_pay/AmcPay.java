package com.jalvivik.aframework.vendor.amc_pay;

/**
 * In-app payment: the answer of a payment comes back through JPayListener.
 */
public class AmcPay {

    public interface JPayListener {
        void onPaySuccess();

        void onPayError(int error_code, String message);

        void onPayCancel();
    }
}
