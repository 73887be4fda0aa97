/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources, and saves it, handling one request at a time on its worker thread. Each step records
 * a PlaylistStatus through updateStatus, both in a field and in SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can report progress without a service
 * instance. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * The current playlist lives in a static field: a load sets it, an expand reads and replaces it,
 * and a save writes it out. Cancel requests are handled in onStartCommand so they can stop a
 * loader or expander that is already running.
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

public class Audio272397_PlaylistManager extends IntentService {
	
	/**
	 * getPackagePrefix plus a suffix gives the action, broadcast and prefs names below; the extra
	 * keys use a separate fixed prefix and do not start with this one.
	 */
	private static final String basePackageName = "com.dradatec.karamna.Audio272397.";
		
	/**
	 * Holds the loader or saver of the current request and is replaced on each load or save;
	 * volatile because onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request on the main thread and read on the worker thread; nothing
	 * resets it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send it, and
	 * the cancel paths check it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance, which stops once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Audio272397_PlaylistManager() {
        super("Audio272397_PlaylistManager");
    }

	/**
	 * A max age of 0 turns the age check off, so a file of any age is accepted; an intent without
	 * this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio272397_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file passes
	 * the age check; otherwise it returns null and the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
			try {
				// Taken before the load, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel no status is written here, so it stays at whatever the caller set.
				if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
					final long age = now - playlistFile.lastModifiedMillis;
					// Example: with maxAge 86400000 and a file last modified 2 days earlier, age
					// is 172800000, above maxAge, so the result is STALE; a modification time
					// later than now gives a negative age, which is also STALE unless maxAge is 0
					// or less.
					if (maxAge <= 0l || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if ( ! playlistFile.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; saveStatus stores enum names, which valueOf
	 * maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPackagePrefix() {
		return basePackageName + "PlaylistManager.";
	}
		
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING; an IOException falls through to the same error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; commit is synchronous, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers run updateStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored status instead of a service field, so any context can call this even when
	 * no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any broadcast is sent; each handler sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
    	// The loader is not cancelled while saving, so a write under way is left to finish; the
    	// expander is cancelled whenever it is pending or running.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the worker thread; an intent with no matching
		// action, CANCEL included, does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded first so isLoadingOrExpanding is true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING whatever loadPlaylist returned.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through this
						// extra.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later setLoadedPlaylist cannot change what
				// this request expands.
				final Playlist unexploded = loadedPlaylist;
				if (unexploded != null) {
					final String unexplodedId = unexploded.id;
					Playlist expanded = null;
					// All four resource ids must be supplied; with the default 0, getStringArray
					// finds no resource and throws.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The cancel flag is checked once before expansion begins; after that, only
					// the expander's own state counts.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexploded.id);
						return;
					} else if (unexploded != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the id and title, and the lines below copy
							// description, version, author and language from the loaded playlist.
							expander = new Playlist.PlaylistExpander(unexploded.id, unexploded.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = unexploded.description;
								expander.version = unexploded.version;
								expander.author = unexploded.author;
								expander.language = unexploded.language;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This local shadows the field, so a cancel flag set during expansion is not
					// consulted here.
					final boolean cancelled = (expander != null && expander.isCancelled());
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexplodedId);
						return;
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);						
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// Example: flag true with filename "a.pls" saves; flag true with ""
							// does not; with no filename extra the test passes and savePlaylist
							// then reports ERROR_SAVING.
							boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && ! "".equals(filename));
							broadcastManager.sendBroadcast(broadcast);
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast and reports through
								// its own SAVED or ERROR broadcast.
								savePlaylist(expanded, filename);
							}
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexplodedId);
					}
					return;
				} else {
					// No playlist has been loaded, so the error broadcast carries neither a
					// filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
		}
}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		// As in onDestroy, a loader that is saving is left alone.
        		if (status != PlaylistStatus.SAVING && playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The prefs file shared by readStatus and saveStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = basePackageName + "PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = basePackageName + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = basePackageName + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = basePackageName + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = basePackageName + "PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = basePackageName + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = basePackageName + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = basePackageName + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = basePackageName + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = basePackageName + "PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
}
