/*
 * Runs an audio player screen: a RecyclerView lists the tracks of a Playlist, and play, pause,
 * previous, next, shuffle and repeat controls drive a bound AudioService, while a bound
 * AudioCacheService handles downloads and cached files. When the playlist is expandable, tracks
 * come from Audio74390_PlaylistManager. Load, expand and save requests go out as service intents,
 * the results come back as local broadcasts to PlaylistManagerReceiver, and it swaps in the new
 * Playlist and hands it to the player. Otherwise the list is built straight from resource arrays
 * in onCreate. Both services are bound and all three receivers registered in onStart, and released
 * in onStop. The playback UI follows AudioServiceReceiver broadcasts and a one-second progress
 * runnable. Context menu actions set a track as a system sound after permission checks, share it,
 * download it or show a track info dialog filled by background tasks, and shuffle and repeat modes
 * persist in SharedPreferences.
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
 * Serves as the click listener for every transport button and as all three listeners handed to
 * PlaylistAdapter in refreshPlaylistView, so row taps and row context menus land in
 * onTrackClicked, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio74390 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener,
		ActivityCallbacks.PlaybackErrorListener {
	/**
	 * Sound kinds sent to SetRingtoneService and named by soundTypeName. Their values 1, 2 and 4
	 * differ from the request codes below, so requestStoragePermissionAndSet and
	 * onRequestPermissionsResult translate a request code into one of these before calling
	 * setAsSound.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 4;
	/**
	 * These codes play two roles: they are the ringtoneType argument of the permission helpers and
	 * the requestCode passed to ActivityCompat.requestPermissions. That lets
	 * onRequestPermissionsResult tell from the code alone which sound to set once storage access
	 * is granted.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission
	 * and checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 * DIALOG_GETTING_URL shows a spinner while track details load, and DIALOG_TRACK_INFO shows the
	 * result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_URL = 3;
	/**
	 * Context menu group ids. The item id of each entry carries the list position, and
	 * onContextItemSelected reads the position back from getItemId and dispatches on the group.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_PLAY_NOW = 11;
	private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_NOW = 14;
	private static final int GROUP_ID_PLAY_MEDIA = 15;
	private static final int GROUP_ID_PAUSE_MEDIA = 16;
	private static final int GROUP_ID_STOP_MEDIA = 17;
	private static final int GROUP_ID_SKIP_TO_START = 18;
	private static final int GROUP_ID_DELETE = 19;
	/**
	 * Keys in the "com.dradatec.karamna.AudioActivity" preferences. Each holds an enum name() and
	 * is parsed back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static boolean enabled = true;
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	/**
	 * Passed to ResourceHelper.getTitle to build share text when neither the player nor the item
	 * yields any text.
	 */
	int fallbackTitleId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * A permission request in flight: the request code and the playlist position it applies to. -1
	 * means none is pending. Both are set before any asynchronous permission step and reset to -1
	 * once it is handled, declined or cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlaylistLoader playlistLoader;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int backgroundColor;
	/**
	 * Initial tint values. applyColors replaces both at the end of onCreate and from
	 * applyThemeColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 * serviceBinding marks a bindService call still in flight, so onStart does not bind twice.
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Remembers a refresh animation that was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is found. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set for expandable playlists,
	 * whose contents the manager can rebuild.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Flips on each blink tick, so the current-time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each run shows or hides the current-time label according to blinkOn and then flips it. The
	 * timer is started when the service reports Paused and stopped through stopBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily in setCurrentTime, so a tick can arrive before it
			// exists.
			if (currentTimeView == null) {
				return;
			}
			currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int displayRotation = -1;
	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
	 * it, and it is reset even when playing is not allowed.
	 */
	private int pendingAutoPlayIndex = -1;
	private boolean autoPlayPending;

	/**
	 * tracks whether our activity is being destroyed because of a configuration change.
	 */
	private boolean retaining;
	/**
	 * On connect: take the service from the binder, refresh the controls, restart the blink if
	 * paused, reconcile the playlists, and then run any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The binder carries the service through serviceReference, so audioService can still
			// be null after this, which is why later steps test it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// Computed before any handover, so it reflects what the service was doing:
				// stopped, or paused on a different list. For example, paused on another playlist
				// allows auto-play, while paused on this one does not, so a paused track is not
				// restarted.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(current));
				// A service with no tracks simply takes this playlist, from position 0 and without
				// auto-play.
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// The service already holds this playlist, so its instance is adopted here.
					// The list then shows the service's current index and state instead of a stale
					// copy.
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}

				// The pending index is cleared whether or not it played, so a later reconnect
				// cannot start it again.
				if (pendingAutoPlayIndex >= 0) {
					if (autoPlayAllowed) {
						playTrack(pendingAutoPlayIndex);
					}
					pendingAutoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs after the service is known, because currentShuffleMode and currentRepeatMode
			// fall back to the service's modes when nothing else is available.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, selects "audio_cache.dat" as the cache file first and then merges and deletes
	 * "Audio74390_cache.dat". On disconnect it also drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio74390_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Contents of the track info dialog. They are filled before showDialog(DIALOG_TRACK_INFO),
	 * read in onPrepareDialog, and saved and restored with the instance state, so a visible dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Set while a track info fetch is pending and cleared when it ends. onSaveInstanceState saves
	 * it, so onCreate can tell that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata page failed or gave nothing. It is written by the
	 * HtmlFetchTask listener, and isNewBadHtml uses it to skip fetching that uri again.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	/**
	 * True when tracks come through the PlaylistManager load, expand and save path rather than
	 * being built directly from resources.
	 */
	private boolean expandablePlaylist;

	/**
	 * @return whether external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a refresh menu item yet, only the pending flag is recorded, and onCreateOptionsMenu
	 * calls back in once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean pending = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Two branches. If the service plays this playlist, the seek bar is enabled and filled from
	 * the service's duration and position, and progress polling starts. Otherwise everything
	 * resets to zero times and the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call, because onStop sets the field to null.
		if (seekBar == null) {
			// We probably haven't initialized the view layout yet.
			return;
		}
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached or the status is empty
				// or no_track, so text set by a broadcast is not overwritten. playTrack and onStop
				// null trackTitleView to force a rewrite.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getCurrentPosition();
				String timeString = null;
				// A position of -1 from the service means unknown and is shown as 0:00 at progress
				// 0.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					timeString = TimeFormatter.format(currentTime);
				} else {
					currentTime = 0;
					seekBar.setProgress(currentTime);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					timeString = TimeFormatter.format(totalTime);
				} else {
					timeString = "0:00";
				}
				setTotalTime(timeString);
				// Starts the progressRunnable chain, which then posts itself again every second
				// while the service keeps playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is attached again on each call. It seeks only for user drags and only
			// when the service holds this playlist, but it moves the time label for any user drag.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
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
			stopBlink();
			// Rows are redrawn so they show that nothing from this playlist is playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist itself goes through the manager's static setLastPlaylist rather than the
	 * intent. The intent names only the action and the file to write.
	 */
	private void requestPlaylistSave() {
		// asynchronously save the current playlist
		Intent intent = new Intent("com.dradatec.karamna.Audio74390.PlaylistManager.action.SAVE", null, this,
				Audio74390_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74390_playlist.json");
		Audio74390_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Visibility is forced back on because the timer may have stopped during the invisible phase.
	 */
	private void stopBlink() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the share text. Example: title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)", and a public URL is appended after a space. Without a title, only the uri is used. A
	 * null item yields an empty string.
	 */
	private String getListeningToText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackInfo = title;
				// More examples: title "Song" with only artist "B" gives "Song (B)". Album "A" and
				// artist "B" without a year give "Song (A, B)". With album, artist and year all
				// empty, the text is just "Song".
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo += " (";
					if (hasAlbum) {
						trackInfo += album;
						if (hasArtist) {
							trackInfo += ", " + artist;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasArtist) {
						trackInfo += artist;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				// The uri is appended only when the item reports its URL as visible, separated by
				// one space.
				if (item.isUrlVisible()) {
					String url = item.uri;
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += url;
				}
			} else {
				String mediaUrl = item.uri;
				if (mediaUrl != null && mediaUrl.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		// Empty text stays empty instead of being wrapped in listening_to, so callers can detect
		// it and substitute the fallback title.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	/**
	 * The age limit goes to the manager unchanged. onCreate passes 0 while track info is being
	 * restored and one day otherwise, and onRestart passes one day.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.dradatec.karamna.Audio74390.PlaylistManager.action.LOAD", null, this,
				Audio74390_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74390_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Display the TrackInfo dialog to show {@code item} and any associated {@code metadata}, if any.
	 *
	 * @param item     an AudioItem
	 * @param metadata Metadata associated with that item, probably received from a server like ShoutCast or IceCast.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Cleared before posting, so a state save taken in between no longer records a pending
		// fetch and onCreate will not start it again.
		trackInfoTask = null;
		trackInfoItem = null;
		// show track info dialog on UI thread
		if (handler == null) {
			return;
		}
		// Every field write and showDialog happen inside the posted runnable, after the calling
		// task callback has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(Audio74390.DIALOG_GETTING_URL);
				String status = "";
				// Null, or the shared empty instance compared by reference, shows only the item
				// title and leaves the status section empty.
				if (metadata == null || metadata == TrackMetadata2.empty()) {
					trackInfoTitle = item.title;
				} else {
					// Example: item title "Radio" and song title "Tune" give "Radio", two line
					// separators, then "Tune". An empty song title leaves just "Radio".
					String LF = System.getProperty("line.separator");
					String streamTitle;
					if (metadata.getSongTitle().length() > 0) {
						streamTitle =
								LF + LF + metadata.getSongTitle();
					} else {
						streamTitle = "";
					}
					trackInfoTitle = item.title + streamTitle;

					// Status text is five lines joined by the platform line separator: online or
					// offline, current and unique listeners, peak, maximum and bitrate. It appears
					// in the shoutcast section of the dialog.
					status = getString(metadata.online != 0 ? R.string.metadata_status_online :
									R.string.metadata_status_offline) + LF +
							getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + LF +
									getString(R.string.metadata_peak_listeners,
											metadata.peakListeners) + LF +
											getString(R.string.metadata_max_listeners,
											metadata.maxListeners) + LF +
											getString(R.string.metadata_bitrate,
											metadata.bitrate);
				}
				trackInfoShoutcast = status;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(Audio74390.DIALOG_TRACK_INFO);
				// The analytics label depends on whether this uri differs from the last one
				// recorded in lastBadHtml.
				boolean invalidHtml = isNewBadHtml(item.uri);
				String action = invalidHtml ? "Valid 7.html" : "Invalid 7.html";
				Analytics.logEvent("Audio", "Show Track Info",
						action);
			}
		});
	}

	/**
	 * Update the displayed shuffle indicator.
	 *
	 * @param shuffleMode what shuffle mode to display.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE recolors the current drawable with activeColor without setting a new image.
		// SEQUENTIAL and any other mode restore the shuffle icon in inactiveColor.
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = 0;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color =  inactiveColor;
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Save the given shuffle mode to the current Playlist, if any. Call {@link #updateShuffleIndicator(com.dradatec.karamna.Playlist.ShuffleMode)}.
	 *
	 * @param shuffleMode the shuffle mode to save.
	 * @param msg         a status message to briefly display to the user. If you pass {@code null} then no status
	 *                    message is displayed.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// The local list is shuffled first. The service's list is shuffled only when its order
		// differs from the local one, so a service holding the very list just shuffled is not
		// shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist updatedList = null;
		if (audioService != null) {
			updatedList = audioService.getPlaylist();
		}
		if (updatedList != null) {
			updatedList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameList = playlist == null ? false : updatedList.hasSameOrder(playlist);
				if (!sameList) {
					updatedList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is committed synchronously. From then on savedShuffleMode returns it, so it
		// wins over the playlist's or service's mode in currentShuffleMode.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Update the displayed repeat indicator.
	 * @param repeatMode  the repeat mode to display.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
		// differ only in tint, active versus inactive, applied by the final setColorFilter after
		// the switch.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Save the given repeat mode to the current Playlist. Call {@link #updateRepeatIndicator(Playlist.RepeatMode)}.
	 *
	 * @param repeatMode the repeat mode to save.
	 * @param msg        a status message to briefly display to the user. If you pass {@code null} then no status
	 *                   message is displayed.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// The service, the local playlist and the preferences all receive the mode, so the three
		// stay in step.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A convenience method that simply shows an OK/Cancel dialog.
	 * @param msg the text of the message to display.
	 * @param listener the button click handler.
	 * @param cancelListener a handler to call if the dialog is cancelled.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Back or an
		// outside touch reaches only cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist, and play shows
	 * otherwise. Both views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean pausePlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pausePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pausePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or for a null or empty name. Otherwise the service
	 * resolves the path and the file must exist on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Whether {@code html} differs from the last bad 7.html that was recorded.
	 *
	 * @param html
	 * @return {@code true}, if {@code html} is not null and not the last recorded one, {@code false} otherwise
	 */
	private boolean isNewBadHtml(String html) {
		// Examples: with lastBadHtml "u1", "u1" gives false and "u2" gives true. A null html
		// always gives false, and when nothing is recorded yet any non-null html gives true.
		return html == null ? false : !html.equals(lastBadHtml);
	}

	/**
	 * If we already have external storage permission, set the track as the sound indicated by {@code
	 * ringtoneType}. Otherwise, request external storage permission.
	 * <ul>
	 * <li>the permission request is asynchronous.</li>
	 * <li>the pending request is saved in member fields {@link #pendingRingtoneType} and {@link #pendingTrackIndex}.
	 * If there is already a pending request, this will overwrite the old pending request.</li>
	 * </ul>
	 *
	 * @param ringtoneType the kind of sound that should be set if we have permission.
	 * @param trackIndex   the index in {@link #playlist} of the track to set as a sound.
	 */
	private void requestStoragePermissionAndSet(final int ringtoneType, int trackIndex) {
		// The pending pair is stored first, so the dialog callbacks, onRequestPermissionsResult
		// and onActivityResult can find it after the asynchronous steps.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code sent is the stored pendingRingtoneType,
										// which at this point equals the ringtoneType argument.
										ActivityCompat.requestPermissions(Audio74390.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}

				};
				showConfirmDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Already granted: the request code is mapped to a sound type. For example,
			// REQUEST_WRITE_EXTERNAL_STORAGE_ALARM (3) becomes ALARM_SOUND_TYPE (4). An
			// unrecognised code sets nothing but still clears the pending pair.
			switch (ringtoneType) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsSound(trackIndex, RINGTONE_TYPE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsSound(trackIndex, NOTIFICATION_SOUND_TYPE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAsSound(trackIndex, ALARM_SOUND_TYPE);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Null or empty messages are ignored. One Toast is created lazily and reused, with its text
	 * replaced on each call.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Ask the user to allow writing system settings; the pending request is handled again in
	 * {@link #onActivityResult(int, int, Intent)}.
	 *
	 * @param ringtoneType the kind of sound that should be set if we have permission.
	 * @param trackIndex   the index in {@link #playlist} of the track to set as a sound.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// The positive button opens the system screen for granting write-settings access to this
		// package. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS, where the
		// stored pending request is retried.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradatec.karamna"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		};
		showConfirmDialog(msg, listener, cancelListener);
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * A color of -1 means use the toolbar theme's primary text color. If that theme attribute is
	 * 0, activeColor keeps its earlier value. inactiveColor comes from the theme's secondary text
	 * color relative to activeColor, and the transport controls get the active tint while shuffle
	 * and repeat start inactive.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			// no color given, take it from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
					activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Ask {@link SetRingtoneService} to set the track as the sound indicated by {@code ringtoneType}.
	 *
	 * @param ringtoneType the kind of sound we should set.
	 * @param trackIndex   the index in {@link #playlist} of the track we should set as a sound.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones. Each failure shows its own toast. On success
		// SetRingtoneService gets the item, folder and type, and its outcome returns as a
		// SetRingtoneReceiver broadcast. Note the argument order (index, type).
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string
								.unable_to_set_live_stream, soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RINGTONE_TYPE) {
						// We can't set a ringtone on a non-phone device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string
							.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * The local current index changes before the adapter lookup, so it moves even when playback
	 * then bails out for a missing item or service. Otherwise the service takes this playlist and
	 * receives a play intent for the index. If not bound yet, the same intent also binds.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
		startService(intent);
		// Nulling the cached title view makes updatePlaybackUi rewrite the title for the new
		// track.
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the sound types 1, 2 and 4. Passing a request code such as 3 throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int id;
		switch (type) {
			case RINGTONE_TYPE:
				id = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND_TYPE:
				id = R.string.notification_sound;
				break;
			case ALARM_SOUND_TYPE:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist that carries only id, source, modes and owner through setLastPlaylist.
	 * The intent sends the four resource array ids so the manager can fill in the tracks and save
	 * the result. The refresh spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or
	 * in onStop.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.dradatec.karamna.Audio74390.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio74390_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio74390/playlist_83";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist defaultList = expander.build();
		Audio74390_PlaylistManager.setLastPlaylist(defaultList);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74390_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74390_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio74390_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio74390_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74390_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Load the contents of the playlist instance variable into the list view and start a pending auto-play, if
	 * any.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as all three listeners. Later calls only
		// swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74390));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// Uses the same rule as onServiceConnected: play only if the service is stopped, or is
		// paused on a different playlist. An explicit index wins over autoPlayPending, which
		// starts at track 0. The index is reset even when playback is not allowed.
		if (pendingAutoPlayIndex >= 0) {
			boolean isAudioServiceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean wasIdle = audioService.isStopped();
			if (wasIdle || (audioService.isPaused() && !isAudioServiceSamePlaylist)) {
				playTrack(pendingAutoPlayIndex);
			}
			pendingAutoPlayIndex = -1;
		} else if (autoPlayPending) {
			boolean isAudioServiceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean wasIdle = audioService.isStopped();
			if (wasIdle || (audioService.isPaused() && !isAudioServiceSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * A fixed file name shared by anything that opens it, unlike getPreferences used for the list
	 * position, which is scoped to this activity.
	 */
	private SharedPreferences getPlayerPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The fallback chain of playlist, then service, then OFF runs only when savedRepeatMode
	 * returns null, which happens only when no preferences object is returned.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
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

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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
	 * Get the most recently saved repeat mode for the player.
	 *
	 * @return the {@link com.dradatec.karamna.Playlist.RepeatMode} which was previously saved.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			// setRepeatMode writes values with name(), and OFF is the default when the key is
			// missing.
			return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		// if prefs is null, we don't have saved settings, use the defaults.
		return null;
	}

	/**
	 * Get the most recently saved shuffle mode for the player.
	 *
	 * @return the {@link com.dradatec.karamna.Playlist.ShuffleMode} which was previously saved.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// Same parsing rule as savedRepeatMode, with SEQUENTIAL as the default for a missing
			// key.
			return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// if prefs is null, we don't have saved settings, use the defaults.
		return null;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key gives 0, which scrolls to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// Stores the first fully visible row, and NO_POSITION, for example with an empty list, is
		// stored as 0. The playlist's playback state name and current index are stored alongside
		// it.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * @return true if it looks like the audio service has the current playlist loaded.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null || playlist == null || !playlist.isSamePlaylist
				(audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	/**
	 * Determine whether this app may write system settings.
	 * @return {@code true} if you should not call {@link #requestWriteSettingsPermission(int, int)}.
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * Determine whether this device has telephone capability.
	 * @return {@code true} if it is OK to try to set a ringtone.
	 */
	private boolean hasTelephony() {
		// Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
		// telephony-capable.
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			switch (tm.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE:
					return false;
			}
		}

		return true;
	}

	/**
	 * Make the service use {@code newPlaylist}, keeping its current track if it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Cases: no service list means a plain handover. A list equal to the playlist field, which
		// callers have already set to newPlaylist, keeps its indexes. A different playlist returns
		// without any handover. The same playlist with changed contents recomputes the current
		// index.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist current = audioService.getPlaylist();
		if (current != null) {
			// clearCache is called before every isEqualTo here; keep the two calls
			// together.
			Playlist.clearCache();
			if (!current.isEqualTo(playlist)) {
				if (!current.isSamePlaylist(newPlaylist)) {
					return;
				}
				// Example: the service's index is 5 but item 5 of the new list is not the playing
				// track. The playing item is searched by identity, then by uri. If it is found at
				// 3, the new list's current index becomes 3. If neither search matches, the index
				// is left unset.
				int index = current.getCurrentIndex();
				// The stored index is trusted only while, in the new list, it points at the item
				// the service reports as current. Otherwise it is recomputed, and -1 means no match.
				if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						index = newPlaylist.indexOf(playingItem);
						if (index == -1) {
							// if we didn't find the item, try compare urls
							index = newPlaylist.indexOf(playingItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Playback state is copied so the new list does not report a stale state. The
			// service's start position is reset on every handover.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * arg1 is the controls' background color unless it is -1. arg2 goes to applyColors, where -1
	 * means take the color from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColor(int arg1, int arg2) {
		if (arg1 != -1) {
			backgroundColor = arg1;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(arg2);
	}

	/**
	 * Each entry uses the row position as its item id, and onContextItemSelected relies on that.
	 * Track info appears only for a non-null item, and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(GROUP_ID_RINGTONE, position, 0, R.string
					.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string
					.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string
					.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio74390_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio74390");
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
		return getString(R.string.Audio74390_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		if (adPolicy.isAllowed(this, "none")) {
			return true;
		}
		return false;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After write-settings access is granted, the stored request is re-entered through
		// requestStoragePermissionAndSet, which may still ask for storage permission. A denial
		// clears the pending pair. super runs for every code.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						// we have permission, re-handle the request.
						requestStoragePermissionAndSet(pendingRingtoneType,
								pendingTrackIndex);
					}
				} else {
					// permission denied
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands this playlist to the service and plays its current index, or 0 when there is
		// no playlist. Pause and stop just send the service's own actions.
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
					playlist == null ? 0 : playlist.getCurrentIndex());
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getString(R.string.Audio74390_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio74390");
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// When the service plays another list, previous and next move only the local selection
			// and redraw the rows without starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles SEQUENTIAL to SHUFFLE and anything else to SEQUENTIAL, announcing the new
			// state in a toast.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = currentRepeatMode();
			String msg = null;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg);
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set when the menu was built.
		int position = menuItem.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (menuItem.getGroupId()) {
				case GROUP_ID_ALARM_SOUND:
					if (alarmEnabled) {
						// Sound entries first need write-settings access. Only with it do they go
						// on to the storage permission step, and otherwise the write-settings
						// request is made first and onActivityResult continues from there.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				case GROUP_ID_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case GROUP_ID_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									position);
						}
					}
					break;
				case GROUP_ID_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist == null) {
							int stringResId = R.string.error_no_playlist;
							Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
						} else {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String trackInfo;
								trackInfo = getListeningToText(item);
								// When no text can be built from the item, the listening_to string
								// is formatted with a resource title instead.
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to, ResourceHelper.getTitle(this,
											fallbackTitleId));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								int stringResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
							}
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case GROUP_ID_DOWNLOAD_PLAY_NOW:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// The play intent is wrapped in a PendingIntent with a fresh request
							// code, so it stays distinct from earlier wrappers with equal intents.
							// It also carries a PendingIntent that reloads the saved playlist. The
							// cache service fires it once the download allows playback.
							int requestCode = RequestCodes.next();
							Playlist playlistCopy = playlist;
							String trackTitle = item.title;
							Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
							intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
							if (playlistCopy != null) {
								intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlistCopy.id);
							}
							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
									Audio74390_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio74390_PlaylistManager.createLoadIntent(this,
									"Audio74390_playlist.json");
							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// With a bound cache service the download starts directly.
								// Otherwise a DOWNLOAD intent starts the service with the uri, the
								// autoplay flag and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, playIntent);
								} else {
									// make a one-time call to start the service
									Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}
								getEventName();
								getString(R.string.Audio74390_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio74390");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUP_ID_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						// Live streams and non-downloadable items are skipped. The download is
						// requested directly when the cache service is bound and through a
						// DOWNLOAD intent otherwise.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService == null) {
								// make a one-time call to start the service
								Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.downloadFile(item.uri, false);
							}
						}
					}
					break;
				case GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case GROUP_ID_PLAY_NOW:
				case GROUP_ID_PLAY_MEDIA:
					playTrack(position);
					getEventName();
					getString(R.string.Audio74390_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio74390");
					break;
				case GROUP_ID_PAUSE_MEDIA:
					// Pause and stop act only when the selected row is the service's current track
					// of this same playlist.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_ID_STOP_MEDIA:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_ID_SKIP_TO_START:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the playing track the service seeks to 0 and the stored progress
						// resets. For any other track only the cache service's stored progress
						// resets. Rows redraw only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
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
				case GROUP_ID_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Deletes the cached copy, through a DELETE intent when the cache
							// service is not bound.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Only the item is recorded here. The actual fetch starts in
							// onPrepareDialog for DIALOG_GETTING_URL.
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_URL);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio74390_activity_title);
		// inflate the music controls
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
		ImageButton prevButton =
				(ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoreTrackInfo = false;
		boolean haveSavedState = false;
		// Restores track info dialog content, the pending fetch item, the status text and the menu
		// flags. A restored trackInfoItem means a fetch was under way.
		if (savedInstanceState != null) {
			haveSavedState = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = trackInfoItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on first creation, so recreating the activity does not auto-play again.
		if (savedInstanceState == null && intent != null) {
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent. Without saved state the refresh flags are derived
		// here, and the spinner resumes if an expansion is running.
		final boolean isManagerBusy = Audio74390_PlaylistManager.isLoadingOrExpanding(this);
		if (isManagerBusy) {
			if (!haveSavedState) {
				expandablePlaylist = Playlist.isExpandable(this, R.array.Audio74390_track_types,
						R.array.Audio74390_track_files);
				needRefreshAction = expandablePlaylist;
			}
			if (Audio74390_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			expandablePlaylist = Playlist.isExpandable(this, R.array.Audio74390_track_types,
					R.array.Audio74390_track_files);
			if (expandablePlaylist) {
				needRefreshAction = true;
				// get the saved playlist if it is no more than one day old
				long days = showingTrackInfo ? 0 : restoreTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(days);
			} else {
				// Not expandable: the playlist is built straight from the four resource arrays
				// with the current modes and shown at once. Auto-play here waits for
				// onServiceConnected if the service is not bound yet.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio74390/playlist_83";
				Playlist.PlaylistExpander withTracks = expander.withResources(this,
						R.array.Audio74390_track_files,
						R.array.Audio74390_track_titles,
						R.array.Audio74390_track_descriptions,
						R.array.Audio74390_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = currentShuffleMode();
				withTracks.repeatMode = currentRepeatMode();
				withTracks.ownerClassName = this.getClass().getName();
				this.playlist = withTracks.build();
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService
				(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the tint from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_URL:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog, so the next showDialog
				// builds a fresh one through onCreateDialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_URL);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView =  inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface
								.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface
								.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item stays only when showShareAction is set, and it is then pinned to the
		// action bar with an icon.
		if (showShareAction) {
			MenuItem menuShare = menu.findItem(R.id.share);
			if (menuShare != null) {
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuShare != null) {
					menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info task so its listener does not act after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				requestPlaylistExpand();
				getEventName();
				getString(R.string.Audio74390_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio74390");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			// Shuffle entries leave handled false, so super also sees them. Repeat entries count
			// as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share with friends
				String trackInfo = "";
				// Prefers the service's now-playing text, unless it is no_track, followed by a
				// visible URL. Without a service track, the local current item goes through
				// getListeningToText, and an empty result falls back to the resource title.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string
									.no_track))) {
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isUrlVisible()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						String url = item2.uri;
						trackInfo += url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					trackInfo = getListeningToText(item2);
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, ResourceHelper.getTitle(this,
							fallbackTitleId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved each time the activity pauses. retaining is cleared here and
		// set again only by onRetainCustomNonConfigurationInstance.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each of the five sections (artist, album, year, shoutcast and description) shows its
		// heading, line and text only when its text is non-empty. The title falls back to
		// track_has_no_title.
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogId == DIALOG_GETTING_URL) {
			// Three fetch paths: live streams use HtmlFetchTask, assets use AssetInfoTask with a
			// descriptor from the APK assets, and anything else uses RemoteInfoTask on the uri. A
			// null item gives an error toast instead.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml is not fetched again and gets
					// empty metadata at once.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								// HtmlFetchTask gives null when the page could not be had.
								if (metadata == null) {
									onBadHtml(item.uri);
									return;
								}
								showTrackInfo(item, metadata);
							}

							// Records the failing uri, so the next request for it skips the fetch.
							public void onBadHtml(String html) {
								lastBadHtml = html;
								showTrackInfo(item, TrackMetadata2.empty());
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(htmlListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist,
											final String year) {
						// Cleared before posting, so a state save in between no longer records a
						// pending fetch.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(Audio74390.DIALOG_GETTING_URL);
									// An empty title falls back to the item title. Album, artist
									// and year may be null, and onPrepareDialog hides null or
									// empty sections.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(Audio74390.DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
						// empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata2.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(infoListener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(Audio74390.DIALOG_GETTING_URL);
						Toast.makeText(Audio74390.this, R.string
								.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info",
					"Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = null;
				// Checks the submenu entry matching the current modes. Repeat modes other than
				// ONE_TRACK and ALL_TRACKS check the off entry.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on;
				modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[]
			grantResults) {
		switch (code) {
			// If request is cancelled, the result arrays are empty.
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// An empty grantResults array means the request was cancelled and nothing is set.
				// The pending pair is cleared afterwards for every code, including codes passed to
				// super.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, ALARM_SOUND_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: status EXPANDED expands again, and SAVED loads a saved
		// list up to one day old. Any other status does nothing here.
		if (expandablePlaylist) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio74390_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// true from here until the next onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while a fetch is pending, so onCreate can tell that track info was being
		// loaded.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. It is stored only while the dialog
		// is showing and its scroll view exists.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so it is true before onServiceConnected
			// runs and onStop can unbind even if the connection never completed.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Binds with the START action. serviceBinding blocks a second bind until onStop clears it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so the two stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes controls from whatever service state is already known. onServiceConnected runs
		// it again once bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// would deliver or write it anyway.
		if (expandablePlaylist) {
			if (!Audio74390_PlaylistManager.isSavingOrExpanding(this)) {
				requestPlaylistSave();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink starts again when the service reconnects while paused.
		stopBlink();

		// Nulling the service references here makes later callbacks that check them do nothing
		// until the next onStart binds again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping the cached views forces fresh lookups after restart. A null seekBar also ends
		// the progress chain at its next run.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Posts itself again every 1000 ms only while the service reports playing, and exits quietly
	 * once the service or seek bar is null. A -1 position still sets progress to -1 but shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
	    public void run() {
	    	if (audioService == null) {
	    		return;
	    	}
	    	if (seekBar == null) {
	    		return;
	    	}
	        int currentTime = audioService.getCurrentPosition();
			if (currentTime != -1) {
				seekBar.setProgress(currentTime);
				setCurrentTime(TimeFormatter.format(currentTime));
			} else {
				seekBar.setProgress(currentTime);
				setCurrentTime("0:00");
			}
	    	if (audioService.isPlaying()) {
	    		seekBar.postDelayed(progressRunnable, 1000);
	    	}
	    }
	};

	/**
	 * media control event receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/*
		 * Keeps our UI controls in sync with the AudioService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another list's
			// playback cannot alter these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new track's text and the pause button and resets
					// progress before any position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused keeps the last position and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped clears the title to "" unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the list reflects the service's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// becomes "" unless the status already shows no_track.
				String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState
							.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Success is ignored. An error shows the message extra in a long toast.
			String action = intent.getAction();
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio74390.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receive results from the {@link Audio74390_PlaylistManager} service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean resumePlaying = true;
			String action = intent.getAction();
			if ("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so resumePlaying turns false when there is no service
				// or when the service holds a different, non-null playlist. A service with no
				// playlist keeps it true.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumePlaying = false;
				}
				// Modes are read before the field is replaced, because the current modes may fall
				// back to the old playlist's values.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio74390_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// update the UI
					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// always try to save the restored playlist
					requestPlaylistSave();
					if (resumePlaying) {
						// resumePlaying being true implies audioService was non-null at the check
						// above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be loaded, so one is built again from the resource arrays.
				requestPlaylistExpand();
			} else if ("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumePlaying = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio74390_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// update the UI
					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					if (resumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dradatec.karamna.Audio74390.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner. valueOf throws for a status name that is
				// not a constant.
				String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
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
	 * Background task that brings the cache states of the playlist's items in line with the cached files and the
	 * player's state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads. It must be assigned before
		 * execute, because doInBackground dereferences it at once.
		 */
		Audio74390 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = owner.playlist;
			boolean didChange = false;
			// Needs both a playlist and a bound cache service. Each cached item's downloaded flag
			// is reconciled with the file on disk and the cache setting, queued items may start
			// downloading, and play states follow the service.
			if (playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another list plays, isSelected is compared against AudioItem.empty()
					// rather than the service's current item.
					AudioItem related = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isSelected = item.isSameAs(related);
						if (owner.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// The item is marked downloaded but caching is off or the file is
							// missing, so the flag is cleared.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(uri, false);
									didChange = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								didChange = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto-download is on and the
							// item is a downloadable non-stream. Playing or streaming marks on any
							// item other than the service's current one become STOPPED.
							if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.downloadFile(item.uri, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isSelected)) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								didChange = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED. If the
						// service is neither playing nor paused, its state is left untouched.
						if (isPlaylistPlaying && isSelected) {
							CacheItem.CacheState playState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setState(uri, playState);
							didChange = true;
						}
					}
				} else {
					// Without a player service, only the downloaded flags are reconciled, using
					// the same rules as above.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (owner.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							didChange = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return didChange;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean. Rows are redrawn only when something
			// changed and the task was not cancelled.
			Boolean anyChanged = (Boolean) result;
			if (!isCancelled() && anyChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
