/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome to local receivers through LocalBroadcastManager. Every state change
 * goes through setStatus, which writes both a volatile field and a private SharedPreferences
 * entry, so the static getStatus helpers can read progress without a service instance. Loaded or
 * expanded playlists are kept in a static field that outlives service instances and that SAVE and
 * EXPAND read from. CANCEL intents are handled in onStartCommand on the main thread, which flags
 * and cancels the loader or expander the worker is using. onHandleIntent then checks those objects
 * after each step.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. All requests must be handled sequentially
 * in the order in which they arrive.
 */
public class Audio449867_PlaylistManager extends IntentService {

    // Playlist actions
    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio449867.PlaylistManager.action.LOAD";
    /**
     * EXPAND builds a new playlist from the current one plus four string-array resources; only
     * LOAD has an intent factory in this class, so callers set EXPAND extras themselves.
     */
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio449867.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio449867.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand before it is queued, which is what lets it reach a
     * request the worker is already running.
     */
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio449867.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS so receivers can tell a stale file from a missing or unreadable one.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Always carries EXTRA_STATUS; filename and playlist id are added only when non-null.
     */
    private static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays read by EXPAND; a missing extra comes back as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the staleness check; an absent extra falls back to
     * DEFAULT_MAX_AGE_MS.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Default max age, in milliseconds: 24 hours
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

    // This should be preserved across changes in service lifecycle
    private static Playlist currentPlaylist = null;

    /**
     * SharedPreferences key holding the PlaylistStatus name; setStatus writes it and getStatus
     * reads it.
     */
    private static final String STATUS = "STATUS";

    // This will be set to true if the user cancels a PlaylistExpander or PlaylistLoader.
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate; every broadcast method relies on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError reads it, so setStatus must come first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio449867_PlaylistManager() {
        super("Audio449867_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the given
     * file name and no maximum age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio449867_PlaylistManager.class);
        intent.putExtra(Audio449867_PlaylistManager.EXTRA_FILENAME, filename);
        // Max age 0 disables the age check in loadPlaylist, so an old file still loads.
        intent.putExtra(Audio449867_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    /*
     * This should be called only from a background thread (not the UI thread)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        // Returns null when the file is stale, missing, unreadable or the load was cancelled; the
        // status field says which.
        Playlist result = null;

        // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Time is taken before the load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModifiedMillis;

                    // Example: maxAge 86,400,000 and a file modified 25 hours ago give age
                    // 90,000,000, which exceeds it, so status becomes STALE and null is returned.
                    // A negative age, a modification time after now, is also stale.
                    if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the LOAD branch
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load that did not fail sets nothing here and leaves status at
                    // LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fileNotFoundException) {
                // Caught before IOException because FileNotFoundException is its subclass, giving
                // a distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return result;
    }

    public static String getPrefix() {
        return "com.dradatec.karamna.Audio449867.PlaylistManager.";
    }

    /**
     * Lets other components replace the playlist that later SAVE and EXPAND requests act on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /*
     * This should ONLY be called only from a background thread (not the UI thread)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example SAVE before any load, or a null or empty filename reports
        // ERROR_SAVING and sends no SAVED broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load; cancel requests spare it while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } else {
                try {
                    // Any IOException from the write lands in the catch below, so SAVED and its
                    // broadcast happen only after a write that did not throw.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Assigned before the preference write so broadcasts on this thread see the new value even
        // while the commit runs.
        status = newStatus;

        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Save a single string preference (used to save the status of the playlist)
     *
     * @param key A key, which should not be null.
     * @param value A value, which should not be null.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The file name must match the one in getStatus, or readers would always see UNKNOWN.
        SharedPreferences settings = getSharedPreferences("com.dradatec.karamna.Audio449867.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Pass null for whichever of filename or playlistId is unknown; it is left out of the
     * broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = wrapper.getSharedPreferences("com.dradatec.karamna.Audio449867.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no current
            // PlaylistStatus constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(settings.getString(STATUS, "UNKNOWN"));
        }

        return result;
    }

    /**
     * Each of these helpers reads the persisted status, so it reflects the last setStatus call
     * even when no service instance is alive.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before onHandleIntent, which broadcasts through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled, so destroying the service during SAVING does not
        // interrupt the write.
        if (status != PlaylistStatus.SAVING) {
            // This should cancel any reading or writing in progress.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancellation is signalled by setting the loader's state directly; the load
                // checks isCancelled afterwards.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /*
                 * LOAD a playlist
                 */
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra gives the 24-hour default; intents from createLoadIntent always
                // carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancellation signals overrides the result, even when a playlist
                // was returned, giving CANCELLED_LOADING and an error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // STALE, NOT_FOUND or ERROR_LOADING; it is still LOADING if the loader
                    // reported cancellation without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * EXPAND the current playlist with data in array resources
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot change the source
                // while expanding.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String expandingPlaylistId = oldPlaylist.id;

                    final Resources resources = getResources();

                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read so a cancel that already arrived skips
                    // the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (resources != null) {

                        // Stored in the field before expanding so onStartCommand can cancel it;
                        // title, description, image, author and category are copied from the old
                        // playlist while the tracks come from the arrays.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;

                            newPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }

                    // A cancelled expander wins even if build produced a playlist, which is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if (newPlaylist != null) {
                        // Notify listeners the playlist has been expanded.

                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting so receivers see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; status then moves through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when there is no Resources object or no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                /*
                 * SAVE the specified playlist
                 */
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * CANCEL is handled in onStartCommand.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag work the worker is
        // busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Attempt to cancel the playlist loader
            cancelled = true;

            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Attempt to cancel the playlist expander
            if (expander != null) {
                expander.cancel();
            }

            // super.onStartCommand still queues this CANCEL intent; onHandleIntent does nothing
            // with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
