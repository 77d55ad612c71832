package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

public class VerifyResponse {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    public String getResult() { return result; }
    public String getMessage() { return message; }
}
