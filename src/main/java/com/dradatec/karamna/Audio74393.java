/*
 * Shows one playlist of audio tracks in a list with player controls, and drives a bound playback
 * service and a bound cache service. The playlist is either built at once from resource arrays or,
 * when it is expandable, requested from a playlist manager service whose local broadcasts hand the
 * result back. onStart binds both services and registers three local receivers, and onStop undoes
 * all of it, so the services and receivers are live only between those calls. Service broadcasts
 * drive the seek bar, the time labels, the play and pause buttons and a blinking time while
 * paused. Context menu actions set tracks as sounds, share them, manage cached copies or look up
 * track info in background tasks.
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
 * Activity that also serves as click listener for the player buttons, as the list adapter's item
 * click and context menu listener, and as listener for two ActivityCallbacks interfaces;
 * refreshPlaylistView creates the adapter with this instance.
 */
public class Audio74393
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ItemContextMenuListener,
		           ActivityCallbacks.ColorListener,
		           ActivityCallbacks.PlaybackErrorListener {
	private static boolean autoStartEnabled = true;

	/**
	 * Static, so every instance of this activity shares one policy object; isAdAllowed asks it
	 * with the key "none".
	 */
	private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

	/**
	 * Last background color given to applyThemeColor; a value of -1 passed there leaves it
	 * unchanged.
	 */
	private int bgColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static final String ACTIVITY_INFIX = "Audio";

	/**
	 * Evaluates to "Audio74393"; it is the label in every analytics event here and the stem of
	 * PLAYLIST_FILENAME.
	 */
	private static final String ACTIVITY_NAME = ACTIVITY_INFIX + "74393";
	/**
	 * Returns "audio_event" by lower-casing the infix.
	 */
	private static String getEventName() { return ACTIVITY_INFIX.toLowerCase() + "_event"; }

	/**
	 * Preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE_TAG and
	 * REPEAT_MODE_TAG; the list scroll position goes to the activity's own getPreferences file
	 * instead.
	 */
	private static final String AUDIO_PREFERENCES_NAME = "com.dradatec.karamna.AudioActivity";
	/**
	 * Evaluates to "Audio74393_playlist.json"; the same name goes to the manager for load, save
	 * and expand, and into the load intent attached to a download-and-play request.
	 */
	private static final String PLAYLIST_FILENAME      = ACTIVITY_NAME + "_playlist.json";
	private static final String PLAYLIST_MODE_TAG      = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_TAG        = "REPEAT_MODE";

	/**
	 * Keys written by saveListPosition; within this class only LIST_INDEX_TAG is read back, by
	 * restoreScrollPosition.
	 */
	private static final String LIST_INDEX_TAG    = "listIndex";
	private static final String PLAYER_STATE_TAG  = "playerState";
	private static final String CURRENT_TRACK_TAG = "currentTrack";

	/**
	 * Read from the launching intent only when there is no saved state, so a rotation does not
	 * replay the request.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";  // int (extra)
	/**
	 * Consumed by playerConnection or refreshPlaylistView, whichever first finds both a playlist
	 * and a service, and then reset to -1.
	 */
	private int autoPlayTrack = -1; // Index of track to auto play, or -1 if none

	// Maximum age of a saved playlist that is loaded instead of expanded again
	private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO         = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for context menu items, while the item id carries the track position. Groups 1 to
	 * 4 (ringtone, notification, alarm, share) are written as literals in onCreateTrackContextMenu
	 * and onContextItemSelected, and these ids start above them so none collide.
	 */
	private static final int CTX_MENU_GROUP_ID_TRACK_INFO        = 6;
	private static final int CTX_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_MENU_GROUP_ID_DOWNLOAD          = 12;
	private static final int CTX_MENU_GROUP_ID_REMOVE_FROM_CACHE = 13;
	private static final int CTX_MENU_GROUP_ID_OPEN              = 14;
	private static final int CTX_MENU_GROUP_ID_OPEN_NON_STREAM   = 15;
	private static final int CTX_MENU_GROUP_ID_PAUSE             = 16;
	private static final int CTX_MENU_GROUP_ID_STOP              = 17;
	private static final int CTX_MENU_GROUP_ID_RESET_PLAYBACK    = 18;
	private static final int CTX_MENU_GROUP_ID_DELETE            = 19;

	// Keys for loading/saving state

	private static final String START_PROGRESS_WHEN_READY_TAG  = "StartProgressWhenActionReady";
	/**
	 * Keys for values written in onSaveInstanceState and read back at the start of onCreate; the
	 * parcel under GETTING_TRACK_INFO_TAG is present only while a track info lookup was running.
	 */
	private static final String NEED_REFRESH_ACTION_TAG        = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_TAG     = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO_TAG         = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_TAG              = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_TAG         = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_TAG           = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_TAG           = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_TAG          = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_TAG            = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_TAG       = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_TAG     = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_TAG        = "TrackInfoScrollY";
	private static final String STATUS_TEXT_TAG                = "StatusText";

	/**
	 * True when the resource arrays describe a playlist that has to go through the playlist
	 * manager; it decides whether onCreate, onRestart and onStop load, expand or save through that
	 * service.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;    // True if autoplay requested while waiting for load
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;  // true if the Activity instance is being retained on configuration change
	/**
	 * Playlist shown in the list. When the bound service already holds a list with the same
	 * content, this field is replaced by the service's own object, so both then share one current
	 * index and one set of modes.
	 */
	private Playlist playlist;
	private PlaylistLoader metadataLoader;
	/**
	 * Looked up again in every updatePlaybackUi call and cleared in onStop, which also stops the
	 * progress runnable from rescheduling itself.
	 */
	private SeekBar seekBar;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility to apply on the next blink tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	int sourceId = -1;
	/**
	 * A set-as-sound request held across the write-settings screen and the permission prompts: the
	 * request code (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and the track
	 * position. Both are -1 when nothing is pending and are reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Becomes true in onServiceConnected. bindRequested is set just before onStart calls
	 * bindService, so a later onStart does not bind a second time while the bind is pending, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService service; // Current service, or null if not bound
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver  ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from the return value of bindService, so it is true as soon as binding starts and
	 * onStop unbinds even if the connection never arrived.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * One toast reused by showToast, so quick mode changes replace the text on screen instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls; applyThemeColors replaces it from the toolbar theme or from a
	 * given color, and secondaryColor, used for inactive mode icons, is derived from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These flags decide which set-as-sound and share entries the context menu offers, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;

	private MenuItem refreshItem; // Reference to refresh icon in options menu
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;
	private View trackInfoView; // View responsible for display of dialog, when dialog visible
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancelling both
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Fields shown in the track info dialog; a null or empty value hides that row together with
	 * its heading and separator line.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingItem; // The AudioItem getting the track info.
	TrackInfoTask infoTask; // Current task to get track info
	/**
	 * URI of the last live stream whose status page gave no metadata; isNewHtml compares against
	 * it so that the same page is not fetched again.
	 */
	volatile String lastBadHtml; // The last page where we failed to get track info

	/**
	 * Created together with the activity on its main thread, so runnables posted to it run there
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();

	// The displayed rotation when last refreshed
	private int displayRotation = -1;

	/**
	 * Each timer tick runs this runnable, which alternates the current time label between visible
	 * and invisible; stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkerTask = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// currentTimeView is found lazily by setCurrentTime, so it can still be null
					// when the timer first fires.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Inflates the controls, wires the buttons and the list, and restores the dialog and refresh
	 * state. It then gets the playlist in one of three ways: build it from resource arrays, ask
	 * the manager to load a saved copy, or wait for a manager that is already loading or
	 * expanding. Theme colors are applied last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio74393_activity_title);
		// The controls come from a stub; View.NO_ID keeps the inflated layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub instead.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Find the player buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		// Previous, next, shuffle and repeat all go to onClick, which branches on the view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Set up the RecyclerView display
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the list that its own size does not depend on the adapter content,
		// so item changes need no relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A pending track info lookup counts as a showing dialog, so in both cases the saved
		// playlist is loaded below with no age limit.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_TAG);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
			if (pendingItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
			// Puts the status line back at once, before the service has bound.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the autoplay request; -1 means none.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or build the playlist, unless the playlist manager is already loading or expanding it.
		autoPlayPending = false;
		// If the manager is already busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
		// bring the list to playlistReceiver, so no new request is sent.
		if (! Audio74393_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74393_track_types, R.array.Audio74393_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// While the track info dialog is showing, load the saved playlist regardless of its age.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? MAX_PLAYLIST_AGE_MS : 0L);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the saved shuffle and repeat modes and are shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio74393/playlist_84";
				expander = expander.withResources(this, R.array.Audio74393_track_files, R.array.Audio74393_track_titles, R.array.Audio74393_track_descriptions, R.array.Audio74393_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After a recreation the flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio74393_track_types, R.array.Audio74393_track_files);
			// While expanding, the spinner is requested again; with no menu yet,
			// toggleRefreshProgress only records startProgressWhenReady.
			if (Audio74393_PlaylistManager.isExpanding(this))
				toggleRefreshProgress();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation here so we don't refresh when it hasn't changed
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation at this creation, stored in displayRotation.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The background goes only to the controls layout found under R.id.music_controls; the
	 * foreground color is passed on to applyThemeColors.
	 */
	@Override
	protected final void applyThemeColor(final int backgroundColor, final int foregroundColor) {
		// -1 leaves the background unchanged, and foregroundColor follows the same sentinel rule in
		// applyThemeColors.
		if (backgroundColor != -1) {
			bgColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(bgColor);
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Builds the long-press menu for one row. Every entry gets the row position as its item id,
	 * which onContextItemSelected reads back as the track index. Track info is offered only when
	 * the row has an item, and each sound and share entry appears only when its flag allows it.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CTX_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs a phone; hasTelephony also answers true when no telephony manager
			// is found.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * Plays the tapped row and logs a Play event; negative positions are ignored.
	 */
	@Override // PlaylistAdapter.ItemClickListener
	public final void onTrackClicked(final int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio74393_activity_title);
		Analytics.logEvent(ACTIVITY_INFIX, "Play", ACTIVITY_NAME);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return ACTIVITY_INFIX;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio74393_activity_title);
	}

	/**
	 * Ads are allowed only as the shared policy decides for the key "none".
	 */
	@Override
	protected final boolean isAdAllowed() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Continues a set-as-sound request after the storage permission prompt. setTrackAsSound uses
	 * the request code itself (1, 2 or 3) as the permission request code, so each code maps back
	 * to one RingtoneManager type, and the track comes from pendingTrackIndex. A denial or an
	 * empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is dropped whatever the outcome, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Resumes a set-as-sound request after the system write-settings screen. The result code is
	 * not used; canWriteSettings is asked again instead. If writing is now allowed and a request
	 * is pending, setTrackAsSound takes the next step, the storage permission; otherwise the
	 * request is dropped. Other codes go straight to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setTrackAsSound(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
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

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents built from the
	 * service's own action names. Previous and next go to the service only when it plays this
	 * playlist, otherwise they only move this list's current index and redraw it. Shuffle toggles
	 * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (service != null) {
					// The service is handed this list first and then started at the list's current
					// index, or at 0 when there is no list.
					service.setPlaylist(playlist);
					service.startPosition = 0;
					Intent playIntent = new Intent(service.getPlayAction(), null,
							this, service.getClass());
					playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getString(R.string.Audio74393_activity_title);
					Analytics.logEvent(ACTIVITY_INFIX, "Play", ACTIVITY_NAME);
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent pauseIntent = new Intent(service.getPauseAction(), null,
							this, service.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(), null,
							this, service.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(service.getPreviousAction(), null,
							this, service.getClass());
					startService(prevIntent);
				} else {
					// Without the service playing this list, previous and next only change the
					// selection shown; nothing starts playing.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(service.getNextAction(), null,
							this, service.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Example: from ONE_TRACK a press sets ALL_TRACKS and shows the
				// repeating_all_songs toast.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Acts on a context menu choice. The item id is the track position set in
	 * onCreateTrackContextMenu and the group id picks the action; a handled group returns true,
	 * and an unknown group or an id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Sound requests pass two gates: without permission to write settings,
				// requestWriteSettings asks first and onActivityResult resumes; with it,
				// setTrackAsSound checks the storage permission.
				case 1: {
					if (ringtoneAllowed)
						if (canWriteSettings())
							setTrackAsSound(REQUEST_RINGTONE, index);
						else
							requestWriteSettings(REQUEST_RINGTONE, index);
					break;
				}

				case 2: {
					if (notificationAllowed)
						if (canWriteSettings())
							setTrackAsSound(REQUEST_NOTIFICATION, index);
						else
							requestWriteSettings(REQUEST_NOTIFICATION, index);
					break;
				}

				case 3: {
					if (alarmAllowed)
						if (canWriteSettings())
							setTrackAsSound(REQUEST_ALARM, index);
						else
							requestWriteSettings(REQUEST_ALARM, index);
					break;
				}

				// Shares the item's description as plain text.
				case 4: {
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackName = describeItem(audioItem);
								// An item with neither title nor URI gives an empty description,
								// so a generic listening_to text with the source title is sent
								// instead.
								if (trackName.length() == 0)
									trackName = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				}

				// The lookup itself starts in onPrepareDialog, which reads pendingItem when the
				// progress dialog is shown.
				case CTX_MENU_GROUP_ID_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case CTX_MENU_GROUP_ID_OPEN:
				case CTX_MENU_GROUP_ID_OPEN_NON_STREAM: {
					playTrack(index);
					getEventName();
					getString(R.string.Audio74393_activity_title);
					Analytics.logEvent(ACTIVITY_INFIX, "Play", ACTIVITY_NAME);
					break;
				}
				// Pause, stop and reset act on the service only when the service holds this list
				// and the chosen row is its current track.
				case CTX_MENU_GROUP_ID_PAUSE: {
					if (service != null && playlist != null) {
						boolean pauseTrack = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index);
						if (pauseTrack) {
							service.startPosition = 0;
							service.setAutoPlay(false);
							Intent pauseIntent = new Intent(service.getPauseAction(), null,
									this, service.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case CTX_MENU_GROUP_ID_STOP: {
					if (service != null && playlist != null) {
						boolean stopTrack = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index);
						if (stopTrack) {
							service.startPosition = 0;
							service.setAutoPlay(false);
							Intent stopIntent = new Intent(service.getStopAction(), null,
									this, service.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// For the service's current track the service seeks to 0 and any stored progress
				// is cleared; for another track only the cached progress is cleared, which needs
				// the cache service. The list is redrawn only when one of these happened.
				case CTX_MENU_GROUP_ID_RESET_PLAYBACK: {
					if (service != null && playlist != null) {
						boolean resetTrack = false;
						if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
							service.startPosition = 0;
							service.setAutoPlay(false);
							service.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							resetTrack = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							resetTrack = true;
						}

						if (resetTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Downloads the track and plays it when the download ends. The play request is
				// wrapped in a PendingIntent that the cache service receives, so it carries track
				// index, playlist id, manager prefix, title and a PendingIntent that loads the
				// playlist from PLAYLIST_FILENAME. Live streams and items that are not
				// downloadable are skipped.
				case CTX_MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(); PendingIntents with equal intents and the same
							// code would otherwise be shared, keeping their old extras.
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
							if (list != null)
								playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", list.id);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
									Audio74393_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
							Intent loadIntent = Audio74393_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay != null) {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent starts the service with the same URI
								// and autoplay request.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
								} else {
									Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio74393_activity_title);
								Analytics.logEvent(ACTIVITY_INFIX, "Play", ACTIVITY_NAME);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Downloads without playing, through the bound cache service or by starting it.
				case CTX_MENU_GROUP_ID_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Runs only while the cache service is bound; this case has no intent fallback.
				case CTX_MENU_GROUP_ID_REMOVE_FROM_CACHE: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				// Deletes the cached copy through the bound service, or by a DELETE intent when it
				// is not bound.
				case CTX_MENU_GROUP_ID_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Create track info dialog when needed
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
				// time the dialog is shown; OK and cancel both clear showingTrackInfo, so a
				// recreation does not show it again.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Indeterminate progress shown while a lookup runs. Cancelling it cancels the task and
			// removes the dialog, so the next request builds it again from here.
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	// Create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either pinned to the action bar with its own icon or removed from the menu.
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set; holding it in refreshItem lets
		// toggleRefreshProgress and stopRefreshProgress reach it, and a spinner requested earlier
		// starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				toggleRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running track info lookup and drops pendingItem and the service reference before
	 * the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		service = null;
		super.onDestroy();
	}

	// Options menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// consumed records whether the item was handled here; otherwise the base class gets it.
		boolean consumed = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

		} else if (id == R.id.refresh) {
			// Refresh the playlist
			consumed = true;
			// The scroll position is saved before expanding, so refreshPlaylistView can scroll
			// back to it when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio74393_activity_title);
			Analytics.logEvent(ACTIVITY_INFIX, "Refresh", ACTIVITY_NAME);
			Analytics.logEvent(ACTIVITY_INFIX, "Refresh", null);

		} else if (id == R.id.shuffle_mode_on) {
			// Turn shuffle mode on
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (id == R.id.shuffle_mode_off) {
			// Turn shuffle mode off
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (id == R.id.repeat_mode_off) {
			// Turn repeat mode off
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}

		} else if (id == R.id.repeat_mode_single) {
			// Repeat the current song
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}

		} else if (id == R.id.repeat_mode_all) {
			// Repeat all the songs in the playlist
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}

		} else if (id == R.id.share) {
			consumed = true;
			String trackName = "";
			// The share text comes from the first source that has one: the service's now-playing
			// text plus the URI of a remote item, then this list's current item, then a generic
			// text with the source title. The no_track placeholder does not count as a title.
			if (service != null && service.hasTrack()) {
				String title = service.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					trackName = getString(R.string.listening_to, title);
				AudioItem audioItem = service.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackName.length() > 0)
						trackName = trackName + " ";
					trackName = trackName + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = describeItem(playlist.getCurrentItem());
			}
			if (trackName.length() == 0)
				trackName = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(sendIntent);

		} else if (id == R.id.stop) {
			// Stop playback
			consumed = true;
			if (service != null) {
				final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(stopIntent);
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on every pause; retainingInstance is cleared
	 * here and set again when the activity retains an instance over a configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs just before they are shown. For the track info dialog each row is
	 * filled or hidden from the trackInfo fields. For the progress dialog the lookup starts here,
	 * chosen by item kind: live streams fetch a status page, assets are read through a file
	 * descriptor and other items are read from their URI; each path ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while the dialog is meant to be visible and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null)
					trackTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional row has a heading, a separator line and a text; all three are
				// shown or hidden together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)    artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null)    artistLine.setVisibility(View.GONE);
					if (textView != null)      textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)    albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null)    albumLine.setVisibility(View.GONE);
					if (textView != null)     textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)    yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null)    yearLine.setVisibility(View.GONE);
					if (textView != null)    textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				return;
			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;
			// Without an item there is nothing to look up; the dialog is removed on a later turn
			// of the main loop, after this preparation has returned.
			if (audioItem == null) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				Analytics.logEvent(ACTIVITY_INFIX, "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// For a live stream the status page is fetched unless this URI already failed, in
			// which case the dialog shows at once with empty metadata.
			if (audioItem.type.isLiveStream()) {
				// Fetch the stream's status page unless it failed last time
				if (isNewHtml(audioItem.uri)) {
					pendingItem = audioItem;
					HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
						@Override
						public void onMetadataLoaded(TrackMetadata2 meta) {
							// Both null and the empty marker record the URI as bad, so the next
							// request for it skips the fetch.
							if (meta == null || meta == TrackMetadata2.empty())
								lastBadHtml = audioItem.uri;
							showTrackInfo(audioItem, meta);
						}
					});
					infoTask = htmlTask;
					htmlTask.execute(new String[]{audioItem.uri});
					return;
				}
				showTrackInfo(audioItem, TrackMetadata2.empty());
				return;
			}
			pendingItem = audioItem;
			// Shared by the asset and remote tasks. It first shows the dialog with the item's own
			// title and description, then posts the tag values; the handler runs posts in order,
			// so these overwrite the cleared fields after fillTrackInfo, and the second showDialog
			// refills the visible dialog. An empty title keeps the item title.
			TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
					showTrackInfo(audioItem, TrackMetadata2.empty());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (title != null && title.length() > 0)
								trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							if (showingTrackInfo)
								showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			};
			// Assets are opened relative to the playlist folder when one is set; for example
			// folder "music" and URI "a.mp3" give "music/a.mp3".
			if (audioItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				infoTask = assetTask;
				try {
					String fileName = audioItem.uri;
					String dirPath = (playlist != null) ? playlist.folder : null;
					if (dirPath != null && ! "".equals(dirPath)) fileName = dirPath + "/" + fileName;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						});
					return;
				}
			}
			// Any other item is read from its URI by a remote task.
			RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
			infoTask = remoteTask;
			remoteTask.execute(new String[]{audioItem.uri});
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override // AppCompatActivity
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:     menuId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:    menuId = R.id.repeat_mode_all;    break;
					default:                                              break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * On a return from the stopped state, an expandable playlist is refreshed from the manager's
	 * last status: EXPANDED expands again, SAVED loads the file if it is no older than
	 * MAX_PLAYLIST_AGE_MS, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio74393_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that this instance is being kept over a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, track info and refresh state that onCreate reads back. The track info
	 * scroll position is taken from the live view only while the dialog is showing; otherwise none
	 * is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save Activity data
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingItem);
		outState.putString(LAST_BAD_7_HTML_TAG, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	/**
	 * Reads the play mode, binds the cache and player services, registers the three local
	 * receivers when absent and refreshes the controls; while no service playing this list is
	 * known, updatePlaybackUi shows the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheBound) {
			// BIND_AUTO_CREATE creates the cache service if it is not running; the bound flag
			// comes from the call's result.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (! serviceBound && ! bindRequested) {
			// Marked before the call, so a later onStart does not bind again while this bind is
			// pending.
			bindRequested = true;
			final Intent bindIntent = new Intent("com.dradatec.karamna.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go to the local broadcast manager, so they get only broadcasts sent within
		// this app; each is created once here and released in onStop.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache task, stops blinking, unbinds both services, unregisters the
	 * receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && ! Audio74393_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink starts again when the service reconnects while paused.
		stopBlinking();

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unbinding happens only while bound or while a bind is pending, because unbinding a
		// connection that is not bound throws IllegalArgumentException.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cleared so the next start looks them up again from the current layout.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// -----------------------------------------------------------------------

	private final Runnable progressUpdater = new Runnable() {
		// Runs every 1000 ms while the service plays, moving the seek bar and the current time
		// label, and reposts itself through the seek bar. It stops once the service is gone, the
		// seek bar has been cleared or playback is not running; updatePlaybackUi schedules it
		// again.
		@Override
		public void run() {
			if (service == null) {
				return;
			}

			if (seekBar != null) {
				final int position = service.getCurrentPosition();
				// -1 means no position; the label then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only with a known service, an existing list and a service list with the same content.
	 */
	private boolean isPlayingThisPlaylist() {
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
	}

	/**
	 * Brings the controls in line with the service. Without a service playing this list everything
	 * goes to an idle state with the no_track title. Otherwise the seek bar range is the track
	 * duration, the title is replaced only when none is shown yet, position and total time are
	 * set, the progress runnable is scheduled while playing, and a listener is installed for user
	 * drags.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (service == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);

		int position;
		if (service.hasTrack()) {
			seekBar.setMax(service.getDuration());

			// A title already on screen, such as an error message, is kept; only a missing view,
			// no text or the placeholder is replaced.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(service.getNowPlayingText());

			position = service.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			position = service.getDuration();
			setTotalTime((position != -1) ? TimeFormatter.format(position) : "0:00");

			if (service.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}

		} else {
			seekBar.setProgress(0);
		}

		// Only user changes seek, and only while the service plays this list; the time label
		// follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
						if (fromUser && service != null) {
							if (isPlayingThisPlaylist())
								service.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override public void onStartTrackingTouch(SeekBar v) { }
					@Override public void onStopTrackingTouch( SeekBar v) { }
				});

		updatePlayPauseButtons(service.isPlaying());
	}

	/**
	 * Receives the player service. In order it stores the service, refreshes the controls, starts
	 * blinking if this list is paused, reconciles the playlists, runs any pending autoplay and
	 * finally updates the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name,
												 final IBinder binder) {
			// The binder is expected to be a ServiceBinder holding a reference to the service.
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (service != null && isPlayingThisPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && service != null) {

				// If the service already plays a playlist with the same content, adopt it.
				Playlist servicePlaylist = service.getPlaylist();
				// Computed before any playlist is handed over. Example: a service paused on
				// another playlist allows autoplay, one paused on this playlist does not, so
				// returning to a paused track does not restart it.
				boolean autoPlayAllowed = service.isStopped() ||
						(service.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An empty service takes this list without starting; a service with the same
				// content keeps its own list object, which this activity adopts along with its
				// index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					service.startPosition = 0;
					service.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Start any playback requested while waiting for the service to bind.
				if (autoPlayTrack >= 0) {
					// The request is consumed even when autoplay is not allowed.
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

			updateModeIcons();
		}

		// Only the flag is cleared; the service reference stays until onDestroy.
		@Override public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, sets its current file to "audio_cache.dat" and then calls
	 * mergeAndDeleteFile with "Audio74393_cache.dat". On disconnection only the flag and
	 * metadataLoader are cleared; cacheService is cleared in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name,
												 final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio74393_cache.dat");
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows the player service's local broadcasts. All of them are ignored unless the service
	 * plays this playlist, so broadcasts about another list leave these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingThisPlaylist())
				return;

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// The STATE extra has to be the name of a PlaybackState constant, since valueOf
				// throws for any other string. Preparing shows the title and pause button with
				// progress reset, Playing refreshes everything, Paused starts blinking, and
				// Stopped resets progress and clears a real title.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (service != null)
							setTrackTitle(service.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; while stopped, a real title on screen is
				// blanked instead of replaced.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (service != null &&
						service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);

			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// A message replaces the track title; a missing message changes nothing.
				final String msg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Takes playlists from the playlist manager. For LOADED and EXPANDED the new list replaces the
	 * current one with the saved modes reapplied, is synced with the service and is redrawn; a
	 * failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist changes, because it compares the service's list with the
				// list about to be replaced. Example: a service holding no list, or one with the
				// same content as the old list, gets the new list.
				final boolean waitingLoad = service != null
						&& (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio74393_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved preferences override the modes stored with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is saved again at once through the manager.
					savePlaylist();
					if (waitingLoad) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					updatePlaybackUi();
					if (service != null && isPlayingThisPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean waitingLoad = service != null
						&& (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio74393_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (waitingLoad) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}
				// The spinner started by expandPlaylist stops whether or not a list arrived; no
				// save is sent here because the expand request already asked the manager to save
				// afterwards.
				stopRefreshProgress();

			} else if ("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.dradatec.karamna.Audio74393.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra has to name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A successful set needs no action; an error message from the ringtone service is shown as a
	 * toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio74393.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME. maxAge limits how old the saved file may be:
	 * 86,400,000 ms, which is 24 hours, from onCreate and onRestart, and 0 while track info was
	 * showing. playlistReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.dradatec.karamna.Audio74393.PlaylistManager.action.LOAD", null,
				this, Audio74393_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The SAVE intent names only the file; the list itself reaches the manager beforehand through
	 * setLoadedPlaylist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dradatec.karamna.Audio74393.PlaylistManager.action.SAVE", null,
				this, Audio74393_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio74393_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and to save it to
	 * PLAYLIST_FILENAME afterwards. An expander carrying only id, source, modes and owner class is
	 * built and handed over through setLoadedPlaylist, the intent uses the application context,
	 * and the spinner starts.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dradatec.karamna.Audio74393.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio74393_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio74393/playlist_84";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio74393_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio74393_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio74393_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio74393_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio74393_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		toggleRefreshProgress();
	}

	// Hand the given playlist to the service, keeping the service's current track where possible
	private void syncPlaylists(Playlist newPlaylist) {
		// Hands newPlaylist to the service, first carrying over the service's current track and
		// playback state when both lists share content. If the service's list has other content,
		// it returns without handing anything over.
		if (service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				// Callers assign playlist = newPlaylist just before the call, so this compares the
				// service list with the new list; equal lists keep their index unchanged.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own current index is trusted only while, in the new list,
					// it points at the item the service is playing. Otherwise the item is looked up in the
					// new list, first as an item and then by file name. If both lookups give -1,
					// isValidIndex rejects it and the new list keeps its index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state so its rows show what is
				// playing.
				newPlaylist.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.startPosition = 0;
		}
	}

	/**
	 * Puts the current playlist into the list, restores the saved scroll position, then runs any
	 * pending autoplay when a service is known. Autoplay starts only if the service is stopped, or
	 * paused on another list; the request is consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// Build a new adapter the first time, otherwise give the new list to the old adapter.

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once with this activity as its listeners and the per-row
			// layout; later lists replace the adapter's list instead.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74393));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist == null || service == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean serviceHasPlaylist = playlist.isSamePlaylist(service.getPlaylist());
			if (service.isStopped() || (service.isPaused() && ! serviceHasPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
			return;
		}

		if (autoPlayPending) {
			boolean serviceHasPlaylist = playlist.isSamePlaylist(service.getPlaylist());
			if (service.isStopped() || (service.isPaused() && ! serviceHasPlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the text in statusText even when the title view is not found, so it is still saved
	 * and restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Exactly one of play and pause is shown: pause only when playing is true and the service
	 * plays this list.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showPlay = !playing || !isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
	}

	/**
	 * Starts the refresh spinner by expanding the refresh item's action view; with no menu yet,
	 * the request waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void toggleRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and drops any deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Sets the repeat icon and tint: OFF gets the plain icon in secondaryColor, ONE_TRACK the
	 * single-track icon in primaryColor, ALL_TRACKS the plain icon in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local list and the preferences, then updates the
	 * icon and shows text when some is given. commit writes synchronously, and getRepeatMode
	 * prefers this stored value over the list and the service.
	 */
	private void setRepeatMode(Playlist.RepeatMode matchMode, String text) {
		if (service != null)
			service.setRepeatMode(matchMode);
		if (playlist != null)
			playlist.repeatMode = matchMode;
		updateRepeatIcon(matchMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_TAG, matchMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it primaryColor; SEQUENTIAL resets the
	 * drawable and tints it secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list and saves it. Turning
	 * shuffle on shuffles the local list; the service's list is shuffled only when its order then
	 * differs from the local list, and is left alone when it already matches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode matchMode, String text) {
		Playlist listToUpdate = playlist;
		if (listToUpdate != null) {
			listToUpdate.shuffleMode = matchMode;
			if (matchMode == Playlist.ShuffleMode.SHUFFLE)
				listToUpdate.shuffle();
		}
		listToUpdate = (service != null) ? service.getPlaylist() : null;
		if (listToUpdate != null) {
			listToUpdate.shuffleMode = matchMode;
			if (matchMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! listToUpdate.hasSameOrder(playlist))
					listToUpdate.shuffle();
			}
		}
		updateShuffleIcon(matchMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_TAG, matchMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Reuses one toast; a null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by its which argument;
	 * dismissing the dialog calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Selects a track and starts it. The index is set first so the selection changes even without
	 * a service. It returns early when the adapter has no item at that position or no service is
	 * known. The service gets this list and a play intent with the index; if it is not bound, the
	 * play intent itself is used to bind.
	 */
	private void playTrack(final int pos) {
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;
		if (item == null)
			return;
		if (service == null)
			return;
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);
		final Intent playIntent = new Intent(service.getPlayAction(), null,
				this, service.getClass());
		playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", pos);
		startService(playIntent);
		// Cleared so setTrackTitle looks the view up again.
		titleView = null;
		if (serviceBound) {
			updatePlaybackUi();
		} else {
			bindRequested = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Tints the player controls. -1 takes the primary text color of the toolbar theme when there
	 * is one and otherwise keeps primaryColor as it was; any other value is used as is.
	 * secondaryColor is the theme's secondary text color for that primary, or equals primaryColor
	 * without a toolbar theme.
	 */
	private void applyThemeColors(int backgroundColor) {
		if (backgroundColor == -1) {
			int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				backgroundColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, theme));
				primaryColor = backgroundColor;
			}
		} else {
			primaryColor = backgroundColor;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, theme), primaryColor);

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
		// The indicators start in secondaryColor; updateModeIcons later tints the active mode in
		// primaryColor.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	// Process a request to set track as sound
	private void setAsSound(final int pos, final int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone; the first failing check shows its toast. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type, and
		// SetRingtoneReceiver handles its broadcasts.
		if (Audio74393.isStorageMounted()) {
			Playlist listToUse = playlist;
			AudioItem item = null;
			if (listToUse != null) {
				if (listToUse.isValidIndex(pos))
					item = listToUse.getItem(pos);
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

				} else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", listToUse.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	// Get the name of the sound type for the set-as-sound message
	private String getSoundTypeName(final int type) {
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException. Its callers pass only the ringtone, notification and alarm
		// types.
		int nameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:     nameId = R.string.ringtone;           break;
			case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:        nameId = R.string.alarm_sound;        break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}

	// Stop blinking the current time and leave it visible
	private void stopBlinking() {
		// Stops the timer and leaves the time visible, so a stop during an invisible tick does not
		// leave it hidden; nothing happens before the time label has been found.
		if (blinkerTask != null && currentTimeView != null) {
			blinkerTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkerTask != null)
			blinkerTask.start();
	}

	/**
	 * These codes serve as pendingRequestCode values, as permission request codes and as switch
	 * labels; REQUEST_WRITE_SETTINGS identifies the settings screen result in onActivityResult and
	 * lies apart from them.
	 */
	private static final int REQUEST_RINGTONE     = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM        = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Records the request, then asks the user before opening the system screen that grants this
	 * package write-settings access; onActivityResult continues from there. Declining or
	 * dismissing drops the request.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex  = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dradatec.karamna"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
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
	 * Handles the storage permission step of a set-as-sound request. With permission the sound is
	 * set now and the request is dropped. If a rationale is due, a dialog explains first and OK
	 * asks for the permission; otherwise the permission is asked for directly. The request code is
	 * the type, which onRequestPermissionsResult maps back.
	 */
	private void setTrackAsSound(final int type, final int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case REQUEST_RINGTONE:     setAsSound(index, RingtoneManager.TYPE_RINGTONE);      break;
				case REQUEST_NOTIFICATION: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_ALARM:        setAsSound(index, RingtoneManager.TYPE_ALARM);         break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio74393.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	// Returns the item's description with a listening to prefix
	private String describeItem(final AudioItem item) {
		// Example: title "Song", album "Best" and artist "Band" give "Song (Best, Band)". With no
		// title the file name is used, and link items get their file name appended. A non-empty
		// result goes through listening_to; an empty one stays empty.
		String title = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// Example: title "Song" with only year "1999" gives "Song (1999)"; album "Best"
				// with year "1999" gives "Song (Best, 1999)".
				if (showAlbum || showArtist || showYear) {
					name = name + " (";
					if (showAlbum) {
						name = name + album;
						if (showArtist) name = name + ", " + artist;
						if (showYear) name = name + ", " + year;
					} else if (showArtist) {
						name = name + artist;
						if (showYear) name = name + ", " + year;
					} else if (showYear) {
						name = name + year;
					}
					name = name + ")";
				}
				// For a remote item the URI follows after a space.
				if (item.isRemote()) {
					if (name.length() > 0) name = name + " ";
					name = name + item.uri;
				}
				title = name;
			} else {
				// Without a title the URI alone is used, so a remote item does not get it twice.
				if (item.uri != null && item.uri.length() > 0)
					title = item.uri;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	// Fill the track info dialog fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		String shoutcast;
		// Metadata that is the very object returned by TrackMetadata2.empty() counts as none. With
		// metadata, the title becomes the item title, a blank line, then the song title, e.g.
		// "Radio", separator, separator, "Song". A status of 0 shows offline and any other value
		// shows online.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle()
					: item.title;
			shoutcast = getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year start empty; a TrackInfoTask callback posts the real values
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the rest to the main thread: remove the
	 * progress dialog, fill the fields, reset the scroll, show the dialog and log whether the URI
	 * is still counted as good.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logEvent(ACTIVITY_INFIX, "Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null URI or for one equal to lastBadHtml; with lastBadHtml null, any non-null
	 * URI counts as new.
	 */
	private boolean isNewHtml(String page) {
		return page != null && !page.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	private boolean cacheFileExists(String name) {
		return cacheService != null && name != null && name.length() > 0
				&& new File(cacheService.getFilePath(name)).exists();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * A missing key reads as SEQUENTIAL; a stored name that is no ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences sharedPreferences = getPrefs();
		return (sharedPreferences != null) ?
				Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_TAG, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The saved preference wins; the list, then the service, then SEQUENTIAL are used only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (service != null)
				mode = service.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences sharedPreferences = getPrefs();
		return (sharedPreferences != null) ?
				Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_TAG, Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same order of sources as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (service != null)
				mode = service.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt(LIST_INDEX_TAG, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_TAG, index);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_TAG, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_TAG, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Brings the cache states of the playlist's items up to date with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Has to be assigned before execute; doInBackground reads this activity's playlist and
		 * services on a worker thread and returns whether any cache entry changed.
		 */
		Audio74393 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching off, cacheFileExists is not consulted and counts as false, so each
				// entry marked downloaded is unmarked and a DOWNLOADED state goes to NONE.
				boolean clearStaleFiles = CachePreferences.isCacheEnabled();
				boolean clearQueued     = CachePreferences.isAutoDownloadEnabled();

				if (activity.service != null) {
					boolean serviceMatch = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
					// When the service plays another list, the empty item matches no row, so no
					// row counts as current.
					AudioItem currentItem = (serviceMatch) ? activity.service.getCurrentItem() :
							AudioItem.empty();
					for (int i = 0, cnt = activity.playlist.size(); i < cnt; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String fileName = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.isInCache(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
							// A downloaded flag whose file is gone is cleared.
							if (cacheItem.downloaded) {
								boolean cacheFileExists = clearStaleFiles
										&& activity.cacheFileExists(cacheItem.fileName);
								if (! cacheFileExists) {
									activity.cacheService.setDownloaded(fileName, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = clearStaleFiles
										&& activity.cacheFileExists(cacheItem.fileName);
								if (cacheFileExists) {
									activity.cacheService.setDownloaded(fileName, true);
								} else {
									activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto download on, queued items that are downloadable and not
							// live streams are requested again.
							if (clearQueued && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri, false);
								}

							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING on a row the service is not playing is
								// reset to STOPPED.
								if (! serviceMatch || ! isCurrentItem) {
									activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current row gets STREAMING or PLAYING while playing and
						// PAUSED while paused, and is left as is when stopped.
						if (serviceMatch && isCurrentItem) {
							if (activity.service.isPlaying()) {
								if (activity.service.isStreaming()) {
									activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.service.isPaused()) {
								activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Without a service only the file checks run.
					for (int i = 0, cnt = activity.playlist.size(); i < cnt; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String fileName = item.uri;
						if (activity.cacheService.isInCache(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
							if (cacheItem.downloaded) {
								boolean cacheFileExists = clearStaleFiles
										&& activity.cacheFileExists(cacheItem.fileName);
								if (! cacheFileExists) {
									activity.cacheService.setDownloaded(fileName, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = clearStaleFiles
										&& activity.cacheFileExists(cacheItem.fileName);
								if (cacheFileExists) {
									activity.cacheService.setDownloaded(fileName, true);
								} else {
									activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when a change was reported and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Returns true if this device may have telephony hardware
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager also counts as having telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
	 * returned there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

}
