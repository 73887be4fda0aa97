/*
 * Runs a playlist screen for one audio activity. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. Playback commands go out as intents started on the service class. State comes
 * back as local broadcasts, which AudioServiceReceiver and PlaylistManagerReceiver turn into
 * updates of the seek bar, time labels, title and list. Loading, saving and expanding the playlist
 * are handed to Audio72241_PlaylistManager by intent, and the result is picked up from that
 * class's static current playlist. onStart binds the services and registers the receivers and
 * onStop undoes both, so every use of audioService has to allow for null.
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
 * Acts as its own click listener, row listener and context-menu builder. Playback state is split
 * between the fields here, the bound service and the shared Playlist object, which
 * onServiceConnected can make the same instance for both sides.
 */
public class Audio72241 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	private static boolean autoAdvance = true;
	/**
	 * Static, so one policy object is shared by every instance of this activity; isAdAllowed asks
	 * it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy ();

	// Dialog ids
	private static final int CDI_TRACK_INFO = 2;
	/**
	 * Used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown
	 * first, while metadata is fetched, and is removed before the info dialog is shown in its
	 * place.
	 */
	private static final int CDI_TRACK_INFO_PROGRESS = 3;

	// Context menu groups
	private static final int CGI_SET_RINGTONE = 1;
	private static final int CGI_SET_NOTIFICATION = 2;
	private static final int CGI_SET_ALARM = 3;
	private static final int CGI_SHARE = 4;
	private static final int CGI_TRACK_INFO = 6;
	/**
	 * onCreateTrackContextMenu in this class adds only groups 1, 2, 3, 4 and 6, but
	 * onContextItemSelected also dispatches groups 11 through 19; in every group the menu item id
	 * carries the playlist position.
	 */
	private static final int CGI_PLAY_DOWNLOADED = 11;
	private static final int CGI_DOWNLOAD = 12;
	private static final int CGI_CANCEL = 13;
	private static final int CGI_PLAY = 14;
	private static final int CGI_PLAY_AUTO = 15;
	private static final int CGI_PAUSE = 16;
	private static final int CGI_STOP = 17;
	private static final int CGI_SET_PROGRESS = 18;
	private static final int CGI_DELETE = 19;

	/**
	 * Holds the last background color passed to applyThemeColor other than -1.
	 */
	private int musicControlsColor;

	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved across recreation and compared
	 * with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays null
	 * until the first connection completes, which is why every caller checks it first.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart and again on connect; cleared on
	 * disconnect and in onStop so the next onStart binds again.
	 */
	private boolean cacheServiceBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running reconciliation loop ends early.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for CDI_TRACK_INFO and filled in onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, saved only while the dialog is showing and
	 * re-applied after layout in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the info dialog's contents. fillTrackInfo and the TrackInfoTask listener
	 * set them, and they go through the saved state so a recreated activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value in the saved state marks a fetch in
	 * progress, and it is cleared when a result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty; isNewBadHtml compares
	 * against it so that URI is shown without a new fetch. Being volatile, a write on one thread
	 * is seen by reads on others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager; then the playlist
	 * comes from a saved file, is refreshed in onRestart and is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are present; onCreate
	 * sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Reconciles the cache service's per-item state with the playlist on a background thread. Each
	 * downloaded flag is checked against cache settings and the file on disk, and playback marks
	 * are checked against what the audio service reports. onPostExecute redraws the list if
	 * anything changed. The activity field must be assigned before execute, since doInBackground
	 * reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask <Object, Object, Boolean> {

		Audio72241 activity;

		@Override
		protected void onCancelled () {

		}

		@Override
		protected Boolean doInBackground (Object ... params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			// Needs both a playlist and a bound cache service; otherwise nothing is touched and
			// false is returned.
			if (playlist != null && activity.audioCacheService != null) {
				final boolean keepCached = CachePreferences.isCacheEnabled ();
				// autoRemove holds the auto-download preference; when true, items in the QUEUED
				// state are started below.
				final boolean autoRemove = CachePreferences.isAutoDownloadEnabled ();
				// With an audio service both downloads and playback marks are reconciled; the else
				// branch handles downloads only.
				if (activity.audioService != null) {
					final boolean inPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// so no row of this list counts as current.
					final AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();
					int n = activity.playlist.size ();
					// isCancelled is checked on every pass so cancel(true) from onStop stops the
					// loop between items.
					for (int i = 0; i < n && !isCancelled (); ++i) {
						AudioItem item = activity.playlist.getItem (i);
						if (item != null) {
							final String uri = item.uri;
							final boolean current = item.isSameAs (currentItem);
							if (activity.audioCacheService.isInCache (uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);
								// A downloaded flag survives only while caching is enabled and the
								// file still exists; for example, with caching turned off the flag
								// is cleared even though the file is on disk.
								if (cacheItem.downloaded) {
									if (!(keepCached && activity.cachedFileExists (cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded (uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.cachedFileExists (cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded (uri, true);
									} else {
										activity.audioCacheService.setState (uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading when auto-download is on, except
								// items that are not downloadable and live streams; a PLAYING or
								// STREAMING mark left on an item the service is not on becomes
								// STOPPED.
								if (autoRemove && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable () && !item.type.isLiveStream ()) {
										activity.audioCacheService.downloadFile (item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!inPlaylist || !current)) {
									activity.audioCacheService.setState (uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the service. If the service is neither playing nor paused, continue
							// skips it without setting updated.
							if (inPlaylist && current) {
								if (activity.audioService.isPlaying ()) {
									if (activity.audioService.isStreaming ()) {
										activity.audioCacheService.setState (uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState (uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused ()) {
										continue;
									}
									activity.audioCacheService.setState (uri, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					// Without an audio service only the download flags are fixed; the continue
					// statements skip items that are already consistent, so updated is set only
					// when something changed.
					int n = activity.playlist.size ();
					for (int i = 0; i < n && !isCancelled (); ++i) {
						AudioItem item = activity.playlist.getItem (i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.isInCache (uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);
								if (cacheItem.downloaded) {
									if (keepCached && activity.cachedFileExists (cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded (uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cachedFileExists (cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded (uri, true);
									} else {
										activity.audioCacheService.setState (uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected void onPostExecute (Boolean updated) {
			// Skipped after cancellation or when nothing changed; notifyDataSetChanged rebinds
			// every visible row.
			if (!isCancelled () && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
				if (adapter != null) {
					adapter.notifyDataSetChanged ();
				}
			}
		}

	}

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the sound type selector
	 * in setSoundWithPermission and onRequestPermissionsResult; 50 is the activity result code for
	 * the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Remember which sound and row are being set while the permission dialogs run asynchronously;
	 * -1 means nothing is pending, and every exit from the flow resets both.
	 */
	private int permissionRequestType = -1;
	private int permissionItemIndex = -1;

	/**
	 * True only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted.
	 */
	private static boolean isExternalStorageMounted () {
		String state = Environment.getExternalStorageState ();
		return Environment.MEDIA_MOUNTED.equals (state);
	}

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Before onCreateOptionsMenu has stored the refresh item, the request is only remembered in
	 * refreshSpinning, and onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshSpinner () {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView (refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void stopRefreshSpinner () {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView (refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The seek bar is looked up again on every call because onStop clears the field. When the
	 * service holds this playlist, the controls show the service's duration, position and title
	 * and get a seek listener. Otherwise they are reset to the no_track state.
	 */
	private void updatePlaybackUi () {
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying ()) {
				seekBar.setEnabled (true);
				if (audioService.hasTrack ()) {
					seekBar.setMax (audioService.getDuration ());
					// The title is replaced only when no title view is cached or the shown title
					// is empty or no_track; playTrack clears trackTitleView to force this refresh
					// for a new track.
					if (trackTitleView == null ||
							statusText == null || statusText.equals (getString (R.string.no_track))) {
						setTrackTitle (audioService.getNowPlayingText ());
					}
					int position = audioService.getCurrentPosition ();
					// A position of -1 from the service means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTimeText (TimeFormatter.format (position));
					} else {
						seekBar.setProgress (0);
						setCurrentTimeText ("0:00");
					}
					int duration = audioService.getDuration ();
					setTotalTimeText (duration != -1 ? TimeFormatter.format (duration) : "0:00");
					if (audioService.isPlaying ()) {
						// Starts the once-a-second progressUpdater chain, which keeps posting
						// itself only while the service reports playing.
						seekBar.postDelayed (progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress (0);
				}
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {

					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; the seek is sent only while the service
						// still holds this playlist, but the time label follows the thumb in
						// either case.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying ()) {
								audioService.seekTo (progress);
							}
							setCurrentTimeText (TimeFormatter.format (progress));
						}
					}
				});
				// setPlayPauseVisible checks the playlist match again, so pause is shown only for
				// a playing service on this list.
				setPlayPauseVisible (audioService.isPlaying ());
			} else {
				seekBar.setEnabled (false);
				seekBar.setProgress (0);
				setPlayPauseVisible (false);
				setCurrentTimeText ("0:00");
				setTotalTimeText ("0:00");
				setTrackTitle (getString (R.string.no_track));
				showStatusText ();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null) {
					adapter.notifyDataSetChanged ();
				}
			}
		}
	}

	/**
	 * Polls the service position once a second. It reads the seekBar field each run, so it stops
	 * once onStop clears that field or playback stops.
	 */
	private Runnable progressUpdater = new Runnable () {

		@Override
		public void run () {
			if (audioService != null) {
				SeekBar seekbar = seekBar;
				if (seekbar != null) {
					int position = audioService.getCurrentPosition ();
					if (position != -1) {
						seekbar.setProgress (position);
						setCurrentTimeText (TimeFormatter.format (position));
					} else {
						seekbar.setProgress (position);
						setCurrentTimeText ("0:00");
					}
					if (audioService.isPlaying ()) {
						seekbar.postDelayed (progressUpdater, 1000);
					}
				}
			}
		}

	};

	// Toggles the current time text while playback is paused
	private BlinkTimer statusBlinker = new BlinkTimer (new Runnable () {

		// Each tick flips the current-time label between visible and invisible; showStatusText
		// stops the timer and leaves the label visible.
		@Override
		public void run () {
			if (currentTimeView != null) {
				if (statusTextVisible) {
					currentTimeView.setVisibility (View.VISIBLE);
				} else {
					currentTimeView.setVisibility (View.INVISIBLE);
				}
				statusTextVisible = !statusTextVisible;
			}
		}
	});

	/**
	 * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
	 * twice and onStop still unbinds a pending bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and their handlers: ringtone, notification
	 * and alarm start enabled, share starts disabled. showShareAction controls the share entry in
	 * the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	private boolean statusTextVisible = false;

	/**
	 * -1 means no value for either argument; a real color paints the music controls' background,
	 * and themeColor is passed on for icons and text.
	 */
	@Override
	protected final void applyThemeColor (int color, int themeColor) {

		// Background color
		if (color != -1) {
			musicControlsColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor (musicControlsColor);
			}
		}

		applyThemeColor (themeColor);
	}

	/**
	 * With themeColor -1 the icon color comes from the toolbar theme's primary text color; if the
	 * theme has no toolbar_theme attribute, the current activeIconColor is kept. The inactive
	 * color is derived the same way from the secondary text color.
	 */
	private void applyThemeColor (int themeColor) {

		// Icon and text color
		if (themeColor == -1) {
			int attr = ThemeUtils.getThemeAttrResId (this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor =
						activeIconColor =
						ThemeUtils.getPrimaryTextColor (ThemeUtils.createThemedContext (this, attr));
			}
		} else {
			activeIconColor = themeColor;
		}

		inactiveIconColor = activeIconColor;

		int attr = ThemeUtils.getThemeAttrResId (this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveIconColor =
					ThemeUtils.getSecondaryTextColor (ThemeUtils.createThemedContext (this, attr), activeIconColor);
		}

		// Play
		ImageView playIcon = (ImageView) findViewById (R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		ImageView pauseIcon = (ImageView) findViewById (R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Title
		TextView titleText = (TextView) findViewById (R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor (activeIconColor);
		}

		// Current time
		TextView currentText = (TextView) findViewById (R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor (activeIconColor);
		}

		// Prev
		ImageView prevIcon = (ImageView) findViewById (R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		ImageView nextIcon = (ImageView) findViewById (R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter (activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle
		ImageView shuffleIcon = (ImageView) findViewById (R.id.indicator_shuffle);
		// Shuffle and repeat take the inactive color here; updateShuffleIcon and updateRepeatIcon
		// later recolor them by mode.
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter (inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat
		ImageView repeatIcon = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter (inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		TextView totalText = (TextView) findViewById (R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor (activeIconColor);
		}
	}

	/**
	 * The menu item id is the row position, which onContextItemSelected reads back. An invalid
	 * index gives an empty menu, and the ringtone entry needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int selectedItemPosition) {
		if (playlist != null && playlist.isValidIndex (selectedItemPosition)) {
			AudioItem item = playlist.getItem (selectedItemPosition);
			if (item != null) {
				menu.setHeaderTitle (item.title);
				menu.add (CGI_TRACK_INFO, selectedItemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}		
			if (ringtoneAllowed && hasPhoneService ()) {
				menu.add (CGI_SET_RINGTONE, selectedItemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add (CGI_SET_NOTIFICATION, selectedItemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add (CGI_SET_ALARM, selectedItemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add (CGI_SHARE, selectedItemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final boolean isDrawerEnabled () {
		return false;
	}

	/**
	 * Assigned in onCreate and used without null checks in many handlers, so those handlers rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning is a spin request waiting for the menu item; needRefreshAction decides
	 * whether the refresh item stays in the menu. Both survive recreation through the saved state.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * True while the info dialog is up; restored from the saved state and cleared by its OK button
	 * or cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingRequest;

	@Override
	protected final boolean isAdAllowed () {
		return adPolicy.isAllowed (this, "none");
	}

	@Override
	public final String[] getActivityClasses () {
		return this.getResources ().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * Index passed to ResourceHelper.getTitle for the fallback share text when no description can
	 * be built.
	 */
	int currentTrackIndex = -1;

	/**
	 * A single Toast is reused so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item has its
	 * URI appended after a space. Without a title, only the URI is used. A non-empty result is
	 * wrapped in the listening_to string; an empty one gives "".
	 */
	private String describeTrack (AudioItem item) {

		String text = "";
		if (item != null) {

			String title = item.title;
			if (title != null && title.length () > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length () > 0;
				boolean hasAlbum = album != null && album.length () > 0;
				boolean hasYear = year != null && year.length () > 0;
				// The parenthesised part joins whichever of artist, album and year exist with ",
				// "; for example, album "X" and year "2000" without an artist give "Song (X,
				// 2000)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " ";
					title += "(";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.isRemote ()) {
					text += text.length () > 0 ? " " : "";
					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length () > 0) {
					text = item.uri;
				}
			}
		}
		return text.length () > 0 ? getString (R.string.listening_to, text) : "";
	}

	@Override
	public final void onTrackClicked (int position) {
		// Negative positions, such as -1 for a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrack (position);

			sendAnalyticsEvent ();
		}

	}

	@Override
	protected final String getAnalyticsCategory () {
		return "Audio";
	}

	/**
	 * Logs a Play event with fixed category, action and label strings.
	 */
	private void sendAnalyticsEvent () {
		getEventName ();
		getString (R.string.Audio72241_activity_title);
		Analytics.logEvent ("Audio", "Play", "Audio72241");
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file with the given age limit in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist (long maxAgeMillis) {
		Intent intent =
				new Intent ("com.dradatec.karamna.Audio72241.PlaylistManager.action.LOAD", null, this,
						Audio72241_PlaylistManager.class);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72241_playlist.json");
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService (intent);
	}

	private Playlist.ShuffleMode getShuffleMode () {
		// getSavedShuffleMode supplies SEQUENTIAL as its default, so the fallbacks below run only
		// when the preferences object itself is null.
		Playlist.ShuffleMode mode = getSavedShuffleMode ();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode ();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected final void initContentView () {
		setContentView (R.layout.audio_main);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceDisconnected (ComponentName name) {

			serviceBound = false;
		}

		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {

			// audioService can still end up null here; the steps below check it before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get ();
			serviceBound = true;
			updatePlaybackUi ();

			// A service that is paused on this playlist starts the blinking time label right away.
			if (audioService != null && isCurrentPlaylistPlaying () &&
					audioService.getPlaybackState () == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start ();
				}
			}

			// If the service holds a non-empty list with the same identity, the activity adopts
			// the service's instance and hands it to the adapter, so both share one current index
			// and order. If the service has no list, it is given the activity's. If it holds
			// another list, neither side changes.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist ();
				// AutoPlayTrack plays only on a stopped service or one paused on another list.
				boolean autoPlayAllowed = audioService.isStopped () ||
						(audioService.isPaused () && !playlist.isSamePlaylist (servicePlaylist));
				if (servicePlaylist != null && servicePlaylist.size () != 0) {
					if (playlist.isSamePlaylist (servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay (false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
						if (adapter != null) {
							adapter.setPlaylist (servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist (playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay (false);
				}

				// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
				// plays; if the service is playing this same list, nothing is played. In either
				// case the index is consumed.
				if (autoPlayIndex >= 0) {
					if (autoPlayAllowed) {
						playTrack (autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack (0);
					autoPlayFirst = false;
				}
			}

			// The icons are refreshed here because, without saved preferences, the modes can come
			// from the service's list.
			updateShuffleIcon (getShuffleMode ());
			updateRepeatIcon (getRepeatMode ());

		}

	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceDisconnected (ComponentName name) {
			cacheServiceBound = false;
			pendingRequest = null;
		}

		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {
			// After connecting, the service is pointed at the shared cache file and merges this
			// activity's separate cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get ();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile ("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile ("Audio72241_cache.dat");
		}

	};

	/**
	 * The same listener serves both buttons and switches on which; the cancel listener covers the
	 * back key and outside taps, which press no button.
	 */
	private void showConfirmDialog (final String message,
									final DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder (this).setMessage (message)
				.setPositiveButton (android.R.string.ok, listener)
				.setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the check always
	 * passes there.
	 */
	private boolean canWriteSystemSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite (this);
		} else {
			return true;
		}
	}

	/**
	 * The first step of the sound-setting flow when the app cannot write system settings. The
	 * pending type and row are stored, and on OK the system settings screen for this package is
	 * opened. onActivityResult with code 50 checks again and continues with
	 * setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission (final int requestType, final int itemIndex) {
		this.permissionRequestType = requestType;
		this.permissionItemIndex = itemIndex;
		showConfirmDialog (getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener () {

					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData (Uri.parse ("package:com.dradatec.karamna"));
								startActivityForResult (intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio72241.this.permissionRequestType = -1;
								Audio72241.this.permissionItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener () {

					@Override
					public void onCancel (DialogInterface dialog) {
						Audio72241.this.permissionRequestType = -1;
						Audio72241.this.permissionItemIndex = -1;
					}
				});
	}

	/**
	 * The second step: the storage permission. If it is granted, the sound is set at once and the
	 * pending fields are cleared. Otherwise the request is made, after a rationale dialog when the
	 * system asks for one. The request code equals the sound type, so onRequestPermissionsResult
	 * knows which type to set.
	 */
	private void setSoundWithPermission (final int requestType, final int itemIndex) {
		this.permissionRequestType = requestType;
		this.permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog (getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener () {

							@Override
							public void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions (Audio72241.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio72241.this.permissionRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										Audio72241.this.permissionRequestType = -1;
										Audio72241.this.permissionItemIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener () {

							@Override
							public void onCancel (DialogInterface dialog) {
								Audio72241.this.permissionRequestType = -1;
								Audio72241.this.permissionItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions (Audio72241.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
				// The pending fields are left set here because onRequestPermissionsResult needs
				// the row index.
				return;
			}
		} else {
			switch (requestType) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsSound (itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsSound (itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsSound (itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestType = -1;
			this.permissionItemIndex = -1;
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				// Handle the returned permission request
				if (canWriteSystemSettings ()) {
					if (permissionRequestType != -1 && permissionItemIndex != -1) {
						setSoundWithPermission (permissionRequestType, permissionItemIndex);
					}
				} else {
					permissionRequestType = -1;
					permissionItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult (final int requestCode, String[] permissions,
											int[] grantResults) {
		// The request code selects the sound type and permissionItemIndex the row; a denial does
		// nothing further.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every path, including requests handed to the superclass.
		this.permissionRequestType = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Checks in order, each failing with a toast: mounted storage, a playlist, a valid row, not a
	 * live stream, and a phone radio for ringtones. SetRingtoneService then gets the item, folder
	 * and type, and SetRingtoneReceiver shows its errors.
	 */
	private void setAsSound (int itemIndex, int ringtoneType) {

		if (!isExternalStorageMounted ()) {
			Toast.makeText (this,
					getString (R.string.unable_to_set_no_external_storage,
							getSoundTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
			return;
		}
		Playlist playlist = this.playlist;
		if (playlist == null) {
			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			return;
		}
		AudioItem item = playlist.isValidIndex (itemIndex) ? playlist.getItem (itemIndex) : null;
		if (item == null) {
			Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
			return;
		}
		if (item.type.isLiveStream ()) {
			String message = getString (R.string.unable_to_set_live_stream, getSoundTypeName (ringtoneType));
			Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
		} else {
			if (!hasPhoneService () && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
			} else {
				Intent intent = new Intent (this, SetRingtoneService.class);
				intent.putExtra ("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra ("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra ("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService (intent);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
		}
		return getString (nameResId);
	}

	/**
	 * The playlist's current index is moved first, even if nothing plays afterwards. Playback
	 * starts only when the adapter has an item at the index and the service is bound. The service
	 * then gets this playlist and a play intent with the index, and is bound again if the
	 * connection was lost.
	 */
	private void playTrack (int index) {

		if (playlist != null) {
			playlist.setCurrentIndex (index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		AudioItem item = adapter != null ? adapter.getItem (index) : null;

		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist (playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay (false);
				Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				intent.putExtra ("com.dradatec.karamna.extra.TRACK_INDEX", index);
				startService (intent);
				// Clearing the cached title view makes updatePlaybackUi replace the title for the
				// new track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService (intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi ();
				}
			}
		}
	}

	/**
	 * Defaults until applyThemeColor sets them from the theme.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	@Override
	public void onClick (View view) {

		if (view != null) {

			int id = view.getId ();
			// Play sends the playlist's current index, or 0 without a playlist, along with player
			// type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist (playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
					intent.putExtra ("com.dradatec.karamna.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex () : 0);
					intent.putExtra ("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService (intent);
					sendAnalyticsEvent ();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {

					Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {

					Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list it moves itself; otherwise only the list's own
				// cursor moves and the rows are redrawn, without starting playback.
				if (isCurrentPlaylistPlaying ()) {

					Intent intent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
					startService (intent);
				} else if (playlist != null) {
					playlist.previous ();
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null) {
						adapter.notifyDataSetChanged ();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying ()) {

					Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
					startService (intent);
				} else if (playlist != null) {
					playlist.advance (Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null) {
						adapter.notifyDataSetChanged ();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			} else if (id == R.id.indicator_shuffle) {
					// Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
					if (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode (
								Playlist.ShuffleMode.SHUFFLE,
								getString (R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode (
								Playlist.ShuffleMode.SEQUENTIAL,
								getString (R.string.audio_shuffle_is_off));
					}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode ();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode (
								Playlist.RepeatMode.ONE_TRACK,
								getString (R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode (
								Playlist.RepeatMode.ALL_TRACKS,
								getString (R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode (
								Playlist.RepeatMode.OFF,
								getString (R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}

		}

	}

	private Playlist.RepeatMode getRepeatMode () {
		// getSavedRepeatMode defaults to OFF, so the playlist and service fallbacks run only when
		// the preferences object is null.
		Playlist.RepeatMode mode = getSavedRepeatMode ();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode ();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle drawable with the inactive tint; SHUFFLE keeps the
	 * current drawable and only takes the active tint.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int iconColor;
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveIconColor;
					break;
				}
				case SHUFFLE: {
					iconColor = activeIconColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter (inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is reshuffled whenever SHUFFLE is chosen. The service's list is
	 * reshuffled only when there is no activity list or hasSameOrder returns false for it. The
	 * mode is stored under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String toastText) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle ();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist () : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder (playlist))) {
				servicePlaylist.shuffle ();
			}
		}
		updateShuffleIcon (mode);
		SharedPreferences prefs = getPlayerPreferences ();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit ();
			if (e != null) {
				e.putString ("PLAYLIST_MODE", mode.name ());
				e.commit ();
			}
		}
		if (toastText != null && toastText.length () > 0) {
			showToast (toastText);
		}
	}
	
	/**
	 * Every mode ends with a single SRC_IN tint: active for ONE_TRACK and ALL_TRACKS, inactive for
	 * OFF and unknown modes; ONE_TRACK alone uses the repeat-one drawable.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeatImage != null) {
			int iconColor;
			switch (mode) {
				case OFF: {
					repeatImage.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					iconColor = inactiveIconColor;
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
					iconColor = activeIconColor;
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter (ThemeUtils.getThemeAttrColor (this, R.attr.colorPrimary));
					iconColor = activeIconColor;
					break;
				}
				default: {
					repeatImage.setImageDrawable (
							getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter (inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
					
				}
			}
			repeatImage.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the activity's list, the icon and the REPEAT_MODE preference,
	 * in that order; a toast is shown only for non-empty text.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon (mode);
		SharedPreferences prefs = getPlayerPreferences ();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit ();
			if (e != null) {
				e.putString ("REPEAT_MODE", mode.name ());
				e.commit ();
			}
		}
		if (toastText != null && toastText.length () > 0) {
			showToast (toastText);
		}
	}

	/**
	 * The view lookup is cached; onStop clears only trackTitleView and seekBar, so this cached
	 * view outlives a stop.
	 */
	private void setCurrentTimeText (String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (timeText);
		}
	}

	private void setTrackTitle (String title) {
		// statusText is recorded even when no title view exists, so later checks against no_track
		// still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (title);
		}
	}

	private void setTotalTimeText (String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText (timeText);
		}
	}

	private void setPlayPauseVisible (boolean playing) {
		// The playing flag counts only when the service holds this playlist; exactly one of play
		// and pause is visible.
		boolean visible = playing && isCurrentPlaylistPlaying ();
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility (View.GONE);
			} else {
				playButton.setVisibility (View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility (View.VISIBLE);
			} else {
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	@Override
	protected final String getActivityTitle () {
		return getString (R.string.Audio72241_activity_title);
	}

	private void showToast (String toastText) {
		if (toastText != null && toastText.length () > 0) {
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (toastText);
				toast.show ();
			}
		}
	}

	private boolean hasPhoneService () {
		TelephonyManager phone = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE, as on a device
		// without a radio, counts as none.
		return phone == null || phone.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int selectedItemPosition = item.getItemId ();
		// An item id of -1 and unknown groups go to the superclass; handled groups return true
		// even when their conditions skip the action.
		if (selectedItemPosition != -1) {
			switch (item.getGroupId ()) {
				case CGI_SET_RINGTONE: {
					if (!ringtoneAllowed) {
						break;
					}
					// Write-settings access is checked first, then setSoundWithPermission handles
					// storage; the notification and alarm cases below follow the same two steps.
					if (canWriteSystemSettings ()) {
						setSoundWithPermission (REQUEST_RINGTONE_PERMISSION, selectedItemPosition);
					} else {
						requestWriteSettingsPermission (REQUEST_RINGTONE_PERMISSION,
								selectedItemPosition);
					}
					break;
				}
				case CGI_SET_NOTIFICATION: {
					if (!notificationAllowed) {
						break;
					}
					if (canWriteSystemSettings ()) {
						setSoundWithPermission (REQUEST_NOTIFICATION_PERMISSION, selectedItemPosition);
					} else {
						requestWriteSettingsPermission (REQUEST_NOTIFICATION_PERMISSION,
								selectedItemPosition);
					}
					break;
				}
				case CGI_SET_ALARM: {
					if (!alarmAllowed) {
						break;
					}
					if (canWriteSystemSettings ()) {
						setSoundWithPermission (REQUEST_ALARM_PERMISSION, selectedItemPosition);
					} else {
						requestWriteSettingsPermission (REQUEST_ALARM_PERMISSION, selectedItemPosition);
					}
					break;
				}
				case CGI_SHARE: {
					if (!shareAllowed) {
						break;
					}
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						if (track != null) {
							String text = describeTrack (track);
							// With no description for the track, the fallback is the resource
							// title at currentTrackIndex.
							if (text.length () == 0) {
								text = getString (R.string.listening_to, ResourceHelper.getTitle (this,
										currentTrackIndex));
							}
							intent = new Intent (Intent.ACTION_SEND);
							intent.setType ("text/plain");
							intent.putExtra (Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show ();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
					}
					if (intent != null) {
						startActivity (intent);
					}
					break;
				}
				// Both play groups act the same: play the row and log the event.
				case CGI_PLAY:
				case CGI_PLAY_AUTO: {
					playTrack (selectedItemPosition);
					sendAnalyticsEvent ();
					break;
				}
				case CGI_PAUSE: {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist (audioService.getPlaylist ()) &&
							playlist.isCurrentIndex (selectedItemPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay (false);
						Intent iso = new Intent (audioService.getPauseAction (), null, this,
								audioService.getClass ());
						startService (iso);
					}

					break;
				}
				case CGI_STOP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist (audioService.getPlaylist ()) &&
							playlist.isCurrentIndex (selectedItemPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay (false);
						Intent iso = new Intent (audioService.getStopAction (), null, this,
								audioService.getClass ());
						startService (iso);
					}

					break;
				}
				case CGI_TRACK_INFO: {
					if (playlist != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						if (track != null) {
							pendingTrackInfoItem = track;
							showDialog (CDI_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				case CGI_DOWNLOAD: {
					if (playlist != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						// Only downloadable items that are not live streams. With the cache
						// service bound the download starts directly; otherwise an intent starts
						// the service with autoplay off.
						if (track != null && track.isDownloadable () && !track.type.isLiveStream ()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile (track.uri, false);
							} else {
								Intent download = new Intent ("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										null, getApplicationContext (), AudioCacheService.class);
								download.putExtra ("com.dradatec.karamna.extra.FROM_URI", track.uri);
								download.putExtra ("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService (download);
							}
						}
					}
					break;
				}
				// Builds a PendingIntent that plays this row through AudioService once the
				// download finishes. It carries the index, player type, playlist id, manager
				// prefix, optional title, and a second PendingIntent that reloads the playlist.
				// Fresh request codes from RequestCodes.next keep these pending intents from
				// matching, and so reusing, earlier ones.
				case CGI_PLAY_DOWNLOADED: {
					if (playlist != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						if (track != null && track.isDownloadable () && !track.type.isLiveStream ()) {
							int requestCode = RequestCodes.next ();
							Playlist cachePlaylist = playlist;
							String title = track.title;
							final Intent intent = new Intent ("com.dradatec.karamna.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra ("com.dradatec.karamna.extra.TRACK_INDEX", selectedItemPosition);
							intent.putExtra ("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
							if (cachePlaylist != null) {
								intent.putExtra ("com.dradatec.karamna.extra.PLAYLIST_ID", cachePlaylist.id);
							}
							intent.putExtra ("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
									Audio72241_PlaylistManager.getActionPrefix ());
							if (title != null && !title.isEmpty ()) {
								intent.putExtra ("com.dradatec.karamna.extra.TITLE", title);
							}
							Intent loadIntent = Audio72241_PlaylistManager.createLoadIntent (this,
									"Audio72241_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService (this, RequestCodes.next (),
									loadIntent, 0);
							intent.putExtra ("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent =
									PendingIntent.getService (this, requestCode, intent,
											0);
							if (pendingIntent != null){
								if (audioCacheService != null) {
									audioCacheService.startDownload (track.uri, false, true, pendingIntent);
								} else {
									Intent download = new Intent ("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
											null, getApplicationContext (), AudioCacheService.class);
									download.putExtra ("com.dradatec.karamna.extra.FROM_URI", track.uri);
									download.putExtra ("com.dradatec.karamna.extra.AUTOPLAY", true);
									download.putExtra ("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
									startService (download);
								}
								sendAnalyticsEvent ();
							} else {
								Toast.makeText (this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show ();
							}
						}
					}
					break;
				}
				case CGI_DELETE: {
					// Deletes the cached file, directly when the service is bound and by intent
					// otherwise.
					if (playlist != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile (track.uri);
							} else {
								Intent download = new Intent ("com.dradatec.karamna.AudioCache.action.DELETE",
										null, getApplicationContext (), AudioCacheService.class);
								download.putExtra ("com.dradatec.karamna.extra.FROM_URI", track.uri);
								startService (download);
							}
						}
					}
					break;
				}
				case CGI_CANCEL: {
					// Cancelling needs the cache service bound; without it the selection is
					// ignored.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem (selectedItemPosition);
						if (track != null) {
							audioCacheService.cancelDownload (track.uri);
						}
					}
					break;
				}
				case CGI_SET_PROGRESS: {
					// Resets the stored progress of the row to 0. If the row is the service's
					// current track, playback also seeks to 0; the list is redrawn only when
					// something was reset.
					if (audioService != null && playlist != null) {

						boolean setProgress = false;
						if (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
								playlist.isCurrentIndex (selectedItemPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay (false);
							audioService.seekTo (0);
							if (audioCacheService != null) {
								audioCacheService.setProgress (playlist.getUri (selectedItemPosition), 0);
							}
							setProgress = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress (playlist.getUri (selectedItemPosition), 0);
							setProgress = true;
						}
						if (setProgress) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter ();
							if (adapter != null) {
								adapter.notifyDataSetChanged ();
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected (item);
				}
			}
		} else {
			return super.onContextItemSelected (item);
		}
		return true;
	}

	/**
	 * The playlist travels through the manager's static current playlist, not through the intent;
	 * the PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist () {
		final String filename = "Audio72241_playlist.json";
		Intent intent = new Intent ("com.dradatec.karamna.Audio72241.PlaylistManager.action.SAVE", null, this,
				Audio72241_PlaylistManager.class);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		Audio72241_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	/**
	 * Sets an empty expander-built playlist with this id and the current modes as the manager's
	 * current playlist. The service then expands it from the four resource arrays and saves the
	 * result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist () {
		Intent intent =
				new Intent ("com.dradatec.karamna.Audio72241.PlaylistManager.action.EXPAND", null,
						getApplicationContext (), Audio72241_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
		expander.id = "Audio72241/playlist_24";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode ();
		expander.repeatMode = getRepeatMode ();
		expander.ownerClassName = getClass ().getName ();
		Audio72241_PlaylistManager.setCurrentPlaylist (expander.build ());
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72241_track_files);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72241_track_titles);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio72241_track_descriptions);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio72241_track_types);
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72241_playlist.json");
		intent.putExtra ("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		startRefreshSpinner ();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position before any auto-play.
	 */
	private void setupPlaylistAdapter () {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
		if (adapter == null) {
			recyclerView.setAdapter (
					new PlaylistAdapter (this, this,
							this, playlist, R.layout.audio_list_row_audio72241));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter ();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist (playlist);
			}
		}
		restoreListPosition ();
		if (playlist != null && audioService != null) {
			// Auto-play fires only when the service is preparing (or, for a requested track,
			// stopped), or paused on a different playlist. autoPlayIndex is cleared either way.
			// Without a bound service both values are kept for onServiceConnected.
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isPreparing () || audioService.isStopped () ||
						(audioService.isPaused () && !samePlaylist)) {
					playTrack (autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isPreparing () ||
						(audioService.isPaused () && !samePlaylist)) {
					playTrack (0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Ends any blinking and leaves the current-time label visible; nothing happens until the label
	 * has been looked up once.
	 */
	private void showStatusText () {

		if (statusBlinker != null) {
			final TextView currentTimeView = this.currentTimeView;
			if (currentTimeView != null) {

				statusBlinker.stop ();
				currentTimeView.setVisibility (View.VISIBLE);
			}
		}
	}

	@Override
	public final void loadContentAd () {
		super.loadContentAd ();
		AdManager.showBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	private int autoPlayIndex = -1;
	private int displayRotation = -1;

	/**
	 * The music controls are inflated and wired first, then the list, then saved state is
	 * restored. The playlist is then chosen from the file, the resources, or a load already
	 * running in the manager. The theme color is applied last, once all controls exist.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setActivityTitle (R.string.Audio72241_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById (R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource (R.layout.music_controls);
			musicControlsStub.setInflatedId (View.NO_ID);
			View musicControls = musicControlsStub.inflate ();
			if (musicControls == null) {
				musicControlsStub.setVisibility (View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}

		ImageButton prevButton = (ImageButton) findViewById (R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener (this);
		}

		ImageButton nextButton = (ImageButton) findViewById (R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener (this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener (this);
		}

		ImageButton repeatButton = (ImageButton) findViewById (R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener (this);
		}

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString ("LastBad7Html");

			// A restored pending item means a fetch was under way, which also disables the file
			// age limit below.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null) {
				setTrackTitle (statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent ();
		if (savedInstanceState == null && intent != null) {
			// Read only on a fresh start, so recreation after a rotation does not auto-play again.
			autoPlayIndex = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", false);
		}
		this.autoPlayFirst = false;

		// While the manager is busy, no new load is started and only expandability and the spinner
		// are restored. Otherwise an expandable list is loaded from the file and a fixed list is
		// built from the resources here.
		if (!Audio72241_PlaylistManager.isLoadingOrExpanding (this)) {
			playlistExpandable = Playlist.isExpandable (this,
					R.array.Audio72241_track_types,
					R.array.Audio72241_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 while track
				// info is shown or being fetched.
				loadPlaylist (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
				expander.id = "Audio72241/playlist_24";
				Playlist.PlaylistExpander tracks = expander.withResources (this,
						R.array.Audio72241_track_files,
						R.array.Audio72241_track_titles,
						R.array.Audio72241_track_descriptions,
						R.array.Audio72241_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode ();
				tracks.repeatMode = getRepeatMode ();
				tracks.ownerClassName = getClass ().getName ();
				this.playlist = tracks.build ();
				setupPlaylistAdapter ();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable (this,
						R.array.Audio72241_track_types,
						R.array.Audio72241_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio72241_PlaylistManager.isExpanding (this)) {
				startRefreshSpinner ();
			}
		}

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.showBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		if (display != null) {
			this.displayRotation = display.getRotation ();
		}
		applyThemeColor (-1);
	}

	/**
	 * Falls back to row 0 when no position was saved.
	 */
	private void restoreListPosition () {
		SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt ("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition (index);
			}
		}
	}

	private void saveListPosition () {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, meaning no row is fully visible, is
			// stored as 0. The playback state and current track are saved with it in one
			// synchronous commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition ();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null) {
					editor.putInt ("listIndex", index);
					if (playlist != null) {
						editor.putString ("playerState", playlist.playbackState.name ());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
					editor.commit ();
				}
			}
		}
	}

	/**
	 * A fixed preference file, separate from the getPreferences file that holds the list position,
	 * keeps the repeat and shuffle modes.
	 */
	private SharedPreferences getPlayerPreferences () {
		return getSharedPreferences ("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode () {
		SharedPreferences prefs = getPlayerPreferences ();
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return prefs != null ? Playlist.RepeatMode.valueOf (
				prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode () {
		SharedPreferences prefs = getPlayerPreferences ();
		return prefs != null ? Playlist.ShuffleMode.valueOf (
				prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ())) : null;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		// Share shows as an action only when showShareAction is set; otherwise it is removed from
		// the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		// Keeping the refresh item lets startRefreshSpinner expand it; a spin requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem (R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner ();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.createOptionsMenu (inflater, menu);
	}

	@Override
	public void onDestroy () {
		if (trackInfoTask != null) {
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (statusBlinker != null) {
			statusBlinker.stop ();
		}

		super.onDestroy ();
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId ();
		switch (itemId) {
			// Always shows the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is replaced by the expansion.
				saveListPosition ();
				expandPlaylist ();
				getEventName ();
				getString (R.string.Audio72241_activity_title);
				Analytics.logEvent ("Audio", "Refresh", "Audio72241");
				Analytics.logEvent ("Audio", "Refresh", null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stop);
				}
				return true;
			}
			case R.id.share: {

				String text = "";
				// Prefers the service's now-playing text, with the URI appended for remote items;
				// otherwise the playlist's current item is described. If both yield nothing, the
				// resource title is used.
				if (audioService != null && audioService.hasTrack ()) {
					String title = audioService.getNowPlayingText ();
					if (title != null && title.length () > 0 &&
							!title.equals (getString (R.string.no_track))) {
						text = getString (R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem ();
					if (currentItem != null) {
						if (currentItem.isRemote ()) {
							text += text.length () > 0 ? " " : "";
							text += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex () != -1) {
					text = describeTrack (playlist.getCurrentItem ());
				}
				if (text.length () == 0) {
					text = getString (R.string.listening_to, ResourceHelper.getTitle (this,
							currentTrackIndex));
				}

				Intent intent = new Intent (Intent.ACTION_SEND);
				intent.setType ("text/plain");
				intent.putExtra (Intent.EXTRA_TEXT, text);
				startActivity (intent);
				break;
			}
			// The shuffle entries apply the mode silently and still pass the item on to the
			// superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected (item);
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected (item);
			}
			case R.id.repeat_mode_off: {
				// The repeat entries need a playlist; without one the item goes to the superclass
				// unchanged.
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.OFF, null);
				} else {
					return super.onOptionsItemSelected (item);
				}
				return true;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					return super.onOptionsItemSelected (item);
				}
				return true;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					return super.onOptionsItemSelected (item);
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected (item);
			}
		}
		return true;
	}

	@Override
	public void onPause () {
		super.onPause ();

		// Saving here keeps the list position even if the activity is later killed without onStop.
		saveListPosition ();
		retainingInstance = false;
	}

	/**
	 * onPrepareDialog runs on every showDialog. For the info dialog it refreshes the fields, with
	 * each of artist, album, year, stream info and description showing or hiding its heading, line
	 * and text together. For the progress dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog (id, dialog);
		if (id == CDI_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById (R.id.title_text);
					if (tv != null) {
						tv.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ?
								trackInfoTitle : getString (R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
					View artistLine = trackInfoView.findViewById (R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById (R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility (View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility (View.VISIBLE);
						}
						if (tv != null) {
							tv.setText (trackInfoArtist);
							tv.setVisibility (View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility (View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility (View.GONE);
						}
						if (tv != null) {
							tv.setVisibility (View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById (R.id.album_heading);
					View albumLine = trackInfoView.findViewById (R.id.album_line);
					tv = (TextView) trackInfoView.findViewById (R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility (View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility (View.VISIBLE);
						}
						if (tv != null) {
							tv.setText (trackInfoAlbum);
							tv.setVisibility (View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility (View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility (View.GONE);
						}
						if (tv != null) {
							tv.setVisibility (View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById (R.id.year_heading);
					View yearLine = trackInfoView.findViewById (R.id.year_line);
					tv = (TextView) trackInfoView.findViewById (R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length () > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility (View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility (View.VISIBLE);
						}
						if (tv != null) {
							tv.setText (trackInfoYear);
							tv.setVisibility (View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility (View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility (View.GONE);
						}
						if (tv != null) {
							tv.setVisibility (View.GONE);
						}
					}
					View shoutCastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
					View shoutCastLine = trackInfoView.findViewById (R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
						if (shoutCastHeading != null) {
							shoutCastHeading.setVisibility (View.VISIBLE);
						}
						if (shoutCastLine != null) {
							shoutCastLine.setVisibility (View.VISIBLE);
						}
						if (tv != null) {
							tv.setText (trackInfoShoutcast);
							tv.setVisibility (View.VISIBLE);
						}
					} else {
						if (shoutCastHeading != null) {
							shoutCastHeading.setVisibility (View.GONE);
						}
						if (shoutCastLine != null) {
							shoutCastLine.setVisibility (View.GONE);
						}
						if (tv != null) {
							tv.setVisibility (View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById (R.id.description_line);
					tv = (TextView) trackInfoView.findViewById (R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility (View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility (View.VISIBLE);
						}
						if (tv != null) {
							tv.setText (trackInfoDescription);
							tv.setVisibility (View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById (R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out,
								// restoring the saved offset.
								scrollView.post (new Runnable () {

									@Override
									public void run () {
										scrollView.scrollTo (0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility (View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility (View.GONE);
						}
						if (tv != null) {
							tv.setVisibility (View.GONE);
						}
					}
				}
			}
		} else if (id == CDI_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream is fetched with HtmlFetchTask unless its URI equals lastBadHtml;
				// in that case empty metadata is shown at once.
				if (item.type.isLiveStream ()) {
					final String trackString = item.uri;
					boolean newBad = isNewBadHtml (trackString);
					if (newBad) {
						pendingTrackInfoItem = item;
						HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener () {

							@Override
							public void onMetadataLoaded (TrackMetadata2 metadata) {
								// Null or empty metadata marks this URI as failed, so the next
								// request shows it without a fetch.
								if (metadata == null || metadata == TrackMetadata2.empty ()) {
									lastBadHtml = trackString;
								}
								showTrackInfo (item, metadata);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask (listener);
						trackInfoTask = task;
						task.execute (new String[]{trackString});
					} else {
						showTrackInfo (item, TrackMetadata2.empty ());
					}
				} else {
					// Files use AssetInfoTask for assets and RemoteInfoTask otherwise; the shared
					// listener posts to the handler so the dialog swap runs on the main thread.
					pendingTrackInfoItem = item;
					final String trackString = item.uri;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener () {

						@Override
						public void onTrackInfoLoaded (final String title, final String album, final String artist,
													   final String year) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post (new Runnable () {

									@Override
									public void run () {
										removeDialog (CDI_TRACK_INFO_PROGRESS);
										// fillTrackInfo with empty metadata sets the item's title
										// and description and blanks the rest. The fetched tags
										// then replace album, artist and year, while an empty
										// fetched title keeps the item's title.
										fillTrackInfo (item, TrackMetadata2.empty ());
										if (title != null && title.length () > 0) {
											trackInfoTitle = title;
										}
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog (CDI_TRACK_INFO);
										Analytics.logEvent ("Audio", "Show Track Info",
												isNewBadHtml (item.uri) ? "Valid 7.html" : "Invalid 7.html");
									}
								});
							}
						}
					};
					if (item.isAsset ()) {
						AssetInfoTask task = new AssetInfoTask (listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An item in folder "music" with URI "a.mp3" opens the asset
							// "music/a.mp3"; an empty or null folder leaves the URI as is.
							if (folder != null && !"".equals (folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor efd = getAssets ().openFd (uri);
							task.execute (new AssetFileDescriptor[]{efd});
						} catch (IOException e) {
							e.printStackTrace ();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post (new Runnable () {

									@Override
									public void run () {
										removeDialog (CDI_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask (listener);
						trackInfoTask = task;
						task.execute (new String[]{trackString});
					}
				}
			} else {
				// Nothing is pending, for example after the fetch was cancelled, so the progress
				// dialog is closed and the case is logged.
				if (handler != null) {
					handler.post (new Runnable () {

						@Override
						public void run () {
							removeDialog (CDI_TRACK_INFO_PROGRESS);
						}
					});
				}
				Analytics.logEvent ("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * With real metadata the title becomes the item title, two line separators and the stream's
	 * song title; an empty song title keeps only the item title. The stream text has five lines:
	 * status, listeners, peak, maximum and bitrate. Artist, album and year are blanked, and the
	 * description comes from the item.
	 */
	private void fillTrackInfo (AudioItem item, TrackMetadata2 metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata2.empty ()) {
			String newline = System.getProperty ("line.separator");
			trackInfoTitle = metadata.getSongTitle ().length () > 0 ?
					item.title + newline + newline + metadata.getSongTitle () : item.title;
			shoutcastText = new StringBuilder ()
					.append (getString (metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append (newline)
					.append (getString (R.string.metadata_current_listeners,
							Integer.valueOf (metadata.currentListeners),
							Integer.valueOf (metadata.uniqueListeners))).append (newline)
					.append (getString (R.string.metadata_peak_listeners,
							Integer.valueOf (metadata.peakListeners))).append (newline)
					.append (getString (R.string.metadata_max_listeners,
							Integer.valueOf (metadata.maxListeners))).append (newline)
					.append (getString (R.string.metadata_bitrate, Integer.valueOf (metadata.bitrate)))
					.toString ();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo (final AudioItem item, final TrackMetadata2 metadata) {
		// The pending fields are cleared at once; the dialog swap is posted to the handler, which
		// runs it on the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post (new Runnable () {

				@Override
				public void run () {
					removeDialog (CDI_TRACK_INFO_PROGRESS);
					fillTrackInfo (item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (CDI_TRACK_INFO);
					Analytics.logEvent ("Audio", "Show Track Info",
							isNewBadHtml (item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;
		switch (id) {
			// Cancelling the progress dialog cancels the running task and drops the pending item.
			case CDI_TRACK_INFO_PROGRESS: {
				ProgressDialog trackInfoProgressDialog = new ProgressDialog (this);
				dialog = trackInfoProgressDialog;
				trackInfoProgressDialog.setMessage (getString (R.string.getting_track_info));
				trackInfoProgressDialog.setIndeterminate (true);
				trackInfoProgressDialog.setOnCancelListener (new DialogInterface.OnCancelListener () {

					@Override
					public void onCancel (DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog (CDI_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			case CDI_TRACK_INFO: {
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder (this)
						.setTitle (R.string.track_info_dialog_title)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {

							@Override
							public void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener (new DialogInterface.OnCancelListener () {

							@Override
							public void onCancel (final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create ();
				break;
			}
			default: {
				dialog = super.onCreateDialog (id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem (R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu ();
			if (submenu != null) {

				int shuffleId;
				Playlist.ShuffleMode mode = getShuffleMode ();
				// Unknown shuffle modes check the on entry, and unknown repeat modes the off entry
				// below.
				switch (mode) {
					case SEQUENTIAL:
						shuffleId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						shuffleId = R.id.shuffle_mode_on;
						break;
					default:
						shuffleId = R.id.shuffle_mode_on;
						break;
				}

				MenuItem item = submenu.findItem (shuffleId);
				if (item != null) {
					item.setChecked (true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem (R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu ();
			if (submenu != null) {

				int repeatId;
				Playlist.RepeatMode repeat = getRepeatMode ();
				switch (repeat) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem (repeatId);
				if (item != null) {
					item.setChecked (true);
				}
			}
		}
		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the service
	 * resolves the path and the file system is checked.
	 */
	private boolean cachedFileExists (String fileName) {
		return audioCacheService != null && fileName != null && fileName.length () > 0 &&
				new File (audioCacheService.getFilePath (fileName)).exists ();
	}

	/**
	 * True for any non-null URI other than the last failing one, so while lastBadHtml is null
	 * every non-null URI counts as new.
	 */
	private boolean isNewBadHtml (String response) {
		return response != null && !response.equals (lastBadHtml);
	}

	@Override
	protected void onRestart () {
		super.onRestart ();

		// Only expandable lists are refreshed: an EXPANDED status expands again, and a SAVED one
		// reloads the file with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh ();
			PlaylistStatus playlistStatus = Audio72241_PlaylistManager.readStatus (this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist ();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist (24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed ();
	}

	@Override
	public void onResume () {
		super.onResume ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable ("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the key is omitted
		// and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean ("NeedRefreshAction", needRefreshAction);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}

	@Override
	public void onStart () {
		super.onStart ();

		playerType = PodcastPreferences.getDefaultPlayMode (this);

		// Binding is skipped while a bind is connected or still pending, so repeated onStart calls
		// do not stack connections.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent ("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService (new Intent ("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters it and clears the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction ("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction ("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter (
					"com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet, so this can first show the no_track state;
		// onServiceConnected refreshes it once connected.
		updatePlaybackUi ();
	}

	@Override
	public void onStop () {

		super.onStop ();

		// The playlist is saved only when no save or expansion is already running.
		if (playlistExpandable &&
				!Audio72241_PlaylistManager.isSavingOrExpanding (this)) {
			savePlaylist ();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// A pending bind is unbound too, since bindService has already registered the
			// connection.
			unbindService (audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService (cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up again
		// and stops the progress poll.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner ();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

		}

	}

	private static String getEventName () {
		return "Audio".toLowerCase () + "_event";
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist (Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist ();
			if (servicePlaylist != null) {
				Playlist.clearCache ();
				if (!servicePlaylist.isEqualTo ((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist (newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points, in the new list, at the item the
					// service is actually on. Otherwise the new list is searched, first by item
					// and then by URI, since reloading can produce different objects for the same
					// track.
					int newIndex = servicePlaylist.getCurrentIndex ();
					if (newIndex == -1 ||
							!AudioItem.isSameTrack (newPlaylist.getItem (newIndex), audioService.getCurrentItem ())) {
						AudioItem currentItem = audioService.getCurrentItem ();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf (currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOf (currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex (newIndex)) {
						newPlaylist.setCurrentIndex (newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState ();
			}
			audioService.setPlaylist (newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's static current playlist with the activity's repeat
	 * and shuffle modes and sync it to the service. LOADED also saves it and refreshes the
	 * controls. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Decided before the playlist is replaced: true only when the service exists and
				// holds no list or one with the same identity.
				boolean rebindService = true;
				if (audioService == null ||
						audioService.getPlaylist () != null &&
								!audioService.getPlaylist ().isSamePlaylist (playlist)) {
					rebindService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();
				Playlist newPlaylist = Audio72241_PlaylistManager.getCurrentPlaylist ();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist (playlist);
					setupPlaylistAdapter ();
					updateShuffleIcon (getShuffleMode ());
					updateRepeatIcon (getRepeatMode ());
					savePlaylist ();
					if (rebindService) {
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi ();

					if (audioService != null && isCurrentPlaylistPlaying () &&
							audioService.getPlaybackState () == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start ();
						}
					}
				}

			} else if ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals (action)) {
				expandPlaylist ();
			} else if ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals (action)) {
				boolean rebindService = true;
				if (audioService == null ||
						audioService.getPlaylist () != null &&
								!audioService.getPlaylist ().isSamePlaylist (playlist)) {
					rebindService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();
				Playlist newPlaylist = Audio72241_PlaylistManager.getCurrentPlaylist ();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist (playlist);
					setupPlaylistAdapter ();
					updateShuffleIcon (getShuffleMode ());
					updateRepeatIcon (getRepeatMode ());
					if (rebindService) {
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner ();
			} else if ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
			} else if ("com.dradatec.karamna.Audio72241.PlaylistManager.broadcast.ERROR".equals (action)) {
				String status = intent.getStringExtra ("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner ();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Every broadcast is ignored while the service holds another playlist. Otherwise the state,
	 * position, text and error events update the controls, and state changes also redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			if (!isCurrentPlaylistPlaying ()) {
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals (action)) {
				String stateName = intent.getStringExtra ("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra ("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle (audioService.getNowPlayingText ());
						}
						setPlayPauseVisible (true);
						showStatusText ();
						if (seekBar != null) {
							seekBar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi ();
						setPlayPauseVisible (true);
						showStatusText ();
						break;
					}
					case Paused: {
						setPlayPauseVisible (false);
						if (statusBlinker != null) {
							statusBlinker.start ();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById (R.id.seekbar);
						}
						SeekBar seekbar = seekBar;
						if (seekbar != null) {
							seekbar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						setPlayPauseVisible (false);
						showStatusText ();
						// On stop the title is blanked, unless it already shows no_track.
						if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
							setTrackTitle ("");
						}
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null) {
					adapter.notifyDataSetChanged ();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals (action)) {
				SeekBar seekbar = seekBar;
				int position;
				if (seekbar != null) {
					position = intent.getIntExtra ("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekbar.setProgress (position);
					setCurrentTimeText (TimeFormatter.format (position));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String text = intent.getStringExtra ("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving while the service is
				// stopped is blanked unless the title already reads no_track.
				if (text == null || text.length () == 0) {
					text = getString (R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState () == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle (text);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals (action)) {
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals (action)) {
				String message = intent.getStringExtra ("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle (message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();
			// Success needs no feedback here; errors show the service's message in a long toast.
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals (action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals (action)) {
				Toast.makeText (Audio72241.this, intent.getStringExtra ("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show ();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whether playback is
	 * running, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying () {
		boolean playing =
				audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist (audioService.getPlaylist ());
		return playing;
	}

	/**
	 * Created with the activity on the main thread; task callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler ();
}
