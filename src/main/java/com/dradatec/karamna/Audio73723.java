/*
 * Runs the audio player screen: it shows one playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents through startService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio73723_PlaylistManager to load or expand it, and the answer comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop saves the playlist and undoes every one of these. The seek
 * bar, time labels and play and pause buttons are refreshed from the service's getters, from a
 * one-second progress loop and from AudioServiceReceiver, but only while the service holds this
 * screen's playlist. A long press on a track opens a context menu whose choices run a metadata
 * fetch for the track info dialog, a settings-then-storage permission chain before setting a
 * ringtone, notification or alarm sound, cache downloads and sharing.
 */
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio73723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	/**
	 * Ids for the legacy showDialog API. DIALOG_TRACK_INFO_CHECK is the indeterminate progress
	 * dialog shown while metadata is fetched, and its result handlers remove it and show
	 * DIALOG_TRACK_INFO with the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_CHECK = 3;

	/**
	 * The three sound codes are used twice: as request codes for requestPermissions, so
	 * onRequestPermissionsResult knows which sound type to set, and as the value kept in
	 * pendingPermissionRequest while the write-settings screen is open.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen, matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group id and reads the track's
	 * playlist position from the item id. onCreateTrackContextMenu adds the ringtone,
	 * notification, alarm, share and track info groups.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_DOWNLOADED = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean sInitialized = true;
	/**
	 * Static, so one ad policy object is shared by every instance of this screen; isAdAllowed asks
	 * it.
	 */
	private static AndromoActivity.AdPolicy sAdHelper = new AndromoActivity.AdPolicy();

	/**
	 * The last background color passed to applyThemeColor other than -1; it is painted on the
	 * music_controls layout.
	 */
	private int controlsBackgroundColor;

	/**
	 * Set in onServiceConnected from the binder's reference, which can yield null, and cleared
	 * only in onDestroy, so every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * Set from the return value of bindService in onStart and again in the connection callback;
	 * onStop and onServiceDisconnected reset it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheTask cacheTask;
	/**
	 * The dialog body inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. They are written by showTrackInfo,
	 * MetadataListener and AssetErrorRunnable, saved in onSaveInstanceState and read back in
	 * onCreate, so a recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
	 * when a result arrives or the dialog is cancelled, and saved as a parcelable so a fetch under
	 * way counts as pending after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status fetch returned null metadata. isNewBadHtml compares
	 * against it, so a second request for that uri skips the fetch and shows the item's own text.
	 */
	volatile String lastBadHtml;

	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action view, null until onCreateOptionsMenu keeps it and again when the action
	 * is removed; startRefreshProgress and stopRefreshProgress only touch it when present.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. onPrepareDialog fills the dialog only when set, and on
	 * recreation it makes onCreate ask for a playlist load with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index from the "AutoPlayTrack" extra of the first launch intent; -1 means none.
	 * updateTrackList or the service connection, whichever first has both playlist and service,
	 * uses it up.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * pendingPermissionRequest keeps a REQUEST_CODE_* value and pendingRingtoneType keeps the
	 * playlist position, as requestStoragePermission and requestWriteSettingsPermission assign
	 * them; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Passed to ResourceHelper.getTitle to build the fallback share caption when no track text can
	 * be built.
	 */
	int selectedIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Remember track title in case player is stopped. */
	private String statusText;

	/**
	 * The playlist on screen. Load and expand broadcasts replace it, and onServiceConnected swaps
	 * in the service's own instance when both describe the same playlist, so the two then share
	 * one object.
	 */
	private Playlist playlist;

	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	private TrackInfoTask pendingInfoView;

	// Music control views
	private SeekBar seekBar;
	/**
	 * Views looked up lazily by their setters. onStop clears trackTitleView and seekBar and
	 * playTrack clears trackTitleView, so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Replaced by applyThemeColors. activeColor tints the transport controls and enabled
	 * indicators; inactiveColor tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop. bindPending covers
	 * the gap between bindService and the callback so onStart does not bind twice, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = false;
	private boolean playlistExpandable;
	private boolean showShareAction = false;
	private boolean autoPlayPending;
	/**
	 * Flipped on each blink tick to alternate the current time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the thread that builds the
	 * activity; task callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * True only for MEDIA_MOUNTED; storage mounted read-only or absent gives false, and
	 * setItemAsSound then refuses with a toast.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	/**
	 * Returns "audio_event": the lower-cased "Audio" plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shows progress by expanding the refresh action view when the menu item exists; otherwise it
	 * sets startProgressWhenReady so onCreateOptionsMenu does it once the menu is built.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action and always clears the deferred flag, so a later menu rebuild
	 * does not restart progress after the work finished.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Resyncs the control strip with the service. When the service holds this playlist the seek
	 * bar is enabled, its maximum becomes the track duration in milliseconds and the labels are
	 * formatted; for example a duration of 185000 gives max 185000 and a position of -1 gives
	 * progress 0 and "0:00". In every other case, service missing included, the strip is reset to
	 * the no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		int position;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no title is shown yet or
					// the title is the "no track" text, so a title set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					String timeString;
					// The service returns -1 when it has no position, which is shown as zero.
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					timeString = "0:00";
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					}
					setTotalTimeText(timeString);
					// Starts the one-second progress loop; progressUpdater posts itself again for
					// as long as the service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act. They seek the service only when it holds this playlist, but
				// the current time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause visibility follow the service's playing flag, further gated by
				// isPlayingThisPlaylist inside updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				// Redraws the rows so none of them keeps a playing mark from another playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connects the list to the current playlist. The first call creates a PlaylistAdapter with
	 * this activity as its three listeners; later calls hand it the new playlist. The saved scroll
	 * is restored afterwards, and then any pending autoplay request is resolved.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio73723);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll is restored after the adapter has its data, since the saved index refers to rows
		// of the new list.
		restoreListScroll();
		if (playlist != null && audioService != null) {
			// A pending autoplay starts only if the service is preparing (or stopped, for a track
			// index), or is paused on a different playlist. Otherwise whatever the service is doing
			// is left alone. The index and flag are cleared either way, so the request is used up
			// by the first call that has both a playlist and a service.
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean needToPlay = false;
				if (audioService.isPreparing() || audioService.isStopped()) {
					needToPlay = true;
				} else if (audioService.isPaused()) {
					needToPlay = !playlist.isSamePlaylist(servicePlaylist);
				}
				if (needToPlay) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean needToPlay = false;
				if (audioService.isPreparing()) {
					needToPlay = true;
				} else if (audioService.isPaused()) {
					needToPlay = !playlist.isSamePlaylist(servicePlaylist);
				}
				if (needToPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts the paused blink of the current time label; the receiver and the service connection
	 * call this when the service reports Paused.
	 */
	private void blinkStatusStart() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stopping can leave the label mid-blink and invisible, so it is made visible again.
	 */
	private void stopStatusBlink() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the uri for playable
	 * items, and wraps the result in R.string.listening_to. For example, title "Song" with only
	 * artist "Band" gives "Song (Band)", followed by a space and the uri if playable. With no
	 * title the uri alone is used, and a null item gives an empty string, unwrapped.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				title = itemTitle;
				if (item.isUrlVisible()) {
					if (title.length() > 0) {
						title += " ";
					}
					title = title + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * through. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver; the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.dradatec.karamna.Audio73723.PlaylistManager.action.LOAD", null, this,
				Audio73723_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73723_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	/**
	 * Called by HtmlInfoListener and from onPrepareDialog for a live stream. Task and pending item
	 * are cleared at once; the dialog work is posted to the handler, which removes the progress
	 * dialog, builds the fields and shows DIALOG_TRACK_INFO.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_CHECK);
					String shoutcast = "";
					// Metadata equal by reference to what TrackMetadata2.empty() returns is
					// handled like null: the title is the item's own and no status block is built.
					if (info != null && info != TrackMetadata2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream status block line by line: online or offline from
						// info.online (non-zero means online), current and unique listeners, peak,
						// maximum and bitrate, joined by the platform line separator.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those rows for a
					// live stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html"
							: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the icon and tints
	 * it inactive. The default branch does the same reset and returns early, so the shared tint
	 * below is skipped.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				case SEQUENTIAL: {
					Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(d);
					color = inactiveColor;
					break;
				}
				default: {
					Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(d);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE and toasts the message when one is given. commit writes
	 * synchronously, so the new mode is on disk before the toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE) {
					// The service's list is shuffled only when its order differs from the one just
					// shuffled here. When both fields point to the same object, that object has
					// already been shuffled and is not shuffled a second time.
					boolean differs = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
					if (differs) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = this.getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon.
	 * ONE_TRACK and ALL_TRACKS end tinted active and OFF inactive, and the default branch resets
	 * to the plain icon in the inactive tint and returns early.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case ONE_TRACK: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(d);
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(d);
					view.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				case OFF: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(d);
					color = inactiveColor;
					break;
				}
				default: {
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(d);
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the icon, stores it under
	 * REPEAT_MODE and toasts any non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = this.getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * One listener serves both buttons, so it must tell them apart by the which argument; the
	 * callers treat only BUTTON_POSITIVE as consent. Dismissing by back or outside touch goes to
	 * the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the flag is true and the service
	 * holds this playlist, play otherwise. Missing buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Private preferences file holding the stored shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored, so the result is non-null whenever the preferences
	 * are available. valueOf throws on a stored string that names no RepeatMode constant.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		SharedPreferences preferences = this.getPlayerPrefs();
		if (preferences != null) {
			String s = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(s);
		}
		return result;
	}

	/** Returns the saved shuffle mode, or null if the preferences are unavailable. */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences preferences = this.getPlayerPrefs();
		if (preferences != null) {
			String s = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(s);
		}
		return result;
	}

	/** Returns the shuffle mode to be used for playback. */
	private ShuffleMode getShuffleMode() {
		// The stored value has a default, so the playlist and service fallbacks below apply only
		// when the preferences cannot be had; SEQUENTIAL is the last resort.
		ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/** Returns the repeat mode to be used for playback. */
	private RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: stored value first, then this playlist, then the service,
		// then OFF.
		RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/**
	 * Empty or null messages are dropped; otherwise the shared toast gets the new text and is
	 * shown again.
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
	 * True for a non-null uri that differs from the last failed one. With lastBadHtml "a", "b"
	 * gives true, "a" gives false and null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Keeps the request code and the position for the result callback. Without
	 * WRITE_EXTERNAL_STORAGE it asks, through a rationale dialog when the system says one should
	 * be shown, and the outcome arrives in onRequestPermissionsResult. With the permission already
	 * granted the sound is set at once and the pending values are cleared.
	 */
	private void requestStoragePermission(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is read from the field at click time, so
								// onRequestPermissionsResult receives the same code the menu
								// choice stored.
								ActivityCompat.requestPermissions(Audio73723.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}

							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The request code doubles as the sound type marker, so the result callback can
				// pick the matching RingtoneManager type.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Any value outside the three sound codes falls through without action, and the
			// pending values are still cleared.
			switch (ringtoneType) {
				case REQUEST_CODE_RINGTONE: {
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_NOTIFICATION: {
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_ALARM: {
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/** Hands the given playlist to the audio service, keeping the track that the service is on selected. */
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				// The Playlist cache is cleared before the comparisons below.
				Playlist.clearCache();
				// When the service's playlist already matches this screen's, its position is left
				// alone; when it belongs to another playlist entirely, the method returns without
				// handing anything over, so playback of another screen's list is not replaced.
				if (!previousPlaylist.isEqualTo(playlist)) {
					if (!previousPlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					// The service's own index is kept only while the item at it in the updated
					// playlist is the service's current track. Otherwise the current item is looked
					// up in the updated playlist, first as an item and then by uri. -1 means not
					// found, and an invalid index leaves the updated playlist's current index
					// untouched.
					int previousIndex = previousPlaylist.getCurrentIndex();
					if (previousIndex == -1
							|| !AudioItem.isSameTrack(updatedPlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							previousIndex = updatedPlaylist.indexOf(item);
							if (previousIndex == -1) {
								previousIndex = updatedPlaylist.indexOf(item.uri);
							}
						} else {
							previousIndex = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(previousIndex)) {
						updatedPlaylist.setCurrentIndex(previousIndex);
					}
				}
				// The updated playlist takes over the service's playback state, so its rows show
				// the same playing or paused marks.
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setTotalTimeText(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so only API 23
	 * and later ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Keeps the pending request, then after consent opens the system write-settings screen for
	 * this package. onActivityResult picks up REQUEST_CODE_WRITE_SETTINGS and, if writing is now
	 * allowed, continues with requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradatec.karamna"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default: {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		String message = this.getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, listener, cancelListener);
	}

	private void setCurrentTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * A color of -1 means the primary text color of the toolbar theme; when the theme has no
	 * toolbar_theme attribute, activeColor keeps its previous value. inactiveColor starts equal to
	 * activeColor and becomes the theme's secondary text color when the theme is found, then all
	 * the control views are tinted.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int ref = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (ref != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, ref));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// Starts the inactive tint from the active one, so with no toolbar theme both indicator
		// states use the same color.
		inactiveColor = activeColor;

		int ref = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (ref != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, ref), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// tint them active when their mode is on.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * for ringtones a phone radio. Each failure gives its own toast. On success SetRingtoneService
	 * receives the item, playlist folder and type, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream has no fixed file to use as a sound, so it is refused for
					// every type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on a device
	 * without a phone radio, gives false and hides the ringtone choice.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * statusText keeps the title so it can be compared with the "no track" text and saved across
	 * recreation even when no view exists.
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
	 * Marks the index current, fetches the row's item through the adapter and does nothing when
	 * that is null or the service is missing. It hands the playlist to the service with autoplay
	 * off and starts it with a play intent carrying TRACK_INDEX, so the service goes on running
	 * beyond the binding.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so the index is taken as a row
		// position of the list on screen.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// A service started through startService outlives the unbind in onStop, which lets
				// playback go on after the screen goes away.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

				startService(playIntent);
				trackTitleView = null;
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// refreshes the UI; when bound, the UI is refreshed here.
				if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * On connect, the UI is refreshed and the blink starts if the service is paused on this
	 * playlist. The service is given this playlist when it has none or an empty one, or this
	 * screen adopts the service's instance when both describe the same list. Any pending autoplay
	 * is then resolved and the icons are set from the effective modes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced, so later play intents index
				// into this screen's list.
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

				// With an index, play starts only when the service is preparing, stopped, or
				// paused on another playlist, and the request is used up either way.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isPreparing() || audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The binder hands over a reference that is read once; the service is then given
	 * "audio_cache.dat" as its current file and this screen's "Audio73723_cache.dat" name is
	 * passed to mergeAndDeleteFile.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio73723_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnection resets the bound flag and the pending info field; audioCacheService
			// itself is cleared only in onStop.
			cacheBound = false;
			pendingInfoView = null;
		}
	};

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. A master playlist with this screen's id, modes and owner class is stored in the
	 * manager's static slot first, and the refresh progress runs until PLAYLIST_EXPANDED or an
	 * expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio73723.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio73723_PlaylistManager.class
		);
		// The master playlist is built from settings alone, without resource arrays, and the
		// manager fills it from the array ids passed as extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio73723/playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist masterPlaylist = expander.build();
		Audio73723_PlaylistManager.setLoadedPlaylist(masterPlaylist);
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio73723_track_files
		);
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio73723_track_titles
		);
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio73723_track_descriptions
		);
		intent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio73723_track_types
		);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73723_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager also write the expanded list to the JSON file
		// that loadPlaylist reads.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshProgress();
	}

	/**
	 * Writes the current playlist to the JSON file. The playlist goes through the manager's static
	 * slot, which is filled before the start request so the manager has it when SAVE is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio73723.PlaylistManager.action.SAVE",
				null,
				this,
				Audio73723_PlaylistManager.class
		);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73723_playlist.json");
		Audio73723_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Restores the list view scroll position saved in onPause. */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The activity's own preferences hold "listIndex", written by saveListScroll; with
			// none stored the list scrolls to the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/** Saves the list view scroll position. */
	private void saveListScroll() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, as with an empty list or a row taller
			// than the view, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Background pass that makes the cache service's per-track states match the files on disk and
	 * the service's playback. Its activity field must be set before execute. It returns whether
	 * any state changed, and onPostExecute then redraws the list. onStop cancels it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio73723 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The Boolean result is what onPostExecute reads: true when any item's cache state was
			// written.
			boolean newCacheState = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCacheFiles = CachePreferences.isCacheEnabled();
				boolean dropQueuedOnSkip = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Playback states are only applied when the service holds this playlist;
					// otherwise currentItem is the empty item, which matches no row.
					boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					newCacheState = false;
					// isCancelled is checked on each item, so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelected = item.isSameAs(currentItem);

							// Update currently cached items
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								CacheItem.CacheState cacheState = cacheItem.state;
								// A pinned track counts as downloaded only while caching is on and
								// its file exists; otherwise setDownloaded(false) is recorded as a
								// change.
								if (cacheItem.pinned) {
									// Pinned track
									boolean downloaded = false;
									if (keepCacheFiles
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											downloaded = true;
										}
									}
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
										newCacheState = true;
									}
								} else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = false;
									if (keepCacheFiles
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											downloaded = true;
										}
									}
									if (downloaded) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									newCacheState = true;
								}
								cacheState = cacheItem.state;
								// With auto download enabled, a QUEUED entry for a remote track
								// that is not a live stream is handed to downloadFile with false
								// as its second argument.
								if (dropQueuedOnSkip && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {

									// Only the service's current track of this playlist may keep
									// PLAYING or STREAMING; any other row showing one of them is
									// set to STOPPED.
									if (isPlaylistLoaded && isSelected) {
										// Do nothing
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										newCacheState = true;
									}
								}
							}

							// Update the currently playing item if it is cached
							if (isPlaylistLoaded && isSelected) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									newCacheState = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									newCacheState = true;
								}
							}
						}
					}
				} else {
					// Without a service only file presence is reconciled; playing and queued
					// states are left as they are.
					int size = activity.playlist.size();
					newCacheState = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// Refresh the download state of cached items
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								boolean downloaded = false;
								if (cacheItem.pinned) {
									if (keepCacheFiles
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											downloaded = true;
										}
									}
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
									} else {
										// A pinned track whose file is present needs no change, so
										// it skips the change flag below.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheFiles
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {

										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											downloaded = true;
										}
									}
									if (downloaded) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries that are neither pinned nor DOWNLOADED are left
									// alone and do not set the change flag.
									continue;
								}

								newCacheState = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.audioCacheService != null) {
					}
				}
			}
			return newCacheState;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or a pass with no changes does not redraw the list.
			Boolean newCacheState = (Boolean) result;
			if (!isCancelled() && newCacheState && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each tick hides or shows the current time label in turn, giving the paused blink;
	 * stopStatusBlink ends it and leaves the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs one second after each post. It updates the seek bar and label from the service and
	 * posts itself again only while the service plays, so the loop ends on pause or stop. A seek
	 * bar cleared in onStop also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 is passed as is; ProgressBar clamps progress into its
						// range, so the bar shows zero.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	protected final void applyThemeColor(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' color as it is; the foreground goes to
		// applyThemeColors, where -1 means the theme color.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay within this app's process; all three receivers registered in
		// onStart use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio73723_activity_title);

		// The control strip comes from a ViewStub; if inflation yields nothing the stub is hidden
		// so no empty space is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			// applyControlColors looks it up by R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// One click listener, this activity, serves play, pause, previous, next, shuffle and
		// repeat, and onClick tells them apart by view id.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so RecyclerView can skip re-measuring itself when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		// A fetch counts as under way when the info dialog was showing or a pending item was
		// saved; that choice sets the maximum age for the playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Autoplay is read only on first creation, so a rotation does not start the track again.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its JSON file; otherwise
		// the playlist is built on the spot from the four resource arrays and shown at once.
		if (!Audio73723_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio73723_track_types,
					R.array.Audio73723_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. With the info dialog up or a fetch
				// under way the age passed is 0 instead.
				long maxAgeMilliSecs = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio73723/playlist_28";
				expander = expander.withResources(this,
						R.array.Audio73723_track_files,
						R.array.Audio73723_track_titles,
						R.array.Audio73723_track_descriptions,
						R.array.Audio73723_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updateTrackList();
			}
		} else {
			// While the manager is still loading or expanding, no new request is sent; a fresh
			// launch recomputes whether the playlist can be expanded, and running expansion shows
			// progress, whose result comes back to PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio73723_track_types,
						R.array.Audio73723_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio73723_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Set default volume control behavior
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is read once here and kept in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu mode = item.getSubMenu();
			if (mode != null) {
				// SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem entry = mode.findItem(id);
				if (entry != null) {
					entry.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu mode = item.getSubMenu();
			if (mode != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves the off entry checked.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem entry = mode.findItem(id);
				if (entry != null) {
					entry.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share shows as an always-visible action with its icon when showShareAction is set, and
		// is removed from the menu otherwise.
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

		// The refresh item is kept only when needed; a progress request made before the menu
		// existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The menu is finished through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Shuffle entries set handled to false after acting, so the base class also gets the item
		// and its result is returned.
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListScroll(); // Save scroll position before refreshing
				expandPlaylist();
				getAnalyticsEventName();
				getString(R.string.Audio73723_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio73723");
				Analytics.logEvent("Audio", "Refresh", null);
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				handled = true;
				// The repeat entries act only with a playlist; without one the item goes on to the
				// base class.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				handled = true;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				handled = true;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.share: {
				String caption = "";
				// Caption order: the service's now-playing text wrapped in listening_to, unless
				// empty or the "no track" text, then a space and the uri when the item shows its
				// url; else the text built from this playlist's current item; else the title from
				// ResourceHelper for selectedIndex.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						caption = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isUrlVisible()) {
						if (caption.length() > 0) {
							caption += " ";
						}
						caption = caption + item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					caption = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (caption.length() == 0) {
					caption = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, caption);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;
			}

			default: {
				handled = false;
			}
		}
		// An item this method handled returns true without calling the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return. EXPANDED status expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio73723_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliSecs = 86400000;
				loadPlaylist(maxAgeMilliSecs);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved here so updateTrackList can restore it when the list is
		// rebuilt.
		saveListScroll();

		retaining = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read on each start, so a change made elsewhere applies when
		// the screen returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// cacheBound takes bindService's return value, so a refused bind is tried again on the
		// next start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Binds with a START intent and player type 0. bindPending blocks a second bind until the
		// callback arrives or onStop unbinds.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once, before any broadcast arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The service connection starts the blink again after the next bind if playback is paused.
		stopStatusBlink();

		// Save the playlist
		if (playlistExpandable && !Audio73723_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved unless the manager is already saving or expanding, which would
			// write the file itself.
			this.savePlaylist();
		}

		// cancel(true) also sets isCancelled, which the task's loops check on each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding does not stop a service started with startService, so playback can go on while
		// the screen is hidden.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI references
		trackTitleView = null;
		// Cleared so lookups happen again after a restart; a null seekBar also ends the progress
		// loop.
		seekBar = null;

		// Collapsing the refresh action here also clears the deferred flag.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A fetch still running is cancelled so its listener does not act on a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is under way; onCreate reads its presence
		// as a fetch to resume.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the dialog only while it is showing; the saved
		// fields and their keys mirror what onCreate reads back.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio73723_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		// The decision is left to the shared ad policy with the argument "none".
		return sAdHelper.isAllowed(this, "none");
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play sends the current index, or 0 without a playlist. Pause and stop send intents
			// only when the service is known. Previous and next go to the service when it holds
			// this playlist, otherwise they move this playlist's own cursor and redraw the rows.
			final int id = view.getId();

			// The play intent goes through startService after the playlist is handed over, so the
			// service indexes into this screen's list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(
							"com.dradatec.karamna.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getString(R.string.Audio73723_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73723");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the service on another playlist, previous only moves the local cursor, and
				// the next play then starts from there.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// With the service on another playlist, next moves the local cursor with
				// AdvanceReason.MANUAL and does not start playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with its toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
				// toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackClicked(int position) {
		// Negative positions, as RecyclerView reports for a row with no adapter position, are
		// ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		getString(R.string.Audio73723_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73723");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		// The menu is built only for a valid position. Each entry keeps the position as its item
		// id so onContextItemSelected can find the track again.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; a null item gets the generic
				// header and no info entry.
				menu.add(
						MENU_GROUP_TRACK_INFO,
						position,
						0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, which matches the check setItemAsSound
			// makes again later.
			if (canSetRingtone && hasTelephony()) {
				menu.add(
						MENU_GROUP_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(
						MENU_GROUP_NOTIFICATION_SOUND,
						position,
						0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (canSetAlarmSound) {
				menu.add(
						MENU_GROUP_ALARM_SOUND,
						position,
						0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (canShare) {
				menu.add(
						MENU_GROUP_SHARE,
						position,
						0,
						R.string.audio_context_menu_share
				);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// An item id of -1 carries no position, so the item goes to the base class.
		boolean gotPosition = id != -1;
		if (gotPosition) {
			boolean statusChanged = false;
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Showing the progress dialog starts the fetch, since onPrepareDialog
							// reads pendingTrackItem and launches the matching task.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_CHECK);
						}
					}
					break;
				}
				case MENU_GROUP_RINGTONE: {
					if (canSetRingtone) {
						// Write-settings access comes first; once it is granted, the storage
						// permission step follows and then the sound is set.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND: {
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, id);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND: {
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_ALARM, id);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM, id);
						}
					}
					break;
				}
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_ALT: {
					// Play entries start the row through playTrack and log a Play event below.
					playTrack(id);
					statusChanged = true;
					break;
				}
				case MENU_GROUP_PAUSE: {
					if (audioService != null && playlist != null) {
						// Pause, stop and rewind affect the service only when the chosen row is
						// the current track of the playlist the service holds.
						boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id);
						if (isPlayingSelected) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_STOP: {
					if (audioService != null && playlist != null) {
						boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id);
						if (isPlayingSelected) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						// Rewinding the playing row seeks the service to 0 and resets its cached
						// progress; any other row only has its cached progress reset, which needs
						// the cache service.
						boolean rewound = false;
						boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id);
						if (isPlayingSelected) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(id);
								audioCacheService.setProgress(uri, 0);
							}
							rewound = true;
						} else {
							if (audioCacheService != null) {
								String uri = playlist.getUri(id);
								audioCacheService.setProgress(uri, 0);
								rewound = true;
							}
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Only remote tracks that are not live streams can be downloaded. Without
						// a bound cache service the request is sent as a DOWNLOAD intent.
						if (audioItem != null
								&& audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {

							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false);
							} else {
								Intent intent = new Intent(
										"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_PLAY_DOWNLOADED: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null
								&& audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {

							// Each PendingIntent gets its own code from RequestCodes.next().
							// PendingIntents are matched by intent, with extras ignored, and by
							// request code, so a fresh code keeps an earlier one from being reused
							// with stale extras.
							int requestCode = RequestCodes.next();
							// Builds a play intent for the row, with playlist id, manager key
							// prefix and title, plus a PendingIntent that reloads the saved
							// playlist. Both are wrapped as PendingIntents so the cache service
							// can start playback once the download is done.
							Playlist thisPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null) {
								playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73723_PlaylistManager.getKeyPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
							}

							// Pending intent that loads the saved playlist
							Intent loadIntent = Audio73723_PlaylistManager
									.createLoadIntent(this, "Audio73723_playlist.json");
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// Each PendingIntent gets its own request code, so the play and load
							// intents are not matched with each other.
							PendingIntent action = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (action != null) {
								if (audioCacheService != null) {
									// With the cache service bound, the download starts directly
									// with the play action; otherwise the same request goes out as
									// a DOWNLOAD intent with AUTOPLAY true.
									audioCacheService.startDownload(audioItem.uri, false, true, action);
								} else {
									Intent intent = new Intent(
											"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", action);
									startService(intent);
								}
								statusChanged = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Deletion goes through the bound cache service when there is one,
							// else as a DELETE intent; cancelling a download needs the bound
							// service and does nothing without it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.dradatec.karamna.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String caption = buildNowPlayingText(audioItem);
								// The caption is built from the chosen row; an item with no title
								// and no uri falls back to the ResourceHelper title.
								if (caption.length() == 0) {
									caption = getString(
											R.string.listening_to,
											ResourceHelper.getTitle(this, selectedIndex)
									);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, caption);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				// Groups not listed here go to the base class without the Play event below.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (statusChanged) {
				getAnalyticsEventName();
				getString(R.string.Audio73723_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio73723");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With the legacy dialog API a dialog is created once per id and reused; removeDialog
		// drops it so the next showDialog creates it again.
		Dialog result = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {

			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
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
						});
				result = builder.create();
				break;
			}

			case DIALOG_TRACK_INFO_CHECK: {
				// Cancelling this dialog cancels the running fetch and removes the dialog, so the
				// next request builds it and starts a new fetch.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_CHECK);
						}
					}
				});
				result = dialog;
				break;
			}

			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so the info dialog is refilled from the fields and the check
		// dialog starts a new fetch each time it is shown.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// When the dialog has been dismissed the fields may be stale, so nothing is
				// filled.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {
					// An empty or missing title shows track_has_no_title. Artist, album, year,
					// stream status and description each have a heading, a line and a text view,
					// shown only when their field is non-empty.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View textLabel = trackInfoView.findViewById(R.id.artist_heading);
					View log = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (log != null) {
							log.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (log != null) {
							log.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textLabel = trackInfoView.findViewById(R.id.album_heading);
					log = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (log != null) {
							log.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (log != null) {
							log.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textLabel = trackInfoView.findViewById(R.id.year_heading);
					log = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (log != null) {
							log.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (log != null) {
							log.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					log = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (log != null) {
							log.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (log != null) {
							log.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textLabel = trackInfoView.findViewById(R.id.description_heading);
					log = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (log != null) {
							log.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll is posted so it runs after the text is laid
								// out; scrolling sooner would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (log != null) {
							log.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_CHECK: {
				// Picks the fetch by track kind. A live stream gets HtmlFetchTask unless its uri
				// failed before, in which case the item's own text is shown. An asset gets
				// AssetInfoTask on an opened file descriptor. Anything else gets RemoteInfoTask on
				// its uri.
				if (pendingTrackItem != null) {
					AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							HtmlInfoListener listener = new HtmlInfoListener(this, item);
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata2.empty());
						}
					} else {
						pendingTrackItem = item;
						MetadataListener listener = new MetadataListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = item.uri;
								// The asset path is prefixed with the playlist folder when one is
								// set; folder "music" and uri "a.mp3" give "music/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException ex) {
								ex.printStackTrace();

								// An asset that cannot be opened clears the fetch state and posts
								// AssetErrorRunnable, which shows the item's own title and
								// description.
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new AssetErrorRunnable(
											this,
											item
									));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item the progress dialog is removed by a posted runnable and
					// a toast is shown.
					if (handler != null) {
						handler.post(new NullItemRunnable(this));
					}

					Analytics.logEvent("Audio",
							"Show Track Info", "Error (AudioItem null)"
					);
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// A granted result sets the sound for the stored position. An empty result array, as when
		// the request is interrupted, counts as refused.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Write access granted goes on to the storage step with the stored code and
					// position; refused clears them.
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Shows a live stream's 7.html status; a page that could not be had is remembered as lastBadHtml. */
	static final class HtmlInfoListener implements HtmlFetchTask.Listener {
		/**
		 * Holds the screen and the item for the life of the fetch and hands the result to
		 * showTrackInfo.
		 */
		private final Audio73723 activity;
		private final AudioItem item;

		HtmlInfoListener(Audio73723 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata2 metadata) {
			// Null metadata marks the uri as failed, so the next request for it skips the fetch;
			// the dialog is still shown with the item's own text.
			if (metadata == null) {
				activity.lastBadHtml = item.uri;
			}
			activity.showTrackInfo(item, metadata);
		}
	}

	/** Shows the tags read from an asset or a file; a tag not found stays empty. */
	static final class MetadataListener implements TrackInfoTask.Listener {
		private final Audio73723 activity;
		private final AudioItem item;

		MetadataListener(Audio73723 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded(String title, String album, String artist, String year) {
			// Takes over from the progress dialog: clears the fetch state and shows the info
			// dialog at once.
			activity.removeDialog(DIALOG_TRACK_INFO_CHECK);
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			// An empty tag title falls back to the item's title; null artist, album or year become
			// empty so onPrepareDialog hides those rows.
			activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
			activity.trackInfoArtist = artist != null ? artist : "";
			activity.trackInfoAlbum = album != null ? album : "";
			activity.trackInfoYear = year != null ? year : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/** An asset that cannot be opened: the dialog shows the item's own title and description. */
	static final class AssetErrorRunnable implements Runnable {
		private final Audio73723 activity;
		private final AudioItem item;

		AssetErrorRunnable(Audio73723 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// The item's own title and description fill the dialog; the other fields are emptied
			// so their rows are hidden.
			activity.removeDialog(DIALOG_TRACK_INFO_CHECK);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/** No track was selected: the progress dialog goes and a toast says so. */
	static final class NullItemRunnable implements Runnable {
		private final Audio73723 activity;

		NullItemRunnable(Audio73723 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removes the progress dialog before the toast so the two are not on screen together.
			activity.removeDialog(DIALOG_TRACK_INFO_CHECK);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's answers: a loaded or expanded playlist replaces this
			// screen's list, a missing saved playlist leads to expansion, and an expansion error
			// stops the refresh progress.
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Found before the list is replaced. With no service it is false; with a service
				// whose playlist is null it stays true; with a service on another playlist it is
				// false.
				boolean playlistPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The new playlist takes the effective repeat and shuffle modes, so a reload does
				// not reset the user's choice.
				Playlist loadedPlaylist = Audio73723_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is told first, keeping its current track selected, then the rows
					// and icons are rebuilt from the new list.
					syncServicePlaylist(playlist);

					updateTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A list that was loaded is written back at once.
					savePlaylist();

					// When the service was on this playlist it is handed the new object directly.
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								blinkStatusStart();
							}
						}
					}
				}
			} else if ("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the load branch, without the save, since expansion was asked to
				// save afterwards, and with the refresh progress stopped at the end.
				boolean playlistPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio73723_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dradatec.karamna.Audio73723.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is mapped with valueOf, which throws on a name that is not a
				// PlaylistStatus; only ERROR_EXPANDING acts, by stopping the progress.
				String message = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Success needs no action here; an error is shown as a long toast with the service's
			// message.
			String action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio73723.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// another screen's playback does not change these controls.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw. Preparing shows the title
				// and the pause button with time reset; Stopped resets time and blanks a real
				// title; Playing runs a full refresh; Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is shown before sound starts, so a
						// second tap pauses rather than starting again.
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// A real title is blanked on stop; the "no track" text is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						blinkStatusStart();
						break;
					}
				}

				// Every state change redraws the rows so their playing marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				// Broadcast positions move the seek bar only while it exists, that is between
				// onStart and onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" text; non-empty text is blanked when the
				// service is stopped and a real title is shown.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// An error message replaces the title, and statusText keeps it too.
				String text = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Declares a receiver with an empty onReceive; nothing in this class registers it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
