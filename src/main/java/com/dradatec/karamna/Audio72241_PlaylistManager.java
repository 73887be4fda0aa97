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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each step writes a PlaylistStatus to a field and to shared preferences, and results go out as
 * local broadcasts. Cancel requests are caught in onStartCommand so they reach work already
 * running.
 */
public class Audio72241_PlaylistManager extends IntentService {
	
	/** The prefix for all the actions defined by this service. */
	public static String getActionPrefix() { return "com.dradatec.karamna.Audio72241.PlaylistManager."; }

	/** Name of the shared preferences holding the status of the manager. */
	private static final String PREFERENCES_NAME = "com.dradatec.karamna.Audio72241.PlaylistManager";

	/** Action: load a playlist from a file. */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	
	/** Action: expand a playlist using information from string array resources. */
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	
	/** Action: the user can cancel an action if he/she wants. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Broadcast Action: an error occurred; carries the current status. */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** Action: save a playlist into a file. */
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	/** Broadcast Action: the playlist was loaded from a file. */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast Action: the playlist was not loaded from a file. */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast Action: the playlist was expanded. */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast Action: the playlist was saved to a file. */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Extra: the filename of the file to be loaded or saved. */
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    
	/** Extra: the playlist is stale if its age (in milliseconds) is greater than this value. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Extra: the status of the playlist. */
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	
	/** Extra: the ID of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra: the string array resource ID holding the track files. */
	private static final String EXTRA_FILES_RESOURCE_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra: the string array resource ID holding the track titles. */
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra: the string array resource ID holding the track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra: the string array resource ID holding the track types. */
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /** Extra: the playlist should automatically be saved after the expansion has completed. */
    private static final String EXTRA_SAVE_AFTER_COMPLETING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * Keys used inside the PREFERENCES_NAME shared preferences file.
	 */
	private static final class PreferenceKeys {
		private PreferenceKeys() {}
		static final String STATUS = "STATUS";
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel request and read by the worker. Nothing in this class
	 * sets it back to false, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Static, so it outlives the service instance and is shared with every caller in the process.
     * It is null until a load or setCurrentPlaylist provides one.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Holds the loader of the latest load or save so cancel requests and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    
    /**
     * Holds the expander of the latest expansion, for the same reason.
     */
    private volatile Playlist.PlaylistExpander builder;
    
	public Audio72241_PlaylistManager() {
		super(Audio72241_PlaylistManager.class.getSimpleName());
	}

	// === STATIC METHODS =================================================
	
	/** Creates a Intent to start the playlist manager using
	 *  the ACTION_LOAD_PLAYLIST action. Uses no expiration time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio72241_PlaylistManager.class);
	    result.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
	    // fall back to one day (86400000 ms).
	    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
		}
	
	/**
	 * Loads a playlist from a file.
	 * @param maxAgeMillisecs Expiration time in milliseconds
	 * @return The playlist loaded from the file (or null)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    // Returns null when the file is stale, missing, unreadable or cancelled, or when the
	    // loader reports an error. A cancel leaves the status as the caller set it; an error sets
	    // ERROR_LOADING.
	    Playlist result = null;
		
		// Stored in the field before loading so a cancel can flag it mid-load.
		this.store = new Playlist.PlaylistLoader();
		
		if (this.store != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				this.store.load(this, filename); // load the file synchronously
				
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					long ageMillisecs = now - this.store.lastModifiedMillis;
					// A negative age (timestamp later than now) is stale too. Example: maxAge
					// 86400000 and a file saved 90000000 ms ago gives STALE, while maxAge 0 skips
					// the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					    setStatus(PlaylistStatus.STALE);
					}
					else {
						Playlist playlist = this.store.getPlaylist(this); // construct the Playlist object
						setStatus(PlaylistStatus.FRESH);
						
						// Runs before the caller's broadcast, so AudioService hears of the
						// playlist first.
						AudioService.onPlaylistLoaded(playlist);
						
						result = playlist;
					}
				}
				else if (this.store.hasFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant, so renaming PlaylistStatus constants affects values already
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PreferenceKeys.STATUS)) {
				String status = prefs.getString(PreferenceKeys.STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio72241_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio72241_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	// === LIFECYCLE ======================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // The loader is not cancelled while saving, because savePlaylist reuses this field for the
        // saver.
        if (this.status != PlaylistStatus.SAVING && this.store != null) {
        	if (this.store.isRunning() || this.store.isPending()) {
        		// Ask the running loader to stop
        		this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
        	this.builder.cancel();
        }
        
		super.onDestroy();
	}

	/**
	 * Processes an Intent passed to Context.startService().
	 * The specific operation is determined depending on the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day expiry; createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name never reaches the loader.
				if (filename != null && !"".equals(filename)) {
				    playlist = loadPlaylist(filename, maxAgeMillisecs);
				    
				    // Cancellation is reported as an error broadcast with CANCELLED_LOADING, not
				    // as "not loaded".
				    if (this.cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
				    }
				    else if ((this.store != null && this.store.isCancelled()) || 
				    		 (this.builder != null && this.builder.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
				    }
				    else {
				    	if (playlist != null) {
				    		// MAIN ACTIVITY WILL BE NOTIFIED
	            			broadcastPlaylistLoaded(playlist, filename);
				    	}
				    	else {
	            			// The broadcast carries the status set by loadPlaylist (STALE,
	            			// NOT_FOUND or ERROR_LOADING), or LOADING if the loader was
	            			// cancelled.
	            			broadcastPlaylistNotLoaded(filename);
				    	}
				    }
				}
				else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist; without one nothing is
				// expanded.
				final Playlist THE_BASE_PLAYLIST = getCurrentPlaylist();
				if (THE_BASE_PLAYLIST != null) {
					final String THE_BASE_PLAYLIST_ID = THE_BASE_PLAYLIST.id;
					// Each ID must name a string array, since with the default 0 getStringArray
					// throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the save flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterCompleting = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_COMPLETING, false);
					
					Playlist extendedPlaylist;
					// A cancel received before this point skips the expansion.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, THE_BASE_PLAYLIST.id);
						extendedPlaylist = null;
					}
					else {
						extendedPlaylist = expandPlaylist(THE_BASE_PLAYLIST, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
					}
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					}
					else if ((this.builder != null && this.builder.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, THE_BASE_PLAYLIST_ID);
                    }
				    else if (extendedPlaylist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	AudioService.onPlaylistExpanded(extendedPlaylist);
				    	
	            		// MAIN ACTIVITY WILL BE NOTIFIED
						Intent broadcast = new Intent();
		        	    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		        	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		        	    // Replaced before the broadcast so receivers calling getCurrentPlaylist
		        	    // get the expanded playlist.
		        	    setCurrentPlaylist(extendedPlaylist);
			        	broadcast.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
		        	    broadcastManager.sendBroadcast(broadcast);
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterCompleting) {
							savePlaylist(extendedPlaylist, filename);
						}
					}
					else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, THE_BASE_PLAYLIST_ID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Synchronous
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; null leads to ERROR_SAVING.
				Playlist playlistToBeSaved = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToBeSaved, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent would see a
	 * cancel only after the running intent finishes. The cancel intent is still passed to super
	 * and handled there as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.status != PlaylistStatus.SAVING && this.store != null) {
			         // The loader is stopped by setting its state directly; the expander has its
			         // own cancel().
			         this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.builder != null) {
			         this.builder.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats these cancellations.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	// === PRIVATE METHODS ================================================

	
	/**
	 * Expands a playlist using launcher-specific information from
	 * string array resources.
	 * @return The expanded playlist (or null)
	 */
	private Playlist expandPlaylist(
			final Playlist playlist,
			int filesResourceId,
			int titlesResourceId,
			int descriptionsResourceId,
			int trackTypesResourceId) {
	    // Copies description, created, author and version from the base playlist and adds tracks
	    // from the four string arrays. The id and name go to the expander constructor.
	    Playlist result = null;
	    
		if (playlist != null) {
			final Resources theResources = this.getResources();
			if (theResources != null) {
			    // Stored in the field before the arrays are read so a cancel can reach it.
			    this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    if (this.builder != null) {
					final String[] fileNames = theResources.getStringArray(filesResourceId);
					final String[] titleStrings = theResources.getStringArray(titlesResourceId);
					final String[] descriptionStrings = theResources.getStringArray(descriptionsResourceId);
					final String[] trackTypesStrings = theResources.getStringArray(trackTypesResourceId);
					
					Playlist.PlaylistExpander builder = this.builder;
					builder.description = playlist.description;
					builder.date = playlist.date;
					builder.author = playlist.author;
					builder.version = playlist.version;
					
					result = builder.expand(fileNames, titleStrings, descriptionStrings, trackTypesStrings).build();
			    }
			}
		}
		
		return result;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader in this field. onDestroy checks for the SAVING status so it does
			// not cancel this save.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
		            this.store.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
				    broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the current playlist before sending so receivers see it.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either being
	 * absent. The status name is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The field feeds the broadcasts, and the preferences copy serves readStatus and the static
	 * checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PreferenceKeys.STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
