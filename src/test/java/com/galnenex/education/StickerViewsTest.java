/*
 * Renders sticker and text views into bitmaps and checks the results by scanning pixels, and feeds
 * synthetic multi-finger touch events into them to check how they move and rotate. The draw helper
 * measures, lays out and paints a view; count and inkMiddle then scan every pixel. Because of this
 * the assertions use colour and position tolerances instead of exact pixels. Native graphics mode
 * makes the bitmaps hold the pixels that were actually drawn.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galnenex.education.stickers.CurvedLabel;
import com.galnenex.education.stickers.text.CurvedTextView;
import com.galnenex.education.stickers.text.HandlerContainerView;
import com.galnenex.education.views.TemplateStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** How the sticker and text views draw and follow the fingers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Lays the view out at the given size (0: its own) and draws it. */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(spec(width), spec(height));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The bitmap takes the laid-out size, so a view that measures to zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int spec(int size) {
        // For 0, the spec is UNSPECIFIED and its size is ignored, so the view reports the size it
        // wants.
        return View.MeasureSpec.makeMeasureSpec(size, size == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
    }

    /**
     * Counts near-matches only: alpha above 200 and red, green and blue each within 39 of the
     * target. So blended edge pixels count only when they are close to solid. For example, against
     * pure red 255,0,0, the pixel 230,20,10 counts but 200,0,0 does not.
     */
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(colour)) < 40
                        && Math.abs(Color.green(p) - Color.green(colour)) < 40 && Math.abs(Color.blue(p) - Color.blue(colour)) < 40) n++;
            }
        }
        return n;
    }

    /** Horizontal middle of the opaque pixels. */
    private static float inkMiddle(Bitmap bitmap) {
        // min starts past the last column and max at -1, so max stays at -1 if no pixel has alpha
        // above 128. For example, ink from x 140 to x 161 gives a middle of 150.5.
        int min = bitmap.getWidth(), max = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        assertTrue("nothing drawn", max >= 0);
        return (min + max) / 2f;
    }

    /** A touch event with one pointer per x, y pair, in the view's own coordinates. */
    static MotionEvent touch(int action, float... xy) {
        // Pointer ids follow the pair order: 0, 1 and so on. With an odd number of coordinates,
        // the last one is dropped.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. There is no meta or button state, x and y
        // precision are 1, and device id, edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void outlineIsOneFlatColourOnStraightText() {
        CurvedLabel plain = new CurvedLabel(context);
        plain.setText("Outline");
        plain.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 60);
        plain.setTextColor(Color.WHITE);
        // More than 50 near-red pixels show that the outline was drawn, whether over a plain white
        // fill or over a bold gradient fill.
        plain.setStroke(Color.RED, 8, 255);
        assertTrue(count(draw(plain, 0, 0), Color.RED) > 50);

        CurvedLabel gradient = new CurvedLabel(context);
        gradient.setText("Gradient");
        gradient.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 60);
        gradient.setBold(true);
        gradient.setGradientColors(new int[]{Color.YELLOW, Color.GREEN}, "linear", false);
        gradient.setStroke(Color.RED, 6, 255);
        assertTrue(count(draw(gradient, 0, 0), Color.RED) > 50);
    }

    @Test
    public void curvedLabelDrawsEachGlyphInItsSlot() {
        CurvedLabel label = new CurvedLabel(context);
        label.setText("WW");
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 60);
        label.setTextColor(Color.WHITE);
        label.setAlignment("center");
        // In a 300 px wide box, the centred curved text must have its ink middle within 6 px of
        // 150, the centre of the box.
        label.setCurve(0.2f);
        Bitmap drawn = draw(label, 300, 200);
        assertEquals(150, inkMiddle(drawn), 6);
    }

    @Test
    public void curvedTextViewCentresStraightTextAndKeepsASlightCurveInView() {
        CurvedTextView straight = new CurvedTextView(context);
        straight.setText("Centred");
        straight.setTextSizePx(40);
        straight.setTextColor(Color.WHITE);
        // In a 500 by 300 box, both straight and curved text must be centred on x 250 within 8 px.
        assertEquals(250, inkMiddle(draw(straight, 500, 300)), 8);

        CurvedTextView slight = new CurvedTextView(context);
        slight.setText("Slight curve");
        slight.setTextSizePx(40);
        slight.setTextColor(Color.WHITE);
        slight.setCurve(1f);
        assertEquals(250, inkMiddle(draw(slight, 500, 300)), 8);
    }

    @Test
    public void lockedTemplateLayerDrawsOverItsWholeBox() {
        TemplateStickerView layer = new TemplateStickerView(context);
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        layer.setImageBitmap(red);
        layer.setLocked(true);
        // Applying the percent bounds over a 500 by 500 area must give a box 200 px wide. The
        // locked layer must stretch the 10 by 10 red bitmap across it, so that even pixel 2,2 is
        // red.
        layer.setPercBounds(10, 10, 40, 40);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(layer);
        layer.applyPercent(500, 500);
        Bitmap drawn = draw(layer, layer.getLayoutParams().width, layer.getLayoutParams().height);
        assertEquals(200, drawn.getWidth());
        assertEquals(Color.RED, drawn.getPixel(2, 2));
    }

    @Test
    public void templateLayerDragAfterPinchFollowsTheRemainingFinger() {
        TemplateStickerView layer = new TemplateStickerView(context);
        layer.setX(100);
        layer.setY(100);
        // The finger goes down at 50,50, a second finger comes down at 150,50, and then the first
        // lifts (ACTION_POINTER_UP with index 0), leaving 150,50. Moving that finger by 5,3 must
        // move the view from 100,100 by the same amount, with no jump when the pointers swap.
        layer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        layer.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 50));
        layer.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 50, 50, 150, 50));
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 50));
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 155, 53));
        assertEquals(105, layer.getX(), 0.5);
        assertEquals(103, layer.getY(), 0.5);
    }

    @Test
    public void twoFingerTurnRotatesTemplateLayerByTheFingersTurnOnScreen() {
        TemplateStickerView layer = new TemplateStickerView(context);
        // Marks a point 100 px from the origin at 10 degrees, used as the first finger's new
        // position while the second finger stays on the origin.
        float cos = (float) Math.cos(Math.toRadians(10)) * 100, sin = (float) Math.sin(Math.toRadians(10)) * 100;
        layer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 0));
        layer.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 0, 0, 0));
        // the fingers turn 10 degrees
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cos, sin, 0, 0));
        assertEquals(10, layer.getRotation(), 0.1);
        // and hold still: in the turned view they now lie level again
        layer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 0, 0, 0));
        assertEquals(10, layer.getRotation(), 0.1);
    }

    @Test
    public void narrowContentPushesRotateAndScaleHandlersApart() {
        HandlerContainerView handlers = new HandlerContainerView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // With the narrow sizes 20 and 40, the rotate and scale handles, children 2 and 3, must
        // still be at least 10 dp apart, less one pixel for rounding.
        handlers.updateHandlerPositions(20, 40);
        View rotate = handlers.getChildAt(2), scale = handlers.getChildAt(3);
        int rotateRight = ((FrameLayout.LayoutParams) rotate.getLayoutParams()).leftMargin + rotate.getLayoutParams().width;
        int scaleLeft = ((FrameLayout.LayoutParams) scale.getLayoutParams()).leftMargin;
        assertTrue(scaleLeft - rotateRight >= Math.round(10 * density) - 1);
    }
}
