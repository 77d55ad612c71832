/*
 * Static helpers read and write string, boolean and int values in one private SharedPreferences
 * file named by BackgroundEraser_Pref. Every call reopens that file from the given Context and
 * keeps the handle in the shared static field, so no setup call is needed first. Writes use
 * commit, which saves synchronously before returning.
 */
package com.galnenex.education.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {

    /**
     * Key names that callers pass to the getters and setters here.
     */
    public static final String LAST_AD_LOAD_TIME = "LAST_AD_LOAD_TIME";
    public static final String AD_GAP = "AD_GAP";
    public static String BackgroundEraser_Pref = "PixelLogoMaker";
    /**
     * Each call overwrites this with the handle it opened, so no method relies on the value an
     * earlier call left.
     */
    static SharedPreferences sharedPreferences;

    public static String getPref(String KEY, String DEF, Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY, DEF);
    }

    public static boolean getPrefBoolean(String KEY, boolean DEF, Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY, DEF);
    }

    public static int getPrefInt(String KEY, int DEF, Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY, DEF);
    }

    /**
     * Returns false and writes nothing when VALUE is null or already equals the stored string. A
     * missing key reads as "", so storing "" under a new key also returns false without creating
     * the key. Otherwise it writes and returns true.
     */
    public static boolean setPref(String KEY, String VALUE, Context context) {
        if (VALUE == null)
            return false;
        else if (getPref(KEY, "", context).equals(VALUE))
            return false;
        else {
            sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(KEY, VALUE);
            edit.commit();
        }
        return true;
    }

    public static void setPrefBoolean(String KEY, boolean VALUE, Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(KEY, VALUE);
        edit.commit();
    }

    public static void setPrefInt(String KEY, int VALUE, Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(KEY, VALUE);
        edit.commit();
    }

    /**
     * Removes every key in this preferences file, including any written by other classes under the
     * same file name.
     */
    public static void deletePref(Context context) {
        sharedPreferences = context.getSharedPreferences(BackgroundEraser_Pref, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }
}
