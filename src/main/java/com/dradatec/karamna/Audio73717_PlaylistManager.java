/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static read helpers can report progress to other components. Each
 * outcome is sent as a local broadcast carrying the status, filename or playlist id. The loaded or
 * expanded playlist is kept in a static field shared across instances, so EXPAND and SAVE act on
 * whatever LOAD or a caller last stored there. CANCEL is handled on the main thread in
 * onStartCommand, which flags running work before the queued intent arrives.
 */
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

public class Audio73717_PlaylistManager extends IntentService {
	/**
	 * Resource ids of the four parallel string arrays that EXPAND reads; a missing extra reads as
	 * 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Long extra; a value of 0 or below disables the age check, and LOAD uses one day when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in the not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PREFIX = "com.dradatec.karamna.Audio73717.PlaylistManager.";

	// Basic actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 
	// Broadcasts (intents that are sent to let the UI know what's happening)
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Preferences key to retrieve status
	private static final String PREFS_KEY = "com.dradatec.karamna.Audio73717.PlaylistManager";
	/**
	 * Single key under PREFS_KEY holding the last status name; putStatus writes it and readStatus
	 * parses it back with PlaylistStatus.valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE writes it,
	 * and callers can set it directly.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio73717_PlaylistManager() {
		super("Audio73717_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service with the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73717_PlaylistManager.class);
		intent.putExtra(Audio73717_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so the file is always loaded
		intent.putExtra(Audio73717_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads the playlist from a file, checking first that the file is not too
	 * old, if the maximum age of the file is set to a value > 0.
	 * 
	 * @param filename
	 * @param maxAge
	 * @return the playlist, or null if there was an error loading it
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null)
			return result;
		try {
			// The time is taken before loading, so the age is measured from when the read began,
			// not from when it finished.
			long now = System.currentTimeMillis();
			this.playlistFile.load((ContextWrapper)this, filename);
			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
				if (this.playlistFile.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				return result; // cancelled or in error, result is null
			}
			
			// Don't load file if it is older than maxAge
			long age = now - this.playlistFile.lastModifiedMillis;
			// With maxAge of one day (86,400,000 ms) and a file modified 25 hours earlier, age is
			// 90,000,000, so the file is rejected as STALE; a negative age, from a modification
			// time later than now, is rejected too.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = this.playlistFile.getPlaylist((ContextWrapper)this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the new playlist here, but the static loadedPlaylist is only
			// replaced in onHandleIntent after the cancel checks.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers of the not-loaded broadcast can
			// tell it apart from a read error.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the playlist status from the app's preferences.
	 * 
	 * @param contextWrapper
	 *            - the context requesting the status
	 * @return the status of the playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the key was never written; otherwise the stored name is parsed back
		// into the enum.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any context without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the given playlist to a file. Only set the status to SAVED if save
	 * was successful. If the playlist or filename is null or empty, just set
	 * status to ERROR_SAVING.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING is set before the write, so a CANCEL or onDestroy during the write leaves the
		// loader alone.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null)
			return;

		try {
			this.playlistFile.save((ContextWrapper)this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Reached only when save threw; the success path returns above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before onHandleIntent
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance((Context)this);
	}

	@Override
	public void onDestroy() {
		// Only cancel the file work if loading, not if saving
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
			// The loader is marked cancelled directly; a save in progress is not cancelled.
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending()
				|| this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		
		// LOAD
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the intent has no max age, while createLoadIntent sends 0
			// to skip the check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// Fail if no filename
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Load
			playlist = this.loadPlaylist(filename, maxAge);
			// Abandon if cancelled
			if (this.cancelled
					|| (this.playlistFile != null && this.playlistFile.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				// Any of the three cancel signals overrides the load result, so a playlist read
				// just before CANCEL is neither stored in loadedPlaylist nor broadcast as loaded.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			if (playlist != null) {
				// Update listeners
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers that call getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		// EXPAND
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local, so a concurrent setLoadedPlaylist cannot change the source
			// partway through.
			Playlist loaded = loadedPlaylist;
			// Nothing to expand
			if (loaded == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			Playlist expanded = null;
			// Each array is looked up by resource id, and 0 is used when the extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Resources resources = null;
			String playlistId = loaded.id;
			// A null filename passes the emptiness test below, so save can still be true;
			// savePlaylist then reports ERROR_SAVING.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Only save if filename is not ""
			boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Abandon if cancelled
			if (this.cancelled) {
				// The cancelled flag is never cleared in this class, so once set it stops every
				// later action handled by this instance.
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, loaded.id);
				return;
			}
			else if ((resources = getResources()) != null) {
				this.expander = new Playlist.PlaylistExpander(
						loaded.id,
						loaded.title);
				if (this.expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Metadata is copied from the loaded playlist, so the expanded one keeps its
					// author, description, version and date.
					this.expander.author = loaded.author;
					this.expander.description = loaded.description;
					this.expander.version = loaded.version;
					this.expander.date = loaded.date;
					playlist = this.expander.
							expand(files, titles, descriptions, trackTypes)
							.build();
				}
			}
			// A cancel during expansion takes priority over any playlist that was built, and that
			// playlist is discarded.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			}
			// No point saving if expansion failed
			else if (playlist != null) {
				expanded = playlist;
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				// Update listeners
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, and any
					// save below writes this expanded version.
					loadedPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					// The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
					this.savePlaylist(expanded, filename);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}

		// SAVE
		else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is stored statically; if there is none, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
		}

		// CANCEL
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running in onHandleIntent; the CANCEL intent is still queued and does nothing there.
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf may run while the worker is busy; onDestroy then cancels any pending or
				// running loader or expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}		
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together: the field feeds broadcasts and
		// onDestroy, and the preference feeds readStatus.
		this.putStatus(PREFS_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		// commit writes synchronously on the calling thread, so a readStatus after the following
		// broadcast sees the new value.
		editor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
