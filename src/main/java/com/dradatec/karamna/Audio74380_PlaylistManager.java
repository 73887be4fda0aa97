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

// IntentService that loads, expands and saves the playlist, keeps its status in the
// shared preferences and reports the results through local broadcasts

public class Audio74380_PlaylistManager extends IntentService 
{	
	// Broadcast management
	private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread. This field mirrors the value that setStatus
     * persists, and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Loader used for reading and writing the playlist file
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Created on the worker thread and cancelled from the main thread, so it is volatile like
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only a CANCEL intent sets this, and nothing here resets it. Once set, it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    
    // The currently loaded playlist
    private static Playlist currentPlaylist;
    
    ///////////////////////////////////////////////////////////////////////////
	// Constructor
    public Audio74380_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio74380_PlaylistManager"); 	 
	}
    
    ///////////////////////////////////////////////////////////////////////////////
    // Externally accessible utility methods

    public static String getActionPrefix() {
		// Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
		// "broadcast.ERROR", so changing it changes what receivers must match. The extra keys do
		// not use this prefix.
		return "com.dradatec.karamna.Audio74380.PlaylistManager.";
	}
    
    // Method to build an intent for LOAD
 	static Intent loadIntent(Context context, String filename)
 	{
 		final Intent loadIntent = new Intent(
 				com.dradatec.karamna.Audio74380_PlaylistManager.getActionPrefix() + "action.LOAD",
 				null, context,
 				com.dradatec.karamna.Audio74380_PlaylistManager.class);
 		
 		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
 		// A max age of 0 turns off the age check in loadPlaylist, so any saved playlist counts as
 		// fresh. Without this extra, onHandleIntent would apply its one-day default.
 		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
 		return loadIntent;
 	}
 	
 	/**
 	 * Static, so the playlist outlives each service instance and is shared with callers between
 	 * intents.
 	 */
 	static Playlist getCurrentPlaylist()
 	{
 		return currentPlaylist;
 	}
 	
 	static void setCurrentPlaylist(Playlist p)
 	{
 		currentPlaylist = p;
 	}

 	// Method to read current PlaylistManager status from the shared preferences
 	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
 	{
 		// Stays UNKNOWN when the preferences are missing or hold no status key.
 		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
 		
		SharedPreferences sp = 
				contextWrapper.getSharedPreferences("com.dradatec.karamna.Audio74380.PlaylistManager", Context.MODE_PRIVATE); 
		if ((sp != null) && sp.contains(TAGNAME_STATUS)) 
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name.
			// setStatus only ever stores name(), so values written by this class parse back.
			newStatus = PlaylistStatus.valueOf(
					sp.getString(
							TAGNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		return newStatus;
 	}
 	
 	static boolean isLoading(ContextWrapper contextWrapper)
 	{
 		PlaylistStatus pmStatus = readStatus(contextWrapper);
 
 		// EXPANDING counts as loading here and as saving in isSaving. The stored status persists
 		// after the service stops, so the last written state is reported until the next setStatus.
 		return ((pmStatus == PlaylistStatus.LOADING) || (pmStatus == PlaylistStatus.EXPANDING));
 	}
 	
 	static boolean isExpanding(ContextWrapper contextWrapper)
 	{
 		PlaylistStatus pmStatus = readStatus(contextWrapper);
 
 		return (pmStatus == PlaylistStatus.EXPANDING);
 	}
 	
 	static boolean isSaving(ContextWrapper contextWrapper)
 	{
 		PlaylistStatus pmStatus = readStatus(contextWrapper);
 
 		return  ((pmStatus == PlaylistStatus.SAVING) || (pmStatus == PlaylistStatus.EXPANDING));
 	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any onHandleIntent call, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
	/**
	 * A loader is left alone while the status is SAVING, so this only interrupts a load in
	 * progress.
	 */
	@Override
	public void onDestroy()
	{	
		// Stop any loader or expander tasks that are still running
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// Method to load the playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;

		// Execute the load of the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before the load, so age is measured from when the load started.
				// Example: with maxAge 86400000 (one day), a file saved 25 h earlier has age
				// 90000000, which is too old, so it is STALE. A saved time later than now gives a
				// negative age, which is also STALE.
				long timeMillisNow = System.currentTimeMillis();
				loader.load(this,filename);
				// A cancelled or failed load leaves p null and the status unchanged. The caller
				// decides how to report it.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// Loader finished normally; check the loaded playlist age against the maximum
					// accepted age

					long loadedPlaylistMillisAge = 
							timeMillisNow - loader.lastModifiedMillis;
					
					// Criteria for failing on age will have a max age check turned on, 
					// and the saved version either is after now or is too old
					if ((maxAgeMillis > 0L) &&
							((loadedPlaylistMillisAge<0L) || (loadedPlaylistMillisAge>maxAgeMillis)))
					{
						// p stays null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED carrying
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Loaded a fresh, valid playlist
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// This catch must precede the IOException one, because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast without creating a loader.
		if ((p == null) ||
			(filename == null) ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		// Execute the save of the playlist
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader. onDestroy does not cancel it because the status is already
		// SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null)
		{
			try 
			{
				// SAVED is written and broadcast only when save returns without an exception. An
				// IOException falls through to the error report below.
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Return from method if save succeeded
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// Fall through to error report
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Intents with an unknown action, and null intents, are ignored.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is written before the filename check, so an invalid filename ends as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist p;
				
				final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				// Execute the load of the playlist
				p = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading. A CANCEL that arrives during a successful
				// load still reports CANCELLED_LOADING, and no playlist is broadcast.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;						
				}
				// Return from method if load succeeded
				else if (p != null)
				{
                    // Broadcast that the playlist was loaded
                    broadcastPlaylistLoaded(p,filename);
                    return;
				}
				
				// Report that no playlist could be loaded
				if (status == PlaylistStatus.LOADING)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				broadcastPlaylistNotLoaded(filename);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// While EXPANDING is stored, both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				
				// If there is no currentPlaylist, we can't expand it
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				// The id is captured before expansion, because broadcastPlaylistExpanded replaces
				// currentPlaylist. The error broadcasts below use this id.
				String playlistId = currentPlaylist.id;

				// Resource ids for the Files (URLs) list to expand
				final int filesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",0);

				// Resource ids for the titles list to expand
				final int titlesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",0);
 	
				// Resource ids for the descriptions list to expand
				final int descriptionsResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);

				// Resource ids for the track types list to expand
				final int trackTypesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

				// Filename for additional saving options
				final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				
				// Should the new expanded playlist be saved?
				final boolean saveAfterExpanding = (!("".equals(filename)) &&
						intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
				
				// A CANCEL handled before this intent skips the expansion.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Playlist expander needs the playlist ids and the string arrays
						// for the source urls, titles, descriptions, and track types
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);				
						
				 		// Each of the four extras must carry a string-array resource id. A missing
				 		// extra reads as 0, and getStringArray throws Resources.NotFoundException
				 		// for it.
				 		if (expander != null)
				 		{
				 			// Load all of the string arrays and pass them into the PlaylistExpander
				 			final String sourceFiles[] = res.getStringArray(filesResId);
				 			final String sourceTitles[] = res.getStringArray(titlesResId);
				 			final String sourceDescriptions[] = res.getStringArray(descriptionsResId);
				 			final String sourceTrackTypes[] = res.getStringArray(trackTypesResId);
				 			
				 			// Provide some additional metadata to the expander
				 			expander.title = currentPlaylist.title;
				 			expander.description = currentPlaylist.description;
				 			expander.folder = currentPlaylist.folder;
				 			expander.version = currentPlaylist.version;
				 			
				 			// Expand the playlist and build the resulting playlist
				 			p = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
				 		}
					}
				}
				
				// Return from method if load failed or was cancelled
				if ((expander != null) && expander.isCancelled())
				{
					// Cancellation wins over a result, so a cancelled expander is reported as
					// cancelled even if expand returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
				else if (p != null)
				{
					// EXPANDED is written before any save. savePlaylist then moves the status to
					// SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Notify AudioService with the expanded playlist
					AudioService.onPlaylistExpanded(p);

					// Return from method if expansion succeeded
                    if (p != null)
                    {
                        // Broadcast that the playlist was expanded
                        broadcastPlaylistExpanded(p,filename);
                    }	
                    
                    // If required with filename, also save the new playlist 
            		if (saveAfterExpanding)
            		{
            			// A null filename passes the empty-string test in saveAfterExpanding.
            			// savePlaylist then rejects it with ERROR_SAVING.
            			savePlaylist(p,filename);
            		}					
				}
 				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
				
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{				
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist,filename);	
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
		
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handle cancel here; otherwise pass on to super
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent only runs queued
			// intents one at a time and would not see it until the current work ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service, which runs onDestroy. The CANCEL intent is still passed to
				// super below and reaches the empty branch in onHandleIntent.
				stopSelf();
			}
		}
		
		int result = super.onStartCommand(intent,flags,startId);
		
		return result;
	}	
		
	// Status handling
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so broadcasts built right after carry the same status. commit
		// writes synchronously, so readStatus sees the new value as soon as this returns.
		status = newStatus;
		saveStatus(TAGNAME_STATUS, newStatus);
	}
	
	private void saveStatus(String sharedPreferenceName, PlaylistStatus newStatus)
	{
		SharedPreferences sp = 
				getSharedPreferences("com.dradatec.karamna.Audio74380.PlaylistManager", Context.MODE_PRIVATE); 
		if (sp != null) 
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(sharedPreferenceName,newStatus.name());
				spe.commit();				
			}
		}
	}

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the current status to tell which operation failed or was cancelled.
        i.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
        	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);        	
        }
        if (playlistId != null)
        {
        	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	
        }
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        // Send a result BROADCAST to notify the playlist UI that
    	// the current playlist has been saved out to storage
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
        		"com.dradatec.karamna.PlaylistManager.extra.FILENAME", 
        		filename);        	
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename)
    {
    	if (p != null)
    	{
            // Send a result BROADCAST to notify the playlist UI that
    		// the current playlist has been loaded
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Make it the current playlist within the manager
            currentPlaylist = p;
            
            i.putExtra(
            		"com.dradatec.karamna.PlaylistManager.extra.FILENAME", 
            		filename);        	
            i.putExtra(
            		"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", 
            		p.id);        	
            broadcaster.sendBroadcast(i);    		
    	}
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        // Send a result BROADCAST to notify the playlist UI that
    	// no playlist could be loaded, along with the current status
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        i.putExtra(
        		"com.dradatec.karamna.PlaylistManager.extra.FILENAME", 
        		filename);        	
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist p, String filename)
    {
    	if (p != null)
    	{
            // Send a result BROADCAST to notify the playlist UI that
    		// the current playlist has been expanded
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Make it the current playlist within the manager
            currentPlaylist = p;
            
            i.putExtra(
            		"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", 
            		p.id);        	
            broadcaster.sendBroadcast(i);    		
    	}
    }

	private static final String TAGNAME_STATUS = "STATUS";
	
}
