/*
 * Holds the JSON error body of a failed API reply, filled by Gson through the serialized names; a
 * field whose key is absent stays null.
 */
package com.galnenex.education.api;

import com.google.gson.annotations.SerializedName;

public class ApiError {

    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    @SerializedName("message_type")
    private String messageType;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }
}
