/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist. Each of these records a
 * PlaylistStatus in private SharedPreferences, so the static isExpanding-style helpers can read
 * progress from other components. The static currentPlaylist is the shared hand-off: a load or
 * expand stores its result there just before broadcasting, and expand and save read their input
 * from it, so it must first be set by a load or by setCurrentPlaylist. Cancel intents act early,
 * in onStartCommand on the main thread, by flagging the running loader or expander through
 * volatile fields.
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

public class Audio73640_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = 
            "com.dradatec.karamna.Audio73640.PlaylistManager.";
    private static final String BROADCAST_PREFIX_ACTION = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix, which lacks the Audio73640.PlaylistManager segment that actions
     * and broadcasts carry, so receivers must use these constants rather than build keys from
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String BROADCAST_ERROR = 
            BROADCAST_PREFIX_ACTION + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
            BROADCAST_PREFIX_ACTION + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            BROADCAST_PREFIX_ACTION + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            BROADCAST_PREFIX_ACTION + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            BROADCAST_PREFIX_ACTION + "PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    

    /**
     * Name of the private preferences file holding the last status under STATUS_KEY; the file
     * outlives the service instance, so readStatus still reports a status after the service has
     * stopped.
     */
    private static final String STATUS_PREFS_NAME = "com.dradatec.karamna.Audio73640.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance and by the package-level getter and setter; in
     * this class it is written by setCurrentPlaylist and by the loaded and expanded broadcasts
     * just before they are sent.
     */
    private static Playlist currentPlaylist = null; // Playlist currently loaded
    
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status set through setStatus; volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Held so the main thread can cancel the current work; savePlaylist also stores its save
     * helper here, which is why cancelling skips the loader while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    
    public Audio73640_PlaylistManager() {
        super("Audio73640_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;        
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;        
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, whereas a LOAD intent built
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Special MAX_AGE_MILLISECS of 0 means don't care how old it is:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled on the worker thread.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true; // If we're in the middle of an operation it will exit
            // While saving, the loader field holds the save helper, so its state is left
            // unchanged.
            if(this.status != PlaylistStatus.SAVING && this.loader != null){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // still pending or running.
            this.stopSelf();
        }
        // The cancel intent is still queued like any other; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId); // Deliver Intent to onHandleIntent
    }

    @Override
    public void onDestroy() {
        // Only pending or running workers are marked cancelled, so a finished one keeps its state;
        // the loader is skipped while saving for the same reason as in onStartCommand.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;                
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each status change goes to both the field and the preferences, so readers inside and outside
     * the service see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, such as a broadcast, runs.
                editor.commit();
            }
        }        
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, 
                    Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself; the check below then overrides it with
                // CANCELLED_LOADING, and it also looks at any expander left over from an earlier
                // expand in this instance.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if(this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
                // broadcast carries that status, so receivers can tell these cases apart.
                if(playlist != null) {
                    this.broadcastPlaylistLoaded(playlist, filename);
                } else {
                    this.broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expanded = null;
                // Read once into a local, so the rest of the branch works on one playlist even if
                // the static field is replaced meanwhile.
                Playlist raw = currentPlaylist;
                if(raw == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String rawPlaylistId = raw.id;
                // A missing id extra yields 0, which is not a valid resource id, so callers need
                // to pass all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME); // Only used if saving after expanding
                // Only an empty filename switches saving off here; a null filename with the flag
                // set still reaches savePlaylist, which then records ERROR_SAVING and broadcasts
                // an error.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, rawPlaylistId);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(raw.id, raw.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = raw.title;
                            this.expander.description = raw.description;
                            this.expander.source = raw.source;
                            this.expander.date = raw.date;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled from the main thread is reported as cancelled even if
                // build returned a playlist, so no expanded broadcast is sent.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, rawPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // The status is set before broadcasting so receivers that read it see
                    // EXPANDED. AudioService is given the expanded playlist.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    expanded = playlist;
                    if(expanded != null) {
                        this.broadcastPlaylistExpanded(expanded);
                    }
                    // Saving runs after the expanded broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, so EXPANDED stays stored only briefly in
                    // that case.
                    if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, rawPlaylistId);                    
                }
            } else if(ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                this.savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale or not found, or hits an IO error. On
     * cancel the status is left as the caller set it; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(this.loader.isCancelled() || this.loader.hasFailed()) { // Too bad -- fail
                    if(this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long age = now - this.loader.lastModifiedMillis;
                // Example: with a max age of 3,600,000 ms, a lastModifiedMillis 1,000 ms after now
                // gives an age of -1,000, which also counts as STALE; a max age of 0 skips both
                // tests.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about fresh playlists only, and before onHandleIntent
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);                    
            return;
        }
        // The status becomes SAVING before the loader field is replaced, so the main thread never
        // sees this save helper under another status and marks it cancelled.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);                    
        }        
    }

    private void broadcastError(String filename, String rawPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one setStatus stored just before, such as CANCELLED_EXPANDING or
        // ERROR_SAVING, which is how receivers tell the error cases apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // This method broadcasts errors either while loading, expanding or saving, and therefore
        // may be sent with or without a filename/playlist:  
        if(filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if(rawPlaylistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, rawPlaylistId); }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so a receiver calling getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for loads; after this, expand and save intents work on the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
}
