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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73625_PlaylistManager extends IntentService {

    /**
     * Kept in memory for broadcasts and also written to prefs by setStatus, so the static
     * isLoading/isSaving/isExpanding readers see it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    // Keep track of the background tasks used here.
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread; only ever set to
     * true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    // Remember the last loaded or expanded playlist.
    private static Playlist lastPlaylist;

    /* Names the worker thread after this class. */
    public Audio73625_PlaylistManager() {
        super("Audio73625_PlaylistManager");
    }

    // Intent: LOAD
    // extras : Filename (String)
    // Fired: onHandleIntent
    static Intent loadIntent(final Context context, String filename) {

        final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio73625_PlaylistManager.class);
        // The extra keys use their own prefix, not getActionPrefix().
        result.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);

        // A max age of zero disables the staleness check.
        result.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
         // The explicit zero overrides the one-day default that onHandleIntent applies when the
         // extra is absent.
         return result;
    }






    /**
     * Returns null when the load is cancelled, stale, not found or failing; only the last three
     * change the status, so a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {

        Playlist result = null;

            this.playlistTask = new Playlist.PlaylistLoader();
            if (this.playlistTask != null) {
                try {
                    long start = System.currentTimeMillis();
                    this.playlistTask.load(this, filename);
                    // If cancelled or failed, exit immediately.
                    if (this.playlistTask.isCancelled()) return result;
                    if (this.playlistTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return result;
                    }

                    // Example: start 100_000 and timestamp 40_000 give an age of 60_000 ms, which
                    // is fresh under the one-day limit of 86_400_000.
                    long age = start - this.playlistTask.lastModifiedMillis;
                    // A maxAge of zero or less skips the check; a negative age (timestamp later
                    // than start) counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {


                        // Only read once the file has passed the age check.
                        result = this.playlistTask.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(result);

                    }
                } catch (FileNotFoundException e) {
                    // Must stay before the IOException catch: FileNotFoundException is its
                    // subclass, and Java rejects a subclass caught after its superclass.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }


        return result;
    } // loadPlaylist


    /**
     * Returns UNKNOWN until setStatus has stored a value; valueOf throws IllegalArgumentException
     * for any stored text that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The prefs file name is the action prefix without its trailing dot and must match the one
        // in storeStatus.
        final SharedPreferences settings = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        // Read the values from the pref file if there is one.
        if (settings!= null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;

    } // readStatus


    /** Returns the prefix for actions and broadcasts. */
    static public String getActionPrefix() {
        // Changing this renames every action and broadcast and also the prefs file, so statuses
        // already stored would no longer be found.
        return "com.dradatec.karamna.Audio73625.PlaylistManager.";
    }

    /** Replace the last playlist in memory. */
    static void setLastPlaylist (final Playlist playlist) {

        // Static, so the value is shared by every service instance and caller and lasts as long as
        // the process.
        lastPlaylist = playlist;

    }


    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without writing anything.
     */
    private void savePlaylist (final Playlist playlist, final String prevFilename) {


        // If we have a playlist and a filename, go ahead with saving the playlist.
        if (playlist == null || prevFilename == null || "".equals(prevFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(prevFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistTask with the writer matters for onDestroy, which leaves the task
        // alone while the status is SAVING.
        this.playlistTask = new Playlist.PlaylistLoader(playlist);
        if (this.playlistTask != null)
        {
            try
            {
                this.playlistTask.save(this, prevFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(prevFilename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(prevFilename, null);
            }
        }


    }

    /**
     * Every status change goes both to memory and to prefs; callers set the status before
     * broadcasting, since broadcastError reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;
        // Also store in prefs.
        storeStatus("STATUS", newStatus);
    }


    // Sets off an intent saying that a playlist was saved.
    private void broadcastPlaylistSaved(String prevFilename) {

        // Broadcast the filename of the saved playlist.
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", prevFilename);
        broadcastManager.sendBroadcast(broadcast);

    }



    /**
     * commit() writes synchronously on the worker thread, so the stored status is on disk when
     * setStatus returns.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {

        final Context context = this;
        final SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }  // storeStatus

    /**
     * Null filename or playlistId is left out of the broadcast rather than sent as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast the error together with the current status.
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }



    /** Retrieves the last playlist in memory, if any.
     * @return The last playlist remembered, or null.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }


    /** Returns whether expanding a playlist is currently in progress.
     * @return True if the playlist is being expanded.
     * @param context A context wrapper.
     */
    static boolean isExpanding(final ContextWrapper context) {

        // Read the status from the prefs file, if any.
        return readStatus(context) == PlaylistStatus.EXPANDING;

    }


    /** Returns whether loading a playlist is currently in progress.
     *
     * @return Whether a playlist load is in progress.
     */
    static boolean isLoading(final ContextWrapper context) {

        // Read the status from the prefs file, if any.
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here, and isSaving counts it too, so an expand shows as busy
        // to both checks.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    } // isLoading

    static boolean isSaving(final ContextWrapper context) {

        // Read the status from the prefs file, if any.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    } // isSaving





    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }


    /**
     * A running or pending loader is cancelled unless the status is SAVING, so a write in progress
     * is not interrupted.
     */
    @Override
    public void onDestroy() {

        // If a loading task is running and no save is in progress, explicitly cancel it.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistTask != null && (this.playlistTask.isRunning() || this.playlistTask.isPending())) {

            this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }



        // If an expand is running, cancel it.
        if (null != this.expandTask
                && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }


        super.onDestroy();

    } // onDestroy






    /**
     * IntentService runs this on one worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // Set first so isLoading reports true for the whole load, including a failing one.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                // Without the extra, maxAge is 24 * 60 * 60 * 1000 = 86_400_000 ms; loadIntent
                // always passes 0.
                final long maxAge = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // Refresh only if a certain age, one day by default.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load the playlist given its filename. Don't check for network connectivity.
                    final Playlist newPlaylist = loadPlaylist (filename, maxAge);
                    // Cancellation outranks a loaded playlist; an expander left over from an
                    // earlier EXPAND also counts.
                    if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {

                        if (newPlaylist != null) {
                            // Broadcast the playlist just loaded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast is sent, so a receiver calling
                            // getLastPlaylist gets this playlist.
                            lastPlaylist = newPlaylist;
                            broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                            // Broadcast that the playlist was not loaded, with the current status.
                            final Intent broadcast = new Intent();
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING after a cancel.
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                    }

                }


            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the last playlist remembered, so a LOAD or setLastPlaylist
                // must come first.
                final Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;

                    String filename = "";
                    Boolean save = false;
                    int expandedFilesResId = 0, expandedTitlesResId = 0, expandedDescriptionsResId = 0, expandedTrackTypesResId = 0;

                    // All four ids must be supplied; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    expandedFilesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
                    expandedTitlesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    expandedDescriptionsResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    expandedTrackTypesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                    // A missing filename still reads the save flag, and savePlaylist then fails
                    // with ERROR_SAVING; only an empty filename turns saving off.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        final Context context = this;

                        final Resources resources = context.getResources();
                        if (resources != null) {

                            // The expander gets only id and name here; title, description and
                            // source are copied below.
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.id);

                            if (this.expandTask != null) {

                                final String[] expandedFiles = resources.getStringArray(expandedFilesResId);
                                final String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
                                final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
                                final String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);

                                // Also copy the title, description and source of the playlist.
                                this.expandTask.title = playlist.title;
                                this.expandTask.description = playlist.description;
                                this.expandTask.source = playlist.source;
                                this.expandTask.version = playlist.version;

                                newPlaylist = this.expandTask.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();

                            }
                        }
                    } // if there is more to expand.

                    // Cancellation of the expander is checked before any result is used.
                    if (null != this.expandTask && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast the playlist just expanded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast and before saving, so both see the
                            // expanded playlist.
                            lastPlaylist = newPlaylist;

                            broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, filename);

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }



                } else {
                    // Last playlist is null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was loaded or expanded last.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME"));

            }  else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL reaches running tasks at once
     * instead of waiting in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;

            // Cancel tasks that are running.
            if (this.status != PlaylistStatus.SAVING && this.playlistTask != null)
                this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (this.expandTask != null)
                this.expandTask.cancel();

            // Stop ourselves
            this.stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }



}
