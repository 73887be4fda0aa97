/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static is...
 * helpers without binding to the service. The current playlist lives in the static loadedPlaylist;
 * each successful load or expand replaces it before a local broadcast announces it. CANCEL is
 * acted on in onStartCommand, on the main thread, by flagging the running loader or expander, and
 * the worker checks those flags after its work returns.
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

public class Podcast23899_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.dradatec.karamna.Podcast23899.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dradatec.karamna.Podcast23899.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.dradatec.karamna.Podcast23899.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dradatec.karamna.Podcast23899.PlaylistManager.action.CANCEL";
    /**
     * The EXTRA_ names use a shorter prefix than the ACTION_ and BROADCAST_ names, so
     * getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can turn it
     * back into a constant with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every instance and caller in the process. It is set by setLoadedPlaylist, replaced
     * after each successful load or expand, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the last loader created by a load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Podcast23899_PlaylistManager() {
        super("Podcast23899_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist. An intent without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, stale, missing or unreadable file; every case except cancel also
     * records a status (a failed read is ERROR_LOADING). A cancelled read leaves the status as
     * LOADING, and onHandleIntent then records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMsecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                // The clock is read before the load, so the age is measured from when the read
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Cancelled or failed.
                    if(!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                } else {
                    // Worked example: with maxAgeMsecs 86,400,000 (one day) and a file modified
                    // two days ago, ageMsecs is 172,800,000 and the playlist is STALE. A negative
                    // age, meaning a modification time in the future, is stale too. A maxAgeMsecs
                    // of 0 or less skips the check.
                    long ageMsecs = now - playlistStore.lastModifiedMillis;
                    if (maxAgeMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMsecs)) {
                        // Playlist is too old...
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist goes to AudioService here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                   }
                }
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so listeners
                // can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus last persisted, using the same preference file and key.
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.dradatec.karamna.Podcast23899.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, for callers that test an intent
     * action by prefix.
     */
    public static String getActionPrefix() {
        return "com.dradatec.karamna.Podcast23899.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist directly, with no broadcast and no status change.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename, or an IOException from the write, ends in ERROR_SAVING
     * and an error broadcast. Only a completed write gives SAVED and a saved broadcast. The status
     * is set before each broadcast because broadcastError reads it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it, but onDestroy skips marking it cancelled
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null) { return; }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The persisted copy is written with commit(), which is synchronous, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.dradatec.karamna.Podcast23899.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call setStatus first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field. They work from any component
     * that has a ContextWrapper and reflect the last value written by any service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it; the service lifecycle runs onCreate
        // before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not flagged. A running load or expand is flagged cancelled,
        // so the worker's checks after the work discard its result.
        if(status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // Cancel.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Cancel.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback 60 * 1000 * 60 * 24 is 86,400,000 ms, one day. createLoadIntent
                // always sends 0 instead, which disables the age check.
                final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 1000 * 60 * 24);

                // A null filename is still passed to broadcastError, which then leaves out
                // EXTRA_FILENAME.
                if(filename == null || "".equals(filename)) {
                    // No playlist!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMsecs);

                // Cancellation is checked after the blocking read returns, through the service
                // flag, the loader state or the expander state. It wins over any playlist that was
                // read.
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancelled!
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    // Update current playlist.
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getLoadedPlaylist sees
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No playlist!
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist recorded, such as NOT_FOUND, STALE
                    // or ERROR_LOADING, so receivers learn why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a later setLoadedPlaylist does not change
                // what this job expands.
                Playlist origPlaylist = loadedPlaylist;

                if(origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = origPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent. The four arrays go to
                // the expander together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if(cancelled) {
                    // Cancelled!
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if(origPlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The new expander starts from the original's id and title; the lines
                        // below copy over its description, image URL, author and link.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = origPlaylist.description;
                            expander.imageUrl = origPlaylist.imageUrl;
                            expander.author = origPlaylist.author;
                            expander.link = origPlaylist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand or build is checked here, after the work, and the
                // result is discarded.
                if(expander != null) {
                    if (expander.isCancelled()) {
                        // Cancelled!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                // Status becomes EXPANDED before AudioService gets the playlist and before the
                // broadcast, so anyone polling already sees the finished state.
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which a pending play then plays.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Update current playlist.
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers reading getLoadedPlaylist get the
                        // expanded playlist, and later SAVE intents write this one.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding) {
                        // Runs on the same worker thread, so the status passes through SAVING
                        // before this job ends.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // No playlist!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds when this intent is handled. If it holds
                // nothing, savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
             }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent works through queued intents one by one. Cancelling here therefore
            // reaches a job that is already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Cancel.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
                if(expander != null) {
                    // Cancel.
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy flags the loader and expander again.
                // super.onStartCommand below still queues the CANCEL intent, which does nothing if
                // onHandleIntent ever receives it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
