/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, handling one intent
 * at a time and reporting each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps the status in a volatile field and also persists it in shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can check progress
 * from other components. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save intents read, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the active loader or expander; the worker checks these after each step.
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

public class Audio100563_PlaylistManager extends IntentService {	
	/**
	 * Actions that onHandleIntent dispatches on; createLoadIntent is the only builder here, so
	 * other actions need intents built by the caller with these exact strings.
	 */
	private static final String ACTION_LOAD = "com.dradatec.karamna.Audio100563.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio100563.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradatec.karamna.Audio100563.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio100563.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action strings, so senders and receivers must use
	 * these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio100563.PlaylistManager";
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-process copy of the persisted status; sendError and the NOT_LOADED broadcast read this
	 * field, while other components go through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static so it outlives each service instance; load, expand and save all share it, and
	 * setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;
	
	public Audio100563_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio100563_PlaylistManager");
	}

	/** Builds an intent that makes this service load the named playlist
	 * without checking its age.
	 * 
	 * @see IntentService 
	 */
	static Intent createLoadIntent(Context context, String filenameIn) {
		// The 0 maximum age makes loadPlaylist skip the staleness test; an intent without the
		// extra gets the one-day default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio100563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameIn);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read completes and passes the age check; every other
	 * outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filenameIn, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before the read starts so a cancel intent or onDestroy can mark it
		// cancelled while load runs.
		this.loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// Age is measured from before the read started, so a slow read does not add to it.
				long setTime = System.currentTimeMillis();
				
				loader.load(this, filenameIn);

				// A cancelled read leaves playlist null and the status at LOADING. A failed read
				// sets ERROR_LOADING.
				if(!loader.isCancelled() && ! loader.hasFailed()) {
					// Example: with maxAgeMilliSecs 86,400,000 and a file last modified 90,000,000
					// ms before setTime, the age exceeds the limit and the result is STALE with no
					// playlist; a negative age, from a modified time after setTime, is STALE too.
					long storedAgeMilliSecs = setTime - loader.lastModifiedMillis;

					if(maxAgeMilliSecs > 0
							&& (storedAgeMilliSecs < 0 || storedAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sets currentPlaylist and
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(!loader.isCancelled()) {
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
	
	/* 
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)) {
			// The default name is used only if the stored value is null, since contains already
			// proved the key exists; valueOf throws IllegalArgumentException for any string that
			// names no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFS_NAME + '.';
	}
	
	/**
	 * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an ERROR broadcast that carries the filename; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		if(playlist != null) {
			if(filename != null && ! "".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// While status is SAVING, onStartCommand and onDestroy leave this loader running
				// instead of cancelling it.
				this.loader = new Playlist.PlaylistLoader(playlist);

				if(loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					error = false;

					// SAVED is persisted before the broadcast, so a receiver that calls readStatus
					// sees it.
					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSaved(filename);
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendError(filename, null);
		}				
	}
	
	
	/**
	 * Persisting on every change lets the static helpers report progress without a reference to
	 * the running service.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		this.status = statusIn;
		
		storeStatus(STATUS, statusIn);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);							
		localBroadcastManager.sendBroadcast(intent);			
	}
		
	private void storeStatus(String key, PlaylistStatus statusIn) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null) {
				editor.putString(key, statusIn.name());
				// commit writes synchronously on the calling thread, so the status is on disk
				// before the next broadcast goes out.
				editor.commit();
			}			
		}
	}

	private void sendError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast always carries the current status, so callers call setStatus first to say
		// which failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());							
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);							
		}
		if(playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);							
		}

		localBroadcastManager.sendBroadcast(intent);			
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, not the field, so any component can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
        // Must be set here, before any intent is handled, because every send path uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Cancel unfinished work; a loader that is saving is left to finish.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for one queued intent at a time, so load, expand and save never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true at
				// once, even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);

				final String filenameIn = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, applies only when
				// the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);

				if (filenameIn != null && !"".equals(filenameIn)) {
					
					Playlist playlist = loadPlaylist(filenameIn, maxAgeMilliSecs);
										
					// Checked after the read returns, because a cancel intent arrives on the main
					// thread while loadPlaylist is still running.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendError(filenameIn, null);
					} else {
						if(loader == null || ! loader.isCancelled()) {
							if(expander == null || ! expander.isCancelled()) {
								if(playlist != null) {
									if(playlist != null) {
										Intent playlistIntent = new Intent();
										playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
										// Set before the broadcast so receivers that call
										// getCurrentPlaylist see the new playlist.
										currentPlaylist = playlist;
										
										playlistIntent.putExtra(EXTRA_FILENAME, filenameIn);							
										playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							
										localBroadcastManager.sendBroadcast(playlistIntent);			
									}
								} else {
									Intent playlistIntent = new Intent();
									playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
									// or LOADING when the read was cancelled.
									playlistIntent.putExtra(EXTRA_STATUS, status.name());
									playlistIntent.putExtra(EXTRA_FILENAME, filenameIn);
									localBroadcastManager.sendBroadcast(playlistIntent);			
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);

								sendError(filenameIn, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);

							sendError(filenameIn, null);
						}
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendError(filenameIn, null);
					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				// Missing resource-id extras default to 0; each id must name a string array,
				// because getStringArray throws Resources.NotFoundException otherwise.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the source for the whole expansion is fixed even if
				// setCurrentPlaylist runs meanwhile.
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				
				if(srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameIn = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameIn)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					} else {
						if(srcPlaylist !=  null) {
							Resources resources = getResources();

							if(resources != null) {
								// Stored in the field before expand runs so a cancel intent or
								// onDestroy can call cancel on it.
								this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expander takes its folder, extension and track type from
									// the source playlist.
									expander.folder = srcPlaylist.folder;
									expander.folder = srcPlaylist.folder;
									expander.extension = srcPlaylist.extension;
									expander.trackType = srcPlaylist.trackType;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
									
					// A cancel during expand shows up in the expander's state, not in the
					// cancelled flag read earlier.
					if(expander != null && expander.isCancelled()) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Told about the expanded playlist; currentPlaylist is switched to it
							// below.
							AudioService.onPlaylistExpanded(playlist);							
							if(playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							
								localBroadcastManager.sendBroadcast(expandedIntent);			
							}
							// Saving comes after the EXPANDED broadcast, so status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filenameIn);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}					
					}
				} else {
					// With no current playlist, the error goes out with a null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while an earlier intent is still being handled; the cancel intent is still passed
		// to super and queued.
		if(intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
		
			cancelled = true;
			// As in onDestroy, a loader that is saving is not cancelled.
			if(status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any pending or running loader and
			// expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
