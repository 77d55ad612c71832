package com.galnenex.education.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;

public class StorageUtils {
    Context context;

    public StorageUtils(Context context2) {
        this.context = context2;
    }

    /**
     * Returns the app's media directory on primary shared storage, with str created beneath it,
     * else the first media directory. Returns null when there is none or any step throws. A failed
     * mkdirs is not reported.
     */
    @SuppressLint("NewApi")
    public File getPackageStorageDir(String str) {
        int i = 0;
        File file = null;
        try {
            // Find the external media dir that lives on primary shared storage
            while (i < this.context.getExternalMediaDirs().length
                    && !this.context.getExternalMediaDirs()[i].getAbsolutePath().startsWith("/storage/emulated/0/Android/media/")) {
                i++;
            }
            // Without one there (a secondary user, a test host), the first media dir serves.
            if (i == this.context.getExternalMediaDirs().length && i > 0) i = 0;
            if (i != this.context.getExternalMediaDirs().length) {
                file = new File(this.context.getExternalMediaDirs()[i], str);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Exception ignored) {
        }
        return file;
    }

    /**
     * Resolves a font name to a Typeface. For each suffix ("", .ttf, .otf, .TTF, .OTF) it tries
     * the asset as named, then under font/, then under Fonts/. Only after all assets fail does it
     * try files in the ".font" and "font" media directories. A null or empty name gives
     * Typeface.DEFAULT.
     */
    @SuppressLint({"NewApi"})
    public static Typeface getFont(Context context2, String str) {
        Typeface typeface = Typeface.DEFAULT;
        if (str == null || str.isEmpty()) {
            return typeface;
        }
        String[] strArr = {"", ".ttf", ".otf", ".TTF", ".OTF"};
        for (int i = 0; i < 5; i++) {
            String str2 = strArr[i];
            try {
                typeface = Typeface.createFromAsset(context2.getAssets(), str + str2);
                // A DEFAULT result counts as a miss, so the search goes on.
                if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                    return typeface;
                }
            } catch (Exception ignored) {
            }
            try {
                if (str.contains("/")) {
                    typeface = Typeface.createFromAsset(context2.getAssets(), str + str2);
                    if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                        return typeface;
                    }
                }
                try {
                    typeface = Typeface.createFromAsset(context2.getAssets(), "font/" + str + str2);
                    if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                        return typeface;
                    }
                } catch (Exception ignored) {
                }
                typeface = Typeface.createFromAsset(context2.getAssets(), "Fonts/" + str + str2);
                if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                    return typeface;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            StorageUtils storageUtils = new StorageUtils(context2);
            File packageStorageDir = storageUtils.getPackageStorageDir("/.font/");
            for (String fileName : strArr) {
                File file = new File(packageStorageDir, str + fileName);
                if (file.exists()) {
                    return Typeface.createFromFile(file);
                }
            }
            File packageStorageDir2 = storageUtils.getPackageStorageDir("font");
            for (String fileName2 : strArr) {
                File file2 = new File(packageStorageDir2, str + fileName2);
                if (file2.exists()) {
                    return Typeface.createFromFile(file2);
                }
            }
            return typeface;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeface;
    }

    /**
     * A leading "/" marks an absolute file path; anything else is an asset name. Returns null for
     * empty input or when decoding throws.
     */
    public static Bitmap getBitmap(Context context2, String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        if (str.startsWith("/")) {
            try {
                return BitmapFactory.decodeFile(str);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return Util.getBitmapFromAssets(context2, str);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }
}
