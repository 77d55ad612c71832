package com.galnenex.education.models;

/**
 * Reply to register, an action reply: result "1" means the account exists and an OTP was sent.
 */
public class RegisterResponse extends LoginResponse {
}
