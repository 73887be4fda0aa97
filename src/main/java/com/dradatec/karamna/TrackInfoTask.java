package com.dradatec.karamna;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background; a screen keeps the running one
 * to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Called on the main thread with the tags found; each may be null. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }
}
