package com.dradatec.karamna;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. A negative time is 0:00.
 * Also formats the byte counts of a download.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        seconds = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** A time in seconds, such as an episode's duration. */
    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    /** The format (e.g. "%1$s of %2$s") with both sizes in short form, e.g. "12 kB of 1.2 MB". */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The format (e.g. "%1$s") with the size in short form. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in KiB, which fits a progress bar's int for files up to 2 TiB. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024L);
    }
}
