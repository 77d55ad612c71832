/*
 * Gson wrapper whose data array becomes the plan list, null when absent.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlanResponse {
    @SerializedName("data")
    private List<Plan> data;

    public List<Plan> getData() { return data; }
}
