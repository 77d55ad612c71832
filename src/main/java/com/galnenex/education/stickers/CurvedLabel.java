/*
 * Draws a text view's string either flat or bent along a circular arc whose sweep is set by the
 * curve value. The setters store style state in fields, and updatePaintFromStyles copies it into
 * two paints: the private textPaint for curved, per-character drawing and the view's own paint for
 * flat drawing. onMeasure and onDraw walk the same arc. Measuring sizes the view from the rotated
 * glyph corners; drawing finds a box to centre the arc, then translates and rotates the canvas
 * once per glyph. Text can be filled with a solid colour, a colour list or a shader, and can carry
 * an outline, a shadow and a background shader.
 */
package com.galnenex.education.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class CurvedLabel extends AppCompatTextView {
    /**
     * Used only on the curved path; setAlignment changes its alignment, which onDraw offsets so
     * each glyph stays centred on its slot.
     */
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * Fraction of a full circle the text spans: 0.25 bends it over a quarter turn. Positive values
     * arch the text over the circle, negative values hang it under, and values within 0.001 of
     * zero draw flat.
     */
    private float curve = 0f;
    private int textColor = Color.BLACK;
    private Typeface customTypeface = Typeface.DEFAULT;
    private boolean isBold = false;
    private boolean isItalic = false;
    private boolean isUnderlined = false;
    private boolean isStrikethrough = false;
    /**
     * Hundredths of an em: 10 becomes 0.1 em when handed to a paint.
     */
    private float letterSpacing = 0f;
    /**
     * Extra pixels between lines, passed as the additive part of setLineSpacing with a multiplier
     * of 1.
     */
    private float lineSpacing = 0f;
    private int strokeColor = Color.TRANSPARENT;
    private float strokeWidth = 0f;
    private int strokeOpacity = 255;
    private int shadowColor = Color.TRANSPARENT;
    private float shadowRadius = 0f;
    private float shadowDx = 0f;
    private float shadowDy = 0f;
    /**
     * Per-character colour list on the curved path and a shader on the flat path;
     * setGradientColors and setPatternShader each clear the other field.
     */
    private int[] gradientColors = null;
    /**
     * "Radial" and "Sweep" are matched ignoring case, and any other value gives a linear gradient;
     * it is read only when drawing flat.
     */
    private String gradientType = "Linear";
    private boolean isGradientVertical = false;
    private Shader patternShader = null;
    private Shader backgroundPatternShader = null;
    /**
     * Per-character advances plus letter spacing, filled by onMeasure and again by onDraw. It only
     * grows, so it can be longer than the text, and loops stop at the text length.
     */
    private float[] charWidthBuffer = null;
    /**
     * When set, flat text is measured with an unbounded width.
     */
    private boolean enableOverflow = false;

    public CurvedLabel(Context context) {
        super(context);
        init();
    }

    public CurvedLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs in both constructors after the superclass has finished; updateItalicPadding may later
     * widen the zero padding set here.
     */
    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        setPadding(0, 0, 0, 0);
        setIncludeFontPadding(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    /**
     * Changing the curve alters the measured size, so this goes through updatePaintFromStyles,
     * which requests a new layout.
     */
    public void setCurve(float curve) {
        this.curve = curve;
        updatePaintFromStyles();
    }

    public void setCustomTypeface(Typeface typeface) {
        this.customTypeface = typeface;
        updatePaintFromStyles();
    }

    public void setBold(boolean bold) {
        this.isBold = bold;
        updatePaintFromStyles();
    }

    public void setItalic(boolean italic) {
        this.isItalic = italic;
        // Padding is applied here directly as well, so it changes even when updatePaintFromStyles
        // returns early.
        updateItalicPadding();
        updatePaintFromStyles();
    }

    // Extra horizontal room so slanted glyphs are not clipped.
    private void updateItalicPadding() {
        if (isItalic) {
            float textSize = getTextSize();
            // With a text size of 50 px this gives 10 px on the left and 50 px on the right.
            float padding = textSize * 0.2f;
            int rightPadding = (int)(textSize * 1.0f);
            setPadding((int)padding, getPaddingTop(), rightPadding, getPaddingBottom());
        } else {
            // Only left and right are reset; top and bottom padding are kept.
            setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        }
    }


    public void setUnderlined(boolean underlined) {
        this.isUnderlined = underlined;
        updatePaintFromStyles();
    }

    public void setStrikethrough(boolean strikethrough) {
        this.isStrikethrough = strikethrough;
        updatePaintFromStyles();
    }

    @Override
    public void setLetterSpacing(float spacing) {
        this.letterSpacing = spacing;
        updatePaintFromStyles();
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
        updatePaintFromStyles();
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /**
     * A null type falls back to "Linear". This only invalidates, since colours do not change the
     * measured size.
     */
    public void setGradientColors(int[] cols, String type, boolean vertical) {
        this.patternShader = null;
        this.gradientColors = cols;
        this.gradientType = type == null ? "Linear" : type;
        this.isGradientVertical = vertical;
        invalidate();
        // Re-applies the stored shadow to both paints when it has a radius and a non-zero alpha.
        if (shadowRadius > 0f && Color.alpha(shadowColor) > 0) {
            super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    /**
     * Width is in pixels and also widens the measured curved box.
     */
    public void setStroke(int color, float widthPx, int opacity) {
        this.strokeColor = color;
        this.strokeWidth = widthPx;
        this.strokeOpacity = opacity;
        updatePaintFromStyles();
    }

    @Override
    public void setTextColor(int color) {
        // Stored and passed on; both drawing paths read the colour back through
        // getCurrentTextColor.
        this.textColor = color;
        super.setTextColor(color);
        if (shadowRadius > 0f && Color.alpha(shadowColor) > 0) {
            super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        invalidate();
    }

    /**
     * The shadow radius plus the absolute vertical offset feeds the extra room added around the
     * curved box in onMeasure.
     */
    public void setShadow(int color, float radius, float dx, float dy) {
        this.shadowColor = color;
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        updatePaintFromStyles();
    }

    /**
     * A pattern wins over any gradient and is applied to glyphs on both paths.
     */
    public void setPatternShader(Shader shader) {
        this.gradientColors = null;
        this.patternShader = shader;
        invalidate();
    }

    /**
     * Alpha runs from 0 to 255 and is applied to a fill of the whole view in onDraw.
     */
    public void setBackgroundPatternShader(Shader shader, int alpha) {
        this.backgroundPatternShader = shader;
        this.backgroundPatternAlpha = alpha;
        invalidate();
    }

    public boolean hasBackgroundPattern() {
        return backgroundPatternShader != null;
    }

    public void setBackgroundPatternAlpha(int alpha) {
        this.backgroundPatternAlpha = alpha;
        invalidate();
    }

    /**
     * The alpha is kept, so a later setBackgroundPatternShader call overwrites it anyway.
     */
    public void clearBackgroundPattern() {
        this.backgroundPatternShader = null;
        invalidate();
    }

    /**
     * Matching ignores case, and null or any unknown string centres. Gravity drives both the flat
     * line placement and the curved offset, while the paint alignment is offset per glyph in
     * onDraw.
     */
    public void setAlignment(String alignment) {
        String a = (alignment == null) ? "center" : alignment.toLowerCase();
        switch (a) {
            case "right":
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            case "left":
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case "center":
            default:
                setGravity(Gravity.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);
        }
        updatePaintFromStyles();
    }

    /**
     * Pushes every stored style into both paints so the flat and curved paths agree, then
     * relayouts, since size depends on font, spacing and shadow.
     */
    private void updatePaintFromStyles() {
        // Skipped while the superclass constructor is still running.
        if (!initialized) {
            return;
        }
        updateItalicPadding();
        int style = Typeface.NORMAL;
        if (isBold && isItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (isBold) {
            style = Typeface.BOLD;
        } else if (isItalic) {
            style = Typeface.ITALIC;
        }
        // The platform applies the style to the custom typeface; the result is read back so
        // textPaint uses the same face.
        setTypeface(customTypeface, style);
        Typeface styledTypeface = getTypeface();
        textPaint.setTypeface(styledTypeface != null ? styledTypeface : Typeface.DEFAULT);
        // Fake bold and a -0.25 skew are set on both paints in addition to the typeface style.
        textPaint.setFakeBoldText(isBold);
        textPaint.setTextSkewX(isItalic ? -0.25f : 0f);
        getPaint().setFakeBoldText(isBold);
        getPaint().setTextSkewX(isItalic ? -0.25f : 0f);
        textPaint.setUnderlineText(isUnderlined);
        textPaint.setStrikeThruText(isStrikethrough);
        // A stored 10 becomes 0.1 em on both paints.
        textPaint.setLetterSpacing(letterSpacing / 100f);
        super.setLetterSpacing(letterSpacing / 100f);
        super.setLineSpacing(lineSpacing, 1.0f);
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        getPaint().setUnderlineText(isUnderlined);
        getPaint().setStrikeThruText(isStrikethrough);

        // Layout is requested before invalidating because the curved size depends on every value
        // set above.
        requestLayout();
        invalidate();
    }

    /**
     * Only the flat measuring path reads this flag.
     */
    public void setEnableOverflow(boolean enable) {
        this.enableOverflow = enable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String text = getText().toString();

        if (text.isEmpty()) {
            setMeasuredDimension(0, 0);
            return;
        }

        if (Math.abs(curve) < 0.001f) {
            if (enableOverflow) {
                // An unspecified width lets the superclass size the view to the full text width
                // regardless of the parent's limit.
                super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The paint is resynced here because the text size and typeface may have changed after the
        // last style update.
        textPaint.setTextSize(getTextSize());
        textPaint.setTypeface(this.getTypeface());
        textPaint.setLetterSpacing(getLetterSpacing() / 100f);

        ensureCharWidthBuffer(text.length());
        textPaint.getTextWidths(text, charWidthBuffer);

        // With 0.1 em at 40 px text, each glyph slot gains 4 px.
        float letterSpacingPx = textPaint.getLetterSpacing() * textPaint.getTextSize();
        float textWidth = 0f;
        for (int i = 0; i < text.length(); i++) {
            charWidthBuffer[i] += letterSpacingPx;
            textWidth += charWidthBuffer[i];
        }
        // Keeps the radius positive for text whose advances sum to under a pixel.
        if (textWidth < 1f) textWidth = 1f;

        // Arc length equals the text width: a curve of 0.25 gives π/2 radians, so 200 px of text
        // gets a radius of about 127 px.
        float curveAngle = (float) (Math.abs(curve) * Math.PI * 2f);
        float radius = textWidth / Math.max(0.001f, curveAngle);

        float angle;
        float direction;
        // Positive curves start left of the top of the circle and walk clockwise. Negative curves
        // start right of the bottom and walk back, so both read left to right and stay centred on
        // the vertical axis.
        if (curve > 0) {
            angle = (float) -Math.PI / 2 - (curveAngle / 2);
            direction = 1f;
        } else {
            angle = (float) Math.PI / 2 + (curveAngle / 2);
            direction = -1f;
        }

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        Paint.FontMetrics tfm = textPaint.getFontMetrics();
        // The glyph is lifted by its descent, or lowered by its ascent, so it sits on the outer
        // side of the arc in both directions.
        float baselineShift = (curve > 0) ? -tfm.descent : -tfm.ascent;

        Rect charBounds = new Rect();

        for (int i = 0; i < text.length(); i++) {
            float charWidth = charWidthBuffer[i];
            // Half of the glyph's angular width is added before placing it and half after, so the
            // glyph's centre lands mid-slot; the whole walk sweeps exactly curveAngle.
            float angleForChar = (charWidth / radius) / 2f * direction;
            angle += angleForChar;
            float x = (float) (Math.cos(angle) * radius);
            float y = (float) (Math.sin(angle) * radius);
            // Turns the glyph tangent to the arc, so the middle glyph at the top or bottom is
            // upright.
            float rotation = (curve > 0) ? angle + (float) Math.PI / 2 : angle - (float) Math.PI / 2;

            // Tight ink bounds are used here, so the measured box fits the actual glyph shapes.
            textPaint.getTextBounds(text, i, i + 1, charBounds);

            float charLeft = charBounds.left;
            float charRight = charBounds.right;
            float charTop = charBounds.top + baselineShift;
            float charBottom = charBounds.bottom + baselineShift;

            float[] corners = {
                    charLeft, charTop, charRight, charTop,
                    charRight, charBottom, charLeft, charBottom
            };

            for (int j = 0; j < 4; j++) {
                float cx = corners[j * 2];
                float cy = corners[j * 2 + 1];

                // Standard 2-D rotation of each corner about the glyph's anchor on the arc.
                float rcx = (float) (cx * Math.cos(rotation) - cy * Math.sin(rotation));
                float rcy = (float) (cx * Math.sin(rotation) + cy * Math.cos(rotation));

                float finalX = x + rcx;
                float finalY = y + rcy;

                minX = Math.min(minX, finalX);
                maxX = Math.max(maxX, finalX);
                minY = Math.min(minY, finalY);
                maxY = Math.max(maxY, finalY);
            }
            angle += angleForChar;
        }

        // Room for the outline or shadow on every side: a 4 px stroke against a shadow of radius 3
        // with dy 2 gives max(4, 5) = 5 px per side.
        float padding = 0.f * getResources().getDisplayMetrics().density;
        float strokePadding = Math.max(strokeWidth, shadowRadius + Math.abs(shadowDy));
        padding += strokePadding;

        float curvedWidth = maxX - minX + padding * 2;
        float curvedHeight = maxY - minY + padding * 2;

        int desiredWidth = (int) curvedWidth + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) curvedHeight + getPaddingTop() + getPaddingBottom();

        int minW = Math.max(desiredWidth, getSuggestedMinimumWidth());
        int minH = Math.max(desiredHeight, getSuggestedMinimumHeight());

        // Honours exact or at-most parent limits, so the drawn arc can be cropped when the parent
        // is smaller.
        int finalWidth = resolveSizeAndState(minW, widthMeasureSpec, 0);
        int finalHeight = resolveSizeAndState(minH, heightMeasureSpec, 0);

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Draws the background shader first, then either the flat text or the curved glyphs. The
     * curved walk is repeated twice: once for centring and once for drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Covers the whole view under the text, on both paths.
        if (backgroundPatternShader != null) {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setShader(backgroundPatternShader);
            bgPaint.setAlpha(backgroundPatternAlpha);
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), bgPaint);
        }

        String text = getText().toString();

        if (text.isEmpty()) {
            return;
        }

        if (Math.abs(curve) < 0.001f) {
            // Sets the flat paint's shader, decorations, spacing and shadow before either flat
            // branch draws.
            setupNormalPaint();
            // Bold, italic or outlined text is drawn here line by line with getPaint(), which
            // carries the fake bold and skew set in updatePaintFromStyles.
            if (isItalic || isBold || strokeWidth > 0) {
                Paint paint = getPaint();
                paint.setColor(getCurrentTextColor());

                // Only explicit newlines break lines here; this branch does not wrap long lines.
                String[] lines = text.split("\n");

                Paint.FontMetrics fm = paint.getFontMetrics();
                // Line height includes the extra line spacing from setLineSpacing.
                float singleLineHeight = fm.descent - fm.ascent + getLineSpacingExtra();
                float totalTextHeight = lines.length * singleLineHeight;
                // Centres the block vertically: height 200 with two 50 px lines starts 50 px down,
                // plus the ascent to reach the first baseline.
                float startY = (getHeight() - totalTextHeight) / 2 - fm.ascent;

                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    float lineWidth = paint.measureText(line);

                    float startX;
                    // Gravity is set by setAlignment; start and end are treated as left and right.
                    int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                    switch (horizontalGravity) {
                        case Gravity.LEFT:
                        case Gravity.START:
                            startX = getPaddingLeft();
                            break;
                        case Gravity.RIGHT:
                        case Gravity.END:
                            startX = getWidth() - getPaddingRight() - lineWidth;
                            break;
                        case Gravity.CENTER_HORIZONTAL:
                        default:
                            startX = (getWidth() - lineWidth) / 2f;
                            break;
                    }

                    float y = startY + (i * singleLineHeight);

                    // The outline is drawn before the fill, so the fill covers the inner half of
                    // the stroke; the paint's style, shader and colour are restored afterwards.
                    if (strokeWidth > 0) {
                        int originalSaveColor = paint.getColor();
                        Paint.Style originalStyle = paint.getStyle();
                        Shader originalShader = paint.getShader();

                        // The outline is one flat colour, without the gradient or pattern.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(strokeWidth);
                        paint.setShader(null);
                        paint.setColor(this.strokeColor);
                        canvas.drawText(line, startX, y, paint);

                        paint.setStyle(originalStyle);
                        paint.setShader(originalShader);
                        paint.setColor(originalSaveColor);
                    }

                    canvas.drawText(line, startX, y, paint);
                }
            } else {
                // Plain styles use the normal text view rendering, including wrapping and the
                // shader from setupNormalPaint.
                super.onDraw(canvas);
            }
            return;
        }

        // Widths are rebuilt with the same steps as onMeasure, so the drawn arc matches the
        // measured one.
        textPaint.setTextSize(getTextSize());
        textPaint.setTypeface(this.getTypeface());
        textPaint.setLetterSpacing(getLetterSpacing() / 100f);

        ensureCharWidthBuffer(text.length());
        textPaint.getTextWidths(text, charWidthBuffer);

        float letterSpacingPx = textPaint.getLetterSpacing() * textPaint.getTextSize();
        float textWidth = 0f;
        for (int i = 0; i < text.length(); i++) {
            charWidthBuffer[i] += letterSpacingPx;
            textWidth += charWidthBuffer[i];
        }
        if (textWidth < 1f) textWidth = 1f;

        float curveAngle = (float) (Math.abs(curve) * Math.PI * 2f);
        float radius = textWidth / Math.max(0.001f, curveAngle);

        float angle;
        float direction;
        if (curve > 0) {
            angle = (float) -Math.PI / 2 - (curveAngle / 2);
            direction = 1f;
        } else {
            angle = (float) Math.PI / 2 + (curveAngle / 2);
            direction = -1f;
        }

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        Paint.FontMetrics tfm = textPaint.getFontMetrics();
        float baselineShift = (curve > 0) ? -tfm.descent : -tfm.ascent;

        // First pass on a copy of the start angle only finds the arc's box; the drawing pass below
        // starts again from the same angle.
        float tempAngle = angle;
        for (int i = 0; i < text.length(); i++) {
            float charWidth = charWidthBuffer[i];
            float angleForChar = (charWidth / radius) / 2f * direction;
            tempAngle += angleForChar;
            float x = (float) (Math.cos(tempAngle) * radius);
            float y = (float) (Math.sin(tempAngle) * radius);
            float rotation = (curve > 0) ? tempAngle + (float) Math.PI / 2 : tempAngle - (float) Math.PI / 2;

            // This box uses the glyph advance and the font ascent and descent, so every glyph gets
            // the same height.
            float charLeft = -charWidth / 2;
            float charRight = charWidth / 2;
            float charTop = tfm.ascent + baselineShift;
            float charBottom = tfm.descent + baselineShift;

            float[] corners = {
                    charLeft, charTop, charRight, charTop,
                    charRight, charBottom, charLeft, charBottom
            };

            for (int j = 0; j < 4; j++) {
                float cx = corners[j * 2];
                float cy = corners[j * 2 + 1];
                float rcx = (float) (cx * Math.cos(rotation) - cy * Math.sin(rotation));
                float rcy = (float) (cx * Math.sin(rotation) + cy * Math.cos(rotation));
                float finalX = x + rcx;
                float finalY = y + rcy;
                minX = Math.min(minX, finalX);
                maxX = Math.max(maxX, finalX);
                minY = Math.min(minY, finalY);
                maxY = Math.max(maxY, finalY);
            }
            tempAngle += angleForChar;
        }
        float curvedHeight = maxY - minY;

        // The arc's box is moved so its centre, or its left or right edge, meets the view's centre
        // or padded edge.
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float curvedWidth = maxX - minX;
        float bboxCenterX = minX + curvedWidth / 2f;
        float bboxCenterY = minY + curvedHeight / 2f;

        float offsetX;
        int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horizontalGravity) {
            case Gravity.LEFT:
            case Gravity.START:
                offsetX = getPaddingLeft() - minX;
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                offsetX = getWidth() - getPaddingRight() - maxX;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                offsetX = centerX - bboxCenterX;
                break;
        }
        // The arc is always centred vertically, whatever the gravity.
        float offsetY = centerY - bboxCenterY;

        // The shadow is re-armed each frame because the stroke branch clears it.
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        for (int i = 0; i < text.length(); i++) {
            float charWidth = charWidthBuffer[i];
            float angleForChar = (charWidth / radius) / 2f * direction;
            
            // Same half-step walk as the first pass, so every glyph lands on the slot the box was
            // built from.
            angle += angleForChar;
            float x = (float) (Math.cos(angle) * radius);
            float y = (float) (Math.sin(angle) * radius);
            float rotation = (curve > 0) ? angle + (float) Math.PI / 2 : angle - (float) Math.PI / 2;
            
            float charX = x + offsetX;
            float charY = y + offsetY;
            // The glyph is centred on its slot whatever the paint's alignment.
            Paint.Align align = textPaint.getTextAlign();
            float glyphX = align == Paint.Align.LEFT ? -charWidth / 2f : align == Paint.Align.RIGHT ? charWidth / 2f : 0f;
            canvas.save();
            canvas.translate(charX, charY);
            canvas.rotate((float) Math.toDegrees(rotation));

            // A pattern beats a gradient, which beats the plain text colour. The gradient type and
            // direction are not used here.
            if (patternShader != null) {
                textPaint.setShader(patternShader);
            } else if (gradientColors != null) {
                textPaint.setShader(null);
                // Each glyph takes one solid colour sampled along the list by its index.
                int charColor = getInterpolatedColor(gradientColors, i, text.length());
                textPaint.setColor(charColor);
            } else {
                textPaint.setShader(null);
                textPaint.setColor(getCurrentTextColor());
            }

            // The outline is drawn in flat stroke colour with no shadow or shader, then the saved
            // shader and colour are restored for the fill.
            if (strokeWidth > 0) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(strokeWidth);

                int base = textPaint.getColor();
                Shader savedShader = textPaint.getShader();

                textPaint.clearShadowLayer();
                textPaint.setShader(null);
                textPaint.setColor(this.strokeColor);
                canvas.drawText(text, i, i + 1, glyphX, baselineShift, textPaint);
                textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                textPaint.setShader(savedShader);
                textPaint.setColor(base);
                textPaint.setAlpha(Color.alpha(base));
            }

            // The fill goes on top of the outline and carries the shadow.
            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, i, i + 1, glyphX, baselineShift, textPaint);

            canvas.restore();
            // Second half-step, moving past this glyph to the start of the next slot.
            angle += angleForChar;
        }
    }

    /**
     * Prepares the view's own paint for flat drawing: a pattern wins, otherwise the colour list
     * becomes a shader sized to the view.
     */
    private void setupNormalPaint() {
        textPaint.setShader(null);
        if (patternShader != null) {
            getPaint().setShader(patternShader);
        } else if (gradientColors != null) {
            int w = getWidth(), h = getHeight();
            // Before layout the size is 0, so a 100 by 100 box stands in to keep the gradient
            // geometry non-empty.
            if (w <= 0) w = 100; 
            if (h <= 0) h = 100;
            Shader sh;
            // Radial spans half the larger side from the centre; sweep turns around the centre;
            // linear runs across the width, or down the height when vertical.
            if ("Radial".equalsIgnoreCase(gradientType)) {
                sh = new RadialGradient(w / 2f, h / 2f, Math.max(w, h) / 2f, gradientColors, null, Shader.TileMode.CLAMP);
            } else if ("Sweep".equalsIgnoreCase(gradientType)) {
                sh = new SweepGradient(w / 2f, h / 2f, gradientColors, null);
            } else {
                sh = isGradientVertical
                        ? new LinearGradient(0, 0, 0, h, gradientColors, null, Shader.TileMode.CLAMP)
                        : new LinearGradient(0, 0, w, 0, gradientColors, null, Shader.TileMode.CLAMP);
            }
            getPaint().setShader(sh);
        } else {
            getPaint().setShader(null);
        }
        getPaint().setUnderlineText(isUnderlined);
        getPaint().setStrikeThruText(isStrikethrough);
        getPaint().setLetterSpacing(letterSpacing / 100f);
        super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        getPaint().setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    /**
     * Maps a glyph index onto the colour list and blends the two neighbouring colours channel by
     * channel. An empty list gives black and a single colour is returned as is.
     */
    private int getInterpolatedColor(int[] colors, int index, int total) {
        if (colors.length == 0) return Color.BLACK;
        if (colors.length == 1) return colors[0];

        // Three colours over five glyphs: index 3 gives 0.75, scaled 1.5, so colours 1 and 2 blend
        // half and half. Index 4 lands exactly on colour 2, and a single glyph uses colour 0.
        float position = (total > 1) ? (float) index / (total - 1) : 0f;
        float scaledPos = position * (colors.length - 1);
        int indexLow = (int) Math.floor(scaledPos);
        int indexHigh = Math.min(colors.length - 1, indexLow + 1);
        float subblend = scaledPos - indexLow;

        int startColor = colors[indexLow];
        int endColor = colors[indexHigh];

        int red = interpolate(Color.red(startColor), Color.red(endColor), subblend);
        int green = interpolate(Color.green(startColor), Color.green(endColor), subblend);
        int blue = interpolate(Color.blue(startColor), Color.blue(endColor), subblend);
        int alpha = interpolate(Color.alpha(startColor), Color.alpha(endColor), subblend);

        return Color.argb(alpha, red, green, blue);
    }

    private int interpolate(int start, int end, float blend) {
        // The cast truncates toward zero, so a halfway blend of 0 and 255 gives 127.
        return (int) (start + (end - start) * blend);
    }

    /**
     * Reallocates only when the text is longer than the current buffer.
     */
    private void ensureCharWidthBuffer(int length) {
        if (charWidthBuffer != null && charWidthBuffer.length >= length) {
            return;
        }
        charWidthBuffer = new float[length];
    }

    public float getCurve() {
        return curve;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public boolean isUnderlined() {
        return isUnderlined;
    }

    public boolean isStrikethrough() {
        return isStrikethrough;
    }

    /**
     * Returns the stored hundredths-of-an-em value rather than the paint's em value; the curved
     * path divides this by 100.
     */
    @Override
    public float getLetterSpacing() {
        return letterSpacing;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeOpacity() {
        return strokeOpacity;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public boolean isGradientVertical() {
        return isGradientVertical;
    }

    public String getGradientType() {
        return gradientType;
    }

    /**
     * Instance initialisers run after the superclass constructor returns, so this flag is false
     * during it and true before this class's constructor bodies.
     */
    private boolean initialized = false;

    {
        initialized = true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public boolean isEnableOverflow() {
        return enableOverflow;
    }

    /**
     * Alpha for the background shader fill, from 0 to 255, opaque by default.
     */
    private int backgroundPatternAlpha = 255;

    public int getBackgroundPatternAlpha() {
        return backgroundPatternAlpha;
    }

    public Shader getPatternShader() {
        return patternShader;
    }

    public Shader getBackgroundPatternShader() {
        return backgroundPatternShader;
    }
}
