package com.razorpay;

/**
 * Stand-in (stubs/): how the checkout reports its outcome to the activity that opened it.
 */
public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);

    void onPaymentError(int code, String response, PaymentData data);
}
