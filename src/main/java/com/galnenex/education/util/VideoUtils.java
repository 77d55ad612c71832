/*
 * Formats millisecond durations as clock strings and reads a video file's duration through
 * MediaMetadataRetriever.
 */
package com.galnenex.education.util;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

public class VideoUtils {

    /**
     * Minutes are not wrapped into hours, so 3,725,000 ms becomes 62:05.
     */
    public static String formatDuration(long durationMs) {
        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Returns the duration in ms, or 0 when the metadata lacks it or when setting the source or
     * parsing fails. The retriever is released in every case.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            HashMap<String, String> headers = new HashMap<>();
            retriever.setDataSource(path, headers);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Zero or negative input gives 00:00:00. An input of 3,725,000 ms gives 01:02:05, and hours
     * are not capped at 99.
     */
    public static String formatTotalDuration(long durationMs) {
        if (durationMs <= 0) return "00:00:00";
        long totalSeconds = durationMs / 1000;
        long minutes = (totalSeconds / 60) % 60;
        long hours = (totalSeconds / 60) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
