/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and in SharedPreferences, so static readers such as readStatus and isExpanding can check
 * progress from other components. A successful load or expansion becomes the static
 * currentPlaylist, which the expand and save actions then read. Each outcome is announced through
 * LocalBroadcastManager. A cancel intent is caught in onStartCommand, which marks the active
 * loader and expander cancelled so the worker drops its result at its next check.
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

public class Audio74378_PlaylistManager extends IntentService {

    /**
     * Shared by all instances of the service. It is replaced only by a successful load or
     * expansion, or by setCurrentPlaylist, so a failed request leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set, it is never cleared for this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus. Broadcasts read it for EXTRA_STATUS,
     * and the cancel paths check it for SAVING so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or expander currently in use so the main-thread cancel paths can reach it;
     * storage is used for saves as well as loads.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Audio74378_PlaylistManager() {
        super("Audio74378_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check applies
     * only when the limit is positive; the one-day default is used only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Returns null if the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * On cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // read it from the storage
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return playlist;
        }
        try {
            // The clock is read before loading, so the age is measured from the start of the
            // request.
            long currentTime = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled()) {
                // nothing to return
            } else if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Example with the one-day limit of 86,400,000 ms: a file last modified 25 hours
                // ago has an age of 90,000,000 ms and is STALE. A modification time in the future
                // gives a negative age and is also STALE.
                long age = currentTime - storage.lastModifiedMillis;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    // exceeded max age; don't use it
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = storage.getPlaylist(this);

                // done
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent caches it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlistToCache) { currentPlaylist = playlistToCache; }
    /**
     * Reads the status last persisted by saveStatus, or UNKNOWN when nothing has been stored; the
     * stored value outlives the instance that wrote it. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATE_KEY))) {
            String value = prefs.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the persisted status once, so the answer reflects the last setStatus call made by any
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every status change goes through here so the field and the preference stay in step.
     * broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATE_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as this
                // returns.
                edit.commit();
            }
        }
    }

    public static String getKeyPrefix() {
        return SHARED_PREFS_KEY_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so shutting down does not mark a save in progress
        // as cancelled; the expander is cancelled whenever it is still running or pending.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so readers see the request as
            // started even when it fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            boolean success = false;
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If we are closing, also don't continue the caller's request
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // When the playlist is null, the NOT_LOADED broadcast carries the reason: STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (playlist != null) {
                success = (playlist != null);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            if (success) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // On the load path the cache changes only here, after every failure and cancel
                // check.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the cached playlist, so a successful load or expansion must come
            // first; with nothing cached, the request ends with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistName = playlist.id;
            // All four extras must name string-array resources. A missing extra defaults to 0,
            // which is not a valid resource ID for getStringArray.
            int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the extra is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            // If we are closing, also don't continue the caller's request
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
            } else {
                Resources resources = getResources();
                if (resources == null) {
                } else {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander == null) {
                    } else {
                        String[] files = resources.getStringArray(filesArrayResId);
                        String[] titles = resources.getStringArray(titlesArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                        // The expander is built from only the id and title, so the remaining
                        // metadata is copied across to carry it into the expanded playlist.
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;

                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander may be cancelled from the main thread while expand runs; the result is
            // then dropped and currentPlaylist keeps the unexpanded playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistName);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This passes the expanded playlist, and it runs before currentPlaylist is
                // replaced with it.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast and moves the status on through
                // SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is cached; if none is cached, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename are all rejected the same way:
        // ERROR_SAVING, plus an error broadcast that carries the filename when it is not null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is created, so a cancel that arrives during the write
        // leaves this loader unmarked.
        setStatus(PlaylistStatus.SAVING);
        // save to storage but don't update in-memory playlist
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status field as EXTRA_STATUS, and adds the filename and playlist id only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistName != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, possibly while onHandleIntent is busy on the worker thread, so
        // it only sets flags that the worker checks after loading or expanding. The intent still
        // goes to super, which queues it, and onHandleIntent does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 fits in an int, so the int product does not overflow before
     * it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 1 day
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio74378.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio74378.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio74378.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio74378.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are also the keys that receivers read
     * from the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS_KEY_PREFIX = "com.dradatec.karamna.Audio74378.PlaylistManager";
    private static final String STATE_KEY = "STATUS";
}
