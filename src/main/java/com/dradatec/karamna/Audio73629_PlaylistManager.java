/*
 * Runs playlist work on the single background thread of an IntentService. LOAD reads a playlist
 * file. EXPAND builds a new playlist from the loaded one plus four string-array resources, and can
 * save it afterwards. SAVE writes the loaded playlist to a file. Each step records its
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through readStatus and the is… helpers. Results go out as local broadcasts carrying a
 * status name, filename or playlist id, while the playlist itself stays in a static field. CANCEL
 * is handled on the main thread in onStartCommand by setting flags that onHandleIntent checks once
 * the work returns.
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

public class Audio73629_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it through setStatus while onStartCommand and
	 * onDestroy read it on the main thread to decide whether a save is running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and read by onHandleIntent on the worker thread; the
	 * shown code never sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save, so CANCEL and onDestroy can mark it CANCELLED
	 * from the main thread (a save is left to finish).
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Assigned on the worker thread before expand runs, so a CANCEL arriving mid-expansion can
	 * call cancel() on it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Assigned in onCreate; every broadcast helper below depends on it being set.
	 */
	private LocalBroadcastManager	broadcastManager;

	
	/**
	 * Static, so it is shared by every instance of the service and outlives a single service run;
	 * EXPAND reads it as its source and SAVE writes it, so a LOAD or EXPAND must have succeeded
	 * first.
	 */
	private static Playlist	loadedPlaylist;

	
	
	
	
	public Audio73629_PlaylistManager()
	{
		super("Audio73629_PlaylistManager");
	}

	
	
	
	
	/**
	 * Return the prefix shared by this service's action and broadcast names.
	 */
	public static String getPackagePrefix()
	{
		// Cut at its last '.', this string also names the preferences file, giving
		// "com.dradatec.karamna.Audio73629.PlaylistManager".
		return "com.dradatec.karamna.Audio73629.PlaylistManager.";
	}
	
	

	/**
	 * Builds an explicit LOAD intent for this service. Putting 0 for the max age matters:
	 * onHandleIntent falls back to 86400000 ms (24 hours) when the extra is absent, so intents
	 * built here never reject a file as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dradatec.karamna.Audio73629.PlaylistManager.action.LOAD", null, context, Audio73629_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		
		// LOAD action allows an optional loading limit based on the file's age,
		// compared with the current time; a max age of 0 disables that check
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	

	
	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param  filename	the file to read.
	 * @param  maxAgeMillis if greater than 0, a file whose timestamp lies
	 * 	further than this before the current time (or after it) is
	 * 	reported as stale and not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field before load starts, so CANCEL or onDestroy on the main thread can
		// mark this loader CANCELLED while it reads.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;
		
		try
		{
			// Taken before the load, so the age is measured from the start of loading, not from
			// its end.
			long now = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			
			// A cancelled load returns null with the status left at LOADING; onHandleIntent then
			// sees isCancelled and reports CANCELLED_LOADING.
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return playlist;
			
			long loadedAge = now - playlistFile.lastModifiedMillis;
			// A negative age means the file's timestamp lies in the future. Example: with
			// maxAgeMillis 86400000 and a file modified 90000000 ms before now, loadedAge is
			// 90000000, which is greater than the limit, so the result is STALE and null.
			if ((maxAgeMillis > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillis)) )
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// The playlist is built only after the failure, cancel and age checks pass.
			// AudioService is told about it before onHandleIntent updates loadedPlaylist or
			// broadcasts.
			playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
			// status instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}


	
	/**
	 * Reads what saveStatus last wrote under "STATUS", so it works from any component and even
	 * when the service is not running. It gives UNKNOWN if nothing was ever stored. valueOf relies
	 * on the stored string being an enum name, which saveStatus writes with stat.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}







	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}



	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	
	
	
	/**
	 * These helpers each take one snapshot of the persisted status, so the answer can change right
	 * after they return.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	

	

	


	
	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	
	/**
	 * Runs on the main thread, possibly while the worker is still inside load or expand. It
	 * repeats the cancel steps of onStartCommand without setting the cancelled flag, and leaves a
	 * loader alone while status is SAVING.
	 */
	@Override
	public void onDestroy() 
	{
		// Cancel an unfinished loader, unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && 
			(playlistFile != null))
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				// The state is written directly on the loader; onHandleIntent later sees it
				// through isCancelled.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	/**
	 * IntentService calls this on its worker thread, one intent at a time in arrival order. So
	 * LOAD, then EXPAND, then SAVE queued in that order each see the loadedPlaylist left by the
	 * one before.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) 
	{
		String action;
		if (workIntent != null)
		{
			action = workIntent.getAction();
			if ("com.dradatec.karamna.Audio73629.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted before anything else, so pollers using isLoadingOrExpanding see the
				// load at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = workIntent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default of 86400000 ms rejects files older than 24
				// hours.
				long maxAgeMillis = workIntent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING in the
				// else branch below.
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Report a cancellation instead of the result if the service or a worker was cancelled
					if (cancelled || 
						((playlistFile != null) && (playlistFile.isCancelled())) || 
						((expander != null) && (expander.isCancelled())) )
					{
						// The cancellation check comes before the result check. A playlist that
						// finished loading is still reported as cancelled, and loadedPlaylist is
						// not updated, although loadPlaylist has already passed it to
						// AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// status still holds loadPlaylist's reason: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						if (playlist == null)
						{
							Intent message = new Intent();
							message.setAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell the reasons apart only by this status name.
							message.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
							message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(message);
						}
						else
						{
							if (playlist != null)
							{
								Intent message = new Intent();
								message.setAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_LOADED");
								message.addCategory(Intent.CATEGORY_DEFAULT);
					
								// Set before sending, so a receiver of PLAYLIST_LOADED can fetch
								// the playlist through getLoadedPlaylist; the broadcast carries
								// only its id.
								loadedPlaylist = playlist;
								message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
								message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(message);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dradatec.karamna.Audio73629.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the whole expansion uses one source even if the
				// static field changes.
				Playlist source = loadedPlaylist;
				if (source != null)
				{
					String sourceId = source.id;
					String filename;
					// An id missing from the intent defaults to 0, which is not a valid resource
					// id. getStringArray would then throw Resources.NotFoundException, so callers
					// must supply all four.
					int filesRes = workIntent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = workIntent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = workIntent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = workIntent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = workIntent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
					// A null filename passes the "".equals test. savePlaylist then rejects it and
					// reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveResult = ((!"".equals(filename)) && 
												(workIntent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					
					Playlist	result = null;

					// Captured once, so both branches below agree even if CANCEL sets the flag in
					// between.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs, so CANCEL can reach it; the
							// source's folder, author, description and image URL are copied onto
							// it.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descrips = res.getStringArray(descriptionsRes);
								String[] types = res.getStringArray(trackTypesRes);
								
								expander.folder = source.folder;
								expander.author = source.author;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								
								result = expander.expand(files, titles, descrips, types).build();
							}
						}
					}
					
					// Unless the expander was cancelled, publish the result and save it afterwards if requested
					if (cancelledBefore)
					{
						// Already reported as cancelled above.
					}
					else if ((expander == null) || (!expander.isCancelled()))
					{
						// A null result with no cancellation is reported as ERROR_EXPANDING with
						// the source id.
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the result, before loadedPlaylist is set
							// to it.
							AudioService.onPlaylistExpanded(result);
							
							if (result != null)
							{
								Intent message = new Intent();
								message.setAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								message.addCategory(Intent.CATEGORY_DEFAULT);
					
								// Replacing the static field means a later SAVE writes the
								// expanded playlist, not the one originally loaded.
								loadedPlaylist = result;
								message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", result.id);
								broadcastManager.sendBroadcast(message);
							}
							
							if (saveResult)
							{
								// savePlaylist moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, so EXPANDED is not the final persisted status when
								// a save is requested.
								savePlaylist(result, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dradatec.karamna.Audio73629.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Whatever is in the static field is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist list = getLoadedPlaylist();
				String filename = workIntent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				
				savePlaylist(list, filename);
			}
			else if ("com.dradatec.karamna.Audio73629.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do - onStartCommand handles cancelling
			}
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
		// waiting behind the current work. The CANCEL intent itself still reaches onHandleIntent,
		// which does nothing with it.
		if ((intent != null) && ("com.dradatec.karamna.Audio73629.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
		{
			cancelled = true;
			// A save in progress is not interrupted; only load loaders are marked CANCELLED.
			if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats these cancel checks.
			stopSelf();
		}

		// The super call is what queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	



	
	
	private void savePlaylist(Playlist list, String filename)
	{
		// success starts out as "the inputs are usable": a null list, or a null or empty filename,
		// goes straight to ERROR_SAVING.
		boolean success = ((list != null) && (filename != null) && (!"".equals(filename)));

		if (success)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader. While status is SAVING, CANCEL and
			// onDestroy leave it untouched.
			playlistFile = new Playlist.PlaylistLoader(list);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Clearing success sends this failure through the same ERROR_SAVING broadcast as
				// bad input.
				success = false;
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	
	/**
	 * Updates the field for the main-thread checks first, then persists the status for readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent message = new Intent();

		message.setAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_SAVED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(message);
	}
	
	



	
	
	private void saveStatus(String key, PlaylistStatus stat)
	{
		SharedPreferences preferences = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, stat.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	
	
	
	
	
	/**
	 * The broadcast carries the current status name, so callers must call setStatus first, and
	 * every caller in this class does. The filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent message = new Intent();

		message.setAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			message.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			message.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(message);
	}
}
