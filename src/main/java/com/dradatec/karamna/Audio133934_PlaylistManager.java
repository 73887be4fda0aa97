/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome with local broadcasts. Every step records a PlaylistStatus
 * through updateStatus, which keeps it in a volatile field and also commits it to private
 * SharedPreferences, so the static readStatus and is… helpers can answer without a service
 * instance. A successful load or expand puts the playlist in a static field. ACTION_EXPAND starts
 * from that playlist and ACTION_SAVE writes it out, so expanding needs an earlier load or
 * setCurrentPlaylist. Cancel intents act in onStartCommand on the main thread, marking the running
 * loader and expander cancelled and stopping the service.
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

public class Audio133934_PlaylistManager extends IntentService
{
	/**
	 * Acted on in onStartCommand, which sees it as soon as it is delivered rather than after the
	 * intents queued before it.
	 */
	private static final String							ACTION_CANCEL 		= "com.dradatec.karamna.Audio133934.PlaylistManager.action.CANCEL";
	static final String									ACTION_EXPAND		= "com.dradatec.karamna.Audio133934.PlaylistManager.action.EXPAND";
	static final String									ACTION_LOAD			= "com.dradatec.karamna.Audio133934.PlaylistManager.action.LOAD";
	static final String									ACTION_SAVE			= "com.dradatec.karamna.Audio133934.PlaylistManager.action.SAVE";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	static final String									BROADCAST_ERROR     = "com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.ERROR";
	static final String									BROADCAST_EXPANDED  = "com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String									BROADCAST_LOADED    = "com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String									BROADCAST_NOT_LOADED   = "com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String									BROADCAST_SAVED     = "com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Private preferences file whose STATUS key holds the name() of the last PlaylistStatus
	 * written.
	 */
	private static final String							PREFS_FILE_NAME		= "com.dradatec.karamna.Audio133934.PlaylistManager";
	private static final String							PREFS_STATUS		= "STATUS";
	static final String									EXTRA_FILENAME               = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	static final String									EXTRA_FILES_RES_ID           = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	static final String									EXTRA_SAVE_AFTER_EXPANDING   = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String									EXTRA_STATUS                 = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	static final String									EXTRA_TITLES_RES_ID          = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	static final String									EXTRA_DESCRIPTIONS_RES_ID    = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String									EXTRA_TRACK_TYPES_RES_ID     = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String									EXTRA_MAX_AGE_MILLISECS      = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String									EXTRA_PLAYLIST_ID            = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist									currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the
	 * limit is above zero; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent (Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio133934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader				loader;
	private volatile Playlist.PlaylistExpander				expander;
	private volatile boolean								cancelled;
	private volatile PlaylistStatus							status				= PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;

	public Audio133934_PlaylistManager ()
	{
		super("Audio133934_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load finished uncancelled and the file is young enough.
	 * Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's LOADING left in place when the loader was cancelled. For example, with maxAgeMillis
	 * 86,400,000 and a file last modified 90,000,000 ms before the load began, elapsed exceeds the
	 * limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the load began.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long elapsed = currentTime - loader.lastModifiedMillis;
					// A negative elapsed, meaning a modification time later than the clock, is
					// treated as stale as well.
					if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis))
						updateStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored text names no constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS))
		{
			String name = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Matches the prefix of the action, broadcast and preference names, but not the EXTRA_ keys,
	 * which use a shorter prefix.
	 */
	public static String getNamePrefix ()
	{
		return "com.dradatec.karamna.Audio133934.PlaylistManager.";
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader built around the playlist. Success gives SAVED and BROADCAST_SAVED,
	 * while a null playlist, a null or empty file name, or an IOException gives ERROR_SAVING and
	 * an error broadcast carrying the file name. While the save runs the status is SAVING, so
	 * onStartCommand and onDestroy leave this loader uncancelled.
	 */
	private void savePlaylist (Playlist playlist, String fileName)
	{
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so the cancel paths now see this save loader instead of
			// any earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			else
			{
				try
				{
					loader.save(this, fileName);
					saved = true;
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void updateStatus (PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}

	private void storeStatus (String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus straight after this call sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the failure status before calling; a null
	 * file name or id is left out of the intent.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved (String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * These read the stored status, so they reflect the last value written even when no service
	 * instance is running.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		// onHandleIntent runs only after onCreate, so the broadcast helpers can rely on this being
		// set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// A save in progress is left to finish; a running or pending load is marked cancelled
		// directly through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maximumAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFileName, maximumAge);
					// Cancellation is checked after loading and outranks the result: a playlist
					// loaded before a cancel arrived still ends as CANCELLED_LOADING with an error
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current playlist's id, folder, title, maxTrackNumber,
				// artist and link, and adds tracks from four string-array resources named by
				// extras.
				Playlist oldPlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null;
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null name with the flag set goes
					// on to savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before expansion starts ends the intent at once.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.title = oldPlaylist.title;
								expander.maxTrackNumber = oldPlaylist.maxTrackNumber;
								expander.albumArtist = oldPlaylist.albumArtist;
								expander.link = oldPlaylist.link;
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expansion outranks any playlist it produced.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// The order is status, then AudioService, then the stored playlist and
						// broadcast, then the optional save, which moves status on to SAVING and
						// then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					// expanding failed
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries no
					// playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist or a missing file name ends in ERROR_SAVING from
				// savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent arrives, so cancelling can reach a load or
		// expansion already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Stays true for this instance, so the cancel checks in onHandleIntent see it.
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
