/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and keeps the result in the static loadedPlaylist. An expand builds a new playlist from four
 * string-array resources plus that playlist's metadata, and may then save it. A save writes
 * loadedPlaylist through a PlaylistLoader. Every status change is also written to shared
 * preferences, which the static query methods read. A cancel intent is caught on the main thread
 * in onStartCommand, which flags the running loader or expander before the queued work checks
 * them.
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

public class Audio74483_PlaylistManager extends IntentService {

	/**
	 * Written from the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; broadcastError and broadcastPlaylistNotLoaded report its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load or, during a save, the one used to write the file, so
	 * cancellation checks the status before touching it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set once a cancel intent arrives; the load and expand branches of onHandleIntent check it.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_TAG = "com.dradatec.karamna.Audio74483.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.dradatec.karamna.Audio74483.PlaylistManager.action.LOAD";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = "com.dradatec.karamna.Audio74483.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE = "com.dradatec.karamna.Audio74483.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ACTION_ERROR = "com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio74483.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared by every instance of the service: written by the loaded and expanded broadcasts and
	 * by setLoadedPlaylist, read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio74483_PlaylistManager() {
		super("Audio74483_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	    // Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in
	    // this app's process.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled.
		boolean cancelled = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
			}
		}
		if (cancelled) {
			this.cancelled = true;
			// A save reuses playlistLoader, so the SAVING check keeps a cancel from marking a
			// save's loader as cancelled.
			if (status != PlaylistStatus.SAVING && playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only a loader or expander that is still pending or running is cancelled, so a finished
		// one keeps its state.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
				// always sets 0 instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				// A null or empty filename fails before any loader is created, with ERROR_LOADING
				// and an error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive on the main thread while the
				// load runs; a cancelled load reports CANCELLED_LOADING even if a playlist was
				// read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist here covers stale, not-found and failed loads; the not-loaded
				// broadcast carries whichever status loadPlaylist set.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand in this process;
				// without one the request ends with ERROR_EXPANDING.
				final Playlist loaded = getLoadedPlaylist();
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept in a local so the later error broadcasts report the id of the playlist
				// being expanded.
				final String loadedPlaylistId = loaded.id;
				// Each resource ID defaults to 0 when its extra is absent; getStringArray needs a
				// valid string-array ID for all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the extra set and a filename that is not the empty
				// string; a null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				else {
					final Resources r = getResources();
					if (r != null) {
						// Stored in the field before use so a cancel from the main thread can
						// reach the expander while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (playlistExpander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander expander = playlistExpander;
							// The expanded playlist takes its folder, title, description and owner
							// class from the loaded one; only the tracks come from the resource
							// arrays.
							expander.folder = loaded.folder;
							expander.title = loaded.title;
							expander.description = loaded.description;
							expander.ownerClassName = loaded.ownerClassName;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion because a cancel may arrive mid-run; a cancelled result
				// is dropped and not saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the broadcast then replaces loadedPlaylist with
					// the expanded playlist before any save.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null playlist or a null or empty filename
				// yields ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio74483_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so loads started this way
		// accept a file of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preference copy lets other components read the
		// status through readStatus without access to the service.
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// broadcast goes out.
				prefsEditor.commit();
			}
		}
		
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored value the result is UNKNOWN; a stored name must match a
			// PlaylistStatus constant, since valueOf throws otherwise.
			if (prefs.contains(PREFS_KEY_STATUS)) {
				final String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
		    try {
		    	// Taken before loading so the file's age is measured against the moment the load
		    	// began.
		    	final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long fileAge = startTime - playlistLoader.lastModifiedMillis;

					// Example: start 10000, file last modified at 4000, age 6000; with a max age
					// of 5000 the file is STALE and null is returned. A negative age, a file dated
					// after the start, is stale too; a max age of 0 or less skips the check.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent's broadcast
					// stores it in loadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed()) {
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
	 * Returns the prefix shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a
	 * shorter one.
	 */
	public static String getPrefix() {
		return "com.dradatec.karamna.Audio74483.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from an earlier load; the SAVING status set just before shields
		// it from cancellation.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
	    try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each error broadcast carries the current status name, so receivers can tell errors,
	 * cancellations and not-found apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the one later expand and save actions use.
			loadedPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * These read the persisted status, so they work from any context; if the service stops
	 * mid-task, the last written status stays.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
}
