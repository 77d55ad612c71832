package com.galnenex.education.models;

/**
 * Reply to payment/verify_payment, an action reply: result "1" means the plan is active.
 */
public class VerifyResponse extends LoginResponse {
}
