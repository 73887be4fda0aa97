/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status goes into a volatile field and a private shared-preferences file, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * Results go out as local broadcasts that carry the file name, the playlist id or the status name.
 * The loaded or expanded playlist is held in a static field that expand and save read, so both
 * need an earlier load or a setCurrentPlaylist call. A cancel request takes effect in
 * onStartCommand on the main thread.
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
public class Audio73633_PlaylistManager extends IntentService {
    /**
     * Action strings pick the branch taken in onHandleIntent; the BROADCAST values below are the
     * actions of the local broadcasts sent back.
     */
    static final String ACTION_LOAD = "com.dradatec.karamna.Audio73633.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73633.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dradatec.karamna.Audio73633.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73633.PlaylistManager.action.CANCEL";
    static final String BROADCAST = "com.dradatec.karamna.Audio73633.PlaylistManager.broadcast";
    /**
     * Each result action is the BROADCAST prefix plus a suffix, so receivers filter on the exact
     * combined string.
     */
    static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";

    /**
     * These keys serve both incoming requests and outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if a load intent
     * omits this extra, onHandleIntent uses 86400000 ms, which is one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored under PREF_STATUS in this file, so the static readers can see it from
     * other components without a service instance.
     */
    static final String PREFS_FILE_NAME = "com.dradatec.karamna.Audio73633.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared by successive intents and by
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, which use them to cancel running work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this, and nothing here clears it; stopSelf follows, so it lasts
     * for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio73633_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio73633_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero makes loadPlaylist accept the file whatever its age, unlike the one-day default
        // that applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed read
     * sets ERROR_LOADING; a cancelled read sets no status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading so that onStartCommand or onDestroy can mark it
        // cancelled mid-read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // diff is the file's age when the load began. Example: start 10000,
                    // lastModified 4000 gives diff 6000; with a max of 5000 that is STALE and null
                    // is returned. A negative diff, meaning the file is dated after the start
                    // time, is also treated as stale.
                    long diff = startTime - playlistLoader.lastModifiedMillis;
                    if ((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path builds a playlist. AudioService is told before the
                        // method returns; onHandleIntent then stores it and broadcasts it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, which the not-loaded broadcast
                // then reports.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((null != preferences) && (preferences.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.dradatec.karamna.Audio73633.PlaylistManager.";
    }

    /**
     * Installs the playlist that later expand and save requests work on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio73633_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, is rejected with ERROR_SAVING and an
        // error broadcast whose file name may be null.
        if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and is stored in the shared field; while the
        // status is SAVING, onStartCommand and onDestroy leave it uncancelled, so a write runs to
        // completion.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null != playlistLoader) {
            try {
                playlistLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);

            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field and the preferences are both updated. broadcastError and the not-loaded broadcast
     * read the field, so setStatus must come before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, which is why each caller sets the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio73633_PlaylistManager.currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so they
     * work from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so a caller checking either one sees an
        // expand in progress as busy.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every branch of onHandleIntent may
        // broadcast, so this must be set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort a read or write that is still running
        if ((status != PlaylistStatus.SAVING) && (null != playlistLoader)
                && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
            // While the status is SAVING the loader is left alone, so only a read is cut short
            // here; cancelling sets the loader's state directly.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != playlistExpander)
                && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            // The expander is cancelled whenever it is running or pending, whatever the status.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null or have no action are dropped without touching the status.
        if ((null == intent) || (null == intent.getAction())) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the file name is checked, so pollers see the service busy
            // at once.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            String playlistId = null;
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if ((null == fileName) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, playlistId);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after the load returns. The cancelled flag, a cancelled
            // loader or a cancelled expander from an earlier expand all override the result, so
            // nothing is reported as loaded and currentPlaylist stays as it was.
            if ((cancelled)
                    || ((null != playlistLoader) && (playlistLoader
                    .isCancelled()))
                    || ((null != this.playlistExpander) && (this.playlistExpander
                    .isCancelled()))) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, playlistId);

                return;
            }
            if (null != playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only when the load succeeds.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why there is no playlist, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;
            if (null != currentPlaylist) {
                playlistId = currentPlaylist.id;
                // A missing resource id stays 0, which getStringArray rejects with
                // Resources.NotFoundException, so a working expand needs all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a file name that is not empty; a null
                // name still passes this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (null != currentPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander takes its id and title from the current playlist, and the
                        // description, version, author and image URL are copied onto it so the
                        // expanded playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (null != playlistExpander) {
                            String[] tracks = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.version = currentPlaylist.version;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlist = playlistExpander.expand(tracks, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is only seen after expand returns, and the
                // built playlist is then thrown away.
                if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != playlist) {
                    // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                    // broadcast, then an optional save that overwrites the status with SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                } else {

                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist the error broadcast carries neither a file name nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and set again in savePlaylist unless the input is rejected there.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing...we need to respond immediatel so let other code
            // handle it
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the request arrives, while
        // onHandleIntent waits behind the request being worked on. So cancelling happens here, the
        // loader is spared during a save, and the service stops itself.
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if ((status != PlaylistStatus.SAVING) && (null != playlistLoader))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (null != playlistExpander)
                playlistExpander.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
