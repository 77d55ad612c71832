/*
 * Mutable state of one text layer on the canvas, stored exactly as given with no checks or
 * conversions, so callers must keep each field on its own scale. Values are read and written one
 * field at a time through accessors. Unlike ElementInfo there is no copy(), so duplicating a text
 * layer means copying each field through its accessors.
 */
package com.galnenex.education.stickers;

/**
 * State of a text layer on the editor canvas. TEXT_ALPHA is 0-100 and starts at 100, so new text
 * is opaque.
 */
public class TextInfo {
    private String name;
    private String TEXT;
    private String FONT_NAME;
    private int TEXT_COLOR;
    /**
     * On this 0-100 scale 50 is half opacity; the same half on an image layer's 0-255 STC_OPACITY
     * would be about 128, so values must be rescaled when moving between the two.
     */
    private int TEXT_ALPHA = 100;
    /**
     * Kept apart from WIDTH and HEIGHT: font size and box size are stored independently, so
     * changing one does not update the other.
     */
    private int size;
    private int WIDTH;
    private int HEIGHT;
    private float POS_X;
    private float POS_Y;
    private float ROTATION;
    /**
     * A string here, while ElementInfo keeps its curve as a float, so the two are not
     * interchangeable without parsing.
     */
    private String txt_curve;
    private String justification;
    /**
     * A string rather than a boolean, so callers compare its text instead of testing a flag.
     */
    private String UPPERCASE;
    private int outLineSize;
    private int outLineColor;
    private int outLineOpacity;
    private int SHADOW_PROG;
    private int SHADOW_COLOR;
    private int SHADOW_OPACITY;
    private int leftRighShadow;
    private int topBottomShadow;
    private float letterSpacing;
    private float lineSpacing;
    /**
     * Has a getter but no setter, so nothing in this class gives it a value and a new object
     * returns null.
     */
    private String showMultiline;
    private boolean BOLD;
    private boolean ITALIC;
    private boolean UNDERLINE;
    private boolean STRIKE;
    private int XRotateProg;
    private int YRotateProg;
    private int ZRotateProg;
    private String animationType;
    private int animationDelay;
    /**
     * Setter only, as are ZRotateProg, BG_COLOR and BG_ALPHA: these values can be stored but not
     * read back from an instance.
     */
    private int curveRotateProg;
    private int BG_COLOR;
    private int BG_ALPHA;
    private boolean locked;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTEXT() { return TEXT; }
    public void setTEXT(String TEXT) { this.TEXT = TEXT; }
    public String getFONT_NAME() { return FONT_NAME; }
    public void setFONT_NAME(String FONT_NAME) { this.FONT_NAME = FONT_NAME; }
    public int getTEXT_COLOR() { return TEXT_COLOR; }
    public void setTEXT_COLOR(int TEXT_COLOR) { this.TEXT_COLOR = TEXT_COLOR; }
    public int getTEXT_ALPHA() { return TEXT_ALPHA; }
    public void setTEXT_ALPHA(int TEXT_ALPHA) { this.TEXT_ALPHA = TEXT_ALPHA; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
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
    public String getTxt_curve() { return txt_curve; }
    public void setTxt_curve(String txt_curve) { this.txt_curve = txt_curve; }
    public String getJustification() { return justification; }
    public void setJustification(String justification) { this.justification = justification; }
    public String getUPPERCASE() { return UPPERCASE; }
    public void setUPPERCASE(String UPPERCASE) { this.UPPERCASE = UPPERCASE; }
    public int getOutLineSize() { return outLineSize; }
    public void setOutLineSize(int outLineSize) { this.outLineSize = outLineSize; }
    public int getOutLineColor() { return outLineColor; }
    public void setOutLineColor(int outLineColor) { this.outLineColor = outLineColor; }
    public int getOutLineOpacity() { return outLineOpacity; }
    public void setOutLineOpacity(int outLineOpacity) { this.outLineOpacity = outLineOpacity; }
    public int getSHADOW_PROG() { return SHADOW_PROG; }
    public void setSHADOW_PROG(int SHADOW_PROG) { this.SHADOW_PROG = SHADOW_PROG; }
    public int getSHADOW_COLOR() { return SHADOW_COLOR; }
    public void setSHADOW_COLOR(int SHADOW_COLOR) { this.SHADOW_COLOR = SHADOW_COLOR; }
    public int getSHADOW_OPACITY() { return SHADOW_OPACITY; }
    public void setSHADOW_OPACITY(int SHADOW_OPACITY) { this.SHADOW_OPACITY = SHADOW_OPACITY; }
    public int getLeftRighShadow() { return leftRighShadow; }
    public void setLeftRighShadow(int leftRighShadow) { this.leftRighShadow = leftRighShadow; }
    public int getTopBottomShadow() { return topBottomShadow; }
    public void setTopBottomShadow(int topBottomShadow) { this.topBottomShadow = topBottomShadow; }
    public float getLetterSpacing() { return letterSpacing; }
    public void setLetterSpacing(float letterSpacing) { this.letterSpacing = letterSpacing; }
    public float getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(float lineSpacing) { this.lineSpacing = lineSpacing; }
    public String getShowMultiline() { return showMultiline; }
    public boolean isBOLD() { return BOLD; }
    public void setBOLD(boolean BOLD) { this.BOLD = BOLD; }
    public boolean isITALIC() { return ITALIC; }
    public void setITALIC(boolean ITALIC) { this.ITALIC = ITALIC; }
    public boolean isUNDERLINE() { return UNDERLINE; }
    public void setUNDERLINE(boolean UNDERLINE) { this.UNDERLINE = UNDERLINE; }
    public boolean isSTRIKE() { return STRIKE; }
    public void setSTRIKE(boolean STRIKE) { this.STRIKE = STRIKE; }
    public int getXRotateProg() { return XRotateProg; }
    public void setXRotateProg(int XRotateProg) { this.XRotateProg = XRotateProg; }
    public int getYRotateProg() { return YRotateProg; }
    public void setYRotateProg(int YRotateProg) { this.YRotateProg = YRotateProg; }
    public void setZRotateProg(int ZRotateProg) { this.ZRotateProg = ZRotateProg; }
    public String getAnimationType() { return animationType; }
    public void setAnimationType(String animationType) { this.animationType = animationType; }
    public int getAnimationDelay() { return animationDelay; }
    public void setAnimationDelay(int animationDelay) { this.animationDelay = animationDelay; }
    public void setCurveRotateProg(int curveRotateProg) { this.curveRotateProg = curveRotateProg; }
    public void setBG_COLOR(int BG_COLOR) { this.BG_COLOR = BG_COLOR; }
    public void setBG_ALPHA(int BG_ALPHA) { this.BG_ALPHA = BG_ALPHA; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
}
