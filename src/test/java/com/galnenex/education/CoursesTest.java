/*
 * Drives the course screens in Robolectric against StubServer with the seeded user signed in: the
 * subcategory list of a category, the lessons of a subcategory, the video player, favourites, and
 * the purchase screen with plans and activation codes. Tests seed or read the user's server
 * records. videoProgress maps a lesson id to {saved position, completed flag 0 or 1},
 * favoriteVideos holds favourited lesson ids and planId is the plan granted; orders and
 * capturedPayments are the server's payment records. Each test waits on the main looper for
 * replies before checking views or records, and several seed progress first so the screens have
 * something to show.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.activity.CourseDetailActivity;
import com.galnenex.education.activity.CourseListActivity;
import com.galnenex.education.activity.PurchaseActivity;
import com.galnenex.education.activity.VideoPlayerActivity;
import com.razorpay.PaymentData;

import lmsstub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CoursesTest extends AppTestBase {

    /**
     * is_purchase true marks the category as bought; the purchased test then sees progress and no
     * lock on the paid row.
     */
    private static Intent courseList(int categoryId, boolean purchased) {
        return new Intent(RuntimeEnvironment.getApplication(), CourseListActivity.class)
                .putExtra("category_name", "Mathematics").putExtra("category_id", categoryId).putExtra("is_purchase", purchased);
    }

    /**
     * In these tests subcategory 11 holds lessons 101 to 103, and subcategory 12 holds two paid
     * lessons.
     */
    private static Intent lessons(int subcategoryId, String type, boolean purchased) {
        return new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
                .putExtra("subcategory_id", subcategoryId).putExtra("subcategory_name", "Algebra Basics")
                .putExtra("subcategory_type", type).putExtra("is_purchase", purchased);
    }

    /**
     * Points at lesson-<id>.wav, a file the server has, so playback can run to the end.
     */
    private Intent video(int id, int lastPosition) {
        return video(id, lastPosition, server.baseUrl() + "files/media/lesson-" + id + ".wav");
    }

    /** A lesson whose media never loads, so the player stays where the extras put it. */
    private Intent stalledVideo(int id, int lastPosition) {
        return video(id, lastPosition, server.baseUrl() + "files/media/missing.wav");
    }

    /**
     * Shared by both helpers: lesson_title fills the player header and last_position is where
     * playback starts.
     */
    private static Intent video(int id, int lastPosition, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_id", id).putExtra("lesson_title", "What is a variable")
                .putExtra("video_url", url).putExtra("last_position", lastPosition);
    }

    @Test
    public void courseListShowsSubcategoriesWithProgressAndLock() {
        StubServer.User asha = signIn(ASHA);
        // Lesson 101 is completed at 6, so the first subcategory has progress to show.
        asha.videoProgress.put(101, new int[]{6, 1});
        CourseListActivity list = start(CourseListActivity.class, courseList(1, false));
        assertEquals("Mathematics", text(list.getWindow().getDecorView(), R.id.txtHeader));
        RecyclerView rv = loaded(list.findViewById(R.id.courseRecyclerView), 2);
        View free = row(rv, 0);
        assertEquals("Algebra Basics", text(free, R.id.subCategoryName));
        assertEquals("Meera Iyer", text(free, R.id.tvInstructorName));
        // A free row hides the whole lock container, while paid row 1 shows its lock icon.
        assertEquals(View.GONE, free.findViewById(R.id.lockContainer).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.ivLockSub).getVisibility());

        // Even the locked row opens the lessons screen; the locks then show on each lesson there.
        row(rv, 1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("subcategory_id", -1));
        assertEquals("Paid", next.getStringExtra("subcategory_type"));
    }

    @Test
    public void purchasedCategoryShowsProgressPercent() {
        StubServer.User asha = signIn(ASHA);
        asha.videoProgress.put(101, new int[]{6, 1});
        CourseListActivity list = start(CourseListActivity.class, courseList(1, true));
        RecyclerView rv = loaded(list.findViewById(R.id.courseRecyclerView), 2);
        // One completed lesson out of three in the first subcategory gives 1 × 100 / 3 = 33.3,
        // shown as 33%.
        assertEquals("33%", text(row(rv, 0), R.id.tvProgressPercent));
        // Once the category is bought, the paid row loses its lock.
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.lockContainer).getVisibility());
    }

    @Test
    public void courseListWithoutCategoryCloses() {
        signIn(ASHA);
        // A negative category id makes the screen toast and finish.
        CourseListActivity list = start(CourseListActivity.class, courseList(-1, false));
        assertEquals("Invalid Category", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void lessonsShowCountsCompletionAndPlay() {
        StubServer.User asha = signIn(ASHA);
        // Lesson 102 is completed at 8, and it is the second row.
        asha.videoProgress.put(102, new int[]{8, 1});
        CourseDetailActivity detail = start(CourseDetailActivity.class, lessons(11, "Free", false));
        RecyclerView rv = loaded(detail.findViewById(R.id.lessonRecyclerView), 3);
        assertEquals("3 lessons", text(detail.getWindow().getDecorView(), R.id.tvLessonsCount));
        View done = row(rv, 1);
        // The index is 1-based, so adapter position 1 shows "2".
        assertEquals("2", text(done, R.id.tvLessonIndex));
        // The 8 s length is shown as minutes:seconds, 00:08.
        assertEquals("00:08", text(done, R.id.tvLessonDuration));
        assertEquals(View.VISIBLE, done.findViewById(R.id.ivLessonStatus).getVisibility());
        // A completed row draws its index in white.
        assertEquals(Color.WHITE, ((TextView) done.findViewById(R.id.tvLessonIndex)).getCurrentTextColor());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.ivLessonStatus).getVisibility());

        row(rv, 0).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("video_id", -1));
        assertTrue(play.getStringExtra("video_url").endsWith("lesson-101.wav"));
    }

    @Test
    public void lockedLessonOpensBuyPromptThenPurchase() {
        signIn(ASHA);
        // Subcategory 12 is paid and not bought, so both lessons are locked and their hearts
        // hidden.
        CourseDetailActivity detail = start(CourseDetailActivity.class, lessons(12, "Paid", false));
        RecyclerView rv = loaded(detail.findViewById(R.id.lessonRecyclerView), 2);
        View locked = row(rv, 0);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.ivLockLesson).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.ivFavorite).getVisibility());
        locked.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The tap only opens the prompt; no activity has started yet.
        assertNull(shadowOf(detail).getNextStartedActivity());
        prompt.findViewById(R.id.btnPurchase).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The purchase button both starts the purchase screen and dismisses the prompt.
        assertFalse(prompt.isShowing());
    }

    @Test
    public void heartTogglesFavouriteOnServer() {
        StubServer.User asha = signIn(ASHA);
        ActivityController<CourseDetailActivity> controller = Robolectric.buildActivity(CourseDetailActivity.class, lessons(11, "Free", false)).setup();
        RecyclerView rv = loaded(controller.get().findViewById(R.id.lessonRecyclerView), 3);
        // Row 2 is lesson 103; the test waits for the toast before checking the server set.
        row(rv, 2).findViewById(R.id.ivFavorite).performClick();
        waitFor(() -> ShadowToast.showedToast("Added to favourites"));
        assertTrue(asha.favoriteVideos.contains(103));
        // The screen fetches its lessons again on resume; the heart stays red in the new list.
        controller.pause().resume();
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        // The view holder is looked up again on each check because the refetched list can bind a
        // new holder at position 2.
        waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null
                && red.equals(((ImageView) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivFavorite)).getImageTintList()));
    }

    @Test
    public void failedFavouriteReverts() {
        signIn(ASHA);
        CourseDetailActivity detail = start(CourseDetailActivity.class, lessons(11, "Free", false));
        RecyclerView rv = loaded(detail.findViewById(R.id.lessonRecyclerView), 3);
        // A changed server token makes the saved token stale, so the favourite call is refused.
        server.user(ASHA).token = "expired";
        ImageView heart = row(rv, 0).findViewById(R.id.ivFavorite);
        heart.performClick();
        waitFor(() -> ShadowToast.showedToast("Failed to update favorite"));
        // After the failure the heart returns to the unfavourited tint, not red.
        assertEquals(ColorStateList.valueOf(Color.parseColor("#757575")), heart.getImageTintList());
    }

    @Test
    public void playerSavesPositionOnPauseAndControlsWork() {
        StubServer.User asha = signIn(ASHA);
        // Starts at 3 with media that never loads, so the position is still 3 when it is saved on
        // pause.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, stalledVideo(101, 3)).setup();
        VideoPlayerActivity player = controller.get();
        assertEquals("What is a variable", text(player.getWindow().getDecorView(), R.id.tvPlayerTitle));

        TextView speed = player.findViewById(R.id.btnSpeed);
        speed.performClick();
        // One tap of the speed button shows 1.5x.
        assertEquals("1.5x", speed.getText().toString());
        player.findViewById(R.id.btnLock).performClick();
        // Locking swaps the bottom controls for the unlock button.
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnUnlock).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.bottomControls).getVisibility());
        player.findViewById(R.id.btnFullscreen).performClick();
        // Fullscreen requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        controller.pause();
        waitFor(() -> asha.videoProgress.containsKey(101));
        // Saved as {3, 0}: the intent's position, not completed.
        assertEquals(3, asha.videoProgress.get(101)[0]);
        assertEquals(0, asha.videoProgress.get(101)[1]);
    }

    @Test
    public void forwardWhileDurationUnknownJumpsAhead() {
        signIn(ASHA);
        // Starts at 2 with an unknown length, since the media never loads.
        VideoPlayerActivity player = start(VideoPlayerActivity.class, stalledVideo(101, 2));
        player.findViewById(R.id.btnForward).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.media3.ui.PlayerView view = player.findViewById(R.id.playerView);
        // Forward adds 10 s to the 2 s start, so 2000 + 10000 = 12000 ms or more, even though the
        // length is unknown.
        assertTrue(view.getPlayer().getCurrentPosition() >= 12000);
    }

    @Test
    public void lessonPlayedToTheEndIsCompleted() {
        StubServer.User asha = signIn(ASHA);
        start(VideoPlayerActivity.class, video(102, 0));
        // lesson-102.wav plays a quarter second of looper time per step until the server marks it
        // completed.
        playUntil(() -> asha.videoProgress.containsKey(102) && asha.videoProgress.get(102)[1] == 1);
        // The saved position is the full 8, the value the lesson list shows as 00:08.
        assertEquals(8, asha.videoProgress.get(102)[0]);
    }

    @Test
    public void completedLessonStaysCompleted() {
        StubServer.User asha = signIn(ASHA);
        // Already completed at 6, the lesson is reopened at 1.
        asha.videoProgress.put(101, new int[]{6, 1});
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, stalledVideo(101, 1)).setup();
        controller.pause();
        // The new position 1 replaces 6, while the completed flag stays 1 rather than dropping to
        // 0.
        waitFor(() -> asha.videoProgress.get(101)[0] == 1);
        assertEquals(1, asha.videoProgress.get(101)[1]);
    }

    @Test
    public void purchaseIsAnsweredUnpaidAndStaysLocked() {
        StubServer.User asha = signIn(ASHA);
        PurchaseActivity purchase = start(PurchaseActivity.class, null);
        RecyclerView plans = loaded(purchase.findViewById(R.id.rvPlans), 2);
        // Plan row 0 costs ₹499.
        assertEquals("₹499", text(row(plans, 0), R.id.tvPlanPrice));
        // Selecting a plan creates an order on the server, the single entry in orders checked
        // below; with no success callback the screen ends on the not-completed message.
        row(plans, 0).findViewById(R.id.btnSelectPlan).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        assertEquals("Payment was not completed", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvMessage));
        assertEquals(1, server.orders.size());
        // No plan is granted and the screen stays open.
        assertNull(asha.planId);
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void unseenPaymentIsNotVerified() {
        StubServer.User asha = signIn(ASHA);
        PurchaseActivity purchase = start(PurchaseActivity.class, null);
        loaded(purchase.findViewById(R.id.rvPlans), 2);
        // The signature matches these ids, but order_forged was never created through this screen;
        // verification must still fail and grant no plan.
        purchase.onPaymentSuccess("pay_forged", new PaymentData("order_forged", StubServer.signature("order_forged", "pay_forged")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        assertEquals("Payment could not be verified", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvMessage));
        assertNull(asha.planId);
    }

    @Test
    public void capturedPaymentIsVerifiedAndClosesScreen() {
        StubServer.User asha = signIn(ASHA);
        PurchaseActivity purchase = start(PurchaseActivity.class, null);
        RecyclerView plans = loaded(purchase.findViewById(R.id.rvPlans), 2);
        // Row 1 is the second plan; the order it creates is the only entry in server.orders.
        row(plans, 1).findViewById(R.id.btnSelectPlan).performClick();
        waitFor(() -> server.orders.size() == 1);
        String orderId = server.orders.keySet().iterator().next();
        // the provider captured the payment: only a test can say so
        server.capturedPayments.put("pay_1", orderId);
        // With this payment recorded as captured for the order and a matching signature,
        // verification succeeds, the screen finishes and plan 2 is granted.
        purchase.onPaymentSuccess("pay_1", new PaymentData(orderId, StubServer.signature(orderId, "pay_1")));
        waitFor(purchase::isFinishing);
        assertEquals(Integer.valueOf(2), asha.planId);
    }

    @Test
    public void activationKeyIsRefused() {
        StubServer.User asha = signIn(ASHA);
        PurchaseActivity purchase = start(PurchaseActivity.class, null);
        // Opens the activation dialog with its code field.
        purchase.findViewById(R.id.btnActivationKey).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etActivationCode)).setText("ABCD-1234");
        dialog.findViewById(R.id.btnSubmitActivation).performClick();
        // The server rejects the code, so the screen shows this toast, stays open and grants no
        // plan.
        waitFor(() -> "Invalid activation code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(purchase.isFinishing());
        assertNull(asha.planId);
    }
}
