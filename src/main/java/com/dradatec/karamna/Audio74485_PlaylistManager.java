/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome as a
 * local broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers can read it from any context without this instance.
 * LOAD reads a file and may reject it by age. EXPAND rebuilds the current playlist from four
 * resource string arrays and can go on to save it, while SAVE writes the current playlist. CANCEL
 * is handled in onStartCommand on the main thread by flagging the running loader or expander, and
 * onDestroy cancels whatever is still pending or running.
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

public class Audio74485_PlaylistManager extends IntentService {

	static final String FILENAME_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		"com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	/**
	 * Request and broadcast actions are built from getPrefix(), while the extra keys above are
	 * fixed literals; senders and receivers must use these same constants.
	 */
	private static final String PLAYLIST_LOADED = Audio74485_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = Audio74485_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = Audio74485_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = Audio74485_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = Audio74485_PlaylistManager.getPrefix() + "broadcast.ERROR";
	private static final String LOAD = Audio74485_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String EXPAND = Audio74485_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String SAVE = Audio74485_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String CANCEL = Audio74485_PlaylistManager.getPrefix() + "action.CANCEL";

	public static String getPrefix() {
		return "com.dradatec.karamna.Audio74485.PlaylistManager.";
	}
	/**
	 * Set in onCreate; every broadcast goes through it, so results stay within the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; set after a successful load or expand, and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return Audio74485_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio74485_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the field, and returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences commonSettings = context.getSharedPreferences(Audio74485_PlaylistManager
			.getPrefix(), Context.MODE_PRIVATE);

		if (commonSettings != null && commonSettings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(commonSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio74485_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio74485_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio74485_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* LOAD OPERATION */

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stays null on a stale, failed, missing or cancelled load; the loader is stored in the
		// field before loading so onStartCommand can cancel it mid-load.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from when the load
				// began.
				final long startLoadedAt = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit of 86,400,000 ms, a file modified 90,000,000
					// ms before the start is STALE. A file dated 2,000 ms after the start gives
					// age -2,000 and is also STALE, and a limit of 0 skips the test.
					final long ageMillisecs = startLoadedAt - loader.lastModifiedMillis;

					// a positive max age rejects files that are too old or dated in the future
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); // hand the loaded playlist to the service
					}
				} else if (loader.hasFailed()) {
					// A cancelled load that has not failed sets no status here; onHandleIntent
					// then records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sends a max age of 0, which turns the age test off; a LOAD intent without this extra gets
	 * the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio74485_PlaylistManager.LOAD, null, context, Audio74485_PlaylistManager.class);
		intent.putExtra(Audio74485_PlaylistManager.FILENAME_EXTRA, filename);
		intent.putExtra(Audio74485_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
	}

	/* SAVE OPERATION */

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty name is reported as ERROR_SAVING without touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why cancel and onDestroy leave it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return; // it shouldn't be null at this point
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first because broadcastError copies its name into the error intent, so
	 * callers must set the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(final String key, final PlaylistStatus status) {
		final SharedPreferences commonSettings = getSharedPreferences(Audio74485_PlaylistManager.getPrefix(),
			Context.MODE_PRIVATE);

		if (commonSettings != null) {
			final SharedPreferences.Editor editor = commonSettings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until the value is written, so the status is stored before the
				// caller goes on to broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent playlistSaved = new Intent();
		playlistSaved.setAction(Audio74485_PlaylistManager.PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(Audio74485_PlaylistManager.FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(playlistSaved);
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(Audio74485_PlaylistManager.ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Audio74485_PlaylistManager.STATUS_EXTRA, status.name());

		if (filename != null) {
			error.putExtra(Audio74485_PlaylistManager.FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			error.putExtra(Audio74485_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(error);
	}

	public Audio74485_PlaylistManager() {
		super("Audio74485_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here, before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio74485_PlaylistManager.LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so a bad request briefly
				// shows as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio74485_PlaylistManager.FILENAME_EXTRA);
				// Absent extra defaults to 86,400,000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(Audio74485_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
					86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading so a CANCEL that arrived mid-load wins over any result; a
				// cancelled expander left by an earlier EXPAND in this same instance also counts.
				if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					final Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(Audio74485_PlaylistManager.PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before sending, so receivers that call
					// getCurrentPlaylist get the new one.
					Audio74485_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
					playlistLoaded.putExtra(Audio74485_PlaylistManager.FILENAME_EXTRA, filename);
					playlistLoaded.putExtra(Audio74485_PlaylistManager.PLAYLIST_ID_EXTRA, loadedPlaylist.id);

					broadcastManager.sendBroadcast(playlistLoaded);
				} else {
					// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, which lets
					// receivers tell why nothing was loaded.
					final Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(Audio74485_PlaylistManager.PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra(Audio74485_PlaylistManager.STATUS_EXTRA, status.name());
					playlistNotLoaded.putExtra(Audio74485_PlaylistManager.FILENAME_EXTRA, filename);

					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			} else if (Audio74485_PlaylistManager.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist info = Audio74485_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (info == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured now so later error broadcasts can name the playlist.
				final String playlistId = info.id;
				// A missing extra leaves an id of 0, which Resources.getStringArray rejects with a
				// NotFoundException.
				final int filesResID = intent.getIntExtra(Audio74485_PlaylistManager.FILES_RES_ID_EXTRA, 0);
				final int titlesResID = intent.getIntExtra(Audio74485_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResID = intent.getIntExtra(Audio74485_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResID = intent.getIntExtra(Audio74485_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

				final String filename =
					intent.getStringExtra(Audio74485_PlaylistManager.FILENAME_EXTRA);

				// An empty name turns saving off; a null name passes this test, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio74485_PlaylistManager
					.SAVE_AFTER_EXPANDING_EXTRA, false);

				// Lets a CANCEL that arrived before this point stop the expand before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, info.id);
					return;
				} else if (info != null) {
					final Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(info.id, info.title);

						if (expander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							final Playlist.PlaylistExpander currentExpander = expander;
							// Carries the position, repeat and shuffle modes over from the current
							// playlist, so the expanded one keeps them.
							currentExpander.currentIndex = info.getCurrentIndex();
							currentExpander.repeatMode = info.repeatMode;
							currentExpander.shuffleMode = info.shuffleMode;
							currentExpander.currentIndex = info.getCurrentIndex();

							expandedPlaylist = currentExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// Catches a cancel that arrived during expand(); the partly built result is
				// dropped and never made current.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist); // hand the expanded playlist to the service

					final Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(Audio74485_PlaylistManager.PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					Audio74485_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					playlistExpanded.putExtra(Audio74485_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);

					broadcastManager.sendBroadcast(playlistExpanded);

					// The save runs on this same worker thread after the EXPANDED broadcast,
					// moving the status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio74485_PlaylistManager.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist, when nothing has been loaded, makes savePlaylist report
				// ERROR_SAVING.
				final Playlist filledPlaylist = Audio74485_PlaylistManager.getCurrentPlaylist();
				final String filename =
					intent.getStringExtra(Audio74485_PlaylistManager.FILENAME_EXTRA);

				savePlaylist(filledPlaylist, filename);
			} else if (Audio74485_PlaylistManager.CANCEL.equals(action)) {
				// do nothing here as onStartCommand deals with the cancel action setting state to cancelled
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL acts while onHandleIntent
	 * is still busy; the intent is still passed to super, which queues it and later reaches the
	 * empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio74485_PlaylistManager.CANCEL.equals(action)) {
				cancelled = true;

				// Skipped during SAVING because the loader field then holds the saver.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only pending or running work is cancelled, so a finished loader or expander keeps its
		// state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { // a save in progress is not cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
