/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors the playback service's state in a seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators. Loading, saving and expanding the playlist is handed to a
 * playlist manager service through start intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the new list and passes it to the playback service.
 * Playback state, position and now-playing text arrive through AudioServiceReceiver. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the service fields may be
 * null at other times. Per-track context menu actions start sound setting, sharing, track info
 * lookups and cache operations; permission requests carry their progress in the pending request
 * code and track index fields.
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
import android.graphics.PorterDuff;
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
 * The activity is its own click listener, playlist row listener, context menu builder and theme
 * color receiver, so the adapter and buttons are all wired back to methods of this one object.
 */
public class Audio133939 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
	ActivityCallbacks.PlaybackErrorListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one ad policy; isAdAllowed asks it with the
	 * fixed key "none".
	 */
	private static AndromoActivity.AdPolicy sAdPolicy = new AndromoActivity.AdPolicy();
	/**
	 * Only written when applyThemeColor receives a background color other than -1, so it keeps its
	 * last real color across later calls that pass -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text given to setTrackTitle, even when no title view was found. Other methods compare
	 * it with the no_track string to decide whether the shown title may be overwritten, and it is
	 * saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; null until the
	 * first connection, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the return value of bindService, so it is true while a cache binding is pending as
	 * well as after it connects; onStop relies on that to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background sweep never outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Track info dialog contents. fillTrackInfo and the tag listener fill them, onPrepareDialog
	 * reads them, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While non-null, onSaveInstanceState stores it so onCreate
	 * knows a lookup was in progress; showTrackInfo clears it when the result is ready.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back null or empty. It is written from a
	 * task listener, hence volatile, and isNewHtml uses it to skip refetching that stream.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expansion through the playlist manager rather than direct
	 * building; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	// Indicate that a file should be played when playlist load is done.
	private boolean startPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh item was removed because
	 * needRefresh is false.
	 */
	private MenuItem refreshItem;
	// Start the refresh animation as soon as the refresh menu item is available.
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh menu item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is up; both its OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	// The seek bar.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	// Play button.
	private ImageButton playButton;
	// Pause button.
	private ImageButton pauseButton;
	/**
	 * -1 is passed to ResourceHelper.getTitle when share text has to fall back to a default title.
	 */
	int fallbackTitleId = -1;
	// The permission request we are working on.
	private int pendingRequestCode = -1;
	// The playlist index of the track we are awaiting permission to set as a sound.
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and active mode indicators; applyControlsTextColor replaces this
	 * starting value during onCreate.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators, recomputed together with activeColor.
	 */
	private int inactiveColor = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bind call that has been made but may not have connected yet. It stops onStart and
	 * playTrack from binding twice, and lets onStop unbind even before the connection arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateTrackContextMenu adds and which
	 * selections onContextItemSelected acts on; shareActionEnabled instead controls the toolbar
	 * share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Alternates on each blink tick so the current time label flips between visible and invisible.
	 */
	private boolean blinkVisible = false;
	// Handler for asynchronous actions.
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	// The index of the track to play as soon as possible.
	private int autoPlayTrack = -1;
	/*
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// A paused service on this same list makes the time label blink, matching what the
			// Paused broadcast does.
			if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Blink the time display.
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// Worked out before the service's playlist is touched, so it describes the service
				// as found: stopped, or paused on some other list. Example: the service is already
				// playing this list, so this is false and an auto-play index from the intent is
				// dropped instead of interrupting that playback.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(service_playlist));
				if (service_playlist != null && service_playlist.size() != 0) {
					// The service holds this playlist, maybe reshuffled or advanced, so its copy
					// is adopted and the adapter is pointed at it to show the service's order and
					// current track.
					if (playlist.isSamePlaylist(service_playlist)) {
						// This is our playlist, but in possibly a different order. Load it.
						playlist = service_playlist;
						// Zero start position and no auto-play keep the service from resuming on
						// its own; only the explicit playTrack calls below start sound.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}
				else {
					// The service playlist is null (or has no items) so we'll replace it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// The auto-play index is cleared even when playing is not allowed, so
				// refreshPlaylistView will not try it again later.
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayPending = false;
				}
				else if (startPlayPending) {
					playTrack(0);
					startPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Bound in onStart and unbound in onStop. Until it connects, cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the cache service is pointed at the shared "audio_cache.dat" file,
			// then handed this screen's own cache file name through mergeAndDeleteFile.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio133939_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	// Blinks the current time display while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/*
	 * Updates seek bar every second.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posts itself to be executed in 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The ringtone flow needs this, because SetRingtoneService is only started while external
	 * storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view. Before the options menu exists there is no item, so
	 * the request is stored in refreshSpinning and onCreateOptionsMenu repeats the call once the
	 * item is found.
	 */
	void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			// The menu item is not ready yet, start the animation once it is.
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears refreshSpinning, so a pending start is dropped as well, even when there is no
	 * menu item to collapse.
	 */
	void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. With a service on this
	 * playlist it loads duration, position, times and title from the service and wires seeking.
	 * Otherwise it shows a neutral stopped state. If the layout has no seek bar, nothing changes
	 * at all.
	 */
	void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(com.dradatec.karamna.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, in the same units as
					// getCurrentPosition and seekTo, so progress values can be passed straight to
					// the service.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status text
					// exists, or the status is the no_track message. playTrack nulls titleView to
					// force this, while a shown error text survives other refreshes.
					if (titleView == null || statusText == null || statusText.equals(getString(com.dradatec.karamna.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String current_time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						current_time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						current_time = "0:00";
					}
					setCurrentTimeText(current_time);
					int total = audioService.getDuration();
					String total_time;
					if (total != -1) {
						total_time = TimeFormatter.format(total);
					} else {
						total_time = "0:00";
					}
					setTotalTimeText(total_time);

					// Starts the once-a-second progressUpdater chain; it ends by itself once
					// isPlaying turns false.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. Only drags by the user seek,
				// and only while the service still holds this playlist; the label updates either
				// way so the thumb and text agree.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServiceOnThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The return skips the offline branch below, which is meant only for a missing
				// service or one playing another list.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Music service is offline or playing some other playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			// Enable the Play button.
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			// Update the title.
			setTrackTitle(getString(com.dradatec.karamna.R.string.no_track));
			stopBlinking();
			// Need to refresh recycler view because services may have a new playlist with no current track.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist object goes to the manager through the static setCurrentPlaylist, not through
	 * the intent, which carries only the file name. The static must be set before startService for
	 * the manager to see this list.
	 */
	void savePlaylist() {
		Intent intent = new Intent("com.dradatec.karamna.Audio133939.PlaylistManager.action.SAVE", null, this,
			Audio133939_PlaylistManager.class);
		// Send parameters to service.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio133939_playlist.json");
		// Set current playlist.
		Audio133939_PlaylistManager.setCurrentPlaylist(playlist);
		// Start the service.
		startService(intent);
	}

	/**
	 * After stopping the timer the label is forced visible, because the timer may have stopped on
	 * an invisible phase.
	 */
	void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text. Example: title "Song", year "1999", artist "Ann", no band, public url
	 * "u" gives "Song (1999, Ann) u" inside the listening_to string. Without a title, only the uri
	 * is used. With neither, "" is returned.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// With no title, the uri alone makes the message, and isUrlVisible is not checked on
			// this path.
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				}
			}
			else {
				// Title present, maybe year, album and artist.
				String year_str = audioItem.year;
				String album_str = audioItem.album;
				String artist_str = audioItem.artist;
				// Each part counts only when non-null and non-empty; an empty year string is
				// treated as missing.
				boolean have_year = (year_str != null && year_str.length() > 0) ? true : false;
				boolean have_album = (album_str != null && album_str.length() > 0) ? true : false;
				boolean have_artist = (artist_str != null && artist_str.length() > 0) ? true : false;
				// Present extras are joined in the order year, album, artist, with ", " between
				// them.
				boolean have_details = have_year || have_album || have_artist;
				// Check if we have any of the extra fields
				if (have_details) {
					// We do have some junk, so add title plus junk in parentheses.
					message = title + " (";
					if (have_year) {
						message += year_str;
						if (have_album) {
							message += ", " + album_str;
						}
						if (have_artist) {
							message += ", " + artist_str;
						}
					}
					else if (have_album) {
						message += album_str;
						if (have_artist) {
							message += ", " + artist_str;
						}
					}
					else if (have_artist) {
						message += artist_str;
					}
					message += ")";
				}
				else {
					// We don't have any of the extra "junk" fields, so just use the title.
					message = title;
				}
				// Add the address, if it can be shared.
				if (audioItem.isUrlVisible()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
		}
		// The finished text is wrapped in the listening_to format string; an empty message gives
		// "" so callers can fall back to a default title.
		return message.length() > 0 ? getString(com.dradatec.karamna.R.string.listening_to, message) : "";
	}

	/**
	 * onCreate passes one day (86400000 ms) normally and 0 when track info is being restored;
	 * onRestart passes one day. The value travels as the MAX_AGE_MILLISECS extra, and the result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	void loadPlaylist(long max_age) {
		Intent intent = new Intent("com.dradatec.karamna.Audio133939.PlaylistManager.action.LOAD", null, this,
			Audio133939_PlaylistManager.class);
		// Send parameters to service.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio133939_playlist.json");
		// Only use a cached copy of the file that is younger than max_age.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		// Start the service.
		startService(intent);
	}

	/**
	 * Turns a track and its stream metadata into the dialog fields. Stream metadata counts only
	 * when it is non-null and not the TrackMetadata2.empty() instance, compared by reference.
	 * Artist, album and year are always blanked here; the tag listener in onPrepareDialog fills
	 * them in afterwards.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String line_separator = System.getProperty("line.separator");
			// With a song title from the stream, the dialog title becomes the item title, two line
			// breaks, then the song title. Example: item "Radio One" streaming "Tune" shows "Radio
			// One", a blank line, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? audioItem.title + line_separator + line_separator + metadata.getSongTitle() : audioItem.title;
			boolean online = metadata.online != 0;
			int status_id = online
				? com.dradatec.karamna.R.string.metadata_status_online : com.dradatec.karamna.R.string.metadata_status_offline;
			// Builds five lines joined by the platform line separator: online or offline status,
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = getString(status_id)
				.concat(line_separator)
				.concat(getString(com.dradatec.karamna.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
				.concat(line_separator)
				.concat(getString(com.dradatec.karamna.R.string.metadata_peak_listeners, metadata.peakListeners))
				.concat(line_separator)
				.concat(getString(com.dradatec.karamna.R.string.metadata_max_listeners, metadata.maxListeners))
				.concat(line_separator)
				.concat(getString(com.dradatec.karamna.R.string.metadata_bitrate, metadata.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clearing the task and item first means onSaveInstanceState stops recording a lookup in
	 * progress, and the progress dialog's cancel listener finds no task. The UI work is posted to
	 * the handler so task callbacks on other threads never touch dialogs directly.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		// Reset task information and update the dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog.
					removeDialog(3);
					// Save track metadata.
					fillTrackInfo(audioItem, metadata);
					// Reset scroll position, dialog will restore scroll if necessary.
					trackInfoScrollY = 0;
					// Flag that we are now showing the dialog.
					showingTrackInfo = true;
					// Now show the dialog.
					showDialog(2);
					// The analytics label depends on isNewHtml; after a failed stream fetch
					// lastBadHtml equals this uri, so the event reports "Invalid 7.html".
					Analytics.logEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SEQUENTIAL uses the shuffle drawable with the inactive color,
	 * SHUFFLE keeps the current drawable with the active color, and any other mode falls back to
	 * the inactive look and returns early.
	 */
	void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle_indicator = (ImageButton) findViewById(com.dradatec.karamna.R.id.indicator_shuffle);
		if (shuffle_indicator != null) {
			int filter_color;
			switch (mode) {
				case SEQUENTIAL:
					// Sequential mode.
					shuffle_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_shuffle_black_24dp));
					filter_color = inactiveColor;
					break;
				case SHUFFLE:
					// Shuffle mode.
					filter_color = activeColor;
					break;
				default:
					shuffle_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_shuffle_black_24dp));
					shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle_indicator.setColorFilter(filter_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, reshuffling where needed, then
	 * updates the indicator, stores the mode and shows the optional toast. The stored value is
	 * what getShuffleMode reads first on later calls.
	 */
	void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}
		else {
			service_playlist = null;
		}
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffle_mode;
			// The service list is reshuffled only when its order differs from the local one. If
			// both fields hold the same object, the first shuffle already reordered it and the
			// orders match, so the list is not shuffled twice.
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !service_playlist.hasSameOrder(playlist))) {
				service_playlist.shuffle();
			}
		}
		// Update the shuffle indicator.
		updateShuffleIndicator(shuffle_mode);
		// Save the mode to the preferences so it won't be lost while the activity is destroyed.
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				// commit writes synchronously, so the mode is stored before this method returns.
				prefs_editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				prefs_editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable.
	 * Only OFF is tinted inactive, and any unknown mode also falls back to inactive and returns
	 * early.
	 */
	void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat_indicator = (ImageView) findViewById(com.dradatec.karamna.R.id.indicator_repeat);
		if (repeat_indicator != null) {
			int filter_color;
			switch (mode) {
				case OFF:
					// Repeat is off.
					repeat_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_repeat_black_24dp));
					filter_color = inactiveColor;
					break;
				case ONE_TRACK:
					// Repeat current track.
					repeat_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_repeat_one_black_24dp));
					filter_color = activeColor;
					break;
				case ALL_TRACKS:
					// Repeat all tracks.
					repeat_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, com.dradatec.karamna.R.attr.colorPrimary));
					filter_color = activeColor;
					break;
				default:
					repeat_indicator.setImageDrawable(getResources().getDrawable(com.dradatec.karamna.R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat_indicator.setColorFilter(filter_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service first and then to the local list, so both agree whichever one
	 * later drives advancing. The stored preference is what getRepeatMode reads first.
	 */
	void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}
		// Update repeat indicator.
		updateRepeatIndicator(repeat_mode);
		// Save the repeat mode to the preferences so it won't be lost while the activity is destroyed.
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString("REPEAT_MODE", repeat_mode.name());
				prefs_editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which value. The cancel
	 * listener covers Back and outside touches, which never reach the click listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancel_listener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
	}

	/**
	 * Playback counts only when the service holds this playlist, so a service playing another list
	 * still shows Play here. Exactly one of the two buttons is visible afterwards, and both are
	 * looked up lazily and cached.
	 */
	void updatePlayPauseButtons(boolean is_playing) {
		if (is_playing && !isServiceOnThisPlaylist()) {
			is_playing = false;
		}
		// Play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dradatec.karamna.R.id.play);
		}
		if (playButton != null) {
			if (is_playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dradatec.karamna.R.id.pause);
		}
		if (pauseButton != null) {
			if (is_playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is empty; otherwise it checks
	 * the disk at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String file_name) {
		return cacheService != null && file_name != null && file_name.length() > 0
			&& new File(cacheService.getFilePath(file_name)).exists();
	}

	/**
	 * True for any non-null uri other than the last stream whose metadata fetch failed; a null uri
	 * gives false.
	 */
	boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Stores the request and track as pending, then makes sure WRITE_EXTERNAL_STORAGE is granted.
	 * The request code doubles as the permission request code, so onRequestPermissionsResult maps
	 * 1, 2 and 3 back to ringtone, notification and alarm. When permission is already held it
	 * starts the job at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int request_code, int track_index) {
		pendingRequestCode = request_code;
		pendingTrackIndex = track_index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.dradatec.karamna.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is reused as the permission request code; the
								// pending pair stays set so onRequestPermissionsResult can read
								// the track index.
								ActivityCompat.requestPermissions(Audio133939.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								return;
							default:
								// User quit the dialog somehow.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// User pressed the Back key or quit the dialog somehow.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Request the permission. The result will be received in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request_code);
			return;
		}
		// We have external storage access permission.
		switch (request_code) {
			case 1:
				startSetRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Hands the loaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist loaded_playlist) {
		if (audioService != null && loaded_playlist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				// The playlist cache is cleared before the comparisons below.
				Playlist.clearCache();
				// When the service still holds our current list object, its position is already
				// right and only the player state is copied. Otherwise the loaded list must be
				// the same playlist or it is not handed over at all.
				if (!service_playlist.isEqualTo((Object) playlist)) {
					// A list other than the one the service holds is not handed over, and the
					// service keeps what it has.
					if (!service_playlist.isSamePlaylist(loaded_playlist)) {
						return;
					}
					// Try to preserve what is playing now.
					int track_index = service_playlist.getCurrentIndex();
					if (track_index == -1 || !AudioItem.isSameTrack(service_playlist.getItem(track_index), audioService.getCurrentItem())) {
						// Service playlist pointer is not at same track as service, use that of service.
						AudioItem current_track = audioService.getCurrentItem();
						if (current_track != null) {
							track_index = loaded_playlist.indexOf(current_track);
							// If track index is -1, try harder.
							if (track_index == -1) {
								track_index = loaded_playlist.indexOf(current_track.uri);
							}
						}
						else {
							track_index = -1;
						}
					}
					// An index that is not valid, such as -1 when the track was not found, leaves
					// the loaded list's own current index in place.
					if (loaded_playlist.isValidIndex(track_index)) {
						loaded_playlist.setCurrentIndex(track_index);
					}
				}
				loaded_playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded_playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast object is reused, so rapid messages replace each other instead of queueing; empty
	 * or null messages are ignored.
	 */
	void showToast(String message) {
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
	 * Used when the app cannot write system settings. It records the pending pair, explains, and
	 * on OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks the outcome and resumes.
	 */
	private void requestWriteSettingsPermission(int request_code, int track_index) {
		pendingRequestCode = request_code;
		pendingTrackIndex = track_index;
		showConfirmDialog(getString(com.dradatec.karamna.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradatec.karamna"));
						startActivityForResult(intent, 50);
						return;
					default:
						// User quit the dialog somehow.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// User pressed the Back key or quit the dialog somehow.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The view is looked up once and cached; with no such view in the layout the call does
	 * nothing.
	 */
	void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.dradatec.karamna.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Applies the control colors; -1 takes the text color from the toolbar theme.
	private void applyControlsTextColor(int color) {
		// With -1 the active color comes from the primary text color of the toolbar theme. If that
		// theme attribute is missing, activeColor keeps its previous value.
		if (color == -1) {
			int theme_id = ThemeUtils.getThemeAttrResId(this, com.dradatec.karamna.R.attr.toolbar_theme);
			if (theme_id != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme_id));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		// The inactive color starts equal to the active one and becomes the toolbar theme's
		// secondary text color derived from it when the theme exists.
		inactiveColor = activeColor;
		int theme_id = ThemeUtils.getThemeAttrResId(this, com.dradatec.karamna.R.attr.toolbar_theme);
		if (theme_id != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme_id), activeColor);
		}
		// Playback controls, title and times take the active color. Shuffle and repeat start
		// inactive until updateShuffleIndicator and updateRepeatIndicator tint them for the real
		// modes.
		ImageView play_view = (ImageView) findViewById(com.dradatec.karamna.R.id.play);
		if (play_view != null) {
			play_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause_view = (ImageView) findViewById(com.dradatec.karamna.R.id.pause);
		if (pause_view != null) {
			pause_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title_view = (TextView) findViewById(com.dradatec.karamna.R.id.track_title);
		if (title_view != null) {
			title_view.setTextColor(activeColor);
		}
		TextView current_time_view = (TextView) findViewById(com.dradatec.karamna.R.id.time_current);
		if (current_time_view != null) {
			current_time_view.setTextColor(activeColor);
		}
		ImageView prev_view = (ImageView) findViewById(com.dradatec.karamna.R.id.prev);
		if (prev_view != null) {
			prev_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next_view = (ImageView) findViewById(com.dradatec.karamna.R.id.next);
		if (next_view != null) {
			next_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle_view = (ImageView) findViewById(com.dradatec.karamna.R.id.indicator_shuffle);
		if (shuffle_view != null) {
			shuffle_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat_view = (ImageView) findViewById(com.dradatec.karamna.R.id.indicator_repeat);
		if (repeat_view != null) {
			repeat_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total_time_view = (TextView) findViewById(com.dradatec.karamna.R.id.time_total);
		if (total_time_view != null) {
			total_time_view.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream, and that a ringtone is only set on a device with
	 * telephony. Each failure shows its own toast. On success it starts SetRingtoneService with
	 * the item, the playlist folder and the sound type; the service answers through
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int track_index, int ring_type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(track_index)) {
					item = playlist.getItem(track_index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't set stream as ringtone or notification sound.
						Toast.makeText(this, getString(com.dradatec.karamna.R.string.unable_to_set_live_stream, getSoundTypeName(ring_type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ring_type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.dradatec.karamna.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ring_type);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.dradatec.karamna.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.dradatec.karamna.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// External storage is not mounted.
		Toast.makeText(this, getString(com.dradatec.karamna.R.string.unable_to_set_no_external_storage, getSoundTypeName(ring_type)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Looked up once and cached; the blink timer acts on this same cached view.
	 */
	void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dradatec.karamna.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the local pointer first, then plays only if the adapter has an item at that index and
	 * a service exists; otherwise only the pointer changes. The play intent carries the index, and
	 * the whole list is set on the service just before.
	 */
	private void playTrack(int audioItemIndex) {
		if (playlist != null) {
			// Set the playlist current track pointer.
			playlist.setCurrentIndex(audioItemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(audioItemIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", audioItemIndex);
			startService(intent);
			// Nulling the cached title view makes the next refreshPlayerUi overwrite the title
			// with the service's now-playing text.
			titleView = null;
			// Bind to the service if it's not already bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * statusText is stored even when the title view is missing, so the text still goes into the
	 * saved state.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.dradatec.karamna.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; startSetRingtone only ever passes those three.
	 */
	String getSoundTypeName(int sound_type) {
		int type_string_id;
		switch (sound_type) {
			case RingtoneManager.TYPE_RINGTONE:
				type_string_id = com.dradatec.karamna.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type_string_id = com.dradatec.karamna.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type_string_id = com.dradatec.karamna.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + sound_type);
		}
		return getString(type_string_id);
	}

	/**
	 * Builds the fixed string "audio_event" from the analytics category.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Handles playlist expansion (following refresh click or other trigger).
	void expandPlaylist() {
		// Uses the application context so the intent does not depend on this activity instance.
		Intent intent = new Intent("com.dradatec.karamna.Audio133939.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio133939_PlaylistManager.class);
		// A list with this screen's id, current modes and owner class is set as the manager's
		// current playlist before the service starts. The intent carries the four track resource
		// arrays, the file name and a save-after-expanding flag. The answer is a PLAYLIST_EXPANDED
		// broadcast, or an ERROR carrying ERROR_EXPANDING, and both stop the spinner started here.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio133939/playlist_71";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio133939_PlaylistManager.setCurrentPlaylist(builder.build());
		// Send parameters to service.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
			com.dradatec.karamna.R.array.Audio133939_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
			com.dradatec.karamna.R.array.Audio133939_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.dradatec.karamna.R.array.Audio133939_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.dradatec.karamna.R.array.Audio133939_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio133939_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start the service.
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Finds the seek bar again if onStop cleared it, zeroes it and resets the time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.dradatec.karamna.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Creates the adapter on the first call, with this activity as its listeners, and otherwise
	 * swaps in the current playlist; then it scrolls to the saved position. Auto-play runs only
	 * once a service exists; without one, autoPlayTrack and startPlayPending stay set for
	 * onServiceConnected.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dradatec.karamna.R.layout.audio_list_row_audio133939));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list position.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean on_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing the track with this index if we are not busy playing something.
				if (audioService.isStopped() || (audioService.isPaused() && !on_this_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!startPlayPending) {
					return;
				}
				boolean on_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !on_this_playlist)) {
					playTrack(0);
				}
			}
			startPlayPending = false;
		}
	}

	/**
	 * A fixed preference file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getStoredRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks here run only if it returns null.
	 */
	Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat_mode = getStoredRepeatMode();
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			}
			else {
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}
		return repeat_mode;
	}

	/**
	 * The timer's runnable flips the time label on each tick; stopBlinking ends it and leaves the
	 * label visible.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * As with repeat, the stored value wins, and it defaults to SEQUENTIAL, so the fallbacks run
	 * only when no preferences object is available.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = getStoredShuffleMode();
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			}
			else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	/**
	 * Same pattern as getStoredRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
	 */
	Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls there
	 * without animation.
	 */
	void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int first_visible_item = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first_visible_item);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. One commit writes all of it.
	 */
	void saveListPosition() {
		if (layoutManager != null) {
			int first_visible_item = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first_visible_item == RecyclerView.NO_POSITION) {
				first_visible_item = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefs_editor = prefs.edit();
				if (prefs_editor != null) {
					prefs_editor.putInt("listIndex", first_visible_item);
					// Save the player state.
					if (playlist != null) {
						prefs_editor.putString("playerState", playlist.playbackState.name());
						prefs_editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefs_editor.commit();
				}
			}
		}
	}

	/**
	 * Compares the playlist id, not order, so a shuffled copy in the service still counts as this list.
	 */
	boolean isServiceOnThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	boolean hasTelephony() {
		// PHONE_TYPE_NONE marks a device without a phone radio; such devices lose the ringtone
		// menu entry and are refused in startSetRingtone.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Sometimes the telephony manager may be null, so just ignore the check.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected final void applyThemeColor(int background_color, int text_color) {
		if (background_color != -1) {
			controlsBackgroundColor = background_color;
			LinearLayout controls = (LinearLayout) findViewById(com.dradatec.karamna.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyControlsTextColor(text_color);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, com.dradatec.karamna.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.dradatec.karamna.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, com.dradatec.karamna.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.dradatec.karamna.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, com.dradatec.karamna.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, com.dradatec.karamna.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio133939");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(com.dradatec.karamna.R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		// Ads are allowed only when the shared static policy allows the key "none".
		return sAdPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(com.dradatec.karamna.R.layout.audio_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(com.dradatec.karamna.R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
		// allowed and a request is pending, the sound flow resumes and may go on to ask for
		// storage permission; otherwise the pending pair is dropped.
		if (request_code == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(request_code, result_code, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int iid = v.getId();
			if (iid == com.dradatec.karamna.R.id.play) {
				if (audioService != null) {
					// Set the playlist in the service that will play it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent stream_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Tell the service what we want to play.
					stream_intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					stream_intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(stream_intent);
					getEventName();
					getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio133939");
				}
			}
			else if (iid == com.dradatec.karamna.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (iid == com.dradatec.karamna.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (iid == com.dradatec.karamna.R.id.prev) {
				if (isServiceOnThisPlaylist()) {
					// The service moves between tracks itself and reports back through
					// STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					// Just redraw
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.dradatec.karamna.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (iid == com.dradatec.karamna.R.id.next) {
				if (isServiceOnThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// Just redraw
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.dradatec.karamna.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (iid == com.dradatec.karamna.R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dradatec.karamna.R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dradatec.karamna.R.string.audio_shuffle_is_off));
				}
			}
			else if (iid == com.dradatec.karamna.R.id.indicator_repeat) {
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				switch (repeat_mode) {
					case OFF:
						// Change to repeat current track.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dradatec.karamna.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Change to repeat all tracks.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dradatec.karamna.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Change to repeat off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dradatec.karamna.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		if (item_id == -1) {
			return super.onContextItemSelected(item);
		}
		int menu_id = item.getGroupId();
		// Track info only opens progress dialog 3; onPrepareDialog starts the actual lookup for
		// trackInfoItem.
		if (menu_id == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(item_id);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (menu_id) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, item_id);
					}
					else {
						requestWriteSettingsPermission(1, item_id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, item_id);
					}
					else {
						requestWriteSettingsPermission(2, item_id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, item_id);
					}
					else {
						requestWriteSettingsPermission(3, item_id);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent share_intent = null;
					if (playlist != null) {
						AudioItem desired_item = playlist.getItem(item_id);
						if (desired_item != null) {
							// The text comes from describeTrack, falling back to the default title
							// when the item yields nothing.
							String description = describeTrack(desired_item);
							if (description.length() == 0) {
								description = getString(com.dradatec.karamna.R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleId));
							}
							share_intent = new Intent(Intent.ACTION_SEND);
							share_intent.setType("text/plain");
							share_intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, com.dradatec.karamna.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.dradatec.karamna.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share_intent != null) {
						startActivity(share_intent);
					}
				}
				break;
			case 11:
				// Download the selected file to cache and play it when done.
				if (playlist != null) {
					AudioItem track = playlist.getItem(item_id);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// The play and load pending intents take separate request codes from
						// RequestCodes.next, so the second PendingIntent.getService call does not
						// replace the first.
						int request_code = RequestCodes.next();
						String title = track.title;
						// The play intent names AudioService and the play action directly, with
						// the playlist id and the manager's action prefix, so it can be sent when
						// the download finishes.
						Intent play_intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
						play_intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", item_id);
						play_intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							play_intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
						}
						play_intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
							Audio133939_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play_intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
						}
						Intent load_intent = Audio133939_PlaylistManager.createLoadIntent(this, "Audio133939_playlist.json");
						play_intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
						PendingIntent play_pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
						if (play_pending_intent != null) {
							// A bound cache service downloads at once with the play pending
							// intent; otherwise a DOWNLOAD start intent carries the same pending
							// intent with auto-play on.
							if (cacheService != null) {
								cacheService.startDownload(track.uri, false, true, play_pending_intent);
							}
							else {
								Intent cache_intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cache_intent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
								cache_intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
								cache_intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", play_pending_intent);
								startService(cache_intent);
							}
							getEventName();
							getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio133939");
						}
						else {
							Toast.makeText(this, com.dradatec.karamna.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the selected file to cache.
				if (playlist != null) {
					AudioItem track = playlist.getItem(item_id);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cache_intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
							cache_intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(cache_intent);
						}
						else {
							cacheService.downloadFile(track.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancel the download of a single track.
				if (playlist != null && cacheService != null) {
					AudioItem audio_item = playlist.getItem(item_id);
					if (audio_item != null) {
						cacheService.cancelDownload(audio_item.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Start playing the selected file.
				playTrack(item_id);
				getEventName();
				getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio133939");
				break;
			case 16:
				// Pause the selected file.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the selected file.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Reset the progress of the selected file.
				if (audioService != null && playlist != null) {
					boolean need_refresh = false;
					// When the track is the service's current one on this list, playback is also
					// sought to 0. Either way the cached progress for its uri is reset and the
					// list redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(item_id), 0);
						}
						need_refresh = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(item_id), 0);
						need_refresh = true;
					}
					if (need_refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the file from cache.
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(item_id);
					if (audio_item != null) {
						if (cacheService == null) {
							Intent delete_intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							delete_intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audio_item.uri);
							startService(delete_intent);
						}
						else {
							cacheService.deleteFile(audio_item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(com.dradatec.karamna.R.string.Audio133939_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.dradatec.karamna.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.dradatec.karamna.R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking one from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			// An inflate that returns nothing hides the stub; the later lookups of the control
			// views then return null and each use checks for that.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dradatec.karamna.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dradatec.karamna.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev_button = (ImageButton) findViewById(com.dradatec.karamna.R.id.prev);
		if (prev_button != null) {
			prev_button.setOnClickListener(this);
		}
		ImageButton next_button = (ImageButton) findViewById(com.dradatec.karamna.R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}
		ImageButton shuffle_button = (ImageButton) findViewById(com.dradatec.karamna.R.id.indicator_shuffle);
		if (shuffle_button != null) {
			shuffle_button.setOnClickListener(this);
		}
		ImageButton repeat_button = (ImageButton) findViewById(com.dradatec.karamna.R.id.indicator_repeat);
		if (repeat_button != null) {
			repeat_button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.dradatec.karamna.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean track_info_pending;
		if (bundle != null) {
			// A lookup still running when the state was saved counts as pending too, because
			// trackInfoItem was saved only while a task existed.
			track_info_pending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = track_info_pending;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				track_info_pending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			track_info_pending = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not play
		// the track again.
		if (bundle == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlayPending = false;
		// While the manager is already loading, its broadcast will deliver the list, so no second
		// load is started here.
		if (!Audio133939_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.dradatec.karamna.R.array.Audio133939_track_types,
				com.dradatec.karamna.R.array.Audio133939_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is one day. When the track info dialog is showing or pending, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !track_info_pending ? 86400000L : 0L);
			}
			else {
				// A list that needs no expansion is built straight from the four resource arrays
				// with the stored modes, so no manager round trip is needed.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio133939/playlist_71";
				Playlist.PlaylistExpander track_builder = builder.withResources(this, com.dradatec.karamna.R.array.Audio133939_track_files,
					com.dradatec.karamna.R.array.Audio133939_track_titles,
					com.dradatec.karamna.R.array.Audio133939_track_descriptions,
					com.dradatec.karamna.R.array.Audio133939_track_types);
				track_builder.source = Playlist.PlaylistSource.AUTOMATIC;
				track_builder.shuffleMode = getShuffleMode();
				track_builder.repeatMode = getRepeatMode();
				track_builder.ownerClassName = getClass().getName();
				playlist = track_builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start during a load, the expandable flag has not been restored, so it is
			// worked out here and also enables the refresh item.
			if (bundle == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, com.dradatec.karamna.R.array.Audio133939_track_types,
					com.dradatec.karamna.R.array.Audio133939_track_files);
			}
			if (Audio133939_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(com.dradatec.karamna.R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyControlsTextColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(com.dradatec.karamna.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(com.dradatec.karamna.R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3: {
				ProgressDialog progress_dialog = new ProgressDialog(this);
				dialog = progress_dialog;
				progress_dialog.setMessage(getString(com.dradatec.karamna.R.string.getting_track_info));
				progress_dialog.setIndeterminate(true);
				progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menu_inflater = getMenuInflater();
		menu_inflater.inflate(com.dradatec.karamna.R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem share_item = menu.findItem(com.dradatec.karamna.R.id.share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null) {
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(com.dradatec.karamna.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.dradatec.karamna.R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(com.dradatec.karamna.R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.dradatec.karamna.R.id.refresh);
		}
		return super.createOptionsMenu(menu_inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		boolean handled;
		switch (menu_item.getItemId()) {
			case com.dradatec.karamna.R.id.goto_current_track:
				Toast.makeText(this, com.dradatec.karamna.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.dradatec.karamna.R.id.refresh:
				// Save the current list position so we can restore it later.
				saveListPosition();
				// Expand the playlist.
				expandPlaylist();
				// Post to analytics service.
				getEventName();
				getString(com.dradatec.karamna.R.string.Audio133939_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio133939");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case com.dradatec.karamna.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.dradatec.karamna.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.dradatec.karamna.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.dradatec.karamna.R.id.share: {
				// Share what is playing.
				String description = "";
				// While the service has a track, the text is its now-playing text, unless that is
				// the no_track message, followed by the uri if allowed. Otherwise the local
				// current item goes through describeTrack, and with neither the default title is
				// used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.dradatec.karamna.R.string.no_track))) {
						description = getString(com.dradatec.karamna.R.string.listening_to, title);
					}
					AudioItem current_item = audioService.getCurrentItem();
					if (current_item != null && current_item.isUrlVisible()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += current_item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(com.dradatec.karamna.R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case com.dradatec.karamna.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.dradatec.karamna.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case com.dradatec.karamna.R.id.stop:
				// Tell service to stop playing.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menu_item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.title_text);
				if (title_view != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					title_view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(com.dradatec.karamna.R.string.track_has_no_title));
				}
				View artist_heading = trackInfoView.findViewById(com.dradatec.karamna.R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(com.dradatec.karamna.R.id.artist_line);
				TextView artist_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_view != null) {
						artist_view.setText(trackInfoArtist);
						artist_view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_view != null) {
						artist_view.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView.findViewById(com.dradatec.karamna.R.id.album_heading);
				View album_line = trackInfoView.findViewById(com.dradatec.karamna.R.id.album_line);
				TextView album_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_view != null) {
						album_view.setText(trackInfoAlbum);
						album_view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album_view != null) {
						album_view.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView.findViewById(com.dradatec.karamna.R.id.year_heading);
				View year_line = trackInfoView.findViewById(com.dradatec.karamna.R.id.year_line);
				TextView year_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_view != null) {
						year_view.setText(trackInfoYear);
						year_view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year_view != null) {
						year_view.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView.findViewById(com.dradatec.karamna.R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(com.dradatec.karamna.R.id.shoutcast_line);
				TextView shoutcast_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_view != null) {
						shoutcast_view.setText(trackInfoShoutcast);
						shoutcast_view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_view != null) {
						shoutcast_view.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView.findViewById(com.dradatec.karamna.R.id.description_heading);
				View description_line = trackInfoView.findViewById(com.dradatec.karamna.R.id.description_line);
				TextView description_view = (TextView) trackInfoView.findViewById(com.dradatec.karamna.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_view != null) {
						description_view.setText(trackInfoDescription);
						description_view.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(com.dradatec.karamna.R.id.scrollview);
						if (scrollview != null) {
							// Restore the scroll position once the dialog is laid out.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description_view != null) {
						description_view.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Getting metadata from online stream.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						HtmlFetchTask html_task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								// A null result or the empty instance records this uri as failed
								// before the dialog is shown either way.
								if (metadata == null || metadata == TrackMetadata2.empty()) {
									// Remember the address so it is not fetched again.
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, metadata);
							}
						});
						trackInfoTask = html_task;
						html_task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						// showTrackInfo posts a runnable that blanks the tag fields, then this
						// posts a second one that fills them and shows dialog 2 again. The handler
						// runs posts in order, so the blanking always comes before the filling.
						showTrackInfo(audioItem, TrackMetadata2.empty());
						// The tags read replace the blanks that showTrackInfo left.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								// An empty tag title keeps the item title that fillTrackInfo set.
								if (title != null && title.length() > 0) {
									trackInfoTitle = title;
								}
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								showDialog(2);
							}
						});
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask asset_task = new AssetInfoTask(listener);
					trackInfoTask = asset_task;
					try {
						// Translate the pathname into a filename in this package's assets folder.
						String element = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when it is set. Example: folder "audio"
						// and uri "a.mp3" open "audio/a.mp3"; no folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + element : element;
						asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, TrackMetadata2.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remote_task = new RemoteInfoTask(listener);
				trackInfoTask = remote_task;
				remote_task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed and the case is logged to
			// analytics.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						// Remove the progress dialog.
						removeDialog(3);
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_mode = menu.findItem(com.dradatec.karamna.R.id.shuffle_mode);
		if (shuffle_mode != null) {
			SubMenu submenu = shuffle_mode.getSubMenu();
			if (submenu != null) {
				MenuItem select_item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? com.dradatec.karamna.R.id.shuffle_mode_off : com.dradatec.karamna.R.id.shuffle_mode_on);
				if (select_item != null) {
					select_item.setChecked(true);
				}
			}
		}
		MenuItem repeat_mode = menu.findItem(com.dradatec.karamna.R.id.repeat_mode);
		if (repeat_mode != null) {
			SubMenu submenu = repeat_mode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int select_id = com.dradatec.karamna.R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						select_id = com.dradatec.karamna.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						select_id = com.dradatec.karamna.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem select_item = submenu.findItem(select_id);
				if (select_item != null) {
					select_item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) {
		switch (request_code) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request_code, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio133939_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(com.dradatec.karamna.R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value becomes cacheBound directly, so a failed bind is tried
			// again on the next onStart.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio133939_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested also covers a bind that never connected; that bind still has to be undone,
		// or the connection would leak.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only the ERROR action shows anything: a long toast with the service's message. RINGTONE_SET
	 * passes through with no visible effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio133939.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loaded and expanded lists replace the local one while keeping the stored repeat and shuffle
	 * modes, are synced to the service, and are shown. A failed load falls back to expanding. An
	 * error broadcast that carries ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent action indicates what the service did.
			String action = intent.getAction();
			if ("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local list is replaced, so it asks whether the service
				// held the old list; a service with no list at all also counts. Only then is the
				// new list forced onto the service below.
				boolean service_plays_this_list = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Preserve the repeat and shuffle modes.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				// Retrieve the playlist.
				Playlist loaded_playlist = Audio133939_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					// Redisplay the playlist.
					refreshPlaylistView();
					updateModeIndicators();
					// Save the playlist.
					savePlaylist();
					if (service_plays_this_list) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Update the player UI.
					refreshPlayerUi();
					if (audioService != null && isServiceOnThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Blink the time display.
						startBlinking();
					}
				}
				return;
			}
			if ("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist loading failed. Expand it.
				expandPlaylist();
				return;
			}
			if ("com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean service_plays_this_list = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Preserve the repeat and shuffle modes.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				// Retrieve the playlist.
				Playlist loaded_playlist = Audio133939_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					// Redisplay the playlist.
					refreshPlaylistView();
					updateModeIndicators();
					// There is no savePlaylist call here; the expand intent already asked the
					// manager to save after expanding.
					if (service_plays_this_list) {
						// Set the playlist in the service that will play it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop the refresh animation.
				stopRefreshAnimation();
				return;
			}
			// SAVED broadcasts are ignored; only ERROR reaches this block. Its status string is
			// parsed with valueOf, so it must name a PlaylistStatus constant.
			if (!"com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dradatec.karamna.Audio133939.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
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
	 * Handles broadcasts from the playback service, but only while the service holds this
	 * playlist, so another screen's playback never changes this UI. Every state change ends by
	 * redrawing the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent action indicates what the service did.
			String action = intent.getAction();
			// Act only if this is our current list.
			if (!isServiceOnThisPlaylist()) {
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the state extra is missing or not a
				// PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Preparing already shows Pause and zeroes the position, so the UI looks
						// busy while the track loads.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						// Enable the Play button.
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears the title unless it already shows the no_track message,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(com.dradatec.karamna.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// The full refresh reloads duration and position and restarts the
						// once-a-second progress updates.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String now_playing_text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. While the service is stopped and the title
				// is something other than no_track, new text is blanked instead. Example: after
				// Stopped, a late "Song A" shows as "".
				if (now_playing_text != null && now_playing_text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(com.dradatec.karamna.R.string.no_track))) {
						now_playing_text = "";
					}
				}
				else {
					now_playing_text = getString(com.dradatec.karamna.R.string.no_track);
				}
				setTrackTitle(now_playing_text);
				return;
			}
			// TRACK_CHANGED needs nothing here; only ERROR messages replace the title.
			if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String error_message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (error_message != null) {
					setTrackTitle(error_message);
				}
			}
		}
	}

	/**
	 * Matches each playlist item's cache record with the files on disk and with what the service
	 * is doing, on a background thread, by reading the activity's fields through the activity
	 * field. It returns whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio133939 activity;

		@Override
		protected final Boolean doInBackground(Void... unused) {
			Playlist current_playlist = activity.playlist;
			boolean has_changed = false;
			if (current_playlist != null && activity.cacheService != null) {
				// Both cache preferences are read once per sweep, so a change during the loop
				// takes effect on the next run.
				boolean cache_on = CachePreferences.isCacheEnabled();
				boolean auto_download = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean this_list = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a service on another list, AudioItem.empty() is compared instead, and
					// playing_this is also gated by this_list wherever it matters.
					AudioItem current_track = this_list ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int list_size = activity.playlist.size();
					has_changed = false;
					// isCancelled is checked on every item so onStop's cancel ends the loop
					// quickly.
					for (int n = 0; n < list_size && !isCancelled(); n++) {
						AudioItem audio_item = activity.playlist.getItem(n);
						if (audio_item != null) {
							String url = audio_item.uri;
							boolean playing_this = audio_item.isSameAs(current_track);
							// Check if this is in cache.
							if (activity.cacheService.isInCache(url)) {
								CacheItem cache_item = activity.cacheService.getCacheItem(url);
								if (cache_item.downloaded) {
									// A record marked downloaded is cleared when caching is off or
									// its file is gone.
									if (!(cache_on && activity.cachedFileExists(cache_item.fileName))) {
										// The file is gone from disk.
										activity.cacheService.setDownloaded(url, false);
										has_changed = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
									// Is this really still there?
									if (cache_on && activity.cachedFileExists(cache_item.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										// Set cache item to NONE (not in cache).
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									has_changed = true;
								}
								// Check if we should be downloading or not.
								CacheItem.CacheState queued_state = cache_item.state;
								// With auto-download on, queued downloadable items that are not
								// live streams are started; without it, queued items stay queued.
								if (auto_download && queued_state == CacheItem.CacheState.QUEUED) {
									if (audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
										activity.cacheService.downloadFile(audio_item.uri, false);
									}
								}
								else if ((queued_state == CacheItem.CacheState.PLAYING || queued_state == CacheItem.CacheState.STREAMING)
									&& (!this_list || !playing_this)) {
									// Marked as playing, but not currently playing.
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									has_changed = true;
								}
							}
							// Check if this is currently playing.
							if (this_list && playing_this) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(url, state);
								has_changed = true;
							}
						}
					}
				}
				else {
					// There is no AudioService.
					int list_size = activity.playlist.size();
					has_changed = false;
					for (int n = 0; n < list_size && !isCancelled(); n++) {
						AudioItem audio_item = activity.playlist.getItem(n);
						if (audio_item != null) {
							String url = audio_item.uri;
							// Check if this is in cache.
							if (activity.cacheService.isInCache(url)) {
								CacheItem cache_item = activity.cacheService.getCacheItem(url);
								if (cache_item.downloaded) {
									if (cache_on && activity.cachedFileExists(cache_item.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								}
								else {
									if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Is this really still there?
									if (cache_on && activity.cachedFileExists(cache_item.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										// Set cache item to NONE (not in cache).
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								has_changed = true;
							}
						}
					}
				}
			}
			return has_changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean has_changed) {
			// Redraws only when the sweep finished, changed something, and the list view still
			// exists.
			if (!isCancelled() && has_changed && activity.recyclerView != null) {
				// Force a refresh of the list.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
