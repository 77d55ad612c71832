/*
 * Drives the signed-in main screen one tab at a time against the stub server. Each test signs a
 * user in, starts the main activity, switches the bottom navigation to a tab and checks what that
 * tab's fragment lists or launches. The field main must be set, by startMain or by the test
 * itself, before tab is called, because tab reads the activity from it. Started activities are not
 * launched; they are read back from the Robolectric shadow, so each click is checked by the intent
 * it leaves behind: its target class and its extras.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnenex.education.activity.AudioSubcategoryActivity;
import com.galnenex.education.activity.CourseListActivity;
import com.galnenex.education.activity.ImageStoreActivity;
import com.galnenex.education.activity.MainActivity;
import com.galnenex.education.activity.OnboardingActivity;
import com.galnenex.education.util.PreferenceManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import lmsstub.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

public class MainTabsTest extends AppTestBase {

    /**
     * Activity under test. The tab helper and every intent check read it, so each test assigns it
     * before switching tabs.
     */
    private MainActivity main;

    /**
     * Selects the menu item, then finds that tab's fragment by the item id turned into a string.
     * If no fragment carries that tag, the lookup returns null and getView throws.
     */
    private View tab(int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(itemId);
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId)).getView();
    }

    /**
     * Finds the list inside a tab and passes it, with the expected row count, to the RecyclerView
     * overload of loaded.
     */
    private static RecyclerView loaded(View tab, int listId, int count) {
        return loaded((RecyclerView) tab.findViewById(listId), count);
    }

    /**
     * Text of one view inside one row. For example, index 0 with categoryTitle gives the first
     * category's name.
     */
    private static String title(RecyclerView rv, int index, int textId) {
        return text(row(rv, index), textId);
    }

    /**
     * Signs the seeded user in first, so the main screen opens with a session. The activity is
     * kept in main and also returned.
     */
    private MainActivity startMain() {
        signIn(ASHA);
        main = start(MainActivity.class, null);
        return main;
    }

    @Test
    public void homeListsBannersAndCategoriesAndSearchNarrowsThem() {
        startMain();
        // The other tabs get their fragments only when they are selected, so before any switch the
        // fragment manager holds a single fragment.
        assertEquals("only the home tab exists at start", 1, main.getSupportFragmentManager().getFragments().size());
        View home = tab(R.id.navigation_home);
        assertEquals("Hello, Asha Rao", ((TextView) home.findViewById(R.id.tvUserName)).getText().toString());
        // The seeded data gives five categories and two banners, and there must be one indicator
        // dot per banner page.
        RecyclerView categories = loaded(home, R.id.categoryRecyclerView, 5);
        assertEquals(2, ((ViewPager2) home.findViewById(R.id.bannerViewPager)).getAdapter().getItemCount());
        assertEquals(2, ((android.view.ViewGroup) home.findViewById(R.id.indicatorContainer)).getChildCount());
        assertEquals("Mathematics", title(categories, 0, R.id.categoryTitle));

        ((EditText) home.findViewById(R.id.etSearch)).setText("sci");
        // Advances the main looper clock by 600 ms so that any work posted with a delay for the
        // typed text gets to run. The filtered result then arrives asynchronously, which is why
        // the checks wait instead of asserting at once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Of the five categories, only one matches the query, and it must be in the first row.
        waitFor(() -> categories.getAdapter().getItemCount() == 1);
        waitFor(() -> "Science".equals(title(categories, 0, R.id.categoryTitle)));

        ((EditText) home.findViewById(R.id.etSearch)).setText("zzz");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // A query with no match hides the list and shows the empty-state layout instead.
        waitFor(() -> home.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, categories.getVisibility());
    }

    @Test
    public void categoryOpensCoursesOrAudioScreen() {
        startMain();
        RecyclerView categories = loaded(tab(R.id.navigation_home), R.id.categoryRecyclerView, 5);
        // Row 0 is a video category, so it opens the course list with its id, its name and
        // is_purchase set to false.
        row(categories, 0).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseListActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("category_id", -1));
        assertEquals("Mathematics", video.getStringExtra("category_name"));
        assertFalse(video.getBooleanExtra("is_purchase", true));

        // The fourth row holds an audio category, so its click goes to the subcategory screen
        // instead, carrying id 4.
        row(categories, 3).performClick();
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioSubcategoryActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(4, audio.getIntExtra("category_id", -1));
    }

    @Test
    public void bannerWithLinkOpensItAndOneWithoutDoesNothing() {
        startMain();
        View home = tab(R.id.navigation_home);
        loaded(home, R.id.categoryRecyclerView, 5);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0. Clicking a page view
        // directly needs that list.
        RecyclerView pages = (RecyclerView) ((ViewPager2) home.findViewById(R.id.bannerViewPager)).getChildAt(0);
        waitFor(() -> pages.getChildCount() > 0);
        // The first banner has a link, so clicking it starts an ACTION_VIEW intent with that link
        // as its data.
        pages.getChildAt(0).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/offers", link.getDataString());

        ((ViewPager2) home.findViewById(R.id.bannerViewPager)).setCurrentItem(1, false);
        waitFor(() -> pages.findViewHolderForAdapterPosition(1) != null);
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myCoursesListsOwnedCategoriesUnlocked() {
        // Giving the user a plan and two chosen categories, 2 and 5, makes My Courses list exactly
        // those, in that order, with no lock icon.
        StubServer.User asha = signIn(ASHA);
        asha.planId = 1;
        asha.selectedCategories.add(2);
        asha.selectedCategories.add(5);
        main = start(MainActivity.class, null);
        RecyclerView courses = loaded(tab(R.id.navigation_courses), R.id.rvMyCourses, 2);
        assertEquals("Science", title(courses, 0, R.id.categoryTitle));
        assertEquals("Motivation", title(courses, 1, R.id.categoryTitle));
        assertEquals(View.GONE, courses.getChildAt(0).findViewById(R.id.ivLock).getVisibility());
    }

    @Test
    public void myCoursesEmptyShowsNoData() {
        // A fresh user with no chosen categories gets the empty state on the My Courses tab.
        startMain();
        View courses = tab(R.id.navigation_courses);
        waitFor(() -> courses.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioTabListsAudioCategories() {
        startMain();
        // The audio tab shows two categories. The second one has id 5 and opens the subcategory
        // screen.
        RecyclerView audio = loaded(tab(R.id.navigation_audio_book), R.id.categoryRecyclerView, 2);
        assertEquals("Stories for Kids", title(audio, 0, R.id.categoryTitle));
        row(audio, 1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioSubcategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("category_id", -1));
    }

    @Test
    public void audioTabClosedBeforeItsFailedReplyDoesNotCrash() {
        signIn(ASHA);
        // Built through a controller instead of start so that it can be destroyed by hand.
        // Stopping the server first makes the audio tab's request fail, and the failure then comes
        // back after the activity is gone. The test passes as long as idling through that reply
        // throws nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        server.stop();
        tab(R.id.navigation_audio_book);
        controller.pause().stop().destroy();
        idleAwhile();
    }

    @Test
    public void favouritesListAndUnfavouriteToEmpty() {
        StubServer.User asha = signIn(ASHA);
        // One favourite video and one favourite audio give two groups, with the video group listed
        // first.
        asha.favoriteVideos.add(101);
        asha.favoriteAudios.add(401);
        main = start(MainActivity.class, null);
        View favourites = tab(R.id.navigation_favorites);
        RecyclerView groups = loaded(favourites, R.id.rvFavoriteGroups, 2);
        assertEquals("Algebra Basics", title(groups, 0, R.id.tvGroupTitle));
        // Each group row holds its own nested list.
        RecyclerView videos = groups.getChildAt(0).findViewById(R.id.rvFavoriteVideos);
        waitFor(() -> videos.getChildCount() == 1);
        assertEquals("What is a variable", title(videos, 0, R.id.tvLessonTitle));

        // Unfavouriting the only video removes it on the server and drops its group. That leaves
        // the audio group as row 0, and its items sit in a list with the same rvFavoriteVideos id.
        videos.getChildAt(0).findViewById(R.id.ivFavorite).performClick();
        waitFor(() -> asha.favoriteVideos.isEmpty() && groups.getAdapter().getItemCount() == 1);
        // Read again from row 0, because the adapter rebinds once the video group is gone.
        RecyclerView audios = ((RecyclerView) groups.getChildAt(0).findViewById(R.id.rvFavoriteVideos));
        waitFor(() -> audios.getChildCount() == 1);
        assertEquals("The Monkey and the Crocodile", title(audios, 0, R.id.tvAudioTitle));
        audios.getChildAt(0).findViewById(R.id.ivFavorite).performClick();
        waitFor(() -> asha.favoriteAudios.isEmpty());
        // With both groups empty, the tab falls back to its no-data view, whose first child
        // carries the message.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.llNoData).getVisibility());
        assertEquals("No favorites yet.", ((TextView) ((android.view.ViewGroup) favourites.findViewById(R.id.llNoData)).getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsOpensImageStoreAndLogoutEndsSession() {
        // Uses the helper so that the server-side record is at hand for checking the token after
        // logout.
        StubServer.User asha = startMainAndUser();
        View settings = tab(R.id.navigation_settings);
        assertEquals("Asha Rao", ((TextView) settings.findViewById(R.id.tvSettingsName)).getText().toString());
        assertEquals(ASHA, ((TextView) settings.findViewById(R.id.tvSettingsPhone)).getText().toString());
        settings.findViewById(R.id.itemImageStore).performClick();
        assertEquals(ImageStoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logout must reopen onboarding in a cleared task, drop the local logged-in flag and clear
        // the token on the server record.
        settings.findViewById(R.id.btnLogout).performClick();
        Intent next = nextStarted(main);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new PreferenceManager(main).isLoggedIn());
        assertNull(asha.token);
    }

    /**
     * Starts the main screen and returns the server's record for the same number, so the test can
     * check what the app changed on it.
     */
    private StubServer.User startMainAndUser() {
        startMain();
        return server.user(ASHA);
    }
}
