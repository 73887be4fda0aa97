/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with entries from string-array resources, and saving it to a file. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can check progress through the static isLoading, isExpanding and isSaving methods
 * without binding to the service. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Loaded or expanded playlists replace the static currentPlaylist and
 * are passed to AudioService. Cancel requests arrive through onStartCommand on the main thread and
 * set flags that the worker checks after each step.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73482_PlaylistManager extends IntentService {
	// intent actions:
	private static final String ACTION_LOAD_PLAYLIST =     Audio73482_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =   Audio73482_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =     Audio73482_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST =   Audio73482_PlaylistManager.getPrefix() + "action.CANCEL";
	// broadcast actions:
	public static final String BROADCAST_PLAYLIST_LOADED =  Audio73482_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =    Audio73482_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =   Audio73482_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =  Audio73482_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =   Audio73482_PlaylistManager.getPrefix() + "broadcast.ERROR";
	// extras:
	public static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// extras for broadcasts:
	public static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds the last value written by setStatus. Broadcasts read it to fill EXTRA_STATUS, and
	 * onDestroy and onStartCommand read it to avoid cancelling a save. It is volatile because
	 * onStartCommand reads it on the main thread while onHandleIntent writes it on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist. Load
	 * and expand replace it only after a successful result, and the save action writes whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request and never cleared within this instance, so any later load or expand
	 * handled by the same instance ends in a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio73482_PlaylistManager() {
		super("Audio73482_PlaylistManager");
	}
	
	/**
	 * Creates Intent for "load" command.
	 * 
	 * @param context Context requesting loading of the playlist.
	 * @param filename Source file for the playlist.
	 * @return Intent with action="LOAD" and extras.
	 */
	@SuppressWarnings("boxing")
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio73482_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the age check in loadPlaylist, so a file of any age is
		// accepted. An intent without this extra falls back to the one-day default in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}
	/**
	 * Returns the parsed playlist only when loading neither failed nor was cancelled and the file
	 * is young enough. Otherwise it returns null and leaves the reason in status (STALE,
	 * ERROR_LOADING or NOT_FOUND); after a cancellation it leaves status unchanged for the caller
	 * to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field so onDestroy and onStartCommand can mark the running load cancelled.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before the load, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModifiedMillis;
					// Example: with maxAge 86400000 and a file modified two hours before now, age
					// is 7200000 and the file is accepted. A modification time after now gives a
					// negative age, which counts as stale unless maxAge is zero or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
							
						playlist = loader.getPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
	
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					 } else
						setStatus(PlaylistStatus.STALE);
					} else if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other I/O errors, so receivers can tell
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	@SuppressWarnings("deprecation")
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as writeStatus, so these static queries see the
		// value the service last wrote.
		SharedPreferences prefs = ctx.getSharedPreferences("com.dradatec.karamna.Audio73482.PlaylistManager", Context.MODE_PRIVATE);
		
		// Without a stored value, the result stays UNKNOWN.
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	public static String getPrefix() {
		return "com.dradatec.karamna.Audio73482.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as an error and is cleared only after save returns. A null playlist, a null or
		// empty filename, or an IOException therefore all end in ERROR_SAVING and an error
		// broadcast.
		boolean error = true;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// While status is SAVING, onDestroy and onStartCommand skip marking this loader
			// cancelled, so a write in progress is not marked cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		writeStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	@SuppressWarnings("deprecation")
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73482.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread, so the stored status
				// is current before the next step runs.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers learn which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled. Every broadcast goes through it, so results stay
		// inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running save is left alone. A pending or running load is marked cancelled, and an
		// unfinished expansion is cancelled, before super.onDestroy runs.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sends zero here, which means no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);   // up to one day old (24 hours)

				// Checked after status is set to LOADING, so the error broadcast reports
				// ERROR_LOADING along with the missing filename.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation overrides any result: even a successfully loaded playlist is not
				// stored or broadcast, and the request is reported as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(i);
				}
				if (playlist != null) {
					Intent i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load keeps the
					// previous playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				Playlist playlist = null;
				// Expansion starts from the playlist stored by an earlier load or expand. If there
				// is none, it fails at once.
				Playlist orgPlaylist = currentPlaylist;
				if (orgPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for the cancellation and error broadcasts below.
				String orgPlaylistID = orgPlaylist.id;
				final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist later
				// reports ERROR_SAVING. An empty filename turns the save off.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orgPlaylist.id);
					return;
				} else if (orgPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field so a cancel request can reach it while expand runs.
						// Folder, image, description and version are copied over from the original
						// playlist.
						expander = new PlaylistExpander(orgPlaylist.id, orgPlaylist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesResourceID);
							final String[] titles = r.getStringArray(titlesResourceID);
							final String[] descriptions = r.getStringArray(descriptionsResourceID);
							final String[] types = r.getStringArray(typesResourceID);
							expander.folder = orgPlaylist.folder;
							expander.imageUrl = orgPlaylist.imageUrl;
							expander.description = orgPlaylist.description;
							expander.version = orgPlaylist.version;

							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancel during expand discards the result and reports CANCELLED_EXPANDING with
				// the original id.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orgPlaylistID);
					return;
				}
				if (playlist != null) {
					// Order: status becomes EXPANDED, AudioService gets the playlist, then
					// currentPlaylist is replaced and broadcast. Only after that does the optional
					// save run, moving status to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpand)
						savePlaylist(playlist, filename);
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, orgPlaylistID);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			
				// Saves whatever currentPlaylist holds. savePlaylist treats a null playlist or
				// filename as an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action))
				;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued for
		// onHandleIntent, so a cancel can reach work already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				
				// The loader is left unmarked while a save is running, matching onDestroy.
				if (status != PlaylistStatus.SAVING && loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
