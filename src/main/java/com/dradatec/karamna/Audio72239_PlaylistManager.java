/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus in the instance field and in private shared preferences. The
 * static readStatus helpers read that stored value, so other components can query progress without
 * binding. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE then work on, so a LOAD or setCurrentPlaylist has to come first. CANCEL skips the queue in
 * onStartCommand and flags the running loader or expander.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio72239_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the STATUS key, shared by the service and the static status
	 * helpers.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio72239.PlaylistManager";

	private static final String ACTION_LOAD = "com.dradatec.karamna.Audio72239.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio72239.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradatec.karamna.Audio72239.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio72239.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent when a request finishes; the error and not-loaded broadcasts
	 * carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a LOAD intent has no max-age extra; 86,400,000 ms is one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Shared across service instances and callers; the loaded and expanded broadcasts set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio72239_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
		// cleanly is treated as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the status the service last committed, or UNKNOWN when nothing has been stored yet;
	 * valueOf throws if the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		
		return status;
	}

	public static String getKeyPrefix() {
		return "com.dradatec.karamna.Audio72239.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Only CANCEL sets this, from onStartCommand on the main thread, and the worker thread reads
	 * it, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest expander and loader are kept so CANCEL and onDestroy can reach work in progress;
	 * store may also be holding a save.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	
	public Audio72239_PlaylistManager() {
		super("Audio72239_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so CANCEL takes effect here at once instead of
		// waiting behind the request being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// A save is never interrupted: the loader is marked cancelled only while the
				// status is something other than SAVING.
				if (status != PlaylistStatus.SAVING && null != store)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (null != expander)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels again anything still
				// running or pending.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (null != filename && !"".equals(filename)) {
					Playlist pls = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over the result: even a playlist that did load is dropped,
					// and an error is sent with CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result sends the status loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, in the not-loaded broadcast.
						if (pls != null)
							broadcastLoaded(filename, pls);
						else
							broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// A missing resource id defaults to 0, and tryExpand passes each id to
					// getStringArray, so callers must supply real array ids.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); 
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test and then ends as ERROR_SAVING in savePlaylist.
					final boolean doSave = !"".equals(filename) &&
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began skips tryExpand entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						playlist = null;
					} else {
						playlist = tryExpand(playlist,
								filesResId, titlesResId, descriptionsResId,
								trackTypesResId);
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast, and broadcastExpanded
							// replaces currentPlaylist, so a later SAVE or EXPAND works on the
							// expanded list.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
								broadcastExpanded(playlist);
							if (doSave)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// EXPAND with no current playlist reports an error that carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds, and savePlaylist turns a null
				// playlist into ERROR_SAVING.
				Playlist pls = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pls, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// Mirrors CANCEL: an unfinished load or expansion is cancelled, but the loader is left
		// alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING
			&& store != null && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist result = null;
		
		// The loader goes into the field before load runs so that CANCEL and onDestroy can mark it
		// cancelled during the load.
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// The time is taken before the load, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					// With an age limit set, a file time in the future
					// (negative age) also counts as stale.
					final long age = now - store.lastModifiedMillis;

					// Example: now 1,000,000 and a file time of 900,000 give an age of 100,000,
					// which is fresh under the one-day default; a file time of 1,100,000 gives
					// -100,000, which is stale.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the playlist before the LOADED broadcast sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private Playlist tryExpand(Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist result = null;
		Resources resources = getResources();
		
		if (playlist != null && resources != null) {
			// The expander goes into the field before expanding so that a cancel can reach it.
			expander = new Playlist.PlaylistExpander(
					playlist.id, playlist.title);
			
			if (expander != null) {
				String[] filenames = resources
					.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(
					descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Description, version, author and date come from the source playlist; the tracks
				// come from the four resource arrays.
				expander.description = playlist.description;
				expander.version = playlist.version;
				expander.author = playlist.author;
				expander.date = playlist.date;
				
				result = expander.expand(filenames, titles,
						descriptions, trackTypes).build();
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist,
			String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any Store left from loading. CANCEL and onDestroy spare it while SAVING.
			store = new Playlist.PlaylistLoader(playlist);

			if (store == null) {
				return;
			} else {
				try {
					store.save(this, filename);
					// Success returns early, and an IOException falls through to the ERROR_SAVING
					// report below.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance's checks and broadcasts, and the preference serves
		// readStatus.
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastLoaded(String filename,
			Playlist pls) {
		if (pls != null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
			// get this playlist.
			currentPlaylist = pls;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, pls.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist pls) {
		if (pls != null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pls;
			i.putExtra(EXTRA_PLAYLIST_ID, pls.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the error is sent, so callers set it before calling.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
}
