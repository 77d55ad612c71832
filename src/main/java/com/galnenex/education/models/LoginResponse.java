package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * Action reply: result "1" means success; message is shown to the user.
 */
public class LoginResponse {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    public String getResult() { return result; }
    public String getMessage() { return message; }
}
