/*
 * Gson model of a category as listed on the home and my-courses tabs, read-only after parsing. A
 * missing is_purchased parses as false, and a missing type leaves it null.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * A video or audio category; type "audio" marks audio ones.
 */
public class Category {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("type")
    private String type;

    @SerializedName("is_purchased")
    private boolean isPurchased;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getImageUrl() { return imageUrl; }
    public String getType() { return type; }
    public boolean isPurchased() { return isPurchased; }
}
