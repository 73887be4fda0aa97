/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. The result is kept in the static currentPlaylist: EXPAND and SAVE read it, and LOAD
 * and a successful EXPAND replace it. Each status change is stored both in the status field and in
 * private SharedPreferences, so the static readStatus helpers can answer without a reference to
 * the running service. Outcomes go out as local broadcasts. CANCEL is acted on in onStartCommand
 * on the main thread, because a cancel queued behind a running load or expand would otherwise be
 * handled only after that work had finished.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests
 */
public class Audio73595_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix; the extras below use the separate EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.dradatec.karamna.Audio73595.PlaylistManager.";
    /**
     * Preferences file whose only key written here is PREF_STATUS, set by setStatus and read back
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.dradatec.karamna.Audio73595.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions this service accepts: LOAD, SAVE and EXPAND do their work in onHandleIntent,
     * while CANCEL takes effect in onStartCommand.
     */
    public class Action {
        public static final String LOAD = PREFIX + "action.LOAD";
        public static final String SAVE = PREFIX + "action.SAVE";
        public static final String EXPAND = PREFIX + "action.EXPAND";
        public static final String CANCEL = PREFIX + "action.CANCEL";
    }

    /**
     * Local broadcasts sent when work finishes; ERROR always carries EXTRA_STATUS, plus the
     * filename or the playlist id when one is known.
     */
    public class Broadcast {
        public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = PREFIX + "broadcast.ERROR";
    }

    private static final String EXTRA = "com.dradatec.karamna.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work. Each load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Checked on the main thread so that a cancel leaves a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL; onHandleIntent checks it after a load and before an expand
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio73595_PlaylistManager() {
        super("Audio73595_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast call below has a manager;
        // broadcasts stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Action.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // A loader is cancelled by setting its state directly, unless the status says it
                // is saving.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Repeats the cancellation for work that is still running or pending, with the same
        // exemption for a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // LOADING is persisted first so that isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // With a null filename, the ERROR broadcast carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // If load was successful, fire off a local broadcast
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Only the id travels in the intent; receivers get the playlist object
                            // from getCurrentPlaylist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation is reported as PLAYLIST_NOT_LOADED
                        // rather than ERROR, and the status gives the reason.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE or NOT_FOUND, or ERROR_LOADING after an
                        // IOException or a failed load, or still LOADING when the loader is
                        // cancelled without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last LOAD or setCurrentPlaylist left.
                Playlist playlist = Audio73595_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // All four array ids must be supplied; an id of 0 makes
                    // Resources.getStringArray throw NotFoundException.
                    int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // still runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before expansion started skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand and onDestroy can cancel it midway. Folder, link,
                                // description and version are copied from the source playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(files_resId);
                                    String[] titles = resources.getStringArray(titles_resId);
                                    String[] descriptions = resources.getStringArray(descriptions_resId);
                                    String[] trackTypes = resources.getStringArray(trackTypes_resId);
                                    expander.folder = playlist.folder;
                                    expander.link = playlist.link;
                                    expander.description = playlist.description;
                                    expander.version = playlist.version;
                                    // The source playlist stays current until this result proves
                                    // non-null and uncancelled.
                                    newPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported before expanding
                    } else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled while it was expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is persisted before AudioService is notified and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, although
                        // currentPlaylist is swapped only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving sends its own PLAYLIST_SAVED or ERROR broadcast, after
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when expansion produced no playlist, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Action.SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio73595_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load finished without being cancelled or failing and the file passed
     * the age check. The status is set on every path except when the loader is cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new loader for each call, kept in the field so that a cancel can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now = 100,000,000 and lastModified = 10,000,000 give an age of
                    // 90,000,000, which exceeds the default 86,400,000, so the file is STALE. A
                    // negative age, meaning a timestamp in the future, is also stale whenever
                    // maxAge > 0.
                    long ageInMillis = now - loader.lastModifiedMillis;
                    // A maxAge of zero or less accepts a file of any age
                    if (maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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
     * Reports SAVED and PLAYLIST_SAVED only when save returns normally; a null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is already set before this loader becomes visible, so a concurrent CANCEL or
            // onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together; broadcastError reads the field, so
     * every caller sets the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            prevStatus = PlaylistStatus.valueOf(name);
        }
        return prevStatus;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus prevStatus = readStatus(contextWrapper);
        return prevStatus == PlaylistStatus.LOADING || prevStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus prevStatus = readStatus(contextWrapper);
        return prevStatus == PlaylistStatus.SAVING || prevStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the status is on disk before the calling step continues.
     */
    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners of a failure, with the current status
        final Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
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

    private void broadcastSaved(String filename) {
        // If save completed, fire off a local broadcast
        final Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * A max age of 0 disables the staleness check, so an existing file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Action.LOAD, null, context, Audio73595_PlaylistManager.class);
        intent.putExtra(Audio73595_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio73595_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
