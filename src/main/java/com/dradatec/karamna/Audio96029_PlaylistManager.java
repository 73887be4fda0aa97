/*
 * Runs playlist jobs one at a time on the IntentService worker thread. There are three jobs: load
 * a playlist from a file, expand the current playlist from string-array resources, and save it to
 * a file. Each step sets a status that is held in memory and also written to shared preferences,
 * and results go out as local broadcasts. The loaded or expanded playlist is kept in a static
 * field, so a later expand or save works on whatever the last load or expand produced. A cancel
 * intent is handled in onStartCommand on the main thread, which marks the active loader or
 * expander as cancelled while the worker may still be running.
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

public class Audio96029_PlaylistManager extends IntentService {
    // constant strings
	public static final String ACTION_PREFIX 		= "com.dradatec.karamna.Audio96029.PlaylistManager.";
	public static final String EXTRA_PREFIX		= "com.dradatec.karamna.PlaylistManager.extra.";	
	/**
	 * Preferences file holding the single "STATUS" key, which setStatus writes and readStatus
	 * reads, so other components can query progress without a service instance.
	 */
	private static final String PREFERENCES_NAME	= "com.dradatec.karamna.Audio96029.PlaylistManager";
	private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
    /**
     * Intercepted in onStartCommand; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
            
    public static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * The age check applies only when this value is greater than zero, so 0 always loads; a LOAD
     * intent without this extra uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string; a null filename still passes
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   	= EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX 	= ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 				= BROADCAST_PREFIX + "ERROR";

	// currently loaded playlist, shared by all instances
	private static Playlist currentPlaylist;

	/**
	 * Set only in onStartCommand and never cleared in this class, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrored to preferences by setStatus; broadcastError and the not-loaded broadcast read this
	 * field, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Create intent to load playlist from file.
     * MAX_AGE is set to 0.  This will force the playlist to always be loaded
     */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so it is delivered to this service's onHandleIntent as a LOAD
		// job.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio96029_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// Setting MAX_AGE==0 will force playlist to load
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error, and sets the
     * matching status in each case except cancel. A cancelled load leaves LOADING in place for the
     * caller to replace. Example: maxAge 86400000 with a file modified two days earlier gives an
     * age of 172800000, which is greater than maxAge, so STALE is set. A modification time in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;

        // A new loader on each call replaces the field, so cancel and onDestroy act on the current
        // job.
        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    return null;
                }
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long ageInMilliSeconds = currentTime - playlistLoader.lastModifiedMillis;
                if (maxAgeMilliSecs > 0 && (ageInMilliSeconds < 0 || ageInMilliSeconds > maxAgeMilliSecs)) { // File is too old
					setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets the current playlist and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio96029_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty inputs become ERROR_SAVING plus an error broadcast instead of an attempted
		// write.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// With SAVING set, onStartCommand and onDestroy leave the loader's state alone, so an
		// in-progress save is not interrupted.
		setStatus(PlaylistStatus.SAVING);
		// The loader is reused as the writer; the field is replaced so the cancel paths see this
		// save job.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null != playlistLoader) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together so in-process and cross-component
		// readers agree.
		this.status = status;
		saveStatus("STATUS", status);
	}
    	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Local broadcasts reach only receivers registered in this process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (null != prefs) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor) {
        		editor.putString(key, value.name());
        		// commit writes synchronously, so readStatus sees the new value before any
        		// broadcast that follows.
        		editor.commit();
        	}
    	}		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set just before, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works without a running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	public Audio96029_PlaylistManager() {
		super("Audio96029_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, because every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the loader is left running so a playlist file is never half written; an
        // active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            // Playlists should not be partially saved to file
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (null == intent)	return;

        String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist possiblePlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Get the playlist from a file
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				possiblePlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			}

            // A cancel from onStartCommand may arrive while loadPlaylist is blocking, so this is
            // checked after it returns.
            if (cancelled || (null != playlistLoader && playlistLoader.isCancelled())
                    || (null != playlistExpander && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcast whether the playlist was loaded
				if (null != possiblePlaylist) {
					if (null != possiblePlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(possiblePlaylist);
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, possiblePlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
		    Playlist expandedPlaylist = null;
			// Expansion needs a previously loaded or expanded playlist as its source of id and
			// metadata.
			final Playlist originalPlaylist = getCurrentPlaylist();

			if (null == originalPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            final String playlistId = originalPlaylist.id;

			// A missing extra gives id 0, which is not a valid resource id, so getStringArray
			// would throw for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Computed before the cancel check so it is fixed for this job even if the intent is
			// changed later.
			final boolean shouldSavePlaylist = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (null != resources) {
					// The expanded playlist keeps the original id and title; description, author,
					// image and folder are copied below.
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (null != playlistExpander) {
						final String[] files = resources.getStringArray(filesResId); 
						final String[] titles = resources.getStringArray(titlesResId); 
						final String[] descriptions = resources.getStringArray(descriptionsResId); 
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.author = originalPlaylist.author;
						playlistExpander.imageUrl = originalPlaylist.imageUrl;
						playlistExpander.folder = originalPlaylist.folder;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that lands during expand takes priority over any result it returned.
			if (null != playlistExpander && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the static playlist is replaced and receivers
                // are notified.
                AudioService.onPlaylistExpanded(expandedPlaylist);
				if (null != expandedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				
				// Saving happens after the expanded broadcast, so status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (shouldSavePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or ERROR_SAVING when there is no current playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running instead of waiting behind it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // A running save is not cancelled; only a load's loader is marked.
            if (status != PlaylistStatus.SAVING && null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != playlistExpander) {
                playlistExpander.cancel();
            }

            // stopSelf asks for the service to be stopped, which leads to onDestroy cancelling any
            // loader or expander that is still active.
            stopSelf();
        }
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
