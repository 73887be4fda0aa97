/*
 * An IntentService that runs load, expand and save requests for one shared playlist on its worker
 * thread, one intent at a time, and reports each outcome through local broadcasts. Every step
 * records its progress through setStatus, in both a volatile field and shared preferences, so
 * other components can query it through the static readStatus helpers. Loading reads a file into
 * the static loadedPlaylist; expanding rebuilds that playlist from four string-array resources and
 * can then save it; saving writes loadedPlaylist to a filename. Cancel requests arrive in
 * onStartCommand on the main thread and set flags on the loader and expander, which the worker
 * thread checks after each step.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Hosts the loading, expanding and saving of the playlist.
 */
public class Audio73599_PlaylistManager extends IntentService {
	
	/** Loads the playlist. */
	public static final String ACTION_LOAD = "com.dradatec.karamna.Audio73599.PlaylistManager.action.LOAD";
	
	/** Expands the playlist. */
	public static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73599.PlaylistManager.action.EXPAND";
	
	/** Saves the playlist. */
	public static final String ACTION_SAVE = "com.dradatec.karamna.Audio73599.PlaylistManager.action.SAVE";

	/** Cancels loading or expanding. */
	public static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73599.PlaylistManager.action.CANCEL";
	
	/**
	 * The loaded broadcast carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the not-loaded broadcast
	 * carries EXTRA_STATUS and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Carries only EXTRA_PLAYLIST_ID of the expanded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The saved broadcast carries EXTRA_FILENAME; the error broadcast carries EXTRA_STATUS, plus
	 * the filename and playlist id when they are non-null.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The expand action reads these as ids of string-array resources; the keys are private, so
	 * only this class can name them.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent puts 0 here, which turns off the staleness check; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file that holds the current status under PREFS_STATUS as an enum name.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio73599.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance; a later expand or save request reads the
	 * playlist from here.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the stored status; it supplies EXTRA_STATUS and tells the cancel paths whether a
	 * save is running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio73599_PlaylistManager() {
		super("Audio73599_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {	
		Intent result = new Intent(ACTION_LOAD, null, context, Audio73599_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

	/**
	 * Loads a playlist in the current thread and returns when complete.
	 * A max age of zero or less means the file never counts as stale.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		// Kept in the field so that a cancel on the main thread can reach the loader while load()
		// runs.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: start 10,000 and lastModified 4,000 give an age of 6,000; with a
					// max age of 5,000 the status becomes STALE and the result stays null. A
					// negative age, from a file time in the future, also counts as stale.
					long fileAgeMs = startTime - loader.lastModifiedMillis;
					if (maxAgeMillis > 0 && (fileAgeMs < 0 || fileAgeMs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}			
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;			
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			// The loader can report failure without throwing, and that also maps to ERROR_LOADING.
			// A cancelled load that did not fail leaves the status at LOADING and returns null,
			// and onHandleIntent then reports the cancellation.
			if (errorStatus == null && loader.hasFailed()) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the failure paths set a status here; STALE and FRESH were already set above.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return result;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored string is an enum name
	 * written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared start of the action and broadcast names; the extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.dradatec.karamna.Audio73599.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio73599_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty path, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that names the path. The loader field is replaced by a saving loader, which
	 * the cancel paths leave alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean success = false;
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * The field is written first, and the preferences are then written synchronously, so a
	 * readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}		
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so each caller sets the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the preferences, not the field, so they need no running instance; a
	 * status stored before the process ended is still read back.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);  
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled; otherwise a pending or running load is marked
		// cancelled, and any pending or running expander is cancelled as well.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, or one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);	
				return;
			}
			
			// Cancellation is checked only after loadPlaylist returns; the service flag or a
			// cancelled loader or expander each yields CANCELLED_LOADING, even if a playlist was
			// read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only when a load succeeds and was not
					// cancelled.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; EXTRA_STATUS tells the
				// receiver which one it was.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist, so a successful load or setLoadedPlaylist
			// must come first.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// The id is kept so that the cancel and error broadcasts can still name the
				// playlist after the variable is replaced or set to null.
				String savedPlaylistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);	
					playlist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);	
						if (expander != null) {
							String[] filesArr = resources.getStringArray(filesResId);
							String[] titlesArr = resources.getStringArray(titlesResId);
							String[] descsArr = resources.getStringArray(descsResId);
							String[] trackTypesArr = resources.getStringArray(trackTypesResId);
							// Id, description, version and author are carried over from the current
							// playlist before the resource arrays are added.
							expander.id = playlist.id;
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.author = playlist.author;
							// The built playlist replaces the local reference; the shared one
							// changes only after the cancel check below.
							playlist = expander.expand(filesArr, titlesArr, descsArr, trackTypesArr).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} 
				// An expander cancelled during expand() gives CANCELLED_EXPANDING, even if it
				// still built a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, savedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before any save, so the save that
						// follows writes the expanded version.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before the filename is checked; savePlaylist sets the final SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override	
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while an earlier request is still running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A running save is never interrupted; only a loading loader is marked cancelled.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
