/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Requests arrive as intents carrying the LOAD, EXPAND, SAVE or CANCEL actions. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static helpers
 * can read progress from any context. Results go out as local broadcasts. The last loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so one of those two must
 * succeed first. CANCEL is acted on in onStartCommand on the main thread, because queued intents
 * would otherwise wait behind the running one.
 */
package com.dradatec.karamna;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling playlists in the background, indipendently from any activity.
 */
public class Audio72236_PlaylistManager extends IntentService {
	/**
	 * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	static final String LOAD_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcaster; NOT_LOADED and ERROR also carry the
	 * status name in STATUS_EXTRA.
	 */
	static final String LOADED_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String NOT_LOADED_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String EXPANDED_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_ACTION = "com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with
	 * getActionPrefix().
	 */
	static final String FILENAME_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus persists the status name that readStatus
	 * reads back.
	 */
	static final String PREFS_KEY = "com.dradatec.karamna.Audio72236.PlaylistManager";
	static final String STATUS_NAME = "STATUS";

	/** Default maximum playlist age: one day. */
	static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the expander or
	 * loader that the worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander activeBuilder;

	private volatile Playlist.PlaylistLoader activeFile;

	/**
	 * Set by a CANCEL request in onStartCommand and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Stores last shared playlist loaded or expanded.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Stores last loading, expanding or saving status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio72236_PlaylistManager() {
		super("Audio72236_PlaylistManager");
	}

	/**
	 * Helper method for building intents that request the loading of a playlist.
	 *
	 * @see #LOAD_ACTION
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD_ACTION,null,ctx,Audio72236_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA,filename);
		// A max age of 0 disables the staleness check in loadPlaylist, since that check only
		// applies when the limit is positive; without this extra the one-day default would apply.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Loads a playlist file.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stored in the field rather than a local, so a CANCEL or onDestroy can mark this loader
		// cancelled while load runs.
		activeFile = new Playlist.PlaylistLoader();
		if (activeFile == null) {
			return null;
		}

		Playlist newPlaylist = null;
		try {
			// The time is taken before loading. Example: now 100,000,000 and a file modified at
			// 20,000,000 give an age of 80,000,000, under the one-day limit of 86,400,000, so the
			// playlist is FRESH.
			long now = System.currentTimeMillis();

			activeFile.load(this,filename);
			// A cancelled file returns null without changing status, so the caller's LOADING
			// status is left in place; an invalid file sets ERROR_LOADING.
			if (!activeFile.isCancelled() && !activeFile.hasFailed()) {
				long age = now - activeFile.lastModifiedMillis;
				// A negative age, meaning a modification time later than now, also counts as STALE
				// when a limit is set.
				if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				newPlaylist = activeFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist here, before onHandleIntent checks for
				// cancellation or publishes it as the shared playlist.
				AudioService.onPlaylistLoaded(newPlaylist);
			} else if (activeFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, distinct from ERROR_LOADING for read
			// failures.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Returns the last status stored in the preferences of a given {@code Context} object.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		// Reads the preferences rather than the status field, so the result reflects the last
		// status committed by any instance of this service.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS_NAME))
			return lastStatus;

		String name = prefs.getString(STATUS_NAME,PlaylistStatus.UNKNOWN.name());
		// valueOf throws IllegalArgumentException if the stored string matches no PlaylistStatus
		// constant.
		lastStatus = PlaylistStatus.valueOf(name);
		return lastStatus;
	}

	/**
	 * Matches the start of every action constant above, both requests and broadcasts, but not the
	 * extra keys.
	 */
	public static String getActionPrefix() {
		return "com.dradatec.karamna.Audio72236.PlaylistManager.";
	}

	/**
	 * Sets the value of the shared playlist, to be used from the rest of the application.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is visible to the whole
		// process; each successful load or expansion overwrites it.
		sharedPlaylist = playlist;
	}

	/**
	 * Handles saving the specified playlist for later use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The check runs before SAVING is set, so an invalid request goes straight to ERROR_SAVING
		// with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in activeFile like a load, but onStartCommand and onDestroy do not cancel it while
		// status is SAVING.
		activeFile = new Playlist.PlaylistLoader(playlist);
		if (activeFile == null) {
			return;
		}
		try {
			activeFile.save(this,filename);
			// SAVED is stored before the broadcast, so receivers calling readStatus see the final
			// state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * Sets the value of the status, saving it to preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting each change lets the static isLoadingOrExpanding-style helpers observe
		// progress outside this instance.
		saveStatusToPrefs(STATUS_NAME, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent notification = new Intent();
		notification.setAction(PLAYLIST_SAVED_ACTION);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(FILENAME_EXTRA,filename);
		broadcaster.sendBroadcast(notification);
	}

	@SuppressLint("CommitPrefEdits")
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null)
			return;

		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the status is stored before any
		// following broadcast is sent.
		editor.commit();
	}

	/**
	 * Broadcasts that a load, save or expand error happened.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent notification = new Intent();
		notification.setAction(ERROR_ACTION);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS_EXTRA carries the status current at broadcast time, so setStatus must be called
		// before this method.
		notification.putExtra(STATUS_EXTRA,status.name());
		if (filename != null)
			notification.putExtra(FILENAME_EXTRA,filename);
		if (playlist_id != null)
			notification.putExtra(PLAYLIST_ID_EXTRA,playlist_id);
		broadcaster.sendBroadcast(notification);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns:
	 * 		{@code true} if a playlist expansion is in progress,
	 * 		{@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns:
	 * 		{@code true} if either a playlist expansion
	 * 		or loading is in progress,
	 * 		{@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns:
	 * 		{@code true} if either a playlist expansion
	 * 		or saving is in progress,
	 * 		{@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being written while status is SAVING is not cancelled on destroy, nor by a
		// CANCEL request in onStartCommand.
		if (status != PlaylistStatus.SAVING && activeFile != null &&
			(activeFile.isRunning() || activeFile.isPending()))
						activeFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whenever it is running or pending, even during SAVING.
		if (activeBuilder != null && (activeBuilder.isRunning() || activeBuilder.isPending()))
			  activeBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (LOAD_ACTION.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
			// request, including the validation below.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Without the extra, the one-day default limit applies; createLoadIntent always sets 0
			// instead.
			long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_PLAYLIST_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename,max_age_millisecs);
			// Cancellation is checked before the result, so a cancelled load ends as
			// CANCELLED_LOADING even if loadPlaylist set another status; a cancelled expander also
			// counts here.
			if (cancelRequested || (activeFile != null && activeFile.isCancelled()) ||
				                   (activeBuilder != null && activeBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent notification = new Intent();
					notification.setAction(LOADED_ACTION);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the LOADED broadcast, so receivers
					// can fetch it with getSharedPlaylist.
					setSharedPlaylist(newPlaylist);
					notification.putExtra(FILENAME_EXTRA,filename);
					notification.putExtra(PLAYLIST_ID_EXTRA,newPlaylist.id);
					broadcaster.sendBroadcast(notification);
				}
			} else {
				// Failed, stale and missing loads all end here; STATUS_EXTRA tells receivers which
				// one, for example STALE or NOT_FOUND.
				Intent notification = new Intent();
				notification.setAction(NOT_LOADED_ACTION);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra(STATUS_EXTRA,status.name());
				notification.putExtra(FILENAME_EXTRA,filename);
				broadcaster.sendBroadcast(notification);
			}
			return;
		}
		if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Expansion works on the playlist left by the last successful load or expansion; if
			// there is none, the result is ERROR_EXPANDING with no id.
			Playlist current = getSharedPlaylist();
		
			if (current != null) {

				String oldPlaylist_id = current.id;
				
				// All four resource ids must be supplied; a missing one defaults to 0, which
				// getStringArray cannot resolve.
				int files_res = intent.getIntExtra(FILES_RES_EXTRA,0);
				int titles_res = intent.getIntExtra(TITLES_RES_EXTRA,0);
				int descs_res = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA,0);
				int track_types_res = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns auto-save off; a null one still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean auto_save = "".equals(filename) ? false :
					                intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				// A CANCEL received before this point stops the expansion before any resources are
				// read.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null){
					Resources res = this.getResources();
					if (res != null) {
						// The expanded playlist keeps the current id and title and copies author,
						// version, date and description.
						activeBuilder = new Playlist.PlaylistExpander(current.id, current.title);
						if (activeBuilder != null) {
							String[] files = res.getStringArray(files_res);
							String titles[] = res.getStringArray(titles_res); 
							String descriptions[] = res.getStringArray(descs_res);
							String trackTypes[] = res.getStringArray(track_types_res);

							activeBuilder.author = current.author;
							activeBuilder.version = current.version;
							activeBuilder.date = current.date;
							activeBuilder.description = current.description;
							// expand runs on the worker thread, so a cancel() from onStartCommand
							// may arrive while it runs; the check below catches that case.
							Playlist processed = activeBuilder.expand(files,titles,descriptions,trackTypes).build();
							newPlaylist = processed;
						}
					}
				}

				// The error reports the id of the playlist that was being expanded.
				if (activeBuilder != null && activeBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist_id);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent notification = new Intent();
						notification.setAction(EXPANDED_ACTION);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast, and the broadcast is
						// sent before any save, so listeners see EXPANDED before SAVED or an
						// error.
						setSharedPlaylist(newPlaylist);
						notification.putExtra(PLAYLIST_ID_EXTRA,newPlaylist.id);
						broadcaster.sendBroadcast(notification);
					}
					if (auto_save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylist_id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
			
		}
		if (SAVE_ACTION.equals(action)) {
			// Set before reading the inputs, so isSavingOrExpanding is true from the start;
			// savePlaylist overwrites it with SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist current = getSharedPlaylist();
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(current, filename);
			return;
		}
		if (CANCEL_ACTION.equals(action)) {
			// cancellation is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent takes intents one by one on the worker, so cancellation must happen here
		// to reach the running request.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelRequested = true;
			if (status != PlaylistStatus.SAVING && activeFile != null) {
				// A loader that is writing during SAVING is left to finish.
				activeFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (activeBuilder != null) {
				activeBuilder.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued by super.onStartCommand, and onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
