package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Video> data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public List<Video> getData() { return data; }
}
