/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from the static
 * currentPlaylist plus four string-array resources. A save writes currentPlaylist back to a file.
 * Each step's progress goes into the volatile status field and into a private SharedPreferences
 * key, which readStatus and the is... helpers poll; cancellation arrives through onStartCommand,
 * which sets the cancelled flag and marks the active loader or expander cancelled before the
 * queued work checks them.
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

public class Audio74384_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, so every broadcast helper may only run after onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

	private static final String actionPrefix = "com.dradatec.karamna.Audio74384.PlaylistManager.";

	static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	static final String PREF_STATUS = "STATUS";

	static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the staleness check; createLoadIntent passes 0, and a missing
	 * extra defaults to one day in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by onStartCommand; the load and expand branches check it to abandon
	 * their work.
	 */
	private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Created on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio74384_PlaylistManager() {
		super("Audio74384_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFileBasename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio74384_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileBasename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh, otherwise null with
	 * the reason left in status. Example: with maxAgeMillis 86,400,000 and a file modified two
	 * days earlier, age is 172,800,000, which exceeds the limit, so status becomes STALE and null
	 * is returned; a negative age, from a modification time after now, also counts as stale.
	 */
	private Playlist loadPlaylist(final String playlistFileBasename,
			final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileBasename);
                // If the loader was cancelled, this returns null and the status stays LOADING; if
                // it failed, the status is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now
                            - playlistLoader.lastModifiedMillis;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader
                                .getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Reads the persisted status, so it works without the service instance; with no stored key it
	 * returns UNKNOWN, and a stored string that names no constant would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.dradatec.karamna.Audio74384.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return (status);
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio74384_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * fail stays true unless save returns normally, so a null playlist, a null or empty basename,
     * or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String playlistFileBasename) {
        boolean fail = true;

        if (playlist != null && playlistFileBasename != null
                && !"".equals(playlistFileBasename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with one wrapping the playlist; cancellation skips it
            // because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,
                            playlistFileBasename);
                    setStatus(PlaylistStatus.SAVED);
                    fail = false;
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (fail) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileBasename, (String) null);
        } else {
            broadcastPlaylistSaved(playlistFileBasename);
        }
    }

	/**
	 * Keeps the in-memory field and the persisted copy in step; the field is what broadcastError
	 * and onStartCommand consult.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

    private void broadcastPlaylistSaved(final String playlistFileBasename) {
        // create the Intent to broadcast to the app
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileBasename);
        // send local broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.dradatec.karamna.Audio74384.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; the title
     * argument is sent under EXTRA_PLAYLIST_ID, and callers pass the playlist id.
     */
    private void broadcastError(final String playlistFileBasename,
			final String playlistTitle) {
		// create the Intent to broadcast to the app
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileBasename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileBasename);
		}
		if (playlistTitle != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
		}
		// send local broadcast
		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Get the LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while saving, so a save in progress runs to completion.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final Playlist playlist;
				final String playlistFileBasename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
				if (playlistFileBasename == null || "".equals(playlistFileBasename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileBasename, (String) null);
					return;
				} else {
					playlist = loadPlaylist(playlistFileBasename,
							maxAgeMillis);

					// Cancellation overrides whatever status loadPlaylist left; the expander check
					// also catches an expander left cancelled by an earlier expand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileBasename, (String) null);
						return;
					}
				}

				// Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING; receivers read
				// it from EXTRA_STATUS.
				if (playlist == null) {
					// Loading did not succeed
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFileBasename);

					localBroadcastManager.sendBroadcast(i);
				} else {
					// success

					// create the Intent to broadcast to the app
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME,
							playlistFileBasename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// send local broadcast
					localBroadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist expandedPlaylist;
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the source
				// mid-expansion.
				final Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist != null) {
                    final String tempPlaylistTitle = tempPlaylist.id;
                    String[] locations, titles, desc, trackTypes;
					// Each resource id defaults to 0, which names no resource, so getStringArray
					// would throw Resources.NotFoundException if an id is missing.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, tempPlaylistTitle);
                        return;
					} else {
						Resources res = tempPlaylist != null ? getResources()
								: null;
						if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);

                            if (playlistExpander != null) {
                                locations = res.getStringArray(filesResId);
                                titles = res.getStringArray(titleResId);
                                desc = res.getStringArray(descResId);
                                trackTypes = res.getStringArray(typesResId);
                                playlistExpander.author = tempPlaylist.author;
                                playlistExpander.description = tempPlaylist.description;
                                playlistExpander.description = tempPlaylist.description;
								playlistExpander.imageUrl = tempPlaylist.imageUrl;
								// The four arrays are passed in order: file locations, titles,
								// descriptions and track types.
								expandedPlaylist = playlistExpander.expand(locations, titles, desc, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
                            expandedPlaylist = null;
                        }
					}

					// A cancel during expansion takes precedence over any result, so an expanded
					// playlist is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, tempPlaylistTitle);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// create the Intent to broadcast to the app
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
							// send local broadcast
							localBroadcastManager.sendBroadcast(broadcast);

							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // create the Intent to broadcast to the app
                            broadcastError((String) null, tempPlaylistTitle);
                        }
                    }
                } else {
                    // Expansion needs a playlist loaded first; without one there is no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // create the Intent to broadcast to the app
                    broadcastError((String) null, (String) null);
                }
			} else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist the status ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread for every start request, so a cancel takes
			// effect at once instead of waiting behind queued intents.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Same SAVING guard as onDestroy, leaving an in-progress save untouched.
				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, so onDestroy runs and repeats the cancellation for anything
				// still pending or running.
				stopSelf();
			}
		}

		// The superclass still queues the intent, so a cancel also reaches onHandleIntent, whose
		// cancel branch does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}
}
