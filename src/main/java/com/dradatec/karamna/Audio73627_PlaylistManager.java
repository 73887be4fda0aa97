/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Progress is kept in a volatile status field
 * and also written to SharedPreferences, so the static helpers can answer for any component
 * without a reference to the running service. A load reads a file through Playlist.PlaylistLoader,
 * checks its age and sets the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and may save it. CANCEL is handled in
 * onStartCommand so it reaches work already running, and it leaves a save in progress alone.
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

public class Audio73627_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions that onHandleIntent and onStartCommand dispatch on.
	 */
	static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73627.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.dradatec.karamna.Audio73627.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.dradatec.karamna.Audio73627.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73627.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours
	
	/**
	 * Used both as the SharedPreferences file name and, plus a dot, as the action prefix.
	 */
	private static final String PREF_NAME = "com.dradatec.karamna.Audio73627.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
			
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started from this intent
	 * is never reported STALE.
	 */
	static Intent createLoadIntent (Context context, String playlistFileName){
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio73627_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix, but the EXTRA_ keys do not.
	 */
	static public String getActionPrefix(){
		return PREF_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN until saveStatus has stored a value. Only enum names are stored, so valueOf
	 * maps them straight back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from an activity while the
	 * service runs elsewhere.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Shared by every caller in the process. It is set by setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, which runs before any intent is delivered to onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager mgr;

	public Audio73627_PlaylistManager() {
		super("Audio73627_PlaylistManager");
	}
	
	/**
	 * commit writes synchronously, so the value is stored before setStatus returns and a following
	 * getStatus sees it.
	 */
	private void saveStatus(String tag, PlaylistStatus status){
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the instance field used here and the persisted copy used by the static helpers in
	 * step.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFilename, String playlistID){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind, such as CANCELLED_LOADING or ERROR_SAVING, from this
		// status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		mgr.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mgr = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver during a save, so the SAVING check keeps shutdown
		// from cancelling a write.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * The time is taken before load, so age is measured from the start of the request. With maxAge
	 * 86,400,000 and a file modified 90,000,000 ms earlier, the status becomes STALE and null is
	 * returned. A negative age also counts as stale. A cancelled load sets no status here, which
	 * leaves the cancel report to onHandleIntent. FileNotFoundException must be caught before
	 * IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					long ageMillisecs = now - loader.lastModifiedMillis;
					if (maxAgeMillisecs > 0 && 
							(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				// LOADING is stored before any work, so isLoadingOrExpanding reports true at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename != null && !"".equals(playlistFilename)){
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// The cancelled flag catches a CANCEL that arrived even before a loader
					// existed. It is checked before the result, so a cancelled load is never
					// reported as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}	else if (playlist != null){
						broadcastPlaylistLoaded(playlistFilename, playlist);
					} else {
						// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastNotLoaded(playlistFilename);
					}
				} else {
					// A null or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist is captured once so that a replacement during the expansion does
				// not change the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null){
					final String sourcePlaylistID = sourcePlaylist.id;
					int trackSourcesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the flag. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(saveFilename)) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expanded = null;
					// This sets CANCELLED_EXPANDING, which makes the check after expansion skip a
					// second report.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}	else if (sourcePlaylist != null){
						final Resources resources = getResources();
						if (resources != null){
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null){
								final String[] trackSources = resources.getStringArray(trackSourcesRes);
								final String[] titles = resources.getStringArray(titlesRes);
								final String[] descriptions = resources.getStringArray(descriptionsRes);
								final String[] types = resources.getStringArray(typesRes);
								// The expanded playlist keeps the source's metadata. Only the
								// tracks come from the four resource arrays.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.version = sourcePlaylist.version;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expanded = expander.expand(trackSources, titles, descriptions, types)
												.build();
							}
						}
					}	
					if (status == PlaylistStatus.CANCELLED_EXPANDING){
						// Already reported by the check before expansion.
					} else if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					} else if (expanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpand)
							savePlaylist(expanded, saveFilename);
					}	else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
				}	else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)){
				// Nothing to do here...handled in onStartCommand
			}
		}
	}
	
	/**
	 * The playlist is wrapped in a new PlaylistLoader stored in the loader field. Together with
	 * the SAVING status, this is what the cancel paths check.
	 */
	private void savePlaylist(Playlist savePlaylist, String saveFilename){
		if (savePlaylist != null && saveFilename != null && !"".equals(saveFilename)){
			// SAVING is set again here because this is also reached after an expand. The status is
			// what keeps onDestroy and a CANCEL from cancelling this save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(savePlaylist);
			if (loader != null){
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	/*
	 * Broadcast to activities that a playlist has been loaded,
	 * also setting the current playlist to the newly loaded one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist){
		if (playlist != null){
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the source for later EXPAND and SAVE requests.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mgr.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist){
		if (playlist != null){
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist becomes the current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mgr.sendBroadcast(intent);
		}
	}
	
	/*
	 * Intercept the CANCEL action here so it can be serviced in the
	 * service's onStartCommand(Intent,...) rather than waiting until
	 * the onHandleIntent(Intent) (which would defeat the purpose).
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, while an earlier intent may
		// still be in onHandleIntent. It sets the flag, stops the loader unless a save is running,
		// cancels the expander, then stopSelf requests shutdown, which leads to onDestroy.
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// super still queues the intent for the worker thread, including the CANCEL itself, which
		// onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
