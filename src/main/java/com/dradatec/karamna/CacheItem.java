package com.dradatec.karamna;

import android.content.Context;

/**
 * One entry of the audio cache: where the downloaded file lives and how far it got.
 */
public class CacheItem {
    /** Each state has the label a screen shows for it; NONE has none. */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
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
