/*
 * Loads, expands and saves one playlist on an IntentService worker thread, handling one intent at
 * a time, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which updates the volatile status field and also persists it to SharedPreferences, so
 * the static readStatus and isBusy helpers can query progress from other components. The static
 * currentPlaylist is shared by every instance: a successful LOAD or EXPAND replaces it, and EXPAND
 * and SAVE read it, so something must load or set it first. CANCEL is handled on the main thread
 * in onStartCommand by flagging the loader or expander the worker is using, and onHandleIntent
 * checks those flags after the job returns.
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

public class Audio73630_PlaylistManager extends IntentService {

    /**
     * Requests are routed by action in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.dradatec.karamna.Audio73630.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dradatec.karamna.Audio73630.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dradatec.karamna.Audio73630.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dradatec.karamna.Audio73630.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PARAM_FILENAME =
            "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
            "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outgoing extras: STATUS carries the PlaylistStatus name, and PLAYLIST_ID carries the
     * playlist's id.
     */
    private static final String EXTRA_PARAM_STATUS =
            "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID =
            "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file; the status is stored in it under the STATUS key as an
     * enum name.
     */
    private static final String SHARED_PREFERENCES_KEY =
            "com.dradatec.karamna.Audio73630.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    // Keep the current playlist in memory.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below has a
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the running job are kept in fields so the main thread can cancel
     * them; the loader field is also replaced by the one that performs a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio73630_PlaylistManager() {
        super("Audio73630_PlaylistManager");
    }

    /**
     * Targets this service by class, so the action needs no intent filter; because the max-age
     * extra is always set, the one-day default in onHandleIntent never applies to these intents.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio73630_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. The
     * status tells these cases apart. A cancelled read leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgePermissableMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the load;
                // a file modified while it is being read gives a negative age, which counts as
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with a limit of 86,400,000 ms (one day) and a file last
                        // modified two days earlier, age is 172,800,000, which is greater than the
                        // limit, so the status becomes STALE and null is returned.
                        if (maxAgePermissableMilliseconds > 0) {
                            long age = now - loader.lastModifiedMillis;
                            if (age < 0 || age > maxAgePermissableMilliseconds) {
                                setStatus(PlaylistStatus.STALE);
                                return playlist;
                            }
                        }
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component and
     * still returns the last status after the service has stopped. A missing key gives UNKNOWN; a
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS))
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREFERENCES_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string above begins with this value.
     */
    public static String getPrefix() {
        return "com.dradatec.karamna.Audio73630.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND and SAVE will use, without going through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips writing and goes straight to
     * ERROR_SAVING. While the status is SAVING, CANCEL and onDestroy leave the loader alone, so a
     * save started here runs to the end.
     */
    private void savePlaylist(Playlist playlist, String saveFile) {
        if (playlist != null && saveFile != null && !"".equals(saveFile)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFile);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFile, null);
    }

    /**
     * The field is set first, then the status is committed synchronously to preferences, so
     * readStatus matches the field once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String saveFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, saveFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the write is done, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field when the broadcast is sent, and every caller calls
     * setStatus just before this, so receivers get the reason for the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expansion can end in a save
     * when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // A loader is marked cancelled only if it is pending or running; a finished loader
            // keeps its state.
            if (loader != null
                    && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // IntentService's onDestroy quits the worker looper but does not stop a job already inside
        // onHandleIntent, so the flags set above are the only signal this code sends to a running
        // job.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; they are
        // handled in the order they arrive.
        String savedToFile;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so isBusyLoading reports true for the
                // whole request, including the invalid-name case below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // If the extra is absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // which is one day.
                final long pemittedAge =
                        intent.getLongExtra(
                                EXTRA_PARAM_MAX_AGE_MILLISECS,
                                1000 * 60 * 60 * 24);
                // A null or empty name never reaches the loader and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, pemittedAge);

                    // The load may have been cancelled while it ran.
                    if (cancelled
                            || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        // This replaces whatever status loadPlaylist set, so a load that finished
                        // while a cancel arrived is still reported as cancelled, and its playlist
                        // does not become current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only on a successful load, so a
                                // failed or stale load leaves the earlier one in place for EXPAND
                                // and SAVE.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist plainPlaylist = getCurrentPlaylist();
                if (plainPlaylist != null) {
                    Playlist playlist = null;
                    String plainPlaylistId = plainPlaylist.id;
                    // All four ids must be supplied: a missing extra gives 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                    // This file name is used only for the optional save after expanding.
                    savedToFile = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                    boolean save = false;
                    // "".equals(null) is false, so a null name still reads the save flag;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savedToFile))
                        save =
                                intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived earlier skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plainPlaylistId);
                    } else if (plainPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand() runs, so
                            // onStartCommand and onDestroy can cancel it partway through.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            plainPlaylistId,
                                            plainPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The id and title come in through the constructor, and the
                                // remaining fields of the plain playlist are copied here, before
                                // expand() is called.
                                expander.id = plainPlaylist.id;
                                expander.description = plainPlaylist.description;
                                expander.author = plainPlaylist.author;
                                expander.imageUrl = plainPlaylist.imageUrl;
                                playlist = expander.expand(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The expansion may have been cancelled while it ran.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported by the check before expansion.
                    } else if (expander != null && expander.isCancelled()) {
                        // Covers a cancel that arrived while expand() was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plainPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the current playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and any later EXPAND work on the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast, so PLAYLIST_SAVED or the save
                            // error always follows PLAYLIST_EXPANDED, and the status moves on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, savedToFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plainPlaylistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null current playlist or file name.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                savedToFile = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, savedToFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    // Cancel requests are handled here so they take effect while a job
    // is still running in onHandleIntent().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only the main thread writes this flag and the worker thread reads it, which is
                // why it is volatile.
                cancelled = true;
                // A save in progress keeps its loader, which matches the rule in onDestroy.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service stops, and onDestroy then repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued for the worker, where the CANCEL branch of
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
