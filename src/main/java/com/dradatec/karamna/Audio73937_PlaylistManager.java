/*
 * Runs playlist loads, expansions and saves one request at a time on the IntentService worker
 * thread. Each outcome is reported two ways: as a status saved in private SharedPreferences and as
 * a local broadcast. LOAD reads a file through a PlaylistLoader, with an optional age check.
 * EXPAND builds a new playlist from the static currentPlaylist and four string-array resources,
 * and can then save it. SAVE writes currentPlaylist to a file. A successful load or expansion
 * replaces currentPlaylist, which package code also reads and sets. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker is busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73937_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by package code through getCurrentPlaylist and
     * setCurrentPlaylist; null until a load succeeds or it is set, and EXPAND and SAVE both use it
     * as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or change the
     * loader's state while the worker uses it; it holds the loader most recently created for a
     * load or a save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set, read by the error broadcasts and by the cancel paths
     * to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and checked by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio73937_PlaylistManager() {
        super("Audio73937_PlaylistManager");
    }

    /* package */
    static Intent createLoadIntent(Context context, String filename) {
        // Requests from this helper carry a max age of 0, which turns off the staleness check in
        // loadPlaylist; the default in onHandleIntent applies only when the extra is absent.
        Intent intent = new Intent("com.dradatec.karamna.Audio73937.PlaylistManager.action.LOAD",
                null,
                context,
                Audio73937_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age check. It
     * returns null otherwise, after setting ERROR_LOADING, STALE or NOT_FOUND; a cancelled load
     * returns null with the status left for the caller to set. On success it also notifies
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistStore == null) {
            return null;
        }

        try {
            // Age is measured from the time of the request, so time spent loading is not added to
            // it.
            long requestTime = System.currentTimeMillis();

            playlistStore.load(this, filename);
            // No status is set here, because onHandleIntent checks isCancelled on the loader and
            // records CANCELLED_LOADING itself.
            if (playlistStore.isCancelled()) {
                return null;
            }
            if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = requestTime - playlistStore.lastModifiedMillis;
            // a non-positive maxAge disables the staleness check
            if (maxAge > 0) {
                // For example, with requestTime 10000 and lastModifiedMillis 4000 the age is 6000,
                // so a maxAge of 5000 gives STALE. A modification time later than the request
                // gives a negative age, which is also treated as stale.
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded (playlist);
        } catch (FileNotFoundException nf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /* package */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the status written by saveStatus and returns UNKNOWN when none has been stored;
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        SharedPreferences sharedPreferences = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        sharedPreferences = context.getSharedPreferences("com.dradatec.karamna.Audio73937.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the action verb prefix for service requests and messages.
     *
     * @return the prefix of this service's actions, ending with a dot.
     */
    public static String getActionPrefix() {

        // Action strings here are this prefix plus "action.X" or "broadcast.X"; the extra keys use
        // a different prefix without "Audio73937".
        return "com.dradatec.karamna.Audio73937.PlaylistManager.";
    }

    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader and writes it. Status stays
     * SAVING while writing, so CANCEL and onDestroy leave this loader untouched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step: broadcasts and cancel checks read the field,
     * while other components read the preferences through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();

        message.setAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(message);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor sharedPreferencesEditor = null;

        sharedPreferences = getSharedPreferences("com.dradatec.karamna.Audio73937.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferencesEditor = sharedPreferences.edit();
        if (sharedPreferencesEditor == null) {
            return;
        }
        sharedPreferencesEditor.putString(key, status.name());
        // commit writes synchronously, so the new status is visible to readStatus once setStatus
        // returns.
        sharedPreferencesEditor.commit();
    }

    private void broadcastError(String filename, String id) {
        // Receivers tell errors apart by the STATUS extra, which holds the current status name;
        // filename and id are added only when non-null.
        Intent message = new Intent();

        message.setAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(message);
    }

    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */
    static boolean isExpanding(ContextWrapper wrapper) {
        // These helpers read the persisted status rather than the field, so callers can use them
        // without a service instance.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING. The expander is cancelled whether
        // it is running or pending.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled on the worker thread, one at a time, and dispatched by its action
        // string.
        String action = null;

        if (intent != null) {
            action = intent.getAction();
            if ("com.dradatec.karamna.Audio73937.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted at once, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked whether or not a playlist came back; a cancelled run
                // sends an ERROR broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent message = new Intent();

                        message.setAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                        message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(message);
                    }
                } else {
                    Intent message = new Intent();

                    message.setAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING.
                    message.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
                    message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(message);
                }
            } else if ("com.dradatec.karamna.Audio73937.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                // The current playlist acts as the index: its id, title, folder, source, prefix
                // and suffix carry over to the expander.
                Playlist index = currentPlaylist;

                setStatus(PlaylistStatus.EXPANDING);
                if (index == null) {
                    // no playlist has been loaded yet
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);
                    return;
                }
                String id = index.id;
                // Each of these extras holds a string-array resource id, later read through
                // getStringArray, and defaults to 0 when absent.
                int files = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int types = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                // An empty filename or a missing flag gives false. A null filename passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean doSave = !"".equals(filename) &&
                        intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that arrived before this point stops the request before any expansion
                // starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, index.id);
                    return;
                } else if (index != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // create an expander
                        expander = new Playlist.PlaylistExpander(index.id, index.title);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(files);
                            String[] trackTitles = res.getStringArray(titles);
                            String[] descrs = res.getStringArray(descriptions);
                            String[] trackTypes = res.getStringArray(types);

                            expander.folder = index.folder;
                            expander.source = index.source;
                            expander.prefix = index.prefix;
                            expander.suffix = index.suffix;
                            playlist = expander.expand(trackFiles, trackTitles, descrs,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any playlist that was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded (playlist);

                    if (playlist != null) {
                        Intent message = new Intent();

                        message.setAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(message);
                    }
                    if (doSave) {
                        // Saving runs after the PLAYLIST_EXPANDED broadcast and moves the status
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.dradatec.karamna.Audio73937.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradatec.karamna.Audio73937.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, so a cancel reaches a running
        // loader or expander. The intent still goes to super and reaches onHandleIntent, where
        // CANCEL does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73937.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // As in onDestroy, a loader is not marked cancelled while the status is SAVING.
                if (status != PlaylistStatus.SAVING && playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
