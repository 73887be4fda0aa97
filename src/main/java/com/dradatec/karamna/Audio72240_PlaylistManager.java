/*
 * Loads, saves and expands playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step also writes a PlaylistStatus into SharedPreferences, so
 * activities can poll progress through readStatus and its helpers. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE. The playlist it produces is kept in a static field, so EXPAND and SAVE work on
 * whatever the last LOAD or EXPAND stored. CANCEL is acted on in onStartCommand, which runs on the
 * main thread while a task may be running on the worker thread; this is why the shared task and
 * status fields are volatile.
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

public class Audio72240_PlaylistManager extends IntentService
{

	/**
	 * Common prefix for action and broadcast names; the extras keys use EXTRA_PREFIX instead,
	 * which does not contain Audio72240.
	 */
	public static String getPackagePrefix()
	{
		return "com.dradatec.karamna.Audio72240.PlaylistManager.";	
	}
	
	// ----------- Shared preferences holding the last known status
	
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio72240.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name() under this key, and readStatus turns it back
	 * into an enum with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// ----------- Intents that can be dealt with by the Audio72240_PlaylistManager service
	
	private static final String ACTION_PREFIX = "action.";	
	/**
	 * Each action is the prefix plus "action." plus a verb, and onHandleIntent picks its branch by
	 * comparing these with equals.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + ACTION_PREFIX + "LOAD";				
	public static final String ACTION_SAVE = getPackagePrefix() + ACTION_PREFIX + "SAVE";		
	public static final String ACTION_EXPAND = getPackagePrefix() + ACTION_PREFIX + "EXPAND";		
	public static final String ACTION_CANCEL = getPackagePrefix() + ACTION_PREFIX + "CANCEL";		
	
	// ----------- Broadcasts that can go out from this service
	
	private static final String BROADCAST_PREFIX = "broadcast.";	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + BROADCAST_PREFIX + "PLAYLIST_LOADED";				
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + BROADCAST_PREFIX + "PLAYLIST_SAVED";		
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";		
	public static final String BROADCAST_ERROR = getPackagePrefix() + BROADCAST_PREFIX + "ERROR";			
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";			
	
	// ----------- Keys which can be used in the intent's extras bundle
	
	private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";		
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";			
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";				
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";				
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";			
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";			
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	/**
	 * A long extra; onHandleIntent falls back to 86400000 ms (one day) when it is absent, and 0
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	
	// ---------------------------------------------------------------------------------------------------------
		
	static Intent createLoadIntent(Context context, String filename)
	{
		// The max age is set explicitly to 0, so loadPlaylist skips the age check and accepts a
		// file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio72240_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public Audio72240_PlaylistManager() 
	{
		// The name given to the IntentService worker thread.
		super("Audio72240_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status written by setStatus; it is read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader for both loading and saving; cancellation paths check for SAVING so that a
	 * running save is not cancelled through this field.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so a later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the loaded playlist outlives each service instance and is shared with callers of
	 * getLoadedPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be ready before onHandleIntent runs, because every result path sends a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save is left to finish; only a pending or running load is stopped, by setting its
		// state to CANCELLED directly.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistTask != null)
			{
				if(playlistTask.isPending() || playlistTask.isRunning())
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
				
		// The expander is cancelled whatever the status is.
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();			
		}
		
		super.onDestroy();
	}
	
	static Playlist getLoadedPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the currently-loaded playlist
	 * 
	 * @param
	 * newPlaylist	The new Playlist
	 */
	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Loads the specified playlist (if it's not too old).
	 * 
	 * @param
	 * filename		The filename to load
	 * maxAgeMillis	The maximum age of playlist to load in milliseconds
	 * 
	 * @return
	 * The Playlist object, or null if there was a problem
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// A new loader for each call, kept in the field so that onStartCommand and onDestroy can
		// cancel it while load() blocks.
		playlistTask = new Playlist.PlaylistLoader();		

        if(playlistTask != null)
        {
        	try
        	{
        		long now = System.currentTimeMillis();
        		long age;
        		
        		playlistTask.load(this, filename);
        		
        		// This returns null and leaves the status unchanged (LOADING when called from
        		// onHandleIntent) when cancelled, and sets ERROR_LOADING when failed.
        		if(playlistTask.isCancelled() || playlistTask.hasFailed())
        		{
        			if(!playlistTask.isCancelled())
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			return playlist;
        		}
        		
        		// For example, with now = 10000 and lastModifiedMillis = 4000, age is 6000; with
        		// maxAgeMillis 5000 the result is STALE. A negative age (file time after now) is
        		// also STALE.
        		age  = now - playlistTask.lastModifiedMillis;

        		// A maxAgeMillis of zero or less accepts any age.
        		if(maxAgeMillis > 0)
        		{
					if(age < 0 || age > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
        		}
					
        		// FRESH is stored and AudioService is told before the caller broadcasts, so
        		// receivers already see the new state.
        		playlist = playlistTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

        	}
  	      	catch(FileNotFoundException e)
    	      {
    	      	// FileNotFoundException is caught ahead of IOException, so a missing file gives
    	      	// NOT_FOUND rather than ERROR_LOADING.
    	      	setStatus(PlaylistStatus.NOT_FOUND);
    	      }
       	   catch (IOException e)
  	      {
 			e.printStackTrace();
 			setStatus(PlaylistStatus.ERROR_LOADING);
 		   }        	
       	}
        
        return playlist;
	}
	
	/**
	 * Updates the field and persists the value, so both in-service checks and other components'
	 * readStatus calls agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus _status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null) 
			return;					
		
		SharedPreferences.Editor prefsEd = prefs.edit();
		if(prefsEd == null) 
			return;			
		
		prefsEd.putString(key, _status.name());	
		// commit() writes synchronously, so the new status is on disk before the next step
		// broadcasts.
		prefsEd.commit();
	}
	
	/**
	 * Reads the PlaylistStatus from a ContextWrapper
	 * 
	 * @param
	 * ctxWrapper   The ContextWrapper (e.g. Service or Activity)
	 * 
	 * @return
	 * The current PlaylistStatus (UNKNOWN if ctxWrapper doesn't have any status data)
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		String key = STATUS_KEY;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// A stored string that is not an enum constant name makes valueOf throw
		// IllegalArgumentException; an absent key gives UNKNOWN.
		if(prefs != null && prefs.contains(key))
			status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Checks if the playlist is being expanded/split into tracks
	 * 
	 * @param
	 * ctxWrapper   The ContextWrapper (e.g. Service or Activity)
	 * 
	 * @return
	 * True if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist is being loaded or expanded
	 * 
	 * @param
	 * ctxWrapper   The ContextWrapper (e.g. Service or Activity)
	 * 
	 * @return
	 * True if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for SAVING or EXPANDING, the states in which a save can be under way, including a save
	 * queued after an expand.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves a playlist to a file
	 * 
	 * @param
	 * playlistToSave	The playlist to save
	 * exportName		The filename to save to
	 */
	private void savePlaylist(Playlist playlistToSave, String exportName)
	{
		boolean saved = false;

		// A null playlist or a null or empty name ends in ERROR_SAVING; the status is set first so
		// that broadcastError carries it.
		if(playlistToSave == null || exportName == null || "".equals(exportName)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(exportName, null);
			return;
		}
		
		// SAVING must be set before playlistTask is replaced, so that CANCEL and onDestroy leave
		// this save alone.
		setStatus(PlaylistStatus.SAVING);
		
		playlistTask = new Playlist.PlaylistLoader(playlistToSave);
        if(playlistTask == null) 
        	return;

        try
        {
             // SAVED is stored and broadcast before saved becomes true, so only an IOException
             // from save() reaches the error branch.
             playlistTask.save(this, exportName);
             setStatus(PlaylistStatus.SAVED);
             broadcastPlaylistSaved(exportName);
             saved = true;
        		
        }
        catch (IOException e)
        {
			e.printStackTrace();
		}        	

        if(!saved)
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(exportName, null);
         }
	}

	private void broadcastPlaylistSaved(String fileName)
	{
	    Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, fileName);           
	    broadcastManager.sendBroadcast(i);	    			
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
	    Intent i = new Intent();
	    i.setAction(BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is read from the field, so every caller sets the status before it broadcasts.
	    i.putExtra(EXTRA_STATUS, status.name());                    
	    if(fileName != null)
	    	i.putExtra(EXTRA_FILENAME, fileName);
	    if(playlistId != null)
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    	    
	    broadcastManager.sendBroadcast(i);					
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// A CANCEL is handled here, on the main thread as it arrives, because onHandleIntent
			// would only see it after the current task ends.
			if(ACTION_CANCEL.equals(action))
			{		
				cancelled = true;
				if(status != PlaylistStatus.SAVING && playlistTask != null)
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;							
				if(playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf() with no start id stops the service whatever is still queued, which
				// leads to onDestroy cancelling the tasks again.
				stopSelf();
			}
		}
		
	    // super queues every intent for onHandleIntent, CANCEL included, where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a one-day limit applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
					return;
				}
								
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a cancel that arrives during or just after load()
				// still wins, even over a playlist that loaded.
				if(cancelled ||
					(playlistTask != null && playlistTask.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
					return;					
				}
					
				if(playlist != null)
				{
					// Broadcast
				    if(playlist != null)
				    {
					    Intent i = new Intent();
					    i.setAction(BROADCAST_PLAYLIST_LOADED);
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    // The static playlist is replaced before the broadcast, so receivers
					    // calling getLoadedPlaylist get the new one.
					    setLoadedPlaylist(playlist);
					    i.putExtra(EXTRA_FILENAME, filename);					    
					    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					    
					    broadcastManager.sendBroadcast(i);				    		
				    }
				    
				}
			    else
			    {
				    // Receivers learn why from EXTRA_STATUS.
				    Intent i = new Intent();
				    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    i.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if open()
				    // was cancelled.
				    i.putExtra(EXTRA_STATUS, status.name());								    
				    i.putExtra(EXTRA_FILENAME, filename);					    
				    broadcastManager.sendBroadcast(i);				    					    			    
			    }
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// EXPANDING is set before validation, so isExpanding reports true from the start.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getLoadedPlaylist();
				String playlistId = null;
				
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
					return;
				}
				
				playlistId = playlist.id; 
				
				// A missing id extra gives 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name is excluded here; a null filename can still make saveAfter
				// true, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;					
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						// Stored in the field so that onStartCommand and onDestroy can cancel the
						// expansion while expand() runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(playlistExpander != null)
						{							
							final String [] files = res.getStringArray(filesResId);
							final String [] titles = res.getStringArray(titlesResId);
							final String [] descriptions = res.getStringArray(descResId);
							final String [] tracks = res.getStringArray(typesResId);		
							
							// Carries the source playlist's metadata over to the expanded one.
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;

							// The four arrays are passed in the order files, titles, descriptions,
							// track types, and build() produces the new Playlist.
							newPlaylist = playlistExpander.expand(files, titles, descriptions, tracks).build();																			
						}											
					}
				}

				// Cancellation during expand() wins even if a playlist was built.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);				
					return;			
				}

				// Check if splitting succeeded
				if(newPlaylist != null)
				{
					// Let the audio service know about the expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before the static playlist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);

					// Broadcast
				    if(newPlaylist != null)
				    {
					    Intent i = new Intent();
					    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    setLoadedPlaylist(newPlaylist);
					    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);					    
					    broadcastManager.sendBroadcast(i);	    		
				    }
				    
					// Save playlist to file?
					if(saveAfter)
						savePlaylist(newPlaylist, filename);
				     
				}
			    else
			    {					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					playlistId = playlist == null ? null : playlist.id;
					broadcastError(null, playlistId);											    
			    }

			}
			else if(ACTION_SAVE.equals(action))
			{
				// Set here and again inside savePlaylist; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
			}
			else if(ACTION_CANCEL.equals(action))
			{		
				// Cancelling is handled in onStartCommand()
			}				

		}
	}

}
