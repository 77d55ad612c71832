/*
 * A serializable description of a design project. It holds the canvas type, a ratio string and the
 * layout size, then background settings kept twice: once for the front and once, with a _back
 * suffix, for the reverse side. Each side also holds a list of ElementInfo and a list of TextInfo.
 * isDoubleSided is a plain flag, and setting it neither copies nor clears any back-side field, so
 * the back values exist whether it is true or not. Every field has a getter and setter, and the
 * setters store the given references rather than copies.
 */
package com.galnenex.education.models;

import com.galnenex.education.stickers.ElementInfo;
import com.galnenex.education.stickers.TextInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectJsonModel implements Serializable {
    private String type;
    /**
     * The ratio is a string, unlike the int layout size; nothing here checks that it matches
     * layoutWidth to layoutHeight.
     */
    private String ratio;
    /**
     * Width and height start at 0 until set, so code that divides by them must check for zero
     * first.
     */
    private int layoutWidth;
    private int layoutHeight;

    // Front Side Properties
    private String background;
    /**
     * backgroundImageType is a separate string kept beside background; nothing here ties the two
     * together or validates either one.
     */
    private String backgroundImageType;
    /**
     * Gradient colors are strings in an array. The getter returns that same array object, so
     * changing its elements changes this model.
     */
    private String[] bgGradientColors;
    private String bgGradientType;
    private String bgGradientDirection;
    /**
     * Alpha starts at 255, not 0, so an instance built without setBgAlpha keeps that value. The
     * setter accepts any int without clamping it to 0–255.
     */
    private int bgAlpha = 255;

    /**
     * This defaults to false, which leaves the back-side fields below unused unless something sets
     * it.
     */
    private boolean isDoubleSided = false;

    // Back Side Properties
    private String background_back;
    private String backgroundImageType_back;
    private String[] bgGradientColors_back;
    private String bgGradientType_back;
    private String bgGradientDirection_back;
    /**
     * The back-side alpha defaults to 255 on its own, independent of the front value.
     */
    private int bgAlpha_back = 255;

    // Elements and texts for front and back
    private List<ElementInfo> elements = new ArrayList<>();
    /**
     * All four lists start empty rather than null, so callers can add to them on a new instance.
     * The list setters can still replace them with null.
     */
    private List<TextInfo> texts = new ArrayList<>();
    private List<ElementInfo> elements_back = new ArrayList<>();
    private List<TextInfo> texts_back = new ArrayList<>();

    public boolean isDoubleSided() { return isDoubleSided; }
    /**
     * This only flips the flag; the back-side fields keep whatever values they already held.
     */
    public void setDoubleSided(boolean doubleSided) { isDoubleSided = doubleSided; }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackgroundImageType() {
        return backgroundImageType;
    }

    public void setBackgroundImageType(String backgroundImageType) {
        this.backgroundImageType = backgroundImageType;
    }

    public String getBackground_back() {
        return background_back;
    }

    public void setBackground_back(String background_back) {
        this.background_back = background_back;
    }

    public String getBackgroundImageType_back() {
        return backgroundImageType_back;
    }

    public void setBackgroundImageType_back(String backgroundImageType_back) {
        this.backgroundImageType_back = backgroundImageType_back;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getBgGradientColors() {
        return bgGradientColors;
    }

    public void setBgGradientColors(String[] bgGradientColors) {
        this.bgGradientColors = bgGradientColors;
    }

    public String getBgGradientType() {
        return bgGradientType;
    }

    public void setBgGradientType(String bgGradientType) {
        this.bgGradientType = bgGradientType;
    }

    public String getBgGradientDirection() {
        return bgGradientDirection;
    }

    public void setBgGradientDirection(String bgGradientDirection) {
        this.bgGradientDirection = bgGradientDirection;
    }

    public int getBgAlpha() {
        return bgAlpha;
    }

    public void setBgAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    public String[] getBgGradientColors_back() {
        return bgGradientColors_back;
    }

    public void setBgGradientColors_back(String[] bgGradientColors_back) {
        this.bgGradientColors_back = bgGradientColors_back;
    }

    public String getBgGradientType_back() {
        return bgGradientType_back;
    }

    public void setBgGradientType_back(String bgGradientType_back) {
        this.bgGradientType_back = bgGradientType_back;
    }

    public String getBgGradientDirection_back() {
        return bgGradientDirection_back;
    }

    public void setBgGradientDirection_back(String bgGradientDirection_back) {
        this.bgGradientDirection_back = bgGradientDirection_back;
    }

    public int getBgAlpha_back() {
        return bgAlpha_back;
    }

    public void setBgAlpha_back(int bgAlpha_back) {
        this.bgAlpha_back = bgAlpha_back;
    }

    /**
     * This returns the live list, so adding or removing elements through it changes this model
     * directly.
     */
    public List<ElementInfo> getElements() {
        return elements;
    }

    public void setElements(List<ElementInfo> elements) {
        this.elements = elements;
    }

    public List<TextInfo> getTexts() {
        return texts;
    }

    public void setTexts(List<TextInfo> texts) {
        this.texts = texts;
    }

    /**
     * The back-side lists behave like the front ones: each getter returns the stored list itself.
     */
    public List<ElementInfo> getElements_back() {
        return elements_back;
    }

    public void setElements_back(List<ElementInfo> elements_back) {
        this.elements_back = elements_back;
    }

    public List<TextInfo> getTexts_back() {
        return texts_back;
    }

    public void setTexts_back(List<TextInfo> texts_back) {
        this.texts_back = texts_back;
    }
}
