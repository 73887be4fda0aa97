/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts, and each
 * step's PlaylistStatus is saved to shared preferences so the static helpers can query it from any
 * context. The static currentPlaylist links the jobs: LOAD or EXPAND sets it, and EXPAND and SAVE
 * read it, so either a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread through volatile fields that the worker checks after each long
 * step.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.PlaylistLoader;
import com.dradatec.karamna.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269202_PlaylistManager extends IntentService {

	// Actions
	static Intent createLoadIntent(Context context, String assetFileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMillis > 0, so any readable file is accepted however old it is.
		Intent intent = new Intent(Action.LOAD, null, context, Audio269202_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, assetFileName);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public static String getActionPrefix() { return "com.dradatec.karamna.Audio269202.PlaylistManager."; }

	
	// Broadcasts
	public static class Broadcast {
		private static final String PREFIX = "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.";
		public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
		public static final String ERROR = PREFIX + "ERROR";
	}

	
	// Intent and broadcast extras
	public static class Extra {
		private static final String PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
		public static final String FILENAME = PREFIX + "FILENAME";
		public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String STATUS = PREFIX + "STATUS";
	}
	
	
	/**
	 * The class is private, so other classes can name these actions only through createLoadIntent
	 * or by their literal strings.
	 */
	private static class Action {
		private static final String PREFIX = "com.dradatec.karamna.Audio269202.PlaylistManager.action.";
		public static final String LOAD = PREFIX + "LOAD";
		public static final String EXPAND = PREFIX + "EXPAND";
		public static final String SAVE = PREFIX + "SAVE";
		public static final String CANCEL = PREFIX + "CANCEL";
	}
	
		
	/**
	 * setStatus stores the status under this preferences file and key, and readStatus reads it
	 * back from there.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio269202.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service and lasts as long as the process
	 * does, even after the service is destroyed.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	/**
	 * Nothing resets this flag, so once a CANCEL arrives, every later intent handled by this
	 * service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio269202_PlaylistManager() {
		super("Audio269202_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, so it can interrupt
		// a load or expansion already running on the worker. A loader that is saving is not marked
		// cancelled, so the save finishes.
		if (intent != null && Action.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && storage != null) storage.state = LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed to super, which queues it; onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may hand over a null intent when the system restarts the service.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (Action.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String assetFileName = intent.getStringExtra(Extra.FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);	// one day
			if (assetFileName == null || "".equals(assetFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(assetFileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(assetFileName, maxAgeMillis);
			// Cancellation is checked even after a successful load, so the playlist is then
			// discarded and not stored. By this point loadPlaylist has already passed it to
			// AudioService.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(assetFileName, null);
				return;
			}
			if (playlist != null) {
				// broadcast the loaded playlist
				if (playlist != null) {
					final Intent callback = new Intent();
					callback.setAction(Broadcast.PLAYLIST_LOADED);
					callback.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast, so receivers can read it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					callback.putExtra(Extra.FILENAME, assetFileName);
					callback.putExtra(Extra.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(callback);
				}
			}
			else {
				Intent callback = new Intent();
				callback.setAction(Broadcast.PLAYLIST_NOT_LOADED);
				callback.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				callback.putExtra(Extra.STATUS, status.name());
				callback.putExtra(Extra.FILENAME, assetFileName);
				broadcastManager.sendBroadcast(callback);
			}
		}
		else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is copied into a local so that a concurrent setCurrentPlaylist
			// cannot change the source partway through the expansion.
			final Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String originalPlaylistId = originalPlaylist.id;
			// All four array ids must be supplied. A missing one defaults to 0, and getStringArray
			// rejects that with Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			final String assetFileName = intent.getStringExtra(Extra.FILENAME);
			// The empty-string test lets a null filename through. For example, save=true with no
			// FILENAME extra reaches savePlaylist, which then ends with ERROR_SAVING.
			final boolean save = !("".equals(assetFileName)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else {
				if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the original's folder, file types,
							// tracks and options.
							expander.folder = originalPlaylist.folder;
							expander.fileTypes = originalPlaylist.fileTypes;
							expander.tracks = originalPlaylist.tracks;
							expander.options = originalPlaylist.options;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
				
			// A cancel that arrives during expand() wins over any playlist it produced.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					// broadcast the expanded playlist
					final Intent callback = new Intent();
					callback.setAction(Broadcast.PLAYLIST_EXPANDED);
					callback.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					callback.putExtra(Extra.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(callback);
				}
				
				// if the caller has asked for a save, let's perform the save after broadcasting the results
				if (save) {
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING before the next queued intent is
					// handled.
					savePlaylist(playlist, assetFileName);	// will broadcast a PLAYLIST_SAVED message when complete
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		}
		else if (Action.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
		}
		else if (Action.CANCEL.equals(action)) {
			;	// cancelling is handled in onStartCommand. Do nothing.
		}
	}
	
	
	/**
	 * Returns null when the playlist is stale, cancelled, failed, not found or unreadable;
	 * status records which.
	 */
	private Playlist loadPlaylist(String assetFileName, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// The timestamp is taken before the load, so the time spent loading does not count
				// toward the file's age.
				final long timestamp = System.currentTimeMillis();
				storage.load(this, assetFileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long ageMillis = timestamp - storage.lastModifiedMillis;
					// Worked example: with a max age of 86400000 and a file last modified two days
					// ago, the age is 172800000, which exceeds the limit, so the result is STALE.
					// A negative age, meaning a modification time in the future, is also STALE.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String assetFileName) {
		if (playlist == null || assetFileName == null || "".equals(assetFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetFileName, null);
			return;
		}
		// SAVING is set before storage is replaced, so a concurrent CANCEL or onDestroy that sees
		// SAVING leaves the saving loader alone.
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			storage.save(this, assetFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(assetFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetFileName, null);
		}
	}

	
	/**
	 * The current status name travels with the error, so receivers can tell which step failed; a
	 * null filename or id is left out of the broadcast.
	 */
	private void broadcastError(String assetFileName, String playlistId) {
		final Intent callback = new Intent();
		callback.setAction(Broadcast.ERROR);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(Extra.STATUS, status.name());
		if (assetFileName != null) callback.putExtra(Extra.FILENAME, assetFileName);
		if (playlistId != null) callback.putExtra(Extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(callback);
	}
	
	
	private void broadcastPlaylistSaved(final String assetFileName) {
		// broadcast that data is saved so that result can be displayed
		final Intent callback = new Intent();
		callback.setAction(Broadcast.PLAYLIST_SAVED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(Extra.FILENAME, assetFileName);
		broadcastManager.sendBroadcast(callback);
	}
	
	
	/** Convenience method to save the current status in preferences storage.
	 * 
	 * @param status		the value to store
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for the cancel checks and is also persisted, so readStatus
		// in other components sees the same value.
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}
	
	
	/** Convenience method to write a PlaylistStatus to the shared preferences     
	 * 
	 * @param prefKey the SharedPreferences key for which the value will be set
	 * @param status the PlaylistStatus to be written
	 */
	private void saveStatus(final String prefKey, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit() writes synchronously, which blocks the worker thread but means the new
				// status is on disk before the next step runs.
				editor.commit();
			}
		}
	}

	
	/** Convenience method to read the current PlaylistStatus from the shared preferences
	 * 
	 * @return the PlaylistStatus value as read from the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If no status was ever written, the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			final String statusName = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * This lets other code supply the playlist that EXPAND or SAVE will use without running a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio269202_PlaylistManager.currentPlaylist = playlist;
	}
	

	/**
	 * These checks read the last persisted status, not whether the service is actually running. If
	 * the process ends mid-step, they go on reporting that step.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio269202_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio269202_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio269202_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onDestroy() {
		// This does what CANCEL does, but only for work that is still pending or running, and a
		// save is again left to finish.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) storage.state = LoaderState.CANCELLED;	// tell the worker that we're not interested anymore
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	
	
}
