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
 *  Loads, saves and expands playlists in background in an IntentService
 */
public class Audio73601_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and mark these
	 * tasks cancelled while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Mirrors the value persisted under "STATUS"; setStatus() writes both together.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Once set, this stays true for the rest of this service instance, so every LOAD or EXPAND
	 * handled afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager used to report the results
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance. EXPAND reads it, and LOAD, EXPAND and
	 * setCurrentPlaylist() replace it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio73601_PlaylistManager() {
		super("Audio73601_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.dradatec.karamna.Audio73601.PlaylistManager.";
	}
	
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dradatec.karamna.Audio73601.PlaylistManager.action.LOAD", null, context, Audio73601_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the age check, so any playlist found on disk is accepted. The
		// one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads and returns a playlist
	 * @param filename
	 * @param maxAge Maximum age of the file to treat as valid - note
	 * that if maxAge is 0 then the age of the loaded playlist is ignored
	 * @return The playlist or null if none could be found
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so a CANCEL or onDestroy() on the main thread can mark this load
		// cancelled.
		Playlist.PlaylistLoader loader = loadTask = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request. For
				// example, with a timestamp 1000 ms earlier and a maxAge of 86400000, the playlist
				// counts as fresh.
				long currentTime = System.currentTimeMillis();
				
				loadTask.load(this, filename);
				
				// If the loadTask was cancelled, return silently (no status update)
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// A negative age (timestamp later than currentTime) counts as stale whenever
					// maxAge is positive.
					long cacheAge = ((currentTime - loadTask.lastModifiedMillis));
					
					// If maxAge == 0 just return what we found and don't worry about age
					if (maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge)) {
						result = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
		    		} else {
		    			// The result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with
		    			// status STALE.
		    			setStatus(PlaylistStatus.STALE);
		    		}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on cancel, failure, stale, missing or unreadable file. After a silent cancel, the
		// status is still LOADING.
		return result;
	}
	
	/**
	 * Returns the current playlist
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist to use
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns true if a playlist is in the process of being expanded in the background. Determined by
	 * reading the shared preferences value
	 * @param contextWrapper
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is in the process of being loaded or expanded in the background. Determined by
	 * reading the shared preferences value
	 * @param contextWrapper
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is in the process of being saved or expanded in the background. Determined by
	 * reading the shared preferences value
	 * @param contextWrapper
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

    	// Get a local broadcast manager instance we can use
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If in process of saving, let it complete
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			// A save also runs through loadTask, so skipping the save case lets the file write
			// finish.
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel an expansion which may be in progress
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
    	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
				
			if ("com.dradatec.karamna.Audio73601.PlaylistManager.action.LOAD".equals(action)) {
	    		// LOADING is persisted even for a request that is then rejected for having no
	    		// filename.
	    		setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
	    		long maxAgeMillis = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default to a maximum age of one day
	    		
	    		// Stop loading if no filename was given
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    			
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A task still left cancelled by earlier work in this instance also gives
				// CANCELLED_LOADING.
				if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist == null) {
						// Send a notification of this so that other parts of the application can read it
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Pass the current status along
						statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", this.status.name());
						statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(statusIntent);
					} else {
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers that call getCurrentPlaylist()
							// see the new playlist.
							currentPlaylist = playlist;
							statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
							statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
				}
			} else if ("com.dradatec.karamna.Audio73601.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		Playlist playlist = null;
	    		String playlistId = null;
	    		// Expansion always works on the last loaded playlist. Without one, the request
	    		// ends in ERROR_EXPANDING with no filename or id extras.
	    		Playlist previousPlaylist = getCurrentPlaylist();
	    		if (previousPlaylist != null) {
	    			playlistId = previousPlaylist.id;
				
					int filesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// File to save the expanded playlist to
		    		String autosaveFilename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here. A null filename still passes,
					// and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(autosaveFilename) ? intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
	    		    			
	    	    	// If cancelled, do not proceed with expanding
	    	    	boolean cancelledBeforeExpanding = cancelled;
	    	    	if (cancelledBeforeExpanding) {
	    	    		playlist = null;
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    	    	// Expand the last loaded playlist
	    	    	} else if (previousPlaylist != null) {
	    		    	Resources resources = getResources();
	    		    	
	    		    	if (resources != null) {
				    		expandTask = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
				    		
				    		if (expandTask != null) {
				    			String[] filenames = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] audioTypes = resources.getStringArray(trackTypesResId);
				    			
				    			// Copied so the expanded playlist keeps the source playlist's
				    			// metadata; the constructor takes only id and name.
				    			expandTask.description = previousPlaylist.description;
				    			expandTask.author = previousPlaylist.author;
				    			expandTask.link = previousPlaylist.link;
				    			expandTask.version = previousPlaylist.version;
				    			
		    		    		playlist = expandTask.expand(filenames, titles, descriptions, audioTypes).build();
				    		}
	    		    	}
	    	    	}
	    			
	    			// Check whether the expansion was cancelled
	    			if (cancelledBeforeExpanding) {
	    				// Already reported as cancelled above
	    			} else if ((expandTask != null) && expandTask.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    	    	} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist is not replaced until the lines below; this call
						// receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}

						if (saveAfterExpanding) {
				    		// Runs after the EXPANDED broadcast, so the final status becomes SAVED
				    		// or ERROR_SAVING.
				    		savePlaylist(playlist, autosaveFilename);
						}
	    	    	} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    	    	}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	} else if ("com.dradatec.karamna.Audio73601.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		// Saves whatever playlist is current; with none, savePlaylist() reports
	    		// ERROR_SAVING.
	    		Playlist playlist = getCurrentPlaylist();
	    		String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
	    		savePlaylist(playlist, filename);
	    	} else if ("com.dradatec.karamna.Audio73601.PlaylistManager.action.CANCEL".equals(action)) {
	    		// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {  
		// Handled here on the main thread because onHandleIntent would reach CANCEL only after all
		// earlier queued work.
		if (intent != null && "com.dradatec.karamna.Audio73601.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set cancelled state so that running and queued work is abandoned
			cancelled = true;
			
			if (status != PlaylistStatus.SAVING && loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
            	expandTask.cancel();
			}
			
			// The resulting onDestroy() marks any running tasks cancelled, and IntentService drops
			// intents still queued.
			stopSelf();
		}
	    // The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
	    return super.onStartCommand(intent, flags, startId);
	 }
	
	/**
	 * Save the new status to the Shared Preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// Save the status to the shared preferences file so that other components can read it
		SharedPreferences sharedPrefs = getSharedPreferences("com.dradatec.karamna.Audio73601.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
		
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() from other components sees the
				// new value as soon as this returns.
				editor.commit();			
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {    	
    	// UNKNOWN until any status has been saved.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.dradatec.karamna.Audio73601.PlaylistManager", 
				ContextWrapper.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf() throws IllegalArgumentException if the stored name is not a current
    		// constant, so renaming a PlaylistStatus constant breaks reading values saved earlier.
    		status = PlaylistStatus.valueOf(statusStr);
		}
    		
    	return status;
	}

	/**
	 * Notify rest of application that playlist was successfully saved.
	 * The name of the saved file is passed as an extra.
	 * @param destFilename
	 */
	private void broadcastPlaylistSaved(String destFilename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_SAVED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", destFilename);
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the kind of failure; filename and id are added only when non-null.
		statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}
	
		
	/**
	 * Saves the playlist to the given file and broadcasts the result
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename skips the write and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);  
    			
			// Reusing loadTask lets onDestroy() see the SAVING status, and lets a CANCEL mark this
			// saver cancelled.
			this.loadTask = new Playlist.PlaylistLoader(playlist);
	    		
			if (loadTask == null) {
				return;
			}
			try {
				this.loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		
		// Reached on invalid input or an IOException from save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
