/*
 * Places four round handler buttons over a sticker and turns their input into calls on one
 * OnHandlerTouchListener: clicks for delete and flip, start, move and end drags for rotate and
 * scale. updateHandlerPositions and syncWithSticker put rotate and scale in a row under the
 * content by layout margins, syncWithSticker also sizing and moving this container to follow a
 * sticker view. syncWithStickerAndContentRotation instead uses translations to place all four at
 * the corners of rotated, scaled content. dispatchTouchEvent claims a gesture only when it starts
 * on or near a visible handler, so other touches reach the views beneath.
 */
package com.galnenex.education.stickers.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnenex.education.R;

/**
 * Transparent container holding the delete, flip, rotate and scale handlers of a sticker.
 */
public class HandlerContainerView extends FrameLayout {

    /**
     * Assigned once in init and added as children in the order delete, flip, rotate, scale.
     */
    private ImageView deleteHandler;
    private ImageView flipHandler;
    private ImageView rotateHandler;
    private ImageView scaleHandler;
    /**
     * Null until setOnHandlerTouchListener is called; while null, clicks do nothing and drag
     * touches are not consumed.
     */
    private OnHandlerTouchListener listener;
    /**
     * True from an ACTION_DOWN that hit a handler until that gesture's UP or CANCEL.
     */
    private boolean isHandlingTouch = false;

    public HandlerContainerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The container itself is not clickable or focusable, so it never consumes touches on its
        // own; only its handler children can.
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        setFocusable(false);
        // Clipping is off so handlers placed outside this container's bounds, by negative margins
        // or by translation, stay visible.
        setClipChildren(false);
        setClipToPadding(false);

        deleteHandler = createHandler(R.drawable.ic_bin);
        flipHandler = createHandler(R.drawable.ic_control_flip);
        rotateHandler = createHandler(R.drawable.sticker_rotatewith_border);
        scaleHandler = createHandler(R.drawable.scale_icon_with_border);

        addView(deleteHandler);
        addView(flipHandler);
        addView(rotateHandler);
        addView(scaleHandler);

        setupTouchListeners();
    }

    /** Creates a round, bordered handler button with the given icon. */
    private ImageView createHandler(int resourceId) {
        ImageView handler = new ImageView(getContext());
        // 38 dp square; every placement method below assumes this same 38 dp handler size, so they
        // must change together.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(38), dpToPx(38));
        handler.setLayoutParams(params);
        handler.setImageResource(resourceId);
        handler.setClickable(true);
        handler.setFocusable(true);
        handler.setScaleType(ImageView.ScaleType.FIT_CENTER);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        // Border width is 1.5 dp rounded to whole pixels; e.g. density 3 gives 4.5, which rounds
        // to 5.
        background.setStroke(Math.round(dpToPx(1.5f)), Color.parseColor("#80000000"));
        handler.setBackground(background);
        // 8 dp padding on each side leaves a 22 dp square for the icon inside the 38 dp circle.
        handler.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Raises each handler above siblings with a lower Z.
        handler.setTranslationZ(10f);

        return handler;
    }

    /**
     * Delete and flip react to clicks; rotate and scale forward their drag events to the listener.
     */
    private void setupTouchListeners() {
        // The listener field is read at click time, so a listener set after init still receives
        // clicks.
        deleteHandler.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick();
            }
        });

        flipHandler.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFlipClick();
            }
        });

        rotateHandler.setOnTouchListener((v, event) -> {
            // Returning false without a listener lets the touch go on to the view's normal
            // handling.
            if (listener == null) return false;
            switch (event.getAction()) {
                // Consuming ACTION_DOWN is required; otherwise the framework stops sending this
                // gesture's MOVE and UP events to the handler.
                case MotionEvent.ACTION_DOWN:
                    listener.onRotateStart(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    listener.onRotateMove(event);
                    return true;
                // UP and CANCEL both end the drag, so onRotateEnd also fires when a parent takes
                // over the gesture.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onRotateEnd(event);
                    return true;
            }
            // getAction keeps the pointer index bits, so secondary-pointer events and any other
            // actions end up here unhandled.
            return false;
        });

        // Same protocol as the rotate handler, sent to the scale callbacks.
        scaleHandler.setOnTouchListener((v, event) -> {
            if (listener == null) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onScaleStart(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    listener.onScaleMove(event);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onScaleEnd(event);
                    return true;
            }
            return false;
        });
    }

    /**
     * Places the rotate and scale handlers below the content. When the content is too narrow for
     * both handlers plus the minimum gap, the rotate handler is shifted left and the scale handler
     * right; the returned value is the rotate handler's (non-positive) horizontal offset.
     */
    public int updateHandlerPositions(int contentWidth, int contentHeight) {
        int handlerSizePx = dpToPx(38);
        int spacingPx = dpToPx(5);
        int minGapPx = dpToPx(10);

        int totalHandlerWidth = handlerSizePx * 2;
        int idealGap = contentWidth - totalHandlerWidth;

        int compensationX = 0;
        // Example at density 2: handlers 76 px, minimum gap 20 px; content 120 px wide gives
        // idealGap −32, deficit 52 and compensationX −26, so rotate sits at −26 and scale at 44 +
        // 26 = 70, leaving exactly 20 px between them.
        if (idealGap < minGapPx) {
            compensationX = -((minGapPx - idealGap) / 2);
        }

        // Both handlers sit one spacing below the content's bottom edge.
        int bottomRowY = contentHeight + spacingPx;

        FrameLayout.LayoutParams rotateParams = (FrameLayout.LayoutParams) rotateHandler.getLayoutParams();
        rotateParams.leftMargin = compensationX;
        rotateParams.topMargin = bottomRowY;
        rotateHandler.setLayoutParams(rotateParams);

        FrameLayout.LayoutParams scaleParams = (FrameLayout.LayoutParams) scaleHandler.getLayoutParams();
        // The scale handler moves right by as much as the rotate handler moves left, so the gap
        // between them opens to the minimum.
        scaleParams.leftMargin = (contentWidth - handlerSizePx) - compensationX;
        scaleParams.topMargin = bottomRowY;
        scaleHandler.setLayoutParams(scaleParams);

        // Rotations are cleared so the icons stay upright whatever was set on them earlier.
        rotateHandler.setRotation(0f);
        scaleHandler.setRotation(0f);
        deleteHandler.setRotation(0f);
        flipHandler.setRotation(0f);

        return compensationX;
    }

    /**
     * Sizes and moves this container to cover a sticker view plus one row of rotate and scale
     * handlers below it, widening it evenly when the sticker is too narrow for both handlers and
     * the minimum gap. It reads the sticker's laid-out size, so it gives a meaningful result only
     * after the sticker has been laid out.
     */
    public void syncWithSticker(View sticker) {
        if (sticker == null) return;

        int handlerSizePx = dpToPx(38);
        int spacingPx = dpToPx(5);
        int minGapPx = dpToPx(10);

        int stickerWidth = sticker.getWidth();
        int stickerHeight = sticker.getHeight();

        int totalHandlerWidth = handlerSizePx * 2;
        int idealGap = stickerWidth - totalHandlerWidth;

        int compensationX = 0;
        int adjustedStickerWidth = stickerWidth;

        // Here the container grows by the deficit and shifts left by half of it, so the handlers
        // keep margins 0 and width − size. Example at density 2, sticker 120×100: halfDeficit 26,
        // container 172 wide, scale at 96, which is 20 px past rotate's right edge at 76.
        if (idealGap < minGapPx) {
            int halfDeficit = (minGapPx - idealGap) / 2;
            compensationX = -halfDeficit;
            adjustedStickerWidth = stickerWidth + (halfDeficit * 2);
        }

        int containerWidth = adjustedStickerWidth;
        // Height covers the sticker, the spacing and one handler row; e.g. 100 + 10 + 76 = 186 at
        // density 2.
        int containerHeight = stickerHeight + handlerSizePx + spacingPx;

        int rotateLeft = 0;
        int scaleLeft = adjustedStickerWidth - handlerSizePx;
        int handlerTopY = stickerHeight + spacingPx;

        FrameLayout.LayoutParams rotateParams =
                (FrameLayout.LayoutParams) rotateHandler.getLayoutParams();
        rotateParams.leftMargin = rotateLeft;
        rotateParams.topMargin = handlerTopY;
        rotateHandler.setLayoutParams(rotateParams);

        FrameLayout.LayoutParams scaleParams =
                (FrameLayout.LayoutParams) scaleHandler.getLayoutParams();
        scaleParams.leftMargin = scaleLeft;
        scaleParams.topMargin = handlerTopY;
        scaleHandler.setLayoutParams(scaleParams);

        ViewGroup.LayoutParams containerParams = getLayoutParams();
        // Without existing params, new ones are built to match the parent's type so the parent
        // receives its own LayoutParams subclass; with no parent the plain ViewGroup kind is used.
        if (containerParams == null) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof RelativeLayout) {
                containerParams = new RelativeLayout.LayoutParams(containerWidth, containerHeight);
            } else if (parent instanceof FrameLayout) {
                containerParams = new FrameLayout.LayoutParams(containerWidth, containerHeight);
            } else {
                containerParams = new ViewGroup.LayoutParams(containerWidth, containerHeight);
            }
        }

        containerParams.width = containerWidth;
        containerParams.height = containerHeight;
        setLayoutParams(containerParams);

        // Shifting left by the half deficit centers the widened container horizontally on the
        // sticker.
        setX(sticker.getX() + compensationX);
        setY(sticker.getY());

        // The container follows the sticker's position and scale but never its rotation, so the
        // handler row stays horizontal.
        setRotation(0f);
        setScaleX(sticker.getScaleX());
        setScaleY(sticker.getScaleY());

        rotateHandler.setRotation(0f);
        scaleHandler.setRotation(0f);
        deleteHandler.setRotation(0f);
        flipHandler.setRotation(0f);
    }

    /**
     * Places the handlers on the corners of the scaled and rotated content around the holder center.
     */
    public void syncWithStickerAndContentRotation(View holder, int contentWidth, int contentHeight, float contentRotation, float holderCenterX, float holderCenterY, float contentScale) {
        if (holder == null) {
            return;
        }

        // The handler size repeats createHandler's 38 dp; the 16 dp padding is not scaled with the
        // content, so handlers always sit that far outside the content's corners.
        final int HANDLER_SIZE_PX = dpToPx(38);
        final float PADDING_DP = 16f;
        final float paddingPx = dpToPx(PADDING_DP);

        // Example at density 2, content 100×60 at scale 2: halfScaledW = 100 + 32 = 132 and
        // halfScaledH = 60 + 32 = 92.
        float halfScaledW = (contentWidth * contentScale / 2) + paddingPx;
        float halfScaledH = (contentHeight * contentScale / 2) + paddingPx;

        // Unrotated corner offsets from holder center
        float tlX = -halfScaledW;
        float tlY = -halfScaledH;
        float trX = halfScaledW;
        float trY = -halfScaledH;
        float blX = -halfScaledW;
        float blY = halfScaledH;
        float brX = halfScaledW;
        float brY = halfScaledH;

        // Standard 2D rotation; since screen y points down, a positive angle turns clockwise, as
        // View.setRotation does. At 90° the top-left offset (−132, −92) becomes (92, −132), so the
        // delete handler moves to the upper right.
        double rotRad = Math.toRadians(contentRotation);
        double cosRot = Math.cos(rotRad);
        double sinRot = Math.sin(rotRad);

        // Rotated corner offsets
        float rotatedTlX = (float) (tlX * cosRot - tlY * sinRot);
        float rotatedTlY = (float) (tlX * sinRot + tlY * cosRot);
        float rotatedTrX = (float) (trX * cosRot - trY * sinRot);
        float rotatedTrY = (float) (trX * sinRot + trY * cosRot);
        float rotatedBlX = (float) (blX * cosRot - blY * sinRot);
        float rotatedBlY = (float) (blX * sinRot + blY * cosRot);
        float rotatedBrX = (float) (brX * cosRot - brY * sinRot);
        float rotatedBrY = (float) (brX * sinRot + brY * cosRot);

        // Handler absolute positions (holderCenterX/Y are parent coordinates)
        float deleteX = holderCenterX + rotatedTlX;
        float deleteY = holderCenterY + rotatedTlY;
        float flipX = holderCenterX + rotatedTrX;
        float flipY = holderCenterY + rotatedTrY;
        float rotateX = holderCenterX + rotatedBlX;
        float rotateY = holderCenterY + rotatedBlY;
        float scaleX = holderCenterX + rotatedBrX;
        float scaleY = holderCenterY + rotatedBrY;

        // Set handler translations (centered on corner)
        deleteHandler.setTranslationX(deleteX - HANDLER_SIZE_PX / 2f);
        deleteHandler.setTranslationY(deleteY - HANDLER_SIZE_PX / 2f);

        flipHandler.setTranslationX(flipX - HANDLER_SIZE_PX / 2f);
        flipHandler.setTranslationY(flipY - HANDLER_SIZE_PX / 2f);

        rotateHandler.setTranslationX(rotateX - HANDLER_SIZE_PX / 2f);
        rotateHandler.setTranslationY(rotateY - HANDLER_SIZE_PX / 2f);

        scaleHandler.setTranslationX(scaleX - HANDLER_SIZE_PX / 2f);
        scaleHandler.setTranslationY(scaleY - HANDLER_SIZE_PX / 2f);

        // Reset handler rotations (keep them stable and straight)
        deleteHandler.setRotation(0f);
        flipHandler.setRotation(0f);
        rotateHandler.setRotation(0f);
        scaleHandler.setRotation(0f);
    }

    public void setOnHandlerTouchListener(OnHandlerTouchListener listener) {
        this.listener = listener;
    }

    public void setHandlersVisible(boolean visible) {
        // GONE rather than INVISIBLE; isTouchingHandler also skips any handler that is not
        // VISIBLE, so hidden handlers never claim a gesture.
        int visibility = visible ? VISIBLE : GONE;
        deleteHandler.setVisibility(visibility);
        flipHandler.setVisibility(visibility);
        rotateHandler.setVisibility(visibility);
        scaleHandler.setVisibility(visibility);
    }

    /**
     * Handles only touches that start on a handler; all other touches are left to the views below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index, so multi-touch events compare correctly
        // against the constants.
        int action = event.getActionMasked();

        // A gesture is taken over only if it starts on a handler
        if (action == MotionEvent.ACTION_DOWN) {
            if (isTouchingHandler(deleteHandler, event) ||
                    isTouchingHandler(flipHandler, event) ||
                    isTouchingHandler(rotateHandler, event) ||
                    isTouchingHandler(scaleHandler, event)) {
                isHandlingTouch = true;
                return super.dispatchTouchEvent(event);
            } else {
                isHandlingTouch = false;
                // Returning false for the DOWN lets the parent offer this gesture to other views,
                // and this container receives none of its later events.
                return false;
            }
        }

        // Follow-up events of a gesture that started on a handler
        if (isHandlingTouch) {
            // Later events of a claimed gesture, secondary-pointer ones included, go through
            // normal child dispatch to the handler.
            boolean result = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isHandlingTouch = false;
            }
            return result;
        }

        // A gesture that began off the handlers is never claimed partway through.
        return false;
    }

    private boolean isTouchingHandler(View handler, MotionEvent event) {
        // Invisible or gone handlers never match.
        if (handler == null || handler.getVisibility() != View.VISIBLE) return false;

        // The event's coordinates are relative to this container, and handler.getX/getY include
        // translation, so the test covers both margin and translation placement; the tolerance is
        // in raw pixels, not scaled by density.
        float x = event.getX();
        float y = event.getY();
        float handlerX = handler.getX();
        float handlerY = handler.getY();
        float handlerW = handler.getWidth();
        float handlerH = handler.getHeight();

        // Hit test with a 15px tolerance around the handler bounds
        return x >= handlerX - 15 && x <= handlerX + handlerW + 15 &&
                y >= handlerY - 15 && y <= handlerY + handlerH + 15;
    }

    /** Converts dp to whole pixels, rounded. */
    private int dpToPx(int dp) {
        // Uses the system display density rather than this view's context resources; e.g. 38 dp at
        // density 2.625 is 99.75, which rounds to 100.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** Converts dp to pixels without rounding. */
    private float dpToPx(float dp) {
        // Used where a fraction matters, such as the 1.5 dp border and the 16 dp corner padding;
        // integer arguments resolve to the rounding overload.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Two click callbacks, plus for rotate and scale a start on ACTION_DOWN, moves and one end on
     * UP or CANCEL; each MotionEvent arrives in the touched handler's own coordinates.
     */
    public interface OnHandlerTouchListener {
        void onDeleteClick();
        void onFlipClick();
        void onRotateStart(MotionEvent event);
        void onRotateMove(MotionEvent event);
        void onRotateEnd(MotionEvent event);
        void onScaleStart(MotionEvent event);
        void onScaleMove(MotionEvent event);
        void onScaleEnd(MotionEvent event);
    }
}
