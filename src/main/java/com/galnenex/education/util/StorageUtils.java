/*
 * Resolves a font or bitmap named by a string to a Typeface or Bitmap, trying app assets first and
 * then files under the app's external media directory. getFont walks a fixed list of file suffixes
 * and asset folders, then falls back to getPackageStorageDir, which picks a media directory and
 * creates the requested subfolder. Lookup failures are swallowed at each step, so callers get a
 * default typeface or null instead of an exception.
 */
package com.galnenex.education.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;

public class StorageUtils {
    /**
     * Used only by getPackageStorageDir to reach the media directories.
     */
    Context context;

    public StorageUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the app's media directory on primary shared storage, with dirName created beneath
     * it, else the first media directory. Returns null when there is none or any step throws. A
     * failed mkdirs is not reported.
     */
    @SuppressLint("NewApi")
    public File getPackageStorageDir(String dirName) {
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
            // An empty media-dir array leaves i at 0, which equals the length, so file stays null.
            if (i != this.context.getExternalMediaDirs().length) {
                file = new File(this.context.getExternalMediaDirs()[i], dirName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Exception ignored) {
        }
        return file;
    }

    @SuppressLint({"NewApi"})
    public static Typeface getFont(Context context, String fontName) {
        // Returned for a null or empty name.
        Typeface typeface = Typeface.DEFAULT;
        if (fontName == null || fontName.isEmpty()) {
            return typeface;
        }
        // Suffixes are tried in this order, so a name "title" is looked up as title, title.ttf,
        // title.otf, then the upper-case extensions. A name that already ends in .ttf matches on
        // the first, empty suffix.
        String[] suffixes = {"", ".ttf", ".otf", ".TTF", ".OTF"};
        for (String suffix : suffixes) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName + suffix);
                // A result equal to Typeface.DEFAULT counts as a miss, and thrown errors are
                // swallowed, so the search moves on to the next location.
                if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                    return typeface;
                }
            } catch (Exception ignored) {
            }
            try {
                if (fontName.contains("/")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName + suffix);
                    if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                        return typeface;
                    }
                }
                // For the same suffix, the asset folders font/ and Fonts/ are tried next. This
                // inner catch keeps a miss in font/ from skipping the Fonts/ attempt.
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName + suffix);
                    if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                        return typeface;
                    }
                } catch (Exception ignored) {
                }
                typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/" + fontName + suffix);
                if (!(typeface == null || typeface == Typeface.DEFAULT)) {
                    return typeface;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached only when no asset matched. Files named fontName plus each suffix are looked for
        // in the media directory's .font folder, then its font folder, and loaded with
        // createFromFile.
        try {
            StorageUtils storageUtils = new StorageUtils(context);
            File packageStorageDir = storageUtils.getPackageStorageDir("/.font/");
            for (String suffix : suffixes) {
                File file = new File(packageStorageDir, fontName + suffix);
                if (file.exists()) {
                    return Typeface.createFromFile(file);
                }
            }
            File packageStorageDir2 = storageUtils.getPackageStorageDir("font");
            for (String suffix : suffixes) {
                File file2 = new File(packageStorageDir2, fontName + suffix);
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

    public static Bitmap getBitmap(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // A leading slash marks an absolute file path. Anything else is read as an asset path
        // through Util.getBitmapFromAssets. A thrown error returns null.
        if (path.startsWith("/")) {
            try {
                return BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return Util.getBitmapFromAssets(context, path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
