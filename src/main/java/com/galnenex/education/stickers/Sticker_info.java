/*
 * Plain Serializable holder for one template image layer, filled through setters and read back
 * through getters. Numeric values such as position, size, rotation and opacity are kept as
 * strings, so whoever reads them must parse them first. Java serialization carries every field,
 * including the flip flags.
 */
package com.galnenex.education.stickers;

import java.io.Serializable;

/**
 * An image layer of a template as the store reads it from the template JSON: the layer file's
 * local path, and position and size in percent of the canvas.
 */
public class Sticker_info implements Serializable {
    private String name;
    /**
     * Set but never read in this class, since there is no getter.
     */
    private String sticker_id;
    private String st_image;
    /**
     * Percent strings: by the class rule "10" on a 1080 px wide canvas means 108 px from the left.
     */
    private String st_x_pos;
    private String st_y_pos;
    private String st_width;
    private String st_height;
    private String st_rotation;
    /**
     * Defaults to "255", the same opaque value ElementInfo starts with, so a layer never given an
     * opacity stays opaque.
     */
    private String st_opacity = "255";
    private boolean flippedHorizontal;
    private boolean flippedVertical;
    /**
     * Also setter-only, so the flag cannot be read back from an instance.
     */
    private boolean percentage;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setSticker_id(String sticker_id) { this.sticker_id = sticker_id; }
    public String getSt_image() { return st_image; }
    public void setSt_image(String st_image) { this.st_image = st_image; }
    public String getSt_x_pos() { return st_x_pos; }
    public void setSt_x_pos(String st_x_pos) { this.st_x_pos = st_x_pos; }
    public String getSt_y_pos() { return st_y_pos; }
    public void setSt_y_pos(String st_y_pos) { this.st_y_pos = st_y_pos; }
    public String getSt_width() { return st_width; }
    public void setSt_width(String st_width) { this.st_width = st_width; }
    public String getSt_height() { return st_height; }
    public void setSt_height(String st_height) { this.st_height = st_height; }
    public String getSt_rotation() { return st_rotation; }
    public void setSt_rotation(String st_rotation) { this.st_rotation = st_rotation; }
    public String getSt_opacity() { return st_opacity; }
    public void setSt_opacity(String st_opacity) { this.st_opacity = st_opacity; }
    public boolean isFlippedHorizontal() { return flippedHorizontal; }
    public void setFlippedHorizontal(boolean flippedHorizontal) { this.flippedHorizontal = flippedHorizontal; }
    public boolean isFlippedVertical() { return flippedVertical; }
    public void setFlippedVertical(boolean flippedVertical) { this.flippedVertical = flippedVertical; }
    public void setPercentage(boolean percentage) { this.percentage = percentage; }
}
