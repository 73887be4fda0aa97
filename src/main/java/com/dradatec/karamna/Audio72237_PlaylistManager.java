/*
 * Runs playlist loading, expansion and saving as queued background work: onHandleIntent picks the
 * job from the intent action and handles one intent at a time on the worker thread. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * helpers can answer from any context without binding to the service. A successful load or
 * expansion is published in the static sharedPlaylist before the result is broadcast through
 * LocalBroadcastManager; EXPAND and SAVE read that playlist, so a LOAD or a setSharedPlaylist call
 * must come first. CANCEL is acted on in onStartCommand on the main thread, so it reaches a loader
 * or expander that is already running.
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

public class Audio72237_PlaylistManager extends IntentService{

	/**
	 * Action names and broadcast names share this prefix, while extras use EXTRA_PREFIX; receivers
	 * must match these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.dradatec.karamna.Audio72237.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.";
	/**
	 * Preference file holding the last status under the key "STATUS", so the status can be read
	 * after this service instance is gone.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.Audio72237.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	// playlist shared with the calling activity or service
	private static Playlist sharedPlaylist; // This is NOT necessarily persisted if the ExpandTask is used
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save; the cancel paths leave it untouched while status is
	 * SAVING.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

	public Audio72237_PlaylistManager() {
		super("Audio72237_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy with an earlier intent, so
		// cancellation takes effect at once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.status != PlaylistStatus.SAVING && fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null) expandTask.cancel();
			// The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing
			// for it.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops a pending or running loader or expander when the service ends, except a loader
		// that is saving.
		if (this.status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio72237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist; an intent without this extra gets
        // the 24-hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means don't check max age
        return intent; 
    }
	
	/**
	 * Null until a LOAD or EXPAND succeeds or setSharedPlaylist is called.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Answers from the persisted status, so it reflects the last value written by any instance of
	 * this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Saves only with a non-null playlist and a non-empty filename; any other input, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast carrying the filename, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist becomes fileTask while status is SAVING, which the
			// cancel paths in onStartCommand and onDestroy check before touching it.
			this.fileTask = new Playlist.PlaylistLoader(playlistToSave);
			if (this.fileTask == null) {
				return;
			}
			try {
				this.fileTask.save(this, filenameToSave);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filenameToSave);
				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filenameToSave, null);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored key the status stays UNKNOWN; stored values always come from name()
			// in writeStatusPref.
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			}
		return playlistStatus;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Updating both the field and the preferences keeps in-process reads and readStatus in
		// agreement.
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return Audio72237_PlaylistManager.ACTION_PREFIX;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_PLAYLIST_SAVED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(callback);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_ERROR);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure occurred; filename and playlist id are
		// added only when known.
		callback.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			callback.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			callback.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(callback);
	}

	// called by onHandleIntent to LOAD
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled, fails, is stale, the file is missing or an
		// IOException occurs; each case except cancellation sets a status naming it, and for
		// cancellation status stays LOADING until onHandleIntent sets CANCELLED_LOADING.
		Playlist loaded = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				this.fileTask.load(this, filename);
				if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
					long plsAge = now - this.fileTask.lastModifiedMillis;
					// Example: with maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms
					// before now, plsAge exceeds the limit and the result is STALE; a modification
					// time after now gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (plsAge < 0 || plsAge > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					loaded = this.fileTask.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent publishes and
					// broadcasts it.
					AudioService.onPlaylistLoaded(loaded);
				} else if (this.fileTask.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return loaded;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0 here, so the 24-hour default (86,400,000 ms)
				// applies only to intents built elsewhere.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked whatever loadPlaylist returned and wins over a
					// loaded playlist, which is then neither published nor broadcast.
					if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					} 

					if (loadedPlaylist != null) {						
						if (loadedPlaylist != null) {
							Intent callback = new Intent();
							callback.setAction(BROADCAST_PLAYLIST_LOADED);
							callback.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can read it through
							// getSharedPlaylist.
							this.sharedPlaylist = loadedPlaylist;
							callback.putExtra(EXTRA_FILENAME, filename);
							callback.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(callback);
						}
					} else {
						// we have to special-case these since we don't have a playlist_id at this point:
						Intent callback = new Intent();
						// The status extra tells receivers whether the load was STALE, NOT_FOUND
						// or ERROR_LOADING.
						callback.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						callback.addCategory(Intent.CATEGORY_DEFAULT);
						callback.putExtra(EXTRA_STATUS, this.status.name());
						callback.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(callback);
					}
				} else {
					// Reached for a missing or empty filename.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// the playlist to expand is the shared playlist
				Playlist interPlaylist = sharedPlaylist;
				// Expansion starts from whatever playlist is currently shared; with none, the else
				// branch reports ERROR_EXPANDING with no id.
				if (interPlaylist != null) {
					Playlist expandedPlaylist = null;
					
					String playlistId = interPlaylist.id;
					// The four string arrays to expand with are named by resource ids passed in
					// the intent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean doSave = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// A CANCEL that arrived before this intent was handled stops expansion before
					// any work starts.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, interPlaylist.id);
						return;
					} else {
						if (interPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander gets the source's id and title, and its folder,
								// image URL, version and date are copied from the source so the
								// built playlist keeps them.
								this.expandTask = new Playlist.PlaylistExpander(interPlaylist.id, interPlaylist.title);
								if (this.expandTask != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									this.expandTask.folder = interPlaylist.folder;
									this.expandTask.imageUrl = interPlaylist.imageUrl;
									this.expandTask.version = interPlaylist.version;
									this.expandTask.date = interPlaylist.date;
									expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during expansion wins over any result, and sharedPlaylist is
					// left as it was.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// The order is EXPANDED status, AudioService notification, replacement of
						// sharedPlaylist, then the broadcast.
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist before sharedPlaylist
						// is replaced with it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent callback = new Intent();
							callback.setAction(BROADCAST_PLAYLIST_EXPANDED);
							callback.addCategory(Intent.CATEGORY_DEFAULT);
							this.sharedPlaylist = expandedPlaylist;
							callback.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(callback);
						}
						if (doSave) {
							// Saving runs on this same worker thread after the expanded broadcast,
							// so status moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; the local variable below
				// shadows the static field of the same name.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist sharedPlaylist = Audio72237_PlaylistManager.sharedPlaylist;
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand()
			}
		}
	}

}
