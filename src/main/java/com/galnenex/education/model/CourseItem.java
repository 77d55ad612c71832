/*
 * Holds one course entry: a title, an author, a progress number and an int image reference. The
 * constructor sets all four values, and because there are no setters they are only read
 * afterwards.
 */
package com.galnenex.education.model;

public class CourseItem {

    private String title;
    private String author;
    private int progress;
    /**
     * The image is kept as an int identifier, not as a path or URL.
     */
    private int imageRes;

    public CourseItem(String title, String author, int progress, int imageRes) {
        this.title = title;
        this.author = author;
        this.progress = progress;
        this.imageRes = imageRes;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getProgress() {
        return progress;
    }

    public int getImageRes() {
        return imageRes;
    }
}
