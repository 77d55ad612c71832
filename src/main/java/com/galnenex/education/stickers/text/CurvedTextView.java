/*
 * Draws one line of text along a path through the view's vertical middle, either a straight line
 * or a circular arc, with optional outline, shadow and shader fill. Setters store a value, push it
 * into the fill paint textPaint and, where it applies, the stroke paint outlinePaint, then
 * invalidate. Only the setters for text, size and curve rebuild textPath through updatePath.
 * updatePath needs a measured size, so it does nothing before layout, and onSizeChanged builds the
 * path once a size exists. onDraw strokes the outline first and then fills on top, both along the
 * same path.
 */
package com.galnenex.education.stickers.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class CurvedTextView extends View {

    /**
     * Last shadow passed to setShadow; the paints hold the shadow that is actually drawn.
     */
    private float shadowRadius = 0.0F;
    private float shadowDx = 0.0F;
    private float shadowDy = 0.0F;
    private int shadowColor = 0;
    /**
     * Never null, because setText maps null to an empty string.
     */
    private String text = "";
    /**
     * Signed bend: near zero draws straight, positive bends the path below the centre line,
     * negative arches it above; a magnitude of 0 to 100 maps to a radius from ten times the width
     * down to half the width.
     */
    private float curveValue = 0f;
    private TextPaint textPaint;
    private Paint outlinePaint;
    private Path textPath;
    private int textColor = Color.BLACK;
    private float textSizePx = 50f;
    private Typeface customTypeface = Typeface.DEFAULT;
    private boolean isBold = false;
    private boolean isItalic = false;
    private boolean isUnderlined = false;
    private boolean isStrikethrough = false;
    private int outlineColor = Color.TRANSPARENT;
    private float outlineWidth = 0f;
    private Paint.Align alignment = Paint.Align.CENTER;
    /**
     * Fill shader that onDraw reapplies to textPaint on every draw; null means the plain textColor
     * fill.
     */
    private Shader textShader = null;

    public CurvedTextView(Context context) {
        super(context);
        init();
    }

    public CurvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both paints get the same size, alignment and typeface so the outline stroke traces exactly
     * the glyphs that the fill draws.
     */
    private void init() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(alignment);
        textPaint.setTypeface(customTypeface);

        outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(outlineColor);
        outlinePaint.setStrokeWidth(outlineWidth);
        outlinePaint.setTextSize(textSizePx);
        outlinePaint.setTextAlign(alignment);
        outlinePaint.setTypeface(customTypeface);

        textPath = new Path();
    }

    /**
     * Sets the text.
     */
    public void setText(String newText) {
        // Mapping null to empty keeps later TextUtils checks valid, and updatePath then resets the
        // path so nothing is drawn.
        if (newText == null) {
            newText = "";
        }
        this.text = newText;
        updatePath();
        invalidate();
    }

    /**
     * Gets the text.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the curve value.
     */
    public void setCurve(float value) {
        this.curveValue = value;
        updatePath();
        invalidate();
    }

    /**
     * Gets the curve value.
     */
    public float getCurve() {
        return curveValue;
    }

    /**
     * Sets text color.
     */
    public void setTextColor(int color) {
        // Only the fill paint changes; the outline keeps its own color, and a shader on textPaint
        // overrides this color while it is set.
        this.textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the text size directly in pixels.
     */
    public void setTextSizePx(float sizePx) {
        // Both paints must change together, or the outline would trace glyphs of a different size
        // than the fill.
        this.textSizePx = sizePx;
        textPaint.setTextSize(sizePx);
        outlinePaint.setTextSize(sizePx);
        updatePath();
        invalidate();
    }

    /**
     * Gets the text size in pixels.
     */
    public float getTextSizePx() {
        return textSizePx;
    }

    /**
     * Sets the typeface.
     */
    public void setTypeface(Typeface typeface) {
        // Stored as the base face; updateUI derives the styled face from it, so the bold and
        // italic flags survive a typeface change.
        this.customTypeface = typeface;
        updateUI();
    }

    /**
     * Sets whether the text is bold.
     */
    public void setBold(boolean isBold) {
        this.isBold = isBold;
        updateUI();
    }

    /**
     * Sets whether the text is italic.
     */
    public void setItalic(boolean isItalic) {
        this.isItalic = isItalic;
        updateUI();
    }

    /**
     * Sets whether the text is underlined.
     */
    public void setUnderlined(boolean isUnderlined) {
        this.isUnderlined = isUnderlined;
        updateUI();
    }

    /**
     * Sets whether the text has strikethrough.
     */
    public void setStrikethrough(boolean isStrikethrough) {
        this.isStrikethrough = isStrikethrough;
        updateUI();
    }

    private void updateUI() {
        // Bold and italic combine into one Typeface style; e.g. both true gives BOLD_ITALIC, which
        // is applied to the current base face.
        int style = Typeface.NORMAL;
        if (isBold && isItalic) style = Typeface.BOLD_ITALIC;
        else if (isBold) style = Typeface.BOLD;
        else if (isItalic) style = Typeface.ITALIC;

        Typeface finalTypeface = Typeface.create(customTypeface, style);
        textPaint.setTypeface(finalTypeface);
        outlinePaint.setTypeface(finalTypeface);
        // Set on both paints so the outline traces the same underline and strike line as the fill.
        textPaint.setUnderlineText(isUnderlined);
        textPaint.setStrikeThruText(isStrikethrough);
        outlinePaint.setUnderlineText(isUnderlined);
        outlinePaint.setStrikeThruText(isStrikethrough);
        invalidate();
    }

    /**
     * Sets the text alignment.
     */
    public void setAlignment(Paint.Align align) {
        // Alignment is relative to the path, which always runs left to right: CENTER puts the
        // text's middle at the path's midpoint, LEFT starts it at the left end.
        this.alignment = align;
        textPaint.setTextAlign(align);
        outlinePaint.setTextAlign(align);
        invalidate();
    }

    /**
     * Sets the outline.
     */
    public void setOutline(float width) {
        // A width of 0 turns the outline off in onDraw whatever its color.
        this.outlineWidth = width;
        outlinePaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Sets the outline color.
     */
    public void setOutlineColor(int color) {
        // Color.TRANSPARENT also turns the outline off in onDraw.
        this.outlineColor = color;
        outlinePaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the shadow.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        // Applied to both paints, so when an outline is drawn it casts a shadow too, beneath the
        // fill.
        textPaint.setShadowLayer(radius, dx, dy, color);
        outlinePaint.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }

    /**
     * Sets a linear gradient.
     */
    public void setLinearGradient(int[] colors, float[] positions) {
        // The gradient runs diagonally from the top-left to the bottom-right corner, using the
        // size at the time of the call; before layout that size is zero, so the call is reposted
        // to the message queue until the view has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            textShader = new LinearGradient(0, 0, getWidth(), getHeight(), colors, positions, Shader.TileMode.CLAMP);
            textPaint.setShader(textShader);
            invalidate();
        } else {
            post(() -> setLinearGradient(colors, positions));
        }
    }

    /**
     * Sets a radial gradient.
     */
    public void setRadialGradient(int[] colors, float[] positions, float centerX, float centerY, float radius) {
        if (getWidth() > 0 && getHeight() > 0) {
            // Center and radius are in this view's pixel coordinates; the call is deferred the
            // same way as setLinearGradient.
            textShader = new RadialGradient(centerX, centerY, radius, colors, positions, Shader.TileMode.CLAMP);
            textPaint.setShader(textShader);
            invalidate();
        } else {
            post(() -> setRadialGradient(colors, positions, centerX, centerY, radius));
        }
    }

    /**
     * Sets a sweep gradient.
     */
    public void setSweepGradient(int[] colors, float[] positions, float centerX, float centerY) {
        if (getWidth() > 0 && getHeight() > 0) {
            // Colors sweep around the given point in view pixels; deferred the same way before
            // layout.
            textShader = new SweepGradient(centerX, centerY, colors, positions);
            textPaint.setShader(textShader);
            invalidate();
        } else {
            post(() -> setSweepGradient(colors, positions, centerX, centerY));
        }
    }

    /**
     * Sets a pattern.
     */
    public void setPattern(Bitmap bitmap) {
        if (bitmap != null) {
            // REPEAT tiles the bitmap in both directions across the glyphs; a null bitmap clears
            // the shader so the plain textColor returns.
            textShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            textPaint.setShader(textShader);
        } else {
            textShader = null;
            textPaint.setShader(null);
        }
        invalidate();
    }

    /**
     * Sets a generic shader.
     */
    public void setShader(Shader shader) {
        // Accepts null to clear the fill shader; unlike the gradient setters it needs no measured
        // size.
        this.textShader = shader;
        textPaint.setShader(shader);
        invalidate();
    }

    private void updatePath() {
        // Resetting first means empty text or a zero size leaves an empty path, which onDraw
        // treats as nothing to draw.
        textPath.reset();
        if (TextUtils.isEmpty(text) || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // A near-zero curve uses a straight line across the full width at mid-height instead of an
        // arc with a huge radius.
        if (Math.abs(curveValue) < 0.001f) {
            float y = getHeight() / 2.0f;
            textPath.moveTo(0, y);
            textPath.lineTo(getWidth(), y);
        } else {
            // Example: width 400, curve 50 gives radius 4000 − 0.5 × 3800 = 2100, and the centre
            // point of the view is where the arc's midpoint touches.
            float radius = calculateRadius(getWidth(), getHeight(), curveValue);
            float centerY = getHeight() / 2.0f;
            float radiusMagnitude = Math.abs(radius);
            float centerX = getWidth() / 2.0f;
            // The arc is part of a circle of that radius whose middle touches the centre line, and
            // it spans the view's width: half its sweep is asin(half width / radius).
            float halfSweep = (float) Math.toDegrees(Math.asin(Math.min(1f, centerX / radiusMagnitude)));
            // Example: half width 200 and radius 2100 give halfSweep asin(200/2100) ≈ 5.5°, so the
            // arc sweeps about 11°; at radius 200 the clamp yields 90° and a half circle.
            if (curveValue > 0) {
                // From the left over the bottom of the circle to the right, so glyphs stand
                // upright inside the curve.
                RectF oval = new RectF(centerX - radiusMagnitude, centerY - 2 * radiusMagnitude, centerX + radiusMagnitude, centerY);
                // The oval's bottom edge lies on the centre line, so the circle's center is one
                // radius above it; angle 90 is that bottom point and the negative sweep goes from
                // its left side to its right.
                textPath.addArc(oval, 90 + halfSweep, -2 * halfSweep);
            } else {
                // Mirror case: the oval's top edge lies on the centre line and the circle's center
                // is one radius below it; angle 270 is that top point.
                RectF oval = new RectF(centerX - radiusMagnitude, centerY, centerX + radiusMagnitude, centerY + 2 * radiusMagnitude);
                // From the left over the top of the circle to the right.
                textPath.addArc(oval, 270 - halfSweep, 2 * halfSweep);
            }
        }
    }

    /**
     * Interpolates linearly between ten times the width at magnitude 0 and half the width at
     * magnitude 100, then restores the sign of value. Example: width 400, value −50: 4000 − 0.5 ×
     * (4000 − 200) = 2100, returned as −2100.
     */
    private float calculateRadius(int width, int height, float value) {
        float absValue = Math.abs(value);
        float curveProgress = absValue / 100f;
        float slightCurveRadius = width * 10;
        float strongCurveRadius = width / 2f;
        float radius = slightCurveRadius - curveProgress * (slightCurveRadius - strongCurveRadius);
        return value > 0 ? radius : -radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path depends on width and height, so text set before layout first gets its path
        // here.
        updatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty path covers both the case before layout and empty text.
        if (TextUtils.isEmpty(text) || textPath.isEmpty()) {
            return;
        }

        // hDelta is the offset along the path where drawing begins. The paints' own text
        // alignment already places the text at the path's start, middle or end, so it stays 0.
        float hDelta = 0;

        // Draw outline
        if (outlineWidth > 0 && outlineColor != Color.TRANSPARENT) {
            // The outline is always a solid outlineColor stroke; clearing its shader keeps the
            // fill gradient off it.
            outlinePaint.setShader(null);
            canvas.drawTextOnPath(text, textPath, hDelta, 0, outlinePaint);
        }

        // Draw text
        textPaint.setShader(textShader);
        // Drawn after the outline, so the fill covers the inner half of the stroke.
        canvas.drawTextOnPath(text, textPath, hDelta, 0, textPaint);
    }
}
