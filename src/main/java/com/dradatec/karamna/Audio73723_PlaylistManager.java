/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in private shared preferences, so the static status helpers can answer without a
 * running instance. The static loadedPlaylist is the shared state: a successful load or expand
 * replaces it, and expand and save read it, so they need an earlier successful load or a
 * setLoadedPlaylist call. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags the worker checks after its long steps.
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

public class Audio73723_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names use this prefix, which getKeyPrefix exposes; extras use the
	 * separate EXTRA_PREFIX.
	 */
	private static final String KEY_PREFIX = "com.dradatec.karamna.Audio73723.PlaylistManager.";

	/**
	 * Preferences file whose only entry written here is STATUS_KEY.
	 */
	private static final String PREFS_NAME =
		"com.dradatec.karamna.Audio73723.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.";

	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED =
		KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		KEY_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";  
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Loads the given file regardless of its age.
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audio73723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes the maxAgeMillis > 0L test in loadPlaylist false, so STALE is never
		// set; intents without this extra get the 24-hour default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	

	private LocalBroadcastManager broadcastManager;	

	/**
	 * Static, so it outlives a single service instance and is read by getLoadedPlaylist and by
	 * later expand and save requests.
	 */
	private static Playlist loadedPlaylist;	
	
	/**
	 * Send a broadcast indicating that an error has occurred.
	 * @param filename The file that was not successfully loaded
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure occurred; the filename and id
		// extras are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send a broadcast indicating that the playlist was successfully saved.
	 * @param filename The filename that was used to save the playlist
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Do nothing if the preferences do not exist.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
 
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and getStatus reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the instance field and the stored copy stay equal.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
	
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
		// an error broadcast, the same outcome as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);					
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the loader finishes fresh; stale, missing, failed or cancelled
	 * loads return null. A cancelled load leaves the status unchanged, and onHandleIntent detects
	 * the cancellation.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) { 
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a file modified 172,800,000 ms
					// before startTime, ageMillis exceeds the limit and the status becomes STALE.
					// A negative age, a modification time after startTime, is treated as stale as
					// well.
					long ageMillis = startTime - loader.lastModifiedMillis;
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
			    e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}		
		return playlist;
	}	

	public Audio73723_PlaylistManager() {
		super("Audio73723_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status, not the instance field, so any component holding a
	 * Context can call them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus statuses[] = {
			PlaylistStatus.LOADING, PlaylistStatus.EXPANDING };
		PlaylistStatus status = getStatus(context);
		return (status == statuses[0] || status == statuses[1]);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus statuses[] = {
			PlaylistStatus.SAVING, PlaylistStatus.EXPANDING };
		PlaylistStatus status = getStatus(context);
		return (status == statuses[0] || status == statuses[1]);
	}

	/**
	 * 
	 * @param context
	 * @return UNKNOWN if no status has been stored
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences sp = context.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		
		if (sp != null && sp.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(
				sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a file write is not interrupted; loads
		// and expansions are.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Replaces the previously-loaded playlist (if any.)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to 24 hours, 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation may come from the cancel flag or from either worker object,
					// since onStartCommand marks all of them.
					if (cancelled || 
					    (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced only on success; any failure keeps the
							// previous playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
				        }
					}
					else {
						// Covers stale, not-found and failed loads; EXTRA_STATUS carries which
						// one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}					
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so error broadcasts after the expander runs still name the source
				// playlist.
				final String savedPlaylistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set; savePlaylist then rejects
				// it with ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {	
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] =
								resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes its id, title, description, folder,
							// version and author from the source playlist, with tracks taken from
							// the four resource arrays.
							expander.description = sourcePlaylist.description;
							expander.folder = sourcePlaylist.folder;
							expander.version = sourcePlaylist.version;
							expander.author = sourcePlaylist.author;
							playlist = expander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving moves the status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, and sends a second broadcast after the expanded one.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			                  final int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent. The flag is never reset, so it stays set for the rest of this instance's
		// lifetime. The cancel intent is still passed to super and queued, and onHandleIntent then
		// ignores it.
		if (	intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();			
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
