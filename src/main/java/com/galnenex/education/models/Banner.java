/*
 * Gson fills this read-only banner holder from one JSON object with the keys id, banner_url and
 * link. It has no setters, so its values come only from deserialization.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

public class Banner {
    @SerializedName("id")
    private int id;

    @SerializedName("banner_url")
    private String bannerUrl;

    @SerializedName("link")
    private String link;

    public int getId() {
        return id;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getLink() {
        return link;
    }
}
