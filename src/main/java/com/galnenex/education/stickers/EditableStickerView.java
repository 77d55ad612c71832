/*
 * Shows one editable sticker, either an image in an ImageView or text in a CurvedLabel, inside a
 * wrapper FrameLayout that is inset by a fixed margin so the outer frame has room around it.
 * Touches that start on the wrapper drag the sticker, a ScaleGestureDetector pinches it, and a
 * HandlerContainerView supplies rotate, scale, flip and delete handles. That container is moved
 * out of this view into a holder found in the window and is realigned by syncHandlerContainer
 * after layouts and gesture steps. Rotation, tilt and flips are kept in fields and pushed to the
 * wrapper by applyTransformations, which also sets the frame's layout params to the transformed
 * bounds. State loads from an ElementInfo or TextInfo, is written back by getComponentInfo and
 * getTextInfo, and is snapshotted by StickerState for reset, while an eraser mode edits a copy of
 * the image bitmap.
 */
package com.galnenex.education.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.galnenex.education.R;
import com.galnenex.education.model.AnimationType;
import com.galnenex.education.stickers.text.HandlerContainerView;
import com.galnenex.education.util.ColorFilterGenerator;
import com.galnenex.education.util.StorageUtils;

import java.io.File;

/**
 * The public X and Y of this frame refer to the wrapper's corner: setX, setY, getX and getY shift
 * by handleSize plus contentPadding, while setRawPosition, getRawX and getRawY use the frame's own
 * position.
 */
public class EditableStickerView extends FrameLayout {

    private static final String TAG = "EditableStickerView";

    // Throttle timers (ms) to limit excessive updates during gestures
    private static final long ROTATE_THROTTLE_MS = 16L; // ~60fps
    /**
     * Both throttles compare wall-clock milliseconds, so at most one handle resync or gesture
     * rescale runs per 16 ms; the step that ends a rotate or scale gesture is never throttled.
     */
    private static final long SCALE_THROTTLE_MS = 16L;  // ~60fps

    private boolean isAnimationLocked = false;

    // UI Elements
    private FrameLayout contentParentView; // Wrapper for the content and padding
    private ImageView contentImageView;
    private CurvedLabel curvedLabel; // Custom view for curved text

    // Constants for handler types
    public static final int HANDLER_CLOSE = 0;
    public static final int HANDLER_ROTATE = 1;
    public static final int HANDLER_FLIP = 2;
    public static final int HANDLER_SCALE = 3;
    public static final int HANDLER_COPY = 4;
    public static final int HANDLER_LOCK = 5;
    public static final int HANDLER_RESET = 6;


    // State
    private boolean isText = false;
    /**
     * Stroke colour of the 3-pixel border that updateVisuals draws around the wrapper while
     * editing handles are shown.
     */
    private int outlineBorderColor = Color.parseColor("#A52A2A");
    /**
     * Both sizes are converted once in init from 30dp and 12dp to whole pixels; their sum is the
     * margin on every side of the wrapper and the offset used by the X and Y overrides. At density
     * 2 the margin is 60 plus 24, so 84 pixels.
     */
    private int handleSize;
    private int contentPadding; // Padding around the content
    /**
     * When false, updateVisuals hides the handler container and drops the border and the wrapper
     * padding.
     */
    private boolean showEditingHandlers = true;
    /**
     * Created in setupHandles but not kept as a child of this frame; bringHandlersToFront adds it
     * to the holder view and onDetachedFromWindow removes it again.
     */
    private HandlerContainerView vwHandler;


    private StickerEventListener eventListener;

    // 3D Rotation and Flip State
    private float sldXValue = 0.0f; // X-axis rotation (3D tilt)
    private float sldYValue = 0.0f; // Y-axis rotation (3D tilt)
    private float sldZValue = 0.0f; // Z-axis rotation (2D rotation)
    private boolean isFlippedHorizontal = false;
    private boolean isFlippedVertical = false;

    /**
     * While true, dispatchTouchEvent and the touch listener refuse all events, each handle
     * callback does nothing, and updateVisuals keeps the handles hidden.
     */
    private boolean isLocked = false;
    /**
     * Returned by the isFocused override in place of Android input focus; only setFocusedSticker
     * changes it, and reset calls that.
     */
    private boolean isFocusedSticker = false;

    private AnimationType currentAnimationType = AnimationType.NONE;


    // Touch tracking
    private float lastX, lastY;
    /**
     * Model for image stickers; set by setComponentInfo and updated in place by getComponentInfo
     * and by several setters such as setColorFilter, setHueProg and setLocked.
     */
    private ElementInfo elementInfo;
    /**
     * Model last passed to setTextInfo; updateContentMargins takes its stored width and height as
     * the wrapper size when both are positive.
     */
    private TextInfo textInfo;

    private float initialScale = 1.0f;
    private float initialRotation = 0f;
    /**
     * initialDist and initialAngle are the distance and angle from the sticker's screen centre to
     * the handle touch at the start of a handle gesture; move events are measured against them.
     */
    private float initialDist = 0f;
    private float initialAngle = 0f;
    /**
     * Baselines for resizing: applyScale multiplies initialFontSize, or the initial content width
     * and height, by the gesture factor, and only the final non-gesture step writes the result
     * back as the new baseline.
     */
    private float initialFontSize = 0f;
    private int initialContentWidth = 0;
    private int initialContentHeight = 0;

    // Throttle timestamps
    private long lastScaleUpdateTime = 0L;
    private long lastRotateUpdateTime = 0L;

    private OnLoadingFinishedListener loadingFinishedListener;

    public void setOnLoadingFinishedListener(OnLoadingFinishedListener listener) {
        this.loadingFinishedListener = listener;
    }

    /**
     * Called synchronously at the end of setComponentInfo and, for Glide-backed sources, again
     * from the load callbacks, so a listener can be told more than once for one call; setTextInfo
     * calls it two frames after it returns.
     */
    private void notifyLoadingFinished() {
        if (loadingFinishedListener != null) {
            loadingFinishedListener.onFinished();
        }
    }

    // Input handling
    private ScaleGestureDetector scaleGestureDetector;

    // Eraser variables
    private Paint erasePaint;
    private Path erasePath;
    private Bitmap originalBitmap;  // Store the ORIGINAL bitmap (pristine)
    private Bitmap workingBitmap;   // Display bitmap
    private Bitmap sourceBitmap; // Store the original/source image specifically for reference
    /**
     * Draws into workingBitmap; setupErase rebuilds it on every ACTION_DOWN in eraser mode.
     */
    private Canvas eraseCanvas;
    private Bitmap eraserBitmap;
    private Canvas eraserCanvas;
    private View eraserBorder;
    /**
     * While true, the touch listener sends every event to handleEraser and no drag or pinch
     * happens.
     */
    private boolean isEraserEnabled = false;

    // Eraser improvements
    private boolean isRestoreMode = false;
    private Paint restorePaint;
    /**
     * Last touch point in bitmap coordinates, used as the control point of the next quadratic
     * segment.
     */
    private float touchX, touchY;
    private Canvas overlayCanvas;
    /**
     * Same size as workingBitmap; holds only the eraser ring and is composited over the working
     * bitmap while a stroke is in progress.
     */
    private Bitmap overlayBitmap;
    private Paint circlePaint;
    /**
     * Stroke width in bitmap pixels; plusEraserSize and minusEraserSize keep their steps between
     * 10 and 200.
     */
    private float eraserSize = 30f;

    /**
     * Solid background colour, where 0 means none; a pattern or gradient background resets it to
     * 0.
     */
    private int bgColor = 0;
    /**
     * Background opacity as a percentage from 0 to 100, scaled to 0..255 wherever it is applied.
     */
    private int bgAlpha = 100;

    // Timeline animation delay (ms)
    private int animationDelayMs = 0;

    /**
     * A value of 1 means no hue filter; applyCurrentColorFilter only adjusts hue for other values,
     * and only when no tint colour is set.
     */
    private int hueProg = 1;
    private int originalHueProg = 1; // Hue value captured at init
    /**
     * Text opacity as a percentage from 0 to 100.
     */
    private int tAlpha = 100;
    private String fontName = "";

    /**
     * Nonzero means the image is tinted with SRC_IN; a tint and a hue shift exclude each other,
     * since setColorFilter resets the hue and setHueProg clears the tint.
     */
    private int imageTintColor = 0;
    private int textStrokeColor = Color.BLACK;
    /**
     * Outline alpha from 0 to 255, passed with colour and width to CurvedLabel.setStroke.
     */
    private int textStrokeOpacity = 255;
    private float textStrokeWidth = 0f;

    public boolean isMultiTouchEnabled = true;

    /**
     * Stored flags; copy carries six of them, all but enableReset, to the new sticker.
     */
    private boolean enableClose = true;
    private boolean enableRotate = true;
    private boolean enableFlip = true;
    private boolean enableScale = true;
    private boolean enableCopy = true;
    private boolean enableLock = true;
    private boolean enableReset = true;

    /**
     * Both constructors build the whole child tree in init, so the wrapper and handles exist
     * before any setter runs.
     */
    public EditableStickerView(Context context) {
        super(context);
        init(context);
    }

    public EditableStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public boolean isAnimationLocked() {
        return isAnimationLocked;
    }

    public void setAnimationLocked(boolean locked) {
        this.isAnimationLocked = locked;
    }

    public float getSldXValue() {
        return sldXValue;
    }

    public void setSldXValue(float xRotation) {
        this.sldXValue = xRotation;
    }

    public float getSldYValue() {
        return sldYValue;
    }

    public void setSldYValue(float yRotation) {
        this.sldYValue = yRotation;
    }

    public float getSldZValue() {
        return sldZValue;
    }

    public void setSldZValue(float zRotation) {
        this.sldZValue = zRotation;
    }

    public boolean isFlippedHorizontal() {
        return isFlippedHorizontal;
    }

    public void setFlippedHorizontal(boolean flipped) {
        this.isFlippedHorizontal = flipped;
    }

    public boolean isFlippedVertical() {
        return isFlippedVertical;
    }

    public void setFlippedVertical(boolean flipped) {
        this.isFlippedVertical = flipped;
    }

    public int getImageTintColor() {
        return imageTintColor;
    }

    public void setImageTintColor(int color) {
        this.imageTintColor = color;
    }

    public AnimationType getAnimationType() {
        return currentAnimationType;
    }

    public void setAnimationType(AnimationType type) {
        this.currentAnimationType = type;
    }

    public float getLineSpacing() {
        if (isText && curvedLabel != null) {
            return curvedLabel.getLineSpacing();
        }
        return 0f;
    }

    /**
     * Toggles bold rather than setting it; the next three styling methods toggle italic, underline
     * and strikethrough the same way, and image stickers ignore all of them.
     */
    public void setBoldFont() {
        if (isText && curvedLabel != null) {
            boolean isBold = curvedLabel.isBold();
            curvedLabel.setBold(!isBold);
        }
    }

    public void setItalicFont() {
        if (isText && curvedLabel != null) {
            boolean isItalic = curvedLabel.isItalic();
            curvedLabel.setItalic(!isItalic);
        }
    }

    public void setUnderLineFont() {
        if (isText && curvedLabel != null) {
            boolean isUnderlined = curvedLabel.isUnderlined();
            curvedLabel.setUnderlined(!isUnderlined);
        }
    }

    public void setCenterLineFont() {
        if (isText && curvedLabel != null) {
            boolean isStrikethrough = curvedLabel.isStrikethrough();
            curvedLabel.setStrikethrough(!isStrikethrough);
        }
    }

    /**
     * Replaces the label text with a lower-cased copy; the earlier casing is not kept, so it
     * cannot be brought back later.
     */
    public void setLowerFont() {
        if (isText && curvedLabel != null) {
            String currentText = curvedLabel.getText().toString();
            if (!currentText.isEmpty()) {
                curvedLabel.setText(currentText.toLowerCase());
            }
        }
    }

    /**
     * Splits on single spaces and rebuilds each nonempty word as an upper-case first letter and a
     * lower-cased rest. Empty pieces from repeated spaces are dropped, so "hello  WORLD" becomes
     * "Hello World" with one space.
     */
    public void setFirstLetterCap() {
        if (isText && curvedLabel != null) {
            String currentText = curvedLabel.getText().toString();
            if (!currentText.isEmpty()) {
                StringBuilder result = new StringBuilder();
                String[] words = currentText.split(" ");
                for (String word : words) {
                    if (word.length() > 0) {
                        result.append(Character.toUpperCase(word.charAt(0)));
                        if (word.length() > 1) {
                            result.append(word.substring(1).toLowerCase());
                        }
                        result.append(" ");
                    }
                }
                curvedLabel.setText(result.toString().trim());
            }
        }
    }

    /**
     * Lower-cases the whole string and capitalises the first character of each space-separated
     * word, collapsing runs of spaces the same way: "a  b" gives "A B". getTextInfo compares text
     * against this to detect the capitalised-words form; null or empty input returns an empty
     * string.
     */
    private String getCapsSentences(String capString) {
        if (capString == null || capString.isEmpty()) {
            return "";
        }
        String[] words = capString.toLowerCase().split(" ");
        StringBuilder updatedStr = new StringBuilder();
        for (int i = 0; i < words.length; ++i) {
            String word = words[i];
            if (i > 0 && word.length() > 0) {
                updatedStr.append(" ");
            }
            if (word.length() > 0) {
                String first = word.substring(0, 1).toUpperCase();
                String end = word.substring(1);
                updatedStr.append(first + end);
            }
        }
        return updatedStr.toString();
    }

    public void setCapitalFont() {
        if (isText && curvedLabel != null) {
            String currentText = curvedLabel.getText().toString();
            if (!currentText.isEmpty()) {
                curvedLabel.setText(currentText.toUpperCase());
            }
        }
    }

    /**
     * Looks the font up through StorageUtils; a null result falls back to the bundled asset
     * font/Default.ttf, and any exception falls back to Typeface.DEFAULT. The name is stored
     * before loading, so getTextInfo reports it even when loading fails.
     */
    public void setTextFont(String fontName) {
        if (isText && curvedLabel != null) {
            this.fontName = fontName;
            try {
                Typeface font = StorageUtils.getFont(getContext(), fontName);
                if (font != null) {
                    curvedLabel.setCustomTypeface(font);
                } else {
                    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/Default.ttf");
                    curvedLabel.setCustomTypeface(tf);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    curvedLabel.setCustomTypeface(Typeface.DEFAULT);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * For image stickers the size is the image view's laid-out width in pixels, so this getter and
     * setTextSize work on width for images.
     */
    public float getTextSize() {
        if (isText && curvedLabel != null) {
            return curvedLabel.getTextSize();
        } else if (!isText && contentImageView != null) {
            return contentImageView.getWidth();
        }
        return 0f;
    }

    /**
     * Text size is in pixels and the margins are rebuilt on the next frame, after the label has
     * taken the new size. For images the size is a new width: the height follows the current
     * aspect ratio, wrapper and image both get the size, and widths of 50 or less are ignored.
     * Example: an image at 300 by 150 given 200 becomes 200 by 100.
     */
    public void setTextSize(float size) {
        if (isText && curvedLabel != null) {
            curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            post(() -> updateContentMargins());
        } else if (!isText && contentImageView != null) {
            int newWidth = (int) size;
            if (newWidth > 50) {
                float aspectRatio = (float) contentImageView.getWidth() / contentImageView.getHeight();
                int newHeight = (int) (newWidth / aspectRatio);
                FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) contentParentView.getLayoutParams();
                parentParams.width = newWidth;
                parentParams.height = newHeight;
                contentParentView.setLayoutParams(parentParams);
                FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
                imageParams.width = newWidth;
                imageParams.height = newHeight;
                contentImageView.setLayoutParams(imageParams);
                initialContentWidth = newWidth;
                initialContentHeight = newHeight;
                post(() -> syncHandlerContainer());
            }
        }
    }

    public float getZRotationValue() {
        return sldZValue;
    }

    public float getXRotationValue() {
        return sldXValue;
    }

    public float getYRotationValue() {
        return sldYValue;
    }

    public void setText(String text) {
        if (isText && curvedLabel != null) {
            curvedLabel.setText(text);
            post(() -> updateContentMargins());
        }
    }

    public void setBorderVisibility(boolean visibility) {
        setControlVisible(visibility);
    }

    /**
     * Stores whether editing handles show and redraws border, padding and handler visibility at
     * once.
     */
    public void setControlVisible(boolean visible) {
        this.showEditingHandlers = visible;
        updateVisuals();
    }

    public boolean getShowEditingHandlers() {
        return showEditingHandlers;
    }

    /**
     * A zero stroke colour becomes black when a positive width is set, so the outline is not drawn
     * in the fully transparent colour 0.
     */
    public void setTextOutLine(int size) {
        if (isText && curvedLabel != null) {
            this.textStrokeWidth = size;
            if (textStrokeColor == 0 && size > 0) {
                textStrokeColor = Color.BLACK;
            }
            curvedLabel.setStroke(textStrokeColor, textStrokeWidth, textStrokeOpacity);
        }
    }

    public void setTextOutlineColor(int color) {
        if (isText && curvedLabel != null) {
            this.textStrokeColor = color;
            curvedLabel.setStroke(textStrokeColor, textStrokeWidth, textStrokeOpacity);
        }
    }

    /**
     * Reads the alpha byte of the current shadow colour, 0 to 255; image stickers report 0.
     */
    public int getShadowOpacity() {
        if (isText && curvedLabel != null) {
            return Color.alpha(curvedLabel.getShadowColor());
        }
        return 0;
    }

    public int getBgAlpha() {
        return bgAlpha;
    }

    /**
     * Left and right alignment keep vertical centring; getTextInfo maps the horizontal part of the
     * gravity back to "left", "right" or "center".
     */
    public void setLeftAlignMent() {
        if (isText && curvedLabel != null) {
            curvedLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    public void setRightAlignMent() {
        if (isText && curvedLabel != null) {
            curvedLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    public void setCenterAlignMent() {
        if (isText && curvedLabel != null) {
            curvedLabel.setGravity(Gravity.CENTER);
        }
    }

    public int getTextAlpha() {
        return tAlpha;
    }

    public float getLetterSpacing() {
        if (isText && curvedLabel != null) {
            return curvedLabel.getLetterSpacing();
        }
        return 0f;
    }

    /**
     * Progress runs from 0 to 255 and sets the wrapper's alpha, not the image view's;
     * getComponentInfo multiplies both into STC_OPACITY. Example: 128 gives an alpha of about
     * 0.502.
     */
    public void setAlphaProg(int progress) {
        if (contentParentView != null) {
            float alpha = progress / 255.0f;
            contentParentView.setAlpha(alpha);
        }
    }

    /**
     * A nonzero tint resets hue progress to 1 in both the view and its ElementInfo, so the tint
     * alone is applied; colour 0 leaves the hue as it is and lets it show again.
     */
    public void setColorFilter(int color) {
        imageTintColor = color;
        if (color != 0) {
            hueProg = 1;
            if (elementInfo != null) {
                elementInfo.setSTC_HUE(1);
            }
        }
        applyCurrentColorFilter();
    }

    /**
     * Applies at most one filter, with the tint first. A hue progress other than 1 is multiplied
     * by 1.8 before ColorFilterGenerator.adjustHue, so 50 passes 90. With neither, the filter is
     * cleared; text stickers are skipped.
     */
    private void applyCurrentColorFilter() {
        if (isText || contentImageView == null) return;
        if (imageTintColor != 0) {
            contentImageView.setColorFilter(new PorterDuffColorFilter(imageTintColor, PorterDuff.Mode.SRC_IN));
        } else if (hueProg != 1) {
            float hueValue = hueProg * 1.8f;
            contentImageView.setColorFilter(ColorFilterGenerator.adjustHue(hueValue));
        } else {
            contentImageView.clearColorFilter();
        }
    }

    /**
     * Maps a 0..100 slider to a curve of -1..1 with 50 meaning straight: 75 gives (75 - 50) / 50 =
     * 0.5. The value is also written to elementInfo when one is attached.
     */
    public void setTextCurvature(int curvature) {
        if (curvedLabel != null) {
            float curveValue = (curvature - 50) / 50.0f;
            curvedLabel.setCurve(curveValue);
            if (elementInfo != null) {
                elementInfo.setCurve(curveValue);
            }
        }
    }

    /**
     * Inverse of setTextCurvature: a curve of -0.4 gives -0.4 * 50 + 50 = 30, cast to int. Image
     * stickers report the straight value 50.
     */
    public int getTextCurvature() {
        if (isText && curvedLabel != null) {
            return (int) (curvedLabel.getCurve() * 50f + 50f);
        }
        return 50;
    }

    /**
     * Builds the wrapper, the handles and the touch handling. The wrapper is inset by handleSize
     * plus contentPadding on every side, and neither it nor this frame clips children.
     */
    private void init(Context context) {
        handleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        contentPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        // init runs inside the constructor, before any parent has assigned params, so this
        // WRAP_CONTENT default gives updateBoundsPreview params to resize even before the sticker
        // is added to a parent.
        if (getLayoutParams() == null) {
            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        contentParentView = new FrameLayout(context);
        // Clipping is off so drawing that runs past the wrapper's bounds, such as the border or
        // transformed content, stays visible.
        contentParentView.setClipChildren(false);
        contentParentView.setClipToPadding(false);

        int totalOffset = handleSize + contentPadding;
        LayoutParams parentLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        parentLp.setMargins(totalOffset, totalOffset, totalOffset, totalOffset);
        contentParentView.setLayoutParams(parentLp);
        addView(contentParentView);

        setupHandles(context);

        setClipChildren(false);
        setClipToPadding(false);

        // Runs once the wrapper exists, since updateVisuals sets its background and padding.
        updateVisuals();

        // The detector sees every non-eraser event first; the drag code below checks isInProgress
        // so a pinch does not also move the sticker.
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        setOnTouchListener(new OnTouchListener() {

            private final float TOUCH_SLOP = 10f; // Distance in pixels to be considered a drag vs a click
            private boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Locked stickers ignore touches here as well as in dispatchTouchEvent.
                if (isLocked) return false;

                // Eraser mode takes every event, including multi-touch, and bypasses both dragging
                // and the pinch detector.
                if (isEraserEnabled) {
                    handleEraser(event);
                    return true;
                }

                scaleGestureDetector.onTouchEvent(event);

                // Masking drops the pointer index, so a secondary finger's lift matches
                // ACTION_POINTER_UP.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because moving the sticker shifts its
                        // own coordinate system; deltas measured in view coordinates would feed
                        // back into the translation.
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        isDragging = false;

                        // Visual feedback
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(100).start();

                        // Notify tap/start
                        if (eventListener != null) {
                            eventListener.onTap(EditableStickerView.this);
                            eventListener.onMoveStart(EditableStickerView.this);
                        }
                        // The tag is cleared at the start of each drag, rotate and scale gesture.
                        setTag(null);
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // The finger that stays anchors the drag on its next move.
                        lastX = Float.NaN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!scaleGestureDetector.isInProgress()) {
                            // After a pointer lift lastX is NaN; the first move re-anchors on the
                            // remaining finger so the drag does not jump by the distance between
                            // the two fingers.
                            if (Float.isNaN(lastX)) {
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                            }
                            float dx = event.getRawX() - lastX;
                            float dy = event.getRawY() - lastY;

                            // lastX and lastY stay at the down point until the drag starts, so the
                            // slop is measured from the down point, not per event. Example: moves
                            // of 6 and then 12 pixels from the down point start the drag on the
                            // second, and the sticker jumps by that 12 pixels.
                            if (!isDragging && (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP)) {
                                isDragging = true;
                            }

                            if (isDragging) {
                                // The drag moves the frame by translation, leaving its left and
                                // top layout position unchanged, and the handles are resynced on
                                // every move rather than throttled.
                                setTranslationX(getTranslationX() + dx);
                                setTranslationY(getTranslationY() + dy);
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                syncHandlerContainer();

                                if (eventListener != null) {
                                    eventListener.onMoveChange(EditableStickerView.this);
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // No break: ACTION_UP falls through so it shares the scale-back animation
                        // and onMoveEnd with ACTION_CANCEL.
                        v.performClick(); // Standard accessibility
                    case MotionEvent.ACTION_CANCEL:
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();

                        if (eventListener != null) {
                            eventListener.onMoveEnd(EditableStickerView.this);
                        }
                        isDragging = false;
                        break;
                }
                // Every event is consumed, including taps that never start a drag.
                return true;
            }
        });

        originalHueProg = hueProg;
    }

    /**
     * Rejects a new gesture whose down point lies outside the wrapper's layout rectangle, in this
     * frame's coordinates, so taps in the empty margin reach views below. The rectangle is the
     * untransformed layout box, so wrapper rotation or scale does not change it; later events of
     * an accepted gesture pass without the check.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        
        // First check if the touch is actually on our content
        if (contentParentView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = ev.getX();
            float touchY = ev.getY();
            
            // Check if touch is within content bounds
            int left = contentParentView.getLeft();
            int top = contentParentView.getTop();
            int right = contentParentView.getRight();
            int bottom = contentParentView.getBottom();
            
            if (touchX < left || touchX > right || touchY < top || touchY > bottom) {
                // Touch is outside our actual content, don't handle it
                return false;
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let setOnTouchListener handle everything
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The handles live outside this view, so every layout pass of this frame realigns them;
     * without a parent there is nothing to align to yet.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (vwHandler != null && getParent() != null) {
            syncHandlerContainer();
        }
    }

    /**
     * Posted so bringHandlersToFront runs after this attach call has returned, on a later pass of
     * the message queue.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(() -> {
            if (vwHandler != null) {
                bringHandlersToFront();
            }
        });
    }

    /**
     * The handler container sits in another parent, so it is removed explicitly; nothing else
     * takes it out of the holder when the sticker goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        post(() -> {
            if (vwHandler != null && vwHandler.getParent() != null) {
                ((ViewGroup) vwHandler.getParent()).removeView(vwHandler);
            }
        });
    }

    /**
     * Rebuilds the wrapper's look from showEditingHandlers, isLocked, bgColor and bgAlpha. For an
     * image, the fill shares one GradientDrawable with the border; example: a red bgColor with
     * bgAlpha 40 fills with alpha 40 / 100 * 255 = 102.
     */
    public void updateVisuals() {
        // An image's background colour stays under the border, or alone without handles.
        int imageBg = isText || bgColor == 0 ? Color.TRANSPARENT
                : Color.argb((int) ((bgAlpha / 100.0f) * 255), Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        if (showEditingHandlers) {
            setBackground(null);
            GradientDrawable parentBorder = new GradientDrawable();
            parentBorder.setStroke(3, outlineBorderColor);
            parentBorder.setColor(imageBg);
            contentParentView.setBackground(parentBorder);
            int borderPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            contentParentView.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
            if (!isText && contentImageView != null) {
                contentImageView.setBackground(null);
            }
            if (vwHandler != null) {
                vwHandler.setVisibility(VISIBLE);
                vwHandler.setAlpha(1.0f);
                // Handles stay hidden while locked even though the border shows.
                vwHandler.setHandlersVisible(!isLocked);
                syncHandlerContainer();
            }
            bringHandlersToFront();
        } else {
            setBackground(null);
            // Without handles an image keeps only its colour as a plain ColorDrawable, or no
            // background when transparent; text stickers always get none here because their colour
            // is set on the label.
            contentParentView.setBackground(imageBg == Color.TRANSPARENT ? null : new android.graphics.drawable.ColorDrawable(imageBg));
            contentParentView.setPadding(0, 0, 0, 0);
            if (contentImageView != null) {
                contentImageView.setBackground(null);
            }
            if (vwHandler != null) {
                vwHandler.setHandlersVisible(false);
                vwHandler.setVisibility(GONE);
                vwHandler.setAlpha(0.0f);
            }
        }
        // A clickable frame keeps consuming events in onTouchEvent, and requestLayout picks up the
        // changed padding.
        setClickable(true);
        setFocusable(true);
        requestLayout();
    }

    /**
     * Wires the handler container's callbacks to this sticker. Every callback is a no-op while
     * locked, and rotate and scale gestures report start, change and end to the
     * StickerEventListener.
     */
    private void setupHandles(Context context) {
        vwHandler = new HandlerContainerView(context);

        vwHandler.setOnHandlerTouchListener(new HandlerContainerView.OnHandlerTouchListener() {
            @Override
            public void onDeleteClick() {
                if (!isLocked && eventListener != null) eventListener.onDelete(EditableStickerView.this);
            }

            // Flipping toggles only the horizontal flag; the scaleX animation collapses this frame
            // to zero width and back over 300 ms as feedback, while the lasting flip is the
            // negative scale applyTransformations puts on the wrapper.
            @Override
            public void onFlipClick() {
                if (!isLocked) {
                    isFlippedHorizontal = !isFlippedHorizontal;
                    applyTransformations();
                    
                    // Animation for visual feedback
                    animate().scaleX(0f).setDuration(150).withEndAction(() ->
                            animate().scaleX(1f).setDuration(150).start()
                    ).start();
                }
            }

            @Override
            public void onRotateStart(MotionEvent event) {
                if (!isLocked) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float centerX = getCenterX();
                    float centerY = getCenterY();
                    // Angles are measured with atan2 from the frame's screen centre in raw
                    // coordinates. Screen y grows downward, so a positive delta turns clockwise: a
                    // touch starting right of centre at 0 degrees and moving to straight below
                    // reads 90, adding 90 to the starting rotation.
                    initialAngle = (float) Math.toDegrees(Math.atan2(rawY - centerY, rawX - centerX));
                    initialRotation = getContentRotation(); // Use 2D rotation for handle operations
                    setTag(null);
                    if (eventListener != null) {
                        eventListener.onRotateStart(EditableStickerView.this);
                    }
                }
            }

            @Override
            public void onRotateMove(MotionEvent event) {
                if (!isLocked) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float centerX = getCenterX();
                    float centerY = getCenterY();

                    float angle = (float) Math.toDegrees(Math.atan2(rawY - centerY, rawX - centerX));
                    float delta = angle - initialAngle;
                    // Adding the delta to the rotation at gesture start, not to the previous
                    // frame's, keeps small errors from adding up; when atan2 wraps from 180 to
                    // -180 left of centre the result changes by a whole turn, which looks the
                    // same.
                    float newRotation = initialRotation + delta;

                    // Rotate only the content wrapper
                    setContentRotation(newRotation);

                    // The rotation itself is applied on every move; only the handle resync is
                    // throttled to one per 16 ms.
                    long now = System.currentTimeMillis();
                    if (now - lastRotateUpdateTime >= ROTATE_THROTTLE_MS) {
                        lastRotateUpdateTime = now;
                        syncHandlerContainer();
                    }

                    if (eventListener != null) {
                        eventListener.onRotateChange(EditableStickerView.this);
                    }
                }
            }

            @Override
            public void onRotateEnd(MotionEvent event) {
                if (!isLocked) {
                    // Final resync, in case the last move fell inside the throttle window.
                    syncHandlerContainer();
                    if (eventListener != null) {
                        eventListener.onRotateEnd(EditableStickerView.this);
                    }
                }
            }


            @Override
            public void onScaleStart(MotionEvent event) {
                if (!isLocked) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float centerX = getCenterX();
                    float centerY = getCenterY();
                    // The starting distance from centre to finger is the baseline for the scale
                    // ratio in onScaleMove and onScaleEnd.
                    initialDist = (float) Math.hypot(rawX - centerX, rawY - centerY);
                    initialScale = getScaleX();

                    // Captures the current text size or image size as the base the ratio is
                    // applied to.
                    if (isText && curvedLabel != null) {
                        initialFontSize = curvedLabel.getTextSize();
                    } else if (!isText && contentImageView != null) {
                        initialContentWidth = contentImageView.getWidth();
                        initialContentHeight = contentImageView.getHeight();
                    }
                    
                    setTag(null);
                    if (eventListener != null) {
                        eventListener.onScaleStart(EditableStickerView.this);
                    }
                }
            }

            @Override
            public void onScaleMove(MotionEvent event) {
                if (!isLocked) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float centerX = getCenterX();
                    float centerY = getCenterY();
                    float dist = (float) Math.hypot(rawX - centerX, rawY - centerY);

                    // Example: a start distance of 100 pixels and a current one of 150 give 1.5,
                    // so a 40-pixel label is asked for 60 pixels, within the 10sp to 200sp clamp
                    // in applyScale.
                    float scaleMultiplier = dist / initialDist;
                    applyScale(scaleMultiplier, true);
                    
                    if (eventListener != null) {
                        eventListener.onScaleChange(EditableStickerView.this);
                    }
                }
            }

            @Override
            public void onScaleEnd(MotionEvent event) {
                if (!isLocked) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float centerX = getCenterX();
                    float centerY = getCenterY();
                    float dist = (float) Math.hypot(rawX - centerX, rawY - centerY);
                    float scaleMultiplier = dist / initialDist;
                    // The end step is unthrottled, commits the new base size and recentres after
                    // layout.
                    applyScale(scaleMultiplier, false);
                    
                    if (eventListener != null) {
                        eventListener.onScaleEnd(EditableStickerView.this);
                    }
                }
            }
        });
    }

    // Helper to safely get the current visual rotation of the content
    private float getContentRotation() {
        return contentParentView.getRotation();
    }

    // Helper to set the visual rotation of the content only
    private void setContentRotation(float angle) {
        // Only the wrapper rotates; this frame's own rotation is never set because setRotation is
        // overridden, and sldZValue must track the wrapper so getRotation and syncHandlerContainer
        // see the same angle.
        contentParentView.setRotation(angle);
        sldZValue = angle; // Keep state in sync
    }

    public void setEnableClose(boolean enableClose) { this.enableClose = enableClose; }
    public void setEnableRotate(boolean enableRotate) { this.enableRotate = enableRotate; }
    public void setEnableFlip(boolean enableFlip) { this.enableFlip = enableFlip; }
    public void setEnableScale(boolean enableScale) { this.enableScale = enableScale; }
    public void setEnableCopy(boolean enableCopy) { this.enableCopy = enableCopy; }
    public void setEnableLock(boolean enableLock) { this.enableLock = enableLock; }
    public void setEnableReset(boolean enableReset) { this.enableReset = enableReset; }

    /**
     * Screen-space centre of the frame, matching the raw coordinates of handle events;
     * getLocationOnScreen includes the drag translation.
     */
    private float getCenterX() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        return pos[0] + getWidth() / 2f;
    }

    private float getCenterY() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        return pos[1] + getHeight() / 2f;
    }
    private float getRawCenterX() {
        return super.getX() + getWidth() / 2f;
    }

    private float getRawCenterY() {
        return super.getY() + getHeight() / 2f;
    }

    /**
     * Callers pass the wrapper's left edge; the frame is placed the margin further left so the
     * content lands at x. getX adds the same margin back, so setX(getX()) leaves the frame where
     * it is.
     */
    @Override
    public void setX(float x) {
        super.setX(x - (handleSize + contentPadding));
    }

    @Override
    public float getX() {
        return super.getX() + (handleSize + contentPadding);
    }

    /**
     * Same offset as setX on the vertical axis; the matching getY override comes further down.
     */
    @Override
    public void setY(float y) {
        super.setY(y - (handleSize + contentPadding));
    }

    /**
     * Nudges by 2 pixels; going through setX and getX keeps the margin offset out of the
     * arithmetic.
     */
    public void incrX() {
        setX(getX() + 2);
        syncHandlerContainer();
    }

    public void decX() {
        setX(getX() - 2);
        syncHandlerContainer();
    }

    public void incrY() {
        setY(getY() + 2);
        syncHandlerContainer();
    }

    public void decY() {
        setY(getY() - 2);
        syncHandlerContainer();
    }

    /**
     * Only the vertical shadow offset changes; colour, radius and the horizontal offset are read
     * back from the label and passed again.
     */
    public void setTopBottomShadow(float dy) {
        if (isText && curvedLabel != null) {
            curvedLabel.setShadow(curvedLabel.getShadowColor(), curvedLabel.getShadowRadius(),
                    curvedLabel.getShadowDx(), dy);
        }
    }

    public void setLeftRightShadow(float dx) {
        if (isText && curvedLabel != null) {
            curvedLabel.setShadow(curvedLabel.getShadowColor(), curvedLabel.getShadowRadius(),
                    dx, curvedLabel.getShadowDy());
        }
    }

    /**
     * Stores and applies the 0..255 outline alpha together with the current outline colour and
     * width.
     */
    public void setOutLineOpacity(int opacity) {
        if (isText && curvedLabel != null) {
            this.textStrokeOpacity = opacity;
            curvedLabel.setStroke(textStrokeColor, textStrokeWidth, opacity);
        }
    }

    /**
     * Rebuilds the shadow colour with the new 0..255 alpha and the old red, green and blue.
     */
    public void setTextShadowOpacity(int opacity) {
        if (isText && curvedLabel != null) {
            int shadowColor = curvedLabel.getShadowColor();
            int color = Color.argb(opacity, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            curvedLabel.setShadow(color, curvedLabel.getShadowRadius(), curvedLabel.getShadowDx(), curvedLabel.getShadowDy());
        }
    }

    /**
     * Progress is used directly as the shadow radius.
     */
    public void setTextShadowProg(int progress) {
        if (isText && curvedLabel != null) {
            curvedLabel.setShadow(curvedLabel.getShadowColor(), progress, curvedLabel.getShadowDx(), curvedLabel.getShadowDy());
        }
    }

    /**
     * Keeps the current shadow alpha and swaps only red, green and blue, so a later
     * setTextShadowOpacity decides the final alpha.
     */
    public void setTextShadowColor(int color) {
        if (isText && curvedLabel != null) {
            int opacity = getShadowOpacity();
            int colorWithOpacity = Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color));
            curvedLabel.setShadow(colorWithOpacity, curvedLabel.getShadowRadius(), curvedLabel.getShadowDx(), curvedLabel.getShadowDy());
        }
    }

    public void setBgAlpha(int alpha) {
        bgAlpha = alpha;
        // bgAlpha is a 0..100 percentage; 50 becomes 127 after truncation. For text, a pattern
        // takes the alpha ahead of a solid color. For images, a nonzero bgColor is repainted by
        // updateVisuals, and otherwise an existing background drawable takes it.
        int androidAlpha = (int) ((alpha / 100.0f) * 255);
        if (isText && curvedLabel != null) {
            if (curvedLabel.hasBackgroundPattern()) {
                curvedLabel.setBackgroundPatternAlpha(androidAlpha);
            } else if (bgColor != 0) {
                int color = Color.argb(androidAlpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                curvedLabel.setBackgroundColor(color);
            }
        } else if (contentImageView != null && contentParentView != null) {
            Drawable bg = contentParentView.getBackground();
            if (bgColor != 0) {
                // Repaints the colour with the new alpha, under the border when one shows.
                updateVisuals();
            } else if (bg != null) {
                bg.setAlpha(androidAlpha);
            }
        }
    }

    /**
     * Zero or transparent clears both a text pattern and colour; otherwise the colour gets
     * bgAlpha, so bgAlpha 50 gives alpha 127. Image stickers redraw through updateVisuals, which
     * reads bgColor and bgAlpha itself.
     */
    public void setBgColor(int color) {
        bgColor = color;
        if (color == Color.TRANSPARENT || color == 0) {
            if (isText && curvedLabel != null) {
                // Clear pattern if setting solid color
                curvedLabel.clearBackgroundPattern();
                curvedLabel.setBackgroundColor(Color.TRANSPARENT);
            } else if (contentImageView != null && contentParentView != null) {
                updateVisuals();
            }
        } else {
            int alpha = (int) ((bgAlpha / 100.0f) * 255);
            int colorWithAlpha = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            if (isText && curvedLabel != null) {
                // Clear pattern if setting solid color
                curvedLabel.clearBackgroundPattern();
                curvedLabel.setBackgroundColor(colorWithAlpha);
            } else if (contentImageView != null && contentParentView != null) {
                updateVisuals();
            }
        }
    }

    /**
     * Sets the alpha of this whole frame rather than the label alpha that setTextInfo sets; the
     * two combine when drawn, so a label at 0.5 with 50 here shows at 0.25.
     */
    public void setTextAlpha(int alpha) {
        if (isText && curvedLabel != null) {
            setAlpha(alpha / 100.0f);
            tAlpha = alpha;
        }
    }

    /**
     * Margins and handles are updated on the next frame, after the label has measured with the new
     * spacing.
     */
    public void applyLineSpacing(float spacing) {
        if (isText && curvedLabel != null) {
            curvedLabel.setLineSpacing(spacing);
            post(() -> {
                updateContentMargins();
                syncHandlerContainer();
            });
        }
    }

    /**
     * Same deferred margin and handle update as applyLineSpacing.
     */
    public void applyLetterSpacing(float spacing) {
        if (isText && curvedLabel != null) {
            curvedLabel.setLetterSpacing(spacing);
            post(() -> {
                updateContentMargins();
                syncHandlerContainer();
            });
        }
    }

    /**
     * Text grows by 2 pixels and the new size becomes the base for later pinch or handle scaling.
     * An image grows by 10 pixels of width with its aspect ratio kept and the height truncated:
     * 200 by 100 becomes 210 by 105, and 150 by 100 becomes 160 by 106.
     */
    public void plusSize() {
        if (isText && curvedLabel != null) {
            float currentSize = curvedLabel.getTextSize();
            curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize + 2);
            initialFontSize = curvedLabel.getTextSize();
            post(() -> updateContentMargins());
        } else if (!isText && contentImageView != null) {
            int currentWidth = contentImageView.getWidth();
            int currentHeight = contentImageView.getHeight();
            float aspectRatio = (float) currentWidth / currentHeight;
            int newWidth = currentWidth + 10;
            int newHeight = (int) (newWidth / aspectRatio);
            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) contentParentView.getLayoutParams();
            parentParams.width = newWidth;
            parentParams.height = newHeight;
            contentParentView.setLayoutParams(parentParams);
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
            imageParams.width = newWidth;
            imageParams.height = newHeight;
            contentImageView.setLayoutParams(imageParams);
            initialContentWidth = newWidth;
            initialContentHeight = newHeight;
            post(() -> syncHandlerContainer());
        }
    }

    /**
     * Text shrinks by 2 pixels only while larger than 15; an image shrinks by 10 pixels of width
     * only while both sides exceed 50, so 200 by 100 becomes 190 by 95.
     */
    public void minusSize() {
        if (isText && curvedLabel != null) {
            float currentSize = curvedLabel.getTextSize();
            if (currentSize > 15f) {
                curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize - 2);
                initialFontSize = curvedLabel.getTextSize();
                post(() -> updateContentMargins());
            }
        } else if (!isText && contentImageView != null) {
            int currentWidth = contentImageView.getWidth();
            int currentHeight = contentImageView.getHeight();
            if (currentWidth > 50 && currentHeight > 50) {
                float aspectRatio = (float) currentWidth / currentHeight;
                int newWidth = currentWidth - 10;
                int newHeight = (int) (newWidth / aspectRatio);
                FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) contentParentView.getLayoutParams();
                parentParams.width = newWidth;
                parentParams.height = newHeight;
                contentParentView.setLayoutParams(parentParams);
                FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
                imageParams.width = newWidth;
                imageParams.height = newHeight;
                contentImageView.setLayoutParams(imageParams);
                initialContentWidth = newWidth;
                initialContentHeight = newHeight;
                post(() -> syncHandlerContainer());
            }
        }
    }

    /**
     * Adds back the margin that setY subtracted, so getY reports the wrapper's top edge.
     */
    @Override
    public float getY() {
        return super.getY() + (handleSize + contentPadding);
    }

    /**
     * Positions the frame itself with no margin offset; getRawX and getRawY read the same frame
     * position.
     */
    public void setRawPosition(float x, float y) {
        super.setX(x);
        super.setY(y);
    }

    public float getRawX() {
        return super.getX();
    }

    public float getRawY() {
        return super.getY();
    }

    /**
     * Does not rotate this frame: the angle is stored as sldZValue and applied to the wrapper by
     * applyTransformations, and getRotation returns that stored value rather than the view
     * property.
     */
    @Override
    public void setRotation(float rotation) {
        // Full 3D Z-rotation support - this should be the main rotation setter
        this.sldZValue = rotation;
        applyTransformations();
    }

    @Override
    public float getRotation() {
        return sldZValue; // Use Z as the main rotation value
    }

    /**
     * X and Y rotations likewise tilt only the wrapper.
     */
    @Override
    public void setRotationX(float rotationX) {
        this.sldXValue = rotationX;
        applyTransformations();
    }

    @Override
    public float getRotationX() {
        return sldXValue;
    }

    @Override
    public void setRotationY(float rotationY) {
        this.sldYValue = rotationY;
        applyTransformations();
    }

    @Override
    public float getRotationY() {
        return sldYValue;
    }


    /**
     * Walks the ContextWrapper chain to the Activity; a destroyed or finishing Activity counts as
     * not alive, and a non-null context with no Activity behind it counts as alive.
     */
    private boolean isActivityAlive() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return context != null;
    }

    /**
     * Turns this sticker into an image sticker, sized from the info's WIDTH and HEIGHT when
     * positive. The first available source wins, in order: an in-memory bitmap, a GIF URI, any
     * other URI, a local file path, then a drawable resource name. Glide sources load
     * asynchronously, so at return the image may still be empty.
     */
    public void setComponentInfo(ElementInfo compInfo) {
        this.elementInfo = compInfo;
        this.isText = false;

        // Any previous content, text or image, is removed; the image view is created once and
        // reused.
        contentParentView.removeAllViews();
        if (contentImageView == null) {
            contentImageView = new ImageView(getContext());
            contentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        
        // Ensure image view respects the bitmap dimensions from ElementInfo
        LayoutParams imageLayoutParams = new LayoutParams(
            compInfo.getWIDTH() > 0 ? compInfo.getWIDTH() : ViewGroup.LayoutParams.WRAP_CONTENT,
            compInfo.getHEIGHT() > 0 ? compInfo.getHEIGHT() : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageLayoutParams.gravity = Gravity.CENTER;
        contentImageView.setLayoutParams(imageLayoutParams);
        
        contentParentView.addView(contentImageView);

        // In this method only a bitmap given directly or loaded by Glide as a bitmap becomes
        // sourceBitmap; GIFs and resource drawables leave it unchanged.
        if (compInfo.getBITMAP() != null) {
            this.sourceBitmap = compInfo.getBITMAP();
            contentImageView.setImageBitmap(compInfo.getBITMAP());
        } else if (compInfo.getTYPE() != null && compInfo.getTYPE().equals("GIF") && compInfo.getRES_URI() != null) {
            // Loads are only started while the hosting Activity is alive; otherwise the image
            // stays empty.
            if (isActivityAlive()) {
                Glide.with(getContext())
                        .asGif()
                        .load(compInfo.getRES_URI())
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                notifyLoadingFinished();
                                // Returning false lets Glide still put the result or error into
                                // the image view; the listener only reports that loading ended.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                notifyLoadingFinished();
                                return false;
                            }
                        })
                        .into(contentImageView);
            }
        } else if (compInfo.getRES_URI() != null) {
            if (isActivityAlive()) {
                Glide.with(getContext())
                        .asBitmap()
                        .load(compInfo.getRES_URI())
                        .apply(new RequestOptions().dontAnimate())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The decoded bitmap becomes the reset and eraser source before it
                                // is shown.
                                sourceBitmap = resource;
                                contentImageView.setImageBitmap(resource);
                                notifyLoadingFinished();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                notifyLoadingFinished();
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                notifyLoadingFinished();
                            }
                        });
            }
        } else if (compInfo.getSTKR_PATH() != null && !compInfo.getSTKR_PATH().isEmpty()) {
            if (isActivityAlive()) {
                // The path is loaded as a File, so Glide reads it from local storage.
                File localBgFile = new File(compInfo.getSTKR_PATH());
                Glide.with(getContext())
                        .asBitmap()
                        .load(localBgFile)
                        .apply(new RequestOptions().dontAnimate())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                sourceBitmap = resource;
                                contentImageView.setImageBitmap(resource);
                                notifyLoadingFinished();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                notifyLoadingFinished();
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                notifyLoadingFinished();
                            }
                        });
            }
        } else if (compInfo.getRES_ID() != null && !compInfo.getRES_ID().equals("0")) {
            // The id is a drawable name looked up at run time; "0", and names that resolve to id
            // 0, leave the image empty.
            int resId = getResources().getIdentifier(compInfo.getRES_ID(), "drawable", getContext().getPackageName());
            if (resId != 0) {
                contentImageView.setImageResource(resId);
            }
        }

        // POS_X and POS_Y are wrapper coordinates; setX and setY apply the margin offset.
        setX(compInfo.getPOS_X());
        setY(compInfo.getPOS_Y());
        setScaleX(1.0f);
        setScaleY(1.0f);

        // Apply 3D rotations and the template's flips
        setRotations(compInfo.getXRotateProg(), compInfo.getYRotateProg(), compInfo.getROTATION());
        setFlips(compInfo.isFlippedHorizontal(), compInfo.isFlippedVertical());

        // Load animation settings
        try {
            if (compInfo.getAnimationType() != null) {
                // Names are stored lower-case by getComponentInfo, so they are upper-cased for
                // valueOf. An unknown name throws and falls back to NONE, which also skips reading
                // the delay, so it keeps its previous value.
                currentAnimationType = AnimationType.valueOf(compInfo.getAnimationType().toUpperCase());
            }
            animationDelayMs = compInfo.getAnimationDelay();
        } catch (Exception e) {
            currentAnimationType = AnimationType.NONE;
        }

        // STC_OPACITY runs 0..255 and is applied to the image view, not the wrapper.
        contentImageView.setAlpha(compInfo.getSTC_OPACITY() / 255f);
        imageTintColor = compInfo.getSTC_COLOR();
        // A stored hue of 0 is treated as 1, the no-shift value.
        hueProg = compInfo.getSTC_HUE() != 0 ? compInfo.getSTC_HUE() : 1;
        applyCurrentColorFilter();

        updateContentMargins();
        // Reported at once even when a Glide load is still running.
        notifyLoadingFinished();
    }

    /**
     * Turns this sticker into a text sticker and loads every text property from the info. Position
     * is set now but rotation only two frames later, once the wrapper has a size that
     * applyTransformations can pivot on and measure.
     */
    public void setTextInfo(TextInfo compInfo) {
        this.textInfo = compInfo;
        this.isText = true;
        // Any previous content is removed; the label is created once and reused, so earlier
        // styling stays until overwritten below.
        contentParentView.removeAllViews();
        if (curvedLabel == null) {
            curvedLabel = new CurvedLabel(getContext());
        }
        LayoutParams textLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        textLayoutParams.gravity = Gravity.CENTER;
        curvedLabel.setLayoutParams(textLayoutParams);
        contentParentView.addView(curvedLabel);

        curvedLabel.setText(compInfo.getTEXT());
        curvedLabel.setTextColor(compInfo.getTEXT_COLOR());

        // A size of 0 is replaced by 30 pixels and written back into the info.
        if (compInfo.getSize() == 0) {
            compInfo.setSize(30);
        }
        curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, compInfo.getSize());

        // TEXT_ALPHA is a 0..100 percentage here, applied to the label.
        curvedLabel.setAlpha(compInfo.getTEXT_ALPHA() / 100f);
        tAlpha = compInfo.getTEXT_ALPHA();

        fontName = compInfo.getFONT_NAME();
        // Only a nonempty name is loaded; a failed load is logged and the label keeps its current
        // typeface.
        if (compInfo.getFONT_NAME() != null && !compInfo.getFONT_NAME().isEmpty()) {
            try {
                Typeface tf = StorageUtils.getFont(getContext(), compInfo.getFONT_NAME());
                curvedLabel.setCustomTypeface(tf);
            } catch (Exception e) {
                Log.e(TAG, "Error loading font: " + compInfo.getFONT_NAME());
            }
        }

        // The curve is stored as a string; empty or unparsable text means straight.
        float curveValue = 0f;
        try {
            if (compInfo.getTxt_curve() != null && !compInfo.getTxt_curve().isEmpty()) {
                curveValue = Float.parseFloat(compInfo.getTxt_curve());
            }
        } catch (NumberFormatException e) {
            curveValue = 0f;
        }
        curvedLabel.setCurve(curveValue);

        // Load other properties
        curvedLabel.setLetterSpacing(compInfo.getLetterSpacing());
        curvedLabel.setLineSpacing(compInfo.getLineSpacing());
        curvedLabel.setAlignment(compInfo.getJustification());
        // Multiline shows only when the info says "yes", in any case; overflow is enabled
        // otherwise.
        boolean showMultiline = "yes".equalsIgnoreCase(compInfo.getShowMultiline());
        curvedLabel.setEnableOverflow(!showMultiline);

        curvedLabel.setBold(compInfo.isBOLD());
        curvedLabel.setItalic(compInfo.isITALIC());
        curvedLabel.setUnderlined(compInfo.isUNDERLINE());
        curvedLabel.setStrikethrough(compInfo.isSTRIKE());

        // Apply shadow if available
        if (compInfo.getSHADOW_PROG() > 0) {
            setTextShadowColor(compInfo.getSHADOW_COLOR());
            setTextShadowOpacity(compInfo.getSHADOW_OPACITY());
            setTextShadowProg(compInfo.getSHADOW_PROG());
            setLeftRightShadow(compInfo.getLeftRighShadow());
            setTopBottomShadow(compInfo.getTopBottomShadow());
        }

        // Apply outline if available
        if (compInfo.getOutLineSize() > 0) {
            curvedLabel.setStroke(compInfo.getOutLineColor(), compInfo.getOutLineSize(), compInfo.getOutLineOpacity());
            textStrokeColor = compInfo.getOutLineColor();
            textStrokeWidth = compInfo.getOutLineSize();
            textStrokeOpacity = compInfo.getOutLineOpacity();
        }

        // Apply rotations and position
        float zRotation = compInfo.getROTATION();
        float xRotation = compInfo.getXRotateProg();
        float yRotation = compInfo.getYRotateProg();

        setX(compInfo.getPOS_X());
        setY(compInfo.getPOS_Y());

        // Store rotation values
        this.sldXValue = xRotation;
        this.sldYValue = yRotation;
        this.sldZValue = zRotation;
        
        // Load animation settings
        try {
            if (compInfo.getAnimationType() != null) {
                currentAnimationType = AnimationType.valueOf(compInfo.getAnimationType().toUpperCase());
            }
            animationDelayMs = compInfo.getAnimationDelay();
        } catch (Exception e) {
            currentAnimationType = AnimationType.NONE;
        }

        // Apply justification/alignment
        String justification = compInfo.getJustification();
        // setAlignment above already received the justification; these branches also set the
        // label's gravity, which getTextInfo reads back.
        if ("left".equals(justification)) {
            setLeftAlignMent();
        } else if ("right".equals(justification)) {
            setRightAlignMent();
        } else if ("center".equals(justification)) {
            setCenterAlignMent();
        }

        // Apply uppercase settings
        String uppercase = compInfo.getUPPERCASE();
        // "upper", "lower", "title" and "first" rewrite the text itself; any other value keeps it
        // as typed.
        if ("upper".equals(uppercase)) {
            setCapitalFont();
        } else if ("lower".equals(uppercase)) {
            setLowerFont();
        } else if ("title".equals(uppercase) || "first".equals(uppercase)) {
            setFirstLetterCap();
        }

        // Apply margins after layout, then rotations on the following frame
        post(() -> {
            updateContentMargins();

            // Nested post: margins are set on the first frame, the wrapper is then laid out, and
            // rotations are applied on the next so pivot and frame bounds use real sizes.
            post(() -> {
                setRotations(xRotation, yRotation, zRotation);
                Log.d(TAG, "Pos: (" + getX() + "," + getY() + "), Rotation: " + zRotation + "°");
                // The loading listener fires only after rotation, two frames after setTextInfo
                // returns.
                notifyLoadingFinished();
            });
        });
    }

    public boolean getBorderVisibility() {
        return showEditingHandlers;
    }

    public boolean getBorderVisbilty() {
        return showEditingHandlers;
    }

    public boolean getIsImage() {
        return !isText;
    }

    /**
     * Stores the flag and returns it unchanged.
     */
    public boolean setDefaultTouchListener(boolean active) {
        this.isMultiTouchEnabled = active;
        return active;
    }

    public void setOnTouchCallbackListener(StickerEventListener stickerEventListener) {
        setStickerEventListener(stickerEventListener);
    }

    public void setNeonTextFont(String fontName) {
        setFontName(fontName);
    }

    /**
     * Null is ignored; for text stickers setTextFont stores the name again and loads it.
     */
    public void setFontName(String fontName) {
        if (fontName == null) return;
        this.fontName = fontName;
        setTextFont(fontName);
    }

    /**
     * Needs only a label to exist, not the text flag; margins follow on the next frame.
     */
    public void setTextSize(int unit, float size) {
        if (curvedLabel != null) {
            curvedLabel.setTextSize(unit, size);
            post(() -> {
                updateContentMargins();
            });
        }
    }

    /**
     * Full opacity is always used, and the width is stored as given.
     */
    public void setStroke(int color, int size) {
        if (curvedLabel != null) {
            curvedLabel.setStroke(color, size, 255);
        }
        this.textStrokeColor = color;
        this.textStrokeWidth = size;
    }

    //================ IMAGE STICKER REQUIRED METHODS ===================//

    public boolean isGif() {
        // True only for an attached ElementInfo whose type is GIF in any case.
        if (elementInfo != null) {
            String type = elementInfo.getTYPE();
            return "GIF".equalsIgnoreCase(type);
        }
        return false;
    }

    /**
     * Returns ComponentInfo object with current sticker state
     */
    public ElementInfo getComponentInfo() {
        // Reuses and mutates the attached ElementInfo, so a caller holding an earlier result sees
        // these new values; a new one is made only when none is attached.
        if (elementInfo == null) {
            elementInfo = new ElementInfo();
        }

        // Update position and transformation data
        elementInfo.setPOS_X(getX());
        elementInfo.setPOS_Y(getY());
        elementInfo.setROTATION(getRotation());
        // WIDTH and HEIGHT are first the frame size and are replaced below by the wrapper size.
        elementInfo.setWIDTH(getWidth());
        elementInfo.setHEIGHT(getHeight());

        // 3D transformation data
        elementInfo.setXRotateProg((int) sldXValue);
        elementInfo.setYRotateProg((int) sldYValue);
        elementInfo.setZRotateProg((int) sldZValue);

        // Color and effects
        elementInfo.setSTC_HUE(hueProg);
        elementInfo.setSTC_COLOR(imageTintColor);
        // For images this is overwritten just below by the ImageView alpha times the content's
        // alpha that setAlphaProg sets; an alpha of 0.5 stores 127.
        elementInfo.setSTC_OPACITY((int) (tAlpha * 2.55f)); // Convert 0-100 to 0-255
        if (contentImageView != null) {
            elementInfo.setSTC_OPACITY((int) (contentImageView.getAlpha() * contentParentView.getAlpha() * 255f));
        }

        // Store current content size
        if (contentParentView != null) {
            elementInfo.setWIDTH(contentParentView.getWidth());
            elementInfo.setHEIGHT(contentParentView.getHeight());
        }

        // Scale progress
        elementInfo.setScaleProg(100); // Default scale progress

        // Animation data
        elementInfo.setAnimationType(currentAnimationType.name().toLowerCase());
        elementInfo.setAnimationDelay(animationDelayMs);

        return elementInfo;
    }

    /**
     * Returns TextInfo object with current text sticker state
     */
    public TextInfo getTextInfo() {
        // Builds a fresh TextInfo on each call, unlike getComponentInfo; the local variable
        // shadows the textInfo field, which is left untouched.
        TextInfo textInfo = new TextInfo();

        // Basic properties
        textInfo.setTEXT(isText && curvedLabel != null ? curvedLabel.getText().toString() : "");
        textInfo.setFONT_NAME(fontName);
        textInfo.setTEXT_COLOR(getTextColor());
        textInfo.setTEXT_ALPHA(tAlpha);
        textInfo.setPOS_X(getX());
        textInfo.setPOS_Y(getY());
        textInfo.setROTATION(getRotation());
        // The content size, without the handle margin, as updateContentMargins reads it back.
        textInfo.setWIDTH(contentParentView.getWidth());
        textInfo.setHEIGHT(contentParentView.getHeight());

        // Stored as whole pixels: a 41.6-pixel label is saved as 41.
        textInfo.setSize((int) getTextSize());

        if (curvedLabel != null) {
            textInfo.setSHADOW_COLOR(curvedLabel.getShadowColor());
            textInfo.setSHADOW_PROG((int) curvedLabel.getShadowRadius());
            textInfo.setSHADOW_OPACITY(getShadowOpacity());
            textInfo.setLeftRighShadow((int) curvedLabel.getShadowDx());
            textInfo.setTopBottomShadow((int) curvedLabel.getShadowDy());

            // The curve is kept both as a string and truncated to an int; in the int form any
            // curve strictly between -1 and 1 becomes 0.
            textInfo.setTxt_curve(String.valueOf(curvedLabel.getCurve()));
            textInfo.setCurveRotateProg((int) curvedLabel.getCurve());

            textInfo.setLetterSpacing(curvedLabel.getLetterSpacing());
            textInfo.setLineSpacing(curvedLabel.getLineSpacing());

            // Get text transformation state
            String text = curvedLabel.getText().toString();
            // Text with no cased letters equals both its upper and lower forms, so it is reported
            // as "upper". Mixed text that does not match the capitalised-words form is reported as
            // "none", so reloading it keeps the text as typed.
            if (text.equals(text.toUpperCase())) {
                textInfo.setUPPERCASE("upper");
            } else if (text.equals(text.toLowerCase())) {
                textInfo.setUPPERCASE("lower");
            } else if (text.equals(getCapsSentences(text))) {
                textInfo.setUPPERCASE("first");
            } else {
                textInfo.setUPPERCASE("none");
            }

            // Style properties
            textInfo.setBOLD(curvedLabel.isBold());
            textInfo.setITALIC(curvedLabel.isItalic());
            textInfo.setUNDERLINE(curvedLabel.isUnderlined());
            textInfo.setSTRIKE(curvedLabel.isStrikethrough());
        }

        // Outline properties
        textInfo.setOutLineColor(textStrokeColor);
        textInfo.setOutLineSize((int) textStrokeWidth);
        textInfo.setOutLineOpacity(textStrokeOpacity);

        // Background
        textInfo.setBG_COLOR(bgColor);
        textInfo.setBG_ALPHA(bgAlpha);

        // 3D transformation data
        textInfo.setXRotateProg((int) sldXValue);
        textInfo.setYRotateProg((int) sldYValue);
        textInfo.setZRotateProg((int) sldZValue);

        // Animation delay for timeline
        textInfo.setAnimationDelay(animationDelayMs);

        // Justification with simplified gravity check
        if (curvedLabel != null) {
            // The relative mask keeps START and END apart from LEFT and RIGHT, so both forms are
            // checked; any other horizontal gravity, including CENTER_HORIZONTAL, is saved as
            // "center".
            int gravity = curvedLabel.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            if (gravity == Gravity.START || gravity == Gravity.LEFT) {
                textInfo.setJustification("left");
            } else if (gravity == Gravity.END || gravity == Gravity.RIGHT) {
                textInfo.setJustification("right");
            } else {
                textInfo.setJustification("center");
            }
        }

        return textInfo;
    }

    /**
     * Scales the sticker content around its current center
     */

    private void applyScale(float scaleFactor, boolean isDuringGesture) {
        // Throttle updates during active gestures
        long now = System.currentTimeMillis();
        // Gesture steps closer than 16 ms to the previous one are dropped; since the factor is
        // relative to the gesture's start, the next accepted step loses nothing. The final call
        // always runs.
        if (isDuringGesture && (now - lastScaleUpdateTime) < SCALE_THROTTLE_MS) {
            return;
        }
        lastScaleUpdateTime = now;

        // The point kept fixed is the frame's centre: getX adds the margin and the setX calls
        // below subtract it again. Example: a frame growing from 200 to 300 pixels wide moves its
        // left edge 50 pixels left.
        float centerX = getX() + getWidth() / 2f;
        float centerY = getY() + getHeight() / 2f;

        if (isText && curvedLabel != null) {
            // The label's background drawable is saved before the size change and set again
            // afterward; with none, a solid bgColor is rebuilt with bgAlpha.
            Drawable bgBackup = curvedLabel.getBackground();
            float targetSize = initialFontSize * scaleFactor;
            float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
            float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, getResources().getDisplayMetrics());
            // Clamped to 10sp..200sp converted to pixels.
            targetSize = Math.max(minSize, Math.min(targetSize, maxSize));
            curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);

            // Restore background if it existed
            if (bgBackup != null) {
                curvedLabel.setBackground(bgBackup);
            } else if (bgColor != 0) {
                int alpha = (int) ((bgAlpha / 100.0f) * 255);
                int color = Color.argb(alpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                curvedLabel.setBackgroundColor(color);
            }

            updateContentMargins();

            // Only the final step commits the new base size; during the gesture every step scales
            // from the same base.
            if (!isDuringGesture) {
                initialFontSize = curvedLabel.getTextSize();
            }
        } else if (!isText && contentImageView != null) {
            int targetWidth = (int) (initialContentWidth * scaleFactor);
            int targetHeight = (int) (initialContentHeight * scaleFactor);
            // Each side stays at least 1 pixel.
            targetWidth = Math.max(targetWidth, 1);
            targetHeight = Math.max(targetHeight, 1);
            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) contentParentView.getLayoutParams();
            parentParams.width = targetWidth;
            parentParams.height = targetHeight;
            contentParentView.setLayoutParams(parentParams);
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
            imageParams.width = targetWidth;
            imageParams.height = targetHeight;
            contentImageView.setLayoutParams(imageParams);

            if (!isDuringGesture) {
                initialContentWidth = targetWidth;
                initialContentHeight = targetHeight;
            }
        }

        if (!isDuringGesture) {
            // At the end the frame is recentred once, after the layout that applies the new size,
            // by a listener that removes itself; during the gesture a posted recentre runs on the
            // next loop instead.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    removeOnLayoutChangeListener(this);
                    setX(centerX - getWidth() / 2f);
                    setY(centerY - getHeight() / 2f);
                    syncHandlerContainer();
                }
            });
        } else {
            post(() -> {
                setX(centerX - getWidth() / 2f);
                setY(centerY - getHeight() / 2f);
            });
        }

        requestLayout();
    }


    /**
     * Finds the view the handles are placed in: first the view with id bgFrameLayoutHolder
     * anywhere under the Activity's content view, then under each ancestor in turn, then the
     * direct parent, which is null when detached. A context that is not an Activity makes the
     * first lookup throw, and that exception is swallowed.
     */
    private ViewGroup findBgFrameLayoutHolder() {
        try {
            // Find the top-level content view
            View contentView = ((Activity) getContext()).findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                ViewGroup rootViewGroup = (ViewGroup) contentView;

                // Search all descendants for the bgFrameLayoutHolder
                ViewGroup foundHolder = rootViewGroup.findViewById(R.id.bgFrameLayoutHolder);
                if (foundHolder != null) {
                    return foundHolder;
                }
            }
        } catch (Exception e) {
        }

        // Try to find by looking up the view hierarchy
        View current = this;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;

                // Check if this parent contains the bgFrameLayoutHolder
                ViewGroup foundHolder = parentGroup.findViewById(R.id.bgFrameLayoutHolder);
                if (foundHolder != null) {
                    return foundHolder;
                }

                // Not found here, continue up
                current = parentGroup;
            } else {
                break;
            }
        }

        // As a last resort, return the direct parent
        return (ViewGroup) getParent();
    }

    /**
     * Get the sticker center relative to the target holder
     */
    private float[] getRelativeCenter(ViewGroup targetHolder) {
        // Get absolute position first
        int[] absolutePos = new int[2];
        // Window coordinates of both views cancel the parents' offsets, and half the scaled size
        // reaches the centre. Example: sticker at 300,200 and holder at 0,100, with size 200 by
        // 100 at scale 1, give 400,150.
        getLocationInWindow(absolutePos);

        // Get target holder's position
        int[] holderPos = new int[2];
        targetHolder.getLocationInWindow(holderPos);

        // Calculate relative position
        float relativeX = absolutePos[0] - holderPos[0] + (getWidth() * getScaleX() / 2f);
        float relativeY = absolutePos[1] - holderPos[1] + (getHeight() * getScaleY() / 2f);

        return new float[]{relativeX, relativeY};
    }

    /**
     * Get the scale relative to the target holder
     */
    private float getRelativeScale(ViewGroup targetHolder) {
        // Uses the same scale as this view
        return getScaleX();
    }
    /**
     * Moves the handler container into the holder with LayoutParams of the holder's own type, and
     * raises the holder to elevation 100 and to the front of its parent so the handles draw above
     * its siblings.
     */
    private void bringHandlersToFront() {
        ViewGroup bgFrameLayoutHolder = findBgFrameLayoutHolder();
        if (bgFrameLayoutHolder == null) return;

        bgFrameLayoutHolder.setElevation(100f);
        bgFrameLayoutHolder.bringToFront();

        if (vwHandler.getParent() != bgFrameLayoutHolder) {
            if (vwHandler.getParent() != null) {
                ((ViewGroup) vwHandler.getParent()).removeView(vwHandler);
            }
            ViewGroup.LayoutParams lps;
            if (bgFrameLayoutHolder instanceof RelativeLayout) {
                lps = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            } else if (bgFrameLayoutHolder instanceof FrameLayout) {
                lps = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            } else {
                lps = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            vwHandler.setLayoutParams(lps);
            bgFrameLayoutHolder.addView(vwHandler);
        }

        bgFrameLayoutHolder.bringChildToFront(vwHandler);
        syncHandlerContainer();
    }

    /**
     * Stretches the handler container over the whole holder with no offset, rotation or scale,
     * then passes the wrapper size, the rotation in sldZValue, the centre in holder coordinates
     * and the frame's scale for the container to align its handles to.
     */
    public void syncHandlerContainer() {
        if (vwHandler == null) return;

        ViewGroup bgFrameLayoutHolder = findBgFrameLayoutHolder();
        if (bgFrameLayoutHolder == null) return;

        // Make handlers match the bgFrameLayoutHolder size
        ViewGroup.LayoutParams lps = vwHandler.getLayoutParams();
        if (lps == null) {
            lps = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
        vwHandler.setLayoutParams(lps);

        vwHandler.setX(0f);
        vwHandler.setY(0f);
        vwHandler.setRotation(0f);
        vwHandler.setScaleX(1f);
        vwHandler.setScaleY(1f);

        // Get sticker's position/size relative to holder
        float[] relativeCenter = getRelativeCenter(bgFrameLayoutHolder);

        // Pass the full content parent width/height and rotation so handlers can align with rotated edges
        vwHandler.syncWithStickerAndContentRotation(
                this,
                contentParentView.getWidth(),
                contentParentView.getHeight(),
                getRotation(),
                relativeCenter[0],   // relative X
                relativeCenter[1],   // relative Y
                getScaleX()          // scale
        );
    }

    /**
     * Makes this a text sticker. The label is created and put in the wrapper only on first use; an
     * existing label keeps its place and styling and only its text changes. Stroke values are then
     * read back, and a zero opacity with a positive width becomes 255.
     */
    public void setStickerText(String text) {
        this.isText = true;
        if (curvedLabel == null) {
            curvedLabel = new CurvedLabel(getContext());
            contentParentView.removeAllViews();
            LayoutParams textLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            textLp.gravity = Gravity.CENTER;
            curvedLabel.setLayoutParams(textLp);
            contentParentView.addView(curvedLabel);
        }

        curvedLabel.setText(text);

        // Save stroke properties
        this.textStrokeColor = curvedLabel.getStrokeColor();
        this.textStrokeWidth = curvedLabel.getStrokeWidth();
        this.textStrokeOpacity = curvedLabel.getStrokeOpacity();
        if (this.textStrokeOpacity == 0 && this.textStrokeWidth > 0)
            this.textStrokeOpacity = 255;

        post(() -> {
            updateContentMargins();
        });
    }

    /**
     * Makes this an image sticker from a drawable resource. A new image view uses FIT_CENTER,
     * unlike FIT_XY in setComponentInfo, and sourceBitmap is set only when the drawable is a
     * BitmapDrawable.
     */
    public void setStickerImage(int resId) {
        this.isText = false;
        if (contentImageView == null) {
            contentImageView = new ImageView(getContext());
            contentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            contentParentView.removeAllViews();
            contentParentView.addView(contentImageView);
        }
        contentImageView.setImageResource(resId);
        if (contentImageView.getDrawable() instanceof BitmapDrawable) {
            this.sourceBitmap = ((BitmapDrawable) contentImageView.getDrawable()).getBitmap();
        }
        updateContentMargins();
    }

    /**
     * Sets the wrapper's size and its margin of handleSize plus contentPadding on every side. A
     * stored positive WIDTH and HEIGHT in textInfo or elementInfo win; otherwise the wrapper wraps
     * its content. The text background drawable is then set again, or rebuilt from bgColor and
     * bgAlpha when there is none.
     */
    private void updateContentMargins() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentParentView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        int offset = handleSize + contentPadding;
        Drawable backgroundDrawable = null;
        if (isText && curvedLabel != null) {
            backgroundDrawable = curvedLabel.getBackground();
        }

        if (isText && curvedLabel != null) {
            // Use stored TextInfo dimensions if available
            if (textInfo != null && textInfo.getWIDTH() > 0 && textInfo.getHEIGHT() > 0) {
                params.width = textInfo.getWIDTH();
                params.height = textInfo.getHEIGHT();
            } else {
                // Measure the text to get its size WITHOUT constraints
                curvedLabel.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // Let the parent FrameLayout wrap its content
                params.width = LayoutParams.WRAP_CONTENT;
                params.height = LayoutParams.WRAP_CONTENT;
            }
        } else if (!isText) {
            // Use stored ElementInfo dimensions if available
            if (elementInfo != null && elementInfo.getWIDTH() > 0 && elementInfo.getHEIGHT() > 0) {
                params.width = elementInfo.getWIDTH();
                params.height = elementInfo.getHEIGHT();
            } else {
                // For images or other content, wrap content
                params.width = LayoutParams.WRAP_CONTENT;
                params.height = LayoutParams.WRAP_CONTENT;
            }
        } else {
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
        }

        params.setMargins(offset, offset, offset, offset);
        contentParentView.setLayoutParams(params);
        if (isText && curvedLabel != null && backgroundDrawable != null) {
            curvedLabel.setBackground(backgroundDrawable);
        } else if (isText && curvedLabel != null) {
            // We need to re-apply solid color
            if (bgColor != 0) {
                int alpha = (int) ((bgAlpha / 100.0f) * 255);
                int color = Color.argb(alpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                curvedLabel.setBackgroundColor(color);
            }
        }
        requestLayout();
    }

    /**
     * Measures the wrapper without limits and, when it has a size, sizes this frame to it plus the
     * margin on both sides and pivots the wrapper on its centre. Example: a 200 by 100 wrapper
     * with an 84-pixel margin gives a 368 by 268 frame. A wrapper still at zero keeps the size
     * from super.onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Make sure to measure the contentParentView first
        contentParentView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Get the measured dimensions
        int contentWidth = contentParentView.getMeasuredWidth();
        int contentHeight = contentParentView.getMeasuredHeight();

        // Only resize once the content has a size
        if (contentWidth > 0 && contentHeight > 0) {
            // For rotation, we want to ensure proper pivot point
            contentParentView.setPivotX(contentWidth / 2f);
            contentParentView.setPivotY(contentHeight / 2f);

            // Add padding for handles
            int padding = (handleSize + contentPadding) * 2;
            setMeasuredDimension(contentWidth + padding, contentHeight + padding);
        }
    }


    /**
     * Sets 3D rotation values and applies them
     */
    public void setRotations(float xRotation, float yRotation, float zRotation) {
        // All three angles are stored before one applyTransformations, so the bounds update sees
        // them together.
        this.sldXValue = xRotation;
        this.sldYValue = yRotation;
        this.sldZValue = zRotation;

        applyTransformations();
    }


    /**
     * Set flip states directly with bounds update
     */
    public void setFlips(boolean horizontal, boolean vertical) {
        this.isFlippedHorizontal = horizontal;
        this.isFlippedVertical = vertical;
        applyTransformations();
    }

    /**
     * Toggle a flip: "X" flips vertically, "Y" flips horizontally
     */
    public void flipView(String xy) {
        // Any other string leaves both flags unchanged and only reapplies the transforms.
        if ("X".equals(xy)) {
            isFlippedVertical = !isFlippedVertical;
        } else if ("Y".equals(xy)) {
            isFlippedHorizontal = !isFlippedHorizontal;
        }

        applyTransformations();

    }

    /**
     * Apply all transformations with bounds updating
     */
    private void applyTransformations() {
        // Ensure we have valid dimensions before applying transforms
        if (contentParentView.getWidth() > 0 && contentParentView.getHeight() > 0) {
            // Before the wrapper is laid out the pivot is left as it is; onMeasure also centres it
            // once content has a size.
            contentParentView.setPivotX(contentParentView.getWidth() / 2f);
            contentParentView.setPivotY(contentParentView.getHeight() / 2f);
        }

        // Apply rotation transformations
        contentParentView.setRotationX(sldXValue);
        contentParentView.setRotationY(sldYValue);
        contentParentView.setRotation(sldZValue);

        // Apply flip transformations
        float scaleX = isFlippedHorizontal ? -1f : 1f;
        float scaleY = isFlippedVertical ? -1f : 1f;
        // The current magnitude is kept and only the sign comes from the flip flags, so a flip
        // never changes size and reapplying gives the same result.
        float currentScaleX = contentParentView.getScaleX();
        float currentScaleY = contentParentView.getScaleY();
        contentParentView.setScaleX(Math.abs(currentScaleX) * scaleX);
        contentParentView.setScaleY(Math.abs(currentScaleY) * scaleY);

        // Update bounds after transformation
        updateBoundsAfterTransform();
    }


    // Update bounds after transformation
    private void updateBoundsAfterTransform() {
        // Don't update bounds if we don't have valid dimensions yet
        if (contentParentView.getWidth() <= 0 || contentParentView.getHeight() <= 0) {
            return;
        }

        // Uses the wrapper's laid-out size, before any transform.
        updateBoundsPreview(contentParentView.getWidth(), contentParentView.getHeight());
    }

    // Resize this view to fit the transformed content
    private void updateBoundsPreview(int originalWidth, int originalHeight) {
        // Create a camera for 3D transformations
        Camera camera = new Camera();
        // Builds the wrapper's transform as a matrix and maps its rectangle to get the
        // axis-aligned bounds after rotation, tilt and flip. Example: a 200 by 100 wrapper rotated
        // 90 degrees about Z maps to 100 by 200, so with an 84-pixel margin the frame is asked for
        // 268 by 368.
        Matrix matrix = new Matrix();

        // Apply 3D transformations to the matrix
        camera.save();
        camera.setLocation(0, 0, -8);
        camera.rotateX(sldXValue);
        camera.rotateY(sldYValue);
        camera.rotateZ(-sldZValue); // Negative for correct rotation direction
        camera.getMatrix(matrix);
        camera.restore();

        // Set the rotation center
        float centerX = originalWidth / 2f;
        float centerY = originalHeight / 2f;
        // Translating before and after makes the rotation turn about the wrapper's centre instead
        // of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        // Apply flip transformations
        float scaleX = isFlippedHorizontal ? -1f : 1f;
        float scaleY = isFlippedVertical ? -1f : 1f;
        // A flip about the centre does not change the size of the bounds.
        matrix.postScale(scaleX, scaleY, centerX, centerY);

        // Map the original rectangle to see its new bounds
        RectF rectF = new RectF(0, 0, originalWidth, originalHeight);
        matrix.mapRect(rectF);

        // Calculate the new view dimensions
        int padding = handleSize + contentPadding;
        int newWidth = (int) rectF.width() + (padding * 2);
        int newHeight = (int) rectF.height() + (padding * 2);

        // Update the layout parameters
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout params are rewritten only when the size differs, so repeated calls do not request
        // extra layouts.
        if (lp != null && (lp.width != newWidth || lp.height != newHeight)) {
            lp.width = newWidth;
            lp.height = newHeight;
            setLayoutParams(lp);
        }

        // Sync handlers after layout params change
        post(() -> syncHandlerContainer());
    }

    /**
     * Invalidate cached eraser bitmaps - call when main bitmap changes externally
     */
    public void invalidateEraserCache() {
        // Clearing these makes the next ACTION_DOWN in eraser mode copy the newly shown bitmap as
        // both pristine and working copy; the overlay bitmap is kept and reused if its size still
        // matches.
        originalBitmap = null;
        workingBitmap = null;
        eraserBitmap = null;
        eraserCanvas = null;
        Log.d("ERASER_DEBUG", "Eraser cache invalidated");
    }

    /**
     * Prepares a stroke from the image view's current bitmap. originalBitmap is copied only when
     * missing or of another size, so it stays the pristine version across strokes; workingBitmap
     * is copied from the shown bitmap when missing or resized. A non-bitmap drawable, such as a
     * GIF, leaves everything unprepared.
     */
    private void setupErase() {
        // Get the current bitmap from the image view
        Bitmap currentBitmap = getMainImageBitmap();
        if (currentBitmap == null) {
            return;
        }

        // Recreate the pristine copy when the image size changes
        if (originalBitmap == null || originalBitmap.getWidth() != currentBitmap.getWidth() ||
                originalBitmap.getHeight() != currentBitmap.getHeight()) {
            originalBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            workingBitmap = null; // Force recreation of working bitmap
        }

        // Recreate working bitmap from current state if needed
        if (workingBitmap == null || workingBitmap.getWidth() != currentBitmap.getWidth() ||
                workingBitmap.getHeight() != currentBitmap.getHeight()) {
            workingBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Create canvas for working on the bitmap
        eraseCanvas = new Canvas(workingBitmap);

        // Setup erase paint (for erasing mode - makes pixels transparent)
        erasePaint = new Paint();
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(eraserSize);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR makes every pixel under the stroke fully transparent in workingBitmap.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Setup restore paint (for restore mode - restores from original bitmap)
        restorePaint = new Paint();
        restorePaint.setAntiAlias(true);
        restorePaint.setStyle(Paint.Style.STROKE);
        restorePaint.setStrokeWidth(eraserSize);
        restorePaint.setStrokeCap(Paint.Cap.ROUND);
        restorePaint.setStrokeJoin(Paint.Join.ROUND);

        // For restore mode, we'll use the original bitmap as shader
        if (originalBitmap != null) {
            // The shader lays originalBitmap at the same pixel positions as workingBitmap, since
            // both have one size, so a restore stroke copies back exactly the pixels under it.
            BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            restorePaint.setShader(shader);
        }

        erasePath = new Path();

        // Create overlay bitmap and canvas for showing the eraser circle
        if (overlayBitmap == null || overlayBitmap.getWidth() != workingBitmap.getWidth() ||
                overlayBitmap.getHeight() != workingBitmap.getHeight()) {
            overlayBitmap = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        overlayCanvas = new Canvas(overlayBitmap);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        // Green marks restore mode and red erase mode; setEraserMode recolours an existing paint.
        if (isRestoreMode) {
            circlePaint.setColor(Color.argb(128, 0, 255, 0)); // Semi-transparent green
        } else {
            circlePaint.setColor(Color.argb(128, 255, 0, 0)); // Semi-transparent red
        }
        circlePaint.setStrokeWidth(3f);

    }

    private void handleEraser(MotionEvent event) {
        if (contentImageView == null || contentImageView.getDrawable() == null) {
            return;
        }

        // The working point sits 80dp above the finger. Example: at density 3 a touch at y 500
        // works at y 260 before mapping.
        float menuOffsetY = event.getY() - (getResources().getDisplayMetrics().density * 80);

        // View coordinates are scaled by bitmap size over ImageView size. Example: a 1000x800
        // bitmap shown at 500x400 maps touch (100, 50) to (200, 100).
        // Touches are local to this frame; the image sits inside the content's margin and padding.
        float[] pos = mapTouchToBitmap(event.getX() - contentParentView.getLeft() - contentImageView.getLeft(),
                menuOffsetY - contentParentView.getTop() - contentImageView.getTop());
        float currentX = pos[0];
        float currentY = pos[1];

        // Clamp to bitmap bounds to avoid circle vanishing
        if (workingBitmap != null) {
            currentX = Math.max(0, Math.min(currentX, workingBitmap.getWidth() - 1));
            currentY = Math.max(0, Math.min(currentY, workingBitmap.getHeight() - 1));
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke starts by rebuilding canvas, paints, path and overlay, so size or
                // mode changes take full effect from the next touch down.
                setupErase();
                if (workingBitmap != null) {
                    touchX = currentX;
                    touchY = currentY;
                    erasePath.moveTo(currentX, currentY);
                    drawEraserRing(currentX, currentY);
                    // A new combined bitmap is shown during the stroke so the ring is visible
                    // without being painted into workingBitmap.
                    Bitmap combinedBitmap = combineBitmaps(workingBitmap, overlayBitmap);
                    updateDisplayedImage(combinedBitmap);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (erasePath != null && eraseCanvas != null) {
                    // Its using quadratic bezier for smoother path rather than moveTo(),lineTo()
                    erasePath.quadTo(touchX, touchY, (currentX + touchX) / 2, (currentY + touchY) / 2);
                    touchX = currentX;
                    touchY = currentY;

                    // Draw the actual change on the main bitmap
                    eraseCanvas.drawPath(erasePath, isRestoreMode ? restorePaint : erasePaint);
                    // Each move draws only the newest curve segment and restarts the path at the
                    // last point, so earlier segments are not drawn again.
                    erasePath.reset();
                    erasePath.moveTo(touchX, touchY);

                    // Draw the eraser ring
                    drawEraserRing(currentX, currentY);

                    // Combine working bitmap and overlay for display
                    Bitmap combinedBitmap = combineBitmaps(workingBitmap, overlayBitmap);
                    updateDisplayedImage(combinedBitmap);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (erasePath != null && eraseCanvas != null) {
                    // The stroke ends with a straight segment to the lift point; the overlay is
                    // then cleared and the plain working bitmap shown.
                    erasePath.lineTo(currentX, currentY);
                    eraseCanvas.drawPath(erasePath, isRestoreMode ? restorePaint : erasePaint);
                    erasePath.reset();
                    
                    // Clear overlay and show clean bitmap
                    if (overlayCanvas != null) {
                        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    updateDisplayedImage(workingBitmap);
                }
                break;
        }
    }

    /**
     * Clears the overlay and draws one ring at the point in bitmap coordinates. The radius is half
     * the eraser size scaled by bitmap width over view width: size 30 on a 1000-pixel bitmap shown
     * at 500 gives 15 * 2 = 30 bitmap pixels.
     */
    private void drawEraserRing(float x, float y) {
        if (overlayCanvas != null && circlePaint != null) {
            // Clear the overlay canvas
            overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            float radius = eraserSize;
            if (workingBitmap != null && contentImageView != null) {
                // Scale the eraser size to match current display scale
                float scaleX = workingBitmap.getWidth() / (float) contentImageView.getWidth();
                radius = (eraserSize / 2.0f) * scaleX;
            }
            
            overlayCanvas.drawCircle(x, y, radius, circlePaint);
        }
    }

    /**
     * Returns base itself when there is no overlay; otherwise a new bitmap on each call, with base
     * underneath and overlay on top.
     */
    private Bitmap combineBitmaps(Bitmap base, Bitmap overlay) {
        if (base == null) return null;
        if (overlay == null) return base;

        // Create a new bitmap to combine both
        Bitmap combined = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);

        // Draw the base bitmap
        canvas.drawBitmap(base, 0, 0, null);

        // Draw the overlay
        canvas.drawBitmap(overlay, 0, 0, null);

        return combined;
    }

    // Map view touch coordinates to bitmap coordinates
    private float[] mapTouchToBitmap(float touchX, float touchY) {
        // Scales each axis separately from view size to bitmap size; with no bitmap or an unlaid
        // image view the point is returned unscaled.
        Bitmap bitmap = getMainImageBitmap();
        if (bitmap == null || contentImageView == null) {
            return new float[]{touchX, touchY};
        }

        // Get bitmap dimensions
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // Get imageView dimensions
        int viewWidth = contentImageView.getWidth();
        int viewHeight = contentImageView.getHeight();

        if (viewWidth == 0 || viewHeight == 0) {
            return new float[]{touchX, touchY};
        }

        // Calculate scale factors
        float scaleX = (float) bmpWidth / viewWidth;
        float scaleY = (float) bmpHeight / viewHeight;

        // Scale touch coordinates to bitmap space
        float mappedX = touchX * scaleX;
        float mappedY = touchY * scaleY;

        return new float[]{mappedX, mappedY};
    }

    /**
     * Turning the eraser off clears the ring and shows workingBitmap, so the edits stay on screen.
     */
    public void setEraserEnabled(boolean enabled) {
        isEraserEnabled = enabled;

        if (!enabled) {
            // Clear the overlay when eraser is disabled
            if (overlayCanvas != null) {
                overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            // Restore the working bitmap to remove any leftover overlay
            if (workingBitmap != null) {
                updateDisplayedImage(workingBitmap);
            }
        }
    }

    /**
     * The mode can change between strokes; the new paint applies from the next drawn segment, and
     * the restore shader is rebuilt from originalBitmap.
     */
    public void setEraserMode(boolean isRestore) {
        this.isRestoreMode = isRestore;

        // Update circle color
        if (circlePaint != null) {
            if (isRestore) {
                circlePaint.setColor(Color.argb(128, 0, 255, 0)); // Semi-transparent green
            } else {
                circlePaint.setColor(Color.argb(128, 255, 0, 0)); // Semi-transparent red
            }
        }

        // Update restore paint with current original bitmap
        if (isRestore && restorePaint != null && originalBitmap != null) {
            BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            restorePaint.setShader(shader);
        }
    }
    /**
     * Updates existing paints at once; the value is not clamped here, only in plusEraserSize and
     * minusEraserSize.
     */
    public void setEraserSize(float size) {
        this.eraserSize = size;
        if (erasePaint != null) {
            erasePaint.setStrokeWidth(size);
        }
        if (restorePaint != null) {
            restorePaint.setStrokeWidth(size);
        }
    }

    public int getEraserSize() {
        return (int) eraserSize;
    }

    /**
     * Steps of 2 up to a cap of 200.
     */
    public void plusEraserSize() {
        this.eraserSize += 2.0f;
        if (this.eraserSize > 200f) {
            this.eraserSize = 200f;
        }
        setEraserSize(this.eraserSize);
    }

    public void minusEraserSize() {
        this.eraserSize -= 2.0f;
        if (this.eraserSize < 10f) {
            this.eraserSize = 10f;
        }
        setEraserSize(this.eraserSize);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Move, rotate and scale each arrive as start, change and end; pinch and handle scaling both
     * use the same three scale callbacks.
     */
    public interface StickerEventListener {
        void onDelete(EditableStickerView view);
        void onLock(EditableStickerView view, boolean isLocked);
        void onTap(EditableStickerView view);
        void onMoveStart(EditableStickerView view);
        void onMoveChange(EditableStickerView view);
        void onMoveEnd(EditableStickerView view);
        void onRotateStart(EditableStickerView view);
        void onRotateChange(EditableStickerView view);
        void onRotateEnd(EditableStickerView view);
        void onScaleStart(EditableStickerView view);
        void onScaleChange(EditableStickerView view);
        void onScaleEnd(EditableStickerView view);
        void onCopy(EditableStickerView view);
        void onReset(EditableStickerView view);
    }

    /**
     * Called when setComponentInfo or setTextInfo has finished, including from the asynchronous
     * image load callbacks.
     */
    public interface OnLoadingFinishedListener {
        void onFinished();
    }

    // Pinch-to-scale listener
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * getScaleFactor is relative to the previous event, so the running product is the factor
         * since the pinch began. Example: 1.1 then 1.2 accumulate to 1.32.
         */
        private float accumulatedScaleFactor = 1.0f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each pinch starts from 1 and takes the current text or image size as its base.
            accumulatedScaleFactor = 1.0f;

            if (!isText && contentImageView != null) {
                initialContentWidth = contentImageView.getWidth();
                initialContentHeight = contentImageView.getHeight();
            } else if (isText && curvedLabel != null) {
                initialFontSize = curvedLabel.getTextSize();
            }
            if (eventListener != null) {
                eventListener.onScaleStart(EditableStickerView.this);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            accumulatedScaleFactor *= scaleFactor;
            
            // Apply scale immediately with throttling
            applyScale(accumulatedScaleFactor, true); // true = throttled for gesture
            
            if(eventListener != null) {
                eventListener.onScaleChange(EditableStickerView.this);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Apply final scale
            applyScale(accumulatedScaleFactor, false); // false = not throttled
            if (eventListener != null) {
                eventListener.onScaleEnd(EditableStickerView.this);
            }
        }
    }

    public void setEventListener(StickerEventListener listener) {
        this.eventListener = listener;
    }

    public void setStickerEventListener(StickerEventListener listener) {
        setEventListener(listener);
    }
    /**
     * Also writes the flag into both attached infos so it is saved; handles hide while locked, and
     * updateVisuals redraws the border state.
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
        
        // Update elementInfo and textInfo states if they exist
        if (elementInfo != null) {
            elementInfo.setLocked(locked);
        }
        if (textInfo != null) {
            textInfo.setLocked(locked);
        }

        if (vwHandler != null) {
            vwHandler.setHandlersVisible(!isLocked);
        }

        updateVisuals();
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Programmatically trigger a delete action and notify the listener.
     */
    public void performDelete() {
        if (eventListener != null) {
            eventListener.onDelete(this);
        }
    }

    /**
     * Programmatically trigger a tap action and notify the listener.
     */
    public void performTap() {
        if (eventListener != null) {
            eventListener.onTap(this);
        }
    }

    public boolean isText() {
        return isText;
    }

    // Getter and setter for animationDelayMs
    public int getAnimationDelay() {
        return animationDelayMs;
    }

    public void setAnimationDelay(int delay) {
        this.animationDelayMs = delay;
    }

    /**
     * Reports the sticker-selection flag, not Android input focus.
     */
    @Override
    public boolean isFocused() {
        return isFocusedSticker;
    }

    public void setFocusedSticker(boolean focus) {
        this.isFocusedSticker = focus;
    }

    /**
     * Unlike setTextCurvature, this takes the raw curve value and does not update elementInfo.
     */
    public void setCurve(float curve) {
        if (curvedLabel != null) {
            curvedLabel.setCurve(curve);
            post(() -> updateContentMargins());
        }
    }

    public void setLetterSpacing(float spacing) {
        if (curvedLabel != null) {
            curvedLabel.setLetterSpacing(spacing);
            post(() -> updateContentMargins());
        }
    }

    public void setLineSpacing(float spacing) {
        if (curvedLabel != null) {
            curvedLabel.setLineSpacing(spacing);
            post(() -> updateContentMargins());
        }
    }

    public void setTextShadow(int color, float radius, float dx, float dy) {
        if (curvedLabel != null) {
            curvedLabel.setShadow(color, radius, dx, dy);
        }
    }

    /**
     * The gradient is switched off first so the pattern shader draws the text; REPEAT tiles the
     * pattern across the label.
     */
    public void setTextPattern(Bitmap patternBitmap) {
        if (curvedLabel != null && patternBitmap != null) {
            // Disable gradient first (without resetting text color)
            curvedLabel.setGradientColors(null, "Linear", false);
            // Apply pattern as BitmapShader
            BitmapShader shader = new BitmapShader(
                    patternBitmap,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
            );
            curvedLabel.setPatternShader(shader);
        }
    }

    /**
     * Clears gradient and pattern before setting the solid colour, so the colour alone remains.
     */
    public void setTextColor(int color) {
        if (curvedLabel != null) {
            // Disable gradient and pattern first (without resetting text color)
            curvedLabel.setGradientColors(null, "Linear", false);
            curvedLabel.setPatternShader(null);
            // Now set the solid color
            curvedLabel.setTextColor(color);
        }
    }

    /**
     * Black is the fallback when no label exists.
     */
    public int getTextColor() {
        if (curvedLabel != null) {
            return curvedLabel.getCurrentTextColor();
        }
        return Color.BLACK;
    }

    /**
     * Clears the pattern so only the gradient remains.
     */
    public void setTextGradient(int[] colors, boolean isVertical) {
        if (curvedLabel != null) {
            // Disable pattern first
            curvedLabel.setPatternShader(null);
            curvedLabel.setGradientColors(colors, "Linear", isVertical);
        }
    }

    public void setTextTypeface(Typeface typeface) {
        if (curvedLabel != null) {
            curvedLabel.setCustomTypeface(typeface);
        }
    }

    public void setTextStyle(boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikethrough) {
        if (curvedLabel != null) {
            curvedLabel.setBold(isBold);
            curvedLabel.setItalic(isItalic);
            curvedLabel.setUnderlined(isUnderlined);
            curvedLabel.setStrikethrough(isStrikethrough);
        }
    }

    // Applies a repeating background pattern to text stickers
    public void setBGPattern(Bitmap patternBitmap) {
        // Uses bgAlpha scaled to 0..255 and sets bgColor to 0, so the solid-colour paths in
        // setBgAlpha, applyScale and updateContentMargins no longer paint a colour, and
        // getTextInfo saves none.
        if (isText && curvedLabel != null && patternBitmap != null) {
            BitmapShader shader = new BitmapShader(
                    patternBitmap,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
            );
            // Apply using bgAlpha setting
            int alpha = (int) ((bgAlpha / 100.0f) * 255);
            curvedLabel.setBackgroundPatternShader(shader, alpha);
            bgColor = 0; // Reset color as we are using a pattern/shader now
        }
    }

    /**
     * Unparsable hex strings become black, "Vertical" anywhere in the orientation makes it
     * vertical, and an empty or null array does nothing.
     */
    public void setGradientColors(String[] hexColors, String type, String orientation) {
        // This is for CurvedLabel (Text stickers)
        if (curvedLabel != null && hexColors != null && hexColors.length > 0) {
            
            // Convert Hex strings to ints
            int[] colorInts = new int[hexColors.length];
            for (int i = 0; i < hexColors.length; i++) {
                try {
                    colorInts[i] = Color.parseColor(hexColors[i]);
                } catch (Exception e) {
                    colorInts[i] = Color.BLACK;
                }
            }
            
            boolean isVertical = orientation != null && orientation.contains("Vertical");
            
            // Use the existing setGradientColors in CurvedLabel
            curvedLabel.setGradientColors(colorInts, type, isVertical);
        }
    }

    /**
     * Applies a background gradient to text stickers
     */
    public void setBGGradient(String[] colorsHex, String styleLinear, String orientationHorizontal) {
        // Uses the label's size, or the frame's while the label has not been laid out, and does
        // nothing while both are zero. The gradient replaces any solid colour, which is set to 0.
        if (isText && curvedLabel != null) {
            // Get dimensions
            int w = curvedLabel.getWidth();
            int h = curvedLabel.getHeight();

            if (w == 0) w = getWidth();
            if (h == 0) h = getHeight();

            if (w > 0 && h > 0) {
                Shader bgShader = generateBGGradient(colorsHex, styleLinear, orientationHorizontal, w, h);
                int alpha = (int) ((bgAlpha / 100.0f) * 255);
                curvedLabel.setBackgroundPatternShader(bgShader, alpha);
                // Clear simple color
                bgColor = 0;
            }
        }
    }

    // Helper to generate the background gradient shader
    private Shader generateBGGradient(String[] colors, String type, String orientation, int width, int height) {
        // Supports Linear with Horizontal or Vertical orientation, Radial centred with a radius of
        // the full width, and Sweep around the centre; any other type or orientation returns null.
        // Colour strings go through Color.parseColor without a catch, so a malformed one throws.
        // Centres use integer division: 301 wide gives x 150.
        Shader bgShaderPaint = null;
        int[] bgGradColor = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            bgGradColor[i] = Color.parseColor(colors[i]);
        }

        if (type.equals("Linear")) {
            if (orientation.equals("Horizontal")) {
                bgShaderPaint = new LinearGradient(0, 0, width, 0, bgGradColor, null, Shader.TileMode.CLAMP);
            } else if (orientation.equals("Vertical")) {
                bgShaderPaint = new LinearGradient(0, 0, 0, height, bgGradColor, null, Shader.TileMode.CLAMP);
            }
        } else if (type.equals("Radial")) {
            bgShaderPaint = new RadialGradient(width / 2, height / 2, width, bgGradColor, null, Shader.TileMode.CLAMP);
        } else if (type.equals("Sweep")) {
            bgShaderPaint = new SweepGradient(width / 2, height / 2, bgGradColor, null);
        }
        return bgShaderPaint;
    }
    /**
     * Creates a deep copy of this EditableStickerView
     */
    public EditableStickerView copy() {
        // Create a new EditableStickerView with same context
        EditableStickerView newSticker = new EditableStickerView(getContext());

        // Copy basic properties
        newSticker.isText = this.isText;
        // Fields are copied directly where possible, and bgColor and bgAlpha are assigned before
        // their setters so each setter sees both values. Text stickers rebuild the label and copy
        // its properties one by one; image stickers go through getComponentInfo, which refreshes
        // this sticker's ElementInfo, and a copy of it.
        newSticker.isLocked = this.isLocked;

        // Copy rotation and flip values
        newSticker.sldXValue = this.sldXValue;
        newSticker.sldYValue = this.sldYValue;
        newSticker.sldZValue = this.sldZValue;
        newSticker.isFlippedHorizontal = this.isFlippedHorizontal;
        newSticker.isFlippedVertical = this.isFlippedVertical;

        // Copy scale and rotation
        newSticker.setScaleX(this.getScaleX());
        newSticker.setScaleY(this.getScaleY());
        // setRotation stores sldZValue and applies transforms before content exists;
        // applyTransformations runs again at the end once content is set.
        newSticker.setRotation(this.getRotation());
        
        // Copy translation values for consistent positioning
        newSticker.setTranslationX(this.getTranslationX());
        newSticker.setTranslationY(this.getTranslationY());

        // Copy enable flags
        newSticker.setEnableClose(this.enableClose);
        newSticker.setEnableRotate(this.enableRotate);
        newSticker.setEnableFlip(this.enableFlip);
        newSticker.setEnableScale(this.enableScale);
        newSticker.setEnableCopy(this.enableCopy);
        newSticker.setEnableLock(this.enableLock);

        // Copy visibility
        newSticker.setControlVisible(this.showEditingHandlers);
        newSticker.bgAlpha= this.bgAlpha;
        newSticker.bgColor= this.bgColor;
        if (this.bgColor != Color.TRANSPARENT) {
            newSticker.setBgColor(this.bgColor);
        }
        newSticker.setBgAlpha(this.bgAlpha);

        // Copy content based on type
        if (this.isText && this.curvedLabel != null) {
            // Copy text sticker
            newSticker.setStickerText(this.curvedLabel.getText().toString());

            // Copy text properties
            newSticker.curvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.curvedLabel.getTextSize());
            newSticker.curvedLabel.setTextColor(this.curvedLabel.getCurrentTextColor());
            newSticker.curvedLabel.setCustomTypeface(this.curvedLabel.getTypeface());
            newSticker.curvedLabel.setCurve(this.curvedLabel.getCurve());

            // Copy style properties
            newSticker.curvedLabel.setBold(this.curvedLabel.isBold());
            newSticker.curvedLabel.setItalic(this.curvedLabel.isItalic());
            newSticker.curvedLabel.setUnderlined(this.curvedLabel.isUnderlined());
            newSticker.curvedLabel.setStrikethrough(this.curvedLabel.isStrikethrough());

            // Copy spacing
            newSticker.curvedLabel.setLetterSpacing(this.curvedLabel.getLetterSpacing());
            newSticker.curvedLabel.setLineSpacing(this.curvedLabel.getLineSpacing());

            // Copy stroke properties
            newSticker.curvedLabel.setStroke(
                    this.curvedLabel.getStrokeColor(),
                    this.curvedLabel.getStrokeWidth(),
                    this.curvedLabel.getStrokeOpacity()
            );

            // Copy shadow
            newSticker.curvedLabel.setShadow(
                    this.curvedLabel.getShadowColor(),
                    this.curvedLabel.getShadowRadius(),
                    this.curvedLabel.getShadowDx(),
                    this.curvedLabel.getShadowDy()
            );

            // Copy gradient
            newSticker.curvedLabel.setGradientColors(
                    this.curvedLabel.getGradientColors(),
                    this.curvedLabel.getGradientType(),
                    this.curvedLabel.isGradientVertical()
            );

        } else {
            // Copy image sticker
            newSticker.isText = false;

            // Copy the component info for image stickers
            newSticker.setComponentInfo(this.getComponentInfo().copy());

            // Copy color properties
            newSticker.hueProg = this.hueProg;
            // setHueProg also clears the tint when the hue is not 1, and reapplies the filter.
            newSticker.setHueProg(this.hueProg);
        }

        // Force layout update
        newSticker.applyTransformations();

        return newSticker;
    }

    public int getHueProg() {
        return hueProg;
    }

    /**
     * GIFs and other non-bitmap drawables give null, so the eraser has nothing to draw on.
     */
    public Bitmap getMainImageBitmap() {
        if (contentImageView != null && contentImageView.getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) contentImageView.getDrawable()).getBitmap();
        }
        return null;
    }

    /**
     * Get the original source bitmap
     */
    public Bitmap getOriginalBitmap() {
        // Falls back to the shown bitmap, which may already carry eraser edits.
        if (sourceBitmap != null) return sourceBitmap;
        return getMainImageBitmap();
    }

    /**
     * Set a new bitmap directly to the main image view
     */
    public void setMainImageBitmap(Bitmap bitmap) {
        // The first bitmap set becomes sourceBitmap and later ones do not replace it, whereas
        // updateOriginalBitmap always replaces it. Both drop the eraser copies so the next stroke
        // starts from the new bitmap.
        if (contentImageView != null) {
            if (sourceBitmap == null) {
                sourceBitmap = bitmap;
            }
            invalidateEraserCache();
            contentImageView.setImageBitmap(bitmap);
            // Reapply color filters if needed
            applyCurrentColorFilter();
        }
    }

    public void updateOriginalBitmap(Bitmap bitmap) {
        if (contentImageView != null) {
            this.sourceBitmap = bitmap;
            invalidateEraserCache();
            contentImageView.setImageBitmap(bitmap);
            applyCurrentColorFilter();
        }
    }

    /**
     * Used by the eraser on every frame; it keeps the eraser copies and sourceBitmap.
     */
    public void updateDisplayedImage(Bitmap bitmap) {
        if (contentImageView != null) {
            contentImageView.setImageBitmap(bitmap);
            applyCurrentColorFilter();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        setMainImageBitmap(bitmap);
    }

    /**
     * A hue other than 1 clears the tint in the view and in elementInfo; the hue is stored in
     * elementInfo either way.
     */
    public void setHueProg(int progress) {
        this.hueProg = progress;
        if (progress != 1) {
            this.imageTintColor = 0;
            if (elementInfo != null) {
                elementInfo.setSTC_COLOR(0);
            }
        }
        if (elementInfo != null) {
            elementInfo.setSTC_HUE(progress);
        }
        applyCurrentColorFilter();
    }

    /**
     * Stores the current state of the sticker as its "initial" state.
     * Should be called after a sticker is fully loaded and configured.
     */
    public void storeInitialState() {
        // A wrapper width of 0 means no layout yet, so the snapshot is posted to capture the
        // laid-out size; otherwise it is taken at once. Each call replaces the previous snapshot.
        if (contentParentView != null && contentParentView.getWidth() == 0) {
            post(() -> {
                initialState = new StickerState(this);
                Log.d("RESET_DEBUG", "Stored initial state (after layout) - X: " + getX() + ", Y: " + getY() + ", Width: " + (contentParentView != null ? contentParentView.getWidth() : 0) + ", Height: " + (contentParentView != null ? contentParentView.getHeight() : 0));
            });
        } else {
            initialState = new StickerState(this);
            Log.d("RESET_DEBUG", "Stored initial state - X: " + getX() + ", Y: " + getY() + ", Width: " + (contentParentView != null ? contentParentView.getWidth() : 0) + ", Height: " + (contentParentView != null ? contentParentView.getHeight() : 0));
        }
    }

    /**
     * Resets the sticker to its initial state, but keeps it visible and focused.
     */
    public void reset() {
        // Without a stored snapshot only the current transforms are reapplied, and the sticker is
        // shown and focused.
        if (initialState != null) {
            initialState.restore(this);
        }
        applyTransformations();
        requestLayout();
        setControlVisible(true);
        setFocusedSticker(true);
    }

    /**
     * Clears rotation, tilt, flip and scale and centres the frame in its parent when the parent
     * has a size; otherwise it zeroes the drag translation.
     */
    private void hardReset() {
        sldXValue = 0f;
        sldYValue = 0f;
        sldZValue = 0f;
        isFlippedHorizontal = false;
        isFlippedVertical = false;
        setScaleX(1.0f);
        setScaleY(1.0f);
        setRotation(0f);
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();
            if (parentWidth > 0 && parentHeight > 0) {
                // Center inside the parent
                setRawPosition((parentWidth - getWidth()) / 2f, (parentHeight - getHeight()) / 2f);
                return;
            }
            setTranslationX(0f);
            setTranslationY(0f);
        }
    }

    /**
     * Snapshot of position, transforms, colours, image alpha, wrapper size and, for text, every
     * label property.
     */
    private static class StickerState {
        float x, y, rotation, scaleX, scaleY;
        float sldXValue, sldYValue, sldZValue;
        boolean isFlippedHorizontal, isFlippedVertical;
        int bgColor;
        int bgAlpha;
        int hueProg;
        int imageTintColor;
        float imageAlpha;
        int contentWidth;
        int contentHeight;

        boolean isText;
        int textColor;
        int textAlpha;
        float fontSize;
        float curve;
        Typeface typeface;
        boolean isBold, isItalic, isUnderlined, isStrikethrough;
        float letterSpacing;
        float lineSpacing;
        int strokeColor;
        float strokeWidth;
        int strokeOpacity;
        int shadowColor;
        float shadowRadius, shadowDx, shadowDy;
        int[] gradientColors;
        String gradientType;
        boolean isGradientVertical;
        Shader patternShader;
        Shader backgroundPatternShader;
        int backgroundPatternAlpha;
        boolean enableOverflow;
        int gravity;

        StickerState(EditableStickerView sticker) {
            // Position is captured through getX and getY, that is in wrapper coordinates, which
            // restore passes back to setX and setY.
            this.x = sticker.getX();
            this.y = sticker.getY();
            this.rotation = sticker.getRotation();
            this.scaleX = sticker.getScaleX();
            this.scaleY = sticker.getScaleY();
            this.sldXValue = sticker.sldXValue;
            this.sldYValue = sticker.sldYValue;
            this.sldZValue = sticker.sldZValue;
            this.isFlippedHorizontal = sticker.isFlippedHorizontal;
            this.isFlippedVertical = sticker.isFlippedVertical;
            this.bgColor = sticker.bgColor;
            this.bgAlpha = sticker.bgAlpha;
            this.hueProg = sticker.hueProg;
            this.imageTintColor = sticker.imageTintColor;

            if (!sticker.isText() && sticker.contentImageView != null) {
                this.imageAlpha = sticker.contentImageView.getAlpha();
            } else {
                this.imageAlpha = 1.0f;
            }

            if (sticker.contentParentView != null) {
                // Wrapper size at capture time; restore forces it back as fixed layout params when
                // positive.
                this.contentWidth = sticker.contentParentView.getWidth();
                this.contentHeight = sticker.contentParentView.getHeight();
                Log.d("RESET_DEBUG", "StickerState constructor - Storing size: " + contentWidth + "x" + contentHeight);
            }

            this.isText = sticker.isText;
            if (sticker.isText() && sticker.getCurvedLabel() != null) {
                CurvedLabel label = sticker.getCurvedLabel();
                this.textColor = sticker.getTextColor();
                this.textAlpha = sticker.getTextAlpha();
                this.fontSize = label.getTextSize();
                this.curve = label.getCurve();
                this.typeface = label.getTypeface();
                this.isBold = label.isBold();
                this.isItalic = label.isItalic();
                this.isUnderlined = label.isUnderlined();
                this.isStrikethrough = label.isStrikethrough();
                this.letterSpacing = label.getLetterSpacing();
                this.lineSpacing = label.getLineSpacing();
                this.strokeColor = label.getStrokeColor();
                this.strokeWidth = label.getStrokeWidth();
                this.strokeOpacity = label.getStrokeOpacity();
                this.shadowColor = label.getShadowColor();
                this.shadowRadius = label.getShadowRadius();
                this.shadowDx = label.getShadowDx();
                this.shadowDy = label.getShadowDy();
                this.gradientColors = label.getGradientColors();
                this.gradientType = label.getGradientType();
                this.isGradientVertical = label.isGradientVertical();
                this.patternShader = label.getPatternShader();
                this.backgroundPatternShader = label.getBackgroundPatternShader();
                this.backgroundPatternAlpha = label.getBackgroundPatternAlpha();
                this.enableOverflow = label.isEnableOverflow();
                this.gravity = label.getGravity();
            }
        }

        void restore(EditableStickerView sticker) {
            Log.d("RESET_DEBUG", "Restoring - X: " + x + ", Y: " + y + ", Width: " + contentWidth + ", Height: " + contentHeight);

            // The transform fields are written after setRotation has applied them, so the restored
            // values take effect when reset calls applyTransformations.
            sticker.setX(this.x);
            sticker.setY(this.y);
            sticker.setRotation(this.rotation);
            sticker.setScaleX(this.scaleX);
            sticker.setScaleY(this.scaleY);
            sticker.sldXValue = this.sldXValue;
            sticker.sldYValue = this.sldYValue;
            sticker.sldZValue = this.sldZValue;
            sticker.isFlippedHorizontal = this.isFlippedHorizontal;
            sticker.isFlippedVertical = this.isFlippedVertical;
            Log.d("RESET_DEBUG", "Restoring bgColor: " + String.format("#%08X", bgColor) + ", bgAlpha: " + bgAlpha);
            // Colour before alpha, since setBgAlpha's image branch repaints from bgColor.
            sticker.setBgColor(this.bgColor);
            sticker.setBgAlpha(this.bgAlpha);

            if (!sticker.isText() && sticker.contentImageView != null) {
                // Shows sourceBitmap again, which drops any eraser edits made since the snapshot.
                if (sticker.sourceBitmap != null) {
                    sticker.contentImageView.setImageBitmap(sticker.sourceBitmap);
                }
                sticker.contentImageView.setAlpha(imageAlpha);

                // The wrapper and image are set to the stored size, and the pinch base is reset to
                // it.
                if (contentWidth > 0 && contentHeight > 0) {
                    FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) sticker.contentParentView.getLayoutParams();
                    parentParams.width = contentWidth;
                    parentParams.height = contentHeight;
                    sticker.contentParentView.setLayoutParams(parentParams);
                    sticker.contentParentView.requestLayout();

                    FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) sticker.contentImageView.getLayoutParams();
                    imageParams.width = contentWidth;
                    imageParams.height = contentHeight;
                    sticker.contentImageView.setLayoutParams(imageParams);
                    sticker.contentImageView.requestLayout();

                    sticker.initialContentWidth = contentWidth;
                    sticker.initialContentHeight = contentHeight;
                }
            }

            // A tint wins; a hue of 1 just clears the filter, and any other hue goes through
            // setHueProg, which also clears the tint.
            if (this.imageTintColor != 0) {
                sticker.setColorFilter(this.imageTintColor);
            } else {
                if (this.hueProg == 1) {
                    if (sticker.contentImageView != null) {
                        sticker.contentImageView.clearColorFilter();
                    }
                    sticker.hueProg = 1;
                } else {
                    sticker.setHueProg(this.hueProg);
                }
            }

            if (sticker.isText() && sticker.getCurvedLabel() != null) {
                CurvedLabel label = sticker.getCurvedLabel();
                // setTextColor clears gradient and pattern, so both are restored after it from the
                // snapshot.
                sticker.setTextColor(textColor);
                // setTextAlpha sets the frame's alpha from the saved percentage.
                sticker.setTextAlpha(textAlpha);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                label.setCurve(curve);
                label.setTypeface(typeface);
                label.setCustomTypeface(typeface);
                label.setBold(isBold);
                label.setItalic(isItalic);
                label.setUnderlined(isUnderlined);
                label.setStrikethrough(isStrikethrough);
                label.setLetterSpacing(letterSpacing);
                label.setLineSpacing(lineSpacing);
                label.setStroke(strokeColor, strokeWidth, strokeOpacity);
                label.setShadow(shadowColor, shadowRadius, shadowDx, shadowDy);
                label.setGradientColors(gradientColors, gradientType, isGradientVertical);
                label.setPatternShader(patternShader);
                label.setBackgroundPatternShader(backgroundPatternShader, backgroundPatternAlpha);
                label.setEnableOverflow(enableOverflow);
                label.setGravity(gravity);

                if (contentWidth > 0 && contentHeight > 0) {
                    FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) sticker.contentParentView.getLayoutParams();
                    parentParams.width = contentWidth;
                    parentParams.height = contentHeight;
                    sticker.contentParentView.setLayoutParams(parentParams);
                    sticker.contentParentView.requestLayout();
                }
                // The saved font size becomes the base for the next scale gesture, and
                // updateContentMargins reapplies margins and the text background.
                sticker.initialFontSize = fontSize;
                sticker.updateContentMargins();
            }

            sticker.post(() -> sticker.syncHandlerContainer());
        }

        /**
         * Numeric values count as equal within 0.5 and flips must match exactly; the position
         * check reads the view's translation.
         */
        boolean matches(EditableStickerView s) {
            boolean basicProps = Math.abs(s.getTranslationX() - x) < 0.5f &&
                    Math.abs(s.getTranslationY() - y) < 0.5f;

            boolean transforms = Math.abs(s.getRotation() - rotation) < 0.5f &&
                    Math.abs(s.sldXValue - sldXValue) < 0.5f &&
                    Math.abs(s.sldYValue - sldYValue) < 0.5f &&
                    Math.abs(s.sldZValue - sldZValue) < 0.5f;

            boolean scales = Math.abs(s.getScaleX() - scaleX) < 0.5f &&
                    Math.abs(s.getScaleY() - scaleY) < 0.5f;

            boolean flips = s.isFlippedHorizontal == isFlippedHorizontal &&
                    s.isFlippedVertical == isFlippedVertical;

            return basicProps && transforms && scales && flips;
        }
    }

    private StickerState initialState;

    /**
     * Get the current content parent view width
     */
    public int getContentWidth() {
        return contentParentView != null ? contentParentView.getWidth() : 0;
    }

    /**
     * Get the current content parent view height
     */
    public int getContentHeight() {
        return contentParentView != null ? contentParentView.getHeight() : 0;
    }

    /**
     * Axis letters are case-insensitive; other strings change nothing but still reapply
     * transforms, and a null axis throws on toUpperCase.
     */
    public void setRotateProg(String axis, int progress) {
        switch (axis.toUpperCase()) {
            case "X":
                sldXValue = progress;
                break;
            case "Y":
                sldYValue = progress;
                break;
            case "Z":
                sldZValue = progress;
                break;
        }
        applyTransformations();
    }

    /**
     * Check if the touch event is actually on the content (not just empty space)
     */
    private boolean isTouchOnContent(MotionEvent event) {
        if (contentParentView == null) return false;
        
        float touchX = event.getX();
        float touchY = event.getY();

        int left = contentParentView.getLeft();
        int top = contentParentView.getTop();
        int right = contentParentView.getRight();
        int bottom = contentParentView.getBottom();

        return touchX >= left && touchX <= right && touchY >= top && touchY <= bottom;
    }

    public CurvedLabel getCurvedLabel() {
        return curvedLabel;
    }

    public void lockSticker() {

    }
}
