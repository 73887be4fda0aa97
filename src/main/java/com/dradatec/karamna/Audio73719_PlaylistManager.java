package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio73719_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio73719.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000, one day. It applies only when a load intent omits the
	 * max-age extra.
	 */
	private static final long MAX_AGE_MILLISECONDS = 86400000L;

	private static final String ACTION_LOAD = "com.dradatec.karamna.Audio73719.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73719.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradatec.karamna.Audio73719.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73719.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_BROADCAST_LOADED = "com.dradatec.karamna.Audio73719.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_BROADCAST_NOT_LOADED = "com.dradatec.karamna.Audio73719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_BROADCAST_EXPANDED = "com.dradatec.karamna.Audio73719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_BROADCAST_SAVED = "com.dradatec.karamna.Audio73719.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.dradatec.karamna.Audio73719.PlaylistManager.broadcast.ERROR";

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
	 * This is static, so it outlives each service instance and is shared by the load, expand and
	 * save requests.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * The status and the fields below are read on the main thread by onStartCommand and onDestroy
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This is never reset within an instance. The cancel request also calls stopSelf.
	 */
	private volatile boolean cancelled;

	public Audio73719_PlaylistManager() {
		super("Audio73719_PlaylistManager");
	}

	/**
	 * Returns the prefix of the playlist manager's names.
	 *
	 * @return the prefix.
	 */
	@NonNull
	public static String getPrefix() {
		// The action and broadcast names and PREFS_NAME begin with this prefix. The extra names do
		// not.
		return "com.dradatec.karamna.Audio73719.PlaylistManager.";
	}

	/**
	 * Reports whether the playlist manager is loading or expanding the playlist.
	 *
	 * @param contextWrapper context wrapper.
	 * @return whether the playlist manager is loading or expanding the playlist.
	 */
	static boolean isBusyLoading(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as busy for both loading and saving, because an expansion may save
		// afterwards.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the intent used to make the playlist manager load a playlist.
	 *
	 * @param context  context.
	 * @param filePath the name of the file to load.
	 * @return the intent.
	 */
	@NonNull
	static Intent loadIntent(@NonNull Context context, @NonNull String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73719_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// 0 turns the age check off, so loads started with this intent are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reports whether the playlist manager is expanding the playlist.
	 *
	 * @param contextWrapper context wrapper.
	 * @return whether the playlist manager is expanding the playlist.
	 */
	static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports whether the playlist manager is saving or expanding the playlist.
	 *
	 * @param contextWrapper context wrapper.
	 * @return whether the playlist manager is saving or expanding the playlist.
	 */
	static boolean isBusySaving(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the status of the playlist manager.
	 *
	 * @param contextWrapper context wrapper.
	 * @return the status.
	 */
	@NonNull
	static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		// This returns the last status written, which may come from an earlier run of the service.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Statuses are persisted by enum constant name, so renaming a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException for a value stored under the old name.
			retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio73719_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filePath      the name of the file containing the playlist.
	 * @param maxAgeMillisec the maximum age of the playlist in milliseconds,
	 *                      or 0 if the age does not matter.
	 * @return the playlist, or null if it could not be loaded.
	 */
	@WorkerThread
	@Nullable
	private Playlist loadPlaylist(@NonNull String filePath, long maxAgeMillisec) {
		// Caller: onHandleIntent<off the UI thread>

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from when the load
				// began. For example, a timestamp 25 hours earlier gives age 90000000, which
				// exceeds one day and is STALE. A timestamp in the future gives a negative age,
				// which is also STALE whenever a limit is set.
				long loadStart = System.currentTimeMillis();
				loader.load(this, filePath);

				// On cancellation no status is set here and null is returned, so onHandleIntent
				// decides the final status. A failed read sets ERROR_LOADING.
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long age = (loadStart - loader.lastModifiedMillis);
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one or NOT_FOUND is never reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param newPlaylist  the playlist.
	 * @param filePath the name of the file.
	 */
	@WorkerThread
	private void savePlaylist(Playlist newPlaylist, @Nullable String filePath) {
		// Caller: onHandleIntent<off the UI thread>

		if (newPlaylist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced; a cancel during the save leaves it alone while SAVING.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is reached for a null playlist, a null or empty path, or a failed write. filePath
		// may be null here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Writes the status.
	 *
	 * @param key the key.
	 * @param status the status.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as setStatus returns. This is acceptable because setStatus runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status.
	 *
	 * @param newStatus the status to set it to.
	 */
	@WorkerThread
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast send
		// status.name(). Call setStatus before broadcasting.
		status = newStatus;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * Called when the PlaylistManager service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the PlaylistManager service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or saving in progress, unless the status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING, including a save that follows an expansion, the loader
			// is left running.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expansion in progress.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		// Clean up on destruction.
		super.onDestroy();
	}

	/**
	 * Handles intents sent to the service.
	 */
	@Override
	@WorkerThread
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the extras are checked, so isBusyLoading is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
				if (filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// An expander left from an earlier expand request in this instance is also
					// checked.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Create an Intent to report completion to the caller by broadcast.
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_BROADCAST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before broadcasting, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;

							// Pass the filename and the playlist ID.
							msg.putExtra(EXTRA_FILENAME, filePath);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast the message.
							broadcaster.sendBroadcast(msg);
						}
						return;
					} else {
						// Create an Intent to report that the playlist was not loaded.
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_BROADCAST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filePath);

						// Broadcast the message.
						broadcaster.sendBroadcast(msg);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field of the same name, so writes meant for the
				// shared playlist must use the class-qualified name, as line 387 does.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// All four ids must name string-array resources. A missing extra gives 0, which
				// getStringArray cannot resolve.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name still enables saving, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilePath) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.title);
						if (expander != null) {
							String[] tracks = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] types = resources.getStringArray(typesResourceId);

							playlist = expander.expand(tracks, titles, descriptions, types).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the playlist that was expanded to the audio service.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// Create an Intent to report completion to the caller by broadcast.
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_BROADCAST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						Audio73719_PlaylistManager.currentPlaylist = playlist;

						// Pass the playlist ID.
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcast the message.
						broadcaster.sendBroadcast(msg);
					}
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFilePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, this ends as ERROR_SAVING.
				savePlaylist(playlist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Broadcasts a notification that the playlist was saved.
	 *
	 * @param filePath the name of the file in which the playlist was saved.
	 */
	private void broadcastSaved(@NonNull String filePath) {
		// Create an Intent to report completion to the caller by broadcast.
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_BROADCAST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);

		// Pass the filename.
		msg.putExtra(EXTRA_FILENAME, filePath);

		// Broadcast the message.
		broadcaster.sendBroadcast(msg);
	}

	/**
	 * Broadcasts a notification that an error occurred.
	 *
	 * @param filePath   the name of the file, if appropriate, otherwise null.
	 * @param playlistId the id of the playlist, if appropriate, otherwise null.
	 */
	private void broadcastError(@Nullable String filePath, @Nullable String playlistId) {
		// Create an Intent to report the error to the caller by broadcast.
		Intent msg = new Intent();
		msg.setAction(ACTION_BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());

		// Pass the filename if supplied.
		if (filePath != null) {
			msg.putExtra(EXTRA_FILENAME, filePath);
		}

		// Pass the playlist ID if supplied.
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the message.
		broadcaster.sendBroadcast(msg);
	}

	/**
	 * Receives notification of a command to run.
	 *
	 * @param intent  the intent containing the command.
	 * @param flags   startup flags.
	 * @param startId an ID for the request.
	 * @return what to do if the system kills the service.
	 */
	@Override
	@MainThread
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, while onHandleIntent
				// handles one intent at a time, so cancellation has to reach the running loader or
				// expander from here.
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent through super, which is why
		// ACTION_CANCEL has an empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}
}
