/*
 * Holds one lesson row. Its index and duration are display strings, not numbers, so no sorting or
 * arithmetic happens here. The constructor fixes every value, since there are no setters.
 */
package com.galnenex.education.model;

public class LessonItem {

    private String index;
    private String title;
    private String duration;
    private boolean isCompleted;

    public LessonItem(String index, String title, String duration, boolean isCompleted) {
        this.index = index;
        this.title = title;
        this.duration = duration;
        this.isCompleted = isCompleted;
    }

    public String getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The getter follows the boolean naming style, isCompleted().
     */
    public boolean isCompleted() {
        return isCompleted;
    }
}
