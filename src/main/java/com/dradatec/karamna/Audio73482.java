package com.dradatec.karamna;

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

public class Audio73482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	/**
	 * File names given to the cache service each time it connects: CURRENT_FILE is set as its
	 * current file, then CACHE_FILE is merged and deleted.
	 */
	private static final String CURRENT_FILE = "audio_cache.dat";
	private static final String CACHE_FILE = "Audio73482_cache.dat";
	/**
	 * Playlist file named in every load, save and expand intent sent to the playlist manager under
	 * PLAYLIST_FILENAME_KEY.
	 */
	private static final String PLAYLIST_FILE = "Audio73482_playlist.json";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu checks it to
	 * start the animation late, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu entry is kept; it becomes true only for an expandable
	 * playlist, set in onCreate or restored from the saved state.
	 */
	private boolean needRefreshAction;
	private int displayRotation = -1;
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_PROGRESS = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
	 * clear it, onPrepareDialog fills the dialog only while it is set, and onCreate reloads the
	 * playlist with max age 0 when it comes back true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog fetches. onPrepareDialog for DLG_PROGRESS reads it, it
	 * is saved as a parcelable so a recreated activity restores it, and it is cleared when a
	 * result arrives, the fetch fails or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info page gave no metadata; isNewTrackInfoHtml compares
	 * against it so that page is not fetched again. Being volatile, a write is visible to reads on
	 * any thread.
	 */
	volatile String lastBadTrackInfoHtml;
	private boolean playlistExpandable;

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isAdAllowed asks it with the placement name "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	private int toolbarBackgroundColor;

	/**
	 * The stored preference wins. Because loadRepeatMode supplies OFF when nothing is stored, the
	 * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then the activity list, then the service,
	 * then SEQUENTIAL; the fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Intent actions and extra keys used with the playlist manager and the player service.
	 */
	private static final String LOAD_PLAYLIST_ACTION = "com.dradatec.karamna.Audio73482.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "com.dradatec.karamna.Audio73482.PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = "com.dradatec.karamna.Audio73482.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_FILENAME_KEY = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String TRACK_INDEX_KEY = "com.dradatec.karamna.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_KEY = "com.dradatec.karamna.extra.PLAYER_TYPE";
	private static final java.lang.String PLAYLIST_ID_KEY = "com.dradatec.karamna.extra.PLAYLIST_ID";
	private static final java.lang.String PLAYLIST_MANAGER_PREFIX_KEY = "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX";
	private static final java.lang.String TITLE_KEY = "com.dradatec.karamna.extra.TITLE";
	private static final String FROM_URI_KEY = "com.dradatec.karamna.extra.FROM_URI";
	private static final String AUTOPLAY_KEY = "com.dradatec.karamna.extra.AUTOPLAY";

	static final String PLAY_TRACK_ACTION = "com.dradatec.karamna.audio.action.PLAY";

	/**
	 * Keys for onSaveInstanceState; onCreate reads each value back under the same key.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String REFRESH_INPROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH_KEY = "NeedRefreshAction";
	private static final String GETTING_7_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private Playlist playlist;
	/**
	 * Passed to ResourceHelper.getTitle to build the fallback share text when no label can be made
	 * from an item.
	 */
	int lastTrackIndex = -1;
	/**
	 * Sound type (one of the three request codes) and track index of a permission flow in
	 * progress. They survive the trip to the system settings screen and the permission dialog, and
	 * each path resets both to -1 when the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Toast shortToast = null;
	/**
	 * Tints for controls and indicators; applyThemeColors replaces them in onCreate. The primary
	 * tint marks active shuffle and repeat modes, the accent tint inactive ones.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Delay in milliseconds before refreshPlaybackUi first posts seekBarUpdater; the updater then
	 * reposts itself with its own 1000 ms delay.
	 */
	private static final int MAX_UI_UPDATE_TIME = 1000;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind still in progress is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean autoPlayPending;
	/**
	 * Switches for the context menu entries; onCreateTrackContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected checks it again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	/**
	 * Flipped on each blinkTask tick, so the current time is shown on one tick and hidden on the
	 * next.
	 */
	private boolean progressVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * and the progress dialog cleanup post through it because their callers may run elsewhere.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
	 * once, by whichever of the service connection and refreshList first finds both a playlist and
	 * a service, and reset to -1 whether it played or not.
	 */
	private int autoPlayTrack = -1;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and saved across
	 * recreation. Several handlers compare it with no_track to decide whether to overwrite the
	 * title.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as the busy indicator.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Without a menu item yet, the animation is started once the menu is created
		refreshInProgress = refreshMenuItem == null;
	}

	/**
	 * Collapses the action view and clears the flag, so a menu built later does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's serviceReference; the null checks on
			// audioService below also cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls from the service before the playlist hand-over below.
			refreshPlaybackUi();
			if (audioService != null) {
				// A paused service on this list starts the blinking time, just as a Paused
				// broadcast would.
				if (isServiceOnCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					// serviceList is the list the service had before this connection touched
					// anything.
					Playlist serviceList = audioService.getPlaylist();
					// Taken before the list is handed over, so autoplay runs under the same guard as the
					// list refresh and never switches away from another playlist that is playing.
					boolean autoPlayAllowed = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
					// If the service already has a non-empty list, the activity adopts the
					// service's own instance when it is the same playlist, so both share one
					// current index and order; a different playlist stays in the service
					// untouched. If the service has no list or an empty one, it is given the
					// activity's list.
					if (serviceList != null
							&& serviceList.size() != 0) {
						if (playlist.isSamePlaylist(serviceList)) {
							playlist = serviceList;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// The track from the launch intent plays only when autoPlayAllowed holds; it
					// is cleared either way so it cannot fire a second time.
					if (autoPlayTrack >= 0) {
						if (autoPlayAllowed) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are redrawn through getShuffleMode and getRepeatMode, so the stored
			// preference decides what they show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	private static final String PLAYLIST_FOLDER = "Audio73482/playlist_26";
	private static final String SELECTED_PLAYLIST_PATH = "com.dradatec.karamna.AudioActivity";
	private static final String AUDIO_LIST3_SELECTED_LIST_INDEX = "listIndex";
	private static final String AUDIO_LIST3_PLAYBACK_STATE_KEY = "playerState";
	private static final String AUDIO_LIST3_PLAYER_CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_PATH = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PATH = "PLAYLIST_MODE";
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Each bind points the cache service at CURRENT_FILE first and then asks it to merge
			// and delete CACHE_FILE.
			audioCacheService.setCurrentFile(CURRENT_FILE);
			audioCacheService.mergeAndDeleteFile(CACHE_FILE);

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops the loader reference along with the connection.
			pendingLoader = null;
		}

	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Makes the current time blink while paused. The service connection, the Paused broadcast and
	 * a finished playlist load start it; showTimeCurrent stops it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible
						? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	private PlaylistLoader pendingLoader;

	/**
	 * Moves the seek bar to the service position and reposts itself after 1000 ms for as long as
	 * the service reports playing, so the loop ends once playback stops. onStop sets seekBar to
	 * null, which also ends it on the next run.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00; setProgress limits the -1 to the bar's minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Only the file name travels in the intent, so the list itself is placed in the manager's
	 * static slot before the save starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null,
				this, Audio73482_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILE);
		Audio73482_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and forces the time visible, since the timer may have stopped on a tick
	 * that hid it.
	 */
	private void showTimeCurrent() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins the non-empty fields into a label. Title T, artist A, album B, year Y gives "T (A, B,
	 * Y)"; with no album it gives "T (A, Y)"; with only a title it gives "T". Remote items append
	 * a space and the uri. With no title, the label is the uri alone. A non-empty label is wrapped
	 * in `listening_to`; an empty one is returned as "", so callers use their fallback.
	 */
	private String getTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				String album = audioItem.album;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				String year = audioItem.year;
				boolean hasYear = false;
				if (year != null && year.length() > 0)
					hasYear = true;
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = title + " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				} else {
					trackLabel = title;
				}
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0)
						trackLabel += " ";
					trackLabel += audioItem.uri;
				}
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0)
					trackLabel = audioItem.uri;
			}
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE, passing maxAgeMilliseconds as an extra.
	 * onCreate passes 0 while track info is showing or pending and 86,400,000 ms (24 hours)
	 * otherwise; onRestart passes 24 hours. PlaylistManagerReceiver handles PLAYLIST_LOADED, and
	 * on PLAYLIST_NOT_LOADED it expands the list from resources.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this,
				Audio73482_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILE);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called by the live-stream fetch listener. The task and pending item are cleared at once, and
	 * the dialog text is built and shown from a runnable on mainHandler, after the progress dialog
	 * is removed.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_PROGRESS);
					String lineSeparator = System.getProperty("line.separator");
					String shoutcastInfo = "";
					// Null metadata, or the shared empty instance (compared by identity), leaves
					// just the item title and no status block.
					if (metadata == null || metadata == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
					} else {
						// With a song title S, the title becomes the item title, a blank line,
						// then S; an empty song title leaves the item title alone.
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
								: item.title;
						// The status block holds five parts: online or offline, current and unique
						// listeners, peak, maximum, then bitrate, each ended by a line separator
						// except the last.
						shoutcastInfo = getString(metadata.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);

					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = item.description;
					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the scroll position restarts at the top.
					scrollPositionReset();
					showingTrackInfo = true;
					Audio73482.this.showDialog(DLG_TRACK_INFO);
					// After a failed fetch the listener has just stored item.uri as the last bad
					// page, so such a case logs "Invalid 7.html".
					Analytics.logEvent(PREFERENCES_KEY, "Show Track Info",
						isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it primary; SEQUENTIAL and any other mode
	 * reset the shuffle icon and tint it with the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity list, the service list, the indicator and the stored
	 * preference, in that order. Switching to SHUFFLE reshuffles the activity list; the service
	 * list is reshuffled unless hasSameOrder reports it already matches that list, or always when
	 * there is no activity list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist))
						serviceList.shuffle();
				} else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PATH, mode.name());
				// commit writes synchronously, so a getShuffleMode call right after already reads
				// the new mode.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

	}

	/**
	 * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in primary,
	 * ALL_TRACKS the repeat icon in primary; other values fall back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through its setRepeatMode, while the activity list gets the
	 * field set; then the indicator, stored preference and optional toast follow as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PATH, mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String alert, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(alert)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. While the service is on another playlist, play is shown
	 * whatever playing says. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlay = !playing;
		if (isServiceOnCurrentPlaylist()) {
			showPlay = !playing;
		} else {
			showPlay = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without a connected cache service or with a null or empty name; otherwise checks
	 * whether the path the service builds for the name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the one uri that last failed. Only one failing uri is held: after
	 * page A fails and then page B fails, A can be fetched again.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Records the request, then applies the sound at once when storage writing is already granted,
	 * otherwise asks for it. A denied-before case first explains why through a confirm dialog. The
	 * answer reaches onRequestPermissionsResult, which takes the track from pendingTrackIndex.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio73482.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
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
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Any code other than the three sound codes sets nothing but still clears the pending
			// fields.
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One Toast is created on first use and its text replaced on each later call; null or empty
	 * messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (shortToast == null) {
				shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (shortToast != null) {
				shortToast.setText(message);
				shortToast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * From Android M on, writing system settings needs the user's grant in the system settings
	 * screen. OK opens that screen for this package, and onActivityResult continues with the
	 * storage step if the grant was given; Cancel or back ends the flow.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dradatec.karamna"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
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

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * -1 means take the toolbar theme's primary text color; if no toolbar_theme attribute is set,
	 * primaryColor keeps its previous value. accentColor is the toolbar theme's secondary text
	 * color derived from primaryColor, or primaryColor itself when there is no toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
				color = ThemeUtils.getPrimaryTextColor(toolbarThemeContext);
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getSecondaryTextColor(toolbarThemeContext, primaryColor);
		}

		// Buttons, title and times take the primary tint; the shuffle and repeat indicators take
		// the accent tint until their update methods retint an active mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for a ringtone; the first that fails shows a long toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and its
	 * error broadcast comes back through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so handlers comparing it with
	 * no_track see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The index is selected on the activity list first, even if no item or service follows. The
	 * service then gets the whole list and a play intent carrying the index. trackTitleView is
	 * dropped so the next setTrackTitle looks it up again. Without a connection yet, it binds and
	 * the connection refreshes the controls; otherwise they are refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX_KEY, trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
	 * callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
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
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio73482_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	private static final String PREFERENCES_KEY = "Audio";

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the write-settings screen is handled here. If the grant was given and a request is
	 * pending, the storage step follows; otherwise the pending request is dropped. super runs in
	 * every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play gives the service the activity's list and plays its current index, or 0
					// with no list, so the service switches to this list even if it was playing
					// another.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(TRACK_INDEX_KEY, playlist != null
							? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE_KEY, 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio73482_activity_title);
					Analytics.logEvent("Audio",
							"Play", "Audio73482");
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					} else {
						// While the service is on another list, prev and next only move the
						// selection in this list and redraw it, without starting playback.
						if (id == R.id.prev) {
							if (isServiceOnCurrentPlaylist()) {
								Intent intent = new Intent(
										audioService.getPreviousAction(), null, this,
										audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
											.show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isServiceOnCurrentPlaylist()) {
									Intent intent = new Intent(
											audioService.getNextAction(), null, this,
											audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
											adapter.notifyDataSetChanged();
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
												.show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// Toggles between SEQUENTIAL and SHUFFLE; any mode other than
									// SEQUENTIAL switches to SEQUENTIAL.
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									else
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatMode();
										// Each press moves one step in the cycle OFF, ONE_TRACK,
										// ALL_TRACKS, back to OFF, with a toast naming the new
										// mode.
										switch (mode) {
											case OFF:
												mode = Playlist.RepeatMode.ONE_TRACK;
												setRepeatMode(mode, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												mode = Playlist.RepeatMode.ALL_TRACKS;
												setRepeatMode(mode, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												mode = Playlist.RepeatMode.OFF;
												setRepeatMode(mode, getString(R.string.repeat_is_off));
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id is the row index, as added in
		// onCreateTrackContextMenu; the sound groups reuse the three request codes. An item id of
		// -1 goes straight to super.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// onPrepareDialog for DLG_PROGRESS starts the fetch from
							// pendingTrackItem, so the field is set before showDialog.
							pendingTrackItem = audioItem;
							Audio73482.this
								.showDialog(DLG_PROGRESS);
						}
					}
					break;
				case RINGTONE_REQUEST_CODE:
					if (ringtoneEnabled) {
						// The write-settings grant is checked first; the storage-permission step
						// runs only once it is granted.
						if (canWriteSettings()) {
							requestRingtonePermission(RINGTONE_REQUEST_CODE,
									itemId);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE,
									itemId);
						}
					}
					break;
				case NOTIFICATION_REQUEST_CODE:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(NOTIFICATION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
						}
					}
					break;
				case ALARM_REQUEST_CODE:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(ALARM_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						String text = null;
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								text = getTrackLabel(audioItem);
								// An empty label falls back to listening_to with the resource
								// title for lastTrackIndex.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ResourceHelper.getTitle(this, lastTrackIndex));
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
						if (intent != null)
							startActivity(intent);
					}
					break;
				default:
					Intent cacheIntent;
					// Cache and playback actions form a second switch; a group unknown here goes
					// to super.
					switch (groupId) {
						case 19: // delete from cache
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									cacheIntent = null;
									// With no connected cache service the delete is sent as a
									// started-service intent carrying the uri; with one it is
									// called directly.
									if (audioCacheService == null) {
										cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);
										cacheIntent.putExtra(FROM_URI_KEY,
                                                audioItem.uri);
									} else {
										audioCacheService.deleteCachedFile(audioItem.uri);
									}
									if (cacheIntent != null)
										startService(cacheIntent);
								}
							}
							break;
						case 11: // download and play
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null
										&& audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
									// The play intent is wrapped in a PendingIntent that the cache
									// service receives with the download. It carries the track
									// index, playlist id, manager prefix, the title when present
									// and a second PendingIntent that reloads PLAYLIST_FILE. Each
									// PendingIntent gets its own RequestCodes.next() value, since
									// intents that differ only in extras would otherwise match one
									// PendingIntent.
									int requestId = RequestCodes.next();
									Playlist currentList = playlist;
									String title = audioItem.title;
									Intent playIntent = new Intent(
											PLAY_TRACK_ACTION, null, this,
											AudioService.class);
									playIntent.putExtra(TRACK_INDEX_KEY, itemId);
									playIntent.putExtra(PLAYER_TYPE_KEY, 0);
									if (currentList != null) {
										playIntent.putExtra(PLAYLIST_ID_KEY, currentList.id);
									}
									playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Audio73482_PlaylistManager.getPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra(TITLE_KEY, title);
									}
									Intent loadIntent = Audio73482_PlaylistManager.createLoadIntent(
											this, PLAYLIST_FILE);
									playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this,
											requestId, playIntent, 0);
									if (pendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.startDownload(
													audioItem.uri, false,
													true, pendingIntent);
										} else {
											cacheIntent = new Intent(
													"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
											cacheIntent.putExtra(FROM_URI_KEY,
                                                    audioItem.uri);
											cacheIntent.putExtra(AUTOPLAY_KEY, true);
											cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(cacheIntent);
										}
										getEventName();
										getString(R.string.Audio73482_activity_title);
										Analytics.logEvent("Audio",
												"Play", "Audio73482");
									} else {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						case 12: // download
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null
										&& audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
									cacheIntent = null;
									// Plain download without autoplay: an intent when the cache
									// service is not connected, a direct call when it is.
									if (audioCacheService == null) {
										cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										cacheIntent.putExtra(FROM_URI_KEY, audioItem.uri);
										cacheIntent.putExtra(AUTOPLAY_KEY, false);
									} else {
										audioCacheService.downloadFile(
                                                audioItem.uri,
                                                false);
									}
									if (cacheIntent != null)
										startService(cacheIntent);
								}
							}
							break;
						case 13: // cancel download
							if (playlist != null) {
								// Cancelling needs a connected cache service; without one nothing
								// happens.
								if (audioCacheService != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
									}
								}
							}
							break;
						case 14: // play
						case 15:
							playTrack(itemId);
							getEventName();
							getString(R.string.Audio73482_activity_title);
							Analytics.logEvent("Audio",
									"Play", "Audio73482");
							break;

						case 16: // pause
							// Pause acts only when the row is the service's current track on the
							// same playlist; other rows are ignored. Stop below follows the same
							// rule.
							if (audioService != null) {
								if (playlist != null) {
									boolean playingList = playlist
											.isSamePlaylist(audioService.getPlaylist());
									boolean playingItem = playingList
											&& playlist
											.isCurrentIndex(itemId);
									if (playingItem) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										Intent pauseIntent = new Intent(audioService.getPauseAction(),
												null, this, audioService.getClass());
										startService(pauseIntent);
									}
								}
							}
							break;
						case 17: // stop
							if (audioService != null) {
								if (playlist != null) {
									boolean playingList = playlist
											.isSamePlaylist(audioService.getPlaylist());
									boolean playingItem = playingList
											&& playlist
											.isCurrentIndex(itemId);
									if (playingItem) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										Intent stopIntent = new Intent(audioService.getStopAction(),
												null, this, audioService.getClass());
										startService(stopIntent);
									}
								}
							}
							break;
						case 18: // reset position
							// The playing row is sought to 0 and its stored cache progress reset;
							// another row only has its stored progress reset, which needs the
							// cache service. The list is redrawn only when something changed.
							if (audioService != null) {
								boolean refresh = false;
								if (playlist != null) {
									boolean playingList = playlist
											.isSamePlaylist(audioService.getPlaylist());
									boolean playingItem = playingList
											&& playlist
											.isCurrentIndex(itemId);
									if (playingItem) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null)
											audioCacheService.setProgress(
													playlist.getUri(itemId), 0);
										refresh = true;
									} else {
										if (audioCacheService != null) {
											audioCacheService
													.setProgress(
															playlist.getUri(itemId),
															0);
											refresh = true;
										}
									}
									if (refresh) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
							}
							break;
						default:
							return super.onContextItemSelected(item);
					}
					break;
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio73482_activity_title);
		// The controls layout is inflated into the stub before the buttons below are looked up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean playlistIsPresent = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_7_KEY);
			// A saved pending item means an info fetch was under way, which makes the load below
			// use max age 0.
			if (pendingTrackItem != null)
				playlistIsPresent = true;
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean(REFRESH_INPROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		// Autoplay is read from the intent only on a fresh start, so recreation after a rotation
		// does not start it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;


		// While the manager is still loading, no new load is started and the refresh animation
		// resumes if it is expanding; the result is handled by PlaylistManagerReceiver.
		if (Audio73482_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Computed only on a fresh start; after recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73482_track_types, R.array.Audio73482_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio73482_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73482_track_types, R.array.Audio73482_track_files);
			// An expandable list is loaded through the manager. Otherwise the list is built at
			// once from the resource arrays with the stored modes and shown.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || playlistIsPresent
						? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio73482_track_files,
						R.array.Audio73482_track_titles, R.array.Audio73482_track_descriptions,
						R.array.Audio73482_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DLG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String label = getString(R.string.getting_track_info);
				progressDialog.setMessage(label);
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch, forgets the pending item and removes the
				// dialog so the next showDialog creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DLG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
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
			if (refreshInProgress)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can return the list
				// to it.
				saveScrollState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio73482_activity_title);
				Analytics.logEvent("Audio",
						"Refresh", "Audio73482");
				Analytics.logEvent(PREFERENCES_KEY, "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Share text comes from the service's now-playing text, skipped when it equals
				// no_track, plus the uri for a remote item. Without a service track it is the
				// activity list's current item label. If all give nothing, a fallback title is
				// used.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackName);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = getTrackLabel(audioItem);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							ResourceHelper.getTitle(this, lastTrackIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row and the list's playback state and index for
		// restoreScrollPosition.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the five sections; an empty or null value hides the section's heading, line and
		// text together. The title falls back to track_has_no_title.
		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (field != null) {
						field.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					field = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoArtist);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (field != null)
							field.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					field = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoAlbum);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (field != null)
							field.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					field = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoYear);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (field != null)
							field.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoShoutcast);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (field != null)
							field.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					field = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (field != null) {
							field.setText(trackInfoDescription);
							field.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the text is laid out;
								// trackInfoScrollY is 0 for a new dialog and the saved value after
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (field != null)
							field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DLG_PROGRESS) {
			// Three routes: a live stream fetches its status page, an asset reads its tags from
			// the asset file, and anything else is read remotely. Each route ends in a listener
			// that clears the task, removes the progress dialog and shows DLG_TRACK_INFO.
			final AudioItem thisItem = pendingTrackItem;
			if (thisItem != null) {
				if (thisItem.type.isLiveStream()) {
					// A live stream whose page failed last time gets empty metadata at once
					// instead of a new fetch.
					if (isNewTrackInfoHtml(thisItem.uri)) {
						pendingTrackItem = thisItem;
						HtmlFetchTask.Listener fetchListener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								if (metadata == null) {
									// Remember the failing page so it is not requested again
									lastBadTrackInfoHtml = thisItem.uri;
									metadata = TrackMetadata2.empty();
								}
								showTrackInfo(thisItem, metadata);
							}
						};
						HtmlFetchTask fetchTask = new HtmlFetchTask(fetchListener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{thisItem.uri});
						return;
					}
					showTrackInfo(thisItem, TrackMetadata2.empty());
					return;
				}
				pendingTrackItem = thisItem;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DLG_PROGRESS);
						trackInfoTitle = title != null && title.length() > 0 ? title : thisItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = thisItem.description;
						scrollPositionReset();
						showingTrackInfo = true;
						showDialog(DLG_TRACK_INFO);
					}
				};
				// Each exit from the asset route returns, so the remote task below runs only for
				// items that are neither live streams nor assets.
				if (thisItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetInfoTask;
					try {
						String path = thisItem.uri;
						// A null `playlist` means no folder. An asset path is prefixed with the
						// playlist folder when one is set, e.g. folder "f" and uri "a.mp3" open
						// "f/a.mp3".
						String folderToParse = playlist != null ? playlist.folder : null;
						if (folderToParse != null && !"".equals(folderToParse))
							path = folderToParse + "/" + path;
						AssetFileDescriptor assetFileDescriptor = getAssets()
								.openFd(path);
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						return;
					} catch (final IOException e) {
						// On a failed open the progress dialog is removed through mainHandler and
						// no info dialog appears.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null)
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DLG_PROGRESS);
								}
							});
						return;
					}
				}
				RemoteInfoTask loaderTask = new RemoteInfoTask(infoListener);
				trackInfoTask = loaderTask;
				loaderTask.execute(new String[]{thisItem.uri});
				return;
			}
			// With no pending item the progress dialog is closed and the failure logged.
			if (mainHandler != null)
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DLG_PROGRESS);
					}
				});
			Analytics.logEvent(PREFERENCES_KEY, "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current modes; an unexpected repeat mode checks
		// OFF.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resId;
				switch (getRepeatMode()) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant applies the sound to pendingTrackIndex; a denial does nothing. The pending
		// fields are cleared after any result.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list reacts: status EXPANDED expands again and SAVED reloads with a
		// 24-hour max age; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio73482_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a fetch is pending; onCreate treats a restored item as a fetch to
		// resume.
		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_7_KEY, pendingTrackItem);
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadTrackInfoHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// Scroll Y is read only while the dialog is up; otherwise the key is absent and onCreate
		// reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(REFRESH_INPROGRESS_KEY, refreshInProgress);
		outState.putBoolean(NEEDS_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action; the service's list is handled in playerConnection once it
		// connects.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(PLAYER_TYPE_KEY, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Stores bindService's result at once, so onStop unbinds even if the connection has
			// not arrived yet.
			cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
		// them. Each is created only when null and onStop sets it back to null, giving one
		// registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
		}
		// Without a connection yet, this shows the no-track state until playerConnection refreshes
		// again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless a save is already running. The service is unbound whenever a
	 * bind was requested. The cached views are dropped so the next refresh looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio73482_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled so it does not keep working on a stopped activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The service connection starts the blink again after the next bind if playback is paused.
		showTimeCurrent();
		// The title and seek bar are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Does nothing if the layout has no seek bar. A service on this list gets the bar enabled, its
	 * maximum set to the duration and the title and times filled in; with no service, or one on
	 * another list, the controls reset to no_track and 0:00 and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				if (isServiceOnCurrentPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());
						// The title is replaced only when the view is not looked up yet, nothing
						// is recorded, or it shows no_track; otherwise broadcasts keep it current.
						if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						int total = audioService.getDuration();
						// A duration of -1 shows 0:00 as the total.
						if (total != -1) {
							setTotalTime(TimeFormatter.format(total));
						} else {
							setTotalTime("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(seekBarUpdater,
									MAX_UI_UPDATE_TIME);
					} else {
						seekBar.setProgress(0);
					}
					// A drag by the user seeks the service only while it is on this list; the time
					// label follows the drag either way.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isServiceOnCurrentPlaylist()) {
									audioService
											.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
					updatePlayPauseButtons(audioService.isPlaying());
				} else {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					showTimeCurrent();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeCurrent();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected final void applyThemeColor(int deviceToolbarBackgroundColor, int deviceThemeColor) {
		// -1 keeps the toolbar background; the theme color goes to applyThemeColors, where -1
		// again means theme defaults.
		if (deviceToolbarBackgroundColor != -1) {
			toolbarBackgroundColor = deviceToolbarBackgroundColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null)
				toolbarLayout.setBackgroundColor(toolbarBackgroundColor);
		}
		applyThemeColors(deviceThemeColor);
	}

	private void scrollPositionReset() {
		trackInfoScrollY = 0;
	}

	/**
	 * Puts a list with only id, source, modes and owner into the manager's static slot and asks
	 * the manager to fill it from the four resource arrays and save it to PLAYLIST_FILE. The
	 * refresh animation started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null,
				getApplicationContext(), Audio73482_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio73482_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio73482_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio73482_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio73482_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio73482_track_types);
		intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILE);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later swaps the list into it, then restores the
	 * scroll position. With a service and a list, pending autoplay plays only when the service is
	 * stopped, or paused on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio73482);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistIsService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsService))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playlistIsService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsService))
						playTrack(0);
				} else {
					// Nothing pending, so autoPlayPending is left as it is.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service's current track
	 * selected.
	 */
	private void updateServicePlaylist(Playlist updatePlaylist) {
		if (audioService != null && updatePlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.clearCache();
				// When the service list differs from the activity list, its index is carried over
				// only if it is the same playlist; a different playlist makes the method return
				// without touching the service.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(updatePlaylist))
						return;
					// Keep the track the service is playing selected in the new list
					int trackIndex = serviceList.getCurrentIndex();
					// The carried index is checked against the new list. If it is -1, out of range
					// or points at another track, the track is searched by item, then by uri.
					// Example: the service at index 3 playing x.mp3, and the new list has x.mp3 at
					// 5, so index 5 is selected.
					if (trackIndex == -1 || !updatePlaylist.isValidIndex(trackIndex) || !AudioItem.isSameTrack(
							updatePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = updatePlaylist.indexOf(currentTrack);
							if (trackIndex == -1)
								trackIndex = updatePlaylist.indexOf(currentTrack.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (updatePlaylist.isValidIndex(trackIndex)) {
						updatePlaylist.setCurrentIndex(trackIndex);
					}
				}
				// With no service list this copy is skipped, but the new list is still handed over
				// below.
				updatePlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatePlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Holds the repeat and shuffle modes in a named file; scroll state uses the activity's own
	 * preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(SELECTED_PLAYLIST_PATH, MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
		if (listPrefs != null) {
			// Defaults to row 0 when nothing was saved.
			int listIndex = listPrefs.getInt(AUDIO_LIST3_SELECTED_LIST_INDEX,
					0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// A list without a fully visible row stores row 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
			if (listPrefs != null) {
				SharedPreferences.Editor editor = listPrefs.edit();
				if (editor != null) {
					editor.putInt(AUDIO_LIST3_SELECTED_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(
								AUDIO_LIST3_PLAYBACK_STATE_KEY,
								playlist.playbackState.name());
						editor.putInt(
								AUDIO_LIST3_PLAYER_CURRENT_TRACK_KEY,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode
                .valueOf(prefs.getString(REPEAT_MODE_PATH,
						Playlist.RepeatMode.OFF.name())) : null;
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode
                .valueOf(prefs.getString(SHUFFLE_MODE_PATH,
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}

	/**
	 * Gate used by the controls and receivers: true only when both exist and isSamePlaylist
	 * matches the service's list.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M the permission needs no user grant, so the answer is true.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE gives
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int visibleId) {
		// Group ids here must match the cases in onContextItemSelected, and the item id carries
		// the row index. Track info is added only for a non-null item, and the ringtone entry also
		// needs telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(visibleId)) {
				AudioItem audioItem = playlist.getItem(visibleId);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, visibleId, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony())
					menu.add(RINGTONE_REQUEST_CODE, visibleId, 0,
							R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(NOTIFICATION_REQUEST_CODE, visibleId, 0,
							R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(ALARM_REQUEST_CODE, visibleId, 0,
							R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, visibleId, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		// A negative index is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio73482_activity_title);
		Analytics.logEvent("Audio",
				"Play", "Audio73482");
	}

	/**
	 * Brings the cache service's records for each item of the activity list in line with the files
	 * on disk and with what the player is doing, and redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio73482 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean maintainCache = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with an empty item,
					// so isNowPlaying stays false and no record gets a playing state.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							boolean isNowPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(cacheUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone. A record in state DOWNLOADED without the mark
								// gains it if the file is present, or returns to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(cacheUrl, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(cacheUrl, true);
									} else {
										activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED items that can be downloaded and
								// are not live streams are downloaded; PLAYING or STREAMING
								// records of items not now playing become STOPPED.
								if (maintainCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri, false);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playing || !isNowPlaying)) {
									activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The now-playing item gets STREAMING or PLAYING while playing and
							// PAUSED when paused; in any other state it is skipped.
							if (playing && isNowPlaying) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(cacheUrl, cacheState);
								modified = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded mark and DOWNLOADED state are
					// reconciled, and playing states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							if (activity.audioCacheService.isInCache(cacheUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									activity.audioCacheService.setDownloaded(cacheUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(cacheUrl, true);
									} else {
										activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Reports whether any record changed, so onPostExecute redraws only then.
			return modified;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Skipped after cancellation, since onStop may already have ended the activity's
			// session.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				// Only the error broadcast has an effect, a long toast with the service's message;
				// the success broadcast is ignored.
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
					Toast.makeText(Audio73482.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays a different list.
			if (!isServiceOnCurrentPlaylist())
				return;

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_KEY, 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows pause, the service's text and 0:00 before any position
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeCurrent();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showTimeCurrent();
						break;
					// Stopped resets bar and time and blanks the title, unless it is null or
					// already no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTimeCurrent();
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					// Paused shows play and makes the time blink; the list is redrawn after every
					// state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.dradatec.karamna.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter
								.format(position));
					}
				} else {
					if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
						// Empty text becomes no_track. Non-empty text while stopped blanks the
						// title, unless it is null or already shows no_track.
						if (nowPlayingText == null || nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.no_track);
						else {
							if (audioService != null) {
								if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
									if (statusText == null || statusText.equals(getString(R.string.no_track))) {
									} else {
										nowPlayingText = "";
									}
								}
							}
						}
						setTrackTitle(nowPlayingText);
					} else {
						if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
						} else {
							if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
								String error = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
								// An error message replaces the title; a missing message leaves it
								// unchanged.
								if (error != null)
									setTrackTitle(error);
							}
						}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED adopt the manager's list with the stored modes, pass it through
			// updateServicePlaylist and redraw. Only LOADED saves it back and refreshes the
			// controls; NOT_LOADED expands from resources instead.
			boolean startPlayerService;
			if ("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// Decided against the list held before the swap: the service gets the new list
					// only if it has none or was on this playlist.
					startPlayerService = serviceList == null
							|| serviceList.isSamePlaylist(playlist);
				} else {
					startPlayerService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio73482_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (startPlayerService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isServiceOnCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null)
									blinkTask.start();
							}
						}
					}
				}
			} else {
				if ("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						if (audioService != null) {
							Playlist serviceList = audioService.getPlaylist();
							startPlayerService = serviceList == null
									|| serviceList.isSamePlaylist(playlist);
						} else {
							startPlayerService = false;
						}
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist newPlaylist = Audio73482_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							updateServicePlaylist(playlist);
							refreshList();
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							if (startPlayerService) {
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
						// Ends the animation started by expandPlaylist, even when the manager
						// returned no list.
						stopRefreshAnimation();
					} else {
						if ("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else {
							if ("com.dradatec.karamna.Audio73482.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusString = intent.
										getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
								if (statusString != null) {
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);
									// Only ERROR_EXPANDING is handled, by stopping the refresh
									// animation; valueOf throws for an unknown status name.
									switch (status) {
										case ERROR_EXPANDING:
											stopRefreshAnimation();
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

}
