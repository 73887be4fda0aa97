/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action is getActionPrefix() plus a
 * broadcast suffix. Status changes go through setStatus, which writes the instance field and a
 * private SharedPreferences file under "STATUS", so the static queries (getStatus, isLoading,
 * isSaving, isExpanding) can read progress without a reference to the service. A successful load
 * or expand replaces the static currentPlaylist, which EXPAND and SAVE read, so those actions need
 * a prior LOAD or setCurrentPlaylist call. Cancellation arrives in onStartCommand on the main
 * thread and reaches the worker through the volatile cancelled flag and the volatile loader and
 * expander references.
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

public class Audio73635_PlaylistManager extends IntentService
{
	// action suffixes for the intents that the PlaylistManager responds to
	// the full actions start with the action prefix, for example,
	// for Audio73635, the actions below become:
	//    com.dradatec.karamna.Audio73635.PlaylistManager.action.LOAD
	//    com.dradatec.karamna.Audio73635.PlaylistManager.action.EXPAND
	//    etc...
	// see the static method getActionPrefix() further below
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while the worker
	 * thread is still busy with an earlier intent.
	 */
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String ACTION_SAVE = "action.SAVE";
	
	// Intent extra strings for the intents that the PlaylistManager receives
	private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; 0 or a negative value disables the staleness check in loadPlaylist, and an
	 * intent without this extra gets 86400000 ms (24 hours).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each resource id extra defaults to 0 when absent, and that 0 is passed straight to
	 * getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent extra strings for the intents that the PlaylistManager sends
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
	
	// action suffixes for the broadcast intents that the PlaylistManager sends
	// these also begin with the action prefix, like the actions above
	private static final String INTENT_KEY_PlaylistLoaded = "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_KEY_PlaylistNotLoaded = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_KEY_PlaylistSaved = "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_KEY_PlaylistExpanded = "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_KEY_PlaylistError = "broadcast.ERROR";
	
	/**
	 * Static so it outlives each service instance: a later EXPAND or SAVE handled by a new
	 * instance still finds the playlist a previous LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value's name as the reason, so it must
	 * be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// volatile in case we want to cancel it without waiting for our intent service to finish
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never reset on this instance; LOAD and EXPAND check
	 * it, SAVE does not.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent; every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio73635_PlaylistManager() {
		super("Audio73635_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the action literal must stay equal to
	 * getActionPrefix() + ACTION_LOAD, or onHandleIntent matches no branch and ignores it.
	 */
	static Intent createLoadIntent(Context callingContext, String filename) {
		Intent intent;
		
		intent = new Intent("com.dradatec.karamna.Audio73635.PlaylistManager.action.LOAD",
								 null,
								 callingContext,
								 Audio73635_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// max age of saved playlist in millisecs, 0 means the saved playlist is never considered stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale file or IO failure. Every branch sets the status
	 * except the cancelled early return, which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		PlaylistStatus faileReason;
		long currentTime;
		long fileAge;
		
		// Stored in the volatile field before load starts, so onStartCommand or onDestroy can mark
		// it CANCELLED from the main thread while the read runs.
		loader = new Playlist.PlaylistLoader();
		playlist = null;
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				currentTime = System.currentTimeMillis();
				// if the loader was cancelled during the read, return null
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// Example: with maxAgeMillisecs 86400000 and a file modified 90000000 ms before
				// currentTime, fileAge is 90000000, which exceeds the maximum, so the result is
				// STALE; a negative age (modification time ahead of the clock) is also treated as
				// stale.
				fileAge = currentTime - loader.lastModifiedMillis;
				if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
					// stale playlist, do not use it
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation and publishes it into currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				// This catch has to precede the IOException one, since FileNotFoundException is a
				// subclass; it gives callers a distinct NOT_FOUND reason.
				faileReason = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				faileReason = PlaylistStatus.ERROR_LOADING;
			}
			// Leaves the failure reason in status for the NOT_LOADED broadcast built in
			// onHandleIntent.
			setStatus(faileReason);
		}
		return playlist;
	}
	
	/**
	 * Reads whatever status a service instance last committed, even after that instance is gone,
	 * and returns UNKNOWN when nothing is stored; valueOf needs the stored string to be an exact
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusForReturn;
		String statusAsString;
		
		statusForReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dradatec.karamna.Audio73635.PlaylistManager",
																  Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			statusForReturn = PlaylistStatus.valueOf(statusAsString);
		}
		return statusForReturn;
	}
	
	/**
	 * Shared by incoming actions and outgoing broadcasts, so receivers filter on this prefix plus
	 * a broadcast suffix.
	 */
	public static String getActionPrefix() {
		return "com.dradatec.karamna.Audio73635.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the source for a later EXPAND or SAVE without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		return;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast carrying whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field while status is SAVING, so CANCEL and onDestroy, which skip the
		// loader during SAVING, let the write finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}
	
	/**
	 * Updates the field before persisting, so broadcastError, which reads the field, always
	 * reports the status just set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
		return;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		
		intent = new Intent();
		// Carries only the filename; the playlist id is not included.
		intent.setAction(getActionPrefix() + INTENT_KEY_PlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
		return;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73635.PlaylistManager",
													   Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and another component calling getStatus on receipt sees it.
				editor.commit();
			}
		}
		return;
	}
	
	/**
	 * Receivers tell load, expand, save and cancel failures apart only by EXTRA_STATUS; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(getActionPrefix() + INTENT_KEY_PlaylistError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
		return;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading here and saving in isSaving, so an expand reports busy
		// to either query.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		return;
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// if a save is in progress, we will let it finish
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			// Set before the filename is checked, so a bad request moves through LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is missing; createLoadIntent always
			// puts 0, which never treats the file as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of three cancellation signals wins over the result: even a non-null playlist is
			// then dropped without touching currentPlaylist or broadcasting it.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				Intent broadcastIntent;
	
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + INTENT_KEY_PlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed or cancelled load keeps the previous
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
	
			// if we get here, attempt to load the playlist failed, so send a broadcast to indicate this
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + INTENT_KEY_PlaylistNotLoaded);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the reason set in loadPlaylist (NOT_FOUND, ERROR_LOADING or STALE).
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		}
		
		if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the whole expansion uses one source even if
			// currentPlaylist is replaced meanwhile.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;
			final Playlist playlist;
			final int audioFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int audioTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int audioDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int audioTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final boolean saveAfterExpand;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename is not equal to "", so the flag is still read; savePlaylist then
			// rejects the null filename with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			else
				saveAfterExpand = false;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				final Resources resources = getResources();

				if (resources != null) {
					// Published before expand runs, so CANCEL or onDestroy can call
					// expander.cancel() from the main thread mid-expansion.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(audioFilesArrayResId);
						String[] titles = resources.getStringArray(audioTitlesArrayResId);
						String[] descriptions = resources.getStringArray(audioDescriptionsArrayResId);
						String[] trackTypes = resources.getStringArray(audioTrackTypesArrayResId);
						Playlist.PlaylistExpander currentExpander = expander;
						
						// the id and name were passed to the PlaylistExpander constructor above,
						// now copy the rest of the properties of the source playlist onto the expander
						currentExpander.id = sourcePlaylist.id;
						currentExpander.description = sourcePlaylist.description;
						currentExpander.version = sourcePlaylist.version;
						currentExpander.author = sourcePlaylist.author;
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
						playlist = null;
				}
				else
					playlist = null;
			}
			else
				playlist = null;
			
			// A cancel during expand wins over the result, which is then discarded before
			// currentPlaylist is touched.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist changes and before the EXPANDED
				// broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
			}
			else {
				// if we get here, expanding the playlist failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			// if we get here, playlist is non-null, meaning expanding succeeded
			// and the status has been set to EXPANDED
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + INTENT_KEY_PlaylistExpanded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
			// The save runs after the EXPANDED broadcast, moving status from EXPANDED to SAVING
			// and then to SAVED or ERROR_SAVING, each with its own broadcast.
			if (saveAfterExpand)
				savePlaylist(playlist, filename);
			
			return;
		}
		
		if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			// Set before savePlaylist validates, which can turn it into ERROR_SAVING when
			// currentPlaylist or the filename is missing.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return(super.onStartCommand(intent, flags, startId));
		
		final String action = intent.getAction();
		if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			cancelled = true;
			// A loader that is saving is left alone, as in onDestroy.
			if (status != PlaylistStatus.SAVING && loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
