/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader,
 * treats it as stale when its modification time falls outside the requested maximum age, and keeps
 * the result in the static currentPlaylist that expand and save requests later read. An expand
 * combines the current playlist with four string-array resources, hands the result to AudioService
 * and may save it. Status is kept in a field and in shared preferences for the static query
 * helpers, and a cancel intent acts in onStartCommand ahead of the queue.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling manager requests in a service on a
 * background thread, via a work queue.
 */
public class Audio73596_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives a single service instance: loads and expansions set it,
     * while later expand and save requests, and other classes through getCurrentPlaylist, read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, so each side sees the other's latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    /**
     * Set by a cancel intent and never cleared within a service instance, so once set, later loads
     * and expands in the same instance that get past their input checks report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Keeps the expander of the most recent expand request; its cancelled state is also consulted
     * when a later load finishes.
     */
    private volatile PlaylistExpander expander;

    public Audio73596_PlaylistManager() {
        super(Audio73596_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Builds a load request with a maximum age of 0, which turns off the age check in loadPlaylist
     * so the file is accepted however old its modification time is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio73596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Keys for intent extras, read from incoming requests and written into outgoing broadcasts;
     * EXTRA_FILENAME is used in both directions.
     */
    private static final String EXTRA_PREFIX =
            "com.dradatec.karamna.PlaylistManager.extra.";
    
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand,
     * where it takes effect.
     */
    private static final String ACTION_PREFIX =
            "com.dradatec.karamna.Audio73596.PlaylistManager.action.";

    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";
    
    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX =
            "com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    
    /**
     * Name of the private preferences file in which setStatus stores the status under the key
     * "STATUS".
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFS_TAG =
            "com.dradatec.karamna.Audio73596.PlaylistManager";
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance and reused by all broadcast methods.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The loader field also holds the instance used for saving, so the SAVING check leaves a
        // save in progress unmarked; only a pending or running load or expansion is cancelled
        // here.
        if (status != PlaylistStatus.SAVING && loader != null
                    && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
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
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole request, including the time spent reading the file.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 when the extra is missing; createLoadIntent always
                // supplies 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // Example: an empty filename sets ERROR_LOADING and broadcasts an error carrying
                // the status and the empty filename; a null filename leaves the filename extra
                // out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result: even with a playlist returned, a set flag
                    // or a cancelled loader or expander gives CANCELLED_LOADING, and since
                    // broadcastPlaylistLoaded is skipped, currentPlaylist is not updated although
                    // loadPlaylist already passed the playlist to AudioService.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Status holds what loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and the broadcast carries that name.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once into a local so a concurrent setCurrentPlaylist
                // cannot swap it during the expansion.
                Playlist thisPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (thisPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = thisPlaylist.id;
                    // Callers must supply all four string-array resource ids; the default of 0 is
                    // not a valid resource id.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the save flag set yields true here, and
                    // savePlaylist then records ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource is read, so an earlier cancel skips the
                    // expansion and returns at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    } else if (thisPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, version, author and date, so the expanded
                            // playlist keeps that metadata.
                            expander = new PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.description = thisPlaylist.description;
                                expander.version = thisPlaylist.version;
                                expander.author = thisPlaylist.author;
                                expander.date = thisPlaylist.date;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from onStartCommand can stop
                    // the expander while it runs; this outranks a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported before expanding.
                    } else if (expandedPlaylist == null) {
                        // The expanded playlist stays null when getResources returns null or the
                        // build yields nothing; both cases are reported as ERROR_EXPANDING with
                        // the playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is persisted before the broadcast, so receivers that query the
                        // saved status already see the finished state.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast carries it too
                        // and makes it current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist, playlistId);
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread before the next queued intent;
                            // savePlaylist moves status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the request is handled, not when it was
                // sent; a null current playlist ends in ERROR_SAVING.
                Playlist thisPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(thisPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // There's really nothing to do here, because onStartCommand does what is
                // required.
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the worker queue, so a
        // cancel takes effect while an earlier request is still being processed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A save in progress is left to finish; otherwise the loader is marked cancelled.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A playlist is returned only after the file loaded without cancellation or failure and passed
     * the age check; otherwise null comes back with status set to STALE, ERROR_LOADING or
     * NOT_FOUND, except that a cancelled load leaves status at LOADING for onHandleIntent to
     * resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a maximum age of 86400000 and a file modified 90000000 ms
                    // before start, age exceeds the limit and status becomes STALE; a modification
                    // time after start gives a negative age and is also STALE.
                    long age = start - loader.lastModifiedMillis;
                    if (maxAgeMilliseconds > 0 &&
                            (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist reaches AudioService here; currentPlaylist is
                        // updated later by broadcastPlaylistLoaded.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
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
    
    /**
     * The playlist becomes current before the broadcast is sent, and the broadcast carries only
     * the filename and id, so receivers fetch the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }
    
    /**
     * Like broadcastPlaylistLoaded, it makes the playlist current and sends only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Each error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the preferences tag followed by a dot.
     */
    public static String getPreferenceKeyPrefix() {
        return PLAYLIST_MANAGER_STATE_PREFS_TAG + ".";
    }
    
    /**
     * Each status change is written through to preferences so the static helpers, which need no
     * service instance, can read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference("STATUS", status);
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; setStatus writes enum names, so valueOf maps
     * them back.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = "STATUS";
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusName)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(statusName, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so this and the two helpers below answer from any component with
     * a context, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getSavedStatus(context);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getSavedStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getSavedStatus(context);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the current playlist without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist thisPlaylist) {
        currentPlaylist = thisPlaylist;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it.
     */
    private void writePreference(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Example: a null playlist or an empty filename sets ERROR_SAVING and broadcasts an error
     * without touching the loader; otherwise the loader field is replaced by one wrapping the
     * playlist, which is why the cancel paths check for SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the save-after-expand path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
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
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    

}
