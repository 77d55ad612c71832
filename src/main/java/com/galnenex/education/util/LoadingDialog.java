/*
 * Keeps one lazily built AlertDialog per instance, so repeated show() calls reuse it and a single
 * dismiss() hides it.
 */
package com.galnenex.education.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.galnenex.education.R;

/**
 * The app's loading spinner: dialog_lottie_loading in a non-cancelable dialog with a transparent
 * window. show() while showing keeps the one dialog; dismiss() when not showing does nothing.
 */
public class LoadingDialog {

    private final Context context;
    private AlertDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // A finishing or destroyed activity can no longer host a window, and showing a dialog then
        // fails with a BadTokenException, so the call is dropped; a context that is not an
        // activity skips this check.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        // Built on the first show only; later calls reuse the same dialog and inflated layout.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setView(LayoutInflater.from(context).inflate(R.layout.dialog_lottie_loading, null))
                    .setCancelable(false)
                    .create();
            // getWindow() can be null, hence the check; when a window exists its background is
            // cleared so only the layout draws.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!dialog.isShowing()) dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
