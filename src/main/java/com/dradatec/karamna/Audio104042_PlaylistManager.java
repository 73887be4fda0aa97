/*
 * Runs playlist work on an IntentService worker thread. A LOAD request reads a playlist file and
 * may reject it as too old, an EXPAND request builds a full playlist from four string-array
 * resources over the shared stub, and a SAVE request writes the shared playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, which
 * the static query helpers read. EXPAND and SAVE use whatever playlist sits in the static shared
 * slot, for example one left there by a LOAD. A CANCEL request is handled on the main thread in
 * onStartCommand.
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

public class Audio104042_PlaylistManager extends IntentService {
    public Audio104042_PlaylistManager() {
        super("Audio104042_PlaylistManager");
    }

    // Intent parameters
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    /**
     * Extra keys are shared by request intents and outgoing broadcasts; EXTRA_FILENAME names the
     * file in a LOAD or SAVE request and is echoed back in the loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return
            new Intent(ACTION_LOAD, null, context, Audio104042_PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * An EXPAND intent must carry all four string-array resource ids, because a missing one reads
     * as 0; the filename and save flag are optional and only matter together.
     */
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * CANCEL does no work in onHandleIntent. The PLAYLIST_* and ERROR actions below are outgoing
     * local broadcasts, not requests.
     */
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";

    // Set while running
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander fields are written on the worker thread and read on the main thread
     * by onStartCommand and onDestroy to cancel work, hence volatile; each request replaces them
     * with new objects.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised on the main thread when a CANCEL arrives; the worker checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Persisting the status lets readStatus and the is* helpers answer from any component, even
     * when no service instance exists.
     */
    private static final String PREFS_NAME = "com.dradatec.karamna.Audio104042.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf turns the stored name back
     * into the enum, so the stored string must match a current PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio104042_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio104042_PlaylistManager.PREF_STATUS)) {
                String sName = prefs.getString(Audio104042_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                storedStatus = PlaylistStatus.valueOf(sName);
            }
        }
        return storedStatus;
    }

    public static String getActionPrefix() {
        return "com.dradatec.karamna.Audio104042.PlaylistManager.";
    }

    /**
     * Each of these helpers re-reads the persisted status; during an EXPAND, all three return
     * true.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * In-memory copy of the last setStatus value; broadcasts put its name in EXTRA_STATUS, and
     * onDestroy and onStartCommand read it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A successful LOAD or EXPAND replaces this slot, EXPAND builds from it as the stub, and SAVE
     * writes it out.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file opened, was not cancelled and passed the age check;
     * every other path returns null and leaves the reason in status (STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING after a cancel).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the status at LOADING and returns null. A failed open
                // sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMs = now - loader.lastModifiedMillis;

                    // A maxAge of 0 or less skips the check; otherwise a file dated in the future
                    // (negative age) or older than maxAge is stale. Example: with maxAge 86400000
                    // and a file modified two days earlier, ageMs is 172800000, so the status
                    // becomes STALE and null is returned.
                    if (maxAge > 0 && (ageMs < 0 || ageMs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it in the shared slot and broadcasts it.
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
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast; otherwise the
     * status goes from SAVING to SAVED or ERROR_SAVING, and only a successful write sends the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // save file
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field makes the save visible to onDestroy and onStartCommand,
            // which leave it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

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

    /**
     * The field is set first and the preference second, so a broadcast sent right afterwards
     * carries the same value the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Each broadcast goes through LocalBroadcastManager, so only receivers in this app process get
     * it; each carries CATEGORY_DEFAULT.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        // Broadcast status
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status name to tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast saved filename
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast status
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null extras are left out, so a receiver must cope with either one missing: an EXPAND
        // failure carries at most the playlist id, and a LOAD or SAVE failure carries only the
        // filename.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast method dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; a pending or running load is marked cancelled by
        // setting its state directly, and a pending or running expansion is cancelled through its
        // own method.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // runs on worker thread
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent always puts 0.
                final long rawMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load file
                    Playlist playlist = loadPlaylist(filename, rawMaxAge);

                    // The run counts as cancelled if the CANCEL flag is set or if either the
                    // loader or a leftover expander reports cancellation; the result is then
                    // dropped and CANCELLED_LOADING is broadcast as an error, even if a playlist
                    // was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            sharedPlaylist = playlist;
                            broadcastPlaylistLoaded(filename, playlist.id);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // runs on worker thread
                setStatus(PlaylistStatus.EXPANDING);

                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;

                // Without a stub in the shared slot, EXPAND fails with ERROR_EXPANDING and an
                // error broadcast that has no extras.
                final Playlist playlistStub = getSharedPlaylist();
                if (playlistStub == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String stubId = playlistStub.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string blocks saving; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Build the full playlist from the resource arrays
                    Playlist playlist = null;
                    // A cancel seen before expansion stops here, before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistStub.id);
                        return;
                    } else if (playlistStub != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.title);
                            if (expander != null) {
                                // The four arrays go to the expander along with the stub's title,
                                // author, description and date, and build() produces the full
                                // playlist.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] desriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlistStub.title;
                                expander.author = playlistStub.author;
                                expander.description = playlistStub.description;
                                expander.date = playlistStub.date;

                                playlist = expander.expand(files, titles, desriptions, trackTypes).build();
                            }
                        }
                    }

                    // This check runs after build, so a cancel that arrives during expansion
                    // discards the result; the error carries the stub's id.
                    if (expander != null && expander.isCancelled()) { // Check for cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the stub.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            sharedPlaylist = playlist;
                            broadcastPlaylistExpanded(playlist.id);
                        }

                        // The expanded playlist is passed to the save directly rather than re-read
                        // from the shared slot.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename); // `Error` Status will get handled inside `save` method
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stubId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) { // runs on worker thread
                // SAVING is set before validation, so an invalid request shows SAVING and then
                // ERROR_SAVING; the saved playlist is whatever the shared slot holds at this
                // point.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in `onStartCommand`
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        // This runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // As in onDestroy, a save in progress is not interrupted.
            if (status != PlaylistStatus.SAVING && loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            // runs synchronously on `main` thread
            stopSelf();
        }

        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }
}
