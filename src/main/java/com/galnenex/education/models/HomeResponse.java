package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private HomeData data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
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
