/*
 * Holds app-wide mutable static state such as shared bitmaps, flags, prices and ids, plus fixed
 * key strings and two small helpers for debug logging and short toasts.
 */
package com.galnenex.education.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

public class Constant {

    public static String rewid="";
    /**
     * Static Bitmap fields are shared by every class that reads them; assigning one replaces the
     * reference seen everywhere and keeps that bitmap reachable until it is reassigned.
     */
    public static Bitmap bitmap, bitmapSticker;
    public static Bitmap bitmap_original;
    public static Bitmap bitmap_back;

    public static boolean IS_PREMIUM = false;
    public static boolean IS_SHOW_AD = true;
    public static boolean IS_SCREENSHORT = false;
    public static boolean is_popup_show = false;


    public static String uri="";
    public static String lastadloadtime="0";
    public static String monthSubPrice="";
    public static String yearSubPrice="";

    public static String device_id="";

    /**
     * These three keys are non-final, so unlike the final constants below they can be reassigned
     * at runtime.
     */
    public static String OPEN_DRIP="open_drip";
    public static String OPEN_PATTERN="open_pattern";
    public static String OPEN="open_from";


    public static String planimage="";

    public static final String APP_API_URL = "https://lms.example/";
    public static final String INTENT_POST_ITEM = "INTENT_POST_ITEM";
    public static final String is_premium = "is_premium";

    public static String developerId="";
    public static String developerEmail="";


    public static void showLog(String text) {

        // Replaces null with the literal "null", so every call logs a line under the app_debug
        // tag.
        if (text == null) {
            text = "null";
        }
        Log.d("app_debug", text);
    }

    public static void showToast(Context context, String text) {
        // Does nothing when either argument is null.
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

    }

}
