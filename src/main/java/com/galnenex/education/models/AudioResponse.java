/*
 * Gson wrapper whose data array becomes the audio list; a missing data key leaves it null.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioResponse {
    @SerializedName("data")
    private List<Audio> data;

    public List<Audio> getData() { return data; }
}
