package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlanResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Plan> data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public List<Plan> getData() { return data; }
}
