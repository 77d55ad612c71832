/*
 * Gson wrapper whose data array becomes the subcategory list; a missing data key leaves it null.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubcategoryResponse {
    @SerializedName("data")
    private List<Subcategory> data;

    public List<Subcategory> getData() { return data; }
}
