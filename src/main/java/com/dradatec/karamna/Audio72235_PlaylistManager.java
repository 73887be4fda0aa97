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
 * IntentService that loads, expands and saves playlists. Results are broadcast to listeners in
 * the current application through {@link LocalBroadcastManager}.
 */
public class Audio72235_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.dradatec.karamna.Audio72235.PlaylistManager.";
    
    /**
     * Action to load a playlist, using
     * {@link #loadPlaylist(String, long)}. Pass the
     * playlist XML filename in {@link #EXTRA_FILENAME}, and
     * the maximum age of a file (in milliseconds) in
     * {@link #EXTRA_MAX_AGE_MILLISECS}.  
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * Action to expand the shared playlist. Pass the
     * playlist XML filename in {@link #EXTRA_FILENAME}. No save will be
     * done unless {@link #EXTRA_SAVE_AFTER_EXPANDING} is
     * true.  
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Action to save a playlist, using
     * {@link #savePlaylist(Playlist, String)}. Pass the
     * playlist XML filename in {@link #EXTRA_FILENAME}.  
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Action to cancel a playlist operation, handled in
     * {@link #onStartCommand(Intent, int, int)}.  
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Action to send when a playlist has loaded.  
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action to send when a playlist has not been loaded.  
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to send when a playlist has been saved.  
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action to send when a playlist has been expanded.  
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    
    /**
     * Action to send when a playlist operation has encountered an error.  
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra string into which to put (or in which to find) the playlist XML filename. Applicable to
     * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}.
     */
    public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";

    /**
     * Extra long into which to put the maximum age, in milliseconds, of the XML file to be loaded.
     * Applicable to {@link #ACTION_LOAD}. If {@code > 0L}, load only if the XML file is more recent
     * than that number of milliseconds ago and not dated in the future; otherwise load regardless
     * of the file's age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra string into which to put (or in which to find) the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra int into which to put (or in which to find) the resource ID of the files array. Applicable to
     * {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra int into which to put (or in which to find) the resource ID of the titles array. Applicable to
     * {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra int into which to put (or in which to find) the resource ID of the descriptions array. Applicable to
     * {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra int into which to put (or in which to find) the resource ID of the track types array. Applicable to
     * {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra boolean telling whether to save the expanded playlist to {@link #EXTRA_FILENAME}.
     * Applicable to {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra String containing current status of a playlist operation. Applicable to
     * {@link #ACTION_ERROR} and {@link #ACTION_PLAYLIST_NOT_LOADED}.
     */
    public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it; EXPAND and
     * SAVE read it.
     */
    private static Playlist sharedPlaylist = null;
    
    private LocalBroadcastManager localBroadcastManager;

    // Status of the current operation and the workers carrying it out.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Creates the IntentService for managing playlists.
     */
    public Audio72235_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio72235_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an {@link Intent} that starts this service with {@link #ACTION_LOAD LOAD}, using
     * {@link #EXTRA_FILENAME FILENAME} and no maximum file age. 
     * 
     * @param context The context of the caller.
     * @param filename The filename of the playlist XML file to be loaded.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio72235_PlaylistManager.ACTION_LOAD, null, 
                context, Audio72235_PlaylistManager.class);
        if (intent != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
            // An explicit 0L disables the age check. Leaving the extra out would apply
            // onHandleIntent's 24-hour default instead.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }
        return intent;
    }
    
    /**
     * Reads the playlist from the XML file named {@code fileName} and sets the status to
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * 
     * @param fileName The filename of the playlist XML file.
     * @param maxAgeMillisecs If {@code > 0L}, a file older than this or dated in the future is
     * treated as stale and not read.
     * @return The playlist read, or {@code null}.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
             try {
                 long nowMillis = System.currentTimeMillis();
                 this.loader.load(this, fileName);
                 // If the read is cancelled, no status is set here; a read that reports an error
                 // without throwing sets ERROR_LOADING. Either way null is returned.
                 if (!loader.isCancelled() && !this.loader.hasFailed()) {
                    // The time is taken before the read, so age is measured from the start of the
                    // load. With a 24-hour limit of 86,400,000 ms, a file modified 25 hours ago
                    // has an age of 90,000,000 and is STALE. A negative age means the file is
                    // dated in the future, which is also STALE.
                    long ageMillis = nowMillis - this.loader.lastModifiedMillis;
                    boolean fresh = true;
                    // Zero or negative skips the age check, so any readable file is loaded.
                    if (maxAgeMillisecs > 0) {
                        if (ageMillis < 0L || ageMillis > maxAgeMillisecs) {
                            fresh = false;
                        }
                    }
                        
                    if (fresh) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist handling machinery, which may or may not persist between 
     * invocations of an activity. 
     * 
     * @param context The current context of the app (used to get shared preferences).
     * @return The last known playlist handing status, or
     * {@link PlaylistStatus#UNKNOWN} if no status found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those used by persistStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "com.dradatec.karamna.Audio72235.PlaylistManager", 
                    Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            // With no stored key, UNKNOWN is returned.
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    
    static Playlist getSharedPlaylist() {
        return Audio72235_PlaylistManager.sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
        Audio72235_PlaylistManager.sharedPlaylist = playlist;
    }
    
    /**
     * Saves {@code playlist} as XML to the file named {@code filename}.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The filename of the playlist XML file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // Null or empty input is reported as ERROR_SAVING without touching the file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Writing reuses the loader field, so CANCEL and onDestroy see the writer too.
            // Both spare it while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Checks if the app is currently in {@link PlaylistStatus#EXPANDING}.
     * 
     * @param context The current context of the app.
     * @return {@code true}, if app is currently in {@link PlaylistStatus#EXPANDING}, {@code false}
     * otherwise. 
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio72235_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the app is currently in 
     * {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     * 
     * @param context The current context of the app.
     * @return {@code true}, if app is currently in 
     * {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}, {@code false}
     * otherwise. 
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio72235_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the app is currently in 
     * {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     * 
     * @param context The current context of the app.
     * @return {@code true}, if app is currently in 
     * {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}, {@code false}
     * otherwise. 
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio72235_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets the current status of the app's playlist handling machinery.
     * 
     * @param newStatus New playlist status to be used to update status variable.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Status is kept both in memory for broadcasts and in preferences, so activities can query
        // it through readStatus without binding to the service.
        persistStatus("STATUS", newStatus);
    }
    
    /**
     * Sets the current status for some key.
     * 
     * @param key Lookup key for the parameter in persistent memory.
     * @param newStatus The status to be persisted.
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                    "com.dradatec.karamna.Audio72235.PlaylistManager", 
                    Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously on the worker thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Tells listening broadcast receivers that a playlist has been saved.
     * 
     * @param xmlFilename The filename of the XML file.
     */
    private void broadcastPlaylistSaved(String xmlFilename) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, xmlFilename);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Tells listening broadcast receivers that a playlist has NOT been handled correctly. 
     * 
     * @param xmlFilename The filename of the XML file (if known and relevant)
     * @param playlistId The ID of the playlist being handled (if known and relevant).
     */
    private void broadcastError(String xmlFilename, String playlistId) {
        
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(Audio72235_PlaylistManager.ACTION_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Reports the status at the time of the error, for example CANCELLED_LOADING or
            // ERROR_SAVING.
            intent.putExtra(EXTRA_STATUS, this.status.name());
            if (xmlFilename != null) {
                intent.putExtra(EXTRA_FILENAME, xmlFilename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Only the loader is spared during SAVING; a running expander is always cancelled below.
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish.
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    

    /**
     * Handles an {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}. Takes an
     * XML filename in the {@link #EXTRA_FILENAME} extra.
     * 
     * @param intent Expected to be a {@link #ACTION_LOAD LOAD}, {@link #ACTION_EXPAND EXPAND}
     * or {@link #ACTION_SAVE SAVE} intent. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 3600 * 1000 = 86,400,000 ms.
                // createLoadIntent passes 0L explicitly to turn the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                // A missing or empty filename is reported through ACTION_ERROR rather than
                // ACTION_PLAYLIST_NOT_LOADED.
                if (xmlFilename == null || "".equals(xmlFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFilename, null);
                    return;
                } else {
                    playlist = loadPlaylist(xmlFilename, maxAgeMillis);
                }
                // A cancel takes priority over a successful read. The playlist is then neither
                // shared nor announced as loaded.
                if (this.cancelRequested 
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())
                ) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(xmlFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        if (broadcastIntent != null) {
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getSharedPlaylist see the new one.
                            Audio72235_PlaylistManager.setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    if (broadcastIntent != null) {
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing was loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND. With none, it
                // ends in ERROR_EXPANDING without a playlist ID.
                Playlist playlist = Audio72235_PlaylistManager.getSharedPlaylist();
                
                Playlist out = null;
                String playlistId = null;
                boolean autoSave = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource IDs of the track arrays.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);;
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(xmlFilename)) {
                        autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before building, so a cancel that arrived earlier skips the
                    // expansion entirely.
                    if (cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
        
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, 
                                    playlist.title
                            );
                            if (this.expander != null) {
            
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesArrayResId);
                                titles = resources.getStringArray(titlesArrayResId);
                                descriptions = resources.getStringArray(descriptionsArrayResId);
                                trackTypes = resources.getStringArray(trackTypesArrayResId);
                                
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.author = playlist.author;
                                this.expander.date = playlist.date;
                                out = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }    
                    // Checked again after expand, because a cancel can arrive while it runs.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (out != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(out);
                        if (out != null) {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(Audio72235_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers and a later SAVE
                                // work on the expanded playlist.
                                Audio72235_PlaylistManager.setSharedPlaylist(out);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, out.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        // Saving comes after the EXPANDED broadcast. It moves the persisted status
                        // on to SAVING, then to SAVED or ERROR_SAVING.
                        if (autoSave) {
                            this.savePlaylist(out, xmlFilename);
                        }
                    } else {
                        // Reached when resources or the expander was null, or when the build gave
                        // null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The status is set before savePlaylist, which sets it again after checking its
                // input.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio72235_PlaylistManager.getSharedPlaylist();
                String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);;
                this.savePlaylist(playlist, xmlFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            } 
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, ahead of any queued intents, so a cancel reaches work
                // already running in onHandleIntent. The volatile fields let the worker thread see
                // it. As in onDestroy, a loader that is saving is left to finish.
                this.cancelRequested = true;
                // Set loader state to CANCELLED.
                if (this.status != PlaylistStatus.SAVING && this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any running expander as
                // well.
                this.stopSelf();
            } 
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
