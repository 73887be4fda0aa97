/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can poll it through readStatus and
 * the is... checks. The static loadedPlaylist carries data between requests: a successful LOAD
 * sets it, EXPAND reads it and replaces it with the expanded playlist, and SAVE writes it out, so
 * EXPAND and SAVE need a prior LOAD or setLoadedPlaylist. Outcomes are reported as local
 * broadcasts.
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
 * Loads a Playlist from persistent storage, expands a loaded Playlist from string-array resources,
 * and saves a Playlist back to persistent storage.
 * <p/>
 * Callers can monitor the progress of these actions by receiving BROADCAST_PLAYLIST_LOADED,
 * BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
 */
public class Audio73942_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file and also prefixes every broadcast and action name, which is
     * why getPrefix returns it with a trailing dot.
     */
    private static final String PREFS = "com.dradatec.karamna.Audio73942.PlaylistManager";
    // prefix of the names of the intent extras
    private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager";
    /**
     * The default maximum age of a Playlist file, in milliseconds. If the file is older than this,
     * it is not loaded.
     */
    static final long MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    /**
     * Indicate that a new active Playlist has been loaded (but not yet expanded).
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED";
    /**
     * Indicate that a LOAD has finished without a Playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Indicate that a new active Playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Indicate that a new active Playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS + ".broadcast.PLAYLIST_SAVED";
    /**
     * Indicate that a LOAD, EXPAND or SAVE has failed or was cancelled, described by the status extra.
     */
    public static final String BROADCAST_ERROR = PREFS + ".broadcast.ERROR";
    /**
     * Name of extra that has a playlist filename
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Name of extra that has a playlist id
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Name of extra that has a playlist status (from PlaylistStatus.name())
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    // Name of extra with the ID of a resource to string array
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /**
     * Like the files array ID, these are read with getIntExtra defaulting to 0, and all four
     * arrays go together to PlaylistExpander.expand.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    // Name of extra used to indicate if the expanded playlist should be saved (only used with EXPAND action)
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    // name of extra with the maximum file age in millisecs (only used with LOAD action)
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // saved status of the playlist
    private static final String PREF_STATUS = "STATUS";

    // Action to load a (probably persisted) playlist into memory (but does not expand it)
    private static final String ACTION_LOAD = PREFS + ".action.LOAD";
    // Action to expand an already-loaded playlist into memory.
    private static final String ACTION_EXPAND = PREFS + ".action.EXPAND";
    // Action to save a playlist into persistent storage
    private static final String ACTION_SAVE = PREFS + ".action.SAVE";
    /**
     * onStartCommand acts on this before the intent reaches the queue; onHandleIntent then
     * receives it and does nothing with it.
     */
    private static final String ACTION_CANCEL = PREFS + ".action.CANCEL";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes each new loader or expander visible there.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, never cleared, so once set every later LOAD in the same
     * service instance ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers of getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    public Audio73942_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio73942_PlaylistManager");
    }

    /**
     * The max age extra is 0 here, so loadPlaylist skips the age check; a LOAD intent without that
     * extra falls back to MAX_AGE_MILLISECS, 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73942_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the file age check
        return intent;
    }

    /**
     * Load a persisted playlist through a new PlaylistLoader. Returns the loaded Playlist if loading was
     * successful and the file is not older than maxAgeInMillis, else null. A loaded Playlist is also
     * passed to AudioService.
     *
     * @param filename
     * @param maxAgeInMillis
     * @return
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        // Kept in the field so CANCEL or onDestroy can mark this loader CANCELLED while it loads.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long loadStartTimestamp = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees the cancellation
                // afterwards and records CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Age is measured from when the load started, not from now; e.g. a file last
                    // modified at 1,000 ms with loading starting at 86,401,500 ms is 86,400,500 ms
                    // old, which exceeds the one-day default and gives STALE.
                    long millisSinceLoadAttempt = loadStartTimestamp - store.lastModifiedMillis;
                    // A maxAge of 0 or less disables both tests; otherwise a negative age, meaning
                    // a modification time later than the load start, is also STALE.
                    if (maxAgeInMillis > 0 && (millisSinceLoadAttempt < 0 || millisSinceLoadAttempt > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file yields a Playlist, and it goes to AudioService here,
                        // before onHandleIntent checks for cancellation.
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the status persisted by setStatus, so any Context can check it; UNKNOWN is
        // returned when nothing has been stored, and Enum.valueOf throws IllegalArgumentException
        // for a stored name that PlaylistStatus lacks.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        // The shared start of every broadcast and action name defined here.
        return PREFS + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Installs the playlist that EXPAND and SAVE act on without going through LOAD.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that has no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader to write it; it replaces the field, but
            // onStartCommand and onDestroy leave it alone while status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Every status change goes through here so the field and the persisted value that
        // readStatus returns stay the same.
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Sent only after save returned without an IOException, right after status became SAVED.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        // The key is PREF_STATUS at every call site shown; commit writes synchronously on the
        // calling worker thread.
        final SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; filename and id are
        // added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Like the two checks below, this reads the persisted status, so if the process dies
        // mid-step the stored LOADING, EXPANDING or SAVING stays and these keep returning true
        // until another setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        // Null until a LOAD succeeds or setLoadedPlaylist is called; after a successful EXPAND it
        // is the expanded playlist.
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any intent is handled, so every broadcast sent from
        // the worker thread finds this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
    Cancel any loading/expanding
     */
    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only if it is running or pending and no save is under
        // way; the expander is cancelled whenever it is running or pending.
        if (this.status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // returns true from here on.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent passes 0 to turn
                // the check off.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after the load: any of the three flags gives CANCELLED_LOADING even
                    // if a playlist was built, in which case AudioService already received it but
                    // loadedPlaylist is not updated.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Reached when loadPlaylist returned null.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so a receiver calling getLoadedPlaylist
                                // gets this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever loadedPlaylist holds; when it is null the request ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist fromPlaylist = loadedPlaylist;
                if (fromPlaylist != null) {
                    String playlistId = fromPlaylist.id;
                    // 0 is not a valid resource ID, so getStringArray below throws
                    // Resources.NotFoundException for any array the caller leaves out.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "" never equals null; with
                    // the save flag true, savePlaylist then reports ERROR_SAVING.
                    boolean shouldSaveAfterExpand = !"".equals(filename);
                    shouldSaveAfterExpand = shouldSaveAfterExpand && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Cancellation is checked before expansion begins and again after it, through
                    // the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else {
                        if (fromPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so CANCEL can call expander.cancel while
                                // expand is running.
                                expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // Copies the folder, owner, shuffle and repeat modes of the
                                    // loaded playlist so the expanded playlist keeps them.
                                    expander.folder = fromPlaylist.folder;
                                    expander.ownerClassName = fromPlaylist.ownerClassName;
                                    expander.shuffleMode = fromPlaylist.shuffleMode;
                                    expander.repeatMode = fromPlaylist.repeatMode;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins even over a built playlist: the result is dropped and
                    // loadedPlaylist stays unexpanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers and a later SAVE see the
                            // expanded form.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or ERROR.
                        if (shouldSaveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now; savePlaylist sets SAVING again and
                // turns a null playlist or a missing filename into ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect while a LOAD or EXPAND is
        // still working on the worker thread instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A save under way is not interrupted; the cancelled flag alone marks later LOAD and
            // EXPAND requests.
            if (status != PlaylistStatus.SAVING && store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which runs the same cancellation checks
            // again.
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
