/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the job by action, while
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader. Every step
 * goes through setStatus, which keeps the status field and a SharedPreferences copy in step, so
 * other components can read progress through the static getters without a service instance. The
 * last loaded or expanded playlist lives in the static currentPlaylist field; an expand or a plain
 * save works on that field, so it must have been set first by a load or by setCurrentPlaylist. A
 * cancel intent is handled at once in onStartCommand on the main thread, which sets flags that the
 * worker checks after each long step.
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

public class Audio73598_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD_PLAYLIST = "com.dradatec.karamna.Audio73598.PlaylistManager.action.LOAD";
	
	static final String ACTION_SAVE_PLAYLIST = "com.dradatec.karamna.Audio73598.PlaylistManager.action.SAVE";
	
	static final String ACTION_EXPAND_PLAYLIST = "com.dradatec.karamna.Audio73598.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.dradatec.karamna.Audio73598.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73598.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_ERROR = "com.dradatec.karamna.Audio73598.PlaylistManager.broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73598.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLIST_MANAGER_CLASS_NAME = "com.dradatec.karamna.Audio73598.PlaylistManager";
	
	private static final String KEY_PREFIX = PLAYLIST_MANAGER_CLASS_NAME;
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Set in onCreate, so every broadcast helper relies on the service having been created first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it only applies when the intent
	 * carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24; // 1 day

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio73598_PlaylistManager() {
		super("Audio73598_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		
		Intent loadIntent = new Intent(
				ACTION_LOAD_PLAYLIST, 
				null, 
				context, 
				Audio73598_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so load intents built here
		// accept a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			String action = intent.getAction();
			
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				
				// An empty or absent filename ends the job with ERROR_LOADING before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxMillis);
				
				// Checked after loading, so a cancel that arrived during the load discards the
				// result even when a playlist came back.
				if (cancelled || !(loader == null || !loader.isCancelled()) || !(expander == null || !expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist != null) {
					
					if(playlist != null) {
						
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is stored before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					
				} else {
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// This is the status loadPlaylist left behind: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
				
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				int files = 0;
				
				int titles = 0;
				
				int descriptions = 0;
				
				int types = 0;
				
				String saveTo = "";
				
				boolean save = false;
				
				final Playlist existing = currentPlaylist;
				
				// The id is captured up front so the cancellation error broadcast further down can
				// still name the playlist.
				final String existingId = existing == null ? null : existing.id;
				
				if(existing == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
					
				}
				
				if(existing != null) {
					
					// Resource ids default to 0 when the extra is missing.
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					saveTo = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs both the save flag and a filename other than the empty string;
					// savePlaylist checks the name again.
					save = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				}
				
				Playlist expanded = null;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else if(existing != null) {

					Resources resources = getResources();
					
					if(resources != null) {

						// Stored in the field rather than a local so onStartCommand and onDestroy
						// can cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(existing.id, existing.title);
						
						if(expander != null) {

							String[] sFiles = null, sTitles = null, sDescriptions = null, sTypes = null;
							
							sFiles = resources.getStringArray(files);

							sTitles = resources.getStringArray(titles);
							
							sDescriptions = resources.getStringArray(descriptions);
								
							sTypes = resources.getStringArray(types);

							// The expander starts from the current playlist's header fields before
							// the resource arrays are passed to expand.
							expander.folder = existing.folder;
							
							expander.description = existing.description;
							
							expander.title = existing.title;
							
							expander.version = existing.version;

							// Blocks the worker thread until expansion ends or is cancelled.
							expanded = expander.expand(sFiles, sTitles, sDescriptions, sTypes).build();
							
						}
						
					}
					
				}

				// Tested before the result, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even if expand produced a playlist.
				if(expander != null && expander.isCancelled()){
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, existingId);
					
				} else if(expanded != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service is told about the new playlist before receivers get the
					// broadcast and before any save starts.
					AudioService.onPlaylistExpanded(expanded);
					
					if(expanded != null) {
						
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expanded;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					
					if(save) {
						
						// savePlaylist sends its own SAVED or error broadcast, so a receiver gets
						// EXPANDED first and then the save outcome.
						savePlaylist(expanded, saveTo);
						
					}
					
						
				} else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, existingId);
					
				}
				
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
								
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				
			}
			
		}
		
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		// IntentService queues intents for the worker thread, so the cancel is acted on here on
		// the main thread instead of waiting behind a running job.
		if(intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
			
			cancelled = true;
			
			// A loader running a save is left alone so the save can finish.
			if(status != PlaylistStatus.SAVING && loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			
			if(expander != null) {
				
				expander.cancel();
				
			}
			
			stopSelf();
			
		}
		
		// The cancel intent still reaches the queue, where onHandleIntent has nothing to do for
		// it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the file is
	 * within maxAgeMillis. Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			
			try {
				
				final long millis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: a file modified 2 days ago gives a diff of 172,800,000, which is
					// above 86,400,000, so the status is STALE; a modification time in the future
					// gives a negative diff and is STALE too.
					long diff = millis - loader.lastModifiedMillis;
					
					if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);

					} else {
						
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						
					}
					
				}
				
				// Checked after the age test, so a failed load sets ERROR_LOADING; a cancelled one
				// leaves the status at LOADING.
				if(loader.hasFailed() && !loader.isCancelled()) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces any load loader, and the SAVING status set just above stops onStartCommand
			// and onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
			
				try {

					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					
					return;
				
				} catch(IOException ioe) {
				
					ioe.printStackTrace();
					
				}
			
			}
			
		}
		
		// Reached on bad input and on an IOException from save alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	/**
	 * Callers set the status before calling broadcastError, because the error intent copies the
	 * current status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		persistStatus(KEY_STATUS, newStatus);
		
	}
		
	private void persistStatus(String key, PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		
		if(prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				
				editor.putString(key, status.name());
				
				// commit writes synchronously, so a status read made right after setStatus returns
				// sees the new value.
				editor.commit();
				
			}
			
		}
		
	}
	
	private void broadcastSaved(String filename) {
		
		Intent saveIntent = new Intent();
		
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(saveIntent);

	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			
			errorIntent.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if(playlistId != null) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		broadcastManager.sendBroadcast(errorIntent);

	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the copy written by persistStatus; it returns UNKNOWN when no job has stored a
		// status yet.
		final SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(KEY_STATUS)) {
		
			// The stored string always comes from PlaylistStatus.name() in persistStatus.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		}
		
		return status;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	public static String getKeyPrefix() {
		
		// KEY_PREFIX alone is the preferences file name; this adds a trailing dot for callers that
		// build keys from it.
		return KEY_PREFIX + ".";
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
		// As in onStartCommand, a loader that is saving is not marked cancelled, so teardown does
		// not stop a save.
		if (status != PlaylistStatus.SAVING) {

			if(loader != null && (loader.isRunning() || loader.isPending())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}
			
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
}
