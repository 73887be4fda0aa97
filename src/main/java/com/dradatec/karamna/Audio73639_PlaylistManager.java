package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class is an IntentService that loads, expands and saves a playlist in the background.
 *
 * The three main operations on a playlist are:
 *
 * 1. Loading - The playlist is read from a file on disk that was previously saved.
 * 2. Expanding - A new playlist is built from the current playlist and the track arrays
 *                held in the resources.
 * 3. Saving - The playlist is written to a file on disk.
 *
 * For each of these operations the IntentService provides:
 *
 * 1. An action that starts the operation via an Intent
 * 2. onHandleIntent() to implement the operation
 * 3. Local broadcasts to inform the caller of the success or failure of the operation.
 *    Their actions start with the prefix returned by getActionPrefix().
 */
public class Audio73639_PlaylistManager extends IntentService {
    
    // Broadcast intent actions
    static final String BROADCAST_PREFIX = "com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.";
    /**
     * Outcomes are sent only through LocalBroadcastManager, so receivers must register with it
     * rather than with a Context.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // Actions handled by this IntentService
    static final String ACTION_PREFIX = "com.dradatec.karamna.Audio73639.PlaylistManager.action.";
    /**
     * CANCEL is acted on in onStartCommand; LOAD, SAVE and EXPAND run one at a time on the
     * IntentService worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
    // Extra names, used by the IntentService itself as well as by clients
    static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // String: name of file of saved playlist
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // int: resourceId containing names of tracks
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // int: resourceId containing file names of tracks
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // int: resourceId containing descriptions of tracks
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // int: resourceId containing track types of tracks
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";  // long: maximum length of time in milli-secs since playlist was last saved
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean: if playlist should be saved after expanding
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // String: id of playlist
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // String: status of PlaylistManager
    
    // Used by SharedPreferences
    private static final String PREFERENCE_STATUS = "STATUS";

    static final String PREFERENCES = "com.dradatec.karamna.Audio73639.PlaylistManager"; // Name of preferences file where PlaylistManager status is persisted
    /**
     * Static, so every instance shares the current playlist, and it outlives onDestroy for as long
     * as the process lives.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	private LocalBroadcastManager broadcastManager;
 	/**
 	 * Never reset once set, so every later intent handled by this instance also sees the
 	 * cancellation.
 	 */
 	private volatile boolean cancelled;
 	private volatile Playlist.PlaylistLoader playlistTask;
 	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
	 * name, since valueOf throws on anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			ret = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
    public Audio73639_PlaylistManager() {
        super(Audio73639_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "com.dradatec.karamna.Audio73639.PlaylistManager.";
    }
    
    /**
     * Returns null when the load is cancelled or fails, the save is stale, the file is missing or
     * reading throws. Status records which, except that a cancelled open leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		this.playlistTask = new Playlist.PlaylistLoader();
		if (this.playlistTask != null) {	
			try {
				// Attempt to load the playlist from a previous save
				long now = System.currentTimeMillis();
				// now was taken before open, so time spent opening does not count toward the age.
				this.playlistTask.load(this, filename);
				if (this.playlistTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.playlistTask.isCancelled() || this.playlistTask.hasFailed())
					return ret;
				
				long savedAt = this.playlistTask.lastModifiedMillis;
				long age = now - savedAt;
				// A maxAge of zero or less turns the check off. A negative age, where the save is
				// stamped later than now, counts as stale. Example: maxAge 86,400,000 (one day)
				// and a save 25 hours old give age 90,000,000, so STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = this.playlistTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		}
		return ret;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives. onHandleIntent only reaches
		// queued intents after the running one ends, so cancelling must happen here to stop a task
		// in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any running task before the intent is queued for onHandleIntent
            this.cancelled = true;
            // A save in progress is not cancelled, so the file is not left half written.
            if (status != PlaylistStatus.SAVING && this.playlistTask != null)
            	this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expandTask != null)
            	this.expandTask.cancel();
            // stopSelf leads to onDestroy, which cancels pending or running tasks as well. The
            // CANCEL intent is still queued below but does nothing in onHandleIntent.
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}    
    
	@Override
	public void onDestroy() {
		// The loader is spared while SAVING so a write in progress is not cancelled; expansion is
		// always cancelled.
		if (status != PlaylistStatus.SAVING)
			if (this.playlistTask != null && (this.playlistTask.isPending() || this.playlistTask.isRunning()))
				this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning()))
			this.expandTask.cancel();

        super.onDestroy();
	}
	
    /**
     * Handles the load, expand and save actions and reports the outcome via broadcasts,
     * setting and persisting the status along the way.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = null;
                // Without the extra, saves older than one day count as stale; createLoadIntent
                // passes 0 to turn the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once without touching disk.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    currentPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped if a cancel came in meanwhile. expandTask may still be set from an
                    // earlier expand in this instance.
                    if (this.cancelled || (this.playlistTask != null && this.playlistTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (currentPlaylist != null) {
                    	if (currentPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers calling
                            // getCurrentPlaylist see it.
                            setCurrentPlaylist(currentPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                    	}   
                    } else {	
                    	// No playlist was loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why: STALE, NOT_FOUND or ERROR_LOADING, which also
                        // covers an open that failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } 
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor playlist id.
                if (sourcePlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	String filename = null;
            	boolean saveIt = false;
                Playlist newPlaylist = null;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                	sourcePlaylistId = sourcePlaylist.id;
	                // Each resource id defaults to 0, which getStringArray rejects with
	                // Resources.NotFoundException, so all four extras are required.
	                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off; a null one does not, and savePlaylist
	                // then reports ERROR_SAVING.
	                saveIt =  "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (this.cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylist.id);
                	return;
                } else if (sourcePlaylist != null) {
	                Resources resources = getResources();
	                if (resources != null) {
	                	this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);	
	                	if (this.expandTask != null) {
			                String[] files = resources.getStringArray(filesResId);
			                String[] titles = resources.getStringArray(titlesResId);
			                String[] descriptions = resources.getStringArray(descriptionsResId);
			                String[] trackTypes = resources.getStringArray(trackTypesResId);
			    			// Description, version, shuffle and repeat carry over from the source
			    			// playlist.
			    			this.expandTask.description = sourcePlaylist.description;
			    			this.expandTask.version = sourcePlaylist.version;
			    			this.expandTask.shuffleMode = sourcePlaylist.shuffleMode;
			    			this.expandTask.repeatMode = sourcePlaylist.repeatMode;
		                	newPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
	                	}
	                }
                }
                // Checked before the result, so a cancel during addTracks wins even if a playlist
                // was built.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylistId);
                } else if (newPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given the new playlist.
                	AudioService.onPlaylistExpanded(newPlaylist);
                	if (newPlaylist != null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Made current before the broadcast, as on load.
	                    setCurrentPlaylist(newPlaylist);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                	}
                	// Saving follows the EXPANDED broadcast and sends its own SAVED or ERROR
                	// broadcast.
                	if (saveIt)
                		savePlaylist(newPlaylist, filename);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; if there is none, the result is
                // ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancelling is done in onStartCommand instead
            }
        }
    }

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or if writing throws, status
	 * becomes ERROR_SAVING and an error broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// The writer goes into playlistTask so onDestroy can find it, and the SAVING status
        	// keeps it from being cancelled there.
        	this.playlistTask = new Playlist.PlaylistLoader(playlist);            	
        	if (this.playlistTask == null)
        		return;
    		try {
    			this.playlistTask.save(this, filename);
                // All is well so set status and send a broadcast
                setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	    		return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Every transition is persisted so readStatus, isLoadingOrExpanding, isExpanding and
	 * isSavingOrExpanding see it from outside this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String prefix, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefix, status.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}

 	/**
 	 * The status sent is the one last set, so callers set it before calling this.
 	 */
 	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio73639_PlaylistManager.playlist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio73639_PlaylistManager.class);
        ret.putExtra(Audio73639_PlaylistManager.EXTRA_FILENAME, filename);
        long maxAge = 0; // All saved playlists are fresh
        ret.putExtra(Audio73639_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

        return ret;
	}
	
	/**
	 * These read the persisted status, not a live instance, so they report the last transition
	 * written even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status != null) 
			ret = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status != null) 
			ret = status == PlaylistStatus.EXPANDING;
		return ret;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status != null) 
			ret = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return ret;
	}
	
}
