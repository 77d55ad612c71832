/*
 * Gson model of one audio book, with each field filled by its serialized name. Only the favourite
 * flag can change after parsing, through setFavorite. A missing boolean or int parses as false or
 * 0, so a track without last_position starts at 0 seconds.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * An audio book. last_position is in seconds.
 */
public class Audio {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("audio_url")
    private String audioUrl;

    @SerializedName("thumb_url")
    private String thumbUrl;

    /**
     * Kept as the server's text and not parsed into a number here.
     */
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
    public String getAudioUrl() { return audioUrl; }
    public String getThumbUrl() { return thumbUrl; }
    public String getDuration() { return duration; }
    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }
    public boolean isCompleted() { return isCompleted; }
    public int getLastPosition() { return lastPosition; }
}
