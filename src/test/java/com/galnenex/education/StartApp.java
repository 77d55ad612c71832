/*
 * Starts the stub server on the port given by the port system property, 8090 by default, and
 * points the app's API, template and asset base URLs at it through system properties. It then
 * builds the onboarding activity under Robolectric with native graphics. The test prints every
 * visible, non-empty text in the screen's view tree and renders the screen into a 1080 by 1920
 * PNG. The finally block stops the server whether or not the screen builds.
 */
package com.galnenex.education;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnenex.education.activity.OnboardingActivity;
import com.galnenex.education.api.RetrofitClient;

import java.io.FileOutputStream;
import java.nio.file.Path;

import lmsstub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stand-in server, then the app's launcher under Robolectric.
 * Prints the texts of the first screen and saves it as target/start-screen.png. Not part of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Path.of("stubs/server/seed.txt"), Path.of("src/main/assets"))
                .start(Integer.getInteger("port", 8090));
        // These properties are set before the activity is built, so that its start-up already sees
        // them.
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, server.baseUrl());
        System.setProperty("lms.templates.base_url", server.baseUrl());
        System.setProperty("lms.assets.base_url", server.baseUrl());
        try {
            AppCompatActivity screen = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            System.out.println("Started " + screen.getClass().getSimpleName() + " against " + server.baseUrl());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // The view is measured and laid out at exactly the bitmap's size, 1080 by 1920, so the
            // drawing fills it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality value has no effect. FileOutputStream throws if the
            // target directory does not exist.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE returns before its children are
     * visited, so a hidden parent hides its whole subtree from the printout.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
