package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the payment provider's checkout (stubs/): its SDK is not served here. It takes
 * no payment and always answers unpaid, through the activity's PaymentResultWithDataListener.
 */
public class Checkout {

    /** The code of a checkout that ended without a payment. */
    public static final int PAYMENT_CANCELED = 0;

    public void open(Activity activity, JSONObject options) {
        PaymentData data = new PaymentData(options.optString("order_id", null), null);
        new Handler(Looper.getMainLooper()).post(() -> ((PaymentResultWithDataListener) activity)
                .onPaymentError(PAYMENT_CANCELED, "Payment was not completed", data));
    }
}
