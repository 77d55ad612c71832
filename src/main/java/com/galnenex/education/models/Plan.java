/*
 * Gson model of a purchasable plan, read-only after parsing. Price, course_count and days are
 * whole numbers, and each parses as 0 when its key is missing.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * course_count is how many categories the plan lets the user pick.
 */
public class Plan {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("price")
    private int price;

    @SerializedName("course_count")
    private int courseCount;

    @SerializedName("days")
    private int days;

    @SerializedName("image_url")
    private String imageUrl;

    public int getId() { return id; }
    public String getName() { return name; }
    public int getPrice() { return price; }
    public int getCourseCount() { return courseCount; }
    public int getDays() { return days; }
    public String getImageUrl() { return imageUrl; }
}
