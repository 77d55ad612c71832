package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * A course (video) or audio-book group inside a category. progress is a percent, 0 to 100.
 */
public class Subcategory {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("instructor_name")
    private String instructorName;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("progress")
    private double progress;

    /**
     * "Paid" or "Free".
     */
    @SerializedName("type")
    private String type;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getInstructorName() { return instructorName; }
    public String getImageUrl() { return imageUrl; }
    public double getProgress() { return progress; }
    public String getType() { return type; }
}
