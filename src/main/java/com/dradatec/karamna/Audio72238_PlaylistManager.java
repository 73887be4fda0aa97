/*
 * Runs queued playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file
 * and checks its age, ACTION_EXPAND builds a fuller playlist from the shared one plus four
 * string-array resources, and ACTION_SAVE writes the shared playlist to a file. Each step records
 * a PlaylistStatus in a field and in SharedPreferences, and the static readStatus helpers let
 * other components poll that stored value. Results go out as local broadcasts. The static
 * sharedPlaylist carries a loaded or expanded playlist to later expand and save requests, so those
 * need a load or setSharedPlaylist first. ACTION_CANCEL takes effect in onStartCommand, outside
 * the queue, through volatile fields.
 */
package com.dradatec.karamna;

import android.app.AlarmManager;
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
 * Background service for loading, expanding and saving playlists.
 * 
 */
public class Audio72238_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used for every broadcast, so results are delivered only within the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD 
			= "com.dradatec.karamna.Audio72238.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND 
			= "com.dradatec.karamna.Audio72238.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 
			= "com.dradatec.karamna.Audio72238.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 
			= "com.dradatec.karamna.Audio72238.PlaylistManager.action.CANCEL";
	
	/* Broadcasts sent by the service */
	private static final String BROADCAST_PLAYLIST_LOADED
	= "com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/* sent when no playlist could be loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/* sent on errors and cancellations */
	private static final String BROADCAST_PLAYLIST_ERROR
	= "com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.ERROR";
	/* sent when expanding is complete */
	private static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/* sent when saving is complete */
	private static final String BROADCAST_PLAYLIST_SAVED
	= "com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/* Playlist file name */
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	/**
	 * A load accepts a file only if its age is at most this many milliseconds. Zero or less turns
	 * the check off, and a missing extra means one day (AlarmManager.INTERVAL_DAY).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the status name in error and not-loaded broadcasts, so receivers can tell stale,
	 * missing, failed and cancelled apart.
	 */
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	
	/* Status of Playlist, whether loading/loaded/expanded etc.
	 * Also the key under which it is stored in SharedPreferences */
	private static final String STATUS = "STATUS";
	
	/* Used in ACTION_EXPAND Intent */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays handed to the expander; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/* Playlist id sent in broadcasts */
	private static final String PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	
	/* PlaylistLoader for loading and saving playlists in storage */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Like storage, written on the worker thread and read from onStartCommand and onDestroy on the
	 * main thread to cancel running work, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/* Set when an ACTION_CANCEL Intent arrives */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the last setStatus value; the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio72238_PlaylistManager() {
		super("Audio72238_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio72238_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));

		return intent;
	}
	
	/**
	 * Returns the playlist only when it was read and is fresh enough, else null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader is cancelled without throwing, status stays as
	 * the caller set it; if it fails without throwing, status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist expandedPlaylist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		
		try {
			// The age is measured from the moment before the load starts.
			final long currentTimeMilliSecs = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				long ageMilliSecs = currentTimeMilliSecs - storage.lastModifiedMillis;
				// With a one-day limit (86,400,000) and a file modified two hours ago, age is
				// 7,200,000 and the playlist is used. A modification time later than now gives a
				// negative age, which counts as stale unless the limit is 0 or less.
				if ((maxAgeMilliSecs <= 0L) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
					expandedPlaylist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(expandedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return expandedPlaylist;
	}


	/**
	 * Reads the status from any context and returns UNKNOWN when none is stored yet. persistStatus
	 * writes it with name(), which valueOf reverses.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dradatec.karamna.Audio72238.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Common start of the action and broadcast names above, so receivers can build or match them.
	 */
	public static String getActionPrefix() {
		return "com.dradatec.karamna.Audio72238.PlaylistManager" + ".";
	}
	
	/**
	 * Static so it outlives the service instance. Set after a successful load or expand and read
	 * by expand and save.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast for a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onStartCommand and onDestroy leave storage alone, so a
		// cancel does not interrupt a write.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null)
			return;

		try {
			storage.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}


	/**
	 * The only place status changes, keeping the field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void persistStatus(final String prefStatus, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio72238.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
			return;

		prefsEditor.putString(prefStatus, newStatus.name());
		prefsEditor.commit();
	}

	/**
	 * Sends the current status name, so setStatus must come first. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager is ready for every broadcast
		// sent from onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}	
	
	@Override
	public void onDestroy() {
		// A load still pending or running is flagged cancelled when the service is torn down, but
		// a save never is; the expander is cancelled the same way.
		if ((status != PlaylistStatus.SAVING) && (storage != null) &&
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so pollers see the load as busy for its whole run.
				setStatus(PlaylistStatus.LOADING);
		        
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
	
		        if ((filename == null) || ("".equals(filename)) )  {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		        
		        Playlist expandedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
		        // loading may have been cancelled in the meantime
				if (cancelled || ((storage != null) && storage.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					// A cancel that arrived during the load overrides any result, even a playlist
					// already read. CANCELLED_LOADING is set first so the error broadcast carries
					// it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
		        
		        if (expandedPlaylist != null) {
			        if (expandedPlaylist != null) {		        	
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            
			            // Published for later expand and save requests; the broadcast carries only
			            // the filename and the id.
			            sharedPlaylist = expandedPlaylist;
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
			        }
		        }
		        else {
		        	Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Status is STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING if the
		            // loader was cancelled without throwing.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
			}
			else if (ACTION_EXPAND.equals(action)) {
		        // Expansion works from the shared playlist, so without a prior load or
		        // setSharedPlaylist it fails at once with ERROR_EXPANDING.
		        setStatus(PlaylistStatus.EXPANDING);

		        final Playlist savedPlaylist = sharedPlaylist;
		        
		        if (savedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;		        	
		        }

				// Kept for error broadcasts sent after the expander has run.
				final String playlistId = savedPlaylist.id;
		        
		        Playlist expandedSharedPlaylist = null;
		        
				// Resources.getStringArray throws Resources.NotFoundException for an id that names
				// no array, such as the default 0, so all four ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the request asks for one and the filename is not empty.
				final boolean savePlaylist = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before expansion starts skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylist.id);
					expandedSharedPlaylist = null;
					return;
				}
				else if (savedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// carry the saved playlist's settings over to the expander
							expander.folder = savedPlaylist.folder;
							expander.description = savedPlaylist.description;
							expander.version = savedPlaylist.version;
							expander.link = savedPlaylist.link;
							
							// The result reaches sharedPlaylist only after the cancel check and
							// the EXPANDED status below, so a cancelled or failed expansion leaves
							// the old shared playlist in place.
							expandedSharedPlaylist = expander.expand(filesArray,
									titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// A cancel during expansion discards any built result and reports
				// CANCELLED_EXPANDING with the playlist id.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedSharedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
			        // AudioService is told before the expanded broadcast and before any save.
			        AudioService.onPlaylistExpanded(expandedSharedPlaylist);

			        if (expandedSharedPlaylist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            sharedPlaylist = expandedSharedPlaylist;
			            broadcastIntent.putExtra(PLAYLIST_ID, expandedSharedPlaylist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
			        }
			        
					if (savePlaylist) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
						// follows the expanded one.
						savePlaylist(expandedSharedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING for a missing
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist shared = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(shared, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Nothing to do here; cancelling is handled in onStartCommand. */
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, ahead of the IntentService queue,
        // so a cancel reaches a load or expansion already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	
        	// The loader is cancelled by setting its state directly, except during a save.
        	if ((status != PlaylistStatus.SAVING) && (storage != null)) {
        		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	
        	// Stopping the service leads to onDestroy, which repeats the cancel checks for storage
        	// and expander.
        	stopSelf();
        }
        
        // Every intent, a cancel included, is passed on to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }	
}
