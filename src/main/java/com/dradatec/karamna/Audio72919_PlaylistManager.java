/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so the static readStatus and is… helpers can report progress to other components. Results go out
 * as app-local broadcasts: loaded, not loaded, expanded, saved, or error with the status name. The
 * loaded or expanded playlist sits in a static shared slot, which EXPAND and SAVE read, so it must
 * be filled by a LOAD or setSharedPlaylist first. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the service and cancels the current loader and expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72919_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix; the extras further down use their own prefix,
	 * which lacks the Audio72919 segment, so the two cannot be swapped.
	 */
	protected static final String ACTION_PREFIX = "com.dradatec.karamna.Audio72919.PlaylistManager.";

	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = Audio72919_PlaylistManager.ACTION_PREFIX
			+ "action.LOAD";
	/**
	 * EXPAND reads the playlist in the shared slot and needs the four string-array resource id
	 * extras.
	 */
	protected static final String ACTION_EXPAND = Audio72919_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = Audio72919_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = Audio72919_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = Audio72919_PlaylistManager.ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = Audio72919_PlaylistManager.ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Audio72919_PlaylistManager.ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_SAVED = Audio72919_PlaylistManager.ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS set to the current status name, plus the filename or
	 * playlist id when one is known.
	 */
	public static final String ACTION_ERROR = Audio72919_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

	// extras use their own prefix, e.g. EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID...
	protected static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = Audio72919_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	/**
	 * The resource id extras are read with getIntExtra defaulting to 0, then passed to
	 * Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = Audio72919_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio72919_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio72919_PlaylistManager.EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio72919_PlaylistManager.EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = Audio72919_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	// maximum age of a playlist file, in milliseconds - 86400000 milliseconds = 24 hours; zero means "no maximum"
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio72919_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// whether to save a playlist after expanding it
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = Audio72919_PlaylistManager.EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), which a receiver can turn back with PlaylistStatus.valueOf.
	 */
	protected static final String EXTRA_STATUS = Audio72919_PlaylistManager.EXTRA_PREFIX + "STATUS";

	/**
	 * Set in onCreate; every broadcast below goes through it, so they reach only receivers in this
	 * app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so cancel requests reach whichever loader was created
	 * last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared in this class, so one CANCEL affects every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getSharedPlaylist callers.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Creates the service; its worker thread is named "Audio72919_PlaylistManager".
	 */
	public Audio72919_PlaylistManager() {
		super("Audio72919_PlaylistManager");
	}

	public static String getActionPrefix() {
		return Audio72919_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Puts 0 for the age limit, so this load never rejects a file as stale; a LOAD intent without
	 * the extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio72919_PlaylistManager.ACTION_LOAD, null, context,
				Audio72919_PlaylistManager.class);
		intent.putExtra(Audio72919_PlaylistManager.EXTRA_FILENAME, filename);
		// maximum age of a playlist file
		// N.B. 86400000 milliseconds = 24 hours; zero means "no maximum"
		intent.putExtra(Audio72919_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 
	 * @param filename - name of the playlist file to load
	 * @param maxAgeMillis - maximum age of the file in milliseconds; zero means "no maximum"
	 * @return the loaded playlist, or <b>null</b> if it was stale, missing or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null unless the loader finished without cancel or failure and the file passed
		// the age check.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// the age is measured from before loading started
				long before = System.currentTimeMillis();
				// may throw FileNotFoundException or IOException
				loader.load(this, filename);
				// A cancelled load returns null without changing status, so the caller's LOADING
				// stays stored; a failed one stores ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age runs from the moment before loading; for example, a file modified
					// 1000 ms before that point with a limit of 86400000 has age 1000 and is
					// FRESH, while a negative age is accepted only when there is no limit.
					long age = before - loader.lastModifiedMillis;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent puts
						// it in the shared slot and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when no status has been stored yet; otherwise the name last written by
	 * saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dradatec.karamna.Audio72919.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored before the save starts, so onStartCommand and onDestroy leave this
			// saving loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// may throw IOException
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field is set before broadcastError runs, because that method reads status for its
	 * EXTRA_STATUS value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio72919.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so another component's readStatus sees the new
				// value once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	static Playlist getSharedPlaylist() {
		return Audio72919_PlaylistManager.sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio72919_PlaylistManager.sharedPlaylist = playlist;
	}

	// is playlist currently expanding?
	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	}

	// is playlist currently loading or expanding?
	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}	

	/**
	 * is playlist currently saving or expanding?
	 * 
	 * @return <b>true</b> if currently saving or expanding, otherwise <b>false</b>
	 */
	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is running; the expander is cancelled whenever
		// it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread runs this for one queued intent at a time, so LOAD, EXPAND and SAVE
		// never overlap in one service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio72919_PlaylistManager.EXTRA_FILENAME);
				// maximum age of a playlist file, in milliseconds - 86400000 milliseconds = 24 hours; zero means "no maximum"
				final long maxAgeMillis = intent.getLongExtra(
						Audio72919_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared slot is filled before the broadcast, so receivers can
							// read the new playlist through getSharedPlaylist.
							Audio72919_PlaylistManager.setSharedPlaylist(playlist);
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if
						// the loader was cancelled without throwing.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before any check, so the early returns below overwrite it
				// with a final status.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio72919_PlaylistManager.getSharedPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String filename;
				if (playlist != null) {
					playlistId = playlist.id;
					int xmlFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int xmlTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int xmlDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int xmlTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not the empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A CANCEL seen before expanding starts ends the intent here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								// The four arrays are passed to expand in the order files, titles,
								// descriptions, track types; the description, image URL, author
								// and link come from the source playlist.
								String[] xmlFiles = res.getStringArray(xmlFilesId);
								String[] xmlTitles = res.getStringArray(xmlTitlesId);
								String[] xmlDescriptions = res.getStringArray(xmlDescriptionsId);
								String[] xmlTrackTypes = res.getStringArray(xmlTrackTypesId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = expander.expand(xmlFiles, xmlTitles, xmlDescriptions, xmlTrackTypes)
										.build();
							}
						}
					}
					// The expander may be cancelled from the main thread while expand runs; that
					// outcome is reported as CANCELLED_EXPANDING instead of a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one, so a later SAVE
								// writes the expanded version.
								Audio72919_PlaylistManager.setSharedPlaylist(newPlaylist);
								newIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
							// Saving happens after the EXPANDED broadcast, so status then moves on
							// to SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The shared playlist is saved; savePlaylist sets SAVING again and reports
				// ERROR_SAVING when the slot is empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio72919_PlaylistManager.getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it joins the queue, so it can stop
		// a loader or expander that onHandleIntent is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// indicate we've been cancelled
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The super call below still queues the CANCEL intent, which onHandleIntent accepts
			// without doing anything.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
