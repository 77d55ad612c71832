/*
 * Gson fills this from a user's courses response: a status, a message and a data block. That block
 * holds a selection limit, three selection counts and three Category lists, covering video
 * courses, audio courses and all courses.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyCoursesResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private MyCoursesData data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public MyCoursesData getData() { return data; }

    public static class MyCoursesData {

        /**
         * The counts are primitive ints, so a missing key gives 0, and a limit of 0 cannot be told
         * apart from an absent one.
         */
        @SerializedName("limit")
        private int limit;

        @SerializedName("selected_video_count")
        private int selectedVideoCount;

        @SerializedName("selected_audio_count")
        private int selectedAudioCount;

        /**
         * total_selected_count is its own key; nothing here checks that it equals the video count
         * plus the audio count.
         */
        @SerializedName("total_selected_count")
        private int totalSelectedCount;

        @SerializedName("video_courses")
        private List<Category> videoCourses;

        @SerializedName("audio_courses")
        private List<Category> audioCourses;

        /**
         * The field name allCourses differs from its JSON key, courses, and both getAllCourses and
         * getCourses return this same list.
         */
        @SerializedName("courses")
        private List<Category> allCourses;

        public int getLimit() { return limit; }
        public int getSelectedVideoCount() { return selectedVideoCount; }
        public int getSelectedAudioCount() { return selectedAudioCount; }
        public int getTotalSelectedCount() { return totalSelectedCount; }
        public List<Category> getVideoCourses() { return videoCourses; }
        public List<Category> getAudioCourses() { return audioCourses; }
        public List<Category> getAllCourses() { return allCourses; }

        // Alias for all courses in one list
        public List<Category> getCourses() { return allCourses; }
    }
}
