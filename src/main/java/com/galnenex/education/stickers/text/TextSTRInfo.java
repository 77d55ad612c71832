/*
 * Serializable holder for one template text layer, filled through setters. Positions, sizes, font
 * size, rotation and colours are strings, while outline width and opacity and the shadow numbers
 * are ints, so a reader parses the strings before use. The shadow is given as distance, angle,
 * blur, opacity and colour, unlike TextInfo's two offsets, so the two classes do not map field for
 * field.
 */
package com.galnenex.education.stickers.text;

import java.io.Serializable;

/**
 * A text layer of a template as the store reads it from the template JSON: position and size in
 * percent of the canvas, font size in percent of the canvas width.
 */
public class TextSTRInfo implements Serializable {
    private String name;
    /**
     * Setter only; no getter reads the id back.
     */
    private String text_id;
    private String text;
    private String txt_x_pos;
    private String txt_y_pos;
    private String txt_width;
    private String txt_height;
    /**
     * Colours are strings here, as are lineColor and sdColor, whereas TextInfo keeps int colours,
     * so each must be parsed before it can go into a TextInfo.
     */
    private String txt_color;
    private String font_family;
    /**
     * Per the class rule, "5" on a 1080 px wide canvas means 54 px.
     */
    private String fontSize;
    private String txt_rotation;
    private String justification;
    private String txt_curve;
    private String uppercase;
    private int lineSize;
    private String lineColor;
    private int lineOpacity;
    private int sdDistance;
    /**
     * sdAngle and sdBlur have only setters, so neither can be read back from an instance.
     */
    private int sdAngle;
    private int sdBlur;
    private int sdOpacity;
    private String sdColor;
    /**
     * Also setter-only: the flag is stored but has no getter.
     */
    private boolean percentage;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setText_id(String text_id) { this.text_id = text_id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getTxt_x_pos() { return txt_x_pos; }
    public void setTxt_x_pos(String txt_x_pos) { this.txt_x_pos = txt_x_pos; }
    public String getTxt_y_pos() { return txt_y_pos; }
    public void setTxt_y_pos(String txt_y_pos) { this.txt_y_pos = txt_y_pos; }
    public String getTxt_width() { return txt_width; }
    public void setTxt_width(String txt_width) { this.txt_width = txt_width; }
    public String getTxt_height() { return txt_height; }
    public void setTxt_height(String txt_height) { this.txt_height = txt_height; }
    public String getTxt_color() { return txt_color; }
    public void setTxt_color(String txt_color) { this.txt_color = txt_color; }
    public String getFont_family() { return font_family; }
    public void setFont_family(String font_family) { this.font_family = font_family; }
    public String getFontSize() { return fontSize; }
    public void setFontSize(String fontSize) { this.fontSize = fontSize; }
    public String getTxt_rotation() { return txt_rotation; }
    public void setTxt_rotation(String txt_rotation) { this.txt_rotation = txt_rotation; }
    public String getJustification() { return justification; }
    public void setJustification(String justification) { this.justification = justification; }
    public String getTxt_curve() { return txt_curve; }
    public void setTxt_curve(String txt_curve) { this.txt_curve = txt_curve; }
    public String getUppercase() { return uppercase; }
    public void setUppercase(String uppercase) { this.uppercase = uppercase; }
    public int getLineSize() { return lineSize; }
    public void setLineSize(int lineSize) { this.lineSize = lineSize; }
    public String getLineColor() { return lineColor; }
    public void setLineColor(String lineColor) { this.lineColor = lineColor; }
    public int getLineOpacity() { return lineOpacity; }
    public void setLineOpacity(int lineOpacity) { this.lineOpacity = lineOpacity; }
    public int getSdDistance() { return sdDistance; }
    public void setSdDistance(int sdDistance) { this.sdDistance = sdDistance; }
    public void setSdAngle(int sdAngle) { this.sdAngle = sdAngle; }
    public void setSdBlur(int sdBlur) { this.sdBlur = sdBlur; }
    public int getSdOpacity() { return sdOpacity; }
    public void setSdOpacity(int sdOpacity) { this.sdOpacity = sdOpacity; }
    public String getSdColor() { return sdColor; }
    public void setSdColor(String sdColor) { this.sdColor = sdColor; }
    public void setPercentage(boolean percentage) { this.percentage = percentage; }
}
