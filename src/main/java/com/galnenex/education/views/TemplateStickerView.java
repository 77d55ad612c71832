/*
 * A movable layer that draws either a bitmap or centred, wrapped text inside a content box, with a
 * band handleSize wide around it left free for corner handles. Placement comes from percentages of
 * the parent: setPercBounds stores them, and applyPercent or applyPercentInParent turns them into
 * layout size, position, rotation and pivot. Touches feed a GestureDetector whose single tap
 * toggles selection, while one finger drags the view and two fingers scale it about its centre and
 * rotate it. When selected, the top-left and top-right handles delete and flip. A locked layer has
 * no band, ignores touches and never shows its border or handles.
 */
package com.galnenex.education.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galnenex.education.R;
import com.galnenex.education.util.StorageUtils;

public class TemplateStickerView extends View {

    /**
     * Values of stickerType: onDraw draws a bitmap only for TYPE_IMAGE and text only for
     * TYPE_TEXT.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;
    public interface StickerEventListener {
        void onStickerDeleted(TemplateStickerView v);
        void onStickerSelected(TemplateStickerView v);
    }

    /**
     * Told of selection toggles and delete-handle taps. It may stay null, in which case those
     * events only change this view.
     */
    private StickerEventListener listener;

    /**
     * 28 dp in pixels. It is both the width of the band around the content and the side of each
     * handle bitmap, so the hit boxes in onTouchEvent line up with the drawn handles.
     */
    private int handleSize;
    private Paint borderPaint;
    /**
     * Handle icons scaled to handleSize. Any that fail to decode stay null and are not drawn.
     */
    private Bitmap bmpDelete, bmpFlip, bmpRotate, bmpScale;

    private int stickerType = TYPE_IMAGE;

    private boolean isLocked = false;
    /**
     * onDraw and onTouchEvent honour the flag at once, but the view keeps its padded size until
     * applyPercent runs again.
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
        setClickable(false);
        setFocusable(false);
    }
    public boolean isLockedLayer() { return isLocked; }

    private Bitmap imageBitmap;
    /**
     * Switches the type to TYPE_IMAGE, so a text sticker given a bitmap then draws the bitmap.
     */
    public void setImageBitmap(Bitmap b) {
        this.imageBitmap = b;
        this.stickerType = TYPE_IMAGE;
        invalidate();
    }

    private String text = "";
    private String fontPath = "";
    private int textColor = Color.WHITE;
    private float textSize = 40f;

    /**
     * The content box as percentages, 0 to 100, of the parent's width and height. Only
     * applyPercent reads them.
     */
    private float percX, percY, percW, percH;
    private float rotationDeg = 0f;
    private boolean isSelected = false;
    private String layerName = "";
    /**
     * Mirrors only the drawn content, because the border and handles are drawn after the canvas is
     * restored.
     */
    private boolean flippedH = false;

    /**
     * The number of fingers down as this view tracks them: 1 means drag, and 2 or more means pinch
     * and rotate.
     */
    private int activePointers = 0;
    /**
     * The last finger position in raw screen coordinates. It is set to NaN after a pointer lifts,
     * so the next drag move re-anchors.
     */
    private PointF lastTouch = new PointF();
    /**
     * Finger spacing and screen angle from the previous two-finger event, the baselines for the
     * next scale ratio and rotation delta.
     */
    private float lastDistance = 0f;
    private float lastAngle = 0f;

    private GestureDetector gestureDetector;

    public TemplateStickerView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public TemplateStickerView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    private void init(Context ctx) {
        handleSize = dp(ctx, 28);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{12,8}, 0));

        try { bmpDelete = scaledBmp(BitmapFactory.decodeResource(getResources(), R.drawable.sticker_delete1)); } catch (Exception ignored) {}
        try { bmpFlip   = scaledBmp(BitmapFactory.decodeResource(getResources(), R.drawable.sticker_flip)); } catch (Exception ignored) {}
        try { bmpRotate = scaledBmp(BitmapFactory.decodeResource(getResources(), R.drawable.sticker_rotate)); } catch (Exception ignored) {}
        try { bmpScale  = scaledBmp(BitmapFactory.decodeResource(getResources(), R.drawable.sticker_scale)); } catch (Exception ignored) {}

        // onSingleTapUp fires when a finger lifts without a drag, so the toggle runs alongside the
        // ACTION_UP handling in onTouchEvent.
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleSelected();
                return true;
            }
        });

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * A null bitmap passes through, so a missing resource just leaves that handle unset.
     */
    private Bitmap scaledBmp(Bitmap b) {
        if (b == null) return null;
        return Bitmap.createScaledBitmap(b, handleSize, handleSize, true);
    }

    private int dp(Context c, int dps) {
        return Math.round(dps * c.getResources().getDisplayMetrics().density);
    }

    public void setStickerEventListener(StickerEventListener l) { this.listener = l; }
    /**
     * Sets the sticker type, TYPE_IMAGE or TYPE_TEXT, without changing the content and without
     * calling invalidate.
     */
    public void setLayerTypeFlag(int type) { this.stickerType = type; }
    /**
     * Reports the sticker type (TYPE_IMAGE or TYPE_TEXT); View's getLayerType still reports the
     * drawing layer.
     */
    public int getStickerType() { return stickerType; }
    public String getLayerName() { return layerName; }
    public void setLayerName(String n) { layerName = n; }

    public void setText(String t) { text = t; invalidate(); }
    public void setTextColor(int color) { textColor = color; invalidate(); }
    /**
     * Only the path is kept. The typeface is looked up through StorageUtils.getFont each time the
     * text is drawn.
     */
    public void setTextFont(String path, Context ctx) { fontPath = path; invalidate(); }
    public void setTextSizePx(float size) { textSize = size; invalidate(); }

    /**
     * Only stored here. It reaches the view when applyPercent calls setRotation.
     */
    public void setRotationDeg(float deg) { rotationDeg = deg; }

    public void setPercBounds(float x, float y, float w, float h) {
        percX = x; percY = y; percW = w; percH = h;
    }

    /**
     * Example with handleSize 28, a 1000 by 2000 parent and bounds 10, 20, 50, 25: the content is
     * 500 by 500 at (100, 400). The view is therefore 556 by 556, placed at (72, 372), with the
     * band lying outside the content box.
     */
    public void applyPercent(int parentW, int parentH) {
        float l = percX / 100f * parentW;
        float t = percY / 100f * parentH;
        float cw = percW / 100f * parentW;
        float ch = percH / 100f * parentH;

        // Unlocked stickers reserve room around the content for the handles
        int pad = isLocked ? 0 : handleSize;
        int viewW = (int) (cw + 2f * pad);
        int viewH = (int) (ch + 2f * pad);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewW, viewH);
        setLayoutParams(lp);

        setX(l - pad);
        setY(t - pad);
        setRotation(rotationDeg);
        // The pivot sits at the view centre, which is also the content centre, so rotation turns
        // the sticker in place.
        setPivotX(viewW / 2f);
        setPivotY(viewH / 2f);
    }

    /**
     * Does nothing until the parent has been laid out with a non-zero size, so a call made too
     * early leaves the old layout unchanged.
     */
    public void applyPercentInParent() {
        if (getParent() instanceof View) {
            View p = (View) getParent();
            int pw = p.getWidth(), ph = p.getHeight();
            if (pw > 0 && ph > 0) {
                applyPercent(pw, ph);
            }
        }
    }

    /**
     * The listener hears every toggle, both selecting and deselecting, and can call isSelected to
     * tell which one happened.
     */
    private void toggleSelected() {
        setSelected(!isSelected);
        if (listener != null) listener.onStickerSelected(this);
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public void flipHorizontal() {
        flippedH = !flippedH;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing before the first layout, when the content box would be empty or inverted.
        if (getWidth() == 0 || getHeight() == 0) return;

        // The same band applyPercent reserves: none for a locked layer.
        float pad = isLocked ? 0 : handleSize;
        float contentL = pad;
        float contentT = pad;
        float contentR = getWidth() - pad;
        float contentB = getHeight() - pad;
        float cw = contentR - contentL;
        float ch = contentB - contentT;

        canvas.save();

        // Mirrors about the content centre so the flipped content stays inside its box.
        if (flippedH) {
            float px = (contentL + contentR) / 2f;
            float py = (contentT + contentB) / 2f;
            canvas.scale(-1f, 1f, px, py);
        }

        if (stickerType == TYPE_IMAGE && imageBitmap != null) {
            canvas.drawBitmap(imageBitmap, null, new RectF(contentL, contentT, contentR, contentB), null);
        } else if (stickerType == TYPE_TEXT && !text.isEmpty()) {
            drawText(canvas, contentL, contentT, cw, ch);
        }

        canvas.restore();

        if (isSelected && !isLocked) {
            canvas.drawRect(contentL, contentT, contentR, contentB, borderPaint);
            drawHandles(canvas, contentL, contentT, contentR, contentB);
        }
    }

    /**
     * Text wraps to the content width and is centred on each line. It is centred vertically when
     * it fits, and when it is taller than the box it starts at the top and runs past the bottom.
     */
    private void drawText(Canvas canvas, float l, float t, float w, float h) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(textColor);
        tp.setTextSize(textSize);

        if (fontPath != null && !fontPath.isEmpty()) {
            try {
                Typeface tf = StorageUtils.getFont(getContext(), fontPath);
                if (tf != null) tp.setTypeface(tf);
            } catch (Exception ignored) {}
        }

        // The width is at least 1 px, so a zero-width box still gives a layout. The spacing
        // multiplier is 1, with no extra spacing and no font padding.
        StaticLayout sl = new StaticLayout(
                text,
                tp,
                Math.max(1, (int) w),
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
        );

        canvas.save();
        // Example: with a content box 200 high and text 80 high, the text starts 60 px below t.
        float ty = t + Math.max(0, (h - sl.getHeight()) / 2f);
        canvas.translate(l, ty);
        sl.draw(canvas);
        canvas.restore();
    }

    private void drawHandles(Canvas canvas, float l, float t, float r, float b) {
        // Each handle is centred on a content corner, half inside the box and half in the band:
        // delete at top-left, flip at top-right, rotate at bottom-left and scale at bottom-right.
        float half = handleSize / 2f;
        if (bmpDelete != null) canvas.drawBitmap(bmpDelete, l - half, t - half, null);
        if (bmpFlip != null)   canvas.drawBitmap(bmpFlip, r - half, t - half, null);
        if (bmpRotate != null) canvas.drawBitmap(bmpRotate, l - half, b - half, null);
        if (bmpScale != null)  canvas.drawBitmap(bmpScale, r - half, b - half, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false declines the gesture, so the parent can offer it to other views.
        if (isLocked) return false;

        // Fed before the switch so the detector sees the whole event stream, including the down
        // events the handle checks consume.
        gestureDetector.onTouchEvent(e);

        float x = e.getX();
        float y = e.getY();
        // Handles sit on the content corners, handleSize in from each view edge. With handleSize
        // 28, the delete hit box spans x and y from 14 to 42, and the flip box spans x from
        // width-42 to width-14.
        float midHandle = handleSize;
        float right = getWidth() - midHandle;
        float half = midHandle / 2f;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointers = 1;
                // Raw screen coordinates are used because view-local ones shift as setX moves the
                // view under the finger.
                lastTouch.set(e.getRawX(), e.getRawY());

                if (isSelected) {
                    // Top-left handle deletes, top-right handle flips
                    if (x >= midHandle - half && x <= midHandle + half &&
                            y >= midHandle - half && y <= midHandle + half) {
                        if (listener != null) listener.onStickerDeleted(this);
                        return true;
                    }
                    if (x >= right - half && x <= right + half &&
                            y >= midHandle - half && y <= midHandle + half) {
                        flipHorizontal();
                        return true;
                    }
                }
                // Consuming ACTION_DOWN is what lets this view receive the rest of the gesture.
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                activePointers = e.getPointerCount();
                // Baselines are taken only when exactly two fingers are down. A third finger keeps
                // the existing ones.
                if (activePointers == 2) {
                    lastDistance = spacing(e);
                    lastAngle = angle(e);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (activePointers == 1) {
                    // After a pinch the finger that stays anchors the drag on its first move.
                    if (Float.isNaN(lastTouch.x)) lastTouch.set(e.getRawX(), e.getRawY());
                    float dx = e.getRawX() - lastTouch.x;
                    float dy = e.getRawY() - lastTouch.y;
                    setX(getX() + dx);
                    setY(getY() + dy);
                    lastTouch.set(e.getRawX(), e.getRawY());
                } else if (activePointers >= 2 && e.getPointerCount() >= 2) {
                    float newDist = spacing(e);
                    float newAng = angle(e);

                    // Example: a 300 by 300 view at x 50 whose finger spacing grows from 100 to
                    // 120 gets scale 1.2. It becomes 360 by 360 and moves to x 20, keeping its
                    // centre at 200. Each side is held at 100 px or more.
                    float scale = lastDistance > 0 ? (newDist / lastDistance) : 1f;
                    float newW = Math.max(100, getWidth() * scale);
                    float newH = Math.max(100, getHeight() * scale);

                    float cx = getX() + getWidth() / 2f;
                    float cy = getY() + getHeight() / 2f;

                    // The new layout params replace the size applyPercent set, while the stored
                    // percentages stay as they were.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) newW, (int) newH);
                    setLayoutParams(lp);
                    setX(cx - newW / 2f);
                    setY(cy - newH / 2f);

                    // The view turns by as much as the line between the two fingers turned since
                    // the last move.
                    float angDiff = newAng - lastAngle;
                    setRotation(getRotation() + angDiff);

                    lastDistance = newDist;
                    lastAngle = newAng;
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still counts the finger being lifted, hence the minus one. Going
                // from 2 fingers to 1 resumes dragging from a fresh anchor.
                activePointers = Math.max(0, e.getPointerCount() - 1);
                lastTouch.set(Float.NaN, Float.NaN);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointers = 0;
                return true;
        }
        return true;
    }

    /**
     * The distance between the first two pointers, in view coordinates.
     */
    private float spacing(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float angle(MotionEvent e) {
        double dx = e.getX(0) - e.getX(1);
        double dy = e.getY(0) - e.getY(1);
        // The view's own rotation is added, so the angle is measured on screen and not in view
        // coordinates that turn with the view.
        return (float) Math.toDegrees(Math.atan2(dy, dx)) + getRotation();
    }
}
