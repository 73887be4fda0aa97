/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved file through
 * Playlist.PlaylistLoader, skips it when it is outside the allowed age, and hands the result to
 * AudioService and to the static loadedPlaylist. An expand builds a full playlist from four
 * string-array resources around that loaded playlist and can save it, and a save writes the loaded
 * playlist to a file. Status changes are kept both in a field and in SharedPreferences, so other
 * components can query progress through readStatus and the is* helpers without a service instance.
 * A CANCEL request is acted on in onStartCommand on the main thread, and the worker checks the
 * resulting flags before it broadcasts.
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

public class Audio74393_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below shares this prefix, which getActionPrefix exposes.
     */
    private static final String actionPrefix = "com.dradatec.karamna.Audio74393.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR = actionPrefix + "broadcast.ERROR";

    // defaults to skipping playlists more than a day old when loading them,
    // can be changed with EXTRA_MAX_AGE_MILLISECS
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Public extras carried on the broadcasts: FILENAME on loaded, not-loaded, saved and error;
     * STATUS (a PlaylistStatus name) on not-loaded and error; PLAYLIST_ID on loaded, expanded and
     * error.
     */
    public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only by ACTION_EXPAND: resource ids of the string arrays passed to the expander, plus a
     * flag asking that the expanded playlist be written to EXTRA_FILENAME.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is reachable from the static accessors.
     * The load and expand broadcast helpers and setLoadedPlaylist write it, and ACTION_EXPAND and
     * ACTION_SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset, so every later LOAD or EXPAND handled by this same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * The name passed to super names the worker thread.
     */
    public Audio74393_PlaylistManager() {
        super("Audio74393_PlaylistManager");
    }


    /**
     * Builds an explicit ACTION_LOAD request for startService. When the age extra is absent,
     * onHandleIntent uses a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio74393_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // a max age of 0 disables the age check, so a saved playlist of any age is loaded.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Loads a playlist from a saved state file whose save time is at most 'maxAgeMillisecs' before the current system time.
     * If the saved playlist is older than the maximum age, it is not loaded, unless the maximum age is 0 or less,
     * in which case the age is not checked.
     *
     * @param playlistFileName Filename of playlist.
     * @param maxAgeMillisecs maximum age of playlist in system milliseconds.
     * @return Loaded expanded playlist if there is a saved version newer than the max age, null otherwise.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Captured before the load, so age is measured from when the request started. For
                // example, now = 1,000,000 and lastModifiedMillis = 900,000 give an age of 100,000
                // ms.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // Cancellation returns null without changing status; onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if(loader.isCancelled()) return playlist;
                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With maxAgeMillisecs = 86,400,000, an age of 90,000,000 or a negative age (a
                // file time later than now) gives STALE and null. With maxAgeMillisecs = 0 neither
                // test applies.
                long loadPlaylistAge = now - loader.lastModifiedMillis;
                if (maxAgeMillisecs > 0 && (loadPlaylistAge < 0 || loadPlaylistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // This is the only path that returns a playlist, and AudioService is told before
                // onHandleIntent sends the broadcast.
                playlist = loader.getPlaylist(Audio74393_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the preferences file and key that saveStatus writes, so any ContextWrapper can check
     * progress; it returns UNKNOWN when nothing has been stored. Values are written with name(),
     * so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dradatec.karamna.Audio74393.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return actionPrefix;
    }


    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE acts on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
      Audio74393_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }   // getLoadedPlaylist


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }   // isExpanding


    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status rather than the
     * instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }   // isLoadingOrExpanding


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }   // isSavingOrExpanding


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled; the framework calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader being used for a save is not marked cancelled. Only one that is pending or
        // running a load has its state set to CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during the save that may follow
        // an expand.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }   // onDestroy


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time in arrival order. A LOAD queued before an
        // EXPAND therefore finishes, and sets loadedPlaylist through its broadcast, before the
        // EXPAND reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole request,
                // including the empty-filename failure.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours, used only when the intent carries no age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null name gives an error broadcast with no filename extra, because
                // broadcastError skips nulls; an empty name is sent as "".
                if(playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                    // do not broadcast the load if loading or expanding was cancelled
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if(loadedPlaylist != null)
                        broadcastPlaylistLoad(loadedPlaylist, playlistFileName);
                    else
                        broadcastPlaylistNotLoad(playlistFileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist, so a successful load or setLoadedPlaylist must come
                // first.
                Playlist unexpandedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                int resFilesId = 0, resTitlesId = 0, resDescrId = 0, resTrackTypesId = 0;
                String fileName = null, playlistId = null;

                if(unexpandedPlaylist != null)
                    playlistId = unexpandedPlaylist.id;

                // The cancel flag is checked before any resources are read. The error carries the
                // playlist id when a playlist was present.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(unexpandedPlaylist == null) {
                    // With no playlist, the error broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    // Each id is handed to getStringArray, so each must identify a string-array
                    // resource.
                    resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resDescrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null fileName passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel can reach it while expand() runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(resFilesId);
                            String[] trackTitles = res.getStringArray(resTitlesId);
                            String[] descriptions = res.getStringArray(resDescrId);
                            String[] trackTypes = res.getStringArray(resTrackTypesId);

                            // The folder, owner, shuffle and repeat modes are carried over from the
                            // unexpanded playlist.
                            expander.folder = unexpandedPlaylist.folder;
                            expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                            expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                            expander.repeatMode = unexpandedPlaylist.repeatMode;
                            expandedPlaylist = expander
                                    .expand(trackFiles, trackTitles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }


                // do not broadcast expanded playlist if cancelled or playlist could not be expanded.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    // The order is status, then AudioService, then the broadcast, which replaces
                    // the static loadedPlaylist with the expanded one, and last the optional save.
                    // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpand(expandedPlaylist);

                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    // Reached when getResources() returned null or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist was last broadcast as loaded or expanded, or set
                // through setLoadedPlaylist.
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }

            else if(ACTION_CANCEL.equals(action)) {
                // cancelled by onStartCommand. Nothing to do here.
            }
        }
    }   // onHandleIntent


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so cancellation reaches
        // work already in progress. The queued CANCEL itself does nothing in onHandleIntent.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // During SAVING the loader is writing, so it is left unflagged, as in onDestroy.
                if(status != PlaylistStatus.SAVING && loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand


    /**
     * A null or empty name or a null playlist gives ERROR_SAVING and an error broadcast. Otherwise
     * a new PlaylistLoader wrapping the playlist does the write and replaces the loader field.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if(playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            // Set again here because the save-after-expand path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(Audio74393_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ie) {
                    // A failed write gives ERROR_SAVING and an error broadcast carrying the
                    // filename.
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }   // savePlaylist


    /**
     * The field is updated before the preference, so broadcasts that read status.name() right
     * after this call carry the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }   // setStatus


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.dradatec.karamna.Audio74393.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next broadcast goes out.
                editor.commit();
            }
        }
    }   // saveStatus


    private void broadcastPlaylistLoad(Playlist loadedPlaylist, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getLoadedPlaylist get this playlist.
        Audio74393_PlaylistManager.loadedPlaylist = loadedPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }   // broadcastPlaylistLoad


    private void broadcastPlaylistNotLoad(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }   // broadcastPlaylistNotLoad


    private void broadcastPlaylistExpand(Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the unexpanded playlist, so a later ACTION_SAVE writes the expanded one.
            Audio74393_PlaylistManager.loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }   // broadcastPlaylistExpand


    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }   // broadcastPlaylistSaved


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when non-null, so receivers must allow for either extra
        // being absent.
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }   // broadcastError
}
