package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Audio> data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public List<Audio> getData() { return data; }
}
