/*
 * Robolectric tests that drive the image store, template editor, graphics picker and store detail
 * screens against local HTTP servers. Most tests first call openTemplate, which signs in, opens
 * the store, taps a template and keeps the started editor and its layer container in the editor
 * and stickers fields; sticker and addText read those fields, so they only work after
 * openTemplate. templateHost sends template file downloads to a second local server through a
 * system property, so a test can stall or cut off those responses while the store list still loads
 * normally. Main-looper time only moves when settle or the looper is idled, which lets delayed
 * work and timeouts run at known points.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnenex.education.activity.GraphicsPickerActivity;
import com.galnenex.education.activity.ImageStoreActivity;
import com.galnenex.education.activity.ImageStoreDetailActivity;
import com.galnenex.education.activity.PhotoEditorActivity;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.ImageStoreResponse;
import com.galnenex.education.stickers.EditableStickerView;
import com.galnenex.education.stickers.ElementInfo;
import com.galnenex.education.stickers.TextInfo;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Robolectric really rasterise drawing, so the pixel counts in
 * bluePixels and the decoded saved PNG reflect actual rendered content.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends AppTestBase {

    /**
     * Set by openTemplate and null before it; every helper that reads it assumes a template was
     * opened.
     */
    private PhotoEditorActivity editor;
    /**
     * The editor's layer container; child 0 is drawn lowest. After openTemplate it holds the
     * template's photo at index 0 and its title at index 1.
     */
    private RelativeLayout stickers;

    /**
     * Advances the main looper's clock by the given time and runs every posted or delayed task
     * that falls due within it.
     */
    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Signs in before starting the store, so the store's list request is made as that user; start
     * gets a null intent.
     */
    private ImageStoreActivity store() {
        signIn(ASHA);
        return start(ImageStoreActivity.class, null);
    }

    /** Opens the store's template at a grid position in the editor, as a tap does. */
    private void openTemplate(int position) {
        ImageStoreActivity store = store();
        RecyclerView grid = loaded(store.findViewById(R.id.rvImageStore), 3);
        row(grid, position).performClick();
        // The editor is started from the intent the store actually fired, so it receives the layer
        // extras the store built from the template.
        editor = start(PhotoEditorActivity.class, nextStarted(store));
        stickers = editor.findViewById(R.id.relStickerContainer);
        // Lets posted loading work run, then waits until exactly the template's two layers are
        // present; the final 200 ms runs work posted after they were added, before tests read
        // their state.
        settle(600);
        waitFor(() -> stickers.getChildCount() == 2);
        settle(200);
    }

    private EditableStickerView sticker(int index) {
        return (EditableStickerView) stickers.getChildAt(index);
    }

    /**
     * Returns the last child of the container. When the dialog refuses the text and adds no layer,
     * this is the existing top layer, so callers check the layer count rather than the returned
     * view.
     */
    private EditableStickerView addText(String text) {
        editor.findViewById(R.id.llAddText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.btn_confirm).performClick();
        settle(300);
        return sticker(stickers.getChildCount() - 1);
    }

    /**
     * Serves the template files from a second host that answers with the given handler, while the
     * store's list still comes from the stand-in server.
     */
    private HttpServer templateHost(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building the base URL.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Several handler threads let one request that blocks in a handler leave the others free
        // to be answered.
        host.setExecutor(Executors.newFixedThreadPool(4));
        host.createContext("/", handler);
        host.start();
        // Points the template file downloads at this host; the property is process-wide, so it
        // stays in effect for the rest of the test.
        System.setProperty("lms.templates.base_url", "http://127.0.0.1:" + host.getAddress().getPort() + "/");
        // the shared storage may still hold files an earlier test downloaded
        java.io.File media = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
        // Clears cached template and font files so the app must download them again through this
        // host; listFiles gives null for a missing directory, which becomes an empty array here.
        for (String dir : new String[]{".tpl001", ".font"}) {
            java.io.File[] files = new java.io.File(media, dir).listFiles();
            for (java.io.File f : files == null ? new java.io.File[0] : files) f.delete();
        }
        return host;
    }

    /**
     * row is called first so the row at that position is present; findViewHolderForAdapterPosition
     * returns null for a position with no laid-out holder.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        row(rv, position);
        return rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void storeLoadsPagesWithBadgesAndRefreshes() throws Exception {
        ImageStoreActivity store = store();
        RecyclerView grid = loaded(store.findViewById(R.id.rvImageStore), 3);
        // The first template has no badge and the second shows a premium badge, compared
        // case-insensitively by upper-casing the shown text.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.tvBadge).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.tvBadge).getVisibility());
        assertEquals("PREMIUM", text(row(grid, 1), R.id.tvBadge).toUpperCase());

        SwipeRefreshLayout swipe = store.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // The refresh listener is read from the private mListener field because the layout has no
        // public getter for it; calling it runs the same refresh a swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The activity clears the refreshing flag when its reload finishes, and the grid must
        // again show the three templates afterwards.
        waitFor(() -> !swipe.isRefreshing());
        loaded(grid, 3);
    }

    @Test
    public void openingTemplatePlacesItsLayersAndFont() {
        openTemplate(0);
        EditableStickerView photo = sticker(0), title = sticker(1);
        assertFalse(photo.isText());
        assertTrue(title.isText());
        assertEquals("Happy Learning", title.getTextInfo().getTEXT());
        assertEquals("Montserrat-Medium", title.getTextInfo().getFONT_NAME());
        // OR-ing in 0xFF000000 forces full alpha so only the RGB part is compared; for example a
        // stored 0x00FFFFFF becomes 0xFFFFFFFF, which equals Color.WHITE.
        assertEquals(Color.WHITE, title.getTextInfo().getTEXT_COLOR() | 0xFF000000);
        // the template's opaque shadow (alpha 100 of 100) draws opaque
        assertEquals(255, title.getShadowOpacity());
        assertNotNull(((android.widget.ImageView) editor.findViewById(R.id.ivBackground)).getDrawable());
        // The template's font is downloaded into the .font folder of the first external media
        // directory under its font name with a .ttf extension.
        assertTrue(new java.io.File(editor.getExternalMediaDirs()[0], ".font/Montserrat-Medium.ttf").exists());
    }

    @Test
    public void stalledDownloadStillOpensTheEditorAfterTenSeconds() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Every template file request blocks on the latch until the finally block releases it, so
        // no file download can finish during the test.
        HttpServer host = templateHost(ex -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        try {
            ImageStoreActivity store = store();
            row(loaded(store.findViewById(R.id.rvImageStore), 3), 0).performClick();
            // After 9 s of looper time the store has started nothing; one more second passes the
            // ten-second limit, and the editor opens anyway with the template's single text layer
            // in its extras.
            settle(9000);
            assertNull(shadowOf(store).getNextStartedActivity());
            settle(1000);
            Intent open = shadowOf(store).getNextStartedActivity();
            assertEquals(PhotoEditorActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(1, ((java.util.List<?>) open.getSerializableExtra("TXT_ARRAY")).size());
        } finally {
            // Releasing the latch before stopping lets the blocked handler threads return, so stop
            // does not wait on them.
            release.countDown();
            host.stop(0);
        }
    }

    @Test
    public void fontCutOffPartwayIsNotKept() throws Exception {
        HttpServer host = templateHost(ex -> {
            if (ex.getRequestURI().getPath().contains("/fonts/")) {
                // the connection drops after the first part of the font
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(new byte[4000]);
                ex.getResponseBody().flush();
                throw new java.io.IOException("connection dropped");
            } else {
                // Every other path is fetched from the main test server by appending the request
                // path, without its leading slash, to that server's base URL, and is passed back
                // unchanged.
                byte[] png = new java.net.URL(server.baseUrl() + ex.getRequestURI().getPath().substring(1)).openStream().readAllBytes();
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            }
            ex.close();
        });
        try {
            ImageStoreActivity store = store();
            row(loaded(store.findViewById(R.id.rvImageStore), 3), 0).performClick();
            assertEquals(PhotoEditorActivity.class.getName(), nextStarted(store).getComponent().getClassName());
            java.io.File fonts = new java.io.File(store.getExternalMediaDirs()[0], ".font");
            // No file under the font's name exists with any of these extensions, so the partly
            // received bytes were not kept as the font.
            for (String ext : new String[]{".ttf", ".TTF", ".otf"}) {
                assertFalse(ext, new java.io.File(fonts, "Montserrat-Medium" + ext).exists());
            }
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void templateFlipIsApplied() {
        // The second template's photo layer is flipped horizontally but not vertically.
        openTemplate(1);
        assertTrue(sticker(0).isFlippedHorizontal());
        assertFalse(sticker(0).isFlippedVertical());
    }

    @Test
    public void addTextAndChangeSizeFontColourAndStyle() {
        openTemplate(0);
        EditableStickerView text = addText("Class of 2026");
        assertEquals(3, stickers.getChildCount());
        assertEquals("Class of 2026", text.getTextInfo().getTEXT());
        text.performTap();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llTextActionBar).getVisibility());

        editor.findViewById(R.id.btnTxtOptSize).performClick();
        SeekBar size = editor.findViewById(R.id.seekBarInlineSize);
        // The listener is called directly with progress 50, as a user drag would; the shown size
        // and the layer's text size both come out as 60.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 50, true);
        assertEquals("60", text(editor.getWindow().getDecorView(), R.id.tvInlineSize));
        assertEquals(60, (int) text.getTextSize());

        editor.findViewById(R.id.btnTxtOptFont).performClick();
        RecyclerView fonts = editor.findViewById(R.id.rvInlineFontPicker);
        loaded(fonts, 20);
        row(fonts, 19).performClick();
        // Row 19 of the inline font list sets a font name that includes the .ttf extension, unlike
        // the template font name read in openingTemplatePlacesItsLayersAndFont.
        assertEquals("Montserrat-SemiBold.ttf", text.getTextInfo().getFONT_NAME());

        editor.findViewById(R.id.btnTxtOptColor).performClick();
        RecyclerView colours = editor.findViewById(R.id.rvInlineColorPicker);
        loaded(colours, 20);
        // The colour before tapping is kept, so the check only requires swatch 3 to change the
        // colour, whatever that colour is.
        int oldColour = text.getTextInfo().getTEXT_COLOR();
        row(colours, 3).performClick();
        assertTrue(oldColour != text.getTextInfo().getTEXT_COLOR());

        editor.findViewById(R.id.btnTxtOptStyle).performClick();
        editor.findViewById(R.id.btnStyleBold).performClick();
        editor.findViewById(R.id.btnStyleAllCaps).performClick();
        assertTrue(text.getTextInfo().isBOLD());
        // All caps rewrites the stored text itself to upper case, not only how it is drawn.
        assertEquals("CLASS OF 2026", text.getTextInfo().getTEXT());
    }

    @Test
    public void stickersKeepTheirStateThroughSaveAndReload() {
        openTemplate(0);
        TextInfo saved = addText("Class of 2026").getTextInfo();
        saved.setTEXT_ALPHA(40);
        // A new view is built from the same TextInfo to act as a reload, and reading its TextInfo
        // back must give the same text and the alpha of 40.
        EditableStickerView copy = new EditableStickerView(editor);
        copy.setTextInfo(saved);
        stickers.addView(copy);
        settle(300);
        TextInfo again = copy.getTextInfo();
        assertEquals("Class of 2026", again.getTEXT());
        assertEquals(40, again.getTEXT_ALPHA());

        EditableStickerView photo = sticker(0);
        photo.setAlphaProg(128);
        photo.setColorFilter(Color.RED);
        ElementInfo image = photo.getComponentInfo();
        // A tolerance of 1 allows the opacity of 128 to come back off by one after conversion
        // inside the view.
        assertEquals(128, image.getSTC_OPACITY(), 1);
        assertEquals(Color.RED, image.getSTC_COLOR());
    }

    /**
     * Draws the view into a bitmap of its own size and counts pixels exactly equal to opaque blue;
     * the view needs a non-zero width and height, because createBitmap rejects zero.
     */
    private static int bluePixels(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(drawn));
        int n = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == Color.BLUE) n++;
            }
        }
        return n;
    }

    @Test
    public void imageBackgroundColourStaysWithOrWithoutHandles() {
        openTemplate(0);
        EditableStickerView photo = sticker(0);
        photo.setBgColor(Color.BLUE);
        photo.setControlVisible(false);
        // The blue background must be drawn both with the selection handles hidden and with them
        // shown; more than 100 pixels rules out a stray edge.
        assertTrue(bluePixels(photo) > 100);
        photo.setControlVisible(true);
        assertTrue(bluePixels(photo) > 100);
    }

    @Test
    public void dragAfterPinchFollowsTheRemainingFinger() {
        openTemplate(0);
        EditableStickerView photo = sticker(0);
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f, start = photo.getTranslationX();
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_DOWN, x, y));
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_MOVE, x + 20, y));
        // The second finger's pointer index 1 is encoded in the action by shifting it by
        // ACTION_POINTER_INDEX_SHIFT.
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 20, y, x + 120, y));
        // With no index bits set, this POINTER_UP lifts pointer 0, the first finger, and leaves
        // the one at x + 120.
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_POINTER_UP, x + 20, y, x + 120, y));
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_MOVE, x + 120, y));
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_MOVE, x + 125, y));
        // The first drag moves the layer 20 px. The move to x + 120 adds nothing because the
        // remaining finger was already there, and the last move adds 5, giving start + 25.
        assertEquals(start + 25, photo.getTranslationX(), 0.5);
    }

    @Test
    public void eraseLandsAboveTheFingerOnTheImage() {
        openTemplate(0);
        EditableStickerView photo = sticker(0);
        android.view.ViewGroup content = (android.view.ViewGroup) photo.getChildAt(0);
        View image = content.getChildAt(0);
        photo.setEraserEnabled(true);
        photo.setEraserSize(8);
        // the stroke lands 80 dp above the finger, here 20 px below the image's top edge
        int x = image.getWidth() / 2, y = 20;
        float fingerX = content.getLeft() + image.getLeft() + x;
        // The finger is placed 80 dp lower than the intended stroke, converted to pixels with the
        // screen density, so the erase lands 20 px below the image's top edge.
        float fingerY = content.getTop() + image.getTop() + y + 80 * editor.getResources().getDisplayMetrics().density;
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_DOWN, fingerX, fingerY));
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_MOVE, fingerX + 2, fingerY));
        photo.dispatchTouchEvent(StickerViewsTest.touch(MotionEvent.ACTION_UP, fingerX + 2, fingerY));
        Bitmap erased = photo.getMainImageBitmap();
        // The image-view coordinate is scaled to bitmap pixels; x + 1 falls on the stroke drawn
        // from x to x + 2. For example, with a 200 px wide view and a 400 px wide bitmap, x = 100
        // gives bx = 101 * 400 / 200 = 202.
        int bx = (x + 1) * erased.getWidth() / image.getWidth(), by = y * erased.getHeight() / image.getHeight();
        assertEquals(0, Color.alpha(erased.getPixel(bx, by)));
    }

    @Test
    public void emptyTextIsRefused() {
        openTemplate(0);
        // A text of only spaces counts as empty, so a toast is shown and the layer count stays at
        // the template's two.
        addText("   ");
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stickers.getChildCount());
    }

    @Test
    public void addGraphicFromThePicker() {
        openTemplate(0);
        editor.findViewById(R.id.llAddGraphics).performClick();
        // The editor starts the picker for a result; the same intent then starts the picker, so it
        // sees whatever extras the editor passed.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(GraphicsPickerActivity.class.getName(), pick.getComponent().getClassName());

        GraphicsPickerActivity picker = start(GraphicsPickerActivity.class, pick);
        RecyclerView grid = loaded(picker.findViewById(R.id.rvGraphics), 4);
        row(grid, 2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String url = shadowOf(picker).getResultIntent().getStringExtra("SELECTED_GRAPHIC_URL");
        // Tapping the third grid row returns that graphic's URL in SELECTED_GRAPHIC_URL.
        assertTrue(url.endsWith("graphic-3.png"));

        // Passing the picker's result back to the editor makes it add the graphic as a third,
        // non-text layer.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> stickers.getChildCount() == 3);
        assertFalse(sticker(2).isText());
    }

    @Test
    public void replaceImageLayerFromGallery() throws Exception {
        openTemplate(0);
        EditableStickerView photo = sticker(0);
        photo.performTap();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llStickerActionBar).getVisibility());
        editor.findViewById(R.id.btnChangeImageInline).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 40×40 red PNG is registered as the content behind the picked URI, so the editor reads
        // these bytes when it opens that URI; the success toast is the only signal that it
        // finished.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Uri picked = Uri.parse("content://media/external/images/media/77");
        shadowOf(editor.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(bytes.toByteArray()));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> "Image updated!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void layersPanelHidesLocksReordersAndDeletesWithCancel() {
        openTemplate(0);
        editor.findViewById(R.id.ivLayers).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layerPanel).getVisibility());
        RecyclerView layers = editor.findViewById(R.id.rvLayersPanel);
        loaded(layers, 2);
        // topmost first: the title, then the photo
        EditableStickerView title = sticker(1), photo = sticker(0);

        // The layer list shows the topmost layer first, so row 1 is the photo; its eye hides it
        // and its lock locks it.
        row(layers, 1).findViewById(R.id.ivEye).performClick();
        assertEquals(View.INVISIBLE, photo.getVisibility());
        row(layers, 1).findViewById(R.id.ivLayerLock).performClick();
        assertTrue(photo.isLocked());

        int titleWidth = title.getWidth(), photoWidth = photo.getWidth();
        // The two widths must differ, otherwise the size checks after the move could not tell if
        // sizes were swapped with the order.
        assertTrue(titleWidth != photoWidth);
        ((com.galnenex.education.adapter.LayerPanelAdapter) layers.getAdapter())
                .onMove(layers, holder(layers, 0), holder(layers, 1));
        settle(200);
        assertEquals(title, sticker(0));
        assertEquals(photo, sticker(1));
        // each layer keeps its own size
        assertEquals(titleWidth, title.getWidth());
        assertEquals(photoWidth, photo.getWidth());

        // the title is now the lower row; delete it, cancel, then confirm
        row(layers, 1).findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layers.getAdapter().getItemCount());
        assertEquals(2, stickers.getChildCount());

        row(layers, 1).findViewById(R.id.ivDelete).performClick();
        confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layers.getAdapter().getItemCount());
        assertEquals(1, stickers.getChildCount());
        assertEquals(photo, sticker(0));

        // opened again, the panel's list has one drag helper, not one per opening
        editor.findViewById(R.id.ivCloseLayerPanel).performClick();
        settle(400);
        editor.findViewById(R.id.ivLayers).performClick();
        // An ItemTouchHelper adds itself as an item decoration when attached, so the decoration
        // count shows how many drag helpers the list has.
        assertEquals(1, layers.getItemDecorationCount());
    }

    @Test
    public void savingWritesPngOfTheCanvasAndShares() {
        openTemplate(0);
        addText("Saved text").performTap();
        // The output stream registered for this URI captures the PNG bytes the save writes.
        Uri expected = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(editor.getContentResolver()).registerOutputStream(expected, png);

        editor.findViewById(R.id.ivSave).performClick();
        settle(400);
        waitFor(() -> png.size() > 0 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogShare) != null);
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertNotNull(saved);
        // the template's 4:5 canvas as shown on screen, background drawn
        assertEquals(saved.getWidth() * 5 / 4.0, saved.getHeight(), 2);
        int bg = saved.getPixel(0, 0);
        assertEquals(255, Color.alpha(bg));
        assertTrue(bg != Color.WHITE);
        // every edge row and column is the background, with a layer selected when saving
        for (int x = 0; x < saved.getWidth(); x++) {
            assertEquals(bg, saved.getPixel(x, 0));
            assertEquals(bg, saved.getPixel(x, saved.getHeight() - 1));
        }
        for (int y = 0; y < saved.getHeight(); y++) {
            assertEquals(bg, saved.getPixel(0, y));
            assertEquals(bg, saved.getPixel(saved.getWidth() - 1, y));
        }

        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogShare).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent whose stream is the saved
        // image's URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(expected, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailScreenPreviewsAndOpensEditor() throws Exception {
        signIn(ASHA);
        // The store's first page is fetched synchronously with the user's token, and its second
        // item is the premium template.
        ImageStoreResponse.ImageItem item = RetrofitClient.getApiService().getImageStore(server.user(ASHA).token, 1)
                .execute().body().getRecords().getData().get(1);
        ImageStoreDetailActivity detail = start(ImageStoreDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageStoreDetailActivity.class).putExtra("image_item", item));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvPremium).getVisibility());
        detail.findViewById(R.id.btnEdit).performClick();
        Intent open = nextStarted(detail);
        assertEquals(PhotoEditorActivity.class.getName(), open.getComponent().getClassName());
        // Tapping edit starts the editor with one image layer and one text layer in its extras.
        assertEquals(1, ((java.util.List<?>) open.getSerializableExtra("STR_ARRAY")).size());
        assertEquals(1, ((java.util.List<?>) open.getSerializableExtra("TXT_ARRAY")).size());
    }
}
