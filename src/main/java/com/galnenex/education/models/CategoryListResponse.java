/*
 * Gson wrapper whose data array becomes the category list; a missing data key leaves it null.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryListResponse {
    @SerializedName("data")
    private List<Category> data;

    public List<Category> getData() { return data; }
}
