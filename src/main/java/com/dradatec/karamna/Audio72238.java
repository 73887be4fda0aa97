/*
 * Runs one audio playlist screen: builds the Playlist from resource arrays, directly or through
 * Audio72238_PlaylistManager intents answered by local broadcasts, shows it in a RecyclerView and
 * forwards playback, seek, shuffle and repeat actions to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local receivers; onStop saves an
 * expandable list and undoes both. The service connection and the playlist receiver reconcile the
 * shown list with the service's list, and service broadcasts update the controls only while both
 * hold the same playlist. Track context items set sounds after permission steps, share, manage the
 * cache, or open a track info dialog filled by async tasks.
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
import android.text.format.DateUtils;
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

public class Audio72238 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener
{
	/**
	 * File name used for every load and save request and for the save after expansion, so all
	 * three work on the same stored list.
	 */
	private static final String PLAYLIST_SAVE_FILENAME = "Audio72238_playlist.json";

	/**
	 * Preference file for the shuffle and repeat modes; the list scroll position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.dradatec.karamna.AudioActivity";
	private static final String PREF_SHUFFLE_STATUS = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * set-as-sound request that was waiting for that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean isFirstRun = true;
	/**
	 * Shared by every instance of this screen; isAdAllowed asks it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	private int controlsBackgroundColor;
	private String statusText;
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and set
	 * back to null after onStop unregisters it, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from bindService's return in onStart and set again on connection; onStop unbinds the
	 * cache service only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Variables used for async metadata tasks to pass data to dialog creation
	// routines
	View trackInfoView;
	/**
	 * Scroll offset of the track info dialog body; onSaveInstanceState reads it from the open
	 * dialog and onPrepareDialog scrolls back to it after filling the text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is kept in the saved state, and onCreate treats a
	 * restored value like an open info dialog when picking the playlist load age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata came back null or empty. Asking again for the
	 * same uri skips the fetch and shows empty metadata; the value is kept in the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expansion by the playlist manager. Such a list is loaded
	 * from the saved file in onCreate, saved in onStop and checked again in onRestart; otherwise
	 * the list is built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh that finds both a playlist and a
	 * service starts track 0 and then clears it; onCreate sets it false.
	 */
	private boolean autoPlay;
	/**
	 * Set while the framework retains a configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view serves as the spinner; null before the options menu
	 * exists and when the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made while refreshItem was null; onCreateOptionsMenu starts the
	 * spinner once the item exists. It is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingRequest;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Index passed to ResourceHelper.getTitle when a share text would otherwise be empty.
	 */
	int stationIndex = -1;

	// Used when requesting permission to set sound
	private int pendingRequestCode = -1;
	/**
	 * Holds the list position of the item, not a ringtone type. Both pending fields return to -1
	 * once the request is done, refused or cancelled.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Read from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint of active controls; inactiveColor tints mode indicators that are off. applyThemeColors
	 * replaces both from the toolbar theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound follows the connection callbacks; bindRequested marks a bindService call
	 * already made, so onStart does not bind twice. onStop unbinds when either is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the matching context menu items and actions; share starts off, and shareInMenu
	 * false removes the share item from the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;
	/**
	 * Visibility the next blinker tick applies to the current time.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by the service connection or refreshList, whichever first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids of the two managed dialogs used with showDialog.
	 */
	private static final int SHOWING_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;

	// ContextMenu groups
	private static final int CONTEXT_SET_AS_RINGTONE = 1;
	/**
	 * Group ids of track context menu items; the item id carries the list position.
	 */
	private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_SET_AS_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_PLAY_AUDIO = 11;
	private static final int CONTEXT_CACHE_AUDIO = 12;
	private static final int CONTEXT_UNCACHE_AUDIO = 13;
	private static final int CONTEXT_PLAY_STREAM = 14;
	private static final int CONTEXT_STREAM_AUDIO = 15;
	private static final int CONTEXT_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_STOP_PLAYBACK = 17;
	private static final int CONTEXT_CANCEL_PLAYBACK_AND_DOWNLOAD = 18;
	private static final int CONTEXT_DELETE_CACHE = 19;

	/**
	 * Request codes for the storage permission; each tells onRequestPermissionsResult which sound
	 * type to set once granted.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Keys of the saved instance state bundle.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_FLAG = "StartProgressWhenActionReady";
	private static final String REFRESH_FLAG = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String PENDING_ITEM = "GettingTrackInfo";
	private static final String TITLE_TEXT = "TrackInfoTitle";
	private static final String ARTIST_TEXT = "TrackInfoArtist";
	private static final String ALBUM_TEXT = "TrackInfoAlbum";
	private static final String YEAR_TEXT = "TrackInfoYear";
	private static final String SHOUTCAST_TEXT = "TrackInfoShoutcast";
	private static final String DESCRIPTION_TEXT = "TrackInfoDescription";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_INFO = "ShowingTrackInfo";
	private static final String DIALOG_SCROLL_ABS_Y = "TrackInfoScrollY";

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes through the binder's reference and may still be null; each step
			// below checks it before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Controls are updated before any automatic playback, so they reflect the service as
			// it was on connection.
			updateControls();
			if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				// A service already paused on this list makes the current time blink at once.
				startBlinking();
			}

			// Decides which list object both sides use. A non-empty service list that
			// isSamePlaylist matches with ours replaces the shown one, so the service's copy is
			// displayed; an empty or missing service list is replaced by ours; a non-empty
			// different list is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// AutoPlayTrack plays only on a stopped service or one paused on another list.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Make service list the one we're displaying
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Set audio service list to the list we're displaying
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// AutoPlayTrack is cleared even when playing is not allowed, so a later
				// reconnection does not start it. Example: launched with AutoPlayTrack 2 while the
				// service plays another list, nothing starts; had that list been paused, track 2
				// would play.
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					playTrack(0);
					autoPlay = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Runs on every connection; setCurrentFile is called before mergeAndDeleteFile is
			// given this screen's own cache file name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio72238_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// A pending loader is dropped together with the connection.
			pendingRequest = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			// blinkVisible starts false, so the first tick hides the time, the next shows it, and
			// so on; stopBlinking leaves it visible again.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Used to refresh seek bar position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			// Read once into a local, as onDestroy sets the field to null.
			AudioService service = audioService;
			if (service == null)
				return;
			// Reposts itself every second only while the service reports playing; updateControls,
			// which also runs on a Playing broadcast, starts it again.
			if (seekBar != null) {
				int pos = service.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					// A position of -1 reaches the seek bar unchanged, which keeps progress within
					// its range, while the text shows 0:00.
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (service.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts, so storage mounted read-only also gives false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startRefreshSpinner()
	{
		// Expands the refresh action view when the menu item exists; otherwise records the request
		// for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// Clears any deferred request too, so a menu built later does not start the spinner.
		startProgressWhenReady = false;
	}

	private void updateControls()
	{
		// The seek bar is looked up again on each call because onStop drops it; a layout without
		// one returns at once.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		AudioService service = audioService;
		// The live branch runs only while the service holds this same playlist; otherwise
		// everything is reset to the no-track state.
		if ((service != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);

			if (service.hasTrack()) {
				seekBar.setMax(service.getDuration());
				// The service's now-playing text replaces the title only when no title view is
				// cached, no status text exists or it still reads no_track, so a title set by a
				// broadcast is kept. playTrack clears the cached view to force this.
				if ((trackTitleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
					setTrackTitle(service.getNowPlayingText());

				// Get current position
				String posString = "0:00";
				int pos = service.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					posString = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(posString);

				// Get total duration
				String totalString = "0:00";
				int total = service.getDuration();
				if (total != -1) {
					totalString = TimeFormatter.format(total);
				}
				setTotalTimeText(totalString);

				// Updates the current position if the player is playing
				if (service.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

			} else {
				seekBar.setProgress(0);
			}

			// A fresh listener is installed on every live update and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser)
				{
					// Only user drags seek; progress set by the updater or by broadcasts arrives
					// with fromUser false.
					if (!fromUser)
						return;
					AudioService service = audioService;
					if (service == null)
						return;
					// Seeks only while the service still holds this list, yet the time text
					// follows the thumb in either case.
					if (isPlayingThisPlaylist()) {
						service.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(service.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Rows are redrawn against the reset state; recyclerView is set in onCreate and must
			// exist here.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void savePlaylist()
	{
		// The list travels through the manager's static shared slot rather than the intent, so the
		// slot is filled before startService.
		Intent intent = new Intent("com.dradatec.karamna.Audio72238.PlaylistManager.action.SAVE", null,
			this, Audio72238_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		Audio72238_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		// Leaves the time visible, since a stop can land on a hidden tick.
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Builds the share text. Example: title "Song", album "A", no artist, year "2001" gives "Song
	 * (A, 2001)". A remote item then gets a space and its uri appended. Without a title, only the
	 * uri is used. An empty text gives "", so the caller falls back to the source name; otherwise
	 * it is placed in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum =
					(album != null) && (album.length() > 0);
				boolean hasArtist =
					(artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackInfo = title;
			} else {
				// Without a title the uri alone is used, whether the item is remote or not.
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					trackInfo = item.uri;
			}
		}
		// Example: trackInfo "Song (A, 2001)" is handed to the listening_to string as its
		// argument.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	private void loadPlaylist(long expireTimeMillis)
	{
		// The max age goes to the manager with the shared file name; onCreate passes 0 when a
		// track info dialog is open or pending and a day otherwise, onRestart a day after a SAVED
		// status. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands it on
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.dradatec.karamna.Audio72238.PlaylistManager.action.LOAD", null,
			this, Audio72238_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expireTimeMillis);
		startService(intent);
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata2 data)
	{
		// Metadata counts as missing when null or the very instance TrackMetadata2.empty()
		// returns, compared by reference.
		if (data != null && data != TrackMetadata2.empty()) {
			String eol = System.getProperty("line.separator");
			// Example: item title "Radio One" and song title "Live Set" give "Radio One", two line
			// breaks, then "Live Set"; an empty song title leaves just the item title.
			if (data.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + data.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Non-zero online picks the online status string; status, current listeners, peak,
			// maximum and bitrate lines are joined by the platform line separator.
			trackInfoShoutcast =
				getString(data.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) +
				eol +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) +
				eol +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) +
				eol +
				getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) +
				eol +
				getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so their dialog sections stay hidden unless track
		// info loaded for a file fills them in afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The item's own description fills the description section in both cases.
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 data)
	{
		// Clearing the task and pending item at once keeps onSaveInstanceState from storing a
		// finished fetch. The dialog swap is posted to the handler, created on the main thread
		// with the activity, so it runs on that thread whichever thread the listener used.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// removeDialog drops the managed progress dialog so it is neither shown nor
					// restored again.
					removeDialog(GETTING_TRACK_INFO);
					fillTrackInfo(item, data);
					// A new dialog starts at the top of its text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO);
					// Labels the event by differsFromLastHtml; for a stream whose metadata just
					// failed, lastBadHtml already equals its uri, so the invalid label is logged.
					Analytics.logEvent("Audio", "Show Track Info",
						differsFromLastHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton gotoShuffle =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (gotoShuffle == null)
			return;
		int color;
		// SEQUENTIAL and unknown modes get the plain shuffle icon in inactiveColor; SHUFFLE keeps
		// the current icon and takes activeColor.
		switch (shuffleMode) {
		case SEQUENTIAL: {
				gotoShuffle.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
			} break;
		case SHUFFLE: {
				color = activeColor;
			} break;
		default: {
				gotoShuffle.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				gotoShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		gotoShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode,
		String postMessage)
	{
		// The shown list is shuffled first; the service list is shuffled only when hasSameOrder
		// says it differs from the shown list or no shown list exists, so a service list already
		// in the shown order is left as is.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist =
			audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean newList =
					(playlist != null) ?
						!(servicePlaylist.hasSameOrder(playlist)) : true;
				if (newList)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					PREF_SHUFFLE_STATUS, newMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right
				// afterwards.
				editor.commit();
			}
		}
		// The indicator button passes a message; menu items pass null and show nothing.
		if (postMessage != null && postMessage.length() > 0) {
			showToast(postMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		int color;
		// OFF and unknown modes show the plain icon and ONE_TRACK the repeat-one icon; ALL_TRACKS
		// shares the plain icon with OFF and differs only in color, since the last filter set is
		// activeColor.
		switch (repeatMode) {
		case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
			} break;
		case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
			} break;
		case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
			} break;
		default: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode newMode,
		String postMessage)
	{
		// The service is told first, then the shown list, the indicator and the preference; a
		// toast follows only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE,
					newMode.name());
				editor.commit();
			}
		}
		if (postMessage != null && postMessage.length() > 0) {
			showToast(postMessage);
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons go to confirmListener, which tells them apart by its button argument;
		// closing the dialog without a button calls cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
			android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// With both buttons present exactly one is visible: pause only when playing is true and
		// the service holds this list, play otherwise. Buttons are looked up lazily and skipped
		// when absent.
		boolean playingStation = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingStation)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingStation)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String path)
	{
		// False without a cache service or for a null or empty name; otherwise the cache service
		// turns the name into a path, which is checked on disk.
		return cacheService != null && path != null && path.length() > 0 &&
			new File(cacheService.getFilePath(path)).exists();
	}

	private boolean differsFromLastHtml(String html)
	{
		// A null uri never differs, so it is handled like the last bad one and skips the fetch.
		return ((html != null) && !(html.equals(lastBadHtml)));
	}

	private void requestRingtonePermission(int requestCode, int itemPosition)
	{
		// Remember the action while permission is requested
		pendingRequestCode = requestCode;
		// Already granted: REQUEST_SET_ALARM for position 4 calls setAsSound(4, TYPE_ALARM). If a
		// rationale is due a confirm dialog asks first, otherwise the system request starts at
		// once; both asking paths return with the pending fields kept, and
		// onRequestPermissionsResult finishes the job.
		pendingRingtoneType = itemPosition;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED
		) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
									// The listener runs later, so it reads the stored code rather
									// than the parameter.
									ActivityCompat.requestPermissions(
										Audio72238.this,
										new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
										pendingRequestCode);
								} break;
							default: {
									// Cancel or dismissal drops the pending request.
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(
				this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission available, then perform operation
		switch (requestCode) {
		case REQUEST_SET_RINGTONE: {
				setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
			} break;
		case REQUEST_SET_NOTIFICATION: {
				setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
			} break;
		case REQUEST_SET_ALARM: {
				setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
			} break;
		default:
			break;
		}
		// Cleared here only on the granted path; the asking paths returned earlier.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// Makes the service use the given playlist, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list.
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.clearCache();
			// When the service list equals the shown one only the playback state is copied; a list
			// that isSamePlaylist does not match leaves the service unchanged.
			if (!servicePlaylist.isEqualTo((Object) playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				// The service's index is trusted only while it points, in the new list, at the item
				// the service reports as current. Otherwise the current item is looked up in the new
				// list, first as an item, then by uri. Example: the service plays an item at index
				// 3 of its copy, and the new list holds that item at index 5, so the new list's
				// current index becomes 5.
				int serviceItem = servicePlaylist.getCurrentIndex();
				if ((serviceItem == -1) ||
						!AudioItem.isSameTrack(newPlaylist.getItem(serviceItem),
							audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						serviceItem = newPlaylist.indexOf(item);
						if (serviceItem == -1)
							serviceItem = newPlaylist.indexOf(item.uri);
					} else
						serviceItem = -1;
				}
				if (newPlaylist.isValidIndex(serviceItem))
					newPlaylist.setCurrentIndex(serviceItem);
			}
			// The new list takes the service's playback state; without a service list it keeps its
			// own.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Reached when the service has no list or holds the same playlist; the service then uses
		// newPlaylist.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	public void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		// One Toast is reused, so a new message replaces the text on screen instead of queueing
		// behind it.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemPosition)
	{
		// Stores the request, then asks before opening the system write-settings screen for this
		// package; onActivityResult resumes the request if writing is then allowed.
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemPosition;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
							Intent intent =
								new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradatec.karamna"));
							startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS);
						} break;
					default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						} break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	private void setTotalTimeText(String t)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(t);
	}

	private void applyThemeColors(int controlColor)
	{
		// A controlColor of -1 takes the toolbar theme's primary text color; without a toolbar
		// theme activeColor keeps its old value.
		if (controlColor == -1) {
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				activeColor = controlColor;
			}
		} else {
			activeColor = controlColor;
		}
		// inactiveColor is the theme's secondary text color based on activeColor, or activeColor
		// itself without a toolbar theme.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor =
				ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		// Play, pause, prev, next and both time and title texts get activeColor; both mode
		// indicators start with inactiveColor until updateModeIndicators recolors the active ones.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView gotoShuffle =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (gotoShuffle != null)
			gotoShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	private void setAsSound(int index, int type)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for ringtones; each failure shows a long toast and stops. A valid item goes
		// with the playlist folder and type to SetRingtoneService, whose ERROR broadcast
		// SetRingtoneReceiver shows.
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item =
				playlist.isValidIndex(index) ? playlist
					.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				// hasTelephony counts a missing TelephonyManager as present, so only a device
				// reporting no phone type is refused.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringtoneIntent =
					new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra(
					"com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra(
					"com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra(
					"com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE",
					type);
				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String t)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(t);
	}

	private void playTrack(int index)
	{
		// The index is set on the shown list before the item is read from the adapter, so it stays
		// moved even when a missing adapter, item or service ends the call.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				adapter.getItem(index) : null;
		if (item == null)
			return;
		AudioService service = audioService;
		if (service == null)
			return;
		// The service gets this list, and the play intent carries the index to start.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);
		Intent intent =
			new Intent(service.getPlayAction(), null, this, service.getClass());
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
		startService(intent);

		// Clearing the cached title view makes updateControls take the service's now-playing text.
		trackTitleView = null;
		// Without a binding yet, the play intent doubles as the bind intent and the controls wait
		// for onServiceConnected.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getSoundTypeName(int type)
	{
		int id;
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException(
				"Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Sends an empty playlist carrying id, source, modes and owner through the static slot,
		// plus the resource array ids, asking the manager to expand and then save under the shared
		// file name. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		Intent intent =
			new Intent("com.dradatec.karamna.Audio72238.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio72238_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio72238/playlist_22";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio72238_PlaylistManager.setSharedPlaylist(pe.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio72238_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio72238_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio72238_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio72238_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void refreshList()
	{
		// Creates the adapter on the first call and passes the new list to it later, restores the
		// saved scroll row, then consumes auto play as the service connection does.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio72238.this, Audio72238.this, Audio72238.this,
				playlist, R.layout.audio_list_row_audio72238));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Playing is allowed only when the service is stopped, or paused on a different
				// list. AutoPlayTrack takes priority over autoPlay, and both are spent once a
				// service exists, whether or not anything started.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlay)
					return;
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference wins; getSavedRepeatMode defaults to OFF whenever preferences
		// exist, so the list and service fallbacks apply only when getPrefs returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode savedRepeatMode = null;
		// A stored string that names no RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null)
			savedRepeatMode =
				Playlist.RepeatMode.valueOf(prefs.getString(
					PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		return savedRepeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode savedShuffleMode = null;
		// Same rule for shuffle, with SEQUENTIAL as the default.
		if (prefs != null)
			savedShuffleMode =
				Playlist.ShuffleMode.valueOf(prefs.getString(
					PREF_SHUFFLE_STATUS, Playlist.ShuffleMode.SEQUENTIAL.name()));
		return savedShuffleMode;
	}

	private void restoreScrollPosition()
	{
		// Reads the row saveScrollPosition stored, 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void saveScrollPosition()
	{
		if (layoutManager == null)
			return;

		// Saves the first fully visible row, or 0 when no row is fully visible, together with the
		// playback state and current index of the shown list.
		int listIndex =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingThisPlaylist()
	{
		// The gate for most control updates: true only with a service and a list that
		// isSamePlaylist matches with the service's list.
		return (audioService != null && playlist != null && playlist
			.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		boolean available = true;
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			available = Settings.System.canWrite(this);
		return available;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm =
			(TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected final void applyThemeColor(int mainColor, int controlColor)
	{
		// A main color of -1 leaves the controls background unchanged; the control color goes to
		// applyThemeColors in every case.
		if (mainColor != -1) {
			controlsBackgroundColor = mainColor;
			LinearLayout musicControls = (LinearLayout) (findViewById(R.id.music_controls));
			if (musicControls != null)
				musicControls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(controlColor);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the action as group and the list position as item id, which
		// onContextItemSelected reads back. The header title and the track info entry need an
		// existing item; the ringtone entry also needs telephony.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_TRACK_INFO, index, 0,
				R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && hasTelephony())
			menu.add(CONTEXT_SET_AS_RINGTONE, index, 0,
				R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(CONTEXT_SET_AS_NOTIFICATION, index, 0,
				R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(CONTEXT_SET_AS_ALARM, index, 0,
				R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}

	// Called when a track is clicked on the main interface
	@Override
	public final void onTrackClicked(int index)
	{
		// Negative positions are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio72238_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio72238");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio72238_activity_title);
	}

	@Override
	protected final boolean isAdAllowed()
	{
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadContentAd()
	{
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if writing is now allowed the stored request
		// moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.play: {
				AudioService service = audioService;
				if (service != null) {
					// Hands this list to the service and plays its current index, or 0 without a
					// list.
					service.setPlaylist(playlist);
					service.startPosition = 0;
					Intent intent =
						new Intent(service.getPlayAction(), null,
							this, service.getClass());
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
						playlist != null ?
								playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio72238_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio72238");
				}
			} break;
		case R.id.pause: {
				AudioService service = audioService;
				if (service != null) {
					startService(new Intent(service.getPauseAction(),
						null, this, service.getClass()));
				}
			} break;
		case R.id.stop: {
				AudioService service = audioService;
				if (service != null) {
					startService(new Intent(service.getStopAction(),
						null, this, service.getClass()));
				}
			} break;
		case R.id.prev: {
				// While the service holds this list the step goes to the service; otherwise only
				// the shown list's current index moves and rows are redrawn, with nothing played.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} break;
		case R.id.next: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} break;
		case R.id.indicator_shuffle: {
				// Toggles between SEQUENTIAL and SHUFFLE, judged by the effective mode.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} break;
		case R.id.indicator_repeat: {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					} break;
				case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					} break;
				case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					} break;
				default:
					break;
				}
			} break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int idx = item.getItemId();
		// An item id of -1 is not a track entry and goes to super; otherwise the id is the list
		// position.
		if (idx == -1)
			return super.onContextItemSelected(item);
		int group = item.getGroupId();
		if (group == CONTEXT_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(idx);
				if (audioItem != null) {
					pendingItem = audioItem;
					// The fetch itself starts in onPrepareDialog when the progress dialog is
					// shown.
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (group) {
		case CONTEXT_SET_AS_RINGTONE: {
				if (ringtoneEnabled) {
					// Settings write access is checked first, then storage permission; both steps
					// keep the request in the pending fields.
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_SET_RINGTONE, idx);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, idx);
				}
			} break;
		case CONTEXT_SET_AS_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_SET_NOTIFICATION, idx);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, idx);
				}
			} break;
		case CONTEXT_SET_AS_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_SET_ALARM, idx);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM, idx);
				}
			} break;
		case CONTEXT_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							String info = describeItem(audioItem);
							// Example: with no title and an empty uri describeItem returns "", so
							// the title from ResourceHelper is shared instead.
							if (info.length() == 0)
								info = getString(R.string.listening_to,
									ResourceHelper.getTitle(this, stationIndex));
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", info);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
			} break;
		case CONTEXT_PLAY_AUDIO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					// Only downloadable, non-live items are fetched; the play intent names this
					// list by id and carries a pending load intent for the saved list file.
					if (audioItem != null && audioItem.isDownloadable() &&
							!(audioItem.type.isLiveStream())) {
						int cacheRequestId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playbackService =
							new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
						playbackService.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", idx);
						playbackService.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playbackService.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
								currentPlaylist.id);
						playbackService.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
							Audio72238_PlaylistManager.getActionPrefix());
						if (title != null && !(title.isEmpty()))
							playbackService.putExtra("com.dradatec.karamna.extra.TITLE", title);
						Intent loadIntent =
							Audio72238_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
						playbackService.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Started once the download is complete
						PendingIntent pendingIntent =
							PendingIntent.getService(this, cacheRequestId, playbackService,
								0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts the cache
							// service.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent =
									new Intent(
										"com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
									"com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra(
									"com.dradatec.karamna.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.dradatec.karamna.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
		case CONTEXT_CACHE_AUDIO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null && audioItem.isDownloadable() &&
							!(audioItem.type.isLiveStream())) {
						// Same pattern as playing, with autoplay off and no play intent.
						if (cacheService == null) {
							Intent downloadIntent =
								new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent
								.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							downloadIntent
								.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadFile(audioItem.uri, false);
						}
					}
				}
			} break;
		case CONTEXT_UNCACHE_AUDIO: {
				// Needs a bound cache service; without one nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
						cacheService.deleteCachedFile(audioItem.uri);
				}
			} break;
		case CONTEXT_PLAY_STREAM:
		case CONTEXT_STREAM_AUDIO: {
				playTrack(idx);
				logPlay = true;
			} break;
		case CONTEXT_PAUSE_PLAYBACK: {
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
						audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} break;
		case CONTEXT_STOP_PLAYBACK: {
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
						audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} break;
		case CONTEXT_CANCEL_PLAYBACK_AND_DOWNLOAD: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current item of the list the service holds, playback is sought back
					// to 0 and the cached progress reset; for any other item only the progress is
					// reset, which needs a cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(idx), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(idx), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} break;
		case CONTEXT_DELETE_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent =
								new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent
								.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
			} break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only the play and stream items count as plays for analytics.
		if (logPlay) {
			getEventName();
			getString(R.string.Audio72238_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio72238");
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio72238_activity_title);

		// The music controls layout replaces the stub; NO_ID keeps the inflated root's own id, and
		// a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View replacement = musicControls.inflate();
			if (replacement == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton gotoShuffle =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (gotoShuffle != null)
			gotoShuffle.setOnClickListener(this);
		ImageButton repeatIndicator =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingInfo = false;
		boolean showingInfo = false;
		// Restores dialog texts, the status title, spinner and refresh flags from a recreated
		// instance; gettingInfo marks an info fetch that was running.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(SHOWING_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem =
				(AudioItem) savedInstanceState
					.getParcelable(PENDING_ITEM);
			gettingInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TITLE_TEXT);
			trackInfoAlbum = savedInstanceState.getString(ALBUM_TEXT);
			trackInfoArtist = savedInstanceState.getString(ARTIST_TEXT);
			trackInfoYear = savedInstanceState.getString(YEAR_TEXT);
			trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_TEXT);
			trackInfoDescription = savedInstanceState.getString(DESCRIPTION_TEXT);
			trackInfoScrollY = savedInstanceState.getInt(DIALOG_SCROLL_ABS_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_FLAG);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_FLAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = false;

		// When the manager is idle, an expandable list is loaded from the saved file, with max age
		// 0 if a track info dialog is open or pending and one day otherwise, and a plain list is
		// built from the resource arrays right away. When the manager is busy its result is
		// awaited, and only an expansion restarts the spinner.
		if (!Audio72238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio72238_track_types,
					R.array.Audio72238_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingInfo || gettingInfo)
					loadPlaylist(0);
				else
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.id = "Audio72238/playlist_22";
				Playlist.PlaylistExpander loaded =
					pe.withResources(this, R.array.Audio72238_track_files,
						R.array.Audio72238_track_titles,
						R.array.Audio72238_track_descriptions,
						R.array.Audio72238_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				this.playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start; a recreated instance keeps the flags from its bundle.
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio72238_track_types,
						R.array.Audio72238_track_files);
			}
			if (Audio72238_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// Hardware volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 takes the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case SHOWING_TRACK_INFO: {
				// OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
				// state stop treating the dialog as open.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						}).create();
			} break;
		case GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it, forgets the item and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
			} break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item shows as an action with its icon when shareInMenu is set, and is removed
		// otherwise.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			} break;
		case R.id.refresh: {
				handled = true;
				// The scroll row is saved first so refreshList can restore it once the expanded
				// list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio72238_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio72238");
				Analytics.logEvent("Audio", "Refresh", null);
			} break;
		case R.id.repeat_mode_all: {
				// Repeat items count as handled only with a playlist; otherwise super receives
				// them.
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} break;
		case R.id.repeat_mode_off: {
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
			} break;
		case R.id.repeat_mode_single: {
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} break;
		case R.id.share: {
				handled = true;
				String info = "";
				AudioService service = audioService;
				// With a track in the service the text is its now-playing title, unless empty or
				// no_track, plus a space and the uri of a remote item. Otherwise describeItem of
				// the shown list's current item is used, and an empty result falls back to the
				// title from ResourceHelper.
				if ((service != null) && service.hasTrack()) {
					String title = service.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						info = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = service.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (info.length() > 0)
							info += " ";
						info += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					info = describeItem(playlist.getCurrentItem());
				}
				if (info.length() == 0)
					info =
						getString(R.string.listening_to,
							ResourceHelper.getTitle(this, stationIndex));
				Intent shareIntent =
					new Intent(
						"android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", info);
				startActivity(shareIntent);
			} break;
		case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} break;
		case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			} break;
		case R.id.stop: {
				handled = true;
				AudioService service = audioService;
				if (service != null) {
					startService(new Intent(service.getStopAction(), null,
						this, service.getClass()));
				}
			} break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll row is saved on every pause so refreshList in a new instance can restore it.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each optional section is hidden as a whole (heading, divider and text) when its text is
		// null or empty. fillTrackInfo empties artist, album and year; only track info loaded for a
		// file fills them in again.
		if (id == SHOWING_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv =
					(TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) ||
						(trackInfoArtist.length() == 0)) {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) ||
						(trackInfoAlbum.length() == 0)) {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				label =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				line =
					trackInfoView.findViewById(R.id.shoutcast_line);
				tv =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				label =
					trackInfoView.findViewById(R.id.description_heading);
				line =
					trackInfoView.findViewById(R.id.description_line);
				tv =
					(TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) ||
						(trackInfoDescription.length() == 0)) {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out; the
						// offset is the saved or reset trackInfoScrollY.
						final ScrollView scroll =
							(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run()
								{
									scroll.scrollTo(0,
										trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			// Three paths fetch the info: live streams use HtmlFetchTask unless the uri was the
			// last bad one, assets read tags from an opened file descriptor, and everything else
			// uses RemoteInfoTask. Each path ends in showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						HtmlFetchTask.Listener r =
							new HtmlFetchTask.Listener() {
								@Override
								public void onMetadataLoaded(TrackMetadata2 data)
								{
									// Remember a stream whose metadata could not be read
									if (data == null || data == TrackMetadata2.empty())
										lastBadHtml = item.uri;
									showTrackInfo(item, data);
								}
							};
						HtmlFetchTask loader = new HtmlFetchTask(r);
						infoTask = loader;
						loader.execute(new String[] {item.uri});
						return;
					}
					// A stream already known as bad goes straight to the dialog with empty
					// metadata.
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener r = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
					{
						showTrackInfo(item, TrackMetadata2.empty());
						// Posted after showTrackInfo's own post, so the loaded tags replace its
						// blanks and the open dialog is prepared again.
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								if (title != null && title.length() > 0) {
									trackInfoTitle = title;
								}
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								if (showingTrackInfo) {
									showDialog(SHOWING_TRACK_INFO);
								}
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(r);
					infoTask = assetTask;
					try {
						String trackUri = item.uri;
						String playlistDirectory =
							playlist != null ? playlist.folder : null;
						// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String assetFilePath =
							(playlistDirectory != null && !"".equals(playlistDirectory)) ?
								playlistDirectory + "/" + trackUri :
								trackUri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									showTrackInfo(item, TrackMetadata2.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask fetchTask = new RemoteInfoTask(r);
				infoTask = fetchTask;
				fetchTask.execute(new String[] {item.uri});
				return;
			}
			// Without an item the progress dialog is removed and the failure logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO);
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the effective shuffle and repeat modes; OFF and
		// unknown repeat modes check the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// Uses the position stored in pendingRingtoneType; a denial or empty result sets nothing.
		// The pending fields are cleared for every code, including codes passed to super.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			} break;
		case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			} break;
		case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			} break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable list is refreshed: an EXPANDED status expands it again, a SAVED one
		// reloads it with a day's max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio72238_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a fetch runs.
		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(DIALOG_SCROLL_ABS_Y, trackInfoScrollY);
			}
		}
		outState.putString(TITLE_TEXT, trackInfoTitle);
		outState.putString(ALBUM_TEXT, trackInfoAlbum);
		outState.putString(ARTIST_TEXT, trackInfoArtist);
		outState.putString(YEAR_TEXT, trackInfoYear);
		outState.putString(SHOUTCAST_TEXT, trackInfoShoutcast);
		outState.putString(DESCRIPTION_TEXT, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_FLAG, startProgressWhenReady);
		outState.putBoolean(REFRESH_FLAG, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			// The START intent binds and, through BIND_AUTO_CREATE, creates the service when it is
			// not running.
			bindRequested = true;
			// Bind to AudioService
			Intent intent =
				new Intent("com.dradatec.karamna.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// bindService's result marks the bind, so onStop unbinds only a bind that was
			// accepted.
			cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// All three receivers go through LocalBroadcastManager and hear only broadcasts sent
		// inside this app.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Controls are synced now and again once the service connects.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable &&
				!(Audio72238_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind still waiting for its connection, which also needs
		// unbinding.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again; the spinner is collapsed
		// and any deferred request cleared.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Success broadcasts are ignored; an ERROR broadcast shows its message in a long
			// toast.
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio72238.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ends false when no service exists or the service holds a different non-null list, so
			// the service's list is replaced only when it is missing or the same playlist.
			boolean useAsServicePlaylist = true;
			if ("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
							!audioService.getPlaylist().isSamePlaylist(playlist)))
					useAsServicePlaylist = false;

				// Modes are read before the list is swapped, so the fallback used without
				// preferences comes from the old list; the new list then takes them.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist savedPlaylist =
					Audio72238_PlaylistManager.getSharedPlaylist();
				if (savedPlaylist != null) {
					// Update current playlist
					playlist = savedPlaylist;

					// Assign saved repeat/shuffle modes
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved again right away with its modes applied.
					savePlaylist();
					if (useAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
				return;
			}
			// A failed load falls back to expanding from the resource arrays.
			if ("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
							!audioService.getPlaylist().isSamePlaylist(playlist)))
					useAsServicePlaylist = false;

				// Same adoption as a load, minus the save, which the expand request already asked
				// for; the spinner stops either way.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist savedPlaylist =
					Audio72238_PlaylistManager.getSharedPlaylist();
				if (savedPlaylist != null) {
					// Update current playlist
					playlist = savedPlaylist;

					// Assign saved repeat/shuffle modes
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (useAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only an ERROR broadcast acts, and only an ERROR_EXPANDING status stops the spinner;
			// the STATUS extra must name a PlaylistStatus constant.
			if (!"com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.dradatec.karamna.Audio72238.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status =
					intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus pls = PlaylistStatus.valueOf(status);
					switch (pls) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
					intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Each state sets title,
				// buttons and blinking, and rows are redrawn afterwards for any state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} break;
				case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service clears the title to "" unless it already reads
						// no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					} break;
				case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					} break;
				case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					} break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
						intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
					intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title reads something other than no_track. Example: stopped with
				// title "Song A" and text "Song B" gives ""; stopped with title no_track gives
				// "Song B".
				if (text != null && text.length() != 0) {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					text = getString(R.string.no_track);
				setTrackTitle(text);
				return;
			}
			// Only ERROR acts; its message, when present, replaces the title.
			if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action) &&
					"com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every step reads the activity's playlist, services and views
		 * through it.
		 */
		Audio72238 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Does nothing without a list or a cache service and returns false.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With a player, file states, queued downloads and playing marks are reconciled
				// and the current item marked; without one, only downloaded flags and files are
				// reconciled.
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another list isThisPlaylist is false, which already keeps the
					// current-item branch below from running.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null)
							continue;
						String uri = trackItem.uri;
						boolean isCurrent = trackItem.isSameAs(currentItem);
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// Downloaded entries whose file is missing, or any entry while caching
							// is off, lose the flag; an entry in DOWNLOADED state without the flag
							// gets it when its file exists and drops to NONE otherwise.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// With auto download on, queued downloadable non-live items start
							// downloading; a PLAYING or STREAMING entry that is not the current
							// item of this list becomes STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(trackItem.uri, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!isThisPlaylist || !isCurrent)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item takes STREAMING or PLAYING while playing and PAUSED
						// while paused; a stopped player leaves its state alone.
						if (isThisPlaylist && isCurrent) {
							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									newStatus = CacheItem.CacheState.STREAMING;
								else
									newStatus = CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused())
									continue;
								newStatus = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setState(uri, newStatus);
							changed = true;
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null)
							continue;
						String uri = trackItem.uri;
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
