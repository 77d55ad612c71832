/*
 * Holds one image layer's editable state as plain mutable fields, with no range checks, so a
 * setter accepts any opacity or size and callers must keep the documented ranges. copy()
 * duplicates every field into a new object but shares the bitmap and the resource object with the
 * source. Some fields have only a getter (TYPE, RES_URI, STKR_PATH, RES_ID); no code here sets
 * them except copy(), which takes them from another ElementInfo.
 */
package com.galnenex.education.stickers;

import android.graphics.Bitmap;

/**
 * State of an image layer on the editor canvas: content, size and position in px, rotation,
 * opacity (0-255), flips, hue (1 = no shift) and tint (0 = none).
 */
public class ElementInfo {
    private String name;
    private Bitmap BITMAP;
    private int WIDTH;
    private int HEIGHT;
    private float POS_X;
    private float POS_Y;
    private float ROTATION;
    /**
     * Defaults to 255, so a layer never given an opacity draws fully opaque; 128 would be about
     * half.
     */
    private int STC_OPACITY = 255;
    private boolean flippedHorizontal;
    private boolean flippedVertical;
    /**
     * Starts at 1 rather than 0 because 1 is the no-shift value, so a new object needs no hue
     * setup.
     */
    private int STC_HUE = 1;
    private int STC_COLOR;
    /**
     * Written by setScaleProg and carried over by copy(), but no getter in this class reads it
     * back.
     */
    private int scaleProg;
    private boolean locked;
    private float curve;
    private String TYPE;
    /**
     * Typed Object, so any value fits; copy() hands the same instance to both objects.
     */
    private Object RES_URI;
    private String STKR_PATH;
    /**
     * Starts as the string "0" rather than null, and there is no setter, so getRES_ID on a new
     * object returns "0".
     */
    private String RES_ID = "0";
    private int XRotateProg;
    private int YRotateProg;
    /**
     * Like scaleProg: set and copied, with no getter in this class.
     */
    private int ZRotateProg;
    private String animationType;
    private int animationDelay;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Bitmap getBITMAP() { return BITMAP; }
    public void setBITMAP(Bitmap BITMAP) { this.BITMAP = BITMAP; }
    public int getWIDTH() { return WIDTH; }
    public void setWIDTH(int WIDTH) { this.WIDTH = WIDTH; }
    public int getHEIGHT() { return HEIGHT; }
    public void setHEIGHT(int HEIGHT) { this.HEIGHT = HEIGHT; }
    public float getPOS_X() { return POS_X; }
    public void setPOS_X(float POS_X) { this.POS_X = POS_X; }
    public float getPOS_Y() { return POS_Y; }
    public void setPOS_Y(float POS_Y) { this.POS_Y = POS_Y; }
    public float getROTATION() { return ROTATION; }
    public void setROTATION(float ROTATION) { this.ROTATION = ROTATION; }
    public int getSTC_OPACITY() { return STC_OPACITY; }
    public void setSTC_OPACITY(int STC_OPACITY) { this.STC_OPACITY = STC_OPACITY; }
    public boolean isFlippedHorizontal() { return flippedHorizontal; }
    public void setFlippedHorizontal(boolean flippedHorizontal) { this.flippedHorizontal = flippedHorizontal; }
    public boolean isFlippedVertical() { return flippedVertical; }
    public void setFlippedVertical(boolean flippedVertical) { this.flippedVertical = flippedVertical; }
    public int getSTC_HUE() { return STC_HUE; }
    public void setSTC_HUE(int STC_HUE) { this.STC_HUE = STC_HUE; }
    public int getSTC_COLOR() { return STC_COLOR; }
    public void setSTC_COLOR(int STC_COLOR) { this.STC_COLOR = STC_COLOR; }
    public void setScaleProg(int scaleProg) { this.scaleProg = scaleProg; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public float getCurve() { return curve; }
    public void setCurve(float curve) { this.curve = curve; }
    public String getTYPE() { return TYPE; }
    public Object getRES_URI() { return RES_URI; }
    public String getSTKR_PATH() { return STKR_PATH; }
    public String getRES_ID() { return RES_ID; }
    public int getXRotateProg() { return XRotateProg; }
    public void setXRotateProg(int XRotateProg) { this.XRotateProg = XRotateProg; }
    public int getYRotateProg() { return YRotateProg; }
    public void setYRotateProg(int YRotateProg) { this.YRotateProg = YRotateProg; }
    public void setZRotateProg(int ZRotateProg) { this.ZRotateProg = ZRotateProg; }
    public String getAnimationType() { return animationType; }
    public void setAnimationType(String animationType) { this.animationType = animationType; }
    public int getAnimationDelay() { return animationDelay; }
    public void setAnimationDelay(int animationDelay) { this.animationDelay = animationDelay; }

    /**
     * A new ElementInfo with the same values; the bitmap is shared.
     */
    public ElementInfo copy() {
        // Copies each of the 24 fields one by one; a field added to the class but not here comes
        // out of copy() at its default, for example opacity back at 255.
        ElementInfo c = new ElementInfo();
        c.name = name;
        // Only the reference is copied, so recycling this bitmap or changing its pixels affects
        // both the original and the copy.
        c.BITMAP = BITMAP;
        c.WIDTH = WIDTH;
        c.HEIGHT = HEIGHT;
        c.POS_X = POS_X;
        c.POS_Y = POS_Y;
        c.ROTATION = ROTATION;
        c.STC_OPACITY = STC_OPACITY;
        c.flippedHorizontal = flippedHorizontal;
        c.flippedVertical = flippedVertical;
        c.STC_HUE = STC_HUE;
        c.STC_COLOR = STC_COLOR;
        c.scaleProg = scaleProg;
        c.locked = locked;
        c.curve = curve;
        c.TYPE = TYPE;
        // The same instance, not a clone: if it is mutable, a change is seen through both objects.
        c.RES_URI = RES_URI;
        c.STKR_PATH = STKR_PATH;
        c.RES_ID = RES_ID;
        c.XRotateProg = XRotateProg;
        c.YRotateProg = YRotateProg;
        c.ZRotateProg = ZRotateProg;
        c.animationType = animationType;
        c.animationDelay = animationDelay;
        return c;
    }
}
