/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist and reports each outcome through local
 * broadcasts. Each step records its PlaylistStatus in a volatile field and in private shared
 * preferences, so readStatus and the static is* helpers can report progress to any caller with a
 * ContextWrapper. A load reads a file through PlaylistLoader and can reject it by age. An expand
 * builds a new playlist from four string-array resources through PlaylistExpander and can then
 * save it, and a save writes currentPlaylist through a loader that wraps it. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the loader or expander that the worker
 * checks after each step.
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

public class Audio73600_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; broadcastError copies its name into the broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the reading loader during a load but is replaced by a saving loader in savePlaylist,
	 * which is why the cancel paths check for SAVING before touching it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	// Static reference to the currently loaded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so the playlist outlives the service instance; it is set after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Extra keys for use with service start command intents
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extra keys for use with broadcast intents
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

	// Actions for use with start command intents 
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";			
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	// Broadcast types
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, in place of the one-day
	 * default used by onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio73600_PlaylistManager() {
		super("Audio73600_PlaylistManager");
	}

	public static String getPackagePrefix() {
		return "com.dradatec.karamna.Audio73600.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN until a status has been stored; otherwise valueOf turns the stored name back
	 * into the enum, so it must be a PlaylistStatus constant name, as writeStatusPref writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.dradatec.karamna.Audio73600.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcast an error when loading, expanding or saving the playlist fails
	 * @param filename the name of the file involved, or null
	 * @param playlistId the id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the moment of failure tells receivers which phase failed, for example
        // CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so a cancel takes effect here at once instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is left alone during SAVING because it is then the saving loader; the
				// worker sees the CANCELLED state through isCancelled().
				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued for onHandleIntent, which ignores
		// ACTION_CANCEL because it matches none of its branches.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Do what needs to be done to shut down the service
	 */
	@Override
	public void onDestroy() {
		// Only a pending or running loader or expander is stopped, and the saving loader is again
		// excluded, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 86,400,000 ms (one day); createLoadIntent sets
				// 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and ends with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					// Load playlist from disk
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// See if the loading or expanding was cancelled
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked after loadPlaylist returns, through the service
						// flag or either worker object, and replaces any status that loadPlaylist
						// set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
	            	if (playlist != null) {
		            	// Loaded playlist from disk file
	            		if (playlist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is replaced before the broadcast, so receivers that
				            // call getCurrentPlaylist see the new playlist.
				            currentPlaylist = playlist;
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		// Could not load the playlist
				    	// Broadcast way to tell UI the playlist was NOT loaded
				    	Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Status explains why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
				        // if the loader was cancelled without an exception.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	            	}
				} else {
					// No filename :(
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Stays null unless the expander builds a playlist; a null value sends the outcome
				// below to ERROR_EXPANDING.
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Get playlist from memory
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
					String playlistId = playlist.id;
                    // Which resources were passed in as params?
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise; 0 is the value
                    // an absent extra yields.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the save flag and a filename other than the
					// empty string; savePlaylist checks the filename again for null and empty.
					boolean saveAfterExpanding =
							!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This catches only a cancel that arrived before the expander existed; later
					// cancels are caught through playlistExpander.isCancelled() below.
					if (cancelled) {
				    	// Cancelled
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
	            	} else {
		                if (playlist != null) {
		                	// Get access to resources
		                	Resources res = getResources();
		                	if (res != null) {
		                		// Stored in the field so onStartCommand and onDestroy can cancel
		                		// it while expand runs.
		                		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                		if (playlistExpander != null) {
			                    	// Get resources
			                    	String[] files = res.getStringArray(filesResId);
			                    	String[] titles = res.getStringArray(titlesResId);
			                    	String[] descriptions = res.getStringArray(descriptionsResId);
			                    	String[] trackTypes = res.getStringArray(trackTypesResId);
			                    	// Reads the volatile field once for the rest of the setup.
			                    	Playlist.PlaylistExpander expander = playlistExpander;
			                    	// The expander takes its header fields from the source
			                    	// playlist.
			                    	expander.description = playlist.description;
			                    	expander.version = playlist.version;
			                    	expander.author = playlist.author;
			                    	expander.date = playlist.date;
			                    	//
			                    	// Expand the playlist
			                    	//
			                    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                		}
		                	}
		                }
	            	}
	            	// Checked before the result, so a cancel during expand wins even when a
	            	// playlist was built.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}
            		if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);

	                	// AudioService receives the expanded playlist; currentPlaylist is
	                	// replaced only below.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                
    		    		// Make expanded playlist available
    		    		if (expandedPlaylist != null) {
	    		            // Broadcast way for UI to know that playlist is ready.
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Swapped in before the broadcast, so receivers of the expanded id can
			                // find the playlist through getCurrentPlaylist.
			                currentPlaylist = expandedPlaylist;
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    		    		broadcastManager.sendBroadcast(broadcastIntent);
    		    		}
    		    		if (saveAfterExpanding) {
    		    			// The save runs on the same worker thread right after the broadcast
    		    			// and moves the status on to SAVED or ERROR_SAVING.
    		    			savePlaylist(expandedPlaylist, filename);
    		    		}
	                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    // Broadcast way for UI to know that playlist expansion failed
	                    broadcastError(null, playlistId);
	                }
            	} else {
            		// No playlist in memory to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// With no loaded playlist, the error broadcast carries neither a filename nor
            		// a playlist id.
            		broadcastError(null, null);
            	}
			}
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current, which is the expanded one after a successful
            	// expand; a null playlist or filename ends in ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
        	}
		}
	}

	/**
	 * Load the playlist from disk.
	 * Load from disk can be checked against timestamp to limit aging.
	 * @param filename playlist file name
	 * @param maxAgeMillisecs playlist load from disk max age (zero or less for no limit)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Load the playlist
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		Playlist playlist = null;
        	try {
        		// The clock is read before loading, so time spent reading the file doesn't count
        		// toward its age.
        		long currentTimeMillis = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled()
        				&& !playlistLoader.hasFailed()) {
        			// A max age of zero or less accepts any file; otherwise a file is STALE if it
        			// is older than the limit or its timestamp lies in the future. For example,
        			// with a limit of 86,400,000 ms, a file modified 90,000,000 ms ago gives
        			// ageMillis 90,000,000 and is rejected.
        			long ageMillis = currentTimeMillis - playlistLoader.lastModifiedMillis;
        			// Reject a playlist file older than the max age
        			if (!(maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs))) {
        				// Loaded playlist from disk file
        				playlist = playlistLoader.getPlaylist(this);
        				// Status stays LOADING and null is returned if the loader was cancelled.
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is told before onHandleIntent sends its broadcast and sets
        				// currentPlaylist.
        				AudioService.onPlaylistLoaded(playlist);	            			
        			} else {
        				// A stale file leaves playlist null, so onHandleIntent broadcasts
        				// PLAYLIST_NOT_LOADED with status STALE.
        				setStatus(PlaylistStatus.STALE);
        			}
        		} else if (playlistLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other read errors, so receivers see NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// playlist is assigned only on the FRESH branch; every other path returns null.
			return playlist;
    	}
    	return null;
	}

	/**
	 * Both outcomes end in a broadcast: SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an error
	 * broadcast after a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with a loader that wraps the playlist is what the SAVING
			// checks in onStartCommand and onDestroy keep from being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
	    	try {
				playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			// Returning here keeps the success path from reaching the ERROR_SAVING lines
    			// below.
    			return;
			}
			catch (IOException ex) {
				// Exception when saving playlist
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast way for UI to know that playlist save failed
        broadcastError(filename, null);
	}

	/**
	 * Set the status of the playlist manager and store it in the shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first and then the preference, so the in-memory value used by
		// broadcasts and the stored value read by readStatus agree after each call.
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(
						"com.dradatec.karamna.Audio73600.PlaylistManager",
						MODE_PRIVATE
				);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// persisted before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code replace the static playlist directly, without a load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio73600_PlaylistManager.currentPlaylist = playlist;
	}
}
