/*
 * Presents four-digit code entry as four square boxes, while the real input lives in a transparent
 * one-pixel EditText inside the same FrameLayout. Clicking the view focuses that field and asks
 * for the soft keyboard. A TextWatcher then copies each typed digit into its box and moves the
 * highlight and blinking cursor to the next empty slot. A Handler loop flips a shared blink flag
 * every 500 ms; init starts it, and attaching and detaching restart or stop it. Callers read and
 * write the code through getText and setText, which both go to the hidden field.
 */
package com.galnenex.education.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnenex.education.R;

public class OtpView extends FrameLayout {
    /**
     * One entry per digit slot; tvBoxes and cursorViews share index i, so the cursor drawn over
     * box i is cursorViews[i].
     */
    private TextView[] tvBoxes;
    private View[] cursorViews;
    private EditText etHidden;
    private LinearLayout container;
    private final Handler cursorHandler = new Handler();
    /**
     * Blink phase toggled by the runnable; updateCursorVisibility combines it with focus and the
     * current text length.
     */
    private boolean isCursorVisible = true;
    /**
     * Reschedules itself after each run, giving a 500 ms on, 500 ms off cycle until
     * removeCallbacks stops it.
     */
    private final Runnable cursorBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            isCursorVisible = !isCursorVisible;
            updateCursorVisibility();
            cursorHandler.postDelayed(this, 500);
        }
    };

    public OtpView(Context context) {
        super(context);
        init(context);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the whole view in code; all three constructors end here, so the layout is the same
     * whatever attributes are passed.
     */
    private void init(Context context) {
        // Create the visible container for OTP boxes
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(android.view.Gravity.CENTER);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        containerParams.gravity = android.view.Gravity.CENTER;
        addView(container, containerParams);

        tvBoxes = new TextView[4];
        cursorViews = new View[4];
        // Sizes are given in dp and scaled by density; at density 2.0 each box is 120 px square
        // with 20 px margins on every side.
        float density = getResources().getDisplayMetrics().density;
        int boxSizePx = (int) (60 * density);
        int boxMarginPx = (int) (10 * density);

        // Each box is a FrameLayout stacking the digit TextView under a thin cursor View, so both
        // are centred in the same square.
        for (int i = 0; i < 4; i++) {
            FrameLayout boxHolder = new FrameLayout(context);
            LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(
                    boxSizePx, boxSizePx);
            holderParams.setMargins(boxMarginPx, boxMarginPx, boxMarginPx, boxMarginPx);
            boxHolder.setLayoutParams(holderParams);

            final TextView tv = new TextView(context);
            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(tvParams);
            tv.setBackgroundResource(R.drawable.otp_box_bg);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setTextSize(24);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setText("0"); // Default placeholder
            tv.setTextColor(getResources().getColor(R.color.gray_text));
            boxHolder.addView(tv);
            tvBoxes[i] = tv;

            // Add fake text cursor with fixed height
            final View cursor = new View(context);
            FrameLayout.LayoutParams cursorParams = new FrameLayout.LayoutParams(
                    (int) (2 * density),
                    (int) (24 * density));
            cursorParams.gravity = android.view.Gravity.CENTER;
            cursor.setLayoutParams(cursorParams);
            cursor.setBackgroundColor(getResources().getColor(R.color.light_blue));
            // Starts hidden; updateCursorVisibility decides which cursor, if any, shows.
            cursor.setVisibility(GONE);
            boxHolder.addView(cursor);
            cursorViews[i] = cursor;

            container.addView(boxHolder);
        }

        // Hidden EditText to handle input
        etHidden = new EditText(context);
        // The hidden field holds the real value: numeric keyboard, at most four characters, no
        // background or caret of its own, fully transparent and only 1x1 px, so it takes no
        // visible room.
        etHidden.setInputType(InputType.TYPE_CLASS_NUMBER);
        etHidden.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        etHidden.setBackground(null);
        etHidden.setCursorVisible(false);
        etHidden.setAlpha(0); 
        FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams(1, 1);
        addView(etHidden, etParams);

        // Click listener on the view to show keyboard
        setOnClickListener(v -> {
            // Focus must move to the hidden field before showSoftInput, because the keyboard is
            // shown for the focused editor; the null check covers a missing input service.
            etHidden.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etHidden, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Listeners are attached before the first highlight, and the blink loop is posted last, so
        // its first tick finds the boxes and the field already built.
        setupTextSync();
        // Empty text means slot 0 is the first one highlighted.
        updateHighlight(0);
        cursorHandler.post(cursorBlinkRunnable);
    }

    private void setupTextSync() {
        etHidden.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds all four boxes from the whole string on every change rather than
                // patching one box, so deletions and setText calls land correctly; e.g. "57" fills
                // boxes 0 and 1 in dark blue and resets boxes 2 and 3 to a gray "0".
                String text = s.toString();
                for (int i = 0; i < 4; i++) {
                    if (i < text.length()) {
                        tvBoxes[i].setText(String.valueOf(text.charAt(i)));
                        tvBoxes[i].setTextColor(getResources().getColor(R.color.dark_blue));
                    } else {
                        tvBoxes[i].setText("0"); // Keep default 0 when empty
                        tvBoxes[i].setTextColor(getResources().getColor(R.color.gray_text));
                    }
                }
                updateHighlight(text.length());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Losing focus removes the highlight and, because hasFocus is then false, hides every
        // cursor; regaining focus restores the highlight at the current length.
        etHidden.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) updateHighlight(etHidden.getText().length());
            else clearHighlights();
        });
    }

    /**
     * Selects the box at index length, the next empty slot; with all four digits in, length is 4
     * and no box is selected, which also keeps the index inside the array.
     */
    private void updateHighlight(int length) {
        clearHighlights();
        if (length < 4) {
            tvBoxes[length].setSelected(true);
        }
        updateCursorVisibility();
    }

    /**
     * Shows at most one cursor: the one at the current text length, and only while the field has
     * focus, the blink phase is on and fewer than four digits are entered. With two digits typed
     * and focus held, cursorViews[2] flashes and the rest stay GONE.
     */
    private void updateCursorVisibility() {
        int currentLength = etHidden.getText().length();
        boolean isFocused = etHidden.hasFocus();
        
        for (int i = 0; i < 4; i++) {
            if (i == currentLength && isFocused && isCursorVisible && currentLength < 4) {
                cursorViews[i].setVisibility(VISIBLE);
            } else {
                cursorViews[i].setVisibility(GONE);
            }
        }
    }

    /**
     * Unselects every box and refreshes the cursors; updateHighlight calls it first, so only one
     * box is ever selected.
     */
    private void clearHighlights() {
        for (TextView tv : tvBoxes) {
            tv.setSelected(false);
        }
        updateCursorVisibility();
    }

    /**
     * Returns only the typed digits; the gray "0" placeholders live in the TextViews and are never
     * part of it.
     */
    public String getText() {
        return etHidden.getText().toString();
    }

    public void setText(String text) {
        // Routes through the hidden field so the TextWatcher redraws the boxes; its length filter
        // keeps at most four characters.
        etHidden.setText(text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the blink loop that a detach ended; removing first keeps it a single loop.
        cursorHandler.removeCallbacks(cursorBlinkRunnable);
        cursorHandler.post(cursorBlinkRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop so the Handler holds no posted work for a detached view.
        cursorHandler.removeCallbacks(cursorBlinkRunnable);
    }
}
