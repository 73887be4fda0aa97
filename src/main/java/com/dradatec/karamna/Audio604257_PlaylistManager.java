/*
 * Runs playlist work as queued requests on a worker thread: it loads a playlist file, expands the
 * most recent playlist with tracks read from string-array resources, and saves a playlist,
 * choosing the job from the intent's action. Each outcome is sent as a local broadcast under
 * BROADCAST_PREFIX (loaded, not loaded, expanded, saved or error), with the status name and the
 * filename or playlist id as extras. Every status change goes both to the volatile status field
 * and to private SharedPreferences, so the static helpers can report progress without a service
 * instance. The last loaded or expanded playlist sits in a static field that a later expand or
 * save acts on. Cancel requests are caught in onStartCommand on the main thread, so they can flag
 * the running loader or expander before the queue reaches them.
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

public class Audio604257_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dradatec.karamna.Audio604257.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	private static final String SHARED_PREFERENCES_NAME = "com.dradatec.karamna.Audio604257.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Shared by all instances: set by a successful load or expand and by setLastPlaylist, and read
	 * by expand and save.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true here, so once a cancel arrives it stays set for the rest of this
	 * instance's requests.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context pContext, final String pFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				pContext, Audio604257_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio604257_PlaylistManager() {
		super("Audio604257_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, stale, failed or the file is missing, and leaves
	 * the matching status behind; on success it sets FRESH and hands the playlist to AudioService
	 * before returning it.
	 */
	private Playlist loadPlaylist(final String pFileName,
			final long pMaxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {
			final long beforeTime = System.currentTimeMillis();
			loader.load(this, pFileName);

			// A cancelled load returns null without changing the status; a failed one sets
			// ERROR_LOADING.
			if ( ! loader.isCancelled() && ! loader.hasFailed()) {
				/*
				 * check age, if a max has been specified, and we have a usable
				 * timestamp from the file
				 */
				final long deltaTime = beforeTime - loader.lastModifiedMillis;
				// Example: with a one-day limit of 86,400,000 ms, a file changed two hours earlier
				// gives a delta of 7,200,000 and is accepted; a timestamp later than beforeTime
				// gives a negative delta and counts as stale.
				if (pMaxAgeMilliseconds <= 0
						|| (deltaTime >= 0 && deltaTime <= pMaxAgeMilliseconds)) {
					playlist = loader.getPlaylist(Audio604257_PlaylistManager.this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					// the file load was stale
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Runs on the main thread for every start command; the cancel intent still goes to super, so
	 * it is queued too but does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// A loader that is saving is left alone, so a cancel does not interrupt a save in
				// progress.
				if (this.status != PlaylistStatus.SAVING && this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one intent at a time on the IntentService worker thread, in the order they were
	 * started.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				// A null filename gives an ERROR broadcast without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename,
						maxAgeMilliseconds);

				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if loadPlaylist already returned a playlist and passed it to AudioService.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent completeIntent = new Intent();
						completeIntent
								.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						completeIntent.addCategory(CATEGORY_DEFAULT);
						lastPlaylist = newPlaylist;
						completeIntent.putExtra(EXTRA_FILENAME, filename);
						completeIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						this.broadcastManager.sendBroadcast(completeIntent);
					}
				} else {
					// The status extra tells receivers why, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					final Intent completeIntent = new Intent();
					completeIntent.setAction(BROADCAST_PREFIX
							+ "PLAYLIST_NOT_LOADED");
					completeIntent.addCategory(CATEGORY_DEFAULT);
					completeIntent.putExtra(EXTRA_STATUS, this.status.name());
					completeIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(completeIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				String playlistId = null;
				// Takes a local copy of the static field, so a setLastPlaylist call during
				// expansion does not change what is expanded.
				final Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveRequested = false;
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveRequested = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that came in earlier stops the request before any resources are
					// read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								this.expander.author = currentPlaylist.author;
								this.expander.description = currentPlaylist.description;
								this.expander.description = currentPlaylist.description;
								this.expander.imageUrl = currentPlaylist.imageUrl;

								// The four resource arrays are passed in as they are, and build()
								// turns the expander's result into the new playlist.
								newPlaylist = this.expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion wins over any result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PREFIX
									+ "PLAYLIST_EXPANDED");
							completeIntent.addCategory(CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later save request
							// writes it.
							lastPlaylist = newPlaylist;
							completeIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this.broadcastManager.sendBroadcast(completeIntent);
						}

						// The save runs straight after the broadcast on the same worker thread,
						// moving the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveRequested) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(lastPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// As in onStartCommand, a saving loader is not cancelled; only a loader that is pending or
		// running is marked.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so it gives the last status set by any instance, even one
	 * already destroyed; it returns UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Invalid input and IOException both fall through to the ERROR_SAVING report at the end; only
	 * a completed save returns early.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String filename) {
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field; while the status is SAVING, neither a cancel nor
			// onDestroy marks this saving loader as cancelled.
			this.loader = new Playlist.PlaylistLoader(newPlaylist);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				/*
				 * broadcast the status message
				 */

				broadcastPlaylistSaved(filename);

				// Skips the error report below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistIdentifier) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLastPlaylist(final Playlist newPlaylist) {
		lastPlaylist = newPlaylist;
	}

	/**
	 * commit() writes synchronously, so the new value is stored by the time setStatus returns and
	 * readStatus can see it.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS, newStatus);
	}

}
