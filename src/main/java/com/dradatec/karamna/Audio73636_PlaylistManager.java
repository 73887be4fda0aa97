/*
 * Runs playlist loading, expansion and saving as background work in an IntentService, reporting
 * each outcome through local broadcasts and a status persisted in shared preferences. LOAD reads a
 * file through Playlist.PlaylistLoader, rejects it as stale when it is older than a maximum age,
 * and keeps the result in the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander and can then save it, while SAVE writes
 * the current playlist to a file. Intents are handled one at a time on the worker thread, but
 * CANCEL is acted on at once in onStartCommand on the main thread, reaching the running loader or
 * expander through volatile fields. Other components read the persisted status through readStatus
 * and its helpers, and share the playlist through getCurrentPlaylist and setCurrentPlaylist.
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

public class Audio73636_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, nothing in this class clears it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so a cancel arriving on the main thread can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static final String PREFS_NAME = "com.dradatec.karamna.Audio73636.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_KEY_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_KEY_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A static method can be called here because it only returns a constant string, so these names
	 * are fixed when the class is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;	// 86400000ms = 24hrs
	public static String getActionPrefix()
	{
		return "com.dradatec.karamna.Audio73636.PlaylistManager.";
	}


	public Audio73636_PlaylistManager()
	{
		super(Audio73636_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}	// end onCreate()

	/**
	 * The extra max age of 0 turns off the staleness check in loadPlaylist, so a load built here
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent retVal = new Intent(ACTION_LOAD, null, context, Audio73636_PlaylistManager.class);

		retVal.putExtra(EXTRA_KEY_FILENAME, filename);
		retVal.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);

		return retVal;
	}	// end createLoadIntent(Context, String)

	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled by destruction, but a running or pending load is.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isRunning() || playlistFile.isPending())
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	// end if
			}	// end if
		}	// end if

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}	// end if
		}	// end if

		super.onDestroy();
	}	// end onDestroy()

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so a LOAD, EXPAND and SAVE
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// The default applies only when the extra is missing; an explicit 0 or negative
				// value turns off the age check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				final Playlist thisPlaylist;

				// A null or empty name sets ERROR_LOADING and broadcasts an error without touching
				// any file.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}	// end if
				else
				{
					thisPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

					// Cancellation wins even if loading succeeded, so currentPlaylist is left
					// unchanged and no success broadcast is sent; a cancelled expander left over
					// from an earlier EXPAND also counts here.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}	// end if
					else if (thisPlaylist == null)
					{
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why nothing loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);

						broadcaster.sendBroadcast(broadcastIntent);
					}	// end else if
					else
					{
						// Broadcast success
						if (thisPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = thisPlaylist;
							broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, thisPlaylist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}	// end if
					}	// end else
				}	// end else
			}	// end if
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist kept by an earlier LOAD or setCurrentPlaylist; if
				// there is none, it sets ERROR_EXPANDING.
				final Playlist thisPlaylist = getCurrentPlaylist();

				if (thisPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	// end if
				else
				{
					final String ownerId = thisPlaylist.id;
					// A missing extra gives resource id 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// An empty name turns off saving; a null name still reads the flag, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						// Reported once; a cancelled expander left from an earlier run is not
						// reported again below.
						return;
					}	// end if
					else
					{
						expandedPlaylist = expandPlaylist(thisPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}	// end else

					// The expander can be cancelled from the main thread while expand runs, so
					// this is checked after it returns.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ownerId);
					}	// end if
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and currentPlaylist is
						// replaced by the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast success
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}	// end if

						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, fileName);
						}	// end if
					}	// end else if
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ownerId);
					}	// end else if
				}	// end else
			}	// end else if
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever getCurrentPlaylist holds; a null playlist or an empty name ends
				// in ERROR_SAVING.
				final Playlist thisPlaylist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);

				savePlaylist(thisPlaylist, fileName);
			}	// end else if
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}	// end else if
		}	// end if
	}	// end onHandleIntent(Intent)

	/**
	 * Runs on the main thread before the intent is queued, which is why a CANCEL can reach work
	 * the worker thread is still doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// During a save the loader field holds the save's loader, and it is left alone so
				// the write can finish.
				if (status != PlaylistStatus.SAVING && playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	// end if
				if (expander != null)
				{
					expander.cancel();
				}	// end if

				// stopSelf leads to onDestroy, which cancels again any loader or expander still
				// pending or running.
				stopSelf();
			}	// end if
		}	// end if

		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	// end onStartCommand(Intent, int, int)

	/**
	 * Returns null on stale, missing, failed or cancelled loads; which one it was is left in
	 * status, and success sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist retVal = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Captured before loading so load time does not count toward age; with a 24-hour
				// limit and a file modified 25 hours earlier, age is 90000000 > 86400000, so the
				// result is STALE.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);
				// A cancelled open returns null with the status still LOADING; a failed one sets
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long age = now - playlistFile.lastModifiedMillis;

					// A modification time later than now gives a negative age, which is also
					// treated as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);

						return retVal;
					}	// end if
					retVal = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retVal);
				}	// end if
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	// end else if
			}	// end try
			catch (final FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}	// end catch
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	// end catch
		}	// end if

		return retVal;
	}	// end loadPlaylist(String, long)

	/**
	 * Lets components without the service instance read the last status set by setStatus; it
	 * returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}	// end if
		}	// end if

		return retVal;
	}	// end readStatus(ContextWrapper)

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	// end getCurrentPlaylist()

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}	// end setCurrentPlaylist(Playlist)

	static boolean isExpanding(ContextWrapper context)
	{
		boolean retVal = false;

		retVal = readStatus(context) == PlaylistStatus.EXPANDING;

		return retVal;
	}	// end isExpanding(ContextWrapper)

	/**
	 * Both checks read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean retVal = false;
		final PlaylistStatus status = readStatus(context);

		retVal = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return retVal;
	}	// end isLoadingOrExpanding(ContextWrapper)

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean retVal = false;
		final PlaylistStatus status = readStatus(context);

		retVal = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return retVal;
	}	// end isSavingOrExpanding(ContextWrapper)

	/**
	 * The current status name is always included, so receivers can tell cancellation from failure;
	 * the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String ownerId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
		}	// end if
		if (ownerId != null)
		{
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, ownerId);
		}	// end if

		broadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastError(String, String)

	/**
	 * commit writes synchronously, so the status is on disk before the next step runs.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}  // end if (editor != null)
		}  // end if (prefs != null)
	}  // end persistStatus(String, PlaylistStatus)

	/**
	 * Keeps the in-memory status and the persisted copy in step; readStatus and its helpers see
	 * only the persisted copy.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}  // end setStatus(PlaylistStatus)

	/**
	 * The expander takes id and title from the source playlist, copies version, folder, link and
	 * description, and builds the tracks from the four resource arrays.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
		int trackTypesResId)
	{
		Playlist retVal = null;
		final Resources resources = getResources();

		if (playlist != null)
		{
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);

					expander.version = playlist.version;
					expander.folder = playlist.folder;
					expander.link = playlist.link;
					expander.description = playlist.description;
					retVal = expander.expand(files, titles, descriptions, trackTypes).build();
				}	// end if
			}	// end if
		}	// end if

		return retVal;
	}	// end expandPlaylist(Playlist, int, int, int, int)

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, a null name or an empty name skips the write and reports ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile means a later cancel or onDestroy sees this save, and SAVING
			// keeps both from cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}	// end if

			try
			{
				// SAVED and the saved broadcast follow only when save returns without an
				// IOException.
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}	// end try
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}	// end catch
		}	// end if
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}	// end else
	}	// end savePlaylist(Playlist, String)

	/**
	 * Carries only the file name; receivers get the playlist itself from getCurrentPlaylist.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);

		broadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastPlaylistSaved(String)

}	// end Audio73636_PlaylistManager class
