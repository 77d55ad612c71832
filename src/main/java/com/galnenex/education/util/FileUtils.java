/*
 * Copies images into app-private storage. Bitmaps are written as PNG and content URIs are streamed
 * byte for byte, either into the cache directory or into a draft_assets folder under the files
 * directory. ensurePersistentPath moves a cache file into draft_assets so that a stored path
 * outlives cache clearing. On IO failure the methods log the exception and return null, or, for
 * ensurePersistentPath, the path they were given.
 */
package com.galnenex.education.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Overwrites any cache file of the same name; PNG is lossless and ignores the quality value of
     * 100.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null) return null;
        
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, filename);
        
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Error saving bitmap to cache", e);
            return null;
        } finally {
            // Closing in finally runs on both the return and the error path; a close failure is
            // logged but does not change the returned path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing FileOutputStream", e);
                }
            }
        }
    }

    /**
     * Returns a file Uri to a copy named from the current time in milliseconds; the name always
     * ends in .png, since the bytes are copied unchanged whatever the source holds.
     */
    public static Uri copyUriToCache(Context context, Uri sourceUri) {
        if (sourceUri == null) return null;
        
        // openInputStream may return null, checked below; try-with-resources closes the input on
        // every exit, the early null return included.
        try (InputStream is = context.getContentResolver().openInputStream(sourceUri)) {
            if (is == null) return null;
            
            File cacheDir = context.getCacheDir();
            File file = new File(cacheDir, "temp_img_" + System.currentTimeMillis() + ".png");
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read signals end of stream with -1.
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
            }
            
            return Uri.fromFile(file);
        } catch (Exception e) {
            Log.e(TAG, "Error copying URI to cache", e);
            return null;
        }
    }

    /**
     * Same copy as copyUriToCache, but into draft_assets under the files directory, which is
     * created on first use.
     */
    public static Uri copyUriToInternal(Context context, Uri sourceUri) {
        if (sourceUri == null) return null;
        
        try (InputStream is = context.getContentResolver().openInputStream(sourceUri)) {
            if (is == null) return null;
            
            File internalDir = new File(context.getFilesDir(), "draft_assets");
            if (!internalDir.exists()) internalDir.mkdirs();
            
            File file = new File(internalDir, "img_" + System.currentTimeMillis() + ".png");
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
            }
            
            return Uri.fromFile(file);
        } catch (Exception e) {
            Log.e(TAG, "Error copying URI to internal storage", e);
            return null;
        }
    }

    /**
     * Same as saveBitmapToCache, but targets draft_assets and creates it if absent.
     */
    public static String saveBitmapToInternal(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null) return null;
        
        File internalDir = new File(context.getFilesDir(), "draft_assets");
        if (!internalDir.exists()) internalDir.mkdirs();
        
        File file = new File(internalDir, filename);
        
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Error saving bitmap to internal storage", e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing FileOutputStream", e);
                }
            }
        }
    }

    /**
     * Only paths under the cache directory are moved; null, empty, non-cache and missing files
     * come back unchanged. The copy keeps the file name, e.g. <cache>/temp_img_123.png maps to
     * <files>/draft_assets/temp_img_123.png.
     */
    public static String ensurePersistentPath(Context context, String path) {
        if (path == null || path.isEmpty()) return path;
        
        // If it's a cache file, copy it to internal storage
        if (path.startsWith(context.getCacheDir().getAbsolutePath())) {
            File sourceFile = new File(path);
            if (!sourceFile.exists()) return path;
            
            File internalDir = new File(context.getFilesDir(), "draft_assets");
            if (!internalDir.exists()) internalDir.mkdirs();
            
            File destFile = new File(internalDir, sourceFile.getName());
            // An existing target of the same name is reused without copying, so repeated calls
            // return the same path and do not rewrite the file.
            if (destFile.exists()) return destFile.getAbsolutePath();
            
            try {
                // The cache source is left in place, and on failure the caller still gets the
                // original cache path.
                copyFile(sourceFile, destFile);
                return destFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "Error ensuring persistent path", e);
                return path;
            }
        }
        
        return path;
    }

    private static void copyFile(File src, File dst) throws IOException {
        // Both streams close automatically, and an IOException propagates to ensurePersistentPath.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }
}
