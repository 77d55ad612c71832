/*
 * Shows a two-column, page-by-page grid of store templates fetched through Retrofit, and on a tap
 * turns the chosen template's JSON layer list into sticker and text entries for
 * PhotoEditorActivity. fetchDataFromApi loads page 1 on start or pull-to-refresh and loads later
 * pages when the grid is scrolled to its end. isLoading keeps a single request in flight.
 * onItemClick hands each layer to processLayer, which queues image and font downloads through
 * saveAsset and downloadFont. Each queued download raises pendingDownloads and its task lowers it
 * on completion, and checkAndLaunchEditor opens the editor once the count reaches zero or a
 * 10-second timeout forces it.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnenex.education.R;
import com.galnenex.education.adapter.ImageStoreAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.ImageStoreResponse;
import com.galnenex.education.stickers.Sticker_info;
import com.galnenex.education.stickers.text.TextSTRInfo;
import com.galnenex.education.util.Constant;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the adapter's click listener, so taps on grid cells arrive in onItemClick.
 */
public class ImageStoreActivity extends AppCompatActivity implements ImageStoreAdapter.OnItemClickListener {

    private RecyclerView rvImageStore;
    private ImageStoreAdapter adapter;
    private LoadingDialog loadingDialog;
    private PreferenceManager preferenceManager;

    /**
     * Both page numbers are overwritten from each successful response. The scroll listener asks
     * for more only while currentPage is below lastPage, e.g. 2 of 5 requests page 3.
     */
    private int currentPage = 1;
    private int lastPage = 1;
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBarLoadMore;
    private List<ImageStoreResponse.ImageItem> imageList;

    /**
     * Set by processLayer from layer 0 and sent to the editor as extras; the path may name a file
     * whose download is still running.
     */
    private String backgroundUrl, backgroundPath;
    private JSONObject bgObj;
    /**
     * These defaults apply only until layer 0 supplies the template size; they are the divisors in
     * every percentage conversion.
     */
    private float templateWidth = 1080f, templateHeight = 1350f;

    private List<Sticker_info> stickerInfoArrayList;
    private List<TextSTRInfo> textInfoArrayList;

    /**
     * Counts downloads started but not yet finished. It is changed only on the main thread, by
     * onItemClick's layer pass, the timeout and each task's onPostExecute.
     */
    private int pendingDownloads = 0;
    private boolean isStartingEditor = false;

    /** Where template layers and fonts are fetched: the system property, else the given host. */
    private static String templateHost() {
        return System.getProperty("lms.templates.base_url", "https://templates.example/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Draws behind transparent, light-styled system bars; the insets listener below pads the
        // root so content is not hidden under them.
        EdgeToEdge.enable(this,
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_store);

        // The contrast-enforcement setters exist from Android 10; turning them off stops the
        // system adding a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Pads the root view by the system bar insets and returns the insets unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ImageView btnBack = findViewById(R.id.btnBack);
        TextView tvTitle = findViewById(R.id.tvTitle);
        rvImageStore = findViewById(R.id.rvImageStore);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        progressBarLoadMore = findViewById(R.id.progressBarLoadMore);
        loadingDialog = new LoadingDialog(this);
        preferenceManager = new PreferenceManager(this);
        tvTitle.setText("Image Store");
        btnBack.setOnClickListener(v -> finish());

        rvImageStore.setLayoutManager(new GridLayoutManager(this, 2));
        imageList = new ArrayList<>();
        adapter = new ImageStoreAdapter(imageList, this);
        rvImageStore.setAdapter(adapter);

        rvImageStore.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                // No new page is requested while one is loading or after the last page has
                // arrived.
                if (manager != null && !isLoading && currentPage < lastPage) {
                    int visibleItemCount = manager.getChildCount();
                    int totalItemCount = manager.getItemCount();
                    int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();

                    // The end is reached when the visible count plus first position covers the
                    // total, e.g. 6 visible from position 14 of 20 gives 20 >= 20. A first
                    // position of -1 means nothing is laid out, so nothing is loaded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        fetchDataFromApi(currentPage + 1);
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(this::refreshData);
        swipeRefresh.setColorSchemeResources(R.color.dark_blue);
        refreshData();
    }

    /**
     * The list is cleared only when the page-1 response arrives, so the old items stay visible
     * while the refresh is loading.
     */
    private void refreshData() {
        currentPage = 1;
        fetchDataFromApi(currentPage);
    }

    /**
     * Page 1 shows the loading dialog unless the swipe spinner is already showing; later pages
     * show the bottom progress bar instead.
     */
    private void fetchDataFromApi(int page) {
        if (isLoading) {
            // A refresh that cannot start now still stops its spinner.
            if (page == 1) swipeRefresh.setRefreshing(false);
            return;
        }
        // Set before the call is queued, so scroll events during the request cannot start a
        // duplicate load of the same page.
        isLoading = true;
        if (page == 1) {
            if (!swipeRefresh.isRefreshing()) loadingDialog.show();
        } else {
            progressBarLoadMore.setVisibility(View.VISIBLE);
        }

        String token = preferenceManager.getApiToken();
        // The stored API token and the page number are the only request inputs.
        Call<ImageStoreResponse> call = RetrofitClient.getApiService().getImageStore(token, page);

        call.enqueue(new Callback<ImageStoreResponse>() {
            @Override
            public void onResponse(@NonNull Call<ImageStoreResponse> call, @NonNull Response<ImageStoreResponse> response) {
                // Retrofit delivers callbacks on the Android main thread, so the list, adapter and
                // views are updated here directly.
                isLoading = false;
                if (page == 1) {
                    loadingDialog.dismiss();
                    swipeRefresh.setRefreshing(false);
                } else {
                    progressBarLoadMore.setVisibility(View.GONE);
                }

                if (response.isSuccessful() && response.body() != null) {
                    ImageStoreResponse res = response.body();
                    if (res.getRecords() != null) {
                        // The server's page numbers replace the local ones, so the next scroll
                        // asks for one past what the server reported.
                        currentPage = res.getRecords().getCurrentPage();
                        lastPage = res.getRecords().getLastPage();
                        List<ImageStoreResponse.ImageItem> newItems = res.getRecords().getData();
                        if (newItems != null) {
                            // Page 1 replaces everything and redraws the grid. Later pages append
                            // and announce only the new range, e.g. 10 items after 20 gives
                            // notifyItemRangeInserted(20, 10).
                            if (page == 1) imageList.clear();
                            int oldSize = imageList.size();
                            imageList.addAll(newItems);
                            if (page == 1) adapter.notifyDataSetChanged();
                            else adapter.notifyItemRangeInserted(oldSize, newItems.size());
                        }
                    }
                } else {
                    // A failed or empty response leaves the page counters unchanged, so the next
                    // scroll to the end retries the same page.
                    Constant.showToast(ImageStoreActivity.this, "Failed to load images");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ImageStoreResponse> call, @NonNull Throwable t) {
                isLoading = false;
                if (page == 1) {
                    loadingDialog.dismiss();
                    swipeRefresh.setRefreshing(false);
                } else {
                    progressBarLoadMore.setVisibility(View.GONE);
                }
                // Network failures also leave the counters as they were; only the spinners are
                // cleared and the message is shown.
                Constant.showToast(ImageStoreActivity.this, "Network error: " + t.getMessage());
            }
        });
    }

    @Override
    public void onItemClick(ImageStoreResponse.ImageItem item) {
        if (item.getJson() == null || item.getJson().isEmpty()) {
            Constant.showToast(this, "Template data not available");
            return;
        }

        loadingDialog.show();
        // Cleared on each tap so that this tap's template can open the editor even after an
        // earlier one did.
        isStartingEditor = false;
        try {
            String rawJson = item.getJson();
            // Removes every character from 0x00 to 0x1F, such as tabs and raw newlines, so control
            // characters inside string values are not handed to the parser; such characters in
            // template text are dropped, not kept.
            String cleanedJson = rawJson.replaceAll("[\\x00-\\x1F]", "");
            JSONObject jsonObject = new JSONObject(cleanedJson);
            // A template without a "layers" array throws here and is reported by the catch below.
            JSONArray layersObjArray = jsonObject.getJSONArray("layers");

            stickerInfoArrayList = new ArrayList<>();
            textInfoArrayList = new ArrayList<>();
            bgObj = null;
            // Starts the count from zero so only downloads queued by this tap are waited for.
            pendingDownloads = 0;

            // Layers are processed in order because layer 0 sets the template size and background
            // that every later layer is scaled against.
            for (int i = 0; i < layersObjArray.length(); i++) {
                processLayer(i, layersObjArray.getJSONObject(i), item.getZip());
            }

            // Always start a timeout in case of a download failure; it opens the editor with
            // whatever has arrived by then.
            new Handler().postDelayed(() -> {
                // Forcing the count to zero lets the launch go ahead while tasks still run. Their
                // later decrements may push it below zero, which the <= 0 test still treats as
                // finished.
                pendingDownloads = 0;
                checkAndLaunchEditor();
            }, 10000);

            // Opens the editor at once when every image and font was already on disk and no
            // download was queued.
            checkAndLaunchEditor();
        } catch (JSONException e) {
            // A missing required key in any layer abandons the whole template rather than opening
            // a partial one.
            e.printStackTrace();
            loadingDialog.dismiss();
            Constant.showToast(this, "Error parsing template");
        }
    }

    /**
     * isStartingEditor makes later calls return early once the editor has been started for this
     * tap, whether those calls come from the timeout or from late download tasks.
     */
    private synchronized void checkAndLaunchEditor() {
        if (isStartingEditor) return;
        if (pendingDownloads <= 0) {
            isStartingEditor = true;
            loadingDialog.dismiss();
            Intent intent = new Intent(this, PhotoEditorActivity.class);
            intent.putExtra("BACKGROUND_PATH", backgroundPath);
            intent.putExtra("BACKGROUND_URL", backgroundUrl);
            intent.putExtra("CANVAS_W", templateWidth);
            intent.putExtra("CANVAS_H", templateHeight);
            // Both lists are ArrayLists built in onItemClick, so the Serializable casts hold.
            intent.putExtra("STR_ARRAY", (Serializable) stickerInfoArrayList);
            intent.putExtra("TXT_ARRAY", (Serializable) textInfoArrayList);
            startActivity(intent);
        }
    }

    /**
     * The six keys read first are required on every layer; getString throws JSONException if one
     * is missing, and numeric strings are parsed with Float.parseFloat.
     */
    private void processLayer(int index, JSONObject layer, String zip) throws JSONException {
        String type = layer.getString("type");
        String name = layer.getString("name");
        String width = layer.getString("width");
        String height = layer.getString("height");
        String x = layer.getString("x");
        String y = layer.getString("y");

        // Layer 0 is the background: its width and height become the canvas size and its image
        // becomes the background file.
        if (index == 0) {
            templateWidth = Float.parseFloat(width);
            templateHeight = Float.parseFloat(height);
            bgObj = layer;
            // Any ".." in src is removed before it is appended, e.g. "../bg.png" becomes
            // "/bg.png", so the URL is host + "uploads/template/" + zip + "/bg.png".
            backgroundUrl = templateHost() + "uploads/template/" + zip + layer.getString("src").replace("..", "");
            backgroundPath = saveAsset(zip, name, backgroundUrl);
        } else {
            // Rereads the background size for every later layer, so the divisors below always come
            // from layer 0 when it was processed.
            if (bgObj != null) {
                templateWidth = Float.parseFloat(bgObj.getString("width"));
                templateHeight = Float.parseFloat(bgObj.getString("height"));
            }
            float px = Float.parseFloat(x);
            float py = Float.parseFloat(y);
            float resW = Float.parseFloat(width);
            float resH = Float.parseFloat(height);

            // Positions and sizes become percentages of the canvas: x 540 on a 1080-wide template
            // gives 50.0, and height 675 on 1350 gives 50.0.
            String finalX = String.valueOf((px * 100.0f) / templateWidth);
            String finalY = String.valueOf((py * 100.0f) / templateHeight);
            String finalW = String.valueOf((resW * 100.0f) / templateWidth);
            String finalH = String.valueOf((resH * 100.0f) / templateHeight);

            // Types are matched by substring with "image" tested first; a layer whose type
            // contains neither word adds no entry.
            if (type.contains("image")) {
                String imageUrl = templateHost() + "uploads/template/" + zip + layer.getString("src").replace("..", "");
                String path = saveAsset(zip, name, imageUrl);
                Sticker_info si = new Sticker_info();
                si.setName(name);
                si.setSticker_id(String.valueOf(index));
                si.setSt_image(path);
                si.setSt_x_pos(finalX); si.setSt_y_pos(finalY); si.setSt_width(finalW); si.setSt_height(finalH);
                // Rotation, opacity and flips are optional and default to 0, 255 and unflipped.
                si.setSt_rotation(layer.optString("rotation", "0"));
                si.setSt_opacity(layer.optString("opacity", "255"));
                si.setFlippedHorizontal(layer.optBoolean("flipX", false));
                si.setFlippedVertical(layer.optBoolean("flipY", false));
                si.setPercentage(true);
                stickerInfoArrayList.add(si);
            } else if (type.contains("text")) {
                // Normalises the colour to a leading "#": "0xff0000" and "ff0000" both become
                // "#ff0000".
                String txtColor = layer.getString("color").replace("0x", "#");
                if (!txtColor.startsWith("#")) txtColor = "#" + txtColor;
                String customFont = layer.getString("font");
                String txtStr = layer.getString("text");
                String tSize = layer.getString("size");

                int lineSize = 0;
                String lineColor = "#ffffff";
                int lineOpacity = 100;
                // Outline defaults (no line, white, opacity 100) apply when effects or frameFX is
                // absent.
                if (layer.has("effects")) {
                    JSONObject effects = layer.getJSONObject("effects");
                    if (effects.has("frameFX")) {
                        JSONObject frameFX = effects.getJSONObject("frameFX");
                        lineSize = frameFX.optInt("lineSize", 0);
                        lineColor = frameFX.optString("color", "0xffffff").replace("0x", "#");
                        lineOpacity = frameFX.optInt("alpha", 100);
                    }
                }

                int sdDistance = 0;
                String sdColor = "#000000";
                int sdAngle = 0;
                int sdOpacity = 100;
                int sdBlur = 0;
                // Shadow defaults (no distance, black, angle 0, opacity 100, no blur) apply when
                // dropShadow is absent; only blurX is read for the blur.
                if (layer.has("effects")) {
                    JSONObject effects = layer.getJSONObject("effects");
                    if (effects.has("dropShadow")) {
                        JSONObject dropShadow = effects.getJSONObject("dropShadow");
                        sdDistance = dropShadow.optInt("distance", 0);
                        sdAngle = dropShadow.optInt("angle", 0);
                        sdBlur = dropShadow.optInt("blurX", 0);
                        sdOpacity = dropShadow.optInt("alpha", 100);
                        sdColor = dropShadow.optString("color", "0x000000").replace("0x", "#");
                    }
                }

                String tCase = "none";
                if (layer.has("uppercase") && layer.getBoolean("uppercase")) tCase = "upper";

                // The font is queued before the entry is built, so a missing font also delays the
                // editor launch.
                downloadFont(zip, customFont);
                // Font size is scaled by template width only, e.g. size 54 on a 1080-wide template
                // gives 5.0.
                float finalFS = (Float.parseFloat(tSize) * 100.0f) / templateWidth;

                TextSTRInfo ti = new TextSTRInfo();
                ti.setName(name);
                ti.setText_id(String.valueOf(index));
                ti.setText(txtStr);
                ti.setTxt_x_pos(finalX); ti.setTxt_y_pos(finalY); ti.setTxt_width(finalW); ti.setTxt_height(finalH);
                ti.setTxt_color(txtColor);
                ti.setFont_family(customFont);
                ti.setFontSize(String.valueOf(finalFS));
                ti.setTxt_rotation(layer.optString("rotation", "0"));
                ti.setJustification(layer.optString("justification", "left"));
                ti.setTxt_curve(layer.optString("curve", "0"));
                ti.setUppercase(tCase);
                ti.setLineSize(lineSize); ti.setLineColor(lineColor);
                ti.setLineOpacity(lineOpacity);
                ti.setSdDistance(sdDistance); ti.setSdAngle(sdAngle);
                ti.setSdBlur(sdBlur); ti.setSdOpacity(sdOpacity); ti.setSdColor(sdColor);
                ti.setPercentage(true);
                textInfoArrayList.add(ti);
            }
        }
    }

    /**
     * Returns the target path at once, even while its download is still running; the file lives at
     * .<zip>/<name>.png under the package storage directory.
     */
    private String saveAsset(String zip, String name, String url) {
        StorageUtils storageUtils = new StorageUtils(this);
        File root = storageUtils.getPackageStorageDir("/");
        // If the zip folder would resolve outside the storage root, a path directly under the root
        // is returned and no download is queued.
        if (!isWithin(root, new File(root, "." + zip))) {
            return new File(root, name + ".png").getAbsolutePath();
        }
        File dir = storageUtils.getPackageStorageDir("/." + zip + "/");
        String path = dir.getAbsolutePath();
        File file = new File(path + "/" + name + ".png");
        if (!isWithin(dir, file)) {
            return file.getAbsolutePath();
        }
        // An existing file is reused as is, without a download or any change to the count.
        if (!file.exists()) {
            pendingDownloads++;
            new LoadAssetTask(url, path, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return file.getAbsolutePath();
    }

    /**
     * The font counts as present if a .ttf, .TTF or .otf file exists. A font name whose path
     * leaves the font directory is skipped without any download.
     */
    private void downloadFont(String zip, String fontName) {
        String path = new StorageUtils(this).getPackageStorageDir("/.font/").getAbsolutePath();
        if (!isWithin(new File(path), new File(path + "/" + fontName + ".ttf"))) {
            return;
        }
        if (!new File(path + "/" + fontName + ".ttf").exists() && !new File(path + "/" + fontName + ".TTF").exists()
                && !new File(path + "/" + fontName + ".otf").exists()) {
            pendingDownloads++;
            new LoadFontTask(zip, path, fontName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "fonts2" from matching a base "fonts", and an IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes whatever image the URL returns and re-encodes it as PNG at quality 100. A failed or
     * undecodable download writes nothing, but onPostExecute still runs.
     */
    private class LoadAssetTask extends AsyncTask<Void, Void, Void> {
        private final String url, directory, name;
        LoadAssetTask(String u, String d, String n) { this.url = u; this.directory = d; this.name = n; }
        @Override protected Void doInBackground(Void... voids) {
            try {
                Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    File dir = new File(directory);
                    if (!dir.exists()) dir.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(directory + "/" + name + ".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        /**
         * Runs on the main thread after the download, whether it succeeded or not, so the last
         * task to finish is the one that launches the editor.
         */
        @Override protected void onPostExecute(Void unused) {
            pendingDownloads--;
            checkAndLaunchEditor();
        }
    }

    private class LoadFontTask extends AsyncTask<Void, Void, Void> {
        private final String zip, directory, name;
        LoadFontTask(String z, String d, String n) { this.zip = z; this.directory = d; this.name = n; }
        @Override protected Void doInBackground(Void... voids) {
            // Unlike image URLs, the font URL inserts "/fonts/" after the zip and adds each
            // extension in turn, e.g. name + ".ttf" first.
            String baseUrl = templateHost() + "uploads/template/" + zip + "/fonts/" + name;
            String[] extensions = {".ttf", ".TTF", ".otf"};
            // Tries each extension in turn and stops at the first one that downloads. If none
            // succeed, nothing is saved, but the pending count still drops. A download cut off
            // partway is deleted, so the font is fetched again next time.
            for (String ext : extensions) {
                File file = new File(directory + "/" + name + ext);
                try (InputStream in = new URL(baseUrl + ext).openStream()) {
                    File dir = new File(directory);
                    if (!dir.exists()) dir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) out.write(buffer, 0, bytesRead);
                    }
                    return null;
                } catch (IOException e) {
                    file.delete();
                }
            }
            return null;
        }
        /**
         * Lowers the count whether or not any extension was saved, so a missing font never blocks
         * the launch past its own attempt.
         */
        @Override protected void onPostExecute(Void unused) {
            pendingDownloads--;
            checkAndLaunchEditor();
        }
    }
}
