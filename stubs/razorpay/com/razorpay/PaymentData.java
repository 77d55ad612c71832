package com.razorpay;

/**
 * Stand-in (stubs/): the order of a checkout's outcome, and its signature when paid.
 */
public class PaymentData {
    private final String orderId;
    private final String signature;

    public PaymentData(String orderId, String signature) {
        this.orderId = orderId;
        this.signature = signature;
    }

    public String getOrderId() { return orderId; }
    public String getSignature() { return signature; }
}
