/*
 * Shows a floating horizontal toolbar of five round icon buttons for delete, reset, flip, copy and
 * lock, and passes taps to one OnMenuItemClickListener. Delete and reset first ask for
 * confirmation in a dialog. Flip and copy fire at once. Lock flips a Boolean kept in the lock
 * button's tag, swaps its icon and hides the other four buttons. After the view is added to a
 * parent, the owner calls updatePosition with the layer's centre, rotation and scale to place the
 * bar above the layer, or below it. Touches that miss every visible button are refused, so they
 * reach the views underneath.
 */
package com.galnenex.education.stickers.text;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.galnenex.education.R;

public class HandlerMenuView extends LinearLayout {
    private ImageView closeBtn;
    private ImageView resetBtn;
    private ImageView flipBtn;
    private ImageView copyBtn;
    private ImageView lockBtn;
    
    /**
     * Stays null until setOnMenuItemClickListener is called, so every handler checks it first; the
     * lock toggle still changes local state even with no listener.
     */
    private OnMenuItemClickListener listener;
    
    public interface OnMenuItemClickListener {
        void onCloseClick();
        void onResetClick();
        void onFlipClick();
        void onCopyClick();
        void onLockClick(boolean isLocked);
    }

    public HandlerMenuView(Context context) {
        super(context);
        init();
    }

    /**
     * Buttons are added in the order close, reset, flip, copy, lock, which fixes their
     * left-to-right order and the order dispatchTouchEvent tests them in.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(false);
        setFocusable(false);
        
        int minWidth = dpToPx(200);
        int minHeight = dpToPx(40);
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(16));
        bg.setColor(Color.parseColor("#E6FFFFFF"));
        setBackground(bg);
        setElevation(dpToPx(4));
        
        closeBtn = createButton(R.drawable.ic_bin);
        resetBtn = createButton(R.drawable.ic_control_reset);
        flipBtn = createButton(R.drawable.ic_control_flip);
        copyBtn = createButton(R.drawable.ic_control_copy);
        lockBtn = createButton(R.drawable.ic_control_unlock);
        
        addView(closeBtn);
        addView(resetBtn);
        addView(flipBtn);
        addView(copyBtn);
        addView(lockBtn);
        
        setupClickListeners();
    }

    /**
     * Each button is 30dp square with 5dp margins on both sides, taking 40dp of width; five of
     * them fill exactly the 200dp that onMeasure forces. With 4dp padding, the icon has 22dp
     * inside the oval.
     */
    private ImageView createButton(int resId) {
        ImageView btn = new ImageView(getContext());
        int size = dpToPx(30);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(dpToPx(5), 0, dpToPx(5), 0);
        btn.setLayoutParams(params);
        btn.setImageResource(resId);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.OVAL);
        btnBg.setColor(Color.WHITE);
        // setStroke takes an int width, so the float dpToPx result is rounded; at density 1.5 this
        // gives 2.25 rounded to 2px.
        btnBg.setStroke(Math.round(dpToPx(1.5f)), Color.parseColor("#80000000"));
        
        btn.setBackground(btnBg);
        
        int padding = dpToPx(4);
        btn.setPadding(padding, padding, padding, padding);
        
        return btn;
    }
    
    private void setupClickListeners() {
        closeBtn.setOnClickListener(v -> showConfirmationDialog("Delete Layer?", "Are you sure you want to delete this layer?", () -> {
            if (listener != null) listener.onCloseClick();
        }));
        
        resetBtn.setOnClickListener(v -> showConfirmationDialog("Reset Layer?", "Are you sure you want to reset this Layer?", () -> {
            if (listener != null) listener.onResetClick();
        }));

        flipBtn.setOnClickListener(v -> {
            if (listener != null) listener.onFlipClick();
        });

        copyBtn.setOnClickListener(v -> {
            if (listener != null) listener.onCopyClick();
        });

        // The lock state lives only in the tag. A missing tag counts as unlocked, so the first tap
        // locks. setLockState writes the same tag.
        lockBtn.setOnClickListener(v -> {
            boolean isLocked = (lockBtn.getTag() != null && (boolean) lockBtn.getTag());
            isLocked = !isLocked; 

            lockBtn.setTag(isLocked);
            lockBtn.setImageResource(isLocked ? R.drawable.ic_control_lock : R.drawable.ic_control_unlock);

            updateButtonsVisibility(isLocked);

            if (listener != null) listener.onLockClick(isLocked); 
        });
    }

    /**
     * Needs the view to already have a parent; without one it returns and changes nothing.
     */
    public void updatePosition(float centerX, float centerY, float rotation, float scaleX, float scaleY, int originalWidth, int originalHeight) {
        if (getParent() == null) return;
        
        // Before the first layout, width and height are 0. Measuring and laying out here gives the
        // fixed 200x40dp size that the placement maths below depends on.
        if (getWidth() == 0 || getHeight() == 0) {
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        
        float buttonHeight = dpToPx(30);
        float spacing = dpToPx(5); 
        float safeSpacing = dpToPx(12);
        
        // Half-extents of the layer after scaling. Rotation is applied to them below.
        float halfW = (originalWidth / 2f) * scaleX;
        float halfH = (originalHeight / 2f) * scaleY;

        double angleRad = Math.toRadians(rotation);
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);

        // These are vertical offsets from the centre of the rotated box's corners (y' = x·sin +
        // y·cos). The bottom edge is pushed down by spacing plus one button height. For example,
        // with rotation 0, height 100, scaleY 1 and density 1: topLeftY = topRightY = -50 and
        // bottomLeftY = bottomRightY = 85.
        double topLeftY = -halfW * sin + (-halfH * cos);
        double topRightY = halfW * sin + (-halfH * cos);
        double bottomLeftY = -halfW * sin + ((originalHeight / 2f + spacing + buttonHeight) * scaleY * cos);
        double bottomRightY = halfW * sin + ((originalHeight / 2f + spacing + buttonHeight) * scaleY * cos);

        // minTop is the highest corner relative to centerY. maxBottom is the lowest, and it
        // includes the extra button band under the layer.
        float minTop = (float) Math.min(Math.min(topLeftY, topRightY), Math.min(bottomLeftY, bottomRightY));
        float maxBottom = (float) Math.max(Math.max(topLeftY, topRightY), Math.max(bottomLeftY, bottomRightY));
        
        // Puts the bar's bottom safeSpacing above the highest corner. For example, at density 1
        // with centerY 300, minTop -50 and height 40: 300 - 50 - 40 - 12 = 198.
        float targetTop = centerY + minTop - getHeight() - safeSpacing;
        float targetX = centerX - (getWidth() / 2f);
        
        // Keeps the bar inside the parent horizontally. If the parent is narrower than the bar,
        // the min gives a negative value and the max then pins it to 0.
        targetX = Math.max(0, Math.min(targetX, parentWidth - getWidth()));
        
        // When there is no room above, the bar moves below the lowest corner. With centerY 80 and
        // the same sizes, the top target is -22, so it becomes 80 + 85 + 12 = 177.
        if (targetTop < 0) {
            targetTop = centerY + maxBottom + safeSpacing;
        }
        
        // Writes the position only when it moved more than 0.1px, which skips needless updates
        // during repeated calls.
        if (Math.abs(getX() - targetX) > 0.1f) {
            setX(targetX);
        }
        
        if (Math.abs(getY() - targetTop) > 0.1f) {
            setY(targetTop);
        }
        
        // The high translationZ draws the bar above siblings that have a lower Z.
        if (getTranslationZ() != 110f) {
            setTranslationZ(110f);
        }
    }
    
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the lock state without telling the listener. performLock instead runs the click
     * handler, which toggles the state and does notify it.
     */
    public void setLockState(boolean isLocked) {
        lockBtn.setTag(isLocked);
        lockBtn.setImageResource(isLocked ? R.drawable.ic_control_lock : R.drawable.ic_control_unlock);

        updateButtonsVisibility(isLocked);
    }

    public void performLock() {
        lockBtn.performClick();
    }
    /**
     * The lock button is never hidden, so the user can always unlock. With the others GONE, centre
     * gravity puts it in the middle of the fixed-width bar.
     */
    private void updateButtonsVisibility(boolean isLocked) {
        int visibility = isLocked ? View.GONE : View.VISIBLE;

        if (closeBtn != null) closeBtn.setVisibility(visibility);
        if (resetBtn != null) resetBtn.setVisibility(visibility);
        if (flipBtn != null) flipBtn.setVisibility(visibility);
        if (copyBtn != null) copyBtn.setVisibility(visibility);
    }

    /**
     * Ignores the sizes the parent offers and always measures to 200x40dp. The super call with
     * EXACTLY specs still measures the children inside that box.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int MIN_WIDTH_DP = 200;
        int MIN_HEIGHT_DP = 40;
        int minWidth = dpToPx(MIN_WIDTH_DP);
        int minHeight = dpToPx(MIN_HEIGHT_DP);
        setMeasuredDimension(minWidth, minHeight); // Always use fixed minimum size
        super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY));
    }
    
    /**
     * Returns false for a touch that misses every visible button, so the parent passes it on to
     * views under the bar's empty area. Hidden buttons never catch touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && isViewHit(child, ev)) {
                return super.dispatchTouchEvent(ev);
            }
        }
        return false;
    }
    /**
     * Compares the raw screen coordinates of the event with the child's on-screen rectangle, edges
     * included, so the parent's offsets and translations do not matter.
     */
    private boolean isViewHit(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        
        return event.getRawX() >= x && 
               event.getRawX() <= x + view.getWidth() && 
               event.getRawY() >= y && 
               event.getRawY() <= y + view.getHeight();
    }

    /**
     * Uses the system display density, not this view's context. The result is rounded, so 5dp at
     * density 1.5 becomes 8px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    /**
     * Unrounded variant, for sizes that are fractional or used as floats.
     */
    private float dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return dp * density;
    }
    /**
     * The popup_reset layout must contain tv_title, tv_msg, btn_yes and btn_no. The transparent
     * window background lets the layout's own shape show.
     */
    private void showConfirmationDialog(String title, String message, Runnable onOk) {
        Dialog dialog = new Dialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_reset, null);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        MaterialButton btnYes = view.findViewById(R.id.btn_yes);
        MaterialButton btnNo = view.findViewById(R.id.btn_no);

        tvTitle.setText(title);
        tvMsg.setText(message);

        // The callback runs before the dialog is dismissed. The No button only dismisses, so the
        // listener is never called.
        btnYes.setOnClickListener(v -> {
            onOk.run();
            dialog.dismiss();
        });

        btnNo.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
