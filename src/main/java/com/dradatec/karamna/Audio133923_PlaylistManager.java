/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the shared playlist from string-array resources, and saves it. Every
 * status change goes through setStatus, which keeps it in a volatile field and also commits it to
 * SharedPreferences, so the static status helpers can read it from any context. Results leave as
 * local broadcasts. The static currentPlaylist links the steps: a successful load or expand sets
 * it, and expand and save read it, so a load must have succeeded before either can do anything
 * useful. Cancel intents are acted on in onStartCommand on the main thread, which flags the loader
 * and expander that the worker checks after each step.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio133923_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio133923.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio133923.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio133923.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio133923.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

    static final String PREFS_NAME = "com.dradatec.karamna.Audio133923.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    /**
     * Receivers get the filename or playlist id extras set by the sender; ERROR and NOT_LOADED
     * also carry EXTRA_STATUS holding a PlaylistStatus name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; only onHandleIntent and setCurrentPlaylist write
     * it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by a cancel intent and read on the worker in onHandleIntent,
     * hence volatile; once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onStartCommand and onDestroy read it so that a
     * running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and save; the main thread may mark it CANCELLED while the worker is
     * inside load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio133923_PlaylistManager() {
        super("Audio133923_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age turns off the freshness check in loadPlaylist, unlike an intent
     * without the extra, which gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio133923_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and it passed the
     * age check. Otherwise it returns null, and the status gives the reason: STALE, NOT_FOUND or
     * ERROR_LOADING. On a cancel the status set by the caller is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local shadows the static field; the shared playlist is only updated by
        // onHandleIntent after this method returns.
        Playlist currentPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load;
                // e.g. with maxAgeMillis 86400000, a file last changed 90000000 ms before now
                // gives age 90000000 and STALE, and a file changed during the load gives a
                // negative age and also STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long lastModified = this.loader.lastModifiedMillis;
                    long age = now - lastModified;
                    // The age is only checked when a maximum age is given
                    if (maxAgeMillis > 0) {
                        // A negative age or one above the maximum
                        // gives the status STALE.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return currentPlaylist;
                        }
                    }
                    // The playlist is built only after the age check passes, and AudioService
                    // receives it before onHandleIntent broadcasts the load.
                    currentPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Pass current playlist to audio service
                    AudioService.onPlaylistLoaded(currentPlaylist);
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return currentPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return currentPlaylist;
    }

    /**
     * Reads the status committed by setStatus, so it works from any component without a service
     * instance; with no saved key it returns UNKNOWN, and a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            boolean hasSavedStatus = settings.contains(STATUS_KEY);
            if (hasSavedStatus) {
                String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * Lets other code replace the shared playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio133923_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, the same as an IOException; only a save that returns normally yields SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        String outputFile = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so a cancel or onDestroy arriving
            // meanwhile leaves this save's loader running.
            setStatus(PlaylistStatus.SAVING);
            outputFile = filename;
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, outputFile);
                    success = true;
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses the broadcaster, and onCreate runs before the first queued
        // intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one after another, so a cancel queued behind a long load would only be seen after
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A save in progress is never marked cancelled; a load is cancelled by setting the
                // loader state directly, which loadPlaylist and onHandleIntent then see through
                // isCancelled.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Work that is running or pending is cancelled when the service is destroyed, except a
        // loader that is saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding sees it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel that arrived after
                    // loadPlaylist returned a playlist still reports CANCELLED_LOADING and leaves
                    // the shared playlist unchanged.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loadUnsuccessfulIntent = new Intent();
                        loadUnsuccessfulIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadUnsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadUnsuccessfulIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadUnsuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadUnsuccessfulIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadSuccessfulIntent = new Intent();
                            loadSuccessfulIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist, so a failed or
                            // stale load keeps the previous one for later expand and save intents.
                            currentPlaylist = playlist;
                            loadSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
                            loadSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadSuccessfulIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once; with a null filename the error
                    // broadcast has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Reads the static once so the same playlist is used throughout, even if
                // setCurrentPlaylist runs meanwhile.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist != null) {
                    playlistId = tempPlaylist.id;
                    // All four resource ids are read from the intent and later resolved with
                    // getStringArray; an absent one is 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty filename turns saving off; a null filename does not, so save can be
                    // true and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(outputFile)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expanding starts returns at once without
                    // touching the shared playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (tempPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the four assignments below copy the rest of its metadata.
                            this.expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.description = tempPlaylist.description;
                                expander.publisher = tempPlaylist.publisher;
                                expander.author = tempPlaylist.author;
                                expander.copyright = tempPlaylist.copyright;
                                Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, types);
                                playlist = expanded.build();
                            }
                        }
                    }
                    // A cancel during expand wins over any playlist that expand produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass current playlist to audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandSuccessfulIntent = new Intent();
                            expandSuccessfulIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one. AudioService above
                            // was given the same expanded playlist.
                            currentPlaylist = playlist;
                            expandSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandSuccessfulIntent);
                        }
                        // Saving runs after the expanded broadcast, so listeners see EXPANDED,
                        // then SAVED or an error carrying ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, outputFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set; playlistId is still null,
                    // so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes the shared playlist; with none loaded
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal;
     * broadcastError reads the field, so each caller sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveSuccessfulIntent = new Intent();
        saveSuccessfulIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveSuccessfulIntent);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void storeStatus(String id, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null; load errors pass a
     * filename, expand errors a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the committed status rather than a service field, so they answer from any context
     * and report the last stored status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
}
