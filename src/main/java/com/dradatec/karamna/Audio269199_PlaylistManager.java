/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. CANCEL is handled earlier, on the
 * main thread in onStartCommand: it sets a flag and cancels the current loader or expander while a
 * queued request may still be running. Each step writes a PlaylistStatus both to a field and to
 * shared preferences, and the static helpers read the stored copy. A fresh load or a successful
 * expansion is kept in a static playlist. A later EXPAND or SAVE works on that playlist, so each
 * needs a LOAD or setCurrentPlaylist first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio269199_PlaylistManager extends IntentService {
    // Actions handled by this service.
    public static final String action_prefix = 
            "com.dradatec.karamna.Audio269199.PlaylistManager.";
    /**
     * All four actions and all five broadcasts start with action_prefix, which getActionPrefix
     * returns.
     */
    public static final String ACTION_LOAD = action_prefix + "action.LOAD";
    public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    public static final String ACTION_SAVE = action_prefix + "action.SAVE";
    public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    
    /**
     * Extras use their own prefix, not action_prefix; the FILENAME, PLAYLIST_ID and STATUS keys
     * are reused in the outgoing broadcasts.
     */
    public static final String EXTRA_PARAM_FILENAME = 
            "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_FILES_RESID = 
            "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RESID = 
            "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RESID = 
            "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RESID = 
            "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_PLAYLIST_ID = 
            "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_STATUS = 
            "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
            "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Sent only through the LocalBroadcastManager, so only receivers registered with it in this
     * process get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = 
            action_prefix + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            action_prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            action_prefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return action_prefix;
    }

    // Status kept in shared preferences.
        
    /**
     * Reads the status last written to shared preferences, or UNKNOWN if
     * none was written.
     */
    /* package */ static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Same preference file and STATUS key as saveStatusPref; both must change together or
        // readers see UNKNOWN.
        SharedPreferences prefs = c.getSharedPreferences(
                "com.dradatec.karamna.Audio269199.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(name);
            }
        }
        
        return result;
    }
    
    /* package */ static boolean isExpanding(ContextWrapper c) {
        // These helpers read the stored preference, not the instance field, so they work from any
        // component and keep giving the last status after the service has stopped.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts in isSavingOrExpanding, so both helpers are true during an
        // expansion.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    

    /**
     * The last successfully loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /* package */ static Playlist getCurrentPlaylist() {
        // Static and shared by every instance in the process; onHandleIntent replaces it after a
        // fresh load or a successful expansion, and EXPAND and SAVE read it.
        return currentPlaylist;
    }
    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast method uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing
     * in this class resets it, so after a cancel, each later LOAD handled by the same instance
     * reports CANCELLED_LOADING and each EXPAND returns early.
     */
    private volatile boolean cancelled;
    
    // Encapsulation of low-level file load/save operations.
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Both are replaced for each request, and onStartCommand and onDestroy read them on the main
     * thread to cancel the current work. fileStore also does the saving, so cancellation leaves it
     * alone while status is SAVING.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio269199_PlaylistManager() {
        // The string names the worker thread.
        super("Audio269199_PlaylistManager");
    }
    
    /**
     * Creates a LOAD intent for the given file. The max age of 0 disables the
     * staleness check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(
                ACTION_LOAD, 
                null, 
                context, 
                Audio269199_PlaylistManager.class);
        result.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // The cast makes this a long extra; getLongExtra in onHandleIntent would ignore an int
        // extra and fall back to the one-day default.
        result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }
    
        
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before onHandleIntent can run, since every result is sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Don't cancel the loader if we're still working on a save.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field, and only while it is pending or
            // running.
            if (fileStore != null) {
                boolean loadingOrDownloading = 
                        (fileStore.isPending() ||
                         fileStore.isRunning());    
                if (loadingOrDownloading) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        // The expander is cancelled whatever the status, but only while it is running or pending.
        if (expander != null) {
            boolean loadingOrDownloading = 
                    (expander.isRunning() ||
                     expander.isPending());
            if (loadingOrDownloading) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the queue. A CANCEL
            // therefore reaches the loader and expander while an earlier request is still being
            // handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // may be null if a new loader/expander hasn't been set 
                // up yet.
                if (status != PlaylistStatus.SAVING && fileStore != null) {  
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation pass.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
        
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_PARAM_FILENAME);
                // Defaults to one day; a max age of 0 or less never counts
                // as stale.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_PARAM_MAX_AGE_MILLISECS, 
                        1000 * 60 * 60 * 24);
                // A null or empty file name skips loading and reports ERROR_LOADING through
                // BROADCAST_ERROR.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(
                            fileName, maxAgeMillis);
                    
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist came back. loadPlaylist leaves the status unchanged when its loader
                    // was cancelled, so it is set here. An expander left cancelled by an earlier
                    // EXPAND also makes this LOAD count as cancelled.
                    if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on this success path and before
                            // the broadcast, so receivers of PLAYLIST_LOADED find it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            bIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                            bIntent.putExtra(
                                    EXTRA_PARAM_PLAYLIST_ID, 
                                    playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                        bIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        bIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the request ends as ERROR_EXPANDING, and the error
                // broadcast carries neither a name nor an id.
                Playlist expandMe = getCurrentPlaylist();
                if (expandMe != null) {
                    String currentPlaylistId = expandMe.id;
                    // All four resource ids are required. A missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = 
                            intent.getIntExtra(EXTRA_PARAM_FILES_RESID, 0);
                    int titlesResId =  
                            intent.getIntExtra(EXTRA_PARAM_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_PARAM_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_PARAM_TRACK_TYPES_RESID, 0);
                            
                    String savePlaylistFileName = 
                            intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    
                    // Saving follows only when the extra is true and the name is not empty. A null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveWhenExpansionFinished = 
                            (!"".equals(savePlaylistFileName) &&
                            intent.getBooleanExtra(
                                    EXTRA_PARAM_SAVE_AFTER_EXPANDING, 
                                    false));
                    Playlist expandedPlaylist = null;
                    // A cancel received before the expander exists ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandMe.id);
                        return;
                    } else if (expandMe != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before expanding, so a CANCEL or onDestroy on
                            // the main thread can stop it mid-expansion.
                            expander = new Playlist.PlaylistExpander(
                                    expandMe.id, expandMe.title);
                            if (expander != null) {
                                String[] fileUrls = r.getStringArray(
                                        filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = r.getStringArray(
                                        trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Folder, tracks, title and description are carried over from the loaded
                                // playlist before expanding.
                                playlistExpander.folder = expandMe.folder;
                                playlistExpander.tracks = expandMe.tracks;
                                playlistExpander.title = expandMe.title;
                                playlistExpander.description = expandMe.description;

                                // expand takes the four resource arrays, and build turns the
                                // expander into the new Playlist, all synchronously on the worker
                                // thread.
                                expandedPlaylist = playlistExpander.expand(
                                                fileUrls, 
                                                titles, 
                                                descriptions, 
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    
                    // Expander cancellation takes precedence over a built playlist and gives
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the expansion before the broadcast and before
                        // the static playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bIntent.putExtra(
                                    EXTRA_PARAM_PLAYLIST_ID, 
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        
                        // The save runs on this same worker thread right after the EXPANDED
                        // broadcast. It moves the status through SAVING to SAVED or ERROR_SAVING
                        // and sends its own broadcast.
                        if (saveWhenExpansionFinished) {
                            savePlaylist(
                                    expandedPlaylist, 
                                    savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current static playlist; savePlaylist reports ERROR_SAVING when
                // there is none or the name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist expandMe = getCurrentPlaylist();
                savePlaylist(expandMe, intent.getStringExtra(EXTRA_PARAM_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays as before if the loader ended cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;        
        Playlist result = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is read before loading, so the load's own duration does not count
                // toward the file age.
                long nowMillis = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
                    long fileAgeMillis = nowMillis - fileStore.lastModifiedMillis;
                    // With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE and returns null, and one modified 3,600,000 ms ago is FRESH. A
                    // negative age, from a modification time later than now, is also STALE. A max
                    // age of 0 or less skips both checks.
                    if (maxAgeMillis > 0 && 
                        (fileAgeMillis > maxAgeMillis || fileAgeMillis < 0)) {
                        result = null;
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    } else {
                        result = fileStore.getPlaylist(
                                Audio269199_PlaylistManager.this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);            
                        // AudioService is told only about fresh playlists; a stale one is neither
                        // returned nor reported.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!fileStore.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException fnf) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {    
        // Saving needs a playlist and a non-empty name; otherwise it falls through to ERROR_SAVING
        // and BROADCAST_ERROR.
        boolean canSave = 
                (playlist != null) &&
                (fileName != null) &&
                !"".equals(fileName);
        if (canSave) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces fileStore; while status is SAVING,
            // CANCEL and onDestroy leave it alone.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error path below. That path is reached only when
                // canSave is false or save threw IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Kept in memory and also written to shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the cancellation checks and the broadcast extras; the preference copy is
        // what the static helpers read.
        status = newStatus;
        
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dradatec.karamna.Audio269199.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on this thread, so the stored status is in place
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the file name; unlike the error broadcast, it has no status extra.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current field value, so callers set the error status before
        // calling this.
        bIntent.putExtra(
                EXTRA_PARAM_STATUS, 
                status.name());
        // A null name or id leaves that extra out of the broadcast.
        if (fileName != null) {
            bIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }
}
