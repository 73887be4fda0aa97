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
 * PlaylistManager is a Service that is responsible for playlist-related tasks:
 * loading, expanding and saving Playlist objects. Results are reported through
 * local broadcasts, and the latest status is persisted in SharedPreferences.
 */
public class Audio74486_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances of the service. LOAD and EXPAND results replace it, EXPAND and SAVE
	 * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These volatile fields are written on the IntentService worker thread, and onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader; // keep a reference here in order to be able to cancel an ongoing load if requested
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster; // local broadcast manager instance for broadcasting from this class
	/**
	 * Only ACTION_CANCEL sets this, and it is never cleared, so any later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	/** Actions: */
	public static final String ACTION_LOAD = "com.dradatec.karamna.Audio74486.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dradatec.karamna.Audio74486.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dradatec.karamna.Audio74486.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dradatec.karamna.Audio74486.PlaylistManager.action.CANCEL";

	/** Broadcasts: */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio74486.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio74486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio74486.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio74486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio74486.PlaylistManager.broadcast.ERROR";
    /** Extras: */
	public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The default amount of time, in milliseconds, after which a saved playlist is considered "stale." */
	private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000;
	
	/**
	 * This is private, so only buildLoadIntent sets it. Intents built elsewhere get the 24-hour
	 * default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

	/** Name for SharedPreferences storage of status-related data: */
	private static final String STORE_NAME = "com.dradatec.karamna.Audio74486.PlaylistManager";
	/**
	 * The stored value is the enum constant's name. Renaming a PlaylistStatus constant makes an
	 * already stored value unreadable by readStatus.
	 */
	private static final String KEY_STATUS = "STATUS";

	public Audio74486_PlaylistManager()
	{
		super("Audio74486_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// if a playlist load or expand operation was in progress, ask it to exit gracefully
		if (status != PlaylistStatus.SAVING)
		{
			// While saving, loader holds the writer created by savePlaylist, so it is left alone
			// to finish the write.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled here on a single worker thread, one at a time. An ACTION_CANCEL
		// reaches onStartCommand while an earlier intent is still being handled here.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, that is 24 h. buildLoadIntent passes 0, which
				// disables the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel can arrive from onStartCommand during the load, so every flag is
					// checked before reporting success or failure.
					if ( ! cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						if (pl != null)
							broadcastPlaylistLoaded(filename, pl);
						else
							broadcastPlaylistNotLoaded(filename);
					}
					else
					{
						// Status is set before each broadcast because broadcastError and
						// broadcastPlaylistNotLoaded put the current status name into the intent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
				}
				else
				{
					// The filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					
					// All four ids are required. 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String file = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one still reaches savePlaylist,
					// which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist pl = null;
					if (cancelled)
					{
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before the tracks are added, so a cancel request
							// can stop this expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy attributes that need to be carried over from old playlist to new (expanded) version:
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.date = playlist.date;

								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Was the expand op. cancelled? If so, don't broadcast that a new playlist has been created...
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else
					{
						if (pl != null)
						{
							// currentPlaylist still holds playlist here; broadcastPlaylistExpanded
							// replaces it with pl.
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify associated AudioService, passing the expanded playlist:
							AudioService.onPlaylistExpanded(pl);

							// Tell supervising app that a new, expanded playlist is available...
							if (pl != null) broadcastPlaylistExpanded(pl);
							
							// Saving moves status to SAVING and then to SAVED or ERROR_SAVING,
							// overwriting EXPANDED.
							if (saveAfterExpanding) savePlaylist(pl, file);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
				; // cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * The status is kept in memory for the broadcasts and persisted so the static helpers below
	 * can read it from any ContextWrapper.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		// Persist latest status:
		saveStatus(KEY_STATUS, s);
	}

	/**
	 * Stores a key/value string pair in private preferences.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences sp = this.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				spe.commit();
			}
		}
	}
	
	/**
	 * Returns the status value stored for this class.
	 * Returns PlaylistStatus.UNKNOWN if none has ever been recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Retrieve persisted status:
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant.
		if (sp != null && sp.contains(KEY_STATUS))
			lastStatus = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return lastStatus;
	}
	
	/**
	 * Convenience method: returns true if status is PlaylistStatus.EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This matches the prefix of the action and broadcast names, not of the extras, which start
	 * with "com.dradatec.karamna.PlaylistManager.".
	 */
	public static String getPrefix() { return "com.dradatec.karamna.Audio74486.PlaylistManager."; }
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending, so receivers calling getCurrentPlaylist already get the new
		// playlist.
		currentPlaylist = pl;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		if (pl != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist pl)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Same ordering as in broadcastPlaylistLoaded.
		currentPlaylist = pl;
		
		if (pl != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Loads with the age check disabled, so a saved playlist of any age is accepted.
	 */
	static Intent buildLoadIntent(Context ctx, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio74486_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * @param maxAge - maximum age in milliseconds of the saved playlist; 0 or less accepts any age
	 * @return the loaded Playlist, or null if a Playlist is not returned by the PlaylistLoader
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// FileNotFoundException is caught before IOException because it is a subclass of it.
			try
			{
				// Taken before reading, so the time spent reading does not count toward the
				// playlist's age.
				final long opStart = System.currentTimeMillis();
				loader.load(this, filename);
				
				// handle case where load was cancelled or failed:
				if (loader.hasFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				
				final long modTime = loader.lastModifiedMillis;
				// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
				// opStart, diff is 90,000,000, so the playlist is stale. A negative diff means the
				// file's time is later than opStart, and that is also treated as stale.
				final long diff = opStart - modTime;
				
				// Was saved playlist info new enough for us to use it?
				if (maxAge > 0 && (diff < 0 || diff > maxAge))
					setStatus(PlaylistStatus.STALE);
				else
				{
					// A stale playlist is not built; null is returned with status STALE.
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Tell associated AudioService about the new Playlist...
					AudioService.onPlaylistLoaded(pl);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, (String)null);
				}
			}
		}
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only see the cancel
			// after the intent it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				// Ask any ongoing load or expand operation to stop working...
				cancelled = true;
				
				if (status != PlaylistStatus.SAVING && loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// onDestroy then asks any loader or expander still queued or running to cancel as
				// well.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
