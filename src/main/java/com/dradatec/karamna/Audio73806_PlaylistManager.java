/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * saved file, checks its age and stores the result in the static loadedPlaylist. An expand builds
 * a new playlist from resource string arrays using that playlist's metadata and then replaces it.
 * A save writes loadedPlaylist, so expand and save need an earlier load or setLoadedPlaylist call.
 * Each step records a PlaylistStatus in a volatile field and in shared preferences, and a cancel
 * intent takes effect in onStartCommand on the main thread.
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

/**
 * IntentService stops its instance once its queue is empty, so instance fields start fresh on each
 * run while the static loadedPlaylist carries over between runs.
 */
public class Audio73806_PlaylistManager extends IntentService {
	/**
	 * Built in the static block from getPackagePrefix; onHandleIntent and onStartCommand match
	 * incoming actions against these with equals, so senders must use the same fields.
	 */
	private static String actionLoad;
	private static String actionExpand;
	private static String actionSave;
	private static String actionCancel;
    private static String extra_filename;         // Name of the playlist to be loaded or saved
    private static String extra_playlistId;       // ID of the affected playlist
    private static String extra_max_age_millisecs;// Maximum playlist age in milliseconds
    private static String extra_filesResId;       // Array R.id for list of filenames (expand only)
    private static String extra_titlesResId;      // Array R.id for list of entry tiles (expand only)
    private static String extra_descriptionsResId;// Array R.id for list of entry descriptions (expand only)
    private static String extra_trackTypesResId;  // Array R.id for list of track types (expand only)
    private static String extra_saveAfterExpanding;// Whether to save playlist after expanding(expand only)
    private static String extra_status;           // Status name sent with error and not-loaded broadcasts
    private static String broadcastExpanded;	  // Broadcast: Playlist expanded but not saved
    private static String broadcastSaved;		  // Broadcast: Playlist saved
    private static String broadcastLoaded;		  // Broadcast: Playlist loaded
    private static String broadcastNotLoaded;	  // Broadcast: Requested playlist could not be loaded
	private static String broadcastError;		  // Broadcast: Error occurred
	private static String categoryDefault;		  // Intent category
    /**
     * Created in onCreate before any intent is handled, and every broadcast this service sends
     * goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written by setStatus on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; broadcastError and the not-loaded broadcast send its current
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //// Objects used for cancellation.
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Hold the loader and expander of the current or last request so the main thread can cancel
     * them; each load and each save replaces playlistIo.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load path checks it after loading and the
     * expand path before expanding.
     */
    private volatile boolean cancelled;

    
	static {
		// Actions and broadcasts share the getPackagePrefix prefix while extras use their own
		// fixed prefix; for example actionLoad ends in action.LOAD and extra_filename ends in
		// extra.FILENAME.
		final String PACKAGE_PREFIX = getPackagePrefix();
		final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
	    actionLoad                = PACKAGE_PREFIX + "action.LOAD";
	    actionExpand              = PACKAGE_PREFIX + "action.EXPAND";
	    actionSave                = PACKAGE_PREFIX + "action.SAVE";
	    actionCancel              = PACKAGE_PREFIX + "action.CANCEL";
	    extra_filename            = EXTRA_PREFIX + "FILENAME";
	    extra_playlistId          = EXTRA_PREFIX + "PLAYLIST_ID";
	    extra_max_age_millisecs   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	    extra_filesResId          = EXTRA_PREFIX + "FILES_RES_ID";
	    extra_titlesResId         = EXTRA_PREFIX + "TITLES_RES_ID";
	    extra_descriptionsResId   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	    extra_trackTypesResId     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	    extra_saveAfterExpanding  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	    extra_status              = EXTRA_PREFIX + "STATUS";
	    broadcastExpanded         = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	    broadcastSaved            = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	    broadcastLoaded           = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	    broadcastNotLoaded        = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	    broadcastError            = PACKAGE_PREFIX + "broadcast.ERROR";
	    categoryDefault           = "android.intent.category.DEFAULT";
		}

	/**
	 * Builds an explicit intent addressed to this service class; without the max-age extra,
	 * onHandleIntent would fall back to its one-day default.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFn) {
		final Intent intent = new Intent (actionLoad, null, ctx, Audio73806_PlaylistManager.class);
		intent.putExtra(extra_filename, playlistFn);
	    
		// A max age of 0 disables the staleness check.
		intent.putExtra(extra_max_age_millisecs, (long) 0);
		return intent;
		}
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio73806_PlaylistManager() {
        super("Audio73806_PlaylistManager");
    	}
	
    
    ////
    // Load a playlist from local storage. Returns null if it is stale, missing or could not be read.
    private static Playlist loadedPlaylist;
    /**
     * The loader goes into playlistIo before load runs so the main thread can cancel it mid-load,
     * and the clock is read first, so age is measured from the request. Example: with a max age of
     * 86400000 and a file modified 25 hours earlier, the age is 90000000, over the limit, so the
     * status becomes STALE and null is returned; a modification time later than now gives a
     * negative age and is stale too. A cancelled load sets no status here, leaving the caller's
     * cancel check to report it.
     */
    private Playlist loadPlaylist(String playlistFn, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistIo = new Playlist.PlaylistLoader();
    	if (playlistIo != null)
    		try {
    			long now = System.currentTimeMillis();
    			playlistIo.load(this, playlistFn);
    			if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) { // If loaded (not cancelled externally or internally)
    				long playlistAge = now - playlistIo.lastModifiedMillis;
    				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    					return null;
    					}
    				
    				playlist = playlistIo.getPlaylist(this);
    				// Only a playlist that passed the age check is handed to AudioService; a stale
    				// one never is.
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
    				}
    			else if (playlistIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
    			}
		    catch (FileNotFoundException notFoundEx) { setStatus(PlaylistStatus.NOT_FOUND); }
		    catch (IOException ioEx) { ioEx.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    	// Reached only through the catches; FileNotFoundException must be caught before
    	// IOException, its superclass, to yield NOT_FOUND instead of ERROR_LOADING.
    	return null;
    	}
    
    
    ////
    // Read the current status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper ctx) {
	    // UNKNOWN is returned when nothing has been stored yet; otherwise this reads the file and
	    // STATUS key that saveStatusPreference writes, and a stored name matching no
	    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = ctx.getSharedPreferences("com.dradatec.karamna.Audio73806.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return status;
    	}

    
	/**
	 * Called from the static initializer, so it must not depend on any instance state.
	 */
	public static String getPackagePrefix() {
        return "com.dradatec.karamna.Audio73806.PlaylistManager.";
		}

	
	/**
	 * Installs the playlist that expand and save act on, replacing one set by a load or expand.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
		}

	
    ////
    // Save given playlist to local file system.
	private void savePlaylist(Playlist playlist, String playlistFn) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && playlistFn != null && !"".equals(playlistFn)) {
        	setStatus(PlaylistStatus.SAVING);
			// The SAVING status set just before keeps onStartCommand and onDestroy from marking
			// this loader cancelled.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null)
		        try {
		            playlistIo.save(this, playlistFn);
		        	setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(playlistFn);
		        	// Returning here skips the error path below, which is shared by invalid
		        	// arguments and an IOException from save.
		        	return;
		            }
		        catch (IOException ioEx) {
		        	ioEx.printStackTrace();
		            }
			}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFn, null);
		}


	/**
	 * The status is written to both the field and shared preferences so the static checks, which
	 * have only a context, see it as well.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
    	}

	
	/**
	 * Sent through the local broadcaster, so only receivers registered in this process get it.
	 */
	private void broadcastPlaylistSaved(String playlistFn) {
        // broadcast playlist saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastSaved);
        broadcastIntent.addCategory(categoryDefault);
        broadcastIntent.putExtra(extra_filename, playlistFn);
        broadcaster.sendBroadcast(broadcastIntent);
		}

	
	private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73806.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString(key, value.name());
		        // commit writes synchronously, so the status is persisted before setStatus returns
		        // to the worker thread.
		        editor.commit();
		    	}
	        }
		}
	
	
	/**
	 * The status extra comes from the field, not a parameter, so callers set the error status
	 * first; the file name and id extras appear only when non-null, so receivers must allow either
	 * to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(categoryDefault);
        broadcastIntent.putExtra(extra_status, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(extra_filename, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(extra_playlistId, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
		}

	
	/**
	 * Null until a load, an expand or setLoadedPlaylist has supplied a playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
		}

	
    ////
    // Check if playlist is currently being expanded
    static boolean isExpanding(ContextWrapper ctx) {
    	// Reads the persisted status, not a live instance, so it works with no service running but
    	// also reports whatever status the last instance left behind.
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    	}


    ////
    // Check if playlist is currently being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	    PlaylistStatus status = readStatus(ctx);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	}


    ////
    // Check if playlist is currently being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
	    PlaylistStatus status = readStatus(ctx);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    	}


    @Override
    public void onCreate() { super.onCreate(); broadcaster = LocalBroadcastManager.getInstance(this); }

    
    /**
     * Cancels a load or expand still running or pending when the service is destroyed, for example
     * after stopSelf from a cancel intent; a save in progress is spared by the SAVING check.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending()))
    		playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();

    	super.onDestroy();
		}

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            //// Load a saved playlist. It is reported as not loaded if missing, unreadable or older than the max age.
            if (actionLoad.equals(action)) {
            	// Set before validation, so isLoadingOrExpanding is true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String playlistFn = intent.getStringExtra(extra_filename);
                // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
                // sends 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);
                
                if (playlistFn == null || "".equals(playlistFn)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFn, null);
                    return;
                	}
                Playlist oldPlaylist = null;
                oldPlaylist = loadPlaylist(playlistFn, maxAgeMillisecs);

    	    	// Runs whatever loadPlaylist returned, so a cancel flagged on this instance, on
    	    	// the loader or on an expander overrides even a playlist that was read
    	    	// successfully.
    	    	if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFn, null);
                    return;
    		    	}

                // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                if (oldPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastNotLoaded);
                    broadcastIntent.addCategory(categoryDefault);
                    broadcastIntent.putExtra(extra_status, status.name());
                    broadcastIntent.putExtra(extra_filename, playlistFn);
                    broadcaster.sendBroadcast(broadcastIntent);
                    }
                else if (oldPlaylist != null) {
                    // broadcast playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastLoaded);
                    broadcastIntent.addCategory(categoryDefault);
                    // From here on, later expand and save requests act on this playlist.
                    loadedPlaylist = oldPlaylist;
                    broadcastIntent.putExtra(extra_filename, playlistFn);
                    broadcastIntent.putExtra(extra_playlistId, oldPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    }
                return;
                }
            
            //// Expand the loaded playlist from resource arrays of files, titles, descriptions and track types.
            else if (actionExpand.equals(action)) {
            	// EXPANDING is set first and replaced by ERROR_EXPANDING at once when there is no
            	// playlist to expand.
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so a setLoadedPlaylist call from another thread can't
            	// change which playlist's metadata this expansion uses.
            	final Playlist currentPlaylist = loadedPlaylist;
            	if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            		}
            	Playlist playlist = null;
            	String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(extra_filesResId, 0);
                final int titlesResId = intent.getIntExtra(extra_titlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(extra_descriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(extra_trackTypesResId, 0);
                final String playlistFn = intent.getStringExtra(extra_filename);
                // Saving needs the flag and a file name that isn't empty; a missing name is null,
                // not empty, so it passes here. Example: flag true with no filename extra gives
                // true, and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFn)
                	&& intent.getBooleanExtra(extra_saveAfterExpanding, false);
                
                // A cancel that arrived before expansion starts stops the request here, with no
                // playlist built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                    }
                else {
                    Resources resources = getResources();
                	if (resources != null) {
	                	// Stored in the field before expand runs so a cancel from the main thread
	                	// can reach it; the new playlist keeps the loaded playlist's id and title.
	                	expander = new Playlist.PlaylistExpander(playlistId, currentPlaylist.title);
	                	if (expander != null) {
	                		String[] files = resources.getStringArray(filesResId);
	                		String[] titles = resources.getStringArray(titlesResId);
	                		String[] descriptions = resources.getStringArray(descriptionsResId);
	                		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                		// Description, image, author and language are copied over, so only the
	                		// entries come from the resource arrays.
	                		expander.description = currentPlaylist.description;
	                		expander.imageUrl = currentPlaylist.imageUrl;
	                		expander.author = currentPlaylist.author;
	                		expander.language = currentPlaylist.language;
	        	        	playlist = expander
	    	                	.expand(
	    	                	   files
		    	               ,  titles
		    	               ,  descriptions
		    	               ,  trackTypes
		    	               	)
	    	                .build();
	                		}
	    	    		}
                	}

    	    	// A cancel during expansion discards the result even when build returned a
    	    	// playlist.
    	    	if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
    		    	}
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
            		// AudioService gets the expanded playlist before the broadcast and before any
            		// save.
            		AudioService.onPlaylistExpanded(playlist);

                    // broadcast playlist expanded but not saved
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastExpanded);
                        broadcastIntent.addCategory(categoryDefault);
                        // The expanded playlist replaces the loaded one, so a later save action
                        // writes the expanded version.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(extra_playlistId, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
	                    }
                    // If requested, save the expanded playlist
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFn);
                    }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                	}
                return;
				}
            
            //// Save a copy of the currently loaded playlist.
            else if (actionSave.equals(action)) {
            	// SAVING is set here and again inside savePlaylist, keeping a cancel from touching
            	// the save.
            	setStatus(PlaylistStatus.SAVING);
                final String playlistFn = intent.getStringExtra(extra_filename);
                // Writes loadedPlaylist as it stands now; if none is set the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, playlistFn);
                return;
            	}
            
            //// Cancel loading or expanding
            else if (actionCancel.equals(action)) {
            	//Handled in onStartCommand()
                return;
            	}
            
        	}
		}
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the running loader or expander at once instead of waiting behind the current request.
        if (intent != null) {
            final String action = intent.getAction();
	    	if (actionCancel.equals(action)) {
	        	cancelled = true;
	            // A save in progress is never marked cancelled.
	            if (status != PlaylistStatus.SAVING && playlistIo != null) playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null) expander.cancel();
	            // stopSelf leads to onDestroy, which cancels again anything still running or
	            // pending.
	            stopSelf();
	            // The cancel intent is still handed to IntentService, so it is queued and later
	            // reaches onHandleIntent, which ignores it.
	            return super.onStartCommand(intent, flags, startId);
	    		}
        	}
        
        int retVal = super.onStartCommand(intent, flags, startId);
    	return retVal;
    	}
    
	}
