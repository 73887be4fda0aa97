/*
 * An Android screen that lists audio tracks and mirrors a bound playback service in a bottom
 * control bar with a seek bar, play and pause buttons, times and title. The list is built straight
 * from resource arrays, or, when the resources mark it as expandable, it is loaded, expanded and
 * saved by a separate playlist manager service that reports back through local broadcasts. Those
 * broadcasts, plus the playback service's own, reach the inner receivers registered in onStart and
 * removed in onStop. currentPlaylist is the shared state: isPlayingCurrentPlaylist compares it
 * with the service's playlist, and most UI updates are skipped when another list is playing. A
 * context menu per row can set a track as ringtone, notification or alarm sound after permission
 * prompts, share it, or show a track-info dialog filled by background tasks. Shuffle and repeat
 * modes persist in a named SharedPreferences file.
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
 * The activity is its own click listener for the control bar and also the row click, row
 * context-menu and color callbacks; refreshList passes this same object three times when it builds
 * the adapter.
 */
public class Audio73638 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
		ActivityCallbacks.PlaybackErrorListener {
	/**
	 * The same file name is sent with load, save and expand requests and to createLoadIntent, so
	 * all of them act on one stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio73638_playlist.json";

	/**
	 * Receives the playback service's local broadcasts and turns them into control-bar and list
	 * updates; it is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every action, including errors and now-playing text, is dropped while the service
			// holds a different playlist, so this screen never shows another list's playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; Enum.valueOf throws for any
				// other string and for null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						updatePlayPauseButtons(false);

						// A paused track makes the current-time label blink through blinkTimer
						// until stopBlinking runs on the next Preparing, Playing or Stopped state.
						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					case Preparing:
						if (playbackService != null) {
							// Title could have changed
							setTrackTitle(playbackService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						// Preparing means a new track is starting, so position and time are reset
						// to zero before any POSITION_CHANGED arrives.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					case Playing:
						// Might have just destroyed and recreated the activity, so update UI
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;

					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast received afterwards
						// looks the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// After a stop the title is blanked unless it already shows the no-track
						// text, which is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Each state change redraws every row, including states that fall to the default
				// case.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeking
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no-track string. Non-empty text is blanked when
				// the service is stopped and the title shows something other than no-track, the
				// same rule as the Stopped case above.
				if (text != null && text.length() != 0) {
					if (playbackService != null && playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);

			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

				// A null error message leaves the current title in place.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Only the error broadcast gives feedback: a long toast with the service's message. A
	 * successful ringtone set is silent here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio73638.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded list replaces
	 * currentPlaylist, a missing list triggers expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before currentPlaylist is replaced, so it compares against the
				// old list. A service with no playlist at all also counts as playing this one, so
				// the new list is handed to it below.
				boolean playingCurrentPlaylist = (playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(currentPlaylist)));
				// The modes are read before the swap so the loaded list takes the user's saved
				// shuffle and repeat modes, not whatever was stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio73638_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// syncServicePlaylist copies the service's current track position into the new
					// list before the adapter shows it.
					syncServicePlaylist(currentPlaylist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again here. The EXPANDED branch does not save,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// playbackService is non-null here, because playingCurrentPlaylist can only be
					// true when it is.
					if (playingCurrentPlaylist) {
						playbackService.setPlaylist(currentPlaylist);
						playbackService.startPosition = 0;
					}

					// In case the item being played has changed to something that's not current.
					updatePlaybackUi();

					if (playbackService != null && isPlayingCurrentPlaylist()) {
						if (playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Apparently it doesn't exist yet, or it was corrupt
				expandPlaylist();

			} else if ("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded branch, but with no save and no playback UI
				// refresh. The spinner below stops whether or not a list arrived.
				boolean playingCurrentPlaylist = (playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio73638_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingCurrentPlaylist) {
						playbackService.setPlaylist(currentPlaylist);
						playbackService.startPosition = 0;
					}
				}

				// Runs even when getCurrentPlaylist returned null, so a failed expansion cannot
				// leave the refresh item spinning.
				stopRefreshAnimation();

			} else if ("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with Enum.valueOf, which throws on an unknown name.
				// Only ERROR_EXPANDING has an effect, and it stops the spinner that expandPlaylist
				// started.
				String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Codes 1 to 3 serve as permission request codes, as pendingRequestCode values and as the
	 * switch keys in setAsWithPermission. Code 50 is used only for the system write-settings
	 * screen result.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog flow: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id selects the action and the item id carries the row position.
	 * onCreateTrackContextMenu adds five of these groups; onContextItemSelected handles all of
	 * them.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DELETE_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE_STREAM = 16;
	private static final int MENU_GROUP_STOP_STREAM = 17;
	private static final int MENU_GROUP_KILL_STREAM = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * When the cache service connects, it is pointed at the temporary file and the final file is
	 * merged into it and deleted.
	 */
	private static final String TEMP_CACHE_FILE = "audio_cache.dat";
	private static final String FINAL_CACHE_FILE = "Audio73638_cache.dat";

	/**
	 * The list index, player state and current track go into the activity's own preferences
	 * through saveScroll. The remaining keys go into the instance-state bundle.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Name of the SharedPreferences file that holds the REPEAT_MODE and PLAYLIST_MODE entries.
	 */
	private static final String PREFERENCE_KEY = "com.dradatec.karamna.AudioActivity";

	private static String getEventName() {
		// Lower-casing a constant makes this return "audio_event" on every call.
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean firstStart = true;
	/**
	 * Static, so one policy object is shared by every instance of this screen; isAdAllowed queries
	 * it.
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	/**
	 * Passed to ResourceHelper.getTitle to build the fallback share text when no track text is
	 * available.
	 */
	int nameResId = -1;

	/**
	 * These remember which set-as request and which track are waiting on a permission prompt. The
	 * value -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background color of the control bar, taken from applyThemeColor only when a color other than
	 * -1 is given.
	 */
	private int musicBarColor;

	// Toast
	private Toast toast = null;

	// Colors for active and inactive items in list
	private int activeColor = 0xdfffffff;
	/**
	 * Both defaults are the same translucent white; applyColors replaces them from the theme or
	 * from the color it is given.
	 */
	private int inactiveColor = 0xdfffffff;

	// Playlist
	private Playlist currentPlaylist;

	// Services
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set just before bindService and serviceBound when the connection arrives.
	 * Together they stop onStart from binding twice and tell onStop whether to unbind.
	 */
	private boolean serviceBinding = false;
	private AudioService playbackService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set from bindService's return value in onStart, so it is already true before the cache
	 * connection callback runs.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlaylistLoader playlistLoader;

	// Playlist stuff
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Track-info state is filled by showTrackInfo and the task callbacks, saved in
	 * onSaveInstanceState, restored in onCreate and drawn by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem selectedItem;
	TrackInfoTask infoTask;
	/**
	 * volatile so a value written by a fetch callback on another thread is seen by the UI thread's
	 * isNewHtml check.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	// Action bar stuff
	private boolean playlistExpandable;
	/**
	 * refreshSpinning records a spin that was asked for before the menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private MenuItem refreshItem;
	private String statusText;
	private boolean refreshSpinning;
	private boolean needRefresh;

	// Bottom bar and controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by the setters. onStop nulls titleView and seekBar so they
	 * are looked up again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Various flags
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. The value -1 means none, and
	 * it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * These flags decide which context-menu items are added and whether the matching actions run.
	 * Share starts disabled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;

	private boolean blinkOn = false;

	/**
	 * Created while the activity is built on the UI thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	// Connection to the playback service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Called when the playback service binds. It stores the service, refreshes the controls,
		// reconciles the service's playlist with this screen's, then runs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			playbackService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the service resumed paused on this list, the time label starts blinking as it
			// would after a Paused broadcast.
			if (playbackService != null && isPlayingCurrentPlaylist()) {
				if (playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (currentPlaylist != null && playbackService != null) {
				Playlist servicePlaylist = playbackService.getPlaylist();
				// Worked case: if the service is paused on another playlist, auto-play is allowed;
				// if it is paused on this list, it is not, so a paused position here is not
				// replaced by a new start.
				boolean autoPlayAllowed = playbackService.isStopped() ||
						(playbackService.isPaused() && !currentPlaylist.isSamePlaylist(servicePlaylist));
				// There are three outcomes. A non-empty service list that matches this one is
				// adopted, so both sides share one object. An empty or missing one is replaced by
				// ours. A non-empty different list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// Set activity to service playlist and update list
						currentPlaylist = servicePlaylist;

						// startPosition 0 and auto-play off are set on every hand-over in this
						// class before the service gets a command.
						playbackService.startPosition = 0;
						playbackService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					playbackService.setPlaylist(currentPlaylist);
					playbackService.startPosition = 0;
					playbackService.setAutoPlay(false);
				}

				// Auto-play waits for the connection because playTrack needs playbackService. An
				// explicit track index wins over playing the first track. Both are cleared so a
				// later rebind does not start playback again. The track plays under the same guard
				// as refreshList.
				if (autoPlayTrack >= 0) {
					// Even when auto-play is not allowed, the request is consumed, so it cannot
					// fire on a later bind.
					if (autoPlayAllowed) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Make sure the shuffle and repeat images are up to date
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playbackService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to the AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache file is prepared at once on connect; the merge must come after
			// setCurrentFile so the final file is merged into the temporary one.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile(TEMP_CACHE_FILE);
			cacheService.mergeAndDeleteFile(FINAL_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clearing the loader on disconnect ties its lifetime to the cache binding.
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. Nothing flips while
	 * the label has not been looked up yet, and stopBlinking makes it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Seek update
	private Runnable progressRunnable = new Runnable() {
		// Pushes the service position into the seek bar and reschedules itself every 1000 ms while
		// the service is playing; once playback stops, the chain ends by itself. A position of -1
		// shows as 0:00.
		@Override
		public void run() {
			if (playbackService != null) {
				if (seekBar != null) {
					int position = playbackService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (playbackService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only a fully mounted, writable storage counts; read-only media returns false, and setAudioAs
	 * then refuses with a toast.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// File can be read and written
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// File can be read but not written
			return false;
		} else {
			// File can't be read or written
			return false;
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * An activeColor of -1 keeps the current bar color. inactiveColor goes to applyColors, where
	 * -1 means derive the colors from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColor(int activeColor, int inactiveColor) {
		if (activeColor != -1) {
			musicBarColor = activeColor;
			final LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicBarColor);
			}
		}

		applyColors(inactiveColor);
	}

	/**
	 * Before the options menu exists, refreshItem is null, so the request is stored in
	 * refreshSpinning and onCreateOptionsMenu starts the spin later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Rebuilds the control bar from the service. It returns early when the layout has no seek bar
	 * and resets everything when no service holds this list.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// This covers no service, no list, and a service that is playing another playlist.
		if (playbackService == null || (!isPlayingCurrentPlaylist())) {
			// No service running
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			// recyclerView is assumed non-null from onCreate on; the adapter may still be missing
			// before the first refreshList.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (playbackService.hasTrack()) {
			seekBar.setMax(playbackService.getDuration());

			// The title is replaced only when it shows nothing useful, so an error message or a
			// blank set by a receiver survives. playTrack nulls titleView to force this branch
			// after starting a track.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(playbackService.getNowPlayingText());
			}

			int position = playbackService.getCurrentPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = playbackService.getDuration();

			// A duration of -1 shows as 0:00, the same fallback used for the position.
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (playbackService.isPlaying()) {
				// The progress loop is started only while playing; the Paused and Stopped paths
				// rely on it ending by itself.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is installed again on every call. User drags seek the service only when it
		// holds this list, but the time label follows the drag whenever a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (playbackService != null) {
						if (isPlayingCurrentPlaylist()) {
							playbackService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Uses the service's live state, not the state of the last broadcast, after the views have
		// been rebuilt.
		updatePlayPauseButtons(playbackService.isPlaying());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;

			// SHUFFLE keeps whatever icon is shown and colors it active. Every other mode sets the
			// shuffle icon and colors it inactive.
			switch (shuffleMode) {
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					// fall through

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, refreshes the icon,
	 * persists the choice and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			// Only switching to SHUFFLE reorders; returning to SEQUENTIAL sets the mode but leaves
			// the order to the playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (playbackService != null) {
			servicePlaylist = playbackService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when hasSameOrder reports that it differs
				// from this screen's list, or when there is no screen list. When both hold the
				// same object, it is not shuffled a second time.
				if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// store last shuffle mode
		SharedPreferences settings = preferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			final int color;

			// ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF show the plain repeat
			// icon. The SRC_IN filter set after the switch decides the final tint in every case.
			switch (repeatMode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case OFF:
					// fall through

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, so playback follows the new mode even when this screen has no
	 * list; then the list, the icon and the stored preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (playbackService != null) {
			playbackService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// store last repeat mode
		SharedPreferences settings = preferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The view is looked up once and cached; a null view makes this a no-op.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState can keep it
		// and the receivers can compare against it.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button can only show for this screen's own list. For any other list the play
		// button is shown, even while the service is playing something else.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (playbackService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(playbackService.getPlaylist()));
	}

	/**
	 * expireMillis goes to the manager as the maximum age of the stored file. onCreate and
	 * onRestart pass 86,400,000 ms, which is 24 hours, and onCreate passes 0 when track info was
	 * being shown or fetched.
	 */
	private void loadPlaylist(long expireMillis) {
		Intent intent = new Intent("com.dradatec.karamna.Audio73638.PlaylistManager.action.LOAD", null, this, Audio73638_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio73638.PlaylistManager.action.SAVE", null, this, Audio73638_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list travels through the manager's static setter, not the intent, so it must be set
		// before startService; the intent carries only the file name.
		Audio73638_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void stopBlinking() {
		// The timer is stopped only when the label is known; before the label has been looked up,
		// the blink keeps running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: title "Song", artist "A", no album and shoutcast "S" give "Song (A, S)", with the
	 * URI appended after a space when it is public. With no title the URI alone is used. A
	 * non-empty result is formatted into the listening_to string; an empty one stays empty.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				// The item's year field supplies the shoutcast part of the text.
				String shoutcast = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (hasArtist || hasAlbum || hasShoutcast) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += (", " + album);
						}

						if (hasShoutcast) {
							title += (", " + shoutcast);
						}
					} else {
						if (hasAlbum) {
							title += album;

							if (hasShoutcast) {
								title += (", " + shoutcast);
							}
						} else {
							if (hasShoutcast) {
								title += shoutcast;
							}
						}
					}

					title += ")";
				}

				// A visible URL is appended even when no parentheses were added; an item with no
				// title uses the URI alone.
				if (item.isUrlVisible()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Builds the per-row menu. Each item's id is the row position, so onContextItemSelected can
	 * find the track again. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony; hasPhoneService also returns true when the
			// TelephonyManager is unavailable.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * When the screen comes back, an expandable list is refreshed from the manager's stored
	 * status: EXPANDED triggers a new expansion, SAVED reloads the file with a 24-hour maximum
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio73638_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				// Saved, but not expanded
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything
		// is changed.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio73638_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73638");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio73638_activity_title);
	}

	/**
	 * Dispatches on the menu group, using the item id as the track position. An id of -1 and
	 * unknown groups go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null) {
							selectedItem = audioItem;
							// The chosen item is stored first because onPrepareDialog for this
							// dialog reads selectedItem to start the fetch.
							showDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					}
					break;

				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						// There are two permission gates: system settings first, then storage
						// inside setAsWithPermission. Without settings access, the request waits
						// in the pending fields until onActivityResult.
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, id);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_NOTIFICATION_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_ALARM_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						// Only downloadable, non-live items are fetched. A bound cache service is
						// called directly; otherwise the request is sent as a DOWNLOAD intent that
						// starts the service.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri, false);
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The play command is prepared in advance as a PendingIntent for the
							// cache service to send once the download ends. It carries the track
							// index, the playlist id and manager prefix, the title if there is
							// one, and a second PendingIntent for the manager's load.
							int requestCode = RequestCodes.next();

							Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", id);
							serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73638_PlaylistManager.getKeyPrefix());
							String title = audioItem.title;
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
							}
							Intent loadIntent = Audio73638_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Each PendingIntent gets its own RequestCodes.next() code. Intents
							// that differ only in extras would otherwise match an existing
							// PendingIntent and reuse it.
							serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								getEventName();
								getString(R.string.Audio73638_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio73638");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE_CACHE:
					// Cancelling needs a bound cache service; unlike delete-file below, this case
					// has no intent fallback.
					if (currentPlaylist != null && cacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case MENU_GROUP_DELETE_FILE:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case MENU_GROUP_PAUSE_STREAM:
					// The pause command is sent only when the chosen row is the current index of
					// the playlist the service holds; any other row is ignored.
					if (playbackService != null && currentPlaylist != null) {
						boolean isPlayingCurrentPlaylist =
								(currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) && currentPlaylist.isCurrentIndex(id));

						if (isPlayingCurrentPlaylist) {
							playbackService.startPosition = 0;
							playbackService.setAutoPlay(false);

							Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());

							startService(intent);
						}
					}
					break;

				case MENU_GROUP_STOP_STREAM:
					if (playbackService != null && currentPlaylist != null) {
						boolean isPlayingCurrentPlaylist =
								(currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) && currentPlaylist.isCurrentIndex(id));

						if (isPlayingCurrentPlaylist) {
							playbackService.startPosition = 0;
							playbackService.setAutoPlay(false);

							Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());

							startService(intent);
						}
					}
					break;

				case MENU_GROUP_KILL_STREAM:
					// Resets a track's saved progress to zero. For the playing row the service
					// also seeks to 0; for other rows only the cache record changes, and only if
					// the cache service is bound.
					if (playbackService != null && currentPlaylist != null) {
						boolean changed = false;

						if (currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
							playbackService.startPosition = 0;
							playbackService.setAutoPlay(false);
							playbackService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getUri(id), 0);
							}

							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(id), 0);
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

				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent intent = null;

						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(id);

							if (audioItem != null) {
								String text = getListeningText(audioItem);

								// Falls back to the screen's title when the item has neither a
								// title nor a URI.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ResourceHelper.getTitle(this, nameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_PLAY:
				// Both play groups behave the same as tapping the row, apart from the
				// negative-position check in onTrackClicked.
				case MENU_GROUP_PLAY_STREAM:
					playTrack(id);
					getEventName();
					getString(R.string.Audio73638_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73638");
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in currentPlaylist, then restores the
	 * saved scroll and runs pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio73638));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreScroll();

		// With no service yet, the auto-play request stays pending for onServiceConnected. Worked
		// case: autoPlayTrack 3 with a stopped service plays track 3 and resets the request to -1.
		if (currentPlaylist != null && playbackService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(playbackService.getPlaylist());

				if (playbackService.isStopped() || (playbackService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					// With no explicit track and autoPlayFirst false, this returns before the flag
					// reset below.
					return;
				}
				boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(playbackService.getPlaylist());

				if (playbackService.isStopped() || (playbackService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences preferences() {
		return getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * A stored value or the default OFF is always returned when preferences exist; the playlist
	 * and service fallbacks are reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (playbackService != null) {
				repeatMode = playbackService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (playbackService != null) {
				shuffleMode = playbackService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = preferences();
		return settings != null
				? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = preferences();
		return settings != null
				? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The expander's modes, id and owner travel through the static setCurrentPlaylist,
	 * and the result comes back as the PLAYLIST_EXPANDED or ERROR broadcast handled by the
	 * receiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dradatec.karamna.Audio73638.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio73638_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Uses the same id as the non-expandable list built in onCreate.
		expander.id = "Audio73638/playlist_79";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio73638_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73638_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73638_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73638_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73638_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner is started here and stopped by the receiver's EXPANDED or ERROR_EXPANDING
		// branch, or by onStop.
		startRefreshAnimation();
	}

	private void playTrack(int position) {
		if (currentPlaylist != null) {
			// The local index changes even when there is no service, so the row selection moves,
			// but nothing plays.
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; with no adapter or no item at that position, nothing
		// is sent to the service.
		AudioItem item = adapter == null ? null : adapter.getItem(position);

		if (item != null && playbackService != null) {
			playbackService.setPlaylist(currentPlaylist);
			playbackService.startPosition = 0;
			playbackService.setAutoPlay(false);
			Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);

			startService(intent);

			// Nulling titleView makes updatePlaybackUi look up the view and set the title from the
			// service again.
			titleView = null;

			// Binding here covers a track started before the onStart bind has completed; otherwise
			// the controls are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Copies the service's playback position into a newly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist playlist) {
		if (playbackService != null && playlist != null) {
			Playlist servicePlaylist = playbackService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				// If the service's list equals this screen's, index reconciliation is skipped. If
				// it is a different playlist, the method returns without handing anything to the
				// service.
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while the new list's item at it is
					// the one being played. Otherwise the item is looked up in the new list, first
					// as an item and then by URI. If neither finds it, the new list keeps its own
					// index.
					if (currentTrack == -1 || !AudioItem.isSameTrack(playlist.getItem(currentTrack), playbackService.getCurrentItem())) {
						// Worked case: the service is at index 4 but the reloaded list moved that
						// track to 6. isSameTrack fails at 4, indexOf finds the item at 6, and the
						// new list's current index becomes 6.
						AudioItem trackItem = playbackService.getCurrentItem();
						if (trackItem != null) {
							currentTrack = playlist.indexOf(trackItem);
							if (currentTrack == -1) {
								currentTrack = playlist.indexOf(trackItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}

				// Update the renderer state
				playlist.playbackState = playbackService.getPlaybackState();
			}

			// Also reached when the service has no playlist yet, so a freshly loaded list is
			// handed over in that case too.
			playbackService.setPlaylist(playlist);
			playbackService.startPosition = 0;
		}
	}

	/**
	 * The given color becomes the active color, and the inactive color is the toolbar theme's
	 * secondary text color derived from it. With -1 and a toolbar theme, the active color is the
	 * theme's primary text color. With -1 and no theme, both colors keep the current active value,
	 * 0xdfffffff at first.
	 */
	private void applyColors(int inactiveColor) {
		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

		if (inactiveColor == -1) {
			if (toolbarTheme != 0) {
				inactiveColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeColor = inactiveColor;
			}
		} else {
			activeColor = inactiveColor;
		}

		this.inactiveColor = activeColor;

		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start tinted inactive; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final boolean isAdAllowed() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * An unavailable TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control-bar clicks. Play and pause go to the service as start commands; next and previous
	 * only move the local selection when the service holds another list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.indicator_repeat:
					// The repeat button cycles OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF,
					// with a toast for each step.
					switch (getRepeatMode()) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? Playlist.ShuffleMode.SHUFFLE
							: Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, newMode == Playlist.ShuffleMode.SEQUENTIAL
							? getString(R.string.audio_shuffle_is_off)
							: getString(R.string.audio_shuffle_is_on));
					break;

				case R.id.pause:
					if (playbackService != null) {
						Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
						startService(intent);
					}
					break;

				case R.id.play:
					if (playbackService != null) {
						// The play button hands this list to the service and plays its current
						// index, or index 0 when there is no list.
						playbackService.setPlaylist(currentPlaylist);
						playbackService.startPosition = 0;
						Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
						int currentTrack = currentPlaylist == null ? 0 : currentPlaylist.getCurrentIndex();
						intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

						startService(intent);

						getEventName();
						getString(R.string.Audio73638_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio73638");
					}
					break;

				case R.id.stop:
					if (playbackService != null) {
						Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
						startService(intent);
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
						startService(intent);
					} else {
						if (currentPlaylist != null) {
							// With no service on this list, next only moves the selection and
							// redraws the rows; it plays nothing.
							currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
						startService(intent);
					} else {
						if (currentPlaylist != null) {
							currentPlaylist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
	 * always cleared here, so callers that have those values must set them after calling this.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackMetadata2 trackMetadata) {
		String text;

		// TrackMetadata2.empty() is compared by reference, as a shared sentinel meaning "no data".
		if (trackMetadata != null && trackMetadata != TrackMetadata2.empty()) {
			String separator = System.getProperty("line.separator");
			String songTitle = trackMetadata.getSongTitle();
			// With a song title, the dialog title is the item title, a blank line, then the song;
			// otherwise it is just the item title.
			trackTitle = songTitle.length() > 0 ? audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;

			// The stream status block lists online or offline, current and unique listeners, peak,
			// maximum and bitrate, one per line.
			text = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator +
					getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			trackTitle = audioItem.title;
			text = "";
		}

		trackShoutcast = text;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file's
	 * existence on disk decides.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with what
	 * the service is playing. The activity field must be set before execute, since doInBackground
	 * dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio73638 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changedItem = false;

			if (activity.currentPlaylist != null && activity.cacheService != null) {
				// With the cache check disabled, the existence test below is never reached, so
				// every record flagged as downloaded is reset to not downloaded.
				boolean cacheCheckEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.playbackService != null) {
					// The playback item could have changed since the activity last ran
					boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.playbackService.getPlaylist());
					AudioItem playingItem = playingCurrentPlaylist ? activity.playbackService.getCurrentItem() : AudioItem.empty();

					int count = activity.currentPlaylist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean playingThisItem = item.isSameAs(playingItem);

							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									if (!(cacheCheckEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changedItem = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheCheckEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changedItem = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading when auto-download is on. Records
								// left as PLAYING or STREAMING for a track that is not the one
								// playing become STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !playingThisItem)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changedItem = true;
								}
							}

							// The playing item then takes its live state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingCurrentPlaylist && playingThisItem) {
								if (activity.playbackService.isPlaying()) {
									if (activity.playbackService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}

									changedItem = true;
								} else if (activity.playbackService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changedItem = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the file-existence checks run.
					int count = activity.currentPlaylist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									if (cacheCheckEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										// A downloaded item whose file is still present is skipped
										// without marking a change.
										continue;
									}

									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheCheckEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								changedItem = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changedItem;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// Runs on the UI thread; the rows are redrawn only when a record changed and the task
			// was not cancelled.
			Boolean changed = (Boolean) obj;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Called from the fetch callback. The task fields are cleared immediately and the dialog
	 * switch is posted to the UI thread.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
		infoTask = null;
		selectedItem = null;

		// Run on UI context
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_TRACK_INFO);
					showTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					// A failed fetch has already stored its URL in lastBadHtml, so isNewHtml is
					// false and the event is labelled "Invalid 7.html".
					Analytics.logEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets up the screen in order: inflate the controls, wire the buttons, set up the list,
	 * restore saved state, read the auto-play extra, then pick the playlist source: wait for a
	 * busy manager, load the stored file, or build from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio73638_activity_title);

		// Inflate the audio controls early on
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout, so later lookups such as the
			// music_controls search in applyThemeColor find the inflated view.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Add on click handlers
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean refreshCache = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			selectedItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved selectedItem means a track-info fetch was running when the state was saved;
			// refreshCache then forces a load with maximum age 0.
			if (selectedItem != null) {
				refreshCache = true;
			}
			trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// Need to load statusText before updatePlaybackUi
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Get auto play track, if any
		Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so a recreated activity does not
		// start the track again.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayFirst is always false after onCreate, so only an explicit AutoPlayTrack can
		// start playback automatically.
		autoPlayFirst = false;

		// While the manager is busy, no second request is sent; its broadcast will deliver the
		// list. The flags are computed only on fresh creation, because a restore already brings
		// them back.
		if (Audio73638_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73638_track_types, R.array.Audio73638_track_files);
			}

			if (Audio73638_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73638_track_types, R.array.Audio73638_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The normal maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms. It is 0 when the
				// track-info dialog was showing or a fetch was pending.
				loadPlaylist(!showingTrackInfo && !refreshCache ? (1000L * 60 * 60 * 24) : 0L);
			} else {
				// A non-expandable list is built from the resource arrays right away without the
				// manager. Because the service is usually not bound yet, auto-play waits for
				// onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio73638/playlist_79";
				Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio73638_track_files, R.array.Audio73638_track_titles,
						R.array.Audio73638_track_descriptions, R.array.Audio73638_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = this.getClass().getName();
				currentPlaylist = filledExpander.build();

				refreshList();
			}
		}

		// Set volume control to only control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyColors to take the colors from the toolbar theme.
		applyColors(-1);
	}

	private boolean isNewHtml(String html7Url) {
		// A null URL counts as not new. Any other URL is new unless it equals the last one whose
		// fetch failed.
		if (html7Url == null) {
			return false;
		}

		return !html7Url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is stored so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_ID_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling before a task exists leaves selectedItem and the dialog as
						// they are; only a running task is cancelled and cleared.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							selectedItem = null;

							removeDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no per-app write-settings permission, so this is always true
		// there.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which value; the cancel
		// listener covers back-press dismissal.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Records the pending request, then asks the user to open the system write-settings screen.
	 * The answer returns in onActivityResult under code 50, while declining or cancelling clears
	 * the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dradatec.karamna"));
								startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second gate after write-settings: storage permission. If it is granted, the sound is set at
	 * once. Otherwise the request is made directly, or after an explanation dialog, and finishes
	 * in onRequestPermissionsResult.
	 */
	private void setAsWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio73638.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// fall through
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission now.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_SOUND:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The pending fields are cleared only on this immediate path; the prompt paths clear
			// them in their callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm. An empty grant array, as when the
	 * prompt is interrupted, does nothing. The pending fields are cleared after any code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SYSTEM_SETTINGS: {
				// Back from the system settings screen. If access was granted, setAsWithPermission
				// runs again and may now ask for storage permission; otherwise the pending request
				// is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setAsWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast object is reused, so repeated calls update the same toast.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Checks each precondition in turn, with its own toast on failure: writable storage, a
	 * playlist, a valid index, a non-live track, and telephony for ringtones. The work is then
	 * handed to SetRingtoneService with the item, folder and type, and errors come back through
	 * SetRingtoneReceiver.
	 */
	private void setAudioAs(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist != null) {
			AudioItem audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

			if (audioItem != null) {
				if (!audioItem.type.isLiveStream()) {
					if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int ringtoneType) {
		int resId;

		// Callers in this class pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resId);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entry that matches the current mode each time the menu is
				// about to show.
				item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItem = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = repeatMenu.findItem(repeatModeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void restoreScroll() {
		// Uses the activity's own preferences, which are separate from the PREFERENCE_KEY file
		// that holds the modes.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// -1 means no row is fully visible; it is stored as 0 so restoreScroll gets a valid
			// position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, listIndex);
					if (currentPlaylist != null) {
						editor.putString(STATE_PLAYER_STATE, currentPlaylist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScroll();

		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (selectedItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, selectedItem);
		}

		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// omitted and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept only when showShareAction is set. Refresh is kept only for
		// expandable lists, and a spin requested earlier starts now that refreshItem exists.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * The track-info dialog shows the title and five optional sections, each hidden when its text
	 * is empty. The get-info dialog starts the fetch that later replaces it.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs on a later pass of the message
							// queue, after the new text is in place. It is restored only when
							// there is a description.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ID_GET_TRACK_INFO) {
			// Picks the fetch: no item removes the dialog with a toast, a live stream fetches
			// stream metadata, and other tracks read their tags from an asset or a remote URI.
			final AudioItem audioItem = selectedItem;

			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GET_TRACK_INFO);
							Toast.makeText(Audio73638.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

				return;
			}

			if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					selectedItem = audioItem;
					HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
						@Override
						public void onMetadataLoaded(TrackMetadata2 trackMetadata) {
							// A null result or the empty sentinel counts as a failed fetch.
							if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
								// Remember the URL so it is not fetched again
								lastBadHtml = audioItem.uri;
							}

							showTrackInfoDialog(audioItem, trackMetadata);
						}
					};

					HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
					infoTask = htmlTask;
					htmlTask.execute(new String[]{audioItem.uri});
				} else {
					// A URL that failed before skips the fetch and opens the dialog with empty
					// metadata.
					showTrackInfoDialog(audioItem, TrackMetadata2.empty());
				}
			} else {
				selectedItem = audioItem;

				// showTrackInfo clears album, artist and year, so the loaded tags are assigned
				// after it. A title is used only when it is non-empty.
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						infoTask = null;
						selectedItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_ID_GET_TRACK_INFO);
									showTrackInfo(audioItem, TrackMetadata2.empty());
									if (title != null && title.length() > 0) {
										trackTitle = title;
									}
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
						}
					}
				};

				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;

					try {
						String uri = audioItem.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Worked case: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null
						// or empty folder opens the URI as given.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						selectedItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_ID_GET_TRACK_INFO);
								}
							});
						}
					}
				} else {
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{audioItem.uri});
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the cache and playback services and registers the three local receivers. Binding
	 * completes asynchronously, so the updatePlaybackUi call at the end may still see no service.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheBound) {
			// cacheBound comes from bindService's return value, so a failed bind is retried on the
			// next start.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (!serviceBound && !serviceBinding) {
			// Bind music service
			serviceBinding = true;

			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter serviceIntentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, serviceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73638.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. playbackService stays set
	 * until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio73638_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Make sure items get re-bound
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Stops the blink and any running info task, so no callback reaches a destroyed screen
		// through infoTask.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem = null;

		playbackService = null;

		super.onDestroy();
	}

	/**
	 * Options menu. The shuffle items apply their mode but report false, so the superclass also
	 * sees them. The repeat items count as handled only when a list exists. Share and refresh
	 * build their own intents and requests.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				String text = "";
				String listeningText;

				// When the service has a track, the share text comes from its now-playing text and
				// visible URL; otherwise it comes from the list's current item.
				if (playbackService != null && playbackService.hasTrack()) {
					listeningText = playbackService.getNowPlayingText();
					if (listeningText != null && listeningText.length() > 0) {
						// The no-track placeholder is never shared as a listening text.
						if (!listeningText.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, listeningText);
						}
					}

					AudioItem audioItem = playbackService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isUrlVisible()) {
							if (text.length() > 0) {
								text += " ";
							}

							text += audioItem.uri;
						}
					}
				} else {
					if (currentPlaylist != null) {
						if (currentPlaylist.getCurrentIndex() != -1) {
							AudioItem audioItem = currentPlaylist.getCurrentItem();

							text = getListeningText(audioItem);
						}
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceHelper.getTitle(this, nameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.stop:
				if (playbackService != null) {
					Intent stopIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can return to it after the
				// expanded list arrives.
				saveScroll();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio73638_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio73638");
				Analytics.logEvent("Audio", "Refresh", null);
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
}
