/*
 * Runs playlist work one intent at a time on a background thread: it loads a playlist file,
 * expands the current playlist from string-array resources, or saves the current playlist to a
 * file. The loaded or expanded playlist is held in the static currentPlaylist, so an expand or
 * save intent works on whatever a previous load, expand or setCurrentPlaylist left there. Each
 * step records a status both in a volatile field and in SharedPreferences, so the static helpers
 * such as readStatus and isExpanding can query progress from elsewhere without this service
 * instance. Results go out as local broadcasts that carry the file name and playlist ID but not
 * the playlist itself. A cancel intent is acted on in onStartCommand on the calling thread, while
 * the worker thread may still be busy.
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
 * Loads, saves and expands playlists on a background thread.
 */
public class Audio73935_PlaylistManager extends IntentService
{
	/**
	 * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast copy it into
	 * EXTRA_STATUS, and cancel handling checks it so a save in progress is not interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance and is shared across intents; receivers
	 * fetch it through getCurrentPlaylist after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and not cleared in this class, so any load or expand still
	 * handled by this instance afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public final static String ACTION_LOAD = getPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Broadcast actions
	public static String BROADCAST_ERROR =
		Audio73935_PlaylistManager.getPrefix() + "broadcast.ERROR";
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in the same process see these.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED =
		Audio73935_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		Audio73935_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		Audio73935_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio73935_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Extras
	public final static String EXTRA_FILENAME =
		"com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
		"com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-ID extras name string-array resources read during expansion; a missing
	 * extra reads as 0.
	 */
	public final static String EXTRA_FILES_RES_ID =
		"com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		"com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns the age check off, so any existing file is accepted.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours; used only when a load intent has no max-age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Passes a max age of 0, so loads made from this intent skip the freshness check.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73935_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without cancel or failure and the file is
	 * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel no status is set here; the caller reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: now 90,000,000 and last modified 1,000,000 give age 89,000,000,
					// which exceeds the 86,400,000 default, so the result is STALE; a negative age
					// is stale unless the check is off.
					long age = now - loader.lastModifiedMillis;

					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException handler because FileNotFoundException is a
				// subclass of it.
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
	 * Reads the persisted status, so it works from any component with a context; returns UNKNOWN
	 * if nothing was written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name must match the one writeStatus uses, or the status is never seen
		// here.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dradatec.karamna.Audio73935.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return "com.dradatec.karamna.Audio73935.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio73935_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast;
	 * a successful write ends with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			boolean saved = true;
			// Set before the loader field is replaced so that a cancel or onDestroy arriving now
			// leaves the saving loader alone.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					saved = false;
					ioe.printStackTrace();
				}
			}
			else
			{
				return;
			}

			if (!saved)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both the field used for broadcasts and the persisted copy read by the static
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73935.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the status is persisted
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current error status, with the file name and playlist ID if known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio73935_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio73935_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager; it is ready before any intent is handled
		// because onCreate runs first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish so the file write is not cut short; an active expansion
		// is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the calling thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread; the cancel intent itself is still queued
		// and reaches the empty branch in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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
			
			stopSelf();
		}
		
		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handler for intents
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty file name skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// If we were loading or expanding when cancelled, don't load or expand at all.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// On success the playlist is cached and only its ID is broadcast; on a
						// null result a not-loaded broadcast carries the status that loadPlaylist
						// set.
						if (playlist != null)
						{
							// Just broadcast the loaded playlist for now - don't expand or save it
							// unless the caller specifies this in another intent.
							if (playlist != null)
							{
								// Broadcast intent that playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache the playlist in case it's asked for by the calling activity.
								Audio73935_PlaylistManager.currentPlaylist = playlist;

								// Extras
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcast the intent
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The play list wasn't loaded - send the status back to the caller
							Intent broadcastIntent = new Intent();
							// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Extras
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							// Broadcast the intent
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// The cached playlist is copied to a local so a later change to the static field
				// does not affect this expansion.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = currentPlaylist;

				if (current != null)
				{
					// ID of the playlist being expanded, for error broadcasts
					String playlistId = current.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// False for an empty file name; a null file name passes here, but savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If we were loading or expanding when cancelled, don't load or expand at all.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						if (current != null)
						{
							// Get the Resources object to read string arrays
							Resources res = getResources();
	
							if (res != null)
							{
								// Kept in a field so a cancel on the main thread can reach it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(current.id, current.title);

								if (expander != null)
								{
									String[] mediaFiles = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Read properties from playlist loaded at app level
									expander.title = current.title;
									expander.author = current.author;
									expander.description = current.description;
									expander.imageUrl = current.imageUrl;
									
									// Expand the playlist
									playlist = expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// Make sure we weren't cancelled whilst expanding
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(playlist);
					
							// Broadcast intent that playlist has been expanded
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache the playlist in case it's asked for by the calling activity.
								Audio73935_PlaylistManager.currentPlaylist = playlist;

								// Extras
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcast the intent
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExpanding)
							{
					    		savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no cached playlist there is nothing to expand, so the error carries no
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is cached; a null cache ends in ERROR_SAVING.
				savePlaylist(Audio73935_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - the flag has already been set in onStartCommand.
			}
		}
	}
}
