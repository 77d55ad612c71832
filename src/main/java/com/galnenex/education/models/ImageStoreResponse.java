/*
 * Gson fills this from a paged image listing. records carries the current page, the last page and
 * that page's items, and each item has URLs, a type, a ratio string, and json and zip strings.
 * Comparing getCurrentPage with getLastPage shows whether more pages follow: current_page 2 with
 * last_page 2 means the final page has been reached.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ImageStoreResponse implements Serializable {
    /**
     * status, result and message are parsed, but none of them has a getter.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    @SerializedName("records")
    private Records records;

    public Records getRecords() { return records; }

    public static class Records implements Serializable {
        @SerializedName("current_page")
        private int currentPage;

        @SerializedName("data")
        private List<ImageItem> data;

        /**
         * Both page numbers are ints and default to 0 when a key is missing.
         */
        @SerializedName("last_page")
        private int lastPage;

        public List<ImageItem> getData() { return data; }
        public int getCurrentPage() { return currentPage; }
        public int getLastPage() { return lastPage; }
    }

    public static class ImageItem implements Serializable {
        @SerializedName("id")
        private int id;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("thumb_image_url")
        private String thumbImageUrl;

        @SerializedName("image_type")
        private String imageType;

        /**
         * ratio is kept as a string, so any numeric use of it needs parsing by the caller.
         */
        @SerializedName("ratio")
        private String ratio;

        /**
         * json and zip are stored as plain strings; whatever they hold is not parsed further here.
         */
        @SerializedName("json")
        private String json;

        @SerializedName("zip")
        private String zip;

        public int getId() { return id; }
        public String getImageUrl() { return imageUrl; }
        public String getThumbImageUrl() { return thumbImageUrl; }
        public String getImageType() { return imageType; }
        public String getRatio() { return ratio; }
        public String getJson() { return json; }
        public String getZip() { return zip; }
    }
}
