/*
 * Gson fills this with one favorite entry, which may be a video or an audio book. It holds path
 * and URL fields for both media kinds, three separate thumbnail fields, progress data, ids and an
 * optional subcategory. Only some fields have getters; the paths, size, sequence, status, ids,
 * timestamps and pivot are parsed but not read through this class. isFavorite is the one field
 * with a setter, so code can change it after parsing, for example when the user toggles a
 * favorite.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

public class FavoriteItem {
    private int id;
    private String name;

    @SerializedName("video_path")
    private String videoPath;

    /**
     * thumb_url, thumbnail_url and thumbnail are three distinct keys. Each fills its own field,
     * and none falls back to another, so only getThumbUrl and getThumbnailUrl can read them.
     */
    @SerializedName("thumb_url")
    private String thumbUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("video_url")
    private String videoUrl;

    private String thumbnail;

    @SerializedName("audio_path")
    private String audioPath;

    @SerializedName("audio_url")
    private String audioUrl;

    private String duration;
    private String size;

    private int sequence;
    private String status;

    @SerializedName("is_video")
    private int isVideo;

    private String type;

    /**
     * A boxed Integer lets a missing dealer_id stay null instead of becoming 0, as the int fields
     * do.
     */
    @SerializedName("dealer_id")
    private Integer dealerId;

    @SerializedName("audio_book_subcategory_id")
    private Integer audioBookSubcategoryId;

    // Progress fields
    @SerializedName("is_completed")
    private boolean isCompleted;

    /**
     * last_position is an int and stays 0 when the key is absent; the same goes for isCompleted,
     * which stays false.
     */
    @SerializedName("last_position")
    private int lastPosition;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * This stays null when the JSON has no subcategory object, so a caller of getSubcategory must
     * allow for that.
     */
    private Subcategory subcategory;

    // Pivot relationship data
    private Pivot pivot;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("subcategory_id")
    private Integer subcategoryId;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    // Getters
    public int getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public int getIsVideo() { return isVideo; }
    public String getVideoUrl() { return videoUrl; }
    public String getAudioUrl() { return audioUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getThumbUrl() { return thumbUrl; }
    public String getDuration() { return duration; }
    public int getLastPosition() { return lastPosition; }
    public boolean isCompleted() { return isCompleted; }
    public boolean isFavorite() { return isFavorite; }
    public Subcategory getSubcategory() { return subcategory; }

    // Setter
    public void setFavorite(boolean favorite) { isFavorite = favorite; }

    // Nested class for Pivot data
    public static class Pivot {
        /**
         * The pivot ids have no accessors here. videoId and audioBookId are boxed, so whichever
         * one the entry lacks can stay null.
         */
        @SerializedName("user_id")
        private int userId;

        @SerializedName("video_id")
        private Integer videoId;

        @SerializedName("audio_book_id")
        private Integer audioBookId;
    }

    // Subcategory class
    public static class Subcategory {
        /**
         * Among the Subcategory fields, only id, name and imageUrl have getters; image and type
         * are parsed but not exposed.
         */
        private int id;
        private String name;
        private String image;

        @SerializedName("image_url")
        private String imageUrl;

        private String type;

        public int getId() { return id; }
        public String getName() { return name; }
        public String getImageUrl() { return imageUrl; }
    }
}
