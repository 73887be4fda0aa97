package com.dradatec.karamna;

/**
 * The app's fixed cache settings: whether a downloaded file is kept and played from the cache,
 * and whether queued downloads start on their own.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
