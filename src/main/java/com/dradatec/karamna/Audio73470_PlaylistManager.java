/*
 * Runs load, expand and save requests for one shared playlist, one at a time, on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can tell other components what the service last did. A load stores its result in the static
 * currentPlaylist. An expand reads that playlist, rebuilds it from four string-array resources,
 * stores the result back and may then save it. Cancel requests are caught in onStartCommand on the
 * main thread, so they can flag the loader and expander while a worker job is still running.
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

public class Audio73470_PlaylistManager extends IntentService {
	
	// Playlist currently in use - static to ensure only one in memory
	// at any one time
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus. The error broadcasts and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS, and onDestroy and onStartCommand check it so they do not
	 * cancel a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Asynchronously updated, so volatile
	private volatile Playlist.PlaylistLoader loader; // Asynchronously updated, so volatile
	private volatile Playlist.PlaylistExpander expander; // Asynchronously updated, so volatile
	/**
	 * Set only by a CANCEL intent and never cleared, so any load or expand handled later by this
	 * instance also reports as cancelled.
	 */
	private volatile boolean cancelled; // Asynchronously updated, so volatile
	private LocalBroadcastManager broadcastManager;
	
	private static final String PACKAGE_NAME = "com.dradatec.karamna.Audio73470";
	private static final String PLAYLIST_MANANGER_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	// Extras use a prefix without the "Audio73470" part
	private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";

	private static final String ACTION_LOAD 						= PLAYLIST_MANANGER_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 						= PLAYLIST_MANANGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE							= PLAYLIST_MANANGER_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL						= PLAYLIST_MANANGER_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR						= PLAYLIST_MANANGER_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED			= PLAYLIST_MANANGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED		= PLAYLIST_MANANGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED			= PLAYLIST_MANANGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= PLAYLIST_MANANGER_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 						= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID 					= EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Strips the trailing '.', giving "com.dradatec.karamna.Audio73470.PlaylistManager".
	 */
	private static final String PREFS_NAME 							= PLAYLIST_MANANGER_PREFIX.substring(0, PLAYLIST_MANANGER_PREFIX.length() - 1); // Remove the end '.'
	
	/**
	 * Key under which setStatus stores the enum name, which readStatus turns back into a constant
	 * with PlaylistStatus.valueOf.
	 */
	private static final String PREF_STATUS							= "STATUS";
	
    private static final String TAG = Audio73470_PlaylistManager.class.getSimpleName();
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio73470_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent with no such extra
	 * gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio73470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without being cancelled or failing, and
	 * within maxAge. Otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND
	 * or ERROR_LOADING. A cancelled load leaves LOADING in place, so onHandleIntent can report the
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// Taken before the load, so age is measured from the moment loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { // Need to check this in case loader was cancelled
					long age = now - loader.lastModifiedMillis;
					// With maxAge 86400000 (24 hours), a file modified 25 hours earlier gives an
					// age of 90000000 and is STALE. A negative age, meaning a modification time
					// after now, also counts as stale. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Read the playlist status from a shared preference
	 * 
	 * @param contextWrapper
	 * @return current status of playlist loading,
	 * 			or PlaylistStatus.UNKNOWN if it cannot be found
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException for a stored string that is not a
			// constant name. The UNKNOWN default here applies only if the key vanishes between
			// contains and getString.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	
	}
	

	/**
	 * Returns the prefix shared by the action and broadcast names; for example, prefix +
	 * "broadcast.ERROR" equals BROADCAST_ERROR.
	 */
	public static String getPrefix() {
		return PLAYLIST_MANANGER_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// SAVING is set before writing, so onDestroy and a CANCEL intent leave this loader
			// alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveError = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(response);
	}
	/**
	 * Saves the specified status as a shared preference, associated by the specified key
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees each
				// transition as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * filename and playlistId are added only when they are non-null, so receivers must allow
	 * either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(response);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper. The value outlives the service and reflects its last transition.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast finds the
		// manager already set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Before stopping, cancels a pending or running loader unless a save is in progress, and
	 * cancels any pending or running expander.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader, unless trying to save
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread, dispatching on its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a rejected request
				// shows a brief LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms applies only when the intent carries no max-age
				// extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} 
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over a loaded playlist, so a result finished just
				// before a cancel is reported as CANCELLED_LOADING and not stored.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) { // Playlist loaded
					final Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					response.putExtra(EXTRA_FILENAME, filename);
					
					response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(response);
				} else { // Playlist stale, not found or failed to load
					final Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);		
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the in-memory playlist from an earlier load, not on a file.
				final Playlist playlist = Audio73470_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) { // It may have been set to null since intent was sent
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray is called with it. The default 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check and is
					// then rejected by savePlaylist as a save error.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Expand playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioTitles = res.getStringArray(titlesResId);
								String[] audioDescriptions = res.getStringArray(descriptionsResId);
								String[] audioTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the title, author, description and
								// version of the current one.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTypes)
															.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist and before the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(response);
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Audio73470_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}

		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a worker
	 * job is still running. The CANCEL intent is still passed to super, which queues it for
	 * onHandleIntent, where it does nothing, and stopSelf then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
