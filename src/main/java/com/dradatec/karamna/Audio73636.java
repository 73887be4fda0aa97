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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener on the transport buttons in onCreate and passes itself
 * twice to the PlaylistAdapter in refreshList, so row clicks land in onTrackClicked and row
 * context menus in onCreateTrackContextMenu.
 */
public class Audio73636 extends AndromoActivity implements View.OnClickListener,
							                          PlaylistAdapter.ItemClickListener,
							                          PlaylistAdapter.ItemContextMenuListener,
							                          ActivityCallbacks.PlaybackErrorListener,
							                          ActivityCallbacks.ColorListener {
	/**
	 * Ids for managed dialogs used with showDialog and removeDialog: the progress dialog is shown
	 * while a fetch runs, and onPrepareDialog for it starts that fetch; the info dialog is shown
	 * once results are in the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request codes serve twice: as requestPermissions codes answered in
	 * onRequestPermissionsResult, and as the pendingPermissionRequest value replayed after the
	 * write-settings screen; REQUEST_WRITE_SETTINGS is the startActivityForResult code checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; the menu item id carries the playlist position, so
	 * onContextItemSelected switches on the group and takes the track index from the item id.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_2 = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
	 * onCreate, except KEY_AUTO_PLAY_TRACK, which is read from the launching intent's extras.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_CURRENT_TRACK_TITLE = "StatusText";
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys in the activity's own preferences (getPreferences); saveListPosition writes all three,
	 * and restoreListPosition reads back only the list index.
	 */
	private static final String LAST_LIST_INDEX = "listIndex";
	private static final String LAST_PLAYER_STATE = "playerState";
	private static final String LAST_PLAYING_TRACK = "currentTrack";

	private static final String PLAYLIST_FILE_NAME = "Audio73636_playlist.json";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * Name of the shared preferences file that holds shuffle and repeat modes as enum names,
	 * parsed back with valueOf.
	 */
	private static final String PLAYER_PREFERENCES = "com.dradatec.karamna.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Player type sent as an extra in play and start intents to the audio service.
	 */
	private static final int PLAYER_TYPE = 0;

	private static final String DEFAULT_PLAYLIST_KEY = "Audio73636/playlist_78";
	/**
	 * Sentinels of -1 for no track, no menu item and no position; NO_POSITION is compared both
	 * with service positions and with LinearLayoutManager results, which also use -1 for none.
	 */
	private static final int NO_TRACK = -1;
	private static final int NO_ITEM = -1;
	private static final int NO_POSITION = -1;

    /**
     * On connecting to the cache service, the current cache file is set to CACHE_FILE_NAME and
     * entries from OLD_CACHE_FILE_NAME are merged into it and that file deleted.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILE_NAME = "Audio73636_cache.dat";

	private static boolean firstRun = true;
	/**
	 * Static, so one AdPolicy instance is shared by every instance of this activity; isAdAllowed
	 * consults it.
	 */
	private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Background color of the controls bar, set from applyThemeColor only when a primary color
     * other than -1 arrives.
     */
    private int controlsColor;
    /**
     * Passed to ResourceHelper.getTitle to build fallback share text when no now-playing text can
     * be built.
     */
    int defaultNameRes = -1;
    /**
     * Last text passed to setTrackTitle; several paths compare it with R.string.no_track to decide
     * whether a newer title may overwrite it, and it is saved across recreation.
     */
    private String currentTitle;

    /**
     * Set when the player connection arrives and cleared in onDestroy; can be null before the
     * first bind completes, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * Mirrors the return value of bindService in onStart and is cleared in onStop, so a failed
     * bind leaves it false and a later onStart tries again.
     */
    private boolean cacheBound;

    /**
     * Bound cache service; when null, download and delete actions fall back to starting
     * AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

	/**
	 * Track info dialog contents, filled by fillTrackInfo and the TrackInfoTask listener and saved
	 * to the Bundle so a recreated activity can redisplay the same dialog text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable so the restored progress dialog can restart the fetch in onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy; an
	 * HtmlFetchTask is stored here too.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose metadata fetch returned null or the empty metadata;
	 * isNewBadHtml skips a fresh fetch for that URI. It is written in the fetch listener and
	 * marked volatile.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track resources call for the playlist manager service; it gates loading,
	 * saving on stop, refresh on restart and the refresh menu item.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while needRefreshAction is set; expanding its action view is
     * how progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
     * start the progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and by
	 * cancel, and saved in the Bundle.
	 */
	boolean showingTrackInfo = false;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

	/**
	 * Both start as the same partly transparent white and are replaced by applyThemeColors;
	 * primary tints the main controls and secondary the inactive mode indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart checks both so a bind in flight is not repeated, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gate both the entries added in onCreateTrackContextMenu and their handlers; with the initial
	 * values the share entry is never added and the share options item is removed.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareOption = false;
	
	/**
	 * Toggled by the blink runnable so the current time text alternates between visible and
	 * invisible on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

	/**
	 * autoPlayFirst asks for track 0 to start once both playlist and service are present; retained
	 * is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean autoPlayFirst;
	private boolean retained;

	/**
	 * Track index from the launching intent, read only on a fresh start; whichever of refreshList
	 * and onServiceConnected first has both playlist and service consumes it and resets it to
	 * NO_TRACK, so it is tried at most once.
	 */
	private int autoPlayTrack = NO_TRACK;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs each time the player service connects: adopts the service reference, refreshes
		// controls, reconciles the service's playlist with this one and then performs any pending
		// auto-play.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service; audioService is null-checked below
			// before use.
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// Controls are refreshed first so the seek bar, times and buttons show the service's
			// current state before the playlist is touched.
			updateControls();
			// A paused track of this playlist keeps the time text steady rather than blinking.
			if (audioService != null && isPlayingThisPlaylist() &&
			    audioService.getPlaybackState() == PlaybackState.Paused) {
				stopBlink();
			}

			// Reconciliation needs both sides; without a playlist yet, PlaylistManagerReceiver
			// performs it when the list arrives.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Computed before setPlaylist can change the service's list, so it reflects the
				// state at connection. Example: service paused on another playlist gives true;
				// paused on this one gives false, so a pending auto-play does not override a
				// paused track.
				final boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// A service with no tracks takes this playlist with auto-play off; a different
				// non-empty list is left untouched so other playback continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// On the same playlist, the service's instance replaces the local one, so
					// current index and playback state match what is actually playing; the adapter
					// is rebound to that instance.
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// The track plays under the same guard as refreshList.
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayTrack);
					}
					// Reset even when not allowed, so a later reconnect does not replay the launch
					// request.
					autoPlayTrack = NO_TRACK;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

            // Indicators are refreshed after the playlist may have been replaced by the service's
            // instance.
            updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service reference and points it at the current cache file before merging
        // entries from the older file, so merged entries land in the new one.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILE_NAME);
            cacheService.mergeAndDeleteFile(OLD_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the playlist loader along with the cache connection.
            playlistLoader = null;
        }
    };


	/**
	 * Each tick flips the current time view's visibility; startBlink and stopBlink force it back
	 * to VISIBLE so the text is never left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				final int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);

				currentTimeView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, updating the seek bar and time text; it
	 * stops rescheduling itself as soon as isPlaying returns false.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					// A NO_POSITION result shows "0:00" instead of a formatted time.
					if (currentPosition != NO_POSITION) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					
					// Rescheduled through the seek bar's handler, so it runs on the UI thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or no media returns false.
	 */
	private static boolean isExternalStorageMounted() {
		final boolean result;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		else {
			result = false;
		}

		return result;
	}

    /**
     * With the menu item available, progress shows at once and no pending flag is needed;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
	    final boolean newStartProgressWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			newStartProgressWhenReady = false;
		}
		else {
			newStartProgressWhenReady = true;
		}
		
	    startProgressWhenReady = newStartProgressWhenReady;
    }

    /**
     * Also clears the pending flag, so a stop before the menu exists cancels a start that had not
     * shown yet.
     */
    private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
        startProgressWhenReady = false;
    }

	/**
	 * Rebuilds the transport bar from the service. Only when the service plays this playlist are
	 * the seek bar enabled, times shown and polling started; otherwise everything is zeroed, the
	 * title set to no_track and the time text blinks.
	 */
	private void updateControls() {
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it still reads
					// no_track, so a title from a NOW_PLAYING_TEXT broadcast is not overwritten.
					if (trackTitleView == null || currentTitle == null ||
					    currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Also the fallback total time when the service reports no duration.
					final String currentText = "0:00";
					final String totalText;
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != NO_POSITION) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime(currentText);
					}
					
					final int duration = audioService.getDuration();
					totalText = (duration != NO_POSITION ?
								 TimeFormatter.format(duration) : currentText);
					setTotalTime(totalText);

					// Starts the one-second polling only while playing; paused tracks show a fixed
					// position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags act: programmatic progress updates from polling and broadcasts
				// must not seek the service back to where it already is.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The time label follows the drag even when the service plays another
						// playlist, but seeking happens only for this one.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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

                setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				// Service missing or on another playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();

				// Rows are redrawn so the list no longer reflects a track from this playlist as
				// active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Hands the playlist to Audio73636_PlaylistManager through its static current playlist and
	 * starts the SAVE action with the file name; the static must be set before startService so the
	 * service sees this list.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73636.PlaylistManager.action.SAVE",
										 null,
										 Audio73636.this,
										 Audio73636_PlaylistManager.class);

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio73636_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs both the timer and the time view; with no view yet, nothing blinks.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text from tag fields. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; album only gives "Song (Album)". With a visible URL, the URI is
	 * appended after a space. Without a title, the URI alone is used, and the result is wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final boolean hasArtist;
				final String artist = audioItem.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				else {
					hasArtist = false;
				}

				final boolean hasAlbum;
				final String album = audioItem.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				else {
					hasAlbum = false;
				}

				final boolean hasYear;
				final String year = audioItem.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				else {
					hasYear = false;
				}

				// Parentheses are added only when some tag exists, and the first present field is
				// written without a leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}


					title += ")";
				}

				// The URI follows the title only in the titled branch; an untitled item already
				// shows just its URI.
				if (audioItem.isUrlVisible()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				result = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// An empty result stays empty rather than being formatted, so callers can detect it and
		// substitute a fallback.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}


	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long currentAgeMS) {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73636.PlaylistManager.action.LOAD",
										 null,
										 Audio73636.this,
										 Audio73636_PlaylistManager.class);

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", currentAgeMS);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata, then clears artist,
	 * album and year; the tag-based caller sets those afterwards.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 trackData) {
		final String newLine = System.getProperty("line.separator");

		final String shoutcast;
		// A reference comparison with TrackMetadata2.empty(), so only that exact instance counts
		// as empty.
		if (trackData != null && trackData != TrackMetadata2.empty()) {
			trackInfoTitle = (trackData.getSongTitle().length() > 0 ?
							  item.title + newLine + newLine +
							  trackData.getSongTitle() : item.title);

			// Five lines of stream statistics: online or offline status, current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(trackData.online != 0 ?
									  R.string.metadata_status_online :
									  R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
									  Integer.valueOf(trackData.currentListeners),
									  Integer.valueOf(trackData.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
									  Integer.valueOf(trackData.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners,
									  Integer.valueOf(trackData.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Cleared here because stream metadata carries no tags; a stale artist from an earlier
		// track would otherwise stay in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completes a live-stream fetch: clears the pending task and item at once, then on the
	 * handler's thread swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
	    // Clearing these before posting means an instance-state save in between does not store a
	    // fetch that is already done.
	    trackInfoTask = null;
	    trackInfoItem = null;
	    
		if (handler != null) {
			// The handler was created on the activity's thread, so dialog calls run there even if
			// the listener fires elsewhere.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, trackData);

					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Evaluated after the listener may have recorded a failure: an empty result
					// sets lastBad7Html to this URI first, so isNewBadHtml turns false and
					// "Invalid 7.html" is logged.
					Analytics.logEvent("Audio", "Show Track Info",
                                        (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and tint it with the secondary color; SHUFFLE
	 * keeps the current icon and uses the primary color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			final int color;
			// Each case picks a color for the single setColorFilter call below; the default case
			// applies its own filter and returns.
			switch (mode) {
                case SEQUENTIAL: {
                    final Drawable shuffleIcon = getResources().getDrawable(
                                        R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE:
                    color = primaryColor;
                    break;

				default: {
                    final Drawable shuffleIcon = getResources().getDrawable(
											R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
					shuffleIndicator.setColorFilter(secondaryColor,
													PorterDuff.Mode.SRC_IN);
					return;
                }
			}

            shuffleIndicator.setColorFilter(color,
                                            PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * stores the mode and shows an optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

		// The service's playlist also gets the mode, so next and previous actions sent to the
		// service follow it.
		final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// When the service holds the same order as the local list, such as the very
				// instance shuffled just above, it is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// Stored with commit, which writes synchronously, so getShuffleMode reads the new value
		// right away.
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
			final int color;
            // Each case sets the icon and picks a color for the single filter applied after the
            // switch; the default case applies its own and returns.
            switch (mode) {
                case OFF: {
					final Drawable repeatIcon =
                                    getResources().getDrawable(
                                            R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
					color = secondaryColor;
					break;
                }

				case ONE_TRACK: {
                    final Drawable repeatIcon =
                                        getResources().getDrawable(
                                                R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
					color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    final Drawable repeatIcon =
                                        getResources().getDrawable(
                                                R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this,
												                           R.attr.colorPrimary));
					color = primaryColor;
                    break;
                }

				default: {
					final Drawable repeatIcon = getResources().getDrawable(
											R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);

					repeatIndicator.setColorFilter(secondaryColor,
												   PorterDuff.Mode.SRC_IN);
					return;
				}
            }

            repeatIndicator.setColorFilter(color,
										   PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service's repeat mode first, then the local playlist's, updates the indicator and
     * stores the mode with commit so getRepeatMode reflects it at once.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * outside touches go to the cancel listener.
	 */
	private void showConfirmDialog(String messageText,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Positive and negative buttons both use clickListener.
		dialogBuilder.setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener)
					 .setNegativeButton(android.R.string.cancel, clickListener)
					 .setOnCancelListener(cancelListener)
					 .create()
					 .show();
	}

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when the service
     * plays and the playing list is this playlist.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
		// Playback of another playlist still shows the play button here.
		isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Needs a bound cache service and a non-empty name; the path comes from the service.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			   new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True unless the URI is null or equals the last stream whose metadata came back empty.
	 * Example: after "a" failed, isNewBadHtml("a") is false and isNewBadHtml("b") is true.
	 */
	private boolean isNewBadHtml(String source) {
		return source != null && !source.equals(lastBad7Html);
	}

	/**
	 * Remember which sound type and track index a permission flow is for, so it can resume after
	 * the system dialog or settings screen; -1 means no pending request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Sets the track as a system sound once WRITE_EXTERNAL_STORAGE is granted. If it is missing, a
	 * rationale dialog or direct request is shown and the method returns, leaving pending state
	 * for onRequestPermissionsResult; when granted it applies the sound and clears pending state.
	 */
	private void setSoundWithPermission(int request, int index) {
		pendingPermissionRequest = request;
		pendingItemIndex = index;

		int result = ContextCompat.checkSelfPermission(this,
													   Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission, setAsSound would not be reached from here; the pending
		// fields carry the request forward.
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  switch (which) {
											  case DialogInterface.BUTTON_POSITIVE:
												  // Uses the field, which equals the request argument
												  // at this point, so the result arrives under the
												  // matching sound type code.
												  ActivityCompat.requestPermissions(Audio73636.this,
																					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingPermissionRequest);
												  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionRequest = -1;
                                                  pendingItemIndex = -1;
                                                  break;

											  default:
												  pendingPermissionRequest = -1;
												  pendingItemIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface) {
                                          pendingPermissionRequest = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
			}
			else {
				ActivityCompat.requestPermissions(this,
												  new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												  },
												  request);
			}

			// Pending values are kept on this path because the permission result still needs the
			// track index.
			return;
		}

		// Unknown request codes do nothing but still clear the pending state below.
		switch (request) {
			case REQUEST_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	// Moves the service to the given playlist, keeping the current track when the lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to the playlist field before calling, so playlist and
		// newPlaylist are the same here. With no service playlist, the service takes the new list
		// as it is.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The playlist cache is cleared before comparisons.
				Playlist.clearCache();
				// If the service plays a different playlist, it is left alone and the method
				// returns before setPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept only while the item at that index in the new
					// list is the same track. Example: service on index 3, new list inserts one
					// item at the front; index 3 no longer matches, indexOf finds the track at 4
					// and 4 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Lookup first by item, then by URI when the item match fails.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Playback state is copied so rows and buttons show the real state of the new
				// instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Start position is reset to 0 when the list changes.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * One Toast is reused so rapid toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

			if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * Records the pending request and asks the user to grant system write-settings permission; OK
	 * opens the system screen for this package, and onActivityResult resumes the request on
	 * return.
	 */
	private void requestWriteSettings(int request, int index) {
		pendingPermissionRequest = request;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(DialogInterface dialog, int which) {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE: {
						                  Intent intent =
								            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  // The package URI opens the settings page for this
						                  // application directly.
						                  intent.setData(Uri.parse("package:com.dradatec.karamna"));
						                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						                  break;
					                  }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingPermissionRequest = -1;
                                          pendingItemIndex = -1;
                                          break;

					                  default:
						                  pendingPermissionRequest = -1;
						                  pendingItemIndex = -1;
						                  break;
				                  }
			                  }
		                  },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  pendingPermissionRequest = -1;
                                  pendingItemIndex = -1;
                              }
                          });
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Derives both tint colors and applies them to the controls. An argument of -1, which is also
	 * opaque white, means take the toolbar theme's primary text color; any other value is used as
	 * primary. Secondary is then derived from primary through the toolbar theme, or equals primary
	 * when there is no such theme.
	 */
	private void applyThemeColors(int secondaryColor) {
		// If -1 arrives and no toolbar theme exists, primaryColor keeps its previous value.
		if (secondaryColor == -1) {
			int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, theme);

				final int color = ThemeUtils.getPrimaryTextColor(themeContext);
				secondaryColor = color;
				primaryColor = color;
			}
		}
		else {
			primaryColor = secondaryColor;
		}

		// The parameter shadows the field, so this assignment goes to the field through this.
		this.secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, theme);

			final int color = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
			this.secondaryColor = color;
		}

		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}

		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}
	
	private void setAsSound(int trackIndex, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and telephony for ringtones; the first failure shows a long toast.
		if (isExternalStorageMounted()) {
			final AudioItem audioItem;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if ((audioItem = (playlist.isValidIndex(trackIndex) ?
									playlist.getItem(trackIndex) : null)) == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							   Toast.LENGTH_LONG).show();
			}
			else if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
			}
			else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				// Phones without telephony cannot take a ringtone, though notification and alarm
				// sounds are still allowed.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							   Toast.LENGTH_LONG).show();
			}
			else {
				// The work is handed to SetRingtoneService with the item, the playlist folder and
				// the sound type; errors come back through SetRingtoneReceiver.
				final Intent intent = new Intent(Audio73636.this, SetRingtoneService.class);
				intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Makes index current, hands the whole playlist to the service and starts playback of that
	 * index with a play intent. It binds when not yet bound so controls update on connection; with
	 * no service, only the current index changes.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            // Set before the adapter lookup, so the list marks the chosen row even if playback
            // cannot start.
            playlist.setCurrentIndex(index);
        }

        // The track is looked up through the adapter; an adapter without an item at this index
        // starts nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null) {
            if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				final Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
						           audioService.getClass());

				playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

				startService(playIntent);

                // The title view is looked up again on the next setTrackTitle.
                trackTitleView = null;
				// Binding with the play intent creates the service if needed; updateControls then
				// runs in onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}

            }
		}
    }

	/**
	 * The text is cached in currentTitle even when the view cannot be found, so
	 * onSaveInstanceState still saves it.
	 */
	private void setTrackTitle(String titleText) {
	    currentTitle = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Only the three RingtoneManager types are named; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		final int textId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(textId);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
	 * Its current playlist is first seeded with an empty built list carrying the current modes and
	 * this class's name as id; a refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73636.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Audio73636_PlaylistManager.class);

		// The expander gets no resources here; the arrays go to the service as extras below.
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = DEFAULT_PLAYLIST_KEY;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio73636_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio73636_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio73636_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				        R.array.Audio73636_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio73636_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The manager saves the expanded list to PLAYLIST_FILE_NAME, so a later load can find it.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Started after startService; stopped by PlaylistManagerReceiver.
		startRefresh();
	}

	/**
	 * Clears progress and time without touching total time or title, as used when playback stops.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

    /**
     * Creates the adapter on first use or gives it the current playlist, restores scroll, then
     * runs any pending auto-play.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
        // The activity is passed as context and as both listeners.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                                    new PlaylistAdapter(this, Audio73636.this,
                                    Audio73636.this, playlist, R.layout.audio_list_row_audio73636);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

		// Scroll is restored after the adapter has rows to scroll to.
		restoreListPosition();

        if (playlist != null && audioService != null) {
			// Auto-play runs when the service is preparing, stopped, or paused on another
			// playlist; it is reset either way. Example: service stopped and autoPlayTrack 2 plays
			// track 2; service paused on this list plays nothing.
			if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean matched = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isPreparing() || audioService.isStopped() ||
                    (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = NO_TRACK;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				// Here a stopped service does not qualify, unlike the autoPlayTrack branch above.
				final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean matched = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }

				autoPlayFirst = false;
            }
        }
    }
	
	/**
	 * Private shared preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		final SharedPreferences preferences =
							getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
		return preferences;
	}

    /**
     * Stored preference first; the playlist, the service and finally OFF are consulted only when
     * the preferences object is null, because readRepeatMode defaults to OFF otherwise.
     */
    private RepeatMode getRepeatMode() {
		RepeatMode result = readRepeatMode();

		if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = RepeatMode.OFF;
			}
		}

		return result;
    }

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same order as getRepeatMode: stored preference, then playlist, service and SEQUENTIAL only
	 * when no preferences are available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = readShuffleMode();
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

    /**
     * Parses the stored name with valueOf, which throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private RepeatMode readRepeatMode() {
		RepeatMode result = null;
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// A missing key reads as OFF, so the result is null only without preferences.
			result = RepeatMode.valueOf(preferences.getString(
								REPEAT_MODE, RepeatMode.OFF.name()));
		}

		return result;
    }

    private ShuffleMode readShuffleMode() {
		ShuffleMode result = null;
		final SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			result =
					ShuffleMode.valueOf(preferences.getString(
							PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
    }

	/**
	 * Reads the activity's own preferences file, separate from the player preferences; 0 means the
	 * top of the list.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int lastIndex = preferences.getInt(LAST_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
	 * playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;

			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == NO_POSITION) {
				index = 0;
			}
			else {
				index = position;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LAST_LIST_INDEX, index);

					// Playback state and current index are written only when a playlist exists.
					if (playlist != null) {
						editor.putString(LAST_PLAYER_STATE,
									     playlist.playbackState.name());
						editor.putInt(LAST_PLAYING_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Compares by isSamePlaylist with the service's list; false whenever either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}


		return result;
	}
	
	/**
	 * From API 23 the app needs the system write-settings grant to change system sounds; earlier
	 * versions always return true.
	 */
	private boolean canWriteSettings() {
		final boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager phoneManager = 
							(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Receives theme colors: primary colors the controls bar background, and secondary is passed
	 * on to derive the icon and text tints.
	 */
	@Override
	protected final void applyThemeColor(int primaryColor, int secondaryColor) {
        // -1, which is also opaque white, leaves the bar background unchanged.
        if (primaryColor != -1) {
            controlsColor = primaryColor;

            final LinearLayout musicControls =
                                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

	/**
	 * Builds the long-press menu for a row: each entry's group is the action and its item id the
	 * row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Track info is offered only when the row has an item; the header falls back to a
				// generic title otherwise.
				menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also needs telephony, matching the check in setAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION, position, 0,
						 R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index starts playback and logs a
	 * Play event.
	 */
	@Override
	public final void onTrackClicked(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getString(R.string.Audio73636_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73636");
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
		return getString(R.string.Audio73636_activity_title);
	}

	/**
	 * Ad permission comes from the shared AdPolicy with the "none" argument.
	 */
	@Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the base content ad, then shows a banner in the content ad layout.
	 */
	@Override
	public final void loadContentAd() {
		super.loadContentAd();

		AdManager.showBanner(Audio73636.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returning from the write-settings screen resumes the stored request if the grant was given,
	 * and drops it otherwise; other results go to the base class.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set; setSoundWithPermission may still ask for the storage
				// permission next.
				if (pendingPermissionRequest != -1 &&
				    pendingItemIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Transport button clicks: play, pause and stop go to the service as intents; previous and
	 * next act on the service when it plays this list and otherwise only move the local index;
	 * shuffle toggles and repeat cycles.
	 */
	@Override
    public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the service this playlist, so pressing play while another
					// list plays switches to this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null,
												     Audio73636.this,
												     audioService.getClass());

					// Without a playlist, track 0 is requested.
					final int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);

					getEventName();
					getString(R.string.Audio73636_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73636");
				}
			}
			else if (id == R.id.pause) {
                if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null,
												     Audio73636.this,
												     audioService.getClass());
                    startService(intent);
                }
            }
			else if (id == R.id.stop) {
                if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
												     Audio73636.this,
												     audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Only the local index moves when the service plays another list, so the next play
                // starts from the selected row.
                if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null,
												     Audio73636.this,
												     audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The row highlight is redrawn through notifyDataSetChanged.
                    playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                else {
                    Toast.makeText(Audio73636.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null,
												     Audio73636.this,
												     audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
                else {
                    Toast.makeText(Audio73636.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
			else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode.
                final ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
							       getString(R.string.audio_shuffle_is_off));
                }
            }
			else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
								      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row context actions, taking the track index from the menu item id and the action
     * from its group; an item id of NO_ITEM goes straight to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the row position set in onCreateTrackContextMenu.
		final int index = menuItem.getItemId();			
		if (index != NO_ITEM) {
			AudioItem audioItem;
			
			final boolean result;
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
				// The fetch is not started here: showDialog triggers onPrepareDialog for the
				// progress dialog, which reads trackInfoItem.
				case MENU_INFO:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					result = true;
					break;

				// Write-settings permission is checked before the storage permission; either grant
				// flow resumes through the pending fields.
				case MENU_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_RINGTONE, index);
						}
						else {
							requestWriteSettings(REQUEST_RINGTONE, index);
						}
					}

					result = true;
					break;

				case MENU_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_NOTIFICATION, index);
						}
						else {
							requestWriteSettings(REQUEST_NOTIFICATION, index);
						}
					}

					result = true;
					break;

				case MENU_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_ALARM, index);
						}
						else {
							requestWriteSettings(REQUEST_ALARM, index);
						}
					}

					result = true;
					break;

				case MENU_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// An empty now-playing text falls back to listening_to with the
								// default name.
								final String nowPlaying = buildNowPlayingText(audioItem);
								final String titleText =
										(nowPlaying.length() == 0 ?
										 getString(R.string.listening_to,
												   ResourceHelper.getTitle(this, defaultNameRes)) :
										 nowPlaying);

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
											   Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					result = true;
					break;

				// Downloads the track and arranges playback when the download finishes, by handing
				// the cache service a PendingIntent for a play intent to AudioService. The play
				// intent carries the track index, player type, playlist id, manager prefix, title
				// and a second PendingIntent that reloads the saved playlist file.
				case MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
												 !audioItem.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next keep the play and load
							// PendingIntents distinct.
							final int requestCode = RequestCodes.next();
							final Playlist currentList = playlist;
							final String title = audioItem.title;

							final Intent playIntent =
									new Intent("com.dradatec.karamna.audio.action.PLAY",
											   null,
											   this,
											   AudioService.class);
							playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (currentList != null) {
								playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
													currentList.id);
							}

							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
												Audio73636_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
							}

							// The load intent points at the saved playlist file, so the service
							// can rebuild the list if this activity is gone.
							final Intent loadIntent =
									Audio73636_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(),
																		 loadIntent, 0));

							final PendingIntent autoPlayIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service starts the download directly; otherwise
								// AudioCacheService is started with a DOWNLOAD action carrying the
								// same URI and auto-play intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									final Intent downloadIntent =
										new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);

									downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
															audioItem.uri);
									downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
															autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio73636_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio73636");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											   Toast.LENGTH_LONG).show();
							}
						}
					}

					result = true;
					break;

				// Plain download with no auto-play; live streams and non-downloadable items are
				// skipped.
				case MENU_DOWNLOAD:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
												 !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								final Intent downloadIntent =
									new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										   		null,
										   		getApplicationContext(),
										   		AudioCacheService.class);

								downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
														audioItem.uri);
								downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								cacheService.downloadFile(audioItem.uri, false);
							}
						}
					}
					
					result = true;
					break;

				// Cancel needs the bound cache service; there is no intent fallback.
				case MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					
					result = true;
					break;

				case MENU_PLAY:
				case MENU_PLAY_2:
					playTrack(index);

					getEventName();
					getString(R.string.Audio73636_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73636");

					result = true;
					break;

				// Acts only when the row is the current track of the playlist the service is
				// playing; pause or stop is then sent as a service intent.
				case MENU_PAUSE:
				case MENU_STOP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final Intent intent;
						if (groupId == MENU_PAUSE) {
							intent = new Intent(audioService.getPauseAction(), null,
												Audio73636.this,
												audioService.getClass());
						}
						else {
							intent = new Intent(audioService.getStopAction(), null,
												Audio73636.this,
												audioService.getClass());
						}

						startService(intent);
					}
					
					result = true;
					break;
				}

				// Restarting the current track seeks the service to 0 and clears its stored
				// progress; for any other row only the stored progress is reset, which needs the
				// cache service. Rows redraw when something was reset.
				case MENU_RESTART:
					if (audioService != null && playlist != null) {
						boolean positionReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							positionReset = true;
						}
						else if (cacheService != null) {
							// Not the playing track, so only the saved position is cleared.
							cacheService.setProgress(playlist.getUri(index), 0);
							positionReset = true;
						}

						if (positionReset) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					result = true;
					break;

				// Deletes the cached file, directly through the bound service or by starting
				// AudioCacheService with a DELETE action.
				case MENU_DELETE:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
										   null,
									  	   getApplicationContext(),
										   AudioCacheService.class);

								intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
												audioItem.uri);
								startService(intent);
							}
							else {
								cacheService.deleteFile(audioItem.uri);
							}
						}
					}
					
					result = true;
					break;

				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}

			return result;
		}
		else {
			return super.onContextItemSelected(menuItem);
		}
	}
    
	/**
	 * Sets up views and listeners, restores saved state, reads auto-play from the launching intent
	 * on a fresh start, then gets the playlist: a load request to the manager when expandable and
	 * the manager is idle, or a direct build from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Local flag, separate from the field of the same name; it also becomes true when a
		// pending info fetch was saved.
		boolean showingTrackInfo = false;
		setActivityTitle(R.string.Audio73636_activity_title);

		// The controls bar is inflated from a ViewStub; a failed inflate hides the stub.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			final View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		// The layout must contain the recycler view; it is used without a null check below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restoration runs only when a Bundle exists; the title view is updated at once from the
		// saved title.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

			// A saved pending item means the progress dialog will be restored and restart the
			// fetch in onPrepareDialog.
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			currentTitle = savedInstanceState.getString(KEY_CURRENT_TRACK_TITLE);
			if (currentTitle != null) {
			    setTrackTitle(currentTitle);
            }

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		// Auto-play comes only from a fresh launch, so recreation does not start the track again.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, NO_TRACK);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives through the receiver registered in onStart.
		if (!Audio73636_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio73636_track_types,
							                   R.array.Audio73636_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				final long currentAgeMS;
				// A saved file up to one day old is accepted normally; while track info is shown
				// or pending, 0 is passed as the maximum age instead.
				if (!Audio73636.this.showingTrackInfo && !showingTrackInfo) {
					currentAgeMS = 24 * 60 * 60 * 1000; // one day in millisecs
				}
				else {
					currentAgeMS = 0;
				}

				requestPlaylistLoad(currentAgeMS);
			}
			else {
				// Not expandable: the playlist is built synchronously from the four track resource
				// arrays with the stored modes.
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = DEFAULT_PLAYLIST_KEY;
				final PlaylistExpander resourceExpander =
						expander.withResources(this, R.array.Audio73636_track_files,
								               R.array.Audio73636_track_titles,
											   R.array.Audio73636_track_descriptions,
											   R.array.Audio73636_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();
				
				refreshList();
			}
		}
		else {
			// On a fresh start the refresh item's presence is decided here, as the manager path
			// above is skipped.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73636_track_types,
											                             R.array.Audio73636_track_files);

				needRefreshAction = playlistExpandable;
			}

			// A refresh already in progress shows its spinner again.
			if (Audio73636_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(Audio73636.this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // Rotation at creation time is recorded.
	    final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 means derive tints from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs; content is filled later in onPrepareDialog, which runs on
	 * each showDialog and after restoration.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
							   .setTitle(R.string.track_info_dialog_title)
							   .setView(trackInfoView)
					           .setPositiveButton(android.R.string.ok,
							     new DialogInterface.OnClickListener() {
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

				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				// Cancelling stops the running fetch and clears the pending item, so it is not
				// saved and restarted later.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items; a refresh
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// startRefresh now finds refreshItem and clears startProgressWhenReady.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops blinking, cancels any info fetch and drops the service reference before base teardown.
	 */
	@Override
	public void onDestroy() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
        }
        
	    trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}


	/**
	 * Handles options items; handled items return true, while shuffle items return false so the
	 * base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

			// The scroll position is saved before the list is replaced by the expansion.
			case R.id.refresh:
				saveListPosition();
				
				expandPlaylist();

				getEventName();
				getString(R.string.Audio73636_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio73636");
				Analytics.logEvent("Audio", "Refresh", null);

				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			
			// Share text comes from the service's now-playing text when it has a track, then from
			// the playlist's current item, and finally from the default name.
			case R.id.share: {
				final String nowPlaying;
				if (audioService != null && audioService.hasTrack()) {
					// The service text is wrapped in listening_to unless it is empty or no_track;
					// a visible URL is appended either way.
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else {
						nowPlayingText = "";
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlVisible()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}

					nowPlaying = nowPlayingText;
				}
				else if (playlist != null && playlist.getCurrentIndex() != NO_ITEM) {
					// Without service playback, the text is built from the current item's tags.
					final String nowPlayingText =
							buildNowPlayingText(playlist.getCurrentItem());

					nowPlaying = nowPlayingText;
				}
				else {
					nowPlaying = "";
				}

				final String titleText =
                        (nowPlaying.length() != 0 ?
                         nowPlaying : getString(R.string.listening_to,
                                               ResourceHelper.getTitle(Audio73636.this,
                                                                             defaultNameRes)));

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);

				startActivity(shareIntent);

				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
												     Audio73636.this,
												     audioService.getClass());
					startService(intent);
				}

				result = true;
				break;
			}

			default:
				result = false;
				break;
		}

		// Unhandled or false results still reach the base class.
		return (result || super.onOptionsItemSelected(item));
	}

	/**
	 * The list position is saved each time the activity is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retained = false;
	}

	/**
	 * Fills the managed dialogs. For the info dialog, each section's heading, divider line and
	 * text are hidden when empty. For the progress dialog it starts the fetch: live streams use
	 * HtmlFetchTask unless the URI last failed, and other tracks read tags from an asset or remote
	 * source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
										getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The same hide-or-fill pattern repeats for artist, album, year, stream data and
				// description.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);

						// Scroll is restored in a post so it runs after the new text has been laid
						// out; applied only when a description exists.
						final ScrollView scroll =
                                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Copied to a final local for the listeners below.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams get stream metadata instead of file tags.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;

						final HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 trackData) {
								// An empty result records this URI, so the next request shows the
								// dialog without fetching.
								if (trackData == null || trackData == TrackMetadata2.empty()) {
									lastBad7Html = audioItem.uri;
								}

								showTrackInfo(audioItem, trackData);
							}
						};

						final HtmlFetchTask loader = new HtmlFetchTask(callback);
						trackInfoTask = loader;
						loader.execute(new String[] {audioItem.uri});
					}
					else {
						// A URI that failed before goes straight to the dialog with empty
						// metadata.
						final TrackMetadata2 trackData = TrackMetadata2.empty();
						showTrackInfo(audioItem, trackData);
					}
				}
				else {
					trackInfoItem = audioItem;

					// Clears the pending fetch and, on the handler's thread, replaces the progress
					// dialog with the info dialog; a non-empty tag title replaces the item title.
					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(final String title, final String album,
													  final String artist, final String year) {
							trackInfoTask = null;
							trackInfoItem = null;

							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									fillTrackInfo(audioItem, TrackMetadata2.empty());
									// Tag fields are set after fillTrackInfo, which clears them.
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									}
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;

									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);

									Analytics.logEvent("Audio", "Show Track Info",
                                        (isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
								}
							});
						}
					};

					// Get source based on file type of audio item
					if (audioItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetFileName = audioItem.uri;
							String assetFolder = (playlist != null ? playlist.folder : null);
							// Assets live under the playlist folder when one is set: folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFileName = assetFolder + "/" + assetFileName;
							}

							final AssetFileDescriptor assetFile = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[] {assetFile});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										final String error = "(error getting " +
												audioItem.title +
												" track info)";
										Toast.makeText(Audio73636.this, error,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else {
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				// No pending item: the progress dialog is removed and an error toast and analytics
				// event are emitted.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							final String error = "(no track selected)";
							Toast.makeText(Audio73636.this, error, Toast.LENGTH_SHORT).show();
						}
					});
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens; unknown repeat modes check Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				final ShuffleMode mode = getShuffleMode();
				final int shuffleItem = (mode == ShuffleMode.SEQUENTIAL ?
										 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				final MenuItem shuffleItemMenu = shuffleSubmenu.findItem(shuffleItem);
				if (shuffleItemMenu != null) {
					shuffleItemMenu.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
			if (repeatSubmenu != null) {
				final int repeatItem;
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
					default:
						repeatItem = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItem = R.id.repeat_mode_all;
						break;
				}

				final MenuItem repeatItemMenu = repeatSubmenu.findItem(repeatItem);
				if (repeatItemMenu != null) {
					repeatItemMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the pending sound type when storage permission was granted, using the stored track
	 * index; pending state is cleared afterwards whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared on every result, so a denied request is not retried later.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * When the playlist is expandable, refreshes ads and follows the manager's last status:
	 * EXPANDED re-runs the expansion, SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio73636_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long currentAgeMS = 24 * 60 * 60 * 1000; // one day in milliseconds
				requestPlaylistLoad(currentAgeMS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with retained state; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		final Object result =  super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * Saves the pending fetch item, info dialog text, live scroll offset, refresh flags and
	 * current title for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending.
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing; otherwise the key is
		// absent and 0 is restored.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_CURRENT_TRACK_TITLE, currentTitle);
	}

	/**
	 * Binds the cache and player services if not already bound or binding, registers the three
	 * local receivers if absent, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The START action is used for the cache service binding.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// serviceBinding blocks a second bind while the first is in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
											 null,
											 this,
											 AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and set back to null in onStop, so a later onStart
		// registers it again.
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter =
								new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
            IntentFilter intentFilter =
                            new IntentFilter("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		// Controls are refreshed from whatever service reference is already held; a new connection
		// refreshes them again.
		updateControls();
	}

	/**
	 * Saves an expandable playlist if the manager is idle, cancels the cache sync, unbinds both
	 * services, unregisters receivers, drops cached views and stops the refresh spinner.
	 */
	@Override
    public void onStop() {
		super.onStop();
		
	    // No save is started while the manager is already saving or expanding.
	    if (playlistExpandable) {
		    if (!Audio73636_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
	  	    }
		}
        
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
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

		// These views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Null whenever the receiver is not registered; onStart and onStop test them.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A successful set is ignored; only the ERROR action shows its message as a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
					Toast.makeText(Audio73636.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the local playlist with
	 * stored modes and is synced to the service; NOT_LOADED triggers an expansion; ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the previous local playlist before it is replaced. Example: a
				// service with no playlist counts as a match and gets the new list below.
				final boolean isPlaylistMatch =
								(audioService != null &&
								 (audioService.getPlaylist() == null ||
								  audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before replacement, so the new list keeps the user's stored modes
				// rather than the saved ones.
				final RepeatMode currentRepeatMode = getRepeatMode();
				final ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist loaded = Audio73636_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateModeIndicators();
					
                    // The loaded list is saved again after modes are applied.
                    savePlaylist();
                    // A matching service is handed the new instance and its start position reset.
                    if (isPlaylistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    updateControls();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == PlaybackState.Paused) {
						stopBlink();
					}
                }
            }
			else if ("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlaylistMatch =
								(audioService != null &&
								 (audioService.getPlaylist() == null ||
								  audioService.getPlaylist().isSamePlaylist(playlist)));
				final RepeatMode currentRepeatMode = getRepeatMode();
				final ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist expanded = Audio73636_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isPlaylistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }

				// The spinner stops even when the manager returned no playlist.
				stopRefresh();
			}
            else if ("com.dradatec.karamna.Audio73636.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText =
                    intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Updates the controls from service broadcasts, ignoring every broadcast while the service is
	 * not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				PlaybackState state = PlaybackState.valueOf(stateText);

				switch (state) {
					// Preparing shows the pause button and a blinking time at 0:00, with the
					// service's title.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
                        setPlayPauseVisible(true);
						startBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// Stopped resets progress, shows play and blanks the title unless it reads
					// no_track.
					case Stopped:
						resetProgressDisplay();
                        setPlayPauseVisible(false);
						startBlink();

						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;

					// Playing rebuilds all controls, which also restarts position polling.
					case Playing:
						updateControls();

                        setPlayPauseVisible(true);
						startBlink();
						break;

					// Paused shows play and a steady time.
					case Paused:
                        setPlayPauseVisible(false);
						stopBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar and time text directly.
                if (seekBar != null) {
                    final int trackPosition =
									intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
                }
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; while stopped, new text is dropped if a real title
				// is already shown.
				String nowPlaying = intent.getStringExtra(
										"com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null &&
						audioService.getPlaybackState() == PlaybackState.Stopped &&
						currentTitle != null &&
						!currentTitle.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with their message.
                final String errorMessage =
                            intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	// Brings the cache state of each playlist item in line with storage and playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the activity's playlist and
		 * services from the background thread.
		 */
		Audio73636 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Needs a playlist and a bound cache service; otherwise it reports no change.
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if (currentList != null && activity.cacheService != null) {
				// A downloaded entry counts as valid only when caching is enabled and its file
				// exists.
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is on another playlist, no item is current, as each is
					// compared with the empty item.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// An entry marked downloaded whose file is missing or whose cache
								// is disabled is marked not downloaded.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the downloaded flag either gains
									// the flag when the file exists or drops back to NONE.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Read from the same cache item, so this reflects the state before
								// the updates above.
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										  status == CacheItem.CacheState.STREAMING) &&
										 (!playingThisPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING state on any item that is not the
									// current track of this playlist becomes STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other state it is skipped.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the downloaded flag and file existence are
					// reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// Entries whose file is still valid are skipped without counting
								// as a change.
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Returned as a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list on the UI thread only when the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
