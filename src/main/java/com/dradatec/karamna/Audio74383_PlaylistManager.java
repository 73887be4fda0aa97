/*
 * Background service that runs load, expand and save jobs for one shared Playlist, one at a time
 * on a worker thread, and reports each outcome to the UI through local broadcasts. Each load,
 * expand and save step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * from any context. A successful load or expand stores the result in the static currentPlaylist
 * and notifies AudioService. Expand and save work on that stored Playlist, so one must be loaded,
 * or set with setPlaylist, first. Cancel intents are acted on in onStartCommand, on the main
 * thread, by flagging the loader and expander.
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

// IntentService handles async jobs and stops automatically:
public class Audio74383_PlaylistManager extends IntentService {

    // Current state variables:
    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // current Playlist
    private static Playlist currentPlaylist;

    // local broadcast manager:
    private LocalBroadcastManager broadcaster;

    /**
     * Loader of the job in progress; loadPlaylist and savePlaylist each replace it, and
     * onStartCommand and onDestroy may mark it cancelled from the main thread while the worker
     * thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the latest expand job; cancel() may be called on it from onStartCommand or
     * onDestroy while expand() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch checks it before expanding.
     */
    private volatile boolean cancelled;

    // local types/constants:

    // where Playlist state (status) is kept:
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dradatec.karamna.Audio74383.PlaylistManager";

    // action names:
    public static final String ACTION_LOAD = "com.dradatec.karamna.Audio74383.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dradatec.karamna.Audio74383.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dradatec.karamna.Audio74383.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dradatec.karamna.Audio74383.PlaylistManager.action.CANCEL";

    // Intent (service and local broadcasts) send/receive:
    // broadcast message action types:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load finishes uncancelled but yields no
     * Playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only EXTRA_PLAYLIST_ID; the expanded Playlist itself is left in currentPlaylist for
     * getPlaylist().
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Shared by every failure and cancel path; EXTRA_STATUS holds the status name at send time,
     * with EXTRA_FILENAME or EXTRA_PLAYLIST_ID added when known.
     */
    public static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.ERROR";

    // Intent "extras" keys:
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    /**
     * Key of the playlist URI in load and save requests and in the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    // resource IDs of the string arrays used for expanding:
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read with a default of 0 in the expand branch.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // maximum age of a loaded Playlist file (0 or less means no limit):
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // save the expanded Playlist to the given file name:
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * IntentService needs a no-argument constructor so the system can create the service; the name
     * passed up labels its worker thread.
     */
    public Audio74383_PlaylistManager() {
        super("Audio74383_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////
    // Static methods - for interacting with this class from the UI //
    /////////////////////////////////////////////////////////////////

    static Intent newLoadIntent(Context context, String playlistURI) {
        // create an intent and set action
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74383_PlaylistManager.class);

        // onHandleIntent falls back to a one-day limit only when EXTRA_MAX_AGE_MILLISECS is
        // absent, so the explicit 0 set below is what disables that limit for intents built here.
        intent.putExtra(EXTRA_FILENAME, playlistURI);
        // a max age of 0 means the loaded file never expires
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    ////////////////////////////////
    // Static helper functions: //
    //////////////////////////////
    private Playlist loadPlaylist(String playlistURI, long maxAgeMillisecs) {
        // Stays null unless the file loads, is not cancelled, has not failed and is young enough;
        // the caller treats null as failure and reads the reason from status.
        Playlist playlist = null;
        long currentTime;
        long fileAgeMillisecs;

        // create a new PlaylistLoader for each load request:
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // Because loader is stored in the field before load() runs, a cancel from
            // onStartCommand can flag this same object mid-load.
            try {
                // get dateTime now in milliseconds:
                currentTime = System.currentTimeMillis();

                // load Playlist parameters and values from external Playlist file:
                loader.load(this, playlistURI);

                // only continue if loading wasn't cancelled and didn't fail:
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time taken before load(), so slow loading does not
                    // age the file. Example: a max age of 86,400,000 and a file modified 3,600,000
                    // ms earlier give an age of 3,600,000, which is fresh; a lastModified in the
                    // future gives a negative age, which counts as stale unless the max age is 0
                    // or less.
                    fileAgeMillisecs = currentTime - loader.lastModifiedMillis;
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        // create actual Playlist object from loader:
                        playlist = loader.getPlaylist(this);

                        // FRESH is stored before AudioService is handed the Playlist;
                        // onHandleIntent then stores it in currentPlaylist and broadcasts.
                        setStatus(PlaylistStatus.FRESH);

                        // hand the newly loaded Playlist to AudioService:
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // playlist isn't still "fresh":
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    // A cancelled but not failed load sets no status here; onHandleIntent sees the
                    // cancel afterwards and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // Caught ahead of IOException, its superclass, so a missing file records NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component and reflects the last setStatus
     * even when the service is not running; returns UNKNOWN when nothing was stored. Enum.valueOf
     * throws IllegalArgumentException for a stored string that names no PlaylistStatus constant,
     * and saveStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        // default returned if nothing is stored:
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = caller.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // look for key settings item:
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Equals the start of every ACTION_ and BROADCAST_ constant, but of none of the EXTRA_ keys,
     * whose prefix lacks the Audio74383 part.
     */
    public static String getActionPrefix() {
        return "com.dradatec.karamna.Audio74383.PlaylistManager.";
    }

    /**
     * Replaces the shared Playlist without any status change or broadcast; later EXPAND and SAVE
     * jobs act on whatever is set here.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports SAVED and a SAVED broadcast only when the Playlist and a non-empty URI are present
     * and save() throws nothing; every other path, including a null argument, ends in ERROR_SAVING
     * and an ERROR broadcast carrying the URI.
     */
    private void savePlaylist(Playlist playlist, String playlistURI) {
        boolean saved = false;

        if (playlist != null) {
            if (playlistURI != null) {
                if (!"".equals(playlistURI)) {
                    // report that we have started saving the Playlist file:
                    setStatus(PlaylistStatus.SAVING);

                    // create a loader, using existing Playlist:
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader != null) {
                        try {
                            // The Playlist is wrapped in a fresh loader held in the shared field;
                            // onStartCommand and onDestroy leave that loader uncancelled while
                            // status is SAVING.
                            loader.save(this, playlistURI);
                            saved = true;
                            setStatus(PlaylistStatus.SAVED);
                            // Sent only after SAVED is stored, so a receiver calling isSaving()
                            // already gets false.
                            broadcastSaved(playlistURI);
                        }
                        catch (IOException ex) {
                            // saved stays false, so the block below reports the failure.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast reads the status field, so ERROR_SAVING has to be stored first,
            // as the line above does.
            broadcastError(playlistURI, null);
        }
    }

    /**
     * Every status change goes through here, so the field read by onStartCommand and onDestroy and
     * the stored copy read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Stored under the same "STATUS" key that readStatus looks up.
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String playlistURI) {
        // broadcast success to UI:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistURI);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // synchronous save:
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() returns only after the write, so readStatus sees the new value once
                // setStatus returns; every caller runs from onHandleIntent, on the worker thread,
                // so the wait never blocks the main thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field at call time, so every caller stores the failure
     * status first; a null URI or ID is simply left out of the intent.
     */
    private void broadcastError(String playlistURI, String playlistID) {
        // broadcast error status (and optionally, affected URI) to UI:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistURI != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistURI);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and isSaving return true during EXPANDING; FRESH, STALE and the other end states
     * make all three checks false.
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /////////////
    // Events //
    ///////////
    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper sends through it, and the lifecycle runs
        // onCreate before any onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, after the queue empties or after stopSelf
     * from a cancel, and flags the loader and expander so a job still running on the worker thread
     * can stop; the loader is spared while SAVING because savePlaylist uses the same field for the
     * write.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // cancel any loading within loader if that's what's going on:
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // cancel any expanding within expander:
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so jobs never overlap; CANCEL
     * intents also arrive here after onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // set state before loading so that's observable:
                setStatus(PlaylistStatus.LOADING);

                String playlistURI = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit: 24 * 3600 * 1000 = 86,400,000 ms, which
                // fits in an int before widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                Playlist playlist = null;

                // A null or empty URI skips loading and goes straight to ERROR_LOADING with an
                // error broadcast.
                if (playlistURI != null && !"".equals(playlistURI)) {
                    // use URI to load Playlist:
                    playlist = loadPlaylist(playlistURI, maxAgeMillisecs);

                    // Checked after loadPlaylist returns: the flag, a cancelled loader or a
                    // cancelled expander each turn the result into CANCELLED_LOADING, even when a
                    // Playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistURI, null);
                    }
                    else {
                        // EXTRA_STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist == null) {
                            // broadcast failure to UI:
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistURI);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // good - Playlist received: broadcast success to UI:
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set new (single) Playlist accessor member variable:
                                Audio74383_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistURI);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Sent after currentPlaylist was replaced, so a receiver calling
                                // getPlaylist() gets this Playlist.
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
                else {
                    // no URI given:
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistURI, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Storing EXPANDING first makes isLoading, isSaving and isExpanding all report
                // true during the job.
                setStatus(PlaylistStatus.EXPANDING);

                // expand the Playlist previously loaded by this service:
                Playlist playlistContainer = getPlaylist();

                // Expanding needs a Playlist already in currentPlaylist; without one the job ends
                // in ERROR_EXPANDING and an error broadcast with neither URI nor ID.
                if (playlistContainer != null) {
                    // Kept so the later cancel and error broadcasts name the container Playlist.
                    String playlistID = playlistContainer.id;
                    // All four array IDs default to 0 when absent, and getStringArray cannot
                    // resolve 0, so an expand request has to carry each of them.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistURI = intent.getStringExtra(EXTRA_FILENAME);
                    boolean validPlaylistURI = false;
                    // Only the empty string is refused here; a missing URI passes, and if saving
                    // is requested, savePlaylist then reports it as ERROR_SAVING.
                    if (!"".equals(playlistURI)) {
                        validPlaylistURI = true;
                    }
                    boolean saveAfterExpanding = false;
                    if (validPlaylistURI) {
                        // A save is requested only when the URI check passed; otherwise the
                        // expanded Playlist is kept but not written.
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // A cancel seen before work starts is reported at once and the expansion is
                    // skipped, leaving playlist null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistContainer.id);
                    }
                    else {
                        if (playlistContainer != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // create a new PlaylistExpander:
                                expander = new Playlist.PlaylistExpander(playlistContainer.id, playlistContainer.title);

                                // The id and title go in through the constructor; the remaining
                                // container fields are copied onto the expander below before
                                // expand() builds the items.
                                if (expander != null) {
                                    // get arrays of items from resources:
                                    String[] filenames = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    // copy properties of the non-expanded Playlist:
                                    expander.folder = playlistContainer.folder;
                                    expander.imageUrl = playlistContainer.imageUrl;
                                    expander.author = playlistContainer.author;
                                    expander.ownerClassName = playlistContainer.ownerClassName;

                                    // add AudioItems to PlaylistExpander to create a whole Playlist object:
                                    playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // report results via broadcasts (a cancel seen before expanding was already reported):
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // nothing more to report
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // Covers a cancel that arrived while expand() was running, flagged through
                        // expander.cancel() from onStartCommand or onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                    else {
                        // A null playlist here, with no cancel, means the expansion produced
                        // nothing, which is reported as ERROR_EXPANDING.
                        if (playlist != null) {
                            // Status becomes EXPANDED before AudioService is told and before an
                            // optional save moves it on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, and
                            // currentPlaylist is replaced by the expanded result below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // good - Playlist received: broadcast success to UI:
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // update Playlist member variable:
                                Audio74383_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Receivers get only the ID; since currentPlaylist was already
                                // replaced, getPlaylist() returns the expanded Playlist.
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs inside this same job, so the expanded Playlist is
                            // written before the next queued intent starts.
                            if (saveAfterExpanding) {
                                // save Playlist:
                                savePlaylist(playlist, playlistURI);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistID);
                        }
                    }
                }
                else {
                    // playlistContainer null:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save the current Playlist to the given file
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getPlaylist();
                String playlistURI = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistURI);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect at once instead of waiting behind a long job on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // interrupt any loading or expanding taking place in standalone members:
                if (status != PlaylistStatus.SAVING && loader != null) {
                    // Skipped while SAVING because the loader then carries the write in progress.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() leads the system to destroy the service, and onDestroy applies the
                // same cancel flags again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
