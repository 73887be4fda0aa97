/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in memory and also writes it to shared preferences, so the static readStatus
 * helpers can query it from any context. A load sets the static current playlist. An expand needs
 * that playlist and replaces it, and can chain into a save. A save writes the current playlist
 * out. Cancel requests are caught in onStartCommand before queuing and reach the worker through
 * volatile flags and the loader and expander objects.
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

public class Audio73638_PlaylistManager extends IntentService {

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = 
			"com.dradatec.karamna.Audio73638.PlaylistManager";

	// Custom keys
	private static final String STATUS_KEY = "STATUS";

	// Custom actions
	private static final String ACTION_SAVE = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.action.SAVE";

	// Custom actions
	private static final String ACTION_EXPAND = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.action.EXPAND";

	// Custom actions
	private static final String ACTION_LOAD = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.action.LOAD";
	
	// Custom actions
	private static final String ACTION_CANCEL = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_LOADED"; 

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
			
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast actions
	private static final String BROADCAST_ERROR = 
			"com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = 
			"com.dradatec.karamna.PlaylistManager.extra.FILENAME";

	// Extras
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extras
	private static final String EXTRA_PLAYLIST_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

	// Extras
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras
	private static final String EXTRA_FILES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	
	// Extras
	private static final String EXTRA_TITLES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	
	// Extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Extras
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Extras
	private static final String EXTRA_STATUS = 
			"com.dradatec.karamna.PlaylistManager.extra.STATUS";
	
	// Default max age of playlist in ms
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
			1000 * 60 * 60 * 24;
	
	/**
	 * Held statically, so it outlives each service instance. It is the playlist that expand and
	 * save requests work on, and it is null until something sets it.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Loader of the current load or save, kept in a field so that onStartCommand and onDestroy can
	 * mark it cancelled from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last written by setStatus. It is read by broadcastError, and by the cancel
	 * and destroy paths to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request. The load and expand paths check it before and after their work.
	 */
	private volatile boolean cancelled;
	
	public Audio73638_PlaylistManager() {
		super(Audio73638_PlaylistManager.class.getSimpleName());

	}

    public static String getKeyPrefix() {
        return "com.dradatec.karamna.Audio73638.PlaylistManager.";
    }

	/**
	 * Builds a load intent addressed to this service class for the given file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(
				ACTION_LOAD, null, context, 
				Audio73638_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	
	private void broadcastSaved(String filename) {
		
		// broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Sends the ERROR broadcast with the current status name, so receivers can tell a cancellation
	 * from a failure. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Writes playlistToSave to filename. It ends in SAVED with a SAVED broadcast. It ends in
	 * ERROR_SAVING with an ERROR broadcast when the playlist is null, the name is null or empty,
	 * or save throws IOException. Other exceptions are not caught here.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && 
				!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so a cancel request can see it. The SAVING status set just above
			// tells onStartCommand and onDestroy not to mark it cancelled.
			this.playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs before the intent is queued, so a cancel takes effect while an earlier request is still
	 * being handled on the worker thread. The cancel intent is still passed to super, which queues
	 * it, and onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A save in progress is left to finish; only a loader used for loading is marked
				// cancelled.
				if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued request on the worker thread. Each branch sets a starting status, does
	 * its work and normally ends with one of the LOADED, NOT_LOADED, EXPANDED or ERROR broadcasts.
	 * An expand that also saves sends the save outcome as well.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 86,400,000 ms (1000 × 60 × 60 × 24).
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a playlist that did load is still
					// discarded here. By then loadPlaylist has already passed it to
					// AudioService.onPlaylistLoaded.
					if (cancelled || 
							(this.playlistFile != null && (this.playlistFile.isCancelled())) ||
							(this.expander != null && expander.isCancelled())) {

						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					if (playlist == null) {
						
						// broadcast
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING. It is still LOADING if the loader was cancelled.
						loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else {
						if (playlist != null) {

							// broadcast
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Becomes the input of later expand and save requests.
							setCurrentPlaylist(playlist);

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);

						}
					}
				}
				else {
					// Reached for a null or empty file name. When the name is null, the ERROR
					// broadcast carries no file name extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand works on the playlist left by an earlier load or expand. With none, it
				// ends in ERROR_EXPANDING and the broadcast carries neither a file name nor an id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// Get the resource IDs
					int playlistFilesResId = intent.getIntExtra(
							 EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(
							 EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(
							 EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTracksResId = intent.getIntExtra(
							 EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							 intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty file name. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? 
							 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : 
								 false;
							
					if (cancelled) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
					
							// Kept in the field so a cancel request can stop the expansion while
							// it runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.title);
												
							if (expander != null) {
								String[] filesArray = 
										res.getStringArray(playlistFilesResId);
	
								String[] titlesArray = 
										res.getStringArray(playlistTitlesResId);
	
								String[] descriptionsArray = 
										res.getStringArray(playlistDescriptionsResId);
								
								String[] trackTypesArray = 
										res.getStringArray(playlistTracksResId);
							
								// Copy title, description, folder and version
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.folder = currentPlaylist.folder;
								playlistExpander.version = currentPlaylist.version;
																
								// Process and get the result
								expandedPlaylist = playlistExpander.expand(
										filesArray, 
										titlesArray, 
										descriptionsArray, 
										trackTypesArray).build();
								
							}
						}
					}
					// This check runs after the expansion, so a cancel that arrives during
					// expand discards the result and reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, although the current
						// playlist is replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// broadcast
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs within this same call, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			
			// Saves the current playlist; a null playlist or a missing name ends in ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
				savePlaylist(playlistToSave, filename);
				
				return;
			}
			
		}
	}

	/**
	 * Static, so other components can query the status without a service instance. It returns
	 * UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				wrapper.getSharedPreferences(
						PREFS_NAME, 
						AudioService.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, AudioService.MODE_PRIVATE);
		
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());   
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();   
			}
		}		
	}

	
	/**
	 * Every status change goes through here, which keeps the in-memory field and the stored value
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
	 * the age check. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or
	 * with the status unchanged when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		this.playlistFile = new Playlist.PlaylistLoader();
		boolean hasData = false;
		if (this.playlistFile != null) {
			hasData = true;
		}
		if (hasData) {

			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
				// A cancelled loader leaves the status unchanged and returns null; a failed one sets
				// ERROR_LOADING.
				if (this.playlistFile.isCancelled()
						|| this.playlistFile.hasFailed()) {
					// canceled or had problem
					if (this.playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Not stale?
					long ageMillis = now - this.playlistFile.lastModifiedMillis;
					// Example: with maxAge 86,400,000, a file modified 90,000,000 ms before now is
					// STALE. A last-modified time later than now gives a negative age and is also
					// STALE, unless maxAge is 0 or below.
					if (maxAge <= 0 ||
							ageMillis >= 0 && ageMillis <= maxAge) {
					
						Playlist playlist = this.playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);	
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
    	
	/**
	 * These checks read the stored status, so they report the latest request's state to any
	 * component, not only to this service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
    // Stop pending load or expansion work when the service is destroyed
    @Override
    public void onDestroy() {
    	
    	// A loader is marked cancelled only while it is running or pending and no save is
    	// underway. The expander is cancelled under the same running-or-pending test.
    	if (this.status != PlaylistStatus.SAVING &&
    			this.playlistFile != null &&
    			(this.playlistFile.isRunning() ||
    					this.playlistFile.isPending())) {
    		
	        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        
        if (this.expander != null && 
        		(this.expander.isRunning() || this.expander.isPending())) {
        	this.expander.cancel();
        }
        
    	super.onDestroy();
    }

	
}
