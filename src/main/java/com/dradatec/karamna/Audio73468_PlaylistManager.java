/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action: a load reads
 * a file into the static currentPlaylist, an expand builds a new playlist from string-array
 * resources using currentPlaylist's id and metadata and can then save it, and a save writes
 * currentPlaylist out. Every status change goes through setStatus, which also commits it to shared
 * preferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can check
 * progress from outside the service. A cancel intent takes effect in onStartCommand, ahead of the
 * queued work.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73468_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with the string getActionPrefix returns; the extra keys
	 * below use a different prefix and do not.
	 */
	private static final String ACTION_BASE =
			"com.dradatec.karamna.Audio73468.PlaylistManager.action."; 
	private static final String BROADCAST_BASE = 
			"com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.";
	static final String ACTION_LOAD = 
			ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = 
			ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = 
			ACTION_BASE + "CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = 
			"com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	/**
	 * Resource IDs of the string arrays the expand action reads; each defaults to 0 when the extra
	 * is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only by the expand action; a true value is ignored when the filename extra is empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String EXTRA_PLAYLIST_ID =
			"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ERROR = 
			BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String EXTRA_STATUS =
			"com.dradatec.karamna.PlaylistManager.extra.STATUS";
	private static final String PREF_FILE =
			"com.dradatec.karamna.Audio73468.PlaylistManager";
	/**
	 * Key under PREF_FILE holding a PlaylistStatus name; readStatus parses it back with valueOf,
	 * so only enum constant names may be stored here.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static so that a loaded or expanded playlist outlives the service instance and is seen by
	 * getCurrentPlaylist and by later expand or save intents.
	 */
	private static Playlist currentPlaylist;

    public Audio73468_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audio73468_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast this class sends goes through it.
		broadcastManager = 
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio73468_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				(long)0);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a
	 * cancelled load leaves the previous status as it was; the other cases set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            try {
            	// Taken before load, so the time spent loading is not added to the file's age.
            	long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAgeMillis 1000 and a file modified 1500 ms before now, age
					// is 1500, tooOld is true, the status becomes STALE and null is returned.
					long age = now - playlistLoader.lastModifiedMillis;
					// A maxAgeMillis of 0 or less disables the age check;
					// a negative age counts as too old
					boolean tooOld = maxAgeMillis > 0 
							&& (age < 0 || age > maxAgeMillis);
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent's cancellation check, so AudioService gets
						// the playlist even when the request is later reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last saved to the preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper cwrapper) {
		String statusName;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				cwrapper.getSharedPreferences(	PREF_FILE, 
	       				MODE_PRIVATE);
    	// Before any status has been saved, the key is absent and the result stays UNKNOWN.
    	if (prefs != null) {
        	if (prefs.contains(STATUS_PREF_KEY)) {
        		String defName = PlaylistStatus.UNKNOWN.name();
        		statusName = prefs.getString(STATUS_PREF_KEY, 
        				defName);
        		// valueOf throws IllegalArgumentException for a stored name that is not a
        		// PlaylistStatus constant.
        		status = PlaylistStatus.valueOf(statusName);
        	}
    	}
		return status;
	}
	
	public static String getActionPrefix() {
		// Covers both ACTION_BASE and BROADCAST_BASE, so a receiver can match this class's actions
		// and broadcasts by prefix.
		return "com.dradatec.karamna.Audio73468.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets code outside the service supply the playlist that ACTION_EXPAND and ACTION_SAVE
		// work on.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING branch.
		if (playlist != null && filename != null 
				&& !(filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, where onStartCommand and onDestroy can see it, but both
			// leave it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			broadcastPlaylistSaved(filename);
		} else {
			// Set before broadcastError because the broadcast carries the current status name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	private void setStatus(PlaylistStatus status) {
		// The field is set first, then the preferences, so both this instance and the static
		// readers see the change.
		this.status = status;
		saveStatusPref(STATUS_PREF_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		
    	SharedPreferences prefs = 
    			getSharedPreferences(	PREF_FILE, 
    									MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	        	String valName;
	        	valName = value.name();
	    		ed.putString(key, valName);
        		// commit writes synchronously, so a readStatus call made after setStatus returns
        		// sees the new value.
        		ed.commit();
	    	}
    	}
		return;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Read from the field when the broadcast is sent, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * May be used to obtain the playlist currently loaded by the service
	 * @return the loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cwrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(cwrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoading(ContextWrapper cwrapper) {
		boolean loading = false;
		PlaylistStatus status = readStatus(cwrapper);
		// EXPANDING counts as loading here as well as saving in isSaving, so a caller checking
		// either one sees an expand in progress.
		if (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	/**
	 * Works out whether the playlist manager is saving.
	 * The playlist manager counts as saving if it is expanding (since an 
	 * expanding playlist manager may save the playlist on completion).
	 */
	static boolean isSaving(ContextWrapper cwrapper) {
		boolean saving = false;
		PlaylistStatus status = readStatus(cwrapper);
		if (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
       	// onStartCommand runs on the main thread for every intent, so a cancel takes effect here
       	// while onHandleIntent may still be busy on the worker thread.
       	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			// A save in progress is not interrupted; only a load has its loader state forced
    			// to CANCELLED.
    			if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    				playlistLoader.state = 
    						Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			// Stop the service and remove any intents not yet handled
    			stopSelf();
    		} 
    	}
		// Cancel intents are still passed on and queued; onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Same rule as for the cancel intent, but only a loader that is still pending or running
		// is marked.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// stop a load that has not finished yet
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
            	// Set before the filename is checked, so isLoading reports true while the request
            	// is processed.
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                		EXTRA_FILENAME);
                long maxAgeMillis = 
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                			86400000L);
            	Playlist playlist = null;
        		if (filename != null && !(filename.equals(""))) {
        			playlist = loadPlaylist(filename, maxAgeMillis);
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
    			// Cancellation outranks the result: a playlist that loadPlaylist returned is
    			// dropped and CANCELLED_LOADING is reported.
    			if(cancelled
    					|| playlistLoader != null 
    						&& playlistLoader.isCancelled() 
    					|| playlistExpander != null
    						&& playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (playlist != null) {
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Move to class field so that broadcast receiver
    					// may continue to use the Playlist even after
    					// the service has stopped itself
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status extra carries whatever loadPlaylist last set, such as STALE,
    				// NOT_FOUND or ERROR_LOADING.
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion needs a playlist already in currentPlaylist; otherwise the outer else
            	// reports ERROR_EXPANDING without a playlist id.
            	if (currentPlaylist != null) {
	            	String playlistId = currentPlaylist.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
	            			0);
	            	int titlesResId = intent.getIntExtra(
	            			EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(
	            			EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(
	            			EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(
	            			EXTRA_FILENAME);
	            	
	            	boolean save = false;
	            	save = intent.getBooleanExtra(
	            			EXTRA_SAVE_AFTER_EXPANDING, 
	            			false);
	            	// An empty filename disables saving; a null one is passed on to savePlaylist,
	            	// which reports ERROR_SAVING.
	            	if ("".equals(filename)) {
	            		save = false;
	            	}
	            	// Checked once before building; a cancel that arrives later is caught through
	            	// playlistExpander.isCancelled below.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	} else {
	    				if (currentPlaylist != null) {
	    					Resources resources = getResources();
	    					if (resources != null) {
	            				// Stored in the field so that onStartCommand and onDestroy can
	            				// cancel it while expand runs.
	            				playlistExpander = new Playlist.PlaylistExpander(
	            						currentPlaylist.id, 
	            						currentPlaylist.title);
	            				if (playlistExpander != null) {
        					        String[] files = 
        					        		resources.getStringArray(filesResId);
        					        String[] titles =
        					        		resources.getStringArray(titlesResId);
        					        String[] descriptions =
        					        		resources.getStringArray(descriptionsResId);
        					        String[] trackTypes =
        					        		resources.getStringArray(trackTypesResId);
        					        // Copies the current playlist's title, version, description
        					        // and date onto the expander, so the expanded playlist carries
        					        // the same metadata.
        					        playlistExpander.title = 
        							        currentPlaylist.title;
        					        playlistExpander.version = 
        							        currentPlaylist.version;
        					        playlistExpander.description = 
        					        		currentPlaylist.description;
        					        playlistExpander.date = 
        					        		currentPlaylist.date;
        					        playlist = playlistExpander.expand(
        					        		files, 
        					        		titles, 
        					        		descriptions, 
        					        		trackTypes
        					        		)
        					        		.build();
	            				}
	            			}
	    				}
	            	}
            		// The expander's own cancel flag is checked here, not the cancelled field.
            		if 	(playlistExpander != null 
            					&& playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// Receives the expanded playlist; currentPlaylist is replaced only below.
            			AudioService.onPlaylistExpanded(
            					playlist);
                		if (playlist != null) {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Move to class field so that broadcast receiver
            				// may continue to use the Playlist even after
            				// the service has stopped itself
            				currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
                		}
            			// Saving starts only after AudioService and the expanded broadcast have
            			// the new playlist; a failed save replaces the EXPANDED status with
            			// ERROR_SAVING.
            			if (save) {
            				savePlaylist(playlist, filename);
            			}
            		} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	            		setStatus(
	            				PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports its own errors, including when
            	// currentPlaylist is null.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(
                		EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here
            }
        }
    }

}
