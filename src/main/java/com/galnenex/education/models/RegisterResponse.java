package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to register: result "1" means the account exists and an OTP was sent.
 */
public class RegisterResponse {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    public String getResult() { return result; }
    public String getMessage() { return message; }
}
