/*
 * Gson model of the homepage reply, in which data nests the banner and category lists. Data or
 * either list is null when absent, and HomeFragment turns a null list into an empty one.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeResponse {
    @SerializedName("data")
    private HomeData data;

    public HomeData getData() { return data; }

    public static class HomeData {
        @SerializedName("banners")
        private List<Banner> banners;

        @SerializedName("categories")
        private List<Category> categories;

        public List<Banner> getBanners() { return banners; }
        public List<Category> getCategories() { return categories; }
    }
}
