/*
 * Opens an editor that rebuilds a design template from intent extras and exports it as a PNG into
 * the device's shared pictures. onCreate binds the views, reads the background, the template ratio
 * and two percentage-based layer lists, then waits for the first layout of the wrapper. After that
 * layout it fits a canvas of the template ratio inside the wrapper, centres the background on it
 * and, 400 ms later, turns every layer into an EditableStickerView placed at canvas pixels plus
 * the canvas offset. Tap callbacks from those views drive a shared selection that the text and
 * sticker action bars, the font and color pickers and the gallery replacement act on. A
 * pending-load counter keeps the progress bar up while images load, and saving draws only the
 * centred canvas rectangle into a bitmap that a worker thread writes to MediaStore.
 */
package com.galnenex.education.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galnenex.education.R;
import com.galnenex.education.adapter.LayerPanelAdapter;
import com.galnenex.education.stickers.EditableStickerView;
import com.galnenex.education.stickers.ElementInfo;
import com.galnenex.education.stickers.Sticker_info;
import com.galnenex.education.stickers.TextInfo;
import com.galnenex.education.stickers.text.TextSTRInfo;
import com.galnenex.education.views.TemplateStickerView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoEditorActivity
 *
 * Canvas is sized to match template ratio (e.g. 4:5=portrait) and centered
 * in the wrapper area.
 * All coordinates are computed relative to this template-canvas origin.
 */
public class PhotoEditorActivity extends AppCompatActivity
        implements EditableStickerView.StickerEventListener {

    /**
     * Log tag shared by every debug and error message in this activity.
     */
    private static final String TAG = "PhotoEditorActivity";

    // -- Views
    private ImageView           ivBack, ivSave, ivLayers, ivBackground;
    private FrameLayout         bgFrameLayoutHolder;
    /**
     * relCanvas is stretched to fill the whole wrapper once layout is known; relStickerContainer
     * holds every layer view, and its child order is the drawing order that syncZOrder rewrites
     * and showLayersPanel reads back.
     */
    private RelativeLayout      relCanvas, relStickerContainer;
    private View                llAddText, llAddGraphics;
    private View                btnChangeImageInline;

    /**
     * The layer panel slides in from the right above the scrim; tapping the scrim or the back
     * arrow while the panel is visible closes it instead of leaving the screen.
     */
    private View                layerPanel, viewLayerScrim;
    private FrameLayout         flCanvasWrapper; // area the canvas is centered in
    private ProgressBar         pbLoader;

    /**
     * Only one of these two bars is made visible at a time: onTap picks the text bar for text
     * stickers and the sticker bar for all others, and deselectAll fades both out.
     */
    private View         llStickerActionBar;
    private View         llTextActionBar;

    /**
     * Pixel distance from the wrapper's top-left corner to the centred template canvas. It is
     * added to every layer position when a layer is placed and subtracted again when saving; for a
     * 1080x1500 wrapper holding a 1080x1350 canvas, the offsets are 0 and 75.
     */
    private float canvasOffsetX = 0, canvasOffsetY = 0;
    /**
     * Children of this flipper, by the indexes used below: 0 is the main option row, 1 the size
     * slider, 2 the font list, 3 the color list and 4 the style buttons.
     */
    private ViewFlipper  vfTextActionBar;

    /**
     * The slider works in steps offset by 10 from the text size, so progress 0 means size 10 and
     * progress 38 means size 48.
     */
    private SeekBar             seekBarInlineSize;
    private TextView            tvInlineSize;
    private RecyclerView        rvInlineFontPicker;
    private RecyclerView        rvInlineColorPicker;

    // -- Intent data
    private String  backgroundPath, backgroundUrl;

    /**
     * Layer lists from the intent, with positions and sizes held as strings of percentages of the
     * template; they stay empty when the extras are absent.
     */
    private List<Sticker_info> stickerList = new ArrayList<>();
    private List<TextSTRInfo> textList = new ArrayList<>();
    /**
     * Pixel size of the fitted canvas. Both stay 0 until the global-layout callback in
     * computeCanvasSize runs, so percentage-to-pixel conversion must only happen after it.
     */
    private float            canvasW = 0, canvasH = 0;
    /**
     * Template dimensions from the intent, used only for their ratio; 0 when the extras are
     * missing, which selects the 4:5 fallback.
     */
    private float            templateCanvasW = 0, templateCanvasH = 0;

    // -- State
    private EditableStickerView selectedSticker     = null;
    /**
     * Set by the change-image button and cleared on the UI thread once the picked image is applied
     * or fails; gallery results are ignored while it is null.
     */
    private EditableStickerView pendingReplaceSticker = null; // sticker waiting for gallery image

    // -- Layer panel
    private List<EditableStickerView> layerList = new ArrayList<>();
    /**
     * Rebuilt on every opening of the layer panel and given the same layerList object, so changes
     * to that list through the adapter are changes to the activity's list. It is null until the
     * panel is first opened, which is why the add and delete paths check it.
     */
    private LayerPanelAdapter           layerPanelAdapter;
    /**
     * Drag helper for the panel's list; replaced on every opening, with the previous one detached
     * first.
     */
    private ItemTouchHelper             layerTouchHelper;
    // -- Loading Management
    private int pendingLoadCount = 0;

    /* ---------------------------------------------------------------------- */
    /*  Lifecycle                                                               */
    /* ---------------------------------------------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        // Order matters: views are bound before readIntent and setupListeners use them, and
        // computeCanvasSize runs last because it only registers a layout callback that later reads
        // the intent values and starts all loading.
        setupStatusBar();
        bindViews();
        readIntent();
        setupListeners();
        computeCanvasSize();
    }

    /**
     * Pads the content view by the system bar insets so the editor is not drawn under the status
     * or navigation bars; the insets are returned unconsumed so child views still receive them.
     */
    private void setupStatusBar() {
        View decor = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        });
        
        // White status bar with dark icons
        getWindow().setStatusBarColor(Color.WHITE);
        // Setting this one flag replaces any other system UI flags; light status bar mode gives
        // dark icons on the white bar set just above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /* ---------------------------------------------------------------------- */
    /*  Setup helpers                                                           */
    /* ---------------------------------------------------------------------- */

    private void bindViews() {
        // Each id must exist in activity_photo_editor. Some of these views are null-checked before
        // use later (the text bar, the inline change button, the loader, the scrim), while others
        // such as ivBack and relCanvas are used directly.
        ivBack           = findViewById(R.id.ivBack);
        ivSave           = findViewById(R.id.ivSave);
        ivLayers         = findViewById(R.id.ivLayers);
        ivBackground     = findViewById(R.id.ivBackground);
        relCanvas        = findViewById(R.id.relCanvas);
        relStickerContainer = findViewById(R.id.relStickerContainer);
        bgFrameLayoutHolder = findViewById(R.id.bgFrameLayoutHolder);
        llAddText        = findViewById(R.id.llAddText);
        llAddGraphics    = findViewById(R.id.llAddGraphics);
        layerPanel       = findViewById(R.id.layerPanel);
        viewLayerScrim   = findViewById(R.id.viewLayerScrim);
        flCanvasWrapper  = findViewById(R.id.flCanvasWrapper);
        pbLoader         = findViewById(R.id.pbLoader);
        llStickerActionBar = findViewById(R.id.llStickerActionBar);
        btnChangeImageInline = findViewById(R.id.btnChangeImageInline);
        llTextActionBar    = findViewById(R.id.llTextActionBar);
        vfTextActionBar    = findViewById(R.id.vfTextActionBar);
        seekBarInlineSize  = findViewById(R.id.seekBarInlineSize);
        tvInlineSize       = findViewById(R.id.tvInlineSize);
        rvInlineFontPicker = findViewById(R.id.rvInlineFontPicker);
        rvInlineColorPicker= findViewById(R.id.rvInlineColorPicker);
    }

    /**
     * Missing float extras give 0, which computeCanvasSize treats as no template ratio. The
     * serialized lists are only checked to be a List; their element types are not verified before
     * the unchecked casts.
     */
    private void readIntent() {
        Intent intent   = getIntent();
        backgroundPath  = intent.getStringExtra("BACKGROUND_PATH");
        backgroundUrl   = intent.getStringExtra("BACKGROUND_URL");
        templateCanvasW = intent.getFloatExtra("CANVAS_W", 0f);
        templateCanvasH = intent.getFloatExtra("CANVAS_H", 0f);

        Serializable stickerSerializable = intent.getSerializableExtra("STR_ARRAY");
        if (stickerSerializable instanceof List) {
            //noinspection unchecked
            stickerList = (List<Sticker_info>) stickerSerializable;
        }

        Serializable textSerializable = intent.getSerializableExtra("TXT_ARRAY");
        if (textSerializable instanceof List) {
            //noinspection unchecked
            textList = (List<TextSTRInfo>) textSerializable;
        }

        // Keeps both lists non-null so the size calls below and the loops in loadAllLayers need no
        // checks.
        if (stickerList == null) stickerList = new ArrayList<>();
        if (textList == null) textList = new ArrayList<>();


        Log.d(TAG, "Stickers: " + stickerList.size()
                + " | Texts: " + textList.size()
                + " | Template: " + templateCanvasW + "x" + templateCanvasH);
    }

    private void setupListeners() {
        // Back first closes an open layer panel; only when it is hidden does the tap leave the
        // screen.
        ivBack.setOnClickListener(v -> {
            if (layerPanel != null && layerPanel.getVisibility() == View.VISIBLE) {
                hideLayersPanel();
            } else {
                onBackPressed();
            }
        });

        ivSave.setOnClickListener(v -> savePhoto());

        // Selection is cleared before the panel opens, so no handles or action bars remain visible
        // behind it.
        ivLayers.setOnClickListener(v -> {
            deselectAll();
            showLayersPanel();
        });

        if (viewLayerScrim != null) {
            viewLayerScrim.setOnClickListener(v -> hideLayersPanel());
        }

        // Passing null opens the dialog in add mode; a TextInfo opens it in edit mode for the
        // selected text.
        llAddText.setOnClickListener(v -> addTextDialog(null));

        // The chosen graphic comes back in onActivityResult under REQUEST_PICK_GRAPHIC as a URL
        // extra.
        llAddGraphics.setOnClickListener(v -> {
            Intent intent = new Intent(this, GraphicsPickerActivity.class);
            startActivityForResult(intent, REQUEST_PICK_GRAPHIC);
        });

        if (btnChangeImageInline != null) {
            // Only image stickers can be replaced. The target is remembered in
            // pendingReplaceSticker because the picked image arrives later through
            // onActivityResult, after selection may have changed.
            btnChangeImageInline.setOnClickListener(v -> {
                if (selectedSticker != null && !selectedSticker.isText()) {
                    pendingReplaceSticker = selectedSticker;
                    openGalleryForSticker();
                }
            });
        }
        if (llTextActionBar != null) {
            // The dialog is prefilled from the selected sticker's current TextInfo; on confirm the
            // new text is applied to whichever sticker is selected then.
            llTextActionBar.findViewById(R.id.btnTxtOptEditText).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) {
                    addTextDialog(selectedSticker.getTextInfo());
                }
            });

            // The slider is positioned at size minus 10, clamped to 0..200, and 48 is used when
            // the sticker has no TextInfo. For example size 48 gives progress 38, and size 5 gives
            // progress 0 while the label still shows 5.
            llTextActionBar.findViewById(R.id.btnTxtOptSize).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) {
                    TextInfo info = selectedSticker.getTextInfo();
                    int size = info != null ? info.getSize() : 48;
                    seekBarInlineSize.setProgress(Math.max(0, Math.min(200, size - 10)));
                    tvInlineSize.setText(String.valueOf(size));
                    vfTextActionBar.setDisplayedChild(1);
                }
            });

            // The font and color pickers rebuild their adapters on every opening, so neither keeps
            // a highlighted entry from an earlier visit.
            llTextActionBar.findViewById(R.id.btnTxtOptFont).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) {
                    setupInlineFontPicker();
                    vfTextActionBar.setDisplayedChild(2);
                }
            });

            llTextActionBar.findViewById(R.id.btnTxtOptColor).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) {
                    setupInlineColorPicker();
                    vfTextActionBar.setDisplayedChild(3);
                }
            });

            llTextActionBar.findViewById(R.id.btnTxtOptStyle).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) {
                    vfTextActionBar.setDisplayedChild(4);
                }
            });

            // Every sub-panel's back button returns the flipper to the main option row at index 0.
            llTextActionBar.findViewById(R.id.btnSizeBack).setOnClickListener(v -> vfTextActionBar.setDisplayedChild(0));
            llTextActionBar.findViewById(R.id.btnFontBack).setOnClickListener(v -> vfTextActionBar.setDisplayedChild(0));
            llTextActionBar.findViewById(R.id.btnColorBack).setOnClickListener(v -> vfTextActionBar.setDisplayedChild(0));
            llTextActionBar.findViewById(R.id.btnStyleBack).setOnClickListener(v -> vfTextActionBar.setDisplayedChild(0));

            // Only user drags resize the text, so the programmatic setProgress done when the size
            // panel opens does not change the sticker. The size sent is progress plus 10, so
            // progress 38 sets 48.
            seekBarInlineSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && selectedSticker != null && selectedSticker.isText()) {
                        int finalSize = progress + 10;
                        tvInlineSize.setText(String.valueOf(finalSize));
                        selectedSticker.setTextSize(finalSize);
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Style, alignment and letter-case buttons each hand a single call to the selected
            // text sticker and do nothing when an image sticker or nothing is selected.
            llTextActionBar.findViewById(R.id.btnStyleBold).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setBoldFont();
            });
            llTextActionBar.findViewById(R.id.btnStyleItalic).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setItalicFont();
            });
            llTextActionBar.findViewById(R.id.btnStyleUnderline).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setUnderLineFont();
            });
            llTextActionBar.findViewById(R.id.btnStyleStrike).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setCenterLineFont();
            });

            llTextActionBar.findViewById(R.id.btnStyleAlignLeft).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setLeftAlignMent();
            });
            llTextActionBar.findViewById(R.id.btnStyleAlignCenter).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setCenterAlignMent();
            });
            llTextActionBar.findViewById(R.id.btnStyleAlignRight).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setRightAlignMent();
            });

            llTextActionBar.findViewById(R.id.btnStyleTitleCase).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setFirstLetterCap();
            });
            llTextActionBar.findViewById(R.id.btnStyleAllCaps).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setCapitalFont();
            });
            llTextActionBar.findViewById(R.id.btnStyleLower).setOnClickListener(v -> {
                if (selectedSticker != null && selectedSticker.isText()) selectedSticker.setLowerFont();
            });
        }

        // Deselect on canvas background tap
        relCanvas.setOnClickListener(v -> deselectAll());
    }

    /**
     * Builds the shared add/edit text dialog. existingInfo decides the titles and the prefill
     * only; in edit mode the result is written to selectedSticker rather than to existingInfo.
     */
    private void addTextDialog(TextInfo existingInfo) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_text);
        // A transparent window background lets the layout's own background show, and the width is
        // made to match the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        EditText etInput = dialog.findViewById(R.id.et_input);
        MaterialButton btnCancel = dialog.findViewById(R.id.btn_cancel);
        MaterialButton btnConfirm = dialog.findViewById(R.id.btn_confirm);

        tvTitle.setText(existingInfo == null ? "Add Text" : "Edit Text");
        btnConfirm.setText(existingInfo != null ? "Update" : "Add Text");

        if (existingInfo != null) {
            etInput.setText(existingInfo.getTEXT());
            // Places the cursor after the existing text so the user can keep typing at the end.
            etInput.setSelection(etInput.getText().length());
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            // Input is trimmed, so whitespace-only text counts as empty; then a toast is shown and
            // the dialog stays open.
            String text = etInput.getText().toString().trim();
            if (!text.isEmpty()) {
                if (existingInfo == null) {
                    addNewTextSticker(text);
                } else {
                    if (selectedSticker != null) {
                        selectedSticker.setText(text);
                        selectedSticker.updateVisuals();
                    }
                }
                dialog.dismiss();
            } else {
                Toast.makeText(this, "Please enter some text", Toast.LENGTH_SHORT).show();
            }
        });
        
        dialog.show();
        // The keyboard request is delayed 200 ms so the dialog window has time to attach and focus
        // the field; SHOW_IMPLICIT asks for the keyboard without forcing it.
        etInput.requestFocus();
        
        // Auto-show keyboard
        new android.os.Handler().postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /* ---------------------------------------------------------------------- */
    /*  Canvas sizing  -- fit template ratio inside the available wrapper       */
    /* ---------------------------------------------------------------------- */

    private void computeCanvasSize() {
        // Waits for the wrapper's first layout pass, when its real size is known. The listener
        // removes itself first so the work runs once; if the wrapper still has no size, the
        // callback returns early and, being removed, does not run again, so nothing is loaded.
        flCanvasWrapper.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        flCanvasWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int wrapperW = flCanvasWrapper.getWidth();
                        int wrapperH = flCanvasWrapper.getHeight();
                        if (wrapperW <= 0 || wrapperH <= 0) return;

                        // The fallback applies when either template dimension is missing or not
                        // positive.
                        float tW = 4f, tH = 5f; // fallback = 4:5 portrait
                        if (templateCanvasW > 0 && templateCanvasH > 0) {
                            tW = templateCanvasW;
                            tH = templateCanvasH;
                        }

                        // Fit canvas inside wrapper preserving ratio
                        float wrapperRatio  = (float) wrapperW / wrapperH;
                        float templateRatio = tW / tH;

                        float drawW, drawH;
                        // Worked example for a 4:5 template: a 1080x1500 wrapper has ratio 0.72,
                        // below 0.8, so width wins and the canvas is 1080x1350; a 1080x1200
                        // wrapper has ratio 0.9, so height wins and the canvas is 960x1200.
                        if (wrapperRatio >= templateRatio) {
                            // wrapper wider → constrain by height
                            drawH = wrapperH;
                            drawW = drawH * tW / tH;
                        } else {
                            // wrapper taller → constrain by width
                            drawW = wrapperW;
                            drawH = drawW * tH / tW;
                        }

                        canvasW = drawW;
                        canvasH = drawH;

                        // Truncated to whole pixels for the layout parameters; the saved bitmap
                        // truncates canvasW and canvasH the same way.
                        int cW = (int) canvasW;
                        int cH = (int) canvasH;

                        Log.d(TAG, "Canvas: " + cW + "×" + cH
                                + "  (wrapper: " + wrapperW + "×" + wrapperH + ")"
                                + "  ratio: " + tW + ":" + tH);

                        // 1. Canvas: Full size of the wrapper
                        FrameLayout.LayoutParams wLp =
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        // relCanvas covers the whole wrapper rather than just the canvas, so the
                        // template area is a centred sub-rectangle described by the offsets
                        // computed next.
                        relCanvas.setLayoutParams(wLp);

                        // Calculate offsets relative to the wrapper
                        canvasOffsetX = (wrapperW - cW) / 2f;
                        // Offsets use the truncated sizes, so they match where the centred
                        // background actually sits: a 1080x1500 wrapper with a 1080x1350 canvas
                        // gives offsets 0 and 75.
                        canvasOffsetY = (wrapperH - cH) / 2f;

                        // 2. IV Background: Centered and exactly template dimensions
                        RelativeLayout.LayoutParams bgLp =
                                new RelativeLayout.LayoutParams(cW, cH);
                        bgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // The background takes exactly the canvas size and is centred, so its
                        // top-left corner lands at the offsets.
                        ivBackground.setLayoutParams(bgLp);

                        // 3. Sticker Container: Full parent for absolute positioning
                        RelativeLayout.LayoutParams cLp =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        // The sticker container spans the same area as relCanvas, so layer
                        // positions expressed as canvas pixels plus offset share the background's
                        // origin.
                        relStickerContainer.setLayoutParams(cLp);

                        Log.d(TAG, "Canvas logic: template=" + cW + "x" + cH + " offset=" + canvasOffsetX + "," + canvasOffsetY);

                        // Loading starts only here, after canvasW and canvasH are set, because
                        // every layer position and size is derived from them.
                        loadBackground();
                    }
                });
    }

    /**
     * Scales by screen density and truncates toward zero; 16 at density 2.75 gives 44.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    /* ---------------------------------------------------------------------- */
    /*  Background                                                              */
    /* ---------------------------------------------------------------------- */

    private void loadBackground() {
        // A local file is preferred when the path exists, then the URL; with neither, the
        // background stays empty. In every case layers are posted 400 ms later without waiting for
        // the background request.
        if (backgroundPath != null && !backgroundPath.isEmpty()
                && new File(backgroundPath).exists()) {
            incrementPendingLoad();
            // The pending counter is raised before the request and lowered in both success and
            // failure callbacks; returning false lets Glide still put the drawable into
            // ivBackground.
            Glide.with(this)
                    .load(new File(backgroundPath))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e,
                                                             Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            decrementPendingLoad(); return false;
                        }
                        @Override public boolean onResourceReady(Drawable resource, Object model,
                                                                 com.bumptech.glide.request.target.Target<Drawable> target,
                                                                 com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            decrementPendingLoad(); return false;
                        }
                    })
                    .into(ivBackground);
        } else if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
            incrementPendingLoad();
            Glide.with(this)
                    .load(backgroundUrl)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e,
                                                             Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            decrementPendingLoad(); return false;
                        }
                        @Override public boolean onResourceReady(Drawable resource, Object model,
                                                                 com.bumptech.glide.request.target.Target<Drawable> target,
                                                                 com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            decrementPendingLoad(); return false;
                        }
                    })
                    .into(ivBackground);
        }
        // Load layers after a short delay so canvas is ready
        new android.os.Handler().postDelayed(this::loadAllLayers, 400);
    }

    /* ---------------------------------------------------------------------- */
    /*  Load all layers from the intent data                                    */
    /* ---------------------------------------------------------------------- */

    private void loadAllLayers() {
        // ── Images (including frame shapes) ──────────────────────────────
        for (Sticker_info sticker : stickerList) {
            // Images are added before texts, and each add appends to the container, so texts draw
            // above images with each list's own order kept. Images loaded through the background
            // task are added when it finishes, which can be after the texts.
            loadImageLayer(sticker);
        }

        // ── Text layers ───────────────────────────────────────────────────
        for (TextSTRInfo txt : textList) {
            loadTextLayer(txt);
        }

        // Runs 100 ms after the adds are queued to clear any selection state the new views may
        // have, leaving selectedSticker null.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            deselectAll();
        }, 100);
    }

    /**
     * A layer with no image path is skipped. Percentages become canvas pixels: on a 1080x1350
     * canvas, x 10% gives 108 px and a width of 50% gives 540 px.
     */
    private void loadImageLayer(Sticker_info sticker) {
        String imgPath = sticker.getSt_image();
        if (imgPath == null || imgPath.isEmpty()) return;

        // Missing or unparseable values become 0, so such a layer sits at the canvas origin, with
        // zero size if its width or height is bad.
        float pX = safeFloat(sticker.getSt_x_pos());
        float pY = safeFloat(sticker.getSt_y_pos());
        float pW = safeFloat(sticker.getSt_width());
        float pH = safeFloat(sticker.getSt_height());
        float ro = safeFloat(sticker.getSt_rotation());

        float pxX = (pX / 100f) * canvasW;
        float pxY = (pY / 100f) * canvasH;
        int   pxW = (int)((pW / 100f) * canvasW);
        int   pxH = (int)((pH / 100f) * canvasH);

        String name = sticker.getName() != null ? sticker.getName() : "";
        // A layer is locked when its name starts with "frame_", when its lowercased name starts
        // with "bg", or when it covers at least 95% of both dimensions; 96% by 100% is locked, 96%
        // by 90% is not.
        boolean isLocked = name.startsWith("frame_")
                || name.toLowerCase().startsWith("bg")
                || (pW >= 95f && pH >= 95f);

        Log.d(TAG, "ImageLayer [" + name + "] percX=" + pX + " percY=" + pY
                + " → pixX=" + pxX + " pixY=" + pxY
                + " canvas=" + canvasW + "x" + canvasH);

        File file = new File(imgPath);
        // Opacity defaults to 255 when absent or invalid, and fractional values are truncated, so
        // "127.8" gives 127.
        final int stOpacity = safeInt(sticker.getSt_opacity(), 255);
        final boolean flipHorizontal = sticker.isFlippedHorizontal();
        final boolean flipVertical = sticker.isFlippedVertical();

        // Existing local files are decoded on the UI thread and skipped silently when decoding
        // returns null. Anything else goes through Glide on a background task, where the blocking
        // get() is allowed; any exception there yields null and the layer is not added.
        if (file.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            if (bmp != null) {
                addImageSticker(bmp, pxX, pxY, pxW, pxH, ro, name, isLocked, stOpacity, flipHorizontal, flipVertical);
            }
        } else {
            // Not a local file: load it in the background with Glide
            new AsyncTask<Void, Void, Bitmap>() {
                // Runs on the UI thread before the background work, so the loader appears before
                // the download starts.
                @Override protected void onPreExecute() {
                    incrementPendingLoad();
                }
                @Override protected Bitmap doInBackground(Void... v) {
                    try {
                        return Glide.with(PhotoEditorActivity.this)
                                .asBitmap()
                                .load(imgPath)
                                .submit()
                                .get();
                    } catch (Exception e) { return null; }
                }
                // The decrement comes after addImageSticker, which raises the counter for the new
                // view itself, so the loader stays visible until that view reports it has finished
                // loading.
                @Override protected void onPostExecute(Bitmap bmp) {
                    if (bmp != null) {
                        addImageSticker(bmp, pxX, pxY, pxW, pxH, ro, name, isLocked, stOpacity, flipHorizontal, flipVertical);
                    }
                    decrementPendingLoad();
                }
            }.execute();
        }
    }

    /**
     * Positions arrive in canvas pixels and the canvas offset is added here, so every caller
     * passes coordinates relative to the template canvas. Hue and scale always start at 1 and 100.
     */
    private void addImageSticker(Bitmap bmp, float pxX, float pxY,
                                  int pxW, int pxH, float ro,
                                  String name, boolean isLocked, int stOpacity,
                                  boolean flipHorizontal, boolean flipVertical) {
        ElementInfo info = new ElementInfo();
        info.setName(name);
        info.setBITMAP(bmp);
        info.setWIDTH(pxW);
        info.setHEIGHT(pxH);
        info.setPOS_X(pxX + canvasOffsetX);
        info.setPOS_Y(pxY + canvasOffsetY);
        info.setROTATION(ro);
        info.setSTC_OPACITY(stOpacity);
        info.setFlippedHorizontal(flipHorizontal);
        info.setFlippedVertical(flipVertical);
        info.setSTC_HUE(1);
        info.setScaleProg(100);
        info.setLocked(isLocked);

        // Each view raises the counter once and lowers it when it reports loading finished; if a
        // view never reports, the loader stays visible.
        EditableStickerView view = new EditableStickerView(this);
        incrementPendingLoad();
        view.setOnLoadingFinishedListener(this::decrementPendingLoad);
        view.setComponentInfo(info);
        view.setStickerEventListener(this);
        // The lock is recorded in the ElementInfo and also applied to the view directly.
        if (isLocked) view.setLocked(true);
        addStickerToCanvas(view, false);
    }

    /**
     * Converts a text layer the same way as an image layer. The font size is a percentage of
     * canvas width held between 10 and 30% of canvas height: on 1080x1350, 5 gives 54 px, and 50
     * would give 540 but is capped at 405.
     */
    private void loadTextLayer(TextSTRInfo txt) {
        float pX = safeFloat(txt.getTxt_x_pos());
        float pY = safeFloat(txt.getTxt_y_pos());
        float pW = safeFloat(txt.getTxt_width());
        float pH = safeFloat(txt.getTxt_height());
        float ro = safeFloat(txt.getTxt_rotation());

        float pxX  = (pX / 100f) * canvasW;
        float pxY  = (pY / 100f) * canvasH;
        int   pxW  = (int)((pW / 100f) * canvasW);
        int   pxH  = (int)((pH / 100f) * canvasH);
        // fontSize is a percentage of canvas width, clamped to [10, 30% of canvas height]
        float pxFS = Math.max(10, Math.min(safeFloat(txt.getFontSize()) / 100f * canvasW, canvasH * 0.3f));

        // Parse hex color string → int
        int textColor = Color.WHITE;
        // A missing '#' is added before parsing, so "FF0000" parses as "#FF0000"; an unparseable
        // color keeps white.
        try {
            String hexColor = txt.getTxt_color();
            if (hexColor != null && !hexColor.isEmpty()) {
                if (!hexColor.startsWith("#")) hexColor = "#" + hexColor;
                textColor = Color.parseColor(hexColor);
            }
        } catch (Exception ignored) {}

        TextInfo textInfo = new TextInfo();
        textInfo.setName(txt.getName() != null ? txt.getName() : "");
        textInfo.setTEXT(txt.getText() != null ? txt.getText() : "");
        textInfo.setFONT_NAME(txt.getFont_family() != null ? txt.getFont_family() : "");
        textInfo.setTEXT_COLOR(textColor);
        // Text alpha is always set to 100 here, whatever the template holds.
        textInfo.setTEXT_ALPHA(100);
        textInfo.setSize((int) pxFS);
        textInfo.setWIDTH(pxW);
        textInfo.setHEIGHT(pxH);
        textInfo.setPOS_X(pxX + canvasOffsetX);
        textInfo.setPOS_Y(pxY + canvasOffsetY);
        textInfo.setROTATION(ro);
        textInfo.setTxt_curve(txt.getTxt_curve());
        textInfo.setJustification(txt.getJustification());
        textInfo.setUPPERCASE(txt.getUppercase());
        textInfo.setOutLineSize(txt.getLineSize());
        // A missing or invalid outline color falls back to white, and a missing or invalid shadow
        // color to black, because parseColor throws for both.
        try {
            textInfo.setOutLineColor(Color.parseColor(txt.getLineColor()));
        } catch (Exception ignored) {
            textInfo.setOutLineColor(Color.WHITE);
        }
        textInfo.setOutLineOpacity(txt.getLineOpacity());
        // The single shadow distance feeds the shadow progress and both offsets set below; the
        // opacity conversion below uses integer arithmetic, so 50 becomes 127.
        textInfo.setSHADOW_PROG(txt.getSdDistance());
        try {
            textInfo.setSHADOW_COLOR(Color.parseColor(txt.getSdColor()));
        } catch (Exception ignored) {
            textInfo.setSHADOW_COLOR(Color.BLACK);
        }
        // The template's shadow alpha is 0-100; the sticker draws it as 0-255.
        textInfo.setSHADOW_OPACITY(txt.getSdOpacity() * 255 / 100);
        textInfo.setLeftRighShadow(txt.getSdDistance());
        textInfo.setTopBottomShadow(txt.getSdDistance());
        textInfo.setROTATION(ro);

        // Uses the same pending-load pairing as image layers: one increment now and one decrement
        // when the view reports it has finished loading.
        EditableStickerView view = new EditableStickerView(this);
        incrementPendingLoad();
        view.setOnLoadingFinishedListener(this::decrementPendingLoad);
        view.setTextInfo(textInfo);
        view.setStickerEventListener(this);
        addStickerToCanvas(view, false);
    }

    /* ---------------------------------------------------------------------- */
    /*  Add / remove                                                            */
    /* ---------------------------------------------------------------------- */

    private void addStickerToCanvas(EditableStickerView view, boolean autoShowHandles) {
        // User-created stickers pass true: everything else is deselected and the new view becomes
        // the selection with handles shown. Template layers pass false and arrive unselected.
        if (autoShowHandles) {
            deselectAll();
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // No alignment rules are given; the view is added with wrapped size on top of the existing
        // children.
        relStickerContainer.addView(view, lp);
        
        if (autoShowHandles) {
            view.setControlVisible(true);
            view.setFocusedSticker(true);
            selectedSticker = view;
        } else {
            view.setControlVisible(false);
            view.setFocusedSticker(false);
        }
        // Add to front of layer list
        layerList.add(0, view);
        // layerList is kept newest-first to match the panel, where index 0 is the front; an open
        // panel's adapter shares the list and only needs a refresh.
        if (layerPanelAdapter != null) layerPanelAdapter.notifyDataSetChanged();
    }

    /**
     * New text starts white, centre-justified, at 22 sp converted to pixels (66 px at density 3),
     * placed 25% across and 40% down the canvas. It is not counted as a pending load.
     */
    private void addNewTextSticker(String text) {
        TextInfo info = new TextInfo();
        info.setTEXT(text);
        info.setTEXT_COLOR(Color.WHITE);
        info.setSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
        info.setPOS_X(canvasW * 0.25f + canvasOffsetX);
        info.setPOS_Y(canvasH * 0.4f  + canvasOffsetY);
        info.setROTATION(0f);
        info.setJustification("center");

        EditableStickerView tv = new EditableStickerView(this);
        tv.setTextInfo(info);
        tv.setStickerEventListener(this);
        addStickerToCanvas(tv, true);
    }

    /* ---------------------------------------------------------------------- */
    /*  Layer Panel                                                             */
    /* ---------------------------------------------------------------------- */

    private void showLayersPanel() {
        // Build fresh layer list from current canvas children
        layerList.clear();
        // Walking children from last to first puts the front-most view at index 0. The list is
        // cleared in place because earlier adapters and callbacks hold this same object.
        for (int i = relStickerContainer.getChildCount() - 1; i >= 0; i--) {
            View child = relStickerContainer.getChildAt(i);
            if (child instanceof EditableStickerView) {
                layerList.add((EditableStickerView) child);
            }
        }

        // With no layers a toast is shown and the panel is not opened.
        if (layerList.isEmpty()) {
            Toast.makeText(this, "No layers yet", Toast.LENGTH_SHORT).show();
            return;
        }

        // The close listener is set on every opening; setting it again replaces the previous one.
        layerPanel.findViewById(R.id.ivCloseLayerPanel)
                .setOnClickListener(v -> hideLayersPanel());

        // Only the move and drag callbacks do anything; visibility, lock and delete events from
        // the panel are ignored here.
        layerPanelAdapter = new LayerPanelAdapter(layerList, new LayerPanelAdapter.LayerCallback() {
            @Override
            public void onLayerMoved(int from, int to) {
                // Reorder views in canvas to match new layer order
                syncZOrder();
            }
            @Override
            public void onStartDrag(LayerPanelAdapter.VH vh) {
                if (layerTouchHelper != null) layerTouchHelper.startDrag(vh);
            }
            @Override public void onLayerVisibilityChanged(int pos, TemplateStickerView v, boolean show) {}
            @Override public void onLayerLockChanged(int pos, TemplateStickerView v, boolean locked) {}
            @Override public void onLayerDeleted(int pos, TemplateStickerView v) {}
        });

        RecyclerView rv = layerPanel.findViewById(R.id.rvLayersPanel);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(layerPanelAdapter);

        // Drag to reorder
        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView r,
                                  @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                // The adapter performs the move, and its result tells the helper whether the row
                // moved.
                return layerPanelAdapter.onMove(r, from, to);
            }
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {}
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
                super.onSelectedChanged(vh, actionState);
                // The dragged row is dimmed to 0.8 alpha while held; clearView restores full alpha
                // when the drag ends.
                if (vh != null) vh.itemView.setAlpha(actionState == ItemTouchHelper.ACTION_STATE_DRAG ? 0.8f : 1f);
            }
            @Override public void clearView(RecyclerView r, RecyclerView.ViewHolder vh) {
                super.clearView(r, vh);
                vh.itemView.setAlpha(1f);
            }
        };
        // The helper from an earlier opening is detached first, so only one handles drags.
        if (layerTouchHelper != null) layerTouchHelper.attachToRecyclerView(null);
        layerTouchHelper = new ItemTouchHelper(cb);
        layerTouchHelper.attachToRecyclerView(rv);

        // Show scrim with fade, and panel with slide
        viewLayerScrim.setVisibility(View.VISIBLE);
        // The scrim starts transparent and fades in over 300 ms alongside the panel slide.
        viewLayerScrim.setAlpha(0f);
        viewLayerScrim.animate().alpha(1f).setDuration(300).start();

        layerPanel.setVisibility(View.VISIBLE);
        // Before the panel is ever laid out its width is 0, so a 280 dp distance is used. The
        // panel starts that far to the right and slides back to 0.
        float slideDist = layerPanel.getWidth() > 0 ? layerPanel.getWidth() : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        layerPanel.setTranslationX(slideDist);
        layerPanel.animate().translationX(0).setDuration(300)
                .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
    }

    /**
     * Both views become GONE only after their 300 ms animations end, so they remain visible while
     * sliding and fading out.
     */
    private void hideLayersPanel() {
        viewLayerScrim.animate().alpha(0f).setDuration(300)
                .withEndAction(() -> viewLayerScrim.setVisibility(View.GONE)).start();

        float slideDist = layerPanel.getWidth() > 0 ? layerPanel.getWidth() : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        layerPanel.animate().translationX(slideDist).setDuration(300)
                .setInterpolator(new android.view.animation.AccelerateInterpolator())
                .withEndAction(() -> layerPanel.setVisibility(View.GONE)).start();
    }

    /** Move canvas children to match layerList order (index 0 = top of screen) */
    private void syncZOrder() {
        // Iterates a copy so that removing the views cannot disturb the loop; after removal the
        // container holds only what is not in layerList.
        List<EditableStickerView> copy = new ArrayList<>(layerList);
        for (EditableStickerView v : copy) relStickerContainer.removeView(v);
        // Re-adding from the end means layerList[0] is added last and drawn in front. For example,
        // [A, B, C] is re-added as C, B, A. Each view keeps its own LayoutParams, which hold
        // its size.
        for (int i = copy.size() - 1; i >= 0; i--) {
            relStickerContainer.addView(copy.get(i), copy.get(i).getLayoutParams());
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Selection / deselection                                                 */
    /* ---------------------------------------------------------------------- */

    private void deselectAll() {
        // Both action bars are hidden and every child loses its handles and focus, whatever was
        // selected before.
        hideStickerActionBar();
        hideTextActionBar();
        for (int i = 0; i < relStickerContainer.getChildCount(); i++) {
            View child = relStickerContainer.getChildAt(i);
            if (child instanceof EditableStickerView) {
                ((EditableStickerView) child).setControlVisible(false);
                ((EditableStickerView) child).setFocusedSticker(false);
            }
        }
        selectedSticker = null;
    }

    /* ---------------------------------------------------------------------- */
    /*  StickerEventListener                                                    */
    /* ---------------------------------------------------------------------- */

    @Override public void onTap(EditableStickerView view) {
        // Both branches make the tapped view the only selection; they differ only in which action
        // bar is shown, and deselectAll has already hidden the other one.
        if (view.isText()) {
            deselectAll();
            view.setControlVisible(true);
            view.setFocusedSticker(true);
            selectedSticker = view;
            showTextActionBar();
        } else {
            deselectAll();
            view.setControlVisible(true);
            view.setFocusedSticker(true);
            selectedSticker = view;
            showStickerActionBar();
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Text Action Bar                                                         */
    /* ---------------------------------------------------------------------- */

    private void showTextActionBar() {
        // The text bar always reopens on its main option row, then fades in over 180 ms.
        if (llTextActionBar != null) {
            if (vfTextActionBar != null) {
                vfTextActionBar.setDisplayedChild(0);
            }
            llTextActionBar.setVisibility(View.VISIBLE);
            llTextActionBar.setAlpha(0f);
            llTextActionBar.animate().alpha(1f).setDuration(180).start();
        }
    }

    private void hideTextActionBar() {
        // Hides only when visible, so repeated deselects do not restart the fade; the bar becomes
        // GONE after the 150 ms fade ends.
        if (llTextActionBar != null && llTextActionBar.getVisibility() == View.VISIBLE) {
            llTextActionBar.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> llTextActionBar.setVisibility(View.GONE))
                    .start();
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Inline Font Picker                                                      */
    /* ---------------------------------------------------------------------- */

    /** 20 font filenames in the app's assets */
    private static final String[] FONT_FILES = {
        "Default.ttf",
        "1.ttf", "2.otf", "3.ttf", "4.ttf", "5.otf",
        "6.ttf", "7.otf", "8.otf", "9.ttf", "10.ttf",
        "11.ttf", "12.ttf", "13.ttf", "14.ttf", "15.ttf",
        "19.ttf", "20.otf",
        "Montserrat-Medium.ttf", "Montserrat-SemiBold.ttf"
    };

    /**
     * selectedIdx is a one-element array so the click lambdas can change it; it starts at -1, so
     * no card is highlighted when the list opens.
     */
    private void setupInlineFontPicker() {
        if (rvInlineFontPicker == null) return;
        rvInlineFontPicker.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        final int[] selectedIdx = { -1 };

        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_font_card, parent, false);
                    return new RecyclerView.ViewHolder(v) {};
                }
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
                    String fontFile = FONT_FILES[pos];
                    TextView tvPreview = holder.itemView.findViewById(R.id.tvFontPreview);
                    TextView tvName    = holder.itemView.findViewById(R.id.tvFontName);

                    try {
                        // A file that cannot be loaded from assets falls back to the default
                        // typeface rather than failing the row. Display names drop the text after
                        // the last dot, so "2.otf" shows as "2".
                        Typeface tf = Typeface.createFromAsset(getAssets(), fontFile);
                        tvPreview.setTypeface(tf);
                    } catch (Exception e) {
                        tvPreview.setTypeface(Typeface.DEFAULT);
                    }
                    // display name: strip extension
                    String display = fontFile.contains(".")
                            ? fontFile.substring(0, fontFile.lastIndexOf('.')) : fontFile;
                    tvName.setText(display);

                    holder.itemView.setBackgroundResource(
                            selectedIdx[0] == pos ? R.drawable.bg_font_card_selected
                                                  : R.drawable.bg_font_card);
                    // A tap stores the index, applies the font by file name to the selected text
                    // and rebinds every row so the highlight moves.
                    holder.itemView.setOnClickListener(v -> {
                        selectedIdx[0] = pos;
                        if (selectedSticker != null && selectedSticker.isText()) {
                            selectedSticker.setTextFont(fontFile);
                        }
                        notifyDataSetChanged();
                    });
                }
                @Override public int getItemCount() { return FONT_FILES.length; }
            };
        rvInlineFontPicker.setAdapter(adapter);
    }

    /* ---------------------------------------------------------------------- */
    /*  Inline Color Picker                                                     */
    /* ---------------------------------------------------------------------- */

    private static final int[] PALETTE_COLORS = {
        Color.WHITE, Color.BLACK, 0xFFFF6B6B, 0xFFFFD93D,
        0xFF6BCB77, 0xFF4D96FF, 0xFFFF922B, 0xFF9C36B5,
        0xFFF06595, 0xFF74C0FC, 0xFF63E6BE, 0xFFFFA94D,
        0xFFA9E34B, 0xFFE599F7, 0xFFFFEC99, 0xFF66D9E8,
        0xFF1A1A2E, 0xFF0A3D62, 0xFF6A0572, 0xFFC0392B
    };

    /**
     * Same single-selection pattern as the font picker, but each tap sets the text color to the
     * palette entry.
     */
    private void setupInlineColorPicker() {
        if (rvInlineColorPicker == null) return;
        final int[] selectedIdx = { -1 };
        rvInlineColorPicker.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_color_swatch, parent, false);
                    return new RecyclerView.ViewHolder(v) {};
                }
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
                    View swatch = holder.itemView.findViewById(R.id.viewColorSwatch);
                    View ring   = holder.itemView.findViewById(R.id.viewSelectedRing);

                    // mutate gives this swatch its own drawable state, so recoloring one swatch
                    // does not recolor others sharing the same background resource. Only
                    // GradientDrawable backgrounds are recolored.
                    android.graphics.drawable.Drawable bg = swatch.getBackground().mutate();
                    if (bg instanceof GradientDrawable) {
                        ((GradientDrawable) bg).setColor(PALETTE_COLORS[pos]);
                    }
                    // The ring marks the current choice; with selectedIdx at -1 no ring is shown.
                    ring.setVisibility(selectedIdx[0] == pos ? View.VISIBLE : View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        selectedIdx[0] = pos;
                        if (selectedSticker != null && selectedSticker.isText()) {
                            selectedSticker.setTextColor(PALETTE_COLORS[pos]);
                        }
                        notifyDataSetChanged();
                    });
                }
                @Override public int getItemCount() { return PALETTE_COLORS.length; }
            };
        rvInlineColorPicker.setAdapter(adapter);
    }

    /* ---------------------------------------------------------------------- */
    /*  Sticker Action Bar (image / graphics)                                   */
    /* ---------------------------------------------------------------------- */

    private void showStickerActionBar() {
        // Fades the image-sticker bar in over 180 ms; the bar is optional in the layout, so null
        // is allowed.
        if (llStickerActionBar != null) {
            llStickerActionBar.setVisibility(View.VISIBLE);
            llStickerActionBar.setAlpha(0f);
            llStickerActionBar.animate().alpha(1f).setDuration(180).start();
        }
    }

    private void hideStickerActionBar() {
        if (llStickerActionBar != null && llStickerActionBar.getVisibility() == View.VISIBLE) {
            llStickerActionBar.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> llStickerActionBar.setVisibility(View.GONE))
                    .start();
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Image picker for sticker replacement                                    */
    /* ---------------------------------------------------------------------- */

    private static final int REQUEST_PICK_GALLERY = 3001;
    /**
     * Request codes that tell the gallery result and the graphic picker result apart in
     * onActivityResult.
     */
    private static final int REQUEST_PICK_GRAPHIC  = 3002;

    /**
     * Opens the system picker for images; the result is handled under REQUEST_PICK_GALLERY.
     */
    private void openGalleryForSticker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery results apply only when a replacement target is waiting; results from cancelled
        // picks fail the RESULT_OK test and change nothing.
        if (requestCode == REQUEST_PICK_GALLERY && resultCode == RESULT_OK
                && data != null && pendingReplaceSticker != null) {

            android.net.Uri uri = data.getData();
            if (uri == null) return;

            // The picked image is fitted to the sticker's current view size, or to 300 px per side
            // when the view has no size yet.
            final int targetW = pendingReplaceSticker.getWidth()  > 0 ? pendingReplaceSticker.getWidth()  : 300;
            final int targetH = pendingReplaceSticker.getHeight() > 0 ? pendingReplaceSticker.getHeight() : 300;

            // Decoding and scaling run on a plain thread, and the sticker is updated back on the
            // UI thread. A decode failure leaves the bitmap null, scaleFitCenter passes null
            // through, and the failure toast is shown.
            new Thread(() -> {
                Bitmap bitmap = null;
                try {
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (Exception e) {
                    Log.e(TAG, "Gallery decode failed", e);
                }

                final Bitmap result = scaleFitCenter(bitmap, targetW, targetH);
                runOnUiThread(() -> {
                    // pendingReplaceSticker is cleared in both outcomes, so a later gallery result
                    // needs a fresh tap on the change button.
                    if (result != null && pendingReplaceSticker != null) {
                        pendingReplaceSticker.updateOriginalBitmap(result);
                        Toast.makeText(this, "Image updated!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
                    }
                    pendingReplaceSticker = null;
                });
            }).start();

        } else if (requestCode == REQUEST_PICK_GRAPHIC && resultCode == RESULT_OK && data != null) {
            // The picker returns its choice as a URL string; a missing extra adds nothing.
            String graphicUrl = data.getStringExtra("SELECTED_GRAPHIC_URL");
            if (graphicUrl != null) {
                addGraphicFromUrl(graphicUrl);
            }
        }
    }

    /**
     * The loader is shown directly, outside the pending counter. A graphic is a square half the
     * canvas width, centred: on 1080x1350 it is 540x540 at canvas position 270, 405.
     */
    private void addGraphicFromUrl(String url) {
        showMainLoader();
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        hideMainLoader();
                        // Scale to a reasonable default
                        float w = canvasW / 2f;
                        float h = w; // Square by default for graphics
                        addImageSticker(resource, (canvasW - w) / 2f, (canvasH - h) / 2f, (int)w, (int)h, 0, "Graphic", false, 255, false, false);
                    }
                    @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
                    @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        hideMainLoader();
                        Toast.makeText(PhotoEditorActivity.this, "Failed to load graphic", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Scales by the smaller of the two ratios so the result fits inside the box without
     * distortion, enlarging small images too. 4000x3000 into 300x300 gives 300x225, and 100x50
     * gives 300x150. Null or empty input and a non-positive box return the input unchanged.
     */
    private Bitmap scaleFitCenter(@Nullable Bitmap bmp, int maxW, int maxH) {
        if (bmp == null || maxW <= 0 || maxH <= 0) return bmp;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w <= 0 || h <= 0) return bmp;

        float scale = Math.min((float) maxW / (float) w, (float) maxH / (float) h);
        int scaledW = Math.round(w * scale);
        int scaledH = Math.round(h * scale);
        return Bitmap.createScaledBitmap(bmp, scaledW, scaledH, true);
    }


    /**
     * Deletion waits for confirmation. With an open panel, removal goes through the adapter, which
     * shares layerList; otherwise the view is removed from the list directly.
     */
    @Override public void onDelete(EditableStickerView view) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Remove Sticker?")
                .setMessage("Are you sure you want to delete this element? This action cannot be undone.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    relStickerContainer.removeView(view);
                    // The panel's adapter holds this same list, so its removeItem drops the row too.
                    if (layerPanelAdapter != null) layerPanelAdapter.removeItem(layerList.indexOf(view));
                    else layerList.remove(view);
                    // The selection reference is dropped when the deleted view was the one
                    // selected.
                    if (view == selectedSticker) selectedSticker = null;
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The copy gets this activity as its listener and is added as the new selection; it is not
     * counted as a pending load.
     */
    @Override public void onCopy(EditableStickerView view) {
        EditableStickerView copy = view.copy();
        copy.setStickerEventListener(this);
        addStickerToCanvas(copy, true);
    }

    /**
     * Reset is delegated to the view; the lock, move, rotate and scale callbacks below are
     * required by the listener and do nothing here.
     */
    @Override public void onReset(EditableStickerView view) { view.reset(); }
    @Override public void onLock(EditableStickerView view, boolean lock) {}
    @Override public void onMoveStart(EditableStickerView view) {}
    @Override public void onMoveChange(EditableStickerView view) {}
    @Override public void onMoveEnd(EditableStickerView view) {}
    @Override public void onRotateStart(EditableStickerView view) {}
    @Override public void onRotateChange(EditableStickerView view) {}
    @Override public void onRotateEnd(EditableStickerView view) {}
    @Override public void onScaleStart(EditableStickerView view) {}
    @Override public void onScaleChange(EditableStickerView view) {}
    @Override public void onScaleEnd(EditableStickerView view) {}

    /* ---------------------------------------------------------------------- */
    /*  Utilities                                                               */
    /* ---------------------------------------------------------------------- */

    private float safeFloat(@Nullable String v) {
        // Parses layer values stored as strings: "12.5" gives 12.5, and null, empty or unparseable
        // text gives 0.
        if (v == null || v.isEmpty()) return 0f;
        try { return Float.parseFloat(v); } catch (Exception e) { return 0f; }
    }

    /**
     * Parses as a float and truncates toward zero, so "127.9" gives 127 and "-0.5" gives 0; null,
     * empty or unparseable text gives the default.
     */
    private int safeInt(@Nullable String v, int defaultValue) {
        if (v == null || v.isEmpty()) return defaultValue;
        try { return (int) Float.parseFloat(v); } catch (Exception e) { return defaultValue; }
    }

    /**
     * Each load raises the counter and shows the loader; the loader stays until the matching
     * decrements bring it back to zero.
     */
    private void incrementPendingLoad() {
        pendingLoadCount++;
        showMainLoader();
    }

    private void decrementPendingLoad() {
        pendingLoadCount--;
        // Clamps at zero, so an extra decrement cannot leave a negative count that would keep
        // later loads from hiding the loader.
        if (pendingLoadCount <= 0) {
            pendingLoadCount = 0;
            hideMainLoader();
        }
    }

    private void showMainLoader() {
        if (pbLoader != null) pbLoader.setVisibility(View.VISIBLE);
    }

    private void hideMainLoader() {
        if (pbLoader != null) pbLoader.setVisibility(View.GONE);
    }

    /* ---------------------------------------------------------------------- */
    /*  Save                                                                    */
    /* ---------------------------------------------------------------------- */

    private void savePhoto() {
        // The loader is shown before the 300 ms delay, and deselectAll runs inside it, so no
        // sticker is in the selected state when relCanvas is drawn.
        showMainLoader();

        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            try {
                deselectAll();
                // Draw only the canvas region (canvasW x canvasH),
                // shifted to (0,0) so the surrounding area is excluded
                Bitmap bitmap = Bitmap.createBitmap((int) canvasW, (int) canvasH, Bitmap.Config.ARGB_8888);
                // A zero canvas size makes createBitmap throw; the outer catch then hides the
                // loader and shows the error.
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(-canvasOffsetX, -canvasOffsetY); // crop out the padding
                // After the translate, the canvas point at the offsets maps to 0,0. With offset 0,
                // 75 the template's top row is drawn at y 0, and anything outside the canvasW by
                // canvasH rectangle falls off the bitmap.
                relCanvas.draw(canvas);

                // Compression and disk writes run on a separate thread; the finished bitmap is
                // handed to it and not drawn again.
                new Thread(() -> {
                    try {
                        // A millisecond timestamp keeps successive saves from sharing a file name.
                        String filename = "LMS_Post_" + System.currentTimeMillis() + ".png";
                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        // From Android 10 the image goes under Pictures/LMS_Editor and is marked
                        // pending, so other apps do not see a half-written file; the flag is
                        // cleared after writing. Older versions use the store's default location.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/LMS_Editor");
                            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                        }

                        android.net.Uri imageUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (imageUri != null) {
                            // try-with-resources closes the stream before the pending flag is
                            // cleared; a null stream skips compression.
                            try (java.io.OutputStream fos = getContentResolver().openOutputStream(imageUri)) {
                                if (fos != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.clear();
                                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                                getContentResolver().update(imageUri, values, null, null);
                            }
                            
                            // UI updates are posted to the main looper because this code runs on
                            // the worker thread.
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                                hideMainLoader();
                                showDownloadSuccessDialog(imageUri);
                            });
                        } else {
                            // Shown through the catch below, like any other failed save.
                            throw new java.io.IOException("no media entry was created");
                        }
                    } catch (Exception e) {
                        // Any failure on the worker thread is logged and reported in a toast on
                        // the main thread, with the loader hidden.
                        Log.e(TAG, "Background save error", e);
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            hideMainLoader();
                            Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();

            } catch (Exception e) {
                // This catch covers failures on the UI thread while creating or drawing the
                // bitmap, before the worker starts.
                Log.e(TAG, "Error starting save", e);
                hideMainLoader();
                Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, 300);
    }

    /**
     * Shows the saved result in a bottom sheet; Done only dismisses it, while Share dismisses it
     * and then opens the share chooser for the saved image.
     */
    private void showDownloadSuccessDialog(android.net.Uri imageUri) {
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog = 
                new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.BottomSheetDarkTheme);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_download_success, null);
        bottomSheetDialog.setContentView(sheetView);

        // Start entrance animation from resource
        sheetView.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.anim_slide_up));

        View btnDone = sheetView.findViewById(R.id.btnDialogDone);
        View btnShare = sheetView.findViewById(R.id.btnDialogShare);

        btnDone.setOnClickListener(v -> bottomSheetDialog.dismiss());

        btnShare.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            shareImage(imageUri);
        });

        bottomSheetDialog.show();
    }

    /**
     * Sends the saved MediaStore URI with a read grant, so the receiving app can open the image
     * without its own storage permission.
     */
    private void shareImage(android.net.Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }
}
