/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix. Each step writes the status to the volatile field and to a private
 * SharedPreferences entry, so the static is* helpers can read progress without a service
 * reference. A successful LOAD or EXPAND stores its result in the static currentPlaylist, which
 * EXPAND and SAVE then use as their input. CANCEL is acted on in onStartCommand on the main
 * thread, so it can reach the job that is running; its queued copy does nothing in onHandleIntent.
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

public class Audio269197_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; it is null until a load or expand succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save so that CANCEL and onDestroy can mark it
	 * cancelled; it is replaced per job and never cleared.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset here, so any later job handled by the same instance also sees
	 * it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when the preferences are null or have no STATUS key; valueOf throws
	 * IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		preferences = context.getSharedPreferences("com.dradatec.karamna.Audio269197.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusString = PlaylistStatus.UNKNOWN.name();
			if (preferences.contains("STATUS"))
				statusString = preferences.getString("STATUS", statusString);
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public Audio269197_PlaylistManager() {
		super("Audio269197_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.dradatec.karamna.Audio269197.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0; without this extra, onHandleIntent falls back to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String fullPath) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio269197_PlaylistManager.class);
		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", fullPath);
		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}

	/**
	 * These helpers read the persisted status, so they report the last job's state even after the
	 * service has stopped; the value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio269197_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. On cancel the status is left unchanged; on hasFailed it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Sampled before load, so the time the load itself takes is not counted in the
				// file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without touching the status; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (playlistFile.isCancelled())
					return playlist;
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: maxAge 86400000 and a file modified 90000000 ms before currentTime
				// gives age 90000000 > maxAge, so STALE; a negative age, from a modification time
				// after currentTime, is stale too.
				long age = currentTime - playlistFile.lastModifiedMillis;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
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

	/**
	 * A null playlist, null filename or empty filename goes straight to ERROR_SAVING; an
	 * IOException falls through to the same error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the ERROR_SAVING tail
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.dradatec.karamna.Audio269197.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts use this manager, and onCreate runs before any onStartCommand or
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; only a pending or running load is marked
		// cancelled, along with any active expansion.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy, which is how a running
			// load or expansion sees the cancellation; super still queues this intent afterwards.
			if ((getActionPrefix() + "action." + "CANCEL").equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action." + "LOAD").equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String currentFileName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				long maxPlaylistAge = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (currentFileName == null || "".equals(currentFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(currentFileName, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(currentFileName, maxPlaylistAge);
				// Checked after the load returns; a CANCEL flag, a loader cancelled by onDestroy
				// or a cancelled expander all end as CANCELLED_LOADING, replacing any status
				// loadPlaylist set.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(currentFileName, null);
				} else {
					// The status loadPlaylist left (NOT_FOUND, STALE or ERROR_LOADING) goes out as
					// the STATUS extra of PLAYLIST_NOT_LOADED.
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", currentFileName);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", currentFileName);
							broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ((getActionPrefix() + "action." + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// A missing resource-id extra leaves 0, which getStringArray cannot resolve,
					// so it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The CANCEL flag is checked before any work, so a cancellation from an
					// earlier job also stops this one.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the source's id, title and metadata, then
								// builds the new playlist from the four parallel resource arrays.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = sourcePlaylist.description;
									expander.date = sourcePlaylist.date;
									expander.author = sourcePlaylist.author;
									expander.version = sourcePlaylist.version;
									expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes priority over a built result, so a cancelled expansion is
					// never published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action." + "SAVE").equals(action)) {
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String currentFileName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, currentFileName);
			} else if ((getActionPrefix() + "action." + "CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
