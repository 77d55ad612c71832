/*
 * Gson fills this from a graphics listing: a status plus a records object whose data array holds
 * items with an id, a full image URL and a thumbnail URL. All three classes implement
 * Serializable, so a parsed instance can be passed as serialized data. Only records and the items
 * have getters.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GraphicsResponse implements Serializable {
    /**
     * status is parsed, but it has no getter.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("records")
    private Records records;

    public Records getRecords() { return records; }

    public static class Records implements Serializable {
        @SerializedName("data")
        private List<GraphicItem> data;

        /**
         * This returns null when records has no data key.
         */
        public List<GraphicItem> getData() { return data; }
    }

    public static class GraphicItem implements Serializable {
        @SerializedName("id")
        private int id;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("thumb_image_url")
        private String thumbImageUrl;

        public int getId() { return id; }
        public String getImageUrl() { return imageUrl; }
        public String getThumbImageUrl() { return thumbImageUrl; }
    }
}
