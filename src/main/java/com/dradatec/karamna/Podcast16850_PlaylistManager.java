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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each status change is written to shared preferences so other components can poll
 * it through readStatus, and results go out as local broadcasts.
 */
public class Podcast16850_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which lacks the
     * Podcast16850 segment, so senders and receivers must use the matching constant.
     */
    private static final String PACKAGE_NAME = "com.dradatec.karamna.Podcast16850.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + '.';

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The prefix of the keys of the Intent extras
     */
    private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.";
    /**
     * The key used to identify the filename of data to be loaded or saved.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The key used for the maximum age of a loaded playlist, in millisecs.
     * See {@link #onHandleIntent(Intent) onHandleIntent} for further details.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The key used to identify the playlist id
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The key used to identify the track types resource id used for expanding the playlist
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * The key used to identify the files resource id used for expanding the playlist
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * The should_I_save_after_expanding? key
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The key used to send the current PlaylistManager status
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The shared preferences key for PlaylistManager settings
     */
    private static final String PREFERENCES_KEY = "com.dradatec.karamna.Podcast16850.PlaylistManager";
    /**
     * The shared preference key storing the current PlaylistManager state
     */
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * Will cancel the load / expansion action as soon as possible
     */
    private volatile boolean cancelled;
    /**
     * The low-level playlist loading code. Stored so it can be cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The low-level playlist expanding code. Stored so it can be cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The LocalBroadcastManager instance used to broadcast the results of this service
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current status of the PlaylistManager
     */
    private volatile PlaylistStatus status;

    /**
     * Static so the playlist outlives each service instance; it is shared with other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast16850_PlaylistManager() {
        super("Podcast16850_PlaylistManager");
        // This initial value is not persisted; readStatus only sees a status once setStatus has
        // run.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent that makes this service perform action {@link #ACTION_LOAD}
     * without a maximum age.
     *
     * @param context  The context in which the generated Intent will be used.
     * @param fileName The filename of the saved file.
     * @return The Intent that loads the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16850_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Calls the PlaylistLoader class, and handles errors
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null on cancel, failure, staleness, a missing file or an IO error. After a
        // cancelled or failed header read the status becomes ERROR_LOADING.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the header read so that reading time does not count toward the age.
                long now = System.currentTimeMillis();

                // Cause loader to populate basic fields (like created)
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with maxAge 86,400,000 (one day) and a file created 25 hours ago,
                // age is 90,000,000, so the playlist is STALE. A negative age means the timestamp
                // is later than now.
                long age = now - playlistLoader.lastModifiedMillis;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Created time-stamp is either weird (not contiguous with current time),
                    // or is too old.
                    // Either way, we have to assume the track information is no longer valid
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Only reached after a full read; stale or failed loads never get here.
                AudioService.onPlaylistLoaded(playlist);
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
     * A convenience function to get the current status as an enum (if set correctly)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
            String status = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * @return The prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // Must stay equal to ACTION_PREFIX, or callers will build broadcast names that are never
        // sent.
        return "com.dradatec.karamna.Podcast16850.PlaylistManager.";
    }

    /**
     * Sets the playlist shared with other classes
     *
     * @param playlist The playlist field that needs to be set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // With no playlist or an empty file name, nothing is written; the status becomes
        // ERROR_SAVING and an error is broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing. onDestroy skips cancelling it while the status
            // is SAVING, so a write in progress is left to finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFERENCES_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void putStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(name, newStatus.name());
                // commit is synchronous, so the new status is on disk before any broadcast that
                // follows it.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status at send time, so every caller sets the status first.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Used when an external class wants to check the current playlist
     *
     * @return the current Playlist if set, otherwise null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Used when other classes / services need to check whether a playlist is being expanded
     *
     * @return Whether the status is set correctly, and is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used when other classes / services need to check whether a particular playlist is in the
     * process of loading or expanding.
     *
     * @param context The Context in which the current status will be read
     * @return Whether the status is set correctly, and is expanding OR loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Used when other classes / services need to check whether a playlist is about to be exported
     *
     * @param context The Context in which the current status will be read
     * @return Whether the status is set correctly, and is expanding OR saving
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service may be destroyed while a job is still running on the worker thread, so
        // unfinished work is flagged to stop.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // By default, if playlist older than 1 day, need it to be re-calculated
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked after loading because loadPlaylist also returns null on cancel. Without this
            // check, a cancelled load would be reported as PLAYLIST_NOT_LOADED.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, fileName);
            } else {
                broadcastPlaylistNotLoaded(fileName);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Must read this information from the old object
            String playlistId = currentPlaylist.id;

            final int filesResId, titlesResId, descResId, trackTypesResId;

            Playlist playlist = null;

            // A missing extra gives id 0, and getStringArray throws Resources.NotFoundException
            // for an id that does not exist.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copy the settings of the current playlist
                        playlistExpander.source = currentPlaylist.source;
                        playlistExpander.sortOrder = currentPlaylist.sortOrder;
                        playlistExpander.format = currentPlaylist.format;
                        playlistExpander.options = currentPlaylist.options;

                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before success so that a playlist built before the cancel is
            // not reported or saved.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // At this point currentPlaylist is still the old playlist;
                // broadcastPlaylistExpanded replaces it on the next line.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                // Runs in the same job, so the status moves from EXPANDED to SAVING, then to SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
                return;
            } else {
                // Error and free again
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Persisted before the save so that isSavingOrExpanding reports true straight away.
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so listeners see the loaded playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING; it is
        // ERROR_LOADING when the header read failed.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        bcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, which is why cancel acts here
        // and the shared fields are volatile.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
