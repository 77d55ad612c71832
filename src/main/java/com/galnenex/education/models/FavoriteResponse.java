/*
 * Gson reply holding only the server's message text, null when absent.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

public class FavoriteResponse {
    @SerializedName("message")
    private String message;

    public String getMessage() { return message; }
}
