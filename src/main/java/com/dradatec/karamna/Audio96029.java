/*
 * Runs a screen that shows one audio playlist in a RecyclerView and plays it through a bound
 * AudioService, keeping the on-screen controls in step with the service's state. Loading,
 * expanding and saving the playlist are handed to Audio96029_PlaylistManager through action
 * intents. The results come back as local broadcasts, and the list itself is passed both ways
 * through the manager's static current-playlist slot. onStart binds the audio and cache services
 * and registers three receivers, and onStop releases them, so the service and receiver fields can
 * be null whenever a callback runs. Shuffle and repeat modes are kept in shared preferences and
 * written to both the local playlist and the service's copy. Per-track context menu groups lead to
 * playback, cache, ringtone, share and track-info actions, with permission and info dialogs
 * chained on top.
 */
package com.dradatec.karamna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as its own button listener, playlist row click and context menu listener,
 * color listener and playback error listener; updatePlaylistView passes this instance to
 * PlaylistAdapter three times.
 */
public class Audio96029 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
	/**
	 * Created and given a fixed size in onCreate; every adapter lookup in this class goes through
	 * it, so it must be set before any broadcast or button handler runs.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also the source and target of the saved scroll position: saveScrollPosition reads the first
	 * fully visible row from it and restoreScrollPosition scrolls it back.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * A value < 0 means that we don't want to start playing automatically.
	 * Otherwise, it represents the position of the audio item in the playlist.
	 */
	private int autoPlayIndex = -1;

	/**
	 * The list shown on screen and handed to the service. It is replaced on load and expand
	 * broadcasts. When the service already holds the same playlist, onServiceConnected swaps in
	 * the service's own instance, so both then change the same object's index and state.
	 */
	private Playlist playlist;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/** True if playlist can be expanded (due to loaded Playlist). */
	private boolean playlistExpandable;
	/** True if the first track should be played once the playlist is ready. */
	private boolean autoPlayPending;

	/**
	 * Static, so all instances of this screen share one policy object; isAdAllowed asks it with
	 * the key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * only while it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Created with the default constructor, so it posts to the looper of the thread that builds
	 * the activity; the track-info listeners use it to move dialog changes onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Only the MEDIA_MOUNTED state counts, so storage that is mounted read-only or absent makes
	 * setAsSound refuse with a toast.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Asks the playlist manager to read the saved JSON file, passing ageLimit as the maximum age
	 * in milliseconds. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long ageLimit) {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio96029.PlaylistManager.action.LOAD",
				null, this, Audio96029_PlaylistManager.class);

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio96029_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list to be written is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradatec.karamna.Audio96029.PlaylistManager.action.SAVE",
				null, this, Audio96029_PlaylistManager.class);

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio96029_playlist.json");
		Audio96029_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Receives broadcasts from PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the broadcast action; LOADED and EXPANDED read the new list from the
		 * manager's static slot, NOT_LOADED falls back to expanding from resources, and ERROR only
		 * matters for a failed expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service with the old
				// local list: no service gives false; a service without a playlist gives true; a
				// service on the same playlist gives true; a service on a different playlist gives
				// false.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before playlist changes, because getRepeatMode and
				// getShuffleMode can fall back on the playlist's own fields, and the new list is
				// then forced onto the modes in effect now.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio96029_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// By this point playlist already refers to newPlaylist, so mergePlaylist
					// compares the service's list with the loaded one.
					mergePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list straight back so the current repeat and shuffle modes
					// are stored in the file.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A service that stays paused on this list gets the time display blinking
					// again once the view is rebuilt.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays; that
				// answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as the LOADED branch, except that savePlaylist is not called,
				// because expandPlaylist asks the manager to save after expanding.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio96029_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh indicator stops even when the slot held no list, so a failed
				// expansion does not leave it spinning.
				stopRefreshIndicator();
			} else if ("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING gets handled; valueOf throws if the extra names a constant
				// PlaylistStatus does not have.
				String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Hands newPlaylist to the service while keeping its playback position on the same track.
		 * If the service has a list that is neither equal to nor the same playlist as the new one,
		 * the method returns and the service keeps its own list. Otherwise the new list takes the
		 * service's current index (re-found by item, then by uri, if it moved) and its playback
		 * state, and becomes the service's playlist with start position 0.
		 */
		private void mergePlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null) {
					// Set currentIndex to transition smoothly from the previous
					// playlist to the new one.
					Playlist.clearCache();

					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						// The Service is already playing the new list,
						// so just get the correct current index.
						int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();

						// The stored index is unusable when it is -1 or does not point, in the new
						// list, at the item the service is playing. The lookup then goes by the playing item
						// itself.
						if (servicePlaylistTrackIndex == -1
								|| !newPlaylist.isValidIndex(servicePlaylistTrackIndex) || !AudioItem.isSameTrack(
										newPlaylist.getItem(servicePlaylistTrackIndex),
										audioService.getCurrentItem())) {
							// Can't get the track index from servicePlaylist,
							// so use the actual AudioItem that is playing,
							// and try to find it on the new playlist.
							AudioItem currentServiceTrack = audioService.getCurrentItem();

							if (currentServiceTrack != null) {
								servicePlaylistTrackIndex = newPlaylist.indexOf(currentServiceTrack);

								if (servicePlaylistTrackIndex == -1) {
									servicePlaylistTrackIndex = newPlaylist.indexOf(currentServiceTrack.uri);
								}
							} else {
								servicePlaylistTrackIndex = -1;
							}
						}

						if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
							newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
						}
					}

					// Copies playing, paused or stopped onto the new list so that rows drawn from
					// it show what the service is doing.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Listens for the result of SetRingtoneService; success needs no action, and an error shows
	 * the service's message as a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio96029.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
	 * screen's playlist; broadcasts about any other list are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateStr = intent.getStringExtra(
						"com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(playbackStateStr);

				switch (playbackState) {
				// Preparing: shows the title the service reports, switches to the pause button,
				// stops blinking and resets the position to 0:00 before the track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeCurrent("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				// Stopped: the title is blanked, unless it is already the no_track placeholder, so
				// that the placeholder survives a stop.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				default:
					break;
				}

				// Every state change redraws the rows, because the adapter shows per-track
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is used both as seek bar progress and as the value
				// TimeFormatter formats, so both are in the same unit the service uses for
				// getDuration.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder. A non-empty text is still blanked
				// while the service is stopped and a real title is showing, which matches the
				// Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// An error occurred, so display error message.
				String errorMessage = intent.getStringExtra(
						"com.dradatec.karamna.extra.ERROR_MESSAGE");

				// A playback error replaces the track title, and statusText with it, until the
				// next title change.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Connection to AudioService that lines up the service's playlist with this screen's list once
	 * the binding is ready, then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder) arg1;

			// The service comes from the binder's reference, and get() can give null, which is why
			// every use below checks audioService first.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Worked out before the service's playlist is changed. Auto-play is allowed while
				// the service is preparing or stopped, or when it is paused on a different
				// playlist, so a paused session on this same list is never restarted.
				boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

				// The service has nothing loaded, so it takes this list with auto-play off. The
				// same playlist means this screen adopts the service's instance and points the
				// adapter at it. A different non-empty list is left playing untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The explicit index is consumed whether or not it was allowed to play, so a later
				// reconnect cannot start it again; failing that, a pending request plays the first
				// track.
				if (autoPlayIndex >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, bound in onStart and unbound in onStop; audioCacheService
	 * is null outside that window and cache actions then fall back to starting the service with an
	 * intent.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder) arg1;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at its working file, then merges this screen's own
			// cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio96029_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheInfo = null;
		}
	};

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Passed to ResourceHelper.getTitle to build the share text used when no track description is
	 * available.
	 */
	int defaultTitleRes = -1;
	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	private static final String audioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expand the Playlist from Web. Runs asynchronously. When the Playlist is
	 * expanded, Audio96029_PlaylistManager will broadcast a message.
	 */
	private void expandPlaylist() {
		// Built with the application context, so the manager's work is not tied to this activity
		// instance.
		Intent intent = new Intent("com.dradatec.karamna.Audio96029.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio96029_PlaylistManager.class);
		// Builds a playlist shell that has only the id, modes and owner class, and places it in
		// the manager's slot; the manager then fills it from the four resource arrays named in the
		// extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio96029/playlist_45";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist p = expander.build();

		Audio96029_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio96029_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio96029_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio96029_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio96029_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio96029_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
		// call savePlaylist itself.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Before the menu is created it
	 * only sets refreshIndicatorActive, and onCreateOptionsMenu calls this method again; the flag
	 * drops back to false once the view has been expanded.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshIndicatorActive = false;
		} else {
			// The menu item is not ready yet; start once it is created.
			refreshIndicatorActive = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a menu created later does not start a
	 * stale indicator.
	 */
	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshIndicatorActive = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll row. With a service bound, it plays any explicit auto-play index, or the first track
	 * when autoPlayPending is set, and consumes that request.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio96029);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			Playlist servicePlaylist;

			// An explicit autoplay index is used only while the service is preparing or stopped, or
			// paused on a list that does not match this one. The index is consumed in every case.
			if (autoPlayIndex >= 0) {
				servicePlaylist = audioService.getPlaylist();

				// Despite its name, newPlaylist is true when this list is the same playlist the
				// service holds, so "paused and !newPlaylist" means paused on some other list.
				boolean newPlaylist = playlist.isSamePlaylist(servicePlaylist);
				int trackIndex = autoPlayIndex;

				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !newPlaylist)) {
					playTrack(trackIndex);
				}

				autoPlayIndex = -1;
			} else {
				// With no explicit index and nothing pending there is nothing to play, so the
				// method ends here.
				if (!autoPlayPending) {
					return;
				}

				servicePlaylist = audioService.getPlaylist();

				boolean newPlaylist = playlist.isSamePlaylist(servicePlaylist);

				// Unlike the explicit-index path, a stopped service does not trigger playing the
				// first track here.
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !newPlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * File name for the shuffle and repeat preferences; getPlayerPreferences opens it, while the
	 * scroll position goes to the activity's own getPreferences file.
	 */
	private static final String prefName = "com.dradatec.karamna.AudioActivity";

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: the stored preference, then the local playlist, then the service, then OFF.
	 * Because loadRepeatPref gives OFF when the key is missing, the fallbacks are reached only if
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, ending in SEQUENTIAL; a missing key already gives
	 * SEQUENTIAL from loadShufflePref.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The item whose info is being fetched; saved to the bundle under "GettingTrackInfo", so a
	 * rotation during the fetch restores it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by each completion path.
	 */
	TrackInfoTask infoLoadTask;

	/**
	 * True while the track info dialog is meant to be on screen; its OK and cancel handlers reset
	 * it, and it survives rotation through the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch came back null; isNotLastBadHtml uses it to
	 * skip fetching that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2 and searched in onPrepareDialog and
	 * onSaveInstanceState; it is null until that dialog has been created once.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved on rotation, restored by a post in
	 * onPrepareDialog and reset to 0 for each new fetch.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled before showDialog(2) and read in onPrepareDialog; each is
	 * also saved and restored through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private PlaylistLoader pendingCacheInfo;

	/**
	 * A missing key gives SEQUENTIAL; a stored string that names no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		return shuffleMode;
	}

	/**
	 * A missing key gives OFF; a stored string that names no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		return repeatMode;
	}

	/**
	 * Sets the mode on the local list and on the service's list, shuffling each only when the mode
	 * is SHUFFLE. SEQUENTIAL only changes the flag. The choice is then stored and the indicator
	 * redrawn. The menu items pass a null message and stay silent, while the indicator button
	 * passes a toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Shuffle the service's copy unless it is the list shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tells the service first and then the local list, redraws the indicator and stores the mode.
	 * Unlike shuffle, nothing on the list is reordered.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Keeps one Toast and only replaces its text, so quickly repeated taps update a single toast
	 * instead of queueing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A row that was never saved gives 0, so the list starts at the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences shared = getPreferences(MODE_PRIVATE);

		if (shared != null) {
			int listIndex = shared.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * an empty list, and that is stored as 0. The playback state and current index are stored next
	 * to it when a playlist exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences shared = getPreferences(MODE_PRIVATE);

			if (shared != null) {
				SharedPreferences.Editor editor = shared.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Adjust contents of ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is either forced into the action bar or removed. The refresh item is kept
		// only when the list can be expanded, and a refresh requested before the menu existed is
		// started here.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshIndicatorActive) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the submenu entries that match the current
		// modes. Example: ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single,
		// and any other mode leaves repeat_mode_off checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		// The scroll row is saved first so that the rebuilt list, which calls
		// restoreScrollPosition, comes back to the same place.
		case R.id.refresh:
			handled = true;
			saveScrollPosition();
			expandPlaylist();
			audioEventName();
			getString(R.string.Audio96029_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio96029");
			Analytics.logEvent("Audio", "Refresh", null);
			break;
		// The repeat items count as handled only when a playlist exists; otherwise they pass on to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		// Share text precedence: the service's now-playing text (skipped if empty or the
		// placeholder), plus the current item's URL when isUrlVisible; else the local current item
		// through describeTrack; else listening_to with the screen title.
		case R.id.share:
			handled = true;

			String trackDescription = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (!(trackTitle == null || trackTitle.length() == 0
						|| trackTitle.equals(getString(R.string.no_track)))) {
					trackDescription = getString(R.string.listening_to, trackTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();

				// Items that report isUrlVisible also get their URL appended.
				if (item2 != null && item2.isUrlVisible()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentTrack = playlist.getCurrentItem();

				trackDescription = describeTrack(currentTrack);
			}

			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, ResourceHelper
						.getTitle(this, defaultTitleRes));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
			startActivity(intent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Stopping goes through an intent to the service class rather than a direct call, matching
		// the other transport commands.
		case R.id.stop:
			handled = true;

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}

			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, date)" and leaves out empty parts. For example, title "Intro"
	 * with only album "Live" gives "Intro (Live)". An item without a title contributes just its
	 * URL. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// Description format example:
				// Track #1 (Composer, Album, Date)

				String composer = item.artist;
				String album = item.album;
				String date = item.date;
				boolean haveComposer = composer != null && composer.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;

				trackTitle = item.title;

				if (haveComposer || haveAlbum || haveDate) {
					trackTitle += " (";

					if (haveComposer) {
						trackTitle += composer;

						if (haveAlbum) {
							trackTitle += ", " + album;
						}

						if (haveDate) {
							trackTitle += ", " + date;
						}
					} else {
						if (haveAlbum) {
							trackTitle += album;

							if (haveDate) {
								trackTitle += ", " + date;
							}
						} else if (haveDate) {
							trackTitle += date;
						}
					}

					trackTitle += ")";
				}

				if (item.isUrlVisible()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			} else {
				trackTitle = "";

				// An item without a title is described by its URL alone, and an item with neither
				// gives an empty string, which callers replace with the screen-title fallback.
				if (item.uri != null && item.uri.length() > 0) {
					trackTitle += item.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Save state when Activity gets stopped.
	 */
	@Override
	public void onPause() {
		// Saved on every pause, so the row survives both rotation and leaving the screen.
		super.onPause();

		// Remember the line that is shown topmost on
		// the screen.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Cancels the info fetch and clears the service reference, so later callbacks on this
		// instance find no fetch in progress and no service.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio96029_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Exactly one of the two buttons is shown: pause only when playing is true and the service
	 * holds this list, play in every other case. The views are looked up lazily because onStop and
	 * playTrack can leave the fields unset.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check only matters on
	 * newer versions.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which blocks the ringtone menu entry and ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs a bound cache service to turn the name into a path; with no service, or a null or
	 * empty name, the file counts as absent.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null url gives false, just as a url equal to lastBadHtml does.
	 */
	private boolean isNotLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * SEQUENTIAL resets the icon and uses the accent color; SHUFFLE keeps the current icon and
	 * uses the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent color; ONE_TRACK swaps to the repeat-one icon
	 * and ALL_TRACKS to the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			int color;

			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this,
						R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(accentColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIcon.setColorFilter(color,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Save essential state to Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshIndicatorActive);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors, which onCreate calls.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Stored from applyThemeColor and painted onto the music controls when a base color other than
	 * -1 is supplied.
	 */
	private int backgroundColor;

	/**
	 * Moves the seek bar along once a second. The runnable reposts itself only while the service
	 * reports playing, so a pause or stop ends the loop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					// An unknown position (-1) shows 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Blink the time_current TextView when the player is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the elapsed-time view between visible and invisible; blinkOn holds
			// which of the two comes next.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(android.view.View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(android.view.View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The time view is forced visible after stopping, so a stop in the middle of a blink never
	 * leaves it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the elapsed
	 * time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeCurrent("0:00");
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index. Next and
	 * previous go to the service when it holds this list; otherwise they only move the local index
	 * and redraw. The indicators cycle the modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int i = v.getId();

			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent service = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					int currentIndex = playlist == null ? 0
							: playlist.getCurrentIndex();

					service.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentIndex);
					service.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(service);
					startPlaybackEvent();
				}
			} else if (i == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(service);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(service);
				}
			} else if (i == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(service);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(service);
				}
			} else if (i == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		// A negative index, for example from a click on no row, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		startPlaybackEvent();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean success = true;
		int index = menuItem.getItemId();

		if (index == -1) {
			success = super.onContextItemSelected(menuItem);
		} else {
			int groupId = menuItem.getGroupId();
			Intent cacheIntent;
			Intent service;

			switch (groupId) {
			// Group 17 stops the service, but only when this list is the service's and the index
			// is its current track.
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					service = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(service);
				}

				break;
			// Group 13 cancels the cache download for the item's uri, only while the cache service
			// is bound.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			// Group 19 deletes the cached file. Without a bound cache service, a DELETE intent
			// starts the service to do it.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						if (audioCacheService == null) {
							cacheIntent = new Intent(
									"com.dradatec.karamna.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
									item.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCachedFile(item.uri);
						}
					}
				}

				break;
			// Group 11 downloads the item and then plays it. A PLAY intent carrying the index,
			// playlist id, manager prefix and title, with a nested PendingIntent that reloads the
			// playlist file, is wrapped as the download's success action. Live streams and items
			// that cannot be downloaded are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						PendingIntent onDownloadSuccess = null;
						int nextCode = RequestCodes.next();
						Playlist playlistObj = playlist;
						String audioTitle = item.title;
						Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
								this, AudioService.class);

						playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

						if (playlistObj != null) {
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
									playlistObj.id);
						}

						playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
								Audio96029_PlaylistManager.getActionPrefix());

						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.dradatec.karamna.extra.TITLE", audioTitle);
						}

						// This is used by AudioService to reload the Playlist.

						Intent intent = Audio96029_PlaylistManager
								.createLoadIntent(this, "Audio96029_playlist.json");

						PendingIntent onLoadSuccess = null;

						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the load intent and the play intent remain separate PendingIntents.
						onLoadSuccess = PendingIntent.getService(this,
								RequestCodes.next(), intent, 0);
						playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
								onLoadSuccess);
						onDownloadSuccess = PendingIntent.getService(this, nextCode, playIntent, 0);

						if (onDownloadSuccess != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false,
										true, onDownloadSuccess);
							} else {
								// Service is not running, so start it now
								// and use autoplay=true.

								cacheIntent = new Intent(
										"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
										onDownloadSuccess);
								startService(cacheIntent);
							}

							startPlaybackEvent();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			// Group 16 pauses, under the same conditions as the stop in group 17.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					service = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(service);
				}

				break;
			case 14:
			case 15:
				playTrack(index);
				startPlaybackEvent();
				break;
			// Group 18 rewinds the item to 0. It seeks the service when the item is the current
			// track and resets the stored progress through the cache service; the rows are redrawn
			// only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Group 6 records the item and opens progress dialog 3; the fetch itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						pendingTrackItem = item;
						showDialog(3);
					}
				}

				break;
			// Sound actions need write-settings access first; without it the settings dialog runs,
			// and onActivityResult continues the request.
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			// Group 12 downloads the item without playing it afterwards.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							cacheIntent = new Intent(
									"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(item.uri, false);
						}
					}
				}

				break;
			// Group 4 shares the item's description, or the screen-title fallback; a missing item
			// or playlist gives an error toast instead.
			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String trackDescription = describeTrack(item);

							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										ResourceHelper.getTitle(
										this, defaultTitleRes));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				success = super.onContextItemSelected(menuItem);
				break;
			}
		}

		return success;
	}

	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and playlist index kept across the permission
	 * dialogs and system screens; -1 means nothing is pending, and each outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Also requires WRITE_EXTERNAL_STORAGE. The type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. When the permission is already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void handleRingtoneRequest(int type, final int playlistIndex) {
		pendingPermissionType = type;
		pendingPermissionItem = playlistIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is
				// requested again once the user confirms.

				DialogInterface.OnClickListener onClick =
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored type as the request code, since the dialog's
							// listener only runs after this method has returned.
							ActivityCompat.requestPermissions(Audio96029.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				String message = getString(
						R.string.file_save_permission_request);

				showConfirmDialog(message, onClick, onCancel);
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case 1:
				setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult picks up from there.
	 */
	private void requestSettingsPermission(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingPermissionItem = itemIndex;

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:com.dradatec.karamna"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		String message = getString(
				R.string.write_settings_permission_request);

		showConfirmDialog(message, onClick, onCancel);
	}

	@Override
	public void
			onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Request code 50 comes back from the write-settings screen. If access is now granted, the
		// pending request continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					handleRingtoneRequest(pendingPermissionType,
							pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * OK and cancel share one click listener, which tells them apart by the button id; back or
	 * outside-touch dismissal goes to onCancel.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						onClick)
				.setNegativeButton(android.R.string.cancel,
						onClick)
				.setOnCancelListener(onCancel).create();

		dialog.show();
	}

	/**
	 * Codes 1–3 match the sound types from handleRingtoneRequest. An empty result array, as when
	 * the request is interrupted, sets nothing. The pending values are cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void
			onRequestPermissionsResult(
					int requestCode, String permissions[],
					int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private CacheSyncTask cacheTask;

	/** Returns the display name of a RingtoneManager sound type. */
	private String getSoundTypeName(int type) {
		int nameRes;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				// Any type other than ringtone, notification or alarm throws instead of returning
				// a name.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}

		return getString(nameRes);
	}

	/** Set the type of sound to create from the selected AudioItem. */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						String folder = playlist.folder;
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra(
								"com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER",
								folder);
						intent.putExtra(
								"com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Previous rotation of device. */
	private int displayRotation = -1;

	/**
	 * Load the content view for this Activity.
	 */
	@Override
	protected final void initContentView() {
		// Inflates the layout that holds the recycler, controls stub and ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// localBroadcastManager must be set here, before onStart registers receivers with it.
		super.onCreate(savedInstanceState);
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio96029_activity_title);

		// The controls are inflated from a stub; with NO_ID as inflated id the inflated view keeps
		// the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();

			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;

		// A restored fetch counts as track info still pending, even when the dialog itself was not
		// showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshIndicatorActive = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		// The auto-play extra is read only on a fresh start, so a rotation does not replay the
		// track.
		if (savedInstanceState == null && intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;


		// While the manager is already loading or expanding, no new request is sent; the pending
		// broadcast delivers the list. The expandable flag is worked out only on a fresh start
		// because a restore already brought it back.
		if (Audio96029_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio96029_track_types,
						R.array.Audio96029_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio96029_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio96029_track_types,
					R.array.Audio96029_track_files);

			// Expandable lists come from the saved file. A one-day age limit is used unless track
			// info is showing or pending, in which case 0 is passed instead.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load playlist from file, or expand it if the file does not exist or is not valid.
				// 24 hours: 1000 * 60 * 60 * 24
				long ageLimit = (!showingTrackInfo && !trackInfoPending)
						? 86400000L : 0L; // millisecs.

				loadPlaylist(ageLimit);
			} else {
				// A list that cannot be expanded is built synchronously from the resource arrays,
				// with no manager round trip, and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.id = "Audio96029/playlist_45";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio96029_track_files,
						R.array.Audio96029_track_titles,
						R.array.Audio96029_track_descriptions,
						R.array.Audio96029_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.showBanner(this, contentAdLayout);

		WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display screenDisplay = wm.getDefaultDisplay();

		if (screenDisplay != null) {
			displayRotation = screenDisplay.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Shows or hides one heading/line/text group of the track info dialog.
	 * Returns true if the text view was found and shown.
	 */
	private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);

		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}

			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}

			if (line != null) {
				line.setVisibility(View.GONE);
			}

			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);

				// The saved scroll offset is only applied when a description is shown, and it is
				// posted so it runs after the dialog has been laid out.
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNotLastBadHtml(item.uri)) {
						pendingTrackItem = item;

						HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 status) {
								// A null status marks this uri as bad, so the next request for the
								// same stream skips the fetch and shows empty metadata.
								if (status == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, status);
							}
						});

						infoLoadTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}

				pendingTrackItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album,
							final String artist, final String year) {
						infoLoadTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);

					infoLoadTask = assetTask;

					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoLoadTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									setTrackInfo(item, TrackMetadata2.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}

						return;
					}
				}

				RemoteInfoTask urlTask = new RemoteInfoTask(listener);

				infoLoadTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, the progress dialog is only closed and the failure logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}

			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/** Fills the track info fields from the item and its Shoutcast status. */
	private void setTrackInfo(AudioItem item, TrackMetadata2 status) {
		String shoutcastInfo;

		// Compared by identity with the empty sentinel, so only a real fetched status produces the
		// listener and bitrate lines.
		if (status != null && status != TrackMetadata2.empty()) {
			String separator = System.getProperty("line.separator");

			// Example: title "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + separator + separator + status.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(status.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(status.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler so it runs on the
	 * handler's thread whatever thread the listener was called on.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 status) {
		infoLoadTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info",
							isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected final void applyThemeColor(int baseColor, int themeColor) {
		// A base color of -1 leaves the controls' background alone; the theme color is applied in
		// either case.
		if (baseColor != -1) {
			backgroundColor = baseColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsView != null) {
				controlsView.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * With -1 the primary color is the toolbar theme's primary text color, kept unchanged if no
	 * theme is set. The accent starts equal to the primary and becomes the theme's secondary text
	 * color when a theme exists. The transport icons and time texts get the primary color, and the
	 * two mode indicators get the accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes =
					ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

			if (themeRes != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, themeRes));
			}
		} else {
			primaryColor = color;
		}

		accentColor = primaryColor;

		int themeRes = ThemeUtils.getThemeAttrResId(this,
				R.attr.toolbar_theme);

		if (themeRes != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, themeRes), primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/** Refresh view based on current state of audioService. */
	private void refreshPlaybackUi() {
		// Looked up again every time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service on another list, the controls are reset to the
			// no_track placeholder, and the rows are redrawn so none show as playing.
			if (audioService == null
					|| !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is only taken from the service when none is set yet or it is the
					// placeholder, so an error message or a blanked title is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition =
							audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(
								TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service holds this list;
						// the elapsed-time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setTimeCurrent(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Assigned in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; every handler checks it for null because
	 * broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;

	// controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	/**
	 * The last title passed to setTrackTitle. It is compared with the no_track string to tell the
	 * placeholder from a real title, and saved across rotation.
	 */
	private String statusText;

	private static boolean autoPlayState = true;

	private boolean blinkOn;
	/**
	 * These flags decide which context menu entries exist and whether their actions run; sharing
	 * starts disabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	/**
	 * Receivers are registered with it, so only broadcasts sent inside this process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Null until onCreateOptionsMenu runs, or when the refresh action is not needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while the refresh indicator should be running but no menu item exists yet.
	 */
	private boolean refreshIndicatorActive;
	/**
	 * Whether the menu keeps its refresh action; it follows whether the list can be expanded, and
	 * is saved across rotation.
	 */
	private boolean needRefreshAction;

	/**
	 * statusText is recorded even when the view cannot be found, so the saved state and later
	 * placeholder checks still see the title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTimeTotal(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Play the specified track. If the service is not bound yet, bind to it
	 * after starting it; otherwise refresh the playback UI right away.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that index, nothing is
		// sent to the service.
		AudioItem item = adapter == null ? null : adapter.getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// Binds with the same PLAY intent when not yet bound; onServiceConnected then
			// refreshes the UI, otherwise it is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected final boolean isAdAllowed() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	/**
	 * Logs a "Play" event in the "Audio" category labelled with this screen.
	 */
	private void startPlaybackEvent() {
		audioEventName();
		getString(R.string.Audio96029_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio96029");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio96029_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheServiceBound) {
			// The return value of bindService becomes the bound flag, so a failed bind leaves it
			// false and onStop will not unbind.
			cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bindRequested stops a second bind while the first connection has not arrived yet.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.broadcast.STATE_CHANGED");

			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio96029.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Update playback UI.
		refreshPlaybackUi();
	}

	/**
	 * True from a bind request until onStop, which unbinds when either this or serviceBound is
	 * set.
	 */
	private boolean bindRequested;

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist before unbinding from the service.
		if (playlistExpandable) {
			if (!Audio96029_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink starts again when the service reconnects while paused.
		stopBlink();

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Unbind from AudioService
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Background pass that matches each cache entry's state with the playlist and the service's
	 * playback. activity must be assigned before execute, since doInBackground dereferences it at
	 * once.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object> {
		Audio96029 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean autoKeep = CachePreferences.isCacheEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service plays another list, the current track is AudioItem.empty();
					// isCurrentTrack is only used together with isCurrentPlaylist.
					AudioItem currentTrack = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = activity.playlist.size();

					// Checking isCancelled at each item lets onStop's cancel end the pass early.
					for (int i = 0; i < nItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.pinned) {
									// Verify the file still exists.
									if (!(autoKeep && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoKeep && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoCache
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(
												item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist
											|| !isCurrentTrack) {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state = null;

								// Playing maps to STREAMING or PLAYING depending on isStreaming,
								// paused maps to PAUSED, and any other state leaves the entry as
								// it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}

								if (state != null) {
									activity.audioCacheService.setState(uri, state);
									changed = true;
								}
							}
						}
					}
				} else {
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);

								if (cacheItem.pinned) {
									// Verify the file still exists.
									if (autoKeep && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setDownloaded(uri,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (autoKeep && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri,
												true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
