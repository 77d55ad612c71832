/*
 * Draws a horizontal seek bar as three stacked rounded bars (background, secondary progress,
 * progress fill) plus a circular thumb, and turns touch positions into an integer progress in
 * 0..max. A press sets the dragging flag and starts two value animators that grow the track height
 * and thumb radius. Each animation frame invalidates the view, so onDraw always paints with the
 * latest animated sizes. Touch x is mapped to progress using the same inset track bounds as onDraw
 * and getThumbCenterX, and the listener hears only real changes. Release or cancel animates the
 * track back to slim and the thumb down to nothing.
 */
package com.galnenex.education.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * iOS-style SeekBar.
 *
 * Behaviour:
 *   • At rest:  ultra-slim 2.5 dp pill, no thumb visible.
 *   • On press: expands to 6 dp; thumb springs out with overshoot + glow.
 *   • On release: track snaps back; thumb shrinks away.
 */
public class IosSeekBar extends View {

    // ── Listener ─────────────────────────────────────────────────────────
    public interface OnSeekChangeListener {
        /**
         * Called on ACTION_DOWN after the first position update, so onProgressChanged can arrive
         * before this callback.
         */
        void onStartTrackingTouch(IosSeekBar bar);
        /**
         * This class only calls it from touch handling, always with fromUser true; setProgress and
         * setMax never call it.
         */
        void onProgressChanged(IosSeekBar bar, int progress, boolean fromUser);
        /**
         * Called on both ACTION_UP and ACTION_CANCEL, after the final position has been applied.
         */
        void onStopTrackingTouch(IosSeekBar bar);
    }

    // ── State ─────────────────────────────────────────────────────────────
    private int   max                = 1000;
    /**
     * Kept within 0..max by every setter and by the clamped fraction used during touch.
     */
    private int   progress           = 0;
    private int   secondaryProgress  = 0;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, setProgress calls are
     * ignored.
     */
    private boolean isDragging       = false;

    // ── Geometry (dp) ─────────────────────────────────────────────────────
    private float trackHeightRest;
    /**
     * All three sizes are in pixels, converted from dp once in init.
     */
    private float trackHeightActive;
    private float thumbRadius;

    // ── Animated values ───────────────────────────────────────────────────
    private float currentTrackHeight;
    /**
     * Zero at rest, so no thumb is drawn until a press animates it out.
     */
    private float currentThumbRadius;

    // ── Paints ────────────────────────────────────────────────────────────
    private final Paint trackBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bufferPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ── Rects ─────────────────────────────────────────────────────────────
    private final RectF rectBg     = new RectF();
    private final RectF rectBuffer = new RectF();
    private final RectF rectFill   = new RectF();

    // ── Animators ─────────────────────────────────────────────────────────
    private ValueAnimator expandAnimator;
    /**
     * Both animators are kept so a new press or release can cancel the running one and start from
     * the current animated value.
     */
    private ValueAnimator thumbAnimator;

    // ── Listener ─────────────────────────────────────────────────────────
    private OnSeekChangeListener listener;

    // ── Constructors ─────────────────────────────────────────────────────

    public IosSeekBar(Context context) {
        this(context, null);
    }

    public IosSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IosSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // With density 3.0 this gives a 7.5 px rest track, an 18 px active track and a 21 px thumb
        // radius.
        float dp = context.getResources().getDisplayMetrics().density;
        trackHeightRest   = 2.5f * dp;
        trackHeightActive = 6f   * dp;
        thumbRadius       = 7f   * dp;
        currentTrackHeight = trackHeightRest;
        currentThumbRadius = 0f;

        // Background track — subtle white
        trackBgPaint.setColor(Color.argb(55, 255, 255, 255));

        // Buffer — slightly brighter
        bufferPaint.setColor(Color.argb(80, 255, 255, 255));

        // Fill — solid white gradient applied at draw time
        fillPaint.setColor(Color.WHITE);

        // Thumb — solid white with subtle glow using shadow layer
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(8f, 0, 0, Color.argb(160, 255, 255, 255));
        setLayerType(LAYER_TYPE_SOFTWARE, null); // needed for shadowLayer

        thumbGlowPaint.setColor(Color.argb(50, 255, 255, 255));
    }

    // ── Public API ────────────────────────────────────────────────────────

    public void setMax(int max) {
        // Flooring at 1 keeps fraction() from dividing by zero. Both progress values are clamped
        // to the new max.
        this.max = Math.max(1, max);
        // For example, progress 900 followed by setMax(500) leaves progress at 500.
        this.progress = clamp(progress, 0, this.max);
        this.secondaryProgress = clamp(secondaryProgress, 0, this.max);
        invalidate();
    }

    public void setProgress(int progress) {
        // Updates that arrive during a drag are dropped, not queued, so the finger position wins.
        if (!isDragging) {
            this.progress = clamp(progress, 0, max);
            invalidate();
        }
    }

    public void setSecondaryProgress(int secondary) {
        // Unlike setProgress, this applies even while dragging.
        this.secondaryProgress = clamp(secondary, 0, max);
        invalidate();
    }

    public int getProgress() { return progress; }

    public void setOnSeekChangeListener(OnSeekChangeListener l) {
        this.listener = l;
    }

    // ── Measure ───────────────────────────────────────────────────────────

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits the full thumb diameter plus vertical padding
        int desiredH = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        // The width is taken straight from the spec, while the height uses the thumb-based size
        // unless the spec forces another one.
        int h = resolveSize(desiredH, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    // ── Draw ──────────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        int w  = getWidth();
        int h  = getHeight();
        float cy = h / 2f;
        // Half the current track height, also used as the corner radius so the bar ends are fully
        // round.
        float ch = currentTrackHeight / 2f;
        // Insetting by the thumb radius plus 2 px keeps a thumb centred at either end inside the
        // view. For a 300 px view with no padding and a 21 px thumb: left 23, right 277, trackW
        // 254, and progress 500 of 1000 gives progX 150.
        float left   = getPaddingStart() + thumbRadius + 2f;
        float right  = w - getPaddingEnd() - thumbRadius - 2f;
        float trackW = right - left;
        float progX  = left + (trackW * fraction(progress));
        float secX   = left + (trackW * fraction(secondaryProgress));

        // ── Background ──────────────────────────────────────────────────
        rectBg.set(left, cy - ch, right, cy + ch);
        canvas.drawRoundRect(rectBg, ch, ch, trackBgPaint);

        // ── Buffer ──────────────────────────────────────────────────────
        if (secX > left) {
            rectBuffer.set(left, cy - ch, secX, cy + ch);
            canvas.drawRoundRect(rectBuffer, ch, ch, bufferPaint);
        }

        // ── Progress fill ───────────────────────────────────────────────
        if (progX > left) {
            // Vertical gradient: opaque at the top, slightly translucent at the bottom
            float expandFraction = currentTrackHeight / trackHeightActive;
            // The gradient is rebuilt on every draw because its vertical span follows the animated
            // track height.
            Shader grad = new LinearGradient(left, cy - ch, left, cy + ch,
                    Color.argb(255, 255, 255, 255),
                    Color.argb((int)(expandFraction * 200 + (1 - expandFraction) * 200), 255, 255, 255),
                    Shader.TileMode.CLAMP);
            fillPaint.setShader(grad);
            rectFill.set(left, cy - ch, progX, cy + ch);
            canvas.drawRoundRect(rectFill, ch, ch, fillPaint);
        }

        // ── Thumb ───────────────────────────────────────────────────────
        if (currentThumbRadius > 0.5f) {
            // Subtle glow halo behind thumb
            thumbGlowPaint.setColor(Color.argb((int)(70 * currentThumbRadius / thumbRadius), 255, 255, 255));
            // The halo has twice the thumb radius, and its alpha scales with the radius: 70 at the
            // full 21 px, 35 at half size.
            canvas.drawCircle(progX, cy, currentThumbRadius * 2f, thumbGlowPaint);

            // Solid white thumb
            canvas.drawCircle(progX, cy, currentThumbRadius, thumbPaint);
        }
    }

    // ── Touch ─────────────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                // Stops a scrolling parent from intercepting the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                animateTrack(true);
                animateThumb(true);
                // Moves progress to the touch point right away, so a tap seeks without any drag.
                updateProgressFromX(touchX, true);
                if (listener != null) listener.onStartTrackingTouch(this);
                return true;

            case MotionEvent.ACTION_MOVE:
                updateProgressFromX(touchX, true);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release position is applied before the dragging flag is cleared, so the
                // final value is counted as part of the drag.
                updateProgressFromX(touchX, true);
                isDragging = false;
                animateTrack(false);
                animateThumb(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        // Other actions fall through to the default View handling.
        return super.onTouchEvent(event);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void updateProgressFromX(float x, boolean fromUser) {
        float left   = getPaddingStart() + thumbRadius + 2f;
        float right  = getWidth() - getPaddingEnd() - thumbRadius - 2f;
        // Touches left of the track clamp to 0 and touches right of it clamp to 1. Using the
        // geometry above, x = 150 gives (150 - 23) / 254 = 0.5.
        float frac   = clampF((x - left) / (right - left), 0f, 1f);
        // The cast truncates, so 0.9999 * 1000 gives 999, and only a fraction of exactly 1 reaches
        // max.
        int newProg  = (int)(frac * max);
        // Repeated moves within the same step cause no redraw and no callback.
        if (newProg != progress) {
            progress = newProg;
            invalidate();
            if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private void animateTrack(boolean expand) {
        // Cancelling leaves currentTrackHeight where it was, and the new animator starts from
        // there, so the height does not jump.
        if (expandAnimator != null) expandAnimator.cancel();
        float target = expand ? trackHeightActive : trackHeightRest;
        expandAnimator = ValueAnimator.ofFloat(currentTrackHeight, target);
        expandAnimator.setDuration(expand ? 180 : 350);
        // The overshoot briefly carries the height past its target before it settles: strongly on
        // expand, mildly on collapse.
        expandAnimator.setInterpolator(new OvershootInterpolator(expand ? 2.5f : 1.0f));
        expandAnimator.addUpdateListener(anim -> {
            currentTrackHeight = (float) anim.getAnimatedValue();
            invalidate();
        });
        expandAnimator.start();
    }

    private void animateThumb(boolean show) {
        if (thumbAnimator != null) thumbAnimator.cancel();
        // Showing grows the radius to thumbRadius; hiding shrinks it to zero.
        float target = show ? thumbRadius : 0f;
        thumbAnimator = ValueAnimator.ofFloat(currentThumbRadius, target);
        thumbAnimator.setDuration(show ? 180 : 300);
        // On hide the overshoot can take the radius slightly below zero, which onDraw's 0.5 px
        // check skips.
        thumbAnimator.setInterpolator(new OvershootInterpolator(show ? 2.0f : 0.8f));
        thumbAnimator.addUpdateListener(anim -> {
            currentThumbRadius = (float) anim.getAnimatedValue();
            invalidate();
        });
        thumbAnimator.start();
    }

    private float fraction(int value) {
        // Progress values are clamped to 0..max, so the result lies in 0..1; for example, 250 of
        // 1000 gives 0.25.
        return max > 0 ? (float) value / max : 0f;
    }

    /**
     * Bounds the value to [min, max], assuming min <= max, which every caller here ensures.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clampF(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Returns the x position of the thumb center for a given progress value. */
    public float getThumbCenterX(int progressValue) {
        // Uses the same inset bounds as onDraw. The argument is not clamped, so values outside
        // 0..max return x positions beyond the track ends.
        float left  = getPaddingStart() + thumbRadius + 2f;
        float right = getWidth() - getPaddingEnd() - thumbRadius - 2f;
        float frac  = max > 0 ? (float) progressValue / max : 0f;
        return left + (right - left) * frac;
    }
}
