/*
 * Hands out view IDs by delegating each call to the platform's View.generateViewId.
 */
package com.galnenex.education.stickers;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        return View.generateViewId();
    }
}
