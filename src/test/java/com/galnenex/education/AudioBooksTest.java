/*
 * Drives the audio-book screens in Robolectric against StubServer with the seeded user signed in:
 * the subcategory list, the audio list with counts and completion marks, the buy prompt for locked
 * items, and the player. Tests start screens with hand-built intents, wait on the main looper for
 * server replies, then check views and the user's server records. audioProgress maps an audio id
 * to {saved position, completed flag 0 or 1}, and favoriteAudios holds favourited ids.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.activity.AudioListActivity;
import com.galnenex.education.activity.AudioPlayerActivity;
import com.galnenex.education.activity.AudioSubcategoryActivity;
import com.galnenex.education.activity.PurchaseActivity;

import lmsstub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AudioBooksTest extends AppTestBase {

    /**
     * With is_purchase false, paid rows keep their lock, as row 1 of the first test shows.
     */
    private static Intent subcategories(int categoryId) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioSubcategoryActivity.class)
                .putExtra("category_name", "Stories for Kids").putExtra("category_id", categoryId).putExtra("is_purchase", false);
    }

    private static Intent audioList(int subcategoryId, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class)
                .putExtra("subcategory_id", subcategoryId).putExtra("subcategory_name", "Panchatantra Tales")
                .putExtra("subcategory_type", type).putExtra("is_purchase", false);
    }

    /**
     * Non-static because the URL is built from the running server's base URL; a file the server
     * lacks, such as missing.wav, gives media that never loads.
     */
    private Intent player(int id, String file, int lastPosition, boolean favorite) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class)
                .putExtra("audio_id", id).putExtra("audio_url", server.baseUrl() + "files/media/" + file)
                .putExtra("audio_title", "The Monkey and the Crocodile").putExtra("last_position", lastPosition)
                .putExtra("is_favorite", favorite);
    }

    @Test
    public void audioCategoryListsItsSubcategories() {
        signIn(ASHA);
        // Category 4 is expected to hold two subcategories: row 0 is free and opens its list, and
        // row 1 carries the lock.
        AudioSubcategoryActivity screen = start(AudioSubcategoryActivity.class, subcategories(4));
        assertEquals("Stories for Kids", text(screen.getWindow().getDecorView(), R.id.txtHeader));
        RecyclerView rv = loaded(screen.findViewById(R.id.courseRecyclerView), 2);
        assertEquals("Panchatantra Tales", text(row(rv, 0), R.id.subCategoryName));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.ivLockSub).getVisibility());
        row(rv, 0).performClick();
        // getNextStartedActivity removes the intent it returns, so a second call would give the
        // next one or null.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(41, next.getIntExtra("subcategory_id", -1));
        assertEquals("Free", next.getStringExtra("subcategory_type"));
    }

    @Test
    public void missingCategoryClosesAndEmptyCategoryShowsNoData() {
        signIn(ASHA);
        // A negative id makes the screen toast and finish at once, before any list loads.
        AudioSubcategoryActivity invalid = start(AudioSubcategoryActivity.class, subcategories(-1));
        assertEquals("Invalid Category", ShadowToast.getTextOfLatestToast());
        assertTrue(invalid.isFinishing());

        // Id 1000 yields an empty list, so the screen shows its no-data view instead of rows.
        AudioSubcategoryActivity empty = start(AudioSubcategoryActivity.class, subcategories(1000));
        waitFor(() -> empty.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioListShowsCountsAndOpensThePlayer() {
        StubServer.User asha = signIn(ASHA);
        // Marks audio 402 as played to the end at 7 before the list loads, so its row shows the
        // completed icon.
        asha.audioProgress.put(402, new int[]{7, 1});
        AudioListActivity list = start(AudioListActivity.class, audioList(41, "Free"));
        RecyclerView rv = loaded(list.findViewById(R.id.audioRecyclerView), 2);
        View root = list.getWindow().getDecorView();
        assertEquals("2 audios", text(root, R.id.tvAudioCount));
        // The total duration can arrive after the counts, so the test waits for it; a total of 13
        // s renders as "0 mins 13 secs".
        waitFor(() -> "0 mins 13 secs".equals(text(root, R.id.tvTotalDuration)));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.ivAudioStatus).getVisibility());
        row(rv, 0).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(401, play.getIntExtra("audio_id", -1));
        // The player receives media and thumbnail URLs derived from the audio id 401.
        assertTrue(play.getStringExtra("audio_url").endsWith("audio-401.wav"));
        assertTrue(play.getStringExtra("thumbnail_url").endsWith("audio-401.png"));
    }

    @Test
    public void lockedAudioOpensBuyPrompt() {
        signIn(ASHA);
        // Subcategory 42 is paid and not bought, so its single audio is locked and a tap opens a
        // dialog instead of the player.
        AudioListActivity list = start(AudioListActivity.class, audioList(42, "Paid"));
        RecyclerView rv = loaded(list.findViewById(R.id.audioRecyclerView), 1);
        View locked = row(rv, 0);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.ivLockAudio).getVisibility());
        locked.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btnPurchase).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerSavesPositionOnPauseAndTogglesFavourite() {
        StubServer.User asha = signIn(ASHA);
        // media that never loads keeps the player at the saved position
        ActivityController<AudioPlayerActivity> controller =
                Robolectric.buildActivity(AudioPlayerActivity.class, player(401, "missing.wav", 4, false)).setup();
        AudioPlayerActivity screen = controller.get();
        assertEquals("The Monkey and the Crocodile", text(screen.getWindow().getDecorView(), R.id.tvTitle));

        ImageView heart = screen.findViewById(R.id.ivHeart);
        // Each tap flips the favourite on the server: the first adds 401 and turns the heart red,
        // and the second removes it and leaves the set empty.
        heart.performClick();
        waitFor(() -> asha.favoriteAudios.contains(401));
        assertEquals(ColorStateList.valueOf(Color.RED), heart.getImageTintList());
        heart.performClick();
        waitFor(() -> asha.favoriteAudios.isEmpty());

        // Pausing posts progress: expected {4, 0}, the intent's position kept and not completed.
        controller.pause();
        waitFor(() -> asha.audioProgress.containsKey(401));
        assertEquals(4, asha.audioProgress.get(401)[0]);
        assertEquals(0, asha.audioProgress.get(401)[1]);
    }

    @Test
    public void failedFavouriteReverts() {
        signIn(ASHA);
        AudioPlayerActivity screen = start(AudioPlayerActivity.class, player(401, "missing.wav", 0, true));
        // Changing the server-side token makes the saved "token-9876543210" stale, so the request
        // is refused; the heart started red because is_favorite was true and must end red again.
        server.user(ASHA).token = "expired";
        ImageView heart = screen.findViewById(R.id.ivHeart);
        heart.performClick();
        waitFor(() -> ColorStateList.valueOf(Color.RED).equals(heart.getImageTintList()));
    }

    @Test
    public void playingToTheEndMarksTheBookCompletedInTheList() {
        StubServer.User asha = signIn(ASHA);
        ActivityController<AudioPlayerActivity> controller =
                Robolectric.buildActivity(AudioPlayerActivity.class, player(402, "audio-402.wav", 0, false)).setup();
        // audio-402.wav does load, so playback advances a quarter second of looper time per step
        // until the server records completion; the saved position is then the full 7.
        playUntil(() -> asha.audioProgress.containsKey(402) && asha.audioProgress.get(402)[1] == 1);
        assertEquals(7, asha.audioProgress.get(402)[0]);
        controller.pause().stop().destroy();

        // After the player is destroyed, a freshly loaded list still marks row 1 completed and the
        // server record still reads 1.
        AudioListActivity list = start(AudioListActivity.class, audioList(41, "Free"));
        RecyclerView rv = loaded(list.findViewById(R.id.audioRecyclerView), 2);
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.ivAudioStatus).getVisibility());
        assertEquals(1, asha.audioProgress.get(402)[1]);
    }
}
