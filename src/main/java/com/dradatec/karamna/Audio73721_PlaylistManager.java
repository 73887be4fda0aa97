/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It keeps the result in the static currentPlaylist and reports each outcome as a local
 * broadcast named BROADCAST_PREFIX plus an event name. Every step is recorded through setStatus,
 * both in a volatile field and in private shared preferences, so the static helpers such as
 * isLoading can check progress from other components through readStatus. CANCEL intents are caught
 * in onStartCommand on the main thread, ahead of the queue, and flag the running loader or
 * expander; the worker checks these flags after each long step. EXPAND and SAVE work on the
 * playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist, so one of those must come first.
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
 * Service to load, save and expand playlists in the background.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio73721_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on only in onStartCommand, because a
     * queued intent would wait behind the work it is meant to stop.
     */
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio73721.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio73721.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73721.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73721.PlaylistManager.action.CANCEL";

    /**
     * Equals getPrefix() plus "broadcast."; receivers register for this prefix plus
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.";

    /**
     * Extra keys use a different prefix from the actions, so they cannot be built from getPrefix()
     * and must be taken from these constants.
     */
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name(), which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus mirrors the status, so readStatus can read it
     * without a reference to this service.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_PREFS = "com.dradatec.karamna.Audio73721.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent; the worker reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds either the loader of the last load or the one savePlaylist creates for saving, which
     * is why the cancel paths skip it while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /** Broadcast Manager */
    private LocalBroadcastManager broadcastManager;

    public Audio73721_PlaylistManager()
    {
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audio73721_PlaylistManager");
    }

    /**
     * Common prefix of the action and broadcast names, that is BROADCAST_PREFIX without
     * "broadcast.".
     */
    public static String getPrefix()
    {
        return "com.dradatec.karamna.Audio73721.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        // onCreate runs before any intent is handled, so every broadcast sent later can rely on
        // broadcastManager being set.
        super.onCreate();

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** onDestroy
     * Cancel any loading that is still pending or running (unless saving), and any
     * expansion that is still pending or running.
     */
    @Override
    public void onDestroy()
    {
        // A save stores its loader in the same field, so while the status is SAVING the loader is
        // left alone and the write can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /** onHandleIntent processes intents queued by startService().
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Load a playlist.
            //
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoading reports true for the whole request,
                // including the validation below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves the final status (FRESH, STALE, NOT_FOUND, ERROR_LOADING or
                // still LOADING) in the status field.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a successful load: if any of the three flags is set, the
                // loaded playlist is dropped and currentPlaylist stays as it was.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    // Store the new playlist as the current one and broadcast the event.
                    //
                    if (loadedPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only when loadPlaylist returned a playlist,
                        // which happens only for a FRESH result.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is sent; receivers get the playlist itself through
                        // getCurrentPlaylist().
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // No playlist was loaded (stale, not found or failed to load): broadcast the status.
                //
                final Intent broadcastIntent = new Intent();
                // Unlike ERROR, this broadcast always carries the status, so receivers can tell a
                // stale file from a missing or unreadable one.
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING if the loader was cancelled.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Expand the current playlist.
            //
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so that a setCurrentPlaylist call during expansion does not
                // change the source playlist halfway.
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // Missing resource extras default to 0 and are passed to getStringArray as
                    // they are.
                    final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int commentsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this test; if the
                    // flag is true, savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Report a cancellation received before expanding.
                    //
                    Playlist expandedPlaylist = null;
                    // Covers a CANCEL that reached onStartCommand before this request started
                    // expanding.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Expand the playlist with the tracks listed in the given string array resources.
                            //
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                final String[] filenames = res.getStringArray(filesResource);
                                final String[] titles = res.getStringArray(titlesResource);
                                final String[] comments = res.getStringArray(commentsResource);
                                final String[] trackTypes = res.getStringArray(trackTypesResource);
                                // The expanded playlist keeps the link, folder, version and
                                // description of the source playlist.
                                expander.link = playlist.link;
                                expander.folder = playlist.folder;
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                // The four arrays are passed to the expander together; expand's
                                // result is built into the new playlist.
                                final Playlist mutablePlaylist = expander.expand(filenames, titles, comments, trackTypes).build();
                                expandedPlaylist = mutablePlaylist;
                            }
                        }
                    }

                    // A cancel during expansion discards any result and leaves currentPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            // Store the expanded playlist as the current one and broadcast the event.
                            //
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PREFIX +
                                    "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // From here on a SAVE request writes the expanded playlist rather
                                // than the source.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }

                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // the stored status does not stay EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, expandedFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    // No load or setCurrentPlaylist has supplied a playlist yet, so there is
                    // nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save the current playlist to file.
            //
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets ERROR_SAVING and broadcasts an error if no current playlist
                // exists or the filename is missing or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // Cancellation is handled in onStartCommand.
            //
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread for every startService call before the intent is queued, so a cancel
     * takes effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Cancel any load or expansion.
            //
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                // Same SAVING guard as onDestroy, so a save in progress is not cancelled through
                // the shared loader field.
                if (status != PlaylistStatus.SAVING && loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() ends the service, so onDestroy runs and intents still queued behind
                // the current one are not handled.
                stopSelf();
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio73721_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any existing readable file
        // counts as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** loadPlaylist
     * Load a playlist from the given file.
     * <ul>
     * <li>If the file isn't found, fails to load or is older than maxAgeMillisecs, return null.
     * <li>The maxAgeMillisecs are ignored if zero or less.
     * </ul>
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field before load() runs so that a cancel arriving during the load can
        // reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load() so time spent opening does not add to the age.
                final long loadTimestamp = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // first gives NOT_FOUND, any other IOException gives ERROR_LOADING.
                loader.load(this, filename);
                // If the loader was cancelled, null is returned with the status left at LOADING;
                // if it failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with the one-day default of 86400000 and a file modified two
                    // hours earlier, the age is 7200000, which is within the limit, so the load is
                    // FRESH.
                    final long ageInMillisecs = loadTimestamp - loader.lastModifiedMillis;
                    // A negative age, when the file's modification time is later than
                    // loadTimestamp, fails this test and gives STALE unless the limit is 0 or
                    // less.
                    if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        // Lets other code supply the playlist that later EXPAND and SAVE requests work on, without
        // a load.
        Audio73721_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** savePlaylist
     * Save the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save to file; failures are reported by an error broadcast.
        //
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the shared field; while the status is SAVING the cancel
        // paths leave it running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** broadcastSaved
     * Broadcast that the playlist was saved to the given file.
     */
    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** setStatus
     * Save the state.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so a broadcast sent right after sees the new value; the
        // preferences copy serves readStatus.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /** saveStatus
     * Save the state to shared preferences so it can be read from any Context.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences settings = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    /** readStatus
     * Read the last saved state.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been stored yet; a stored name is turned back into
        // the enum with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(STATUS_KEY))
            {
                String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /** broadcastError
     * Broadcast a local error message with the current status (as a string) and the
     * optional filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /** isExpanding, isLoading and isSavingOrExpanding
     * Check the last saved state.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Counts EXPANDING as loading too, so this is also true while isExpanding is.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
