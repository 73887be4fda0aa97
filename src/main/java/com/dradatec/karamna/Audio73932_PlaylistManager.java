/*
 * Handles playlist work as queued intents on one background worker: it loads a saved playlist
 * file, expands the current playlist into tracks from string-array resources, and saves the
 * current playlist to a file. Each action sets a status that is kept both in a field and in
 * private shared preferences, so the static helpers can report it from any context. Each action
 * ends with a local broadcast. Loaded and expanded playlists become the static current playlist,
 * which the expand and save actions read, so a load or setCurrentPlaylist must come first. Cancel
 * intents act at once in onStartCommand.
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

public class Audio73932_PlaylistManager extends IntentService {


    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with the same
     * app-local manager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance; set by the loaded and expanded broadcasts or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set only by a cancel intent; load and expand check it after their work and then report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; broadcasts send its name, and the cancel paths skip the
     * loader while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio73932_PlaylistManager() {
        super("Audio73932_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio73932_PlaylistManager.ACTION_LOAD_PLAYLIST,
                null, context, Audio73932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
		EXPAND means to generate the list of tracks from the lookup tables (string arrays) in resources.
		FILENAME is the name of the file where the playlist is to be saved (after expansion).
		FILES_RES_ID points at a string array representing the list of files forming the playlist.
		TITLES_RES_ID points at a string array. Each name in the names array will be mapped to
		the same position in the playlist "files" array.
		DESCRIPTIONS_RES_ID points at a string array. Each name in this array will be mapped to
		the same position in the playlist "files" array.
		TRACK_TYPES_RES_ID points at a string array with the type of each track.
		MAX_AGE_MILLISECS is the maximum age of a playlist file.
		SAVE_AFTER_EXPANDING = true if the playlist is to be saved after expanded, false otherwise.
     */

    // Name of the shared preferences and prefix of actions and broadcasts.
    static final String NAME = "com.dradatec.karamna.Audio73932.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Actions.
    public static final String ACTION_LOAD_PLAYLIST = NAME + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = NAME + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = NAME + ".action.SAVE";
    public static final String ACTION_CANCEL_LOADING_PLAYLIST = NAME + ".action.CANCEL";

    static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast events.
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Like BROADCAST_ERROR above, each name is NAME plus ".broadcast." and an event; getPrefix
     * works in these static initializers because NAME is a compile-time constant.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Keeps the field and the persisted copy in step; broadcasts sent afterwards report this
     * status.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPrefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so a readStatus made after updateStatus returns
                // sees the new value; every caller runs on the worker thread, where blocking is
                // acceptable.
                ed.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(sharedPrefs.getString(
                KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time in arrival order, so a load, an expand and a
     * save sent together run in that sequence.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once; the error broadcast then has no
                // filename extra if it was null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any cancellation outranks the result; the expander field may still hold the one
                // from an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The not-loaded broadcast carries the status that loadPlaylist left, such as
                    // STALE or NOT_FOUND, so receivers can tell why.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the static playlist taken when this intent runs; without
                // one, the error broadcast has neither a filename nor an id.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist playlist;
                if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String sourcePlaylist = playlistToExpand.id;

                // A missing resource id extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion ends the action here, with the source
                // playlist id in the error broadcast.
                if (cancelled) {
                    playlist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand == null) {
                    playlist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.folder = playlistToExpand.folder;
                            currentExpander.author = playlistToExpand.author;
                            currentExpander.description = playlistToExpand.description;
                            currentExpander.category = playlistToExpand.category;
                            playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel issued while expand ran marks the expander; the built playlist is then
                // discarded and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist);
                    return;
                }

                // Status becomes EXPANDED and AudioService is told before the broadcast makes this
                // playlist current; the optional save comes last, so the final status is SAVED or
                // ERROR_SAVING.
                if (playlist != null) {

                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);

                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylist);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a load, so it goes straight to the queue.
        final String action = intent == null ? ACTION_LOAD_PLAYLIST : intent.getAction();
        if (action != null && ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Cancel intents are queued too; onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers tell failure kinds apart by the status extra; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Shared by the save action and by save-after-expand; null or empty input or an IOException
     * ends in ERROR_SAVING, anything else in SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            // Error.
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the field; a cancel or onDestroy leaves it alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Setting currentPlaylist here is what lets a later expand or save action find the loaded
     * playlist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the expanded playlist current, so a later save action writes the expanded tracks.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    public static String getPrefix() { return NAME + "."; }

    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns the playlist, or null with the reason left in status; currentPlaylist is set later
     * by the caller's loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            PlaylistStatus errorStatus = null;

            try {

                // Taken before reading, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A loader cancel sets no new status here, so status stays LOADING. A loader error
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // A max age of zero or less skips this check. Example: with a max age of
                    // 86400000, a file modified 90000000 ms before now has an age of 90000000,
                    // which is over the limit, so it is STALE; a modification time after now gives
                    // a negative age, which is also STALE.
                    if (maxAgeMillis > 0) {
                        long ageMillis = now - loader.lastModifiedMillis;
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // Only a fresh, successful load gets here; status becomes FRESH before
                    // AudioService is told.
                    playlist = loader.getPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return playlist;
    }
}
