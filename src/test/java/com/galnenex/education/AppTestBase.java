package com.galnenex.education;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;


import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.util.PreferenceManager;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lmsstub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the stand-in server on a free port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ASHA = "9876543210";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // shared storage, as a device has; its media dir holds downloaded template files
        ShadowEnvironment.addExternalDir("external");
        server = new StubServer(Path.of("stubs/server/seed.txt"), Path.of("src/main/assets")).start(0);
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, server.baseUrl());
        System.setProperty("lms.templates.base_url", server.baseUrl());
        System.setProperty("lms.assets.base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(RetrofitClient.BASE_URL_PROPERTY);
        System.clearProperty("lms.templates.base_url");
        System.clearProperty("lms.assets.base_url");
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Idles the main looper for a second of real time, for late replies that must change nothing. */
    protected static void idleAwhile() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets playback run, a quarter second of the main looper's clock a step, until the condition holds (10 s at most). */
    protected static void playUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("playback did not get there", condition.getAsBoolean());
    }

    /** A session for the seeded user, as a verified OTP leaves it. */
    protected StubServer.User signIn(String number) {
        StubServer.User user = server.user(number);
        user.token = "token-" + number;
        PreferenceManager prefs = new PreferenceManager(RuntimeEnvironment.getApplication());
        prefs.saveApiToken(user.token);
        prefs.saveUserDetails(user.name, user.contactNumber);
        return user;
    }

    /** Waits for a list to hold count rows and lay some out. */
    protected static RecyclerView loaded(RecyclerView rv, int count) {
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && (count == 0 || rv.getChildCount() > 0));
        return rv;
    }

    /** The laid-out row at an adapter position, scrolled into view. */
    protected static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity the app started, waiting for a server reply if needed. */
    protected static Intent nextStarted(AppCompatActivity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
