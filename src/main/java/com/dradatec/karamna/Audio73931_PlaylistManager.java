/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves a playlist to a file. Requests run one at a time on
 * the worker thread. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static isLoading/isSaving/isExpanding helpers can read it from any
 * ContextWrapper. Results go out as local broadcasts. The loaded or expanded playlist sits in a
 * static field that other classes read through getCurrentPlaylist. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker is
 * using.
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

public class Audio73931_PlaylistManager extends IntentService {

	/**
	 * Serves as the SharedPreferences file name and as the prefix of every broadcast and action
	 * string.
	 */
	private static final String PREFS_NAME_PREFIX = "com.dradatec.karamna" +
			".Audio73931.PlaylistManager";
	public static String getPrefix()
		{ return PREFS_NAME_PREFIX + "."; }

	// SharedPreferences keys
	private static final String KEY_STATUS = "STATUS";

	// Broadcast actions
	private static final String BROADCAST_LOADED = PREFS_NAME_PREFIX + 
			".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFS_NAME_PREFIX + 
			".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = PREFS_NAME_PREFIX + 
			".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = PREFS_NAME_PREFIX + 
			".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFS_NAME_PREFIX + 
			".broadcast.ERROR";

	// Intent actions
	private static final String ACTION_LOAD = PREFS_NAME_PREFIX + 
			".action.LOAD";
	private static final String ACTION_SAVE = PREFS_NAME_PREFIX + 
			".action.SAVE";
	private static final String ACTION_EXPAND = PREFS_NAME_PREFIX + 
			".action.EXPAND";
	/**
	 * Only onStartCommand handles this action; onHandleIntent has no branch for it, so the queued
	 * copy does nothing.
	 */
	private static final String ACTION_CANCEL = PREFS_NAME_PREFIX + 
			".action.CANCEL";

	// Extras keys
	private static final String EXTRA_PREFIX = "com.dradatec.karamna" +
			".PlaylistManager";
	/**
	 * Extras keys use EXTRA_PREFIX, not PREFS_NAME_PREFIX, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +
			".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
			".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + 
			".extra.STATUS";

	// Playlist stuff
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader or
	 * expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// LocalBroadcast Manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; }
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus even after the service
	 * has been destroyed; EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus currentStatus = readStatus(context); 
		return currentStatus == PlaylistStatus.LOADING ||
			currentStatus == PlaylistStatus.EXPANDING; 
	}
	/**
	 * EXPANDING also counts as saving, because an expand request can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus currentStatus = readStatus(context); 
		return currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING; }
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; }

	// Returns the result if successful, null if not
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled, fails, finds a stale or missing file, or
		// throws; the status set here tells the caller which case happened.
		PlaylistStatus newStatus = null;
		Playlist result = null;
		// Stored in the field, not a local, so a cancel in onStartCommand or onDestroy can mark
		// this loader as cancelled.
		fileLoader = new Playlist.PlaylistLoader();
	    if (fileLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				final long currentTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// On cancellation the status stays LOADING; onHandleIntent detects the cancel
				// through isCancelled and sets CANCELLED_LOADING itself.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example: a file modified 1000 ms before currentTime, with the 86400000 ms
				// default, gives an age of 1000, which passes the check.
				long age = currentTime - fileLoader.lastModifiedMillis;
				// Is playlist too old?
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// A negative age means the file's timestamp is later than the sampled time,
					// and it is also treated as stale. A maxAgeMillis of 0 or less skips this
					// check.
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = fileLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the result in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and Java rejects the unreachable order.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
		        e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		    if (newStatus != null)
		    	setStatus(newStatus);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME_PREFIX, 
					MODE_PRIVATE);
		if (prefs == null || !prefs.contains(KEY_STATUS))
			return result;
        return PlaylistStatus.valueOf(
        		prefs.getString(KEY_STATUS, 
        		result.name()));
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
        super.onCreate();
		// Created before the worker thread handles any intent; every broadcast method depends on
		// it.
		broadcastManager = 
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled
		if (status != PlaylistStatus.SAVING &&
				fileLoader != null &&
				(fileLoader.isRunning() || fileLoader.isPending()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status, even when an expand is
		// about to save.
		if (expander != null && (expander.isRunning() 
				|| expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handled here because onHandleIntent runs requests one after another, so a queued cancel
		// would only run after the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// A loader that is saving is left alone, so a partly written file is not abandoned.
			if (status != PlaylistStatus.SAVING && fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super and is queued, so the IntentService machinery sees
		// every start id.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Playlist result = null;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// Set before the filename is checked, so isLoading reports true even for a request
			// that fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			// 24 hours by default
			long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							86400000L);
			// A null or empty filename is rejected before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String)null);
				return;
			}
			result = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancel is reported even if the load
			// had finished. The expander check covers a cancelled earlier expand.
			if (cancelled || 
					(fileLoader != null && 
						fileLoader.isCancelled()) || 
					(expander != null && 
						expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String)null);
			}
			else if (result != null) {
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is replaced only on success; a failed or stale load keeps
					// the previous playlist.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status comes from loadPlaylist, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = getCurrentPlaylist();
			// Expanding works on the playlist already held in currentPlaylist, so a load (or
			// setCurrentPlaylist) must come first.
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			
			// Each resource id defaults to 0, which Resources.getStringArray cannot resolve, so
			// callers must supply all four.
			int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
			int trackTypesResId = 
					intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			// A null filename passes the empty check, so with the flag set it reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean save = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false);

			Playlist finalPlaylist = null;
			// A cancel that arrived before the work starts ends the request without touching
			// resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, 
							playlistId);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept both in a local and in the field, so the cancel paths can reach the
					// same expander.
					Playlist.PlaylistExpander exp = expander = new Playlist.PlaylistExpander(
						sourcePlaylist.id, sourcePlaylist.title);
					if (exp != null) {

						String[] files = 
								resources.getStringArray(filesResId);
						String[] fileTitles = 
								resources.getStringArray(
										titlesResId);
						String[] fileDescs = 
								resources.getStringArray(
									descriptionsResId);
						String[] types = 
								resources.getStringArray(
										trackTypesResId);
						// Copies the source's link and source fields onto the expander so the
						// built playlist keeps them.
						exp.link = sourcePlaylist.link;
						exp.sourceName = sourcePlaylist.sourceName;
						exp.sourceType = sourcePlaylist.sourceType;
						exp.sourceTag = sourcePlaylist.sourceTag;
						
						finalPlaylist = exp.expand(files, fileTitles, 
								fileDescs, types).build();
					}
				}
			}
			
			// Checked after expand returns, so a cancel during expansion discards finalPlaylist
			// instead of publishing it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, 
							playlistId);
				return;
			}
			else {
				if (finalPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified, then currentPlaylist is replaced and the broadcast
					// sent, and only then the save runs, which moves the status on from EXPANDED
					// to SAVING and then SAVED.
					AudioService.onPlaylistExpanded(finalPlaylist);

					if (finalPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = finalPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								finalPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save)
						savePlaylist(finalPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, 
							playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; setting it here as well keeps the earlier status
			// from showing while the extras are read.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	/**
	 * Used by both the save action and the save after expanding. It reports either BROADCAST_SAVED
	 * or BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) {
		if (sourcePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader that wraps the playlist replaces the field. The cancel paths skip it while
		// the status is SAVING.
		fileLoader = new Playlist.PlaylistLoader(sourcePlaylist);
	    if (fileLoader == null) return; // Shouldn't ever happen
	    try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, (String)null);
			return;
		}
	}
	/**
	 * broadcastError reads the status field for EXTRA_STATUS, so setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
	    writeStatus(KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String filename, 
			String playlistId) {		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status name set just before the call; the filename and playlist id are added
		// only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * commit writes synchronously, so readStatus in another component sees the value as soon as
	 * setStatus returns.
	 */
	private void writeStatus(String key, 
			PlaylistStatus status) {
		
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME_PREFIX, 
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
		        edit.putString(key, status.name());
		        edit.commit();
			}
		}
	}

	public Audio73931_PlaylistManager() {
		// The name given to super names the worker thread that IntentService uses for
		// onHandleIntent.
		super("Audio73931_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so any existing
	 * file loads.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio73931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Lets other code set the playlist that expand and save will use, without going through a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
