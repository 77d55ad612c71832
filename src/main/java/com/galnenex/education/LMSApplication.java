/*
 * Keeps one app-wide screen-capture switch and applies it to each activity window. onCreate sets
 * up the shared Retrofit client, then registers lifecycle callbacks that set or clear FLAG_SECURE
 * when an activity is created and again when it resumes. The flag is written only from those two
 * callbacks, so a change made through setScreenshotAllowed reaches a window the next time that
 * activity is created or resumed.
 */
package com.galnenex.education;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.galnenex.education.api.RetrofitClient;

public class LMSApplication extends Application {
    private boolean isScreenshotAllowed = true;

    @Override
    public void onCreate() {
        super.onCreate();
        RetrofitClient.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applySecurityFlags(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                applySecurityFlags(activity);
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Passing FLAG_SECURE as both value and mask writes only that bit, so other window flags the
     * activity set are left as they were.
     */
    private void applySecurityFlags(Activity activity) {
        if (!isScreenshotAllowed) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public boolean isScreenshotAllowed() {
        return isScreenshotAllowed;
    }

    public void setScreenshotAllowed(boolean screenshotAllowed) {
        isScreenshotAllowed = screenshotAllowed;
    }
}
