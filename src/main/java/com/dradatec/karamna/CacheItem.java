package com.dradatec.karamna;

/**
 * One entry of the audio cache: where the downloaded file lives and how far it got.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file's name in the cache directory, or a full path set by setPath. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Kept when the cache is cleaned up. */
    public boolean pinned;
    /** Download percentage, or the saved play position for a resumed item; -1 when unknown. */
    public int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
