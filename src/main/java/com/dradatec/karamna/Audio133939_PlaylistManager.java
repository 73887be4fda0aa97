/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and keeps a PlaylistStatus in private shared preferences so
 * other components can query it with readStatus and the is* helpers. onHandleIntent dispatches on
 * the intent action: LOAD goes through loadPlaylist, EXPAND builds a larger playlist from the
 * static currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist through
 * savePlaylist. EXPAND and SAVE therefore need an earlier successful LOAD, or a call to
 * setCurrentPlaylist, to have set currentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, which sets flags and loader or builder state that the worker checks after its call
 * returns. Every status change goes through setStatus, so the in-memory field and the stored value
 * change together.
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

public class Audio133939_PlaylistManager extends IntentService {
    
    // Actions this service handles
    private static final String ACTION_LOAD   = "com.dradatec.karamna.Audio133939.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio133939.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.dradatec.karamna.Audio133939.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio133939.PlaylistManager.action.CANCEL";
    
    // Broadcasts this service sends
    private static final String ACTION_PLAYLIST_LOADED = "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.ERROR";
    
    // Extras in the intents we accept and send
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Shared preferences holding the last status
    private static final String PREFERENCES_FILE_KEY = "com.dradatec.karamna.Audio133939.PlaylistManager";
    /**
     * Key under which setStatus stores the enum's name() string; readStatus turns it back into a
     * constant with valueOf.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Replaced by every load and save; onDestroy and onStartCommand may cancel it from the main
     * thread by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so it is shared by every instance and outlives a single service run within the
     * process; it is set by a successful load or expand or by setCurrentPlaylist, and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    public Audio133939_PlaylistManager() {
        super("Audio133939_PlaylistManager");
    }
    
    /**
     * Puts a max age of 0, which loadPlaylist treats as "no age limit", so the 24-hour default in
     * onHandleIntent only applies to LOAD intents that carry no max-age extra.
     */
    static Intent createLoadIntent(Context context, String playlistResource) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio133939_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistResource);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. When the
     * loader was cancelled, status stays LOADING and the caller decides what to report; when it
     * failed, status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistResource, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the age is measured from when the request began, not
                // from when reading finished.
                long start = System.currentTimeMillis();
                
                loader.load(this, playlistResource);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 10,000,000 and lastModifiedMillis 9,000,000 give an age of
                    // 1,000,000 ms, under the 86,400,000 ms default, so the playlist is fresh; a
                    // file modified after start gives a negative age.
                    long age = (start - loader.lastModifiedMillis);
                    
                    // A max age of 0 or less skips the check entirely; with a positive limit, both
                    // negative and over-limit ages count as stale and no playlist is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give the NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Keeps the field and the stored value in step; because saveStatus commits synchronously,
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatus(PLAYLIST_STATUS, statusToSet);
    }
    
    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, statusToSave.name());
                // commit blocks until the value is written, which happens on the worker thread for
                // every caller in onHandleIntent.
                editor.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null or empty name or a null playlist never reaches the writer; it reports
        // ERROR_SAVING straight away.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        boolean success = false;
        // While the status is SAVING, onDestroy and onStartCommand leave the loader's state alone,
        // so a cancel does not interrupt a save in progress.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the given playlist and is only used here to write it out.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                success = true;
            }
            catch (IOException x) {
                x.printStackTrace();
            }
        }
        // Reached only when save threw an IOException, which leaves SAVED unset and no SAVED
        // broadcast sent.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get an instance of the local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Loads are stopped by marking the loader CANCELLED, but a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the name is checked, so isLoading reports true as soon as the request
                // starts.
                setStatus(PlaylistStatus.LOADING);
                final String playlistResource = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 86,400,000 ms (24 h) applies only when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                if (playlistResource == null || "".equals(playlistResource)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistResource, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistResource, maxAgeMillisecs);
                
                // If we were cancelled while loading, report the cancellation as an error
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // Checked after loadPlaylist returns, since a cancelled load returns null
                    // without throwing and leaves the status at LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistResource, null);
                    return;
                }
                
                // If we successfully loaded a playlist, send the result to the broadcast receiver;
                // if we were unable to load a playlist, send a failed intent with the status
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is only replaced on success, so after a failed load
                        // EXPAND and SAVE still use the previous playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistResource);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // After a failed load this is STALE, NOT_FOUND or ERROR_LOADING.
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, playlistResource);
                    localBroadcaster.sendBroadcast(loadFailedIntent);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Setting EXPANDING first makes isLoading, isSaving and isExpanding all report
                // true while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist loaded before by ACTION_LOAD; without one this is an error
                String playlistId = null;
                // Read once so the rest of the branch works on one playlist even if another caller
                // replaces the static field.
                Playlist basePlaylist = currentPlaylist;
                int filesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionsArrayId = 0;
                int trackTypesArrayId = 0;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; senders must supply all four.
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set to true explicitly; a null file name passes the
                    // empty-string test and then leads savePlaylist to report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        if (basePlaylist != null) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        }
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {
                            // The expander starts from the base playlist's id and title, and the
                            // base description, author, category and image URL are copied onto it
                            // before expand and build.
                            builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (builder != null) {
                                String[] fileNames = appResources.getStringArray(filesArrayId);
                                String[] titles = appResources.getStringArray(titlesArrayId);
                                String[] descriptions = appResources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = appResources.getStringArray(trackTypesArrayId);
                                builder.description = basePlaylist.description;
                                builder.author = basePlaylist.author;
                                builder.category = basePlaylist.category;
                                builder.imageUrl = basePlaylist.imageUrl;
                                Playlist.PlaylistExpander expanderComplete = builder.expand(fileNames, titles, descriptions, trackTypes);
                                expandedPlaylist = expanderComplete.build();
                            }
                        }
                    }
                    
                    // If we were cancelled while expanding, report the cancellation as an error
                    if ((builder != null && builder.isCancelled())) {
                        if (basePlaylist != null) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        // Order here is status, AudioService, broadcast, then the optional save,
                        // so receivers get EXPANDED before SAVED or the save error.
                        setStatus(PlaylistStatus.EXPANDED);
                        // If we successfully expanded a playlist, notify the audio service and send the result to the broadcast receiver
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and later EXPAND requests work on the expanded
                            // playlist instead of the base one.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else if (basePlaylist != null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                else {
                    // Reached when no playlist was loaded before, so the error carries neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING at once for a null playlist or
                // empty name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, while onHandleIntent may be busy
            // on the worker, so the flags set here are what the running work checks; super still
            // queues the intent, and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and the same
                // cancellation of any pending or running loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Reads the stored status, so any component with a ContextWrapper can ask without binding to
     * the service.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus statusLoaded = readStatus(context);
        return statusLoaded == PlaylistStatus.LOADING || statusLoaded == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus statusLoaded = readStatus(context);
        return statusLoaded == PlaylistStatus.SAVING || statusLoaded == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusLoaded = readStatus(context);
        return statusLoaded == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent saveInfoIntent = new Intent();
        saveInfoIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveInfoIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcaster.sendBroadcast(saveInfoIntent);
    }
    
    /**
     * EXTRA_STATUS carries the current status name; file name and id are only added when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
                            
        localBroadcaster.sendBroadcast(errorIntent);
    }
    
    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusLoaded = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_STATUS)) {
            statusLoaded = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusLoaded;
    }
    
    /**
     * Matches the start of the action and broadcast strings, but not the extra keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.dradatec.karamna.Audio133939.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
