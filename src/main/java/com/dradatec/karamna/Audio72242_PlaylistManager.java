/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which updates the volatile field and a SharedPreferences entry together, so the
 * static getStatus helpers can report progress without a reference to the service. The loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so a load or
 * setCurrentPlaylist must come before them. A cancel request is handled in onStartCommand on the
 * calling thread, because a queued intent would wait behind the running work; it is still queued
 * afterwards, and onHandleIntent ignores it.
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

public class Audio72242_PlaylistManager extends IntentService {
    /**
     * Action names share this prefix, and getActionPrefix exposes it outside the class.
     */
    private static final String ACTION_PREFIX = "com.dradatec.karamna.Audio72242.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extra keys use a prefix without the Audio72242 segment, so receivers must match these exact
     * strings rather than build them from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PREFIX = "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * getStatus reads this entry back with PlaylistStatus.valueOf, so only enum constant names may
     * be written under STATUS_KEY.
     */
    private static final String SHARED_PREF_NAME = "com.dradatec.karamna.Audio72242.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * This copy of the status belongs to one service instance, while the persisted copy outlives
     * it; it is volatile because onStartCommand reads it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives a service instance while the process lives; the loaded and
     * expanded broadcasts also overwrite it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
     * into the enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            SHARED_PREF_NAME, Context.MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(statusName);
        }

        return s;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call made by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus s = Audio72242_PlaylistManager.getStatus(context);
        if (s != null) {
            isLoadingOrExpanding = (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
        }
        return isLoadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus s = Audio72242_PlaylistManager.getStatus(context);
        if (s != null) {
            isExpanding = (s == PlaylistStatus.EXPANDING);
        }
        return isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus s = Audio72242_PlaylistManager.getStatus(context);
        if (s != null) {
            isSavingOrExpanding = (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
        }
        return isSavingOrExpanding;
    }

    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Holds the loader of the current load or the one built for a save; it is volatile because
     * cancel and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; the load and expand branches check it after their work finishes.
     */
    private volatile boolean cancelled;

    public Audio72242_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio72242_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled while the status is SAVING, so a save that is
        // writing is left to run; a pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isRunning() || playlistIo.isPending()) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        String filename = null;
        // 86,400,000 ms is 24 hours, the maximum age used when the load intent has no age extra.
        long maxTotalAgeInMilliSecs = 86400000L;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        boolean saveAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers can briefly see
                // LOADING even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxTotalAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxTotalAgeInMilliSecs);
                // broadcastError leaves out a null filename, so for a missing filename the error
                // broadcast carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxTotalAgeInMilliSecs);
                    // This check runs after loadPlaylist, which has already passed a fresh
                    // playlist to AudioService.onPlaylistLoaded; cancellation then reports
                    // CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means stale, not found or failed; broadcastNotLoaded
                        // carries the status loadPlaylist set, so receivers can tell these apart.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; when there is none, the request
                // ends with ERROR_EXPANDING and no ids in the broadcast.
                Playlist playlist = Audio72242_PlaylistManager.getCurrentPlaylist();
                String playlistId = (playlist != null) ? playlist.id : null;
                Playlist expandedPlaylist = null;
                String outputFile = "";
                if (playlist != null) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                    outputFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off. A missing filename keeps the
                    // boolean extra, so with the flag true savePlaylist gets null and reports
                    // ERROR_SAVING.
                    saveAfterExpanding =
                        ("".equals(outputFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts returns at once, so no
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // Metadata is copied from the source playlist onto the expander before
                            // expand, so build carries it into the expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four resource ids come from the intent extras and default to
                                // 0 when absent; the arrays are passed to expand in files, titles,
                                // descriptions, track types order.
                                String files[]
                                    = r.getStringArray(filesResId);
                                String titles[]
                                    = r.getStringArray(titlesResId);
                                String descriptions[]
                                    = r.getStringArray(descriptionsResId);
                                String trackTypes[]
                                    = r.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.date = playlist.date;
                                expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }

                    // After expansion only the expander's own cancel flag is checked, not the
                    // cancelled field.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order matters: EXPANDED is stored, AudioService is told, and the
                        // broadcast makes the expanded playlist current before an optional save,
                        // which then leaves the stored status at SAVED or ERROR_SAVING instead of
                        // EXPANDED.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist stores SAVING again and sends its own success or error broadcast.
                savePlaylist(Audio72242_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null/*URI*/, context, Audio72242_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept any age, so a load started with this intent
        // is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Example: now = 1,000,000, lastModifiedMillis = 900,000, maximum 86,400,000 gives age
     * 100,000, so FRESH. A modification time later than now gives a negative age and STALE unless
     * the maximum is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxTotalAgeInMilliSecs) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // A cancelled load that has not failed leaves the status at LOADING and returns
                // null; the caller then reports CANCELLED_LOADING.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long totalAge = now - playlistIo.lastModifiedMillis;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxTotalAgeInMilliSecs <= 0
                        || (totalAge >= 0 && totalAge <= maxTotalAgeInMilliSecs)) {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId); // default implementation of onStart
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending because the broadcast carries only the
            // filename and id, and receivers read the playlist itself through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell a stale playlist from one that was not found
        // or failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean finished = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader reference. While the status is SAVING, cancel and onDestroy
            // leave it alone.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    finished = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!finished) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so getStatus returns the new value as
        // soon as setStatus returns.
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
            SHARED_PREF_NAME, Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
            }
        }
    }
}
