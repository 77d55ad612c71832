/*
 * Gson fills this from a favorites response: a status and message plus a list of groups, each
 * carrying its own list of FavoriteItem entries. FavoriteGroup exposes its one videos field
 * through two accessor pairs, getVideos/setVideos and getItems/setItems. FavoriteData is a
 * separate shape with three lists, keyed all_favorites, videos and audio_books, and it has getters
 * only.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoriteGroupResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<FavoriteGroup> data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }

    public List<FavoriteGroup> getData() { return data; }
    public void setData(List<FavoriteGroup> data) { this.data = data; }

    public static class FavoriteGroup {
        private int id;
        private String name;

        /**
         * is_video arrives as an int flag, not a boolean, and this class does not interpret its
         * value.
         */
        @SerializedName("is_video")
        private int isVideo;

        @SerializedName("videos")
        private List<FavoriteItem> videos;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public List<FavoriteItem> getVideos() { return videos; }
        public void setVideos(List<FavoriteItem> videos) { this.videos = videos; }

        public int getIsVideo() { return isVideo; }
        public void setIsVideo(int isVideo) { this.isVideo = isVideo; }

        // Alias for the videos list
        public List<FavoriteItem> getItems() { return videos; }
        /**
         * This writes the same field as setVideos, so a call through either setter replaces what
         * both getters return.
         */
        public void setItems(List<FavoriteItem> videos) { this.videos = videos; }
    }

    public static class FavoriteData {
        @SerializedName("all_favorites")
        private List<FavoriteItem> allFavorites;

        @SerializedName("videos")
        private List<FavoriteItem> videos;

        @SerializedName("audio_books")
        private List<FavoriteItem> audioBooks;

        public List<FavoriteItem> getVideos() { return videos; }
        public List<FavoriteItem> getAudioBooks() { return audioBooks; }
        public List<FavoriteItem> getAllFavorites() { return allFavorites; }
    }
}
