/*
 * Gson model of one lesson video, shaped like Audio but without a thumbnail, and with
 * getIsFavorite and setIsFavorite as the favourite accessors. Only the favourite flag changes
 * after parsing. A missing last_position parses as 0 seconds.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * A lesson video. last_position is in seconds.
 */
public class Video {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("video_url")
    private String videoUrl;

    @SerializedName("duration")
    private String duration;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("is_completed")
    private boolean isCompleted;

    @SerializedName("last_position")
    private int lastPosition;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getVideoUrl() { return videoUrl; }
    public String getDuration() { return duration; }
    public boolean getIsFavorite() { return isFavorite; }
    /**
     * Changes only the local copy, so the list can show a new favourite state without reparsing.
     */
    public void setIsFavorite(boolean favorite) { isFavorite = favorite; }
    public boolean isCompleted() { return isCompleted; }
    public int getLastPosition() { return lastPosition; }
}
