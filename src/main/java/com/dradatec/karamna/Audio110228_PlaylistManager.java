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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 * <p/>
 * IntentService creates a default worker thread that executes all intents
 * delivered to onHandleIntent() off the UI thread, so that it is appropriate
 * for long calculations or blocking I/O calls that should not be run on the UI
 * thread.
 */
public class Audio110228_PlaylistManager extends IntentService {
	/**
	 * Only this action string is compared in onHandleIntent; the EXPAND, SAVE and CANCEL actions
	 * are compared as literals further down.
	 */
	private static final String ACTION_LOAD = "com.dradatec.karamna.Audio110228.PlaylistManager.action.LOAD";
	private static final String SHARED_PREFS_NAME = "com.dradatec.karamna.Audio110228.PlaylistManager";
	/**
	 * Static, so the loaded playlist outlives each short-lived service instance and callers can
	 * reach it through getLoadedPlaylist() without binding.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by the cancel action and polled by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audio110228_PlaylistManager() {
		super("Audio110228_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * with no maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component, so only this service receives the request.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio110228_PlaylistManager.class);
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
				fileName);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets the
		// 24-hour default in onHandleIntent instead.
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Loads a Playlist object from the specified file and returns it.
	 * The load may instead "fail", if the playlist is deemed too old (determined by the current time and max age parameters), or not found.
	 * @param fileName the name of the file to load
	 * @param maxAgeMillis the maximum age before a playlist is deemed too old to load, with 0 or less meaning not applicable
	 * @return the loaded playlist or null on failure
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before opening, so the age is measured from when the request
				// started and not from after the read.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (! playlistLoader.isCancelled()
						&& ! playlistLoader.hasFailed()) {
					// For example, a timestamp 25 hours old gives 90,000,000 ms, which is more
					// than 86,400,000 and is STALE. A timestamp in the future gives a negative
					// age, which is also STALE when a limit applies.
					final long playlistAgeMilliseconds = now - playlistLoader.lastModifiedMillis;
					if ((maxAgeMillis > 0)
							&& ((playlistAgeMilliseconds < 0)
								|| (playlistAgeMilliseconds > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Reached only on a fresh read. Every other path returns null and leaves
						// the reason in status.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (! playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (null != prefs) {
			if(prefs.contains("STATUS")) {
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Prefix (ending in dot) for text identifying the getSharedPreferences
	 * object for this class.
	 * Also used as the prefix for all custom broadcast intent actions
	 * originating from this class.
	 *
	 * @return the prefix string
	 */
	public static String getActionPrefix() {
		// Broadcast actions start with this prefix, but extra keys use
		// "com.dradatec.karamna.PlaylistManager.extra." and do not.
		return SHARED_PREFS_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio110228_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the given playlist, if any, to the specified file.
	 * 
	 * @param fileName
	 *            the name of the file to save
	 */
	private void savePlaylist(Playlist loadedPlaylist, String fileName) {
		// A missing playlist or a null or empty name is reported as ERROR_SAVING with an error
		// broadcast.
		if ((loadedPlaylist != null) && (fileName != null)
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(loadedPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			} else {
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is also persisted, so the static readers see the latest state even after
		// this instance is gone.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast that a playlist has been successfully saved.
	 * 
	 * @param playlistAssetFileName
	 *            the file name of the saved playlist
	 */
	private void broadcastPlaylistSaved(String playlistAssetFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
						playlistAssetFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(name, value.name());
				// commit() writes before returning, so a readStatus straight after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast some error details.
	 * 
	 * @param playlistAssetFileName
	 *            the file name of the playlist concerned, or null if none is
	 *            known
	 * @param playlistID
	 *            the ID of the playlist concerned, or null if none is known
	 */
	private void broadcastError(String playlistAssetFileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.STATUS",
						status.name());
		// The file name and ID extras are added only when known, so receivers must allow for their
		// absence.
		if (null != playlistAssetFileName) {
			broadcastIntent
					.putExtra(
							"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
							playlistAssetFileName);
		}
		if (null != playlistID) {
			broadcastIntent
					.putExtra(
							"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
							playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, which reflects the last recorded step and not
	 * whether the service is still alive.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Expanding counts as loading for callers of this check.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is marked cancelled only when not saving, so a write in progress is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel a running load.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * 
	 * @param intent
	 *            the Intent to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 = 86,400,000 ms, applied only when the extra is absent.
				final long maxAge = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				Playlist loaded;
				if ((fileName != null) && !"".equals(fileName)) {
					loaded = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loaded != null) {
						broadcast(loaded, fileName);
					} else {
						// Null loaded Playlist returned but not cancelled,
						// that's an error.
						// Broadcast the error.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent
								.putExtra(
										"com.dradatec.karamna.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
										fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dradatec.karamna.Audio110228.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist already in memory, so a load must have run
				// first.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					Playlist expanded = null;
					final String playlistID = basePlaylist.id;
					final int albumFileNames = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
					final int albumTitles = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",0);
					final int albumDescriptions = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tracksTrackTypes = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
					// An empty name turns off saving. A null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											"com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								// Throws an unchecked
								// android.content.res.Resources.NotFoundException.
								String[] albumFileNamesArray = resources
										.getStringArray(albumFileNames);
								String[] albumTitlesArray = resources
										.getStringArray(albumTitles);
								String[] albumDescriptionsArray = resources
										.getStringArray(albumDescriptions);
								String[] tracksTrackTypesArray = resources
										.getStringArray(tracksTrackTypes);
								// Playback state is copied over so the expanded playlist resumes
								// at the same track and position.
								playlistExpander.currentIndex = basePlaylist.getCurrentIndex();
								playlistExpander.shuffleMode = basePlaylist.shuffleMode;
								playlistExpander.repeatMode = basePlaylist.repeatMode;
								playlistExpander.currentIndex = basePlaylist.getCurrentIndex();
								expanded = playlistExpander.expand(albumFileNamesArray,
												albumTitlesArray,
												albumDescriptionsArray,
												tracksTrackTypesArray).build();
							}
						}
					}
					// Cancellation takes precedence over a result, matching the load path.
					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist is replaced before the broadcast goes out, so
						// receivers that call getLoadedPlaylist() get the expanded one.
						setLoadedPlaylist(expanded);
						broadcastIntent
								.putExtra(
										"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
										expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the expanded broadcast, and its status overwrites
						// EXPANDED.
						if (saveAfter) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No loaded playlist available to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradatec.karamna.Audio110228.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent
						.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradatec.karamna.Audio110228.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Makes the given playlist the loaded one and broadcasts that it has been
	 * loaded.
	 * 
	 * @param loaded the loaded playlist, or null if no playlist was loaded.
	 * @param playlistAssetFileName the playlist file name, or null to leave it out of the broadcast.
	 */
	private void broadcast(Playlist loaded, String playlistAssetFileName) {
		if (loaded != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, so receivers can read it through getLoadedPlaylist().
			setLoadedPlaylist(loaded);
			if (playlistAssetFileName != null) {
				broadcastIntent
						.putExtra(
								"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
								playlistAssetFileName);
			}
			broadcastIntent
					.putExtra(
							"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
							loaded.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Handles the cancel action at once, before any queued intents are
	 * processed.
	 * 
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requests run one at a time on the worker, so a queued cancel would only arrive after a
		// long load. The flags are set here on the main thread instead.
		if ((intent != null)
				&& "com.dradatec.karamna.Audio110228.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, which is why onHandleIntent has an empty CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
