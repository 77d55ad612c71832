/*
 * Shows one store template's preview and, when the user taps edit, turns the template's JSON
 * layers into sticker and text descriptors for PhotoEditorActivity. processTemplate feeds each
 * layer to processLayer, which takes the canvas size from the first layer and starts background
 * downloads for images and fonts not yet in app storage. Each download raises pendingDownloads.
 * Its onPostExecute lowers the count and calls checkDownloadsFinished, which opens the editor once
 * the count is zero. A 10-second fallback forces the count to zero, and isStartingEditor stops the
 * editor from starting twice in one run.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galnenex.education.R;
import com.galnenex.education.models.ImageStoreResponse;
import com.galnenex.education.stickers.Sticker_info;
import com.galnenex.education.stickers.text.TextSTRInfo;
import com.galnenex.education.util.Constant;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageStoreDetailActivity extends AppCompatActivity {

    /** Where template layers and fonts are fetched: the system property, else the given host. */
    private static String templateHost() {
        return System.getProperty("lms.assets.base_url", "https://assets.example/");
    }

    private static final String TAG = "ImageStoreDetail";

    private ImageView ivBack, ivPreview;
    private TextView tvPremium, tvTitle;
    private CardView cardPreview;
    private RelativeLayout rlPreviewContainer;
    private RelativeLayout rlAdContainer;
    private View btnEdit;

    private ImageStoreResponse.ImageItem imageItem;
    /**
     * Aspect ratio text such as "4:5" or "STORY". setupPreview replaces it with "1:1" when the
     * item gives none or an empty one.
     */
    private String ratio = "1:1";

    // Processing Vars
    private float templateWidth = 1080F;
    /**
     * Canvas size in template pixels. The defaults hold only until processLayer reads the first
     * layer's width and height, and every position and size is stored as a percentage of these two
     * values.
     */
    private float templateHeight = 1350F;
    /**
     * The first layer, kept so later layers can reread the canvas size from it. It is reset to
     * null at the start of each processTemplate run.
     */
    private JSONObject bgObj;
    private List<Sticker_info> stickerInfoArrayList;
    private List<TextSTRInfo> textInfoArrayList;
    private String backgroundUrl;
    /**
     * Local file the background is saved to. The editor may receive this path before the file
     * exists if the download is still running when the 10-second fallback fires, or if the
     * download failed.
     */
    private String backgroundPath;
    
    // Loading logic
    private int pendingDownloads = 0;
    /**
     * Counter and gate for one processTemplate run. pendingDownloads counts downloads started but
     * not yet finished, and isStartingEditor lets checkDownloadsFinished launch the editor only
     * once.
     */
    private boolean isStartingEditor = false;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_store_detail);

        initViews();

        // A missing extra closes the screen before any view is filled.
        imageItem = (ImageStoreResponse.ImageItem) getIntent().getSerializableExtra("image_item");

        if (imageItem == null) {
            finish();
            return;
        }

        setupPreview();

        // Each tap reparses the template from the start, rebuilding both lists and resetting the
        // counters.
        btnEdit.setOnClickListener(v -> processTemplate());
        ivBack.setOnClickListener(v -> finish());
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        ivPreview = findViewById(R.id.ivPreview);
        tvPremium = findViewById(R.id.tvPremium);
        tvTitle = findViewById(R.id.tvTitle);
        cardPreview = findViewById(R.id.cardPreview);
        rlPreviewContainer = findViewById(R.id.rlPreviewContainer);
        rlAdContainer = findViewById(R.id.rlAdContainer);
        btnEdit = findViewById(R.id.btnEdit);
        loadingDialog = new LoadingDialog(this);
    }

    private void setupPreview() {
        String rawRatio = imageItem.getRatio();
        ratio = (rawRatio != null && !rawRatio.isEmpty()) ? rawRatio : "1:1";
        
        // Any type other than "Free" (case ignored) shows the badge with that type in capitals, so
        // "premium" shows "PREMIUM". A null type hides the badge.
        if (imageItem.getImageType() != null && !imageItem.getImageType().equalsIgnoreCase("Free")) {
            tvPremium.setVisibility(View.VISIBLE);
            tvPremium.setText(imageItem.getImageType().toUpperCase());
        } else {
            tvPremium.setVisibility(View.GONE);
        }
        
        Glide.with(this)
                .load(imageItem.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Waits 100 ms after the image arrives so that the view and badge have
                        // laid-out sizes. Returning false lets Glide still place the image in the
                        // view.
                        new Handler().postDelayed(() -> positionPremiumBadge(), 100);
                        return false;
                    }
                })
                .into(ivPreview);

        // Posted so the container has been measured before resizePreviewCard reads its width and
        // height.
        rlPreviewContainer.post(this::resizePreviewCard);
    }

    private void resizePreviewCard() {
        try {
            // "STORY" is treated as 9:16. Any other text must be "w:h", or the card is not
            // resized.
            String ratioText = ratio.equalsIgnoreCase("STORY") ? "9:16" : ratio;
            String[] parts = ratioText.split(":");
            if (parts.length == 2) {
                double rw = Double.parseDouble(parts[0]);
                double rh = Double.parseDouble(parts[1]);
                int containerW = rlPreviewContainer.getWidth();
                int containerH = rlPreviewContainer.getHeight();
                // Before layout both sizes are 0, and the card is left as it is.
                if (containerW <= 0 || containerH <= 0) return;
                
                // Only a 9:16 card is shrunk to 85% of the container, which leaves a margin around
                // the tall preview.
                double scale = (rw == 9 && rh == 16) ? 0.85 : 1.0;
                int maxWPx = (int) (containerW * scale);
                int maxHPx = (int) (containerH * scale);
                int finalW;
                // The card uses the full width unless that would make it too tall. For example,
                // with "4:5" in a 1000x1000 container, 1000*5/4 = 1250 > 1000, so finalW =
                // 1000*4/5 = 800.
                if ((int)(maxWPx * rh / rw) <= maxHPx) {
                    finalW = maxWPx;
                } else {
                    finalW = (int) (maxHPx * rw / rh);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardPreview.getLayoutParams();
                params.width = finalW;
                // Only the width is fixed. The height follows the card's content.
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                cardPreview.setLayoutParams(params);
                cardPreview.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A ratio part that is not a number lands here, and the card stays unchanged.
            e.printStackTrace();
        }
    }

    private void positionPremiumBadge() {
        if (ivPreview.getDrawable() == null) return;
        int vW = ivPreview.getWidth(), vH = ivPreview.getHeight();
        int dW = ivPreview.getDrawable().getIntrinsicWidth(), dH = ivPreview.getDrawable().getIntrinsicHeight();
        if (dW <= 0 || dH <= 0 || vW <= 0 || vH <= 0) return;
        // Finds where the image is drawn, assuming it is scaled to fit and centred. For example, a
        // 1000x1000 view with an 800x1000 drawable gives scale 1.0, rW 800, and offX 100.
        float scale = Math.min((float) vW / dW, (float) vH / dH);
        int rW = Math.round(dW * scale), rH = Math.round(dH * scale);
        int offX = (vW - rW) / 2, offY = (vH - rH) / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPremium.getLayoutParams();
        // With the parent-edge rules removed, the margins below are measured from the container's
        // top-left corner.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Places the badge 20 px inside the top-right corner of the drawn image rather than the
        // view.
        lp.leftMargin = offX + rW - tvPremium.getWidth() - 20;
        lp.topMargin = offY + 20;
        tvPremium.setLayoutParams(lp);
    }

    private void processTemplate() {
        loadingDialog.show();
        // Cleared so that a later tap can open the editor again after an earlier run.
        isStartingEditor = false;
        try {
            // Strip control characters that would break JSON parsing
            String rawJson = imageItem.getJson().replaceAll("[\\x00-\\x1F]", "");
            JSONObject templateObj = new JSONObject(rawJson);
            JSONArray layersArr = templateObj.getJSONArray("layers");
            stickerInfoArrayList = new ArrayList<>();
            textInfoArrayList = new ArrayList<>();
            bgObj = null;
            // pendingDownloads starts from zero so that counts from an earlier run do not carry
            // over.
            pendingDownloads = 0;

            for (int i = 0; i < layersArr.length(); i++) {
                // Layers run in order, so layer 0 must be the one that sets the canvas size. A
                // missing required key throws JSONException and ends the whole run through the
                // catch below.
                processLayer(i, layersArr.getJSONObject(i), imageItem.getZip());
            }

            // The immediate call opens the editor at once when every file was already stored. The
            // delayed call opens it after 10 s with whatever has arrived, so a stalled download
            // does not hold it up.
            new Handler().postDelayed(() -> {
                pendingDownloads = 0;
                checkDownloadsFinished();
            }, 10000);
            checkDownloadsFinished();
        } catch (JSONException e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            Constant.showToast(this, "Error parsing template");
        }
    }

    /**
     * Called from processTemplate, from each task's onPostExecute and from the fallback. The first
     * caller to find no pending downloads opens the editor, and later calls return at once.
     */
    private synchronized void checkDownloadsFinished() {
        if (isStartingEditor || pendingDownloads > 0) return;
        
        isStartingEditor = true;
        loadingDialog.dismiss();
        
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra("BACKGROUND_PATH", backgroundPath);
        intent.putExtra("BACKGROUND_URL", backgroundUrl);
        intent.putExtra("CANVAS_W", templateWidth);
        intent.putExtra("CANVAS_H", templateHeight);
        // The lists are ArrayLists, so they travel as Serializable extras.
        intent.putExtra("STR_ARRAY", (Serializable) stickerInfoArrayList);
        intent.putExtra("TXT_ARRAY", (Serializable) textInfoArrayList);
        startActivity(intent);
    }

    private void processLayer(int layerIndex, JSONObject layerObj, String zipName) throws JSONException {
        String layerType = layerObj.getString("type");
        String layerName = layerObj.getString("name");
        String width = layerObj.getString("width");
        String height = layerObj.getString("height");
        String x = layerObj.getString("x");
        String y = layerObj.getString("y");

        // Layer 0 is always taken as the background, whatever its type. Its width and height
        // become the canvas size, and its file is downloaded to backgroundPath.
        if (layerIndex == 0) {
            templateWidth = Float.parseFloat(width);
            templateHeight = Float.parseFloat(height);
            bgObj = layerObj;
            // Any ".." is removed from src before it is appended after the host,
            // "uploads/template/" and the zip name.
            backgroundUrl = templateHost() + "uploads/template/" + zipName + layerObj.getString("src").replace("..", "");
            backgroundPath = saveAsset(zipName, layerName, backgroundUrl);
        } else if (bgObj != null) {
            templateWidth = Float.parseFloat(bgObj.getString("width"));
            templateHeight = Float.parseFloat(bgObj.getString("height"));
        }

        float xReal = Float.parseFloat(x), yReal = Float.parseFloat(y);
        float wReal = Float.parseFloat(width), hReal = Float.parseFloat(height);
        // Positions become percentages of the canvas. For example, x = 540 on a 1080-wide canvas
        // gives "50.0".
        String xPos = String.valueOf(xReal * 100F / templateWidth);
        String yPos = String.valueOf(yReal * 100F / templateHeight);
        String stWidth = String.valueOf(wReal * 100F / templateWidth);
        String stHeight = String.valueOf(hReal * 100F / templateHeight);

        // Any type containing "image" counts as an image layer, and any type containing "text"
        // counts as a text layer. Other types add nothing.
        if (layerType.contains("image")) {
            String imgUrl = templateHost() + "uploads/template/" + zipName + layerObj.getString("src").replace("..", "");
            String localPath = saveAsset(zipName, layerName, imgUrl);
            String rotation = layerObj.optString("rotation", "0");
            String opacity = layerObj.optString("opacity", "255");
            boolean flipX = layerObj.optBoolean("flipX", false);
            boolean flipY = layerObj.optBoolean("flipY", false);
            // The background image was already saved as backgroundPath, so only layers after it
            // become stickers.
            if (layerIndex > 0) {
                Sticker_info stickerInfo = new Sticker_info();
                stickerInfo.setName(layerName);
                stickerInfo.setSticker_id(String.valueOf(layerIndex));
                stickerInfo.setSt_image(localPath);
                stickerInfo.setSt_height(stHeight);
                stickerInfo.setSt_width(stWidth);
                stickerInfo.setSt_x_pos(xPos);
                stickerInfo.setSt_y_pos(yPos);
                stickerInfo.setSt_rotation(rotation);
                stickerInfo.setSt_opacity(opacity);
                stickerInfo.setFlippedHorizontal(flipX);
                stickerInfo.setFlippedVertical(flipY);
                stickerInfo.setPercentage(true);
                stickerInfoArrayList.add(stickerInfo);
            }
        } else if (layerType.contains("text")) {
            // Accepts "0xff0000", "#ff0000" or "ff0000", and each becomes "#ff0000".
            String hexColor = layerObj.getString("color").replace("0x", "#");
            if (!hexColor.startsWith("#")) hexColor = "#" + hexColor;
            String fontFile = layerObj.getString("font");
            String txtValue = layerObj.getString("text");
            String fontSizePx = layerObj.getString("size");
            String rotation = layerObj.optString("rotation", "0");
            String justification = layerObj.optString("justification", "left");
            String curve = layerObj.optString("curve", "0");
            // Text is upper-cased only when "uppercase" is present and true.
            String textCase = layerObj.has("uppercase") && layerObj.getBoolean("uppercase") ? "upper" : "none";

            String lineColor = "#ffffff";
            int lineSize = 0, lineOpacity = 100;
            // Outline values stay at size 0, white and opacity 100 unless the layer has
            // effects.frameFX.
            if (layerObj.has("effects")) {
                JSONObject effects = layerObj.getJSONObject("effects");
                if (effects.has("frameFX")) {
                    JSONObject frameFX = effects.getJSONObject("frameFX");
                    lineSize = frameFX.optInt("lineSize", 0);
                    lineColor = frameFX.optString("color", "0xffffff").replace("0x", "#");
                    lineOpacity = frameFX.optInt("alpha", 100);
                }
            }
            int sdDistance = 0, sdAngle = 0, sdBlur = 0, sdOpacity = 100;
            String sdColor = "#000000";
            // Shadow values stay at zero, black and opacity 100 unless the layer has
            // effects.dropShadow. blurX is the only blur value read.
            if (layerObj.has("effects")) {
                JSONObject effects = layerObj.getJSONObject("effects");
                if (effects.has("dropShadow")) {
                    JSONObject dropShadow = effects.getJSONObject("dropShadow");
                    sdDistance = dropShadow.optInt("distance", 0);
                    sdAngle = dropShadow.optInt("angle", 0);
                    sdBlur = dropShadow.optInt("blurX", 0);
                    sdOpacity = dropShadow.optInt("alpha", 100);
                    sdColor = dropShadow.optString("color", "0x000000").replace("0x", "#");
                }
            }

            // The font file downloads in the background. The layer stores the font name exactly as
            // the JSON gives it.
            downloadFont(zipName, fontFile);
            TextSTRInfo txtInfo = new TextSTRInfo();
            txtInfo.setName(layerName);
            txtInfo.setText_id(String.valueOf(layerIndex));
            txtInfo.setText(txtValue);
            txtInfo.setTxt_height(stHeight);
            txtInfo.setTxt_width(stWidth);
            txtInfo.setTxt_x_pos(xPos);
            txtInfo.setTxt_y_pos(yPos);
            txtInfo.setTxt_color(hexColor);
            txtInfo.setFont_family(fontFile);
            txtInfo.setTxt_rotation(rotation);
            txtInfo.setJustification(justification);
            txtInfo.setTxt_curve(curve);
            txtInfo.setUppercase(textCase);
            txtInfo.setLineSize(lineSize);
            txtInfo.setLineColor(lineColor);
            txtInfo.setLineOpacity(lineOpacity);
            txtInfo.setSdDistance(sdDistance);
            txtInfo.setSdAngle(sdAngle);
            txtInfo.setSdBlur(sdBlur);
            txtInfo.setSdOpacity(sdOpacity);
            txtInfo.setSdColor(sdColor);
            // Font size is also a percentage of the canvas width. For example, 54 px on a
            // 1080-wide canvas gives "5.0".
            txtInfo.setFontSize(String.valueOf(Float.parseFloat(fontSizePx) * 100F / templateWidth));
            txtInfo.setPercentage(true);
            textInfoArrayList.add(txtInfo);
        }
    }

    private String saveAsset(String zipName, String fileName, String remoteUrl) {
        // Each zip name gets its own hidden folder, so layers with the same name in one template
        // share a single cached file.
        File dir = new StorageUtils(this).getPackageStorageDir("/." + zipName + "/");
        String path = dir.getAbsolutePath();
        File localFile = new File(path + "/" + fileName + ".png");
        // An existing file skips the download. A name that resolves outside the folder is never
        // fetched.
        if (!localFile.exists() && isWithinDir(dir, localFile)) {
            pendingDownloads++;
            new LoadAssetTask(remoteUrl, path, fileName).execute();
        }
        // The path is returned at once, even while its download is still running.
        return localFile.getAbsolutePath();
    }

    private void downloadFont(String zipName, String fontName) {
        File dir = new StorageUtils(this).getPackageStorageDir("/.font/");
        String path = dir.getAbsolutePath();
        // Only the .ttf path is checked against the directory. An existing .ttf, .TTF or .otf file
        // skips the download.
        if (!isWithinDir(dir, new File(path + "/" + fontName + ".ttf"))) return;
        if (!new File(path + "/" + fontName + ".ttf").exists() && !new File(path + "/" + fontName + ".TTF").exists()
                && !new File(path + "/" + fontName + ".otf").exists()) {
            pendingDownloads++;
            new LoadFontTask(zipName, path, fontName).execute();
        }
    }

    /**
     * Compares canonical paths with a trailing separator. For example, "/x/.abc" accepts
     * "/x/.abc/bg.png" but rejects "/x/.abc2/bg.png" and "/x/.abc/../bg.png".
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so nothing is downloaded for it.
            return false;
        }
    }

    /**
     * Downloads one image and writes it as "<name>.png" in the given folder.
     */
    private class LoadAssetTask extends AsyncTask<Void, Void, Void> {
        private String url, directory, name;
        public LoadAssetTask(String url, String directory, String name) {
            this.url = url; this.directory = directory; this.name = name;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Bitmap bitmap;
                try (InputStream is = new URL(url).openStream()) {
                    // A response that does not decode as an image gives null, and nothing is
                    // written.
                    bitmap = BitmapFactory.decodeStream(is);
                }
                if (bitmap != null) {
                    File f = new File(directory);
                    if (!f.exists()) f.mkdirs();
                    File imageFile = new File(directory + "/" + name + ".png");
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        // The image is re-encoded as PNG, whatever format the server sent.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        /**
         * onPostExecute runs whether or not the download worked, so a failed file still counts as
         * done and lets the editor open.
         */
        @Override
        protected void onPostExecute(Void v) { pendingDownloads--; checkDownloadsFinished(); }
    }

    /**
     * Downloads one font from the template's fonts folder into the shared font folder.
     */
    private class LoadFontTask extends AsyncTask<Void, Void, Void> {
        private String zipName, directory, name;
        public LoadFontTask(String zipName, String directory, String name) {
            this.zipName = zipName; this.directory = directory; this.name = name;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            String base = templateHost() + "uploads/template/" + zipName + "/fonts/" + name;
            // Tried in order. The first URL that opens is saved under its own extension, and the
            // rest are skipped. A copy cut off partway is deleted, so it is fetched again later.
            String[] exts = {".ttf", ".TTF", ".otf"};
            for (String ext : exts) {
                File file = new File(directory + "/" + name + ext);
                try (InputStream is = new URL(base + ext).openStream()) {
                    File f = new File(directory); if (!f.exists()) f.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024]; int len;
                        while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
                    }
                    return null;
                } catch (IOException e) { file.delete(); }
            }
            // Reached only when none of the three URLs opened, and no font file is left behind.
            return null;
        }
        /**
         * Like the asset task, a failure still lowers the count.
         */
        @Override
        protected void onPostExecute(Void v) { pendingDownloads--; checkDownloadsFinished(); }
    }
}
