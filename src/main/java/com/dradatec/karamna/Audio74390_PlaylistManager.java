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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio74390_PlaylistManager extends IntentService {

    /** The {@link Playlist} object for the last playlist loaded by this service.
     * This is static so it can outlive the instance of the service that loaded the playlist.
     */
    private static Playlist lastPlaylist = null;

    /** The status of the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The object used to load the playlist. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** The object used to expand the playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The object used to send local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /** true if the operation was cancelled */
    private volatile boolean cancelled;

    // Action constants

    private static final String ACTION_LOAD =
            "com.dradatec.karamna.Audio74390.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dradatec.karamna.Audio74390.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dradatec.karamna.Audio74390.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dradatec.karamna.Audio74390.PlaylistManager.action.CANCEL";

    // Broadcast constants

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.ERROR";

    // Extra constants

    private static final String EXTRA_STATUS =
            "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // shared prefs constants
    
    private static final String SHARED_PREFS_NAME = "com.dradatec.karamna.Audio74390.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio74390_PlaylistManager() {
        super("Audio74390_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     * The maximum age is 0, so the playlist is loaded however old it is.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action is matched again in onHandleIntent; the data URI is left null.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. An intent without this extra gets the one-day
        // default from onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the load was cancelled,
     * failed or the playlist is older than maxAge; the reason is kept in the status.
     * A maxAge of 0 or less disables the age check.
     * @param filename
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        // The loader lives in a field so a CANCEL handled on the main thread in onStartCommand can
        // mark it cancelled while this worker thread is reading.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the header is read, so time spent reading does not
                // count toward the file's age.
                final long thenMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled())) {
                    // With maxAge 86400000, a header written 90000000 ms before the read is older
                    // than maxAge and gives STALE. A header dated 1000 ms ahead gives -1000 and is
                    // stale too.
                    if (!(playlistLoader.hasFailed())) {
                        // calculate the age of the file in milliseconds.
                        long ageOfFile = (thenMillisecs - playlistLoader.lastModifiedMillis);
                        // A time stamp in the future also counts as stale.
                        if ((maxAge > 0L) && ((ageOfFile < 0L) || (ageOfFile > maxAge))) {
                            // the playlist is stale
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // We loaded the playlist and it is not stale
                            newPlaylist = playlistLoader.getPlaylist(this);
                            // FRESH is set only after getPlaylist returns. If it throws
                            // IOException, the status becomes ERROR_LOADING and null is returned.
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before lastPlaylist is updated
                            // and before the LOADED broadcast goes out.
                            AudioService.onPlaylistLoaded(newPlaylist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Gets the status of the playlist manager. The status is stored in shared preferences
     * so it can be retrieved even if the service is not running.
     * @param context
     * @return the status of the playlist manager or PlaylistStatus.UNKNOWN
     * if the status is not stored in shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                (SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            // A stored name is parsed only when present; with no entry the result stays UNKNOWN.
            // The value is whatever setStatus last committed from any instance of this service.
            if (prefs.contains(PREF_STATUS)) {
                String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * This matches the start of the action and broadcast names and the preference file name. The
     * extra keys use a shorter prefix and do not match it.
     */
    public static String getPrefix() {
        return "com.dradatec.karamna.Audio74390.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isLoadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return isSavingOrExpanding;
    }

    static Playlist getLastPlaylist() {
        return Audio74390_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        Audio74390_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * This runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect at once
     * instead of waiting behind the request being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never cleared, so every request this instance still handles
                // afterwards reports cancelled.
                cancelled = true;
                if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels a running expander. The request
                // on the worker thread then ends through its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onCreate() {
        super.onCreate();
        // The LocalBroadcastManager is used to send messages back to the
        // main activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Note: do not cancel if saving a playlist.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null)) {
            // The loader is marked cancelled only while it is pending, reading or writing.
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // A finished expander is left alone.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true for the whole
                // request, including a failed filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // When the filename is null, the error broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A cancel that lands after the
                    // playlist was read still reports CANCELLED_LOADING and leaves lastPlaylist
                    // unchanged.
                    if (cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // handle cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // send "PLAYLIST_NOT_LOADED" message
                        // The message specifies the name of the file
                        // we attempted to load. The reason we could not load the playlist
                        // can be found in the status field.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // send "PLAYLIST_LOADED" broadcast
                        // The playlist id is passed so the caller's onReceive method
                        // can check which playlist was loaded.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so a receiver calling
                            // getLastPlaylist sees the new playlist.
                            Audio74390_PlaylistManager.setLastPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion on one playlist even if lastPlaylist is
                // replaced meanwhile.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    // The id is taken before expanding so every error broadcast below names the
                    // playlist that was being expanded.
                    final String playlistId = currentPlaylist.id;
                    Playlist newPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expanding. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // This catches a cancel that arrived before this intent was handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each request and kept in the field so
                            // onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields come from the current playlist; only the track
                                // list comes from the resource arrays.
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.source = currentPlaylist.source;
                                newPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expansion never
                    // becomes lastPlaylist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify audio service that playlist is expanded
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Send broadcast PLAYLIST_EXPANDED
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so receivers read the
                            // expanded playlist by this id.
                            Audio74390_PlaylistManager.setLastPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast. The status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and receivers get a second broadcast
                        // for the save.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed before savePlaylist runs, so onDestroy leaves the loader
                // alone even if the save is then rejected.
                setStatus(PlaylistStatus.SAVING);
                // The static lastPlaylist may have been loaded or expanded by an earlier instance
                // of this service.
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // writing anything.
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // The new loader replaces the field, so a CANCEL during the write reaches this
                // loader rather than the one used for loading.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                // The return skips the error handling below.
                return;
            } catch (IOException e) {
                // fall through to here and send error broadcast.
                e.printStackTrace();
            }
        }
        // Handle error saving or playlist wasn't available.
        // Remember we are not in the main thread. Send back an error
        // broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Sends the PLAYLIST_SAVED local broadcast.
     * @param filename
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        // send a local broadcast PLAYLIST_SAVED passing the filename back to
        // the activity's BroadcastReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application.
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field feeds the broadcasts and onDestroy. The stored copy feeds readStatus and outlives
     * this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and why. The filename is set only
        // for load and save errors, and the playlist id only for expand errors.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
