/*
 * Gson model of a reply whose "data" array maps to a list of Video; getData returns null when the
 * key is absent.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponse {
    @SerializedName("data")
    private List<Video> data;

    public List<Video> getData() { return data; }
}
