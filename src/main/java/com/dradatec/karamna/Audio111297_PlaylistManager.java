package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of Playlists in an IntentService
 * (so that these operations can be performed in the background).
 * <p/>
 * Note: the playlist that is currently active is stored statically.
 */
public class Audio111297_PlaylistManager extends IntentService {

    /**
     * Any action that this intent service understands.
     */
    private static final String ACTION_LOAD =
            "com.dradatec.karamna.Audio111297.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dradatec.karamna.Audio111297.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dradatec.karamna.Audio111297.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dradatec.karamna.Audio111297.PlaylistManager.action.CANCEL";

    /**
     * Things which can be broadcast as a result of using this intent service.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.ERROR";

    /**
     * Extra information that we can put in intents arriving to this service.
     */
    private static final String EXTRA_FILENAME =
            "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra information that we can put in broadcasts emitted from this service.
     */
    private static final String EXTRA_STATUS =
            "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared preferences
     */
    private final static String PREFERENCE_PREFIX = "com.dradatec.karamna.Audio111297.PlaylistManager";

    /**
     * Status of this service.  Defaults to UNKNOWN until an operation is started.
     * Every change is also written to the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Helper to send intent broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Reference to the plylist loaded by the PlaylistManager.
     */
    private static Playlist currentPlaylist;

    /**
     * Reference to loader used to load or save the current playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Reference to builder used to expand the current playlist.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set once a cancel request has arrived.
     */
    private volatile boolean cancelled;

    /**
     * Static method to create an intent for loading a new Playlist
     *
     * @param context  Context to use for building the intent
     * @param filename Filename of the Playlist to load
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio111297_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Helper method for loading the playlist
     *
     * @return Playlist the newly-loaded playlist, or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in read() does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, this method returns null and leaves the status at
                // whatever the caller set (LOADING); onHandleIntent then reports the cancel. If it
                // failed without throwing, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ts = loader.lastModifiedMillis;
                    // For example, with maxAge 86400000 and a file stamped 90000000 ms before now,
                    // elapsed is larger than maxAge, so the file is STALE. A timestamp in the
                    // future gives a negative elapsed and is also treated as stale.
                    long elapsed = now - ts;
                    // If maxAge is set to > 0, compare the age of the loaded
                    // file timestamp with the local timestamp.  Assume
                    // that the file is stale if the difference between
                    // the timestamps is greater than the value of maxAge
                    // allowed.
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        // A stale file yields null with status STALE, so the caller broadcasts
                        // NOT_LOADED carrying that status.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // File loaded OK, now turn the loader into an actual
                    // playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static method to read the current PlaylistManager status.
     *
     * @param context - Context to use for SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_PREFIX,
                Context.MODE_PRIVATE);
        if (sp != null) {
            // A missing key gives UNKNOWN. Reading from the stored preference lets static callers
            // check the status without a service instance.
            if (sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() {
        // The trailing dot is added here only. The preferences file itself is opened by the bare
        // prefix.
        return PREFERENCE_PREFIX + ".";
    }

    /**
     * Update the current playlist manually.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Set the new status and write it to the shared preferences.
     *
     * @param newStatus status enum to write.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field must be updated before any broadcast, because broadcastError and the
        // NOT_LOADED intent send status.name().
        this.status = newStatus;

        // Save the new status to shared prefs.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Write a status message to shared Preferences
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // set preference
        SharedPreferences sp = getSharedPreferences(PREFERENCE_PREFIX,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus() on another thread sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast playlist load success.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the local static playlist variable, so that it is
        // available to anyone wanting it.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
    }

    /**
     * Broadcast playlist expansion success.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the local static playlist variable, so that it is
        // available to anyone wanting it.
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

    /**
     * Broadcast playlist save success.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Broadcast a playlist loading, expanding or saving error.
     * Need to provide some information to help the caller figure
     * out which playlist failed, and why.
     * File name and playlist id are only added when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the only reason given to receivers, so callers set the status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Save the playlist to the specified filename.
     *
     * @param theFileName Filename to save the current playlists to
     */
    private void savePlaylist(Playlist playlistToSave, String theFileName) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING. The file
        // name is passed on as is, so it may be null in the broadcast.
        if ((playlistToSave == null) || (theFileName == null) || ("".equals(theFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFileName, null);
            return;
        }

        // Set the status to SAVING while the playlist file
        // is being saved.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from an earlier load. A cancel from onStartCommand
        // therefore targets the writer.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, theFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(theFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(theFileName, null);
            }
        }
    }

    /**
     * Helper to return true if the stored status says that the
     * playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean busy = false;
        // These helpers read the persisted status, not the instance field, so they work from
        // static code.
        PlaylistStatus storedStatus = readStatus(context);
        busy = (storedStatus == PlaylistStatus.EXPANDING);
        return busy;
    }

    /**
     * Helper to return true if the playlist manager is busy loading
     * or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus storedStatus = readStatus(context);
        busy = (storedStatus == PlaylistStatus.LOADING)
                || (storedStatus == PlaylistStatus.EXPANDING);
        return busy;
    }

    /**
     * Helper to return true if the playlist manager is busy saving
     * or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus storedStatus = readStatus(context);
        busy = (storedStatus == PlaylistStatus.SAVING)
                || (storedStatus == PlaylistStatus.EXPANDING);
        return busy;
    }

    public Audio111297_PlaylistManager() {
        // The name is handed to IntentService, which runs onHandleIntent on a single worker
        // thread, one intent at a time.
        super("Audio111297_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if it is still running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending() || (loader.isRunning()))) {
                    // Cancel loader if it's still running.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel builder if it's still running.
        if (builder != null) {
            // The builder is cancelled regardless of status, whether pending or running.
            if ((builder.isPending() || (builder.isRunning()))) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the extra is absent. createLoadIntent
                // always sends 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loaded = null;
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                if ((filename != null) && (!"".equals(filename))) {
                    loaded = loadPlaylist(filename, maxAge);
                    // A cancel arrives through onStartCommand on the main thread while the load
                    // runs here, so it is checked only after loadPlaylist returns.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            broadcastPlaylistLoaded(loaded, filename);
                        } else {
                            // NOT_LOADED covers STALE, NOT_FOUND and ERROR_LOADING. The status
                            // extra tells them apart.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static reference is copied once, so a concurrent setCurrentPlaylist cannot
                // change the playlist in the middle of an expand.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check. If saving is requested,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveResult = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String playlistFilename = null;
                        String playlistIdentifier = playlist.id;
                        broadcastError(playlistFilename, playlistIdentifier);
                        return;
                    } else { // Do the expand
                        if ((playlist != null) && (this.getResources() != null)) {
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] filesArray = getResources().getStringArray(filesResId);
                                String[] titlesArray = getResources().getStringArray(titlesResId);
                                String[] descriptionsArray = getResources().getStringArray(descriptionsResId);
                                String[] trackTypesArray = getResources().getStringArray(trackTypesResId);
                                // Copy the playlist's attributes, then add the tracks
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                result = builder.expand(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    // This is checked after build(), because a cancel from onStartCommand may
                    // arrive while the tracks are being added.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String playlistFilename = null;
                        String playlistIdentifier = playlistId;
                        broadcastError(playlistFilename, playlistIdentifier);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell the AudioService that the playlist has been expanded.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                broadcastPlaylistExpanded(result);
                            }
                            // Save playlist if necessary.
                            if (saveResult) {
                                // Saving follows the EXPANDED broadcast, so the status then moves
                                // on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            String playlistFilename = null;
                            String playlistIdentifier = playlistId;
                            broadcastError(playlistFilename, playlistIdentifier);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    String playlistFilename = null;
                    String playlistIdentifier = null;
                    broadcastError(playlistFilename, playlistIdentifier);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the static current playlist holds: the last one loaded,
                // expanded or set manually.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach a load or expand that is busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any loader or builder that is
                // still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
