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
 * Intents are handled one at a time on a worker thread. Status is also written to
 * SharedPreferences, so the static getStatus() helpers can read it without this instance.
 */
public class Audio104044_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string is this prefix plus a suffix, so receivers must match
	 * getActionPrefix() + suffix, e.g. the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	private final static String ACTION_PREFIX = "com.dradatec.karamna.Audio104044.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private final static String STATUS_PREFERENCE_NAME = "com.dradatec.karamna.Audio104044.PlaylistManager";
	private final static String STATUS_PREFERENCE = "STATUS";
	
	private final static String ACTION_LOAD_PLAYLIST = "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = "action.SAVE";
	private final static String ACTION_CANCEL = "action.CANCEL";
	
	// Intent Broadcasts that we send
	private final static String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = "broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * In-memory copy of the status; setStatus() keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The current playlist
	private static Playlist currentPlaylist;

	// Set to true when a cancel intent arrives
	private volatile boolean cancelled;
	
	// For saving and loading playlists
	private volatile Playlist.PlaylistLoader loader;
	
	// For expanding playlists
	private volatile Playlist.PlaylistExpander expander;
	
	// To send intent broadcasts
	private LocalBroadcastManager broadcaster;
	
	public Audio104044_PlaylistManager() {
		super("Audio104044_PlaylistManager");

	}

	/*
	 * Static factory methods
	 */
	
	
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent i = new Intent(ACTION_PREFIX + ACTION_LOAD_PLAYLIST,
				null, appContext, Audio104044_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist() (it needs maxAgeMillis > 0). A load intent
		// without this extra instead gets the one-day default in onHandleIntent().
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	
	/**
	 * Returns null when the file is stale, missing, unreadable, or when open() cancelled or
	 * failed. In that last case the status stays at whatever the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Determine age of file
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) { 
				long diff = now -loader.lastModifiedMillis;
				// If playlist is too old, don't load it, and set status to STALE
				if (maxAgeMillis > 0  && (diff < 0 || diff > maxAgeMillis)) { 
					setStatus(PlaylistStatus.STALE);
					return null;
				} else { 
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Got a good playlist, so tell the audio service about it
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
		return playlist;
	}


	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored value is always an enum name
	 * written by saveStatus().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Default for STATUS is UNKNOWN.name()
		SharedPreferences prefs = 
				cw.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio104044_PlaylistManager.STATUS_PREFERENCE)) {
				String statusString = prefs.getString(STATUS_PREFERENCE, 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING. The error broadcast then carries
	 * no filename when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else { 
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);

			}
		}
	}

	/**
	 * The field must be set before any broadcastError() call, which reports the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status in a SharedPreference so that other objects can check on it
		saveStatus(STATUS_PREFERENCE, status);		
	}	

	
	private void broadcastSaved(
			String fileName) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(Audio104044_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(msg);

	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status first.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			msg.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(msg);

	}
	
	/**
	 * Set a SharedPreference so other objects can access the status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Store new value of status
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is readable once setStatus()
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * These read the stored status, not the field, so they work from any component.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns true if there is a playlist load or expansion currently underway
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager instance so that we can broadcast messages
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * A save in progress is left to finish. Loads and expansions are only flagged to stop.
	 */
	@Override
	public void onDestroy() {
		/* If we're saving, let it finish.
		 * If we're loading, signal the loader to stop as soon as possible.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if ((ACTION_PREFIX + ACTION_LOAD_PLAYLIST).equals(action)) {

			Intent msg = null;
			// Set first, so isLoadingOrExpanding() is true for the whole request, including the
			// filename check.
			setStatus(PlaylistStatus.LOADING);
			// Get internal name of playlist (i.e. filename)
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			/* Age of oldest playlist that will be loaded.
			 * If the playlist is older than maxAgeMillis, it should not be loaded
			 */
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(fileName, null);
				
				return;
			}
			// Load playlist
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// If cancelled, don't question, but get out of Dodge
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);

				return;
			} else {
				// Did we load the playlist?
				if (playlist == null) {
					// No.  Notify
					msg = new Intent();
					msg.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(msg);
					return;
				}
			}
			if (playlist != null) {
				msg = new Intent();
				msg.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers calling getCurrentPlaylist() see the
				// new playlist.
				currentPlaylist = playlist;
				msg.putExtra(EXTRA_FILENAME, fileName);
				msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(msg);
			}
		} else if ((ACTION_PREFIX + ACTION_EXPAND_PLAYLIST).equals(action)) {
			Intent msg = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Get the current playlist
			Playlist currentPlaylist = Audio104044_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null)  {
				// Error!  
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				
				return;
			}
			// Current playlist's name
			String playlistID = currentPlaylist.id;
			// IDs of various string arrays
			int fileNamesResourceID;
			int titlesResourceID;
			int descriptionsResourceID;
			int trackTypesResourceID;
			// Filename under which to save playlist 
			// (null or empty = don't save)
			String saveToFilename;
			boolean saveAfterExpanding = false;

			// Callers must supply all four array IDs. 0 is never a valid resource ID, so
			// getStringArray() would throw.
			fileNamesResourceID = intent.getIntExtra(
					Audio104044_PlaylistManager.EXTRA_FILES_RES_ID, 
					0);
			titlesResourceID = intent.getIntExtra(
					Audio104044_PlaylistManager.EXTRA_TITLES_RES_ID, 
					0);
			descriptionsResourceID = intent.getIntExtra(
					Audio104044_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
					0);
			trackTypesResourceID = intent.getIntExtra(
					Audio104044_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
					0);
			saveToFilename = intent.getStringExtra(Audio104044_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist() then rejects it with ERROR_SAVING.
			if (!"".equals(saveToFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						Audio104044_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// Expand playlist
			Playlist playlist = null;
			if (cancelled) {
				// If cancelled, quit
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				// Get a Resources object
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						// Get the string arrays
						String[] fileNames = r.getStringArray(fileNamesResourceID);
						String[] titles = r.getStringArray(titlesResourceID);
						String[] descriptions = r.getStringArray(descriptionsResourceID);
						String[] trackTypes = r.getStringArray(trackTypesResourceID);
						// Copy the current playlist's footnote and copyright 
						expander.footnote = currentPlaylist.footnote;
						expander.copyright = currentPlaylist.copyright;
						expander.footnoteLink = currentPlaylist.footnoteLink;
						expander.copyrightLink = currentPlaylist.copyrightLink;
						// Call the PlaylistExpander to expand the playlist
						playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check whether the expansion was cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistID);

				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the audio service
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					msg = new Intent();
					msg.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					Audio104044_PlaylistManager.currentPlaylist = playlist;
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(msg);
				}
				// Save the playlist
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					savePlaylist(playlist, saveToFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}

		} else if ((ACTION_PREFIX + ACTION_SAVE_PLAYLIST).equals(action)) {
			// savePlaylist() sets this again or switches to ERROR_SAVING on bad input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(Audio104044_PlaylistManager.EXTRA_FILENAME));
		} else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a job already
	 * running on the worker. stopSelf() without an ID stops the service even with intents still
	 * queued. The cancelled flag stays true for the life of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				(ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
			// Signal any running load or expansion to stop; a save in progress is left to finish
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();

			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
