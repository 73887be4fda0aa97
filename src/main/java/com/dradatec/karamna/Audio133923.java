/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the Audio133923_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback state broadcasts reach AudioServiceReceiver,
 * which redraws the controls, so the services and receivers are live only between onStart, which
 * binds and registers them, and onStop, which undoes both. A track's context menu can set it as
 * ringtone, notification or alarm sound after a write-settings then storage permission chain,
 * share it, or fetch its info through a progress dialog followed by an info dialog. Shuffle and
 * repeat modes are kept in shared preferences and copied into both the local and the service
 * playlist.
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

import com.dradatec.karamna.CacheItem.CacheState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio133923 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of the activity; isAdAllowed asks it with the placement name
	 * "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	/**
	 * Background colour last pushed to the controls bar by applyThemeColor; it changes only when a
	 * background other than -1 is passed.
	 */
	private int controlsColor;

    // playerType determines if we're playing a full podcast or a stream.
    private PlayerType playerType = PlayerType.STREAM;

    // Quick references to frequently used player controls.
    private SeekBar seekBar;
    /**
     * These view references are filled lazily by findViewById when null, so helpers can be called
     * before or after the controls are inflated; onStop drops trackTitleView and seekBar so they
     * are looked up again next time.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The last message displayed as the track title.
    private String statusText;

	// Player process components
	private AudioService service;

	/**
	 * Registered in onStart and unregistered in onStop; null means not registered, and the null
	 * checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver serviceReceiver;

	/**
	 * Receives the result broadcasts of SetRingtoneService; same register and unregister rule as
	 * serviceReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives load, expand, save and error broadcasts from the playlist manager; same register
	 * and unregister rule as serviceReceiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcast manager used for every receiver here, so only broadcasts sent inside this
	 * app through LocalBroadcastManager arrive.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when cacheConnection connects; code that uses it falls back to starting
	 * AudioCacheService with an intent when it is still null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance while the activity is being recreated and
	 * reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * The playlist shown in the list; it may be swapped for the service's own instance when both
	 * describe the same playlist, or for the manager's current playlist after a load or expand.
	 */
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoader pendingRequest;

	/**
	 * One toast reused by showToast, so rapid mode changes replace the text of the visible toast
	 * instead of queueing new ones.
	 */
	private Toast toast = null;

	/**
	 * Created with the activity on the main thread; fetch callbacks post through it so dialog and
	 * field updates run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 when no default display is available.
	 */
	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start; consumed once, either when the
	 * service connects or when the list is refreshed, and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * When true and no autoPlayIndex is pending, track 0 is played once the service and playlist
	 * are both available; it is reset after one use.
	 */
	private boolean autoPlayFirst;

	/**
	 * Visibility the blinker gives the current time view on its next tick; flipped on every tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Tint for controls in their active state; replaced by the toolbar theme's primary text colour
	 * in applyThemeColors when that theme can be resolved.
	 */
	private int activeColor = 0xDFFFFFFF;

	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; derived from activeColor
	 * in applyThemeColors.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Track info dialog state
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog; saved across recreation and restored by a posted
	 * scrollTo once the description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings feed dialog 2; a null or empty value hides that row with its heading
	 * and separator.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; when it survives in saved state, onCreate treats a fetch
	 * as still in progress.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Last live-stream URI whose metadata fetch returned null; volatile so a write from the fetch
	 * callback is seen by other threads reading it.
	 */
	volatile String lastBadUrl;

	/**
	 * True while the info dialog should show content; cleared by the dialog's OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * Refresh item of the current options menu, or null when the menu has not been created or has
	 * no refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh animation asked for before the menu item existed, so onCreateOptionsMenu
	 * can start it later; also saved across recreation.
	 */
	private boolean refreshAnimating;

	/**
	 * serviceBound is true only after onServiceConnected; serviceBinding marks a bind request
	 * still pending, so onStart does not bind a second time meanwhile.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * Holds the return value of bindService, so it is true as soon as the bind request is
	 * accepted, before cacheConnection actually connects.
	 */
	private boolean cacheBound;

	/**
	 * Cache reconciliation task; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Index passed to ResourceHelper.getTitle to build share text when nothing better is known.
	 */
	int startIndex = -1;

	/**
	 * Whether the playlist comes from the manager (load and expand) rather than straight from
	 * resources; saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Feature switches for the track context menu; a false value both hides the entry and makes
	 * onContextItemSelected ignore its group.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = false;

	private boolean showShareAction = false;

	/**
	 * pendingType and pendingIndex carry a sound-setting request through the permission dialogs;
	 * -1 in either means nothing is pending.
	 */
	private int pendingType = -1;

	private int pendingIndex = -1;

    /**
     * On connect the activity reconciles its playlist with the one the service already holds, then
     * performs any pending auto-play; the order matters because autoPlayAllowed is judged against
     * the service's state before the playlists are merged.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service whose get() can return null, which is
			// why the steps below check service again.
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

            updatePlayerUi();

            // Restarts the paused-time blink when the activity comes back to a paused track of
            // this playlist.
            if (service != null && isPlayingPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				// Auto-play may only take over a stopped player, or a paused one that is on
				// another playlist. Example: service paused on playlist B while this activity
				// shows A gives true; paused on A itself gives false, so the user's paused track
				// is not replaced.
				boolean autoPlayAllowed = service.isStopped() ||
						(service.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// When the service already has tracks and it is the same playlist, the activity
				// adopts the service's instance so the list's current index matches what is
				// playing; when the service has no tracks, it is handed this playlist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						service.startPosition = 0;
						service.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoPlay(false);
				}

                // The index is cleared even when auto-play is not allowed, so a later reconnect
                // does not try it again.
                if (autoPlayIndex >= 0) {
                    if (autoPlayAllowed) {
                    	playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
					autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Points the cache service at the shared cache file, then asks it to merge this
			// activity's own cache file into it and delete that file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio133923_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	// Toggles the current time view on and off while blinking.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view may not have been looked up yet; each tick flips between visible and
			// invisible, giving a blink while paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position; -1 means no known position and
	 * shows 0:00. It reposts itself after 1000 ms only while the service is playing, so updates
	 * stop on pause or stop until updatePlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (service != null && seekBar != null) {
				int currentTime = service.getCurrentPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}
				if (service.isPlaying()) {
					seekBar.postDelayed(Audio133923.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The LocalBroadcastManager must exist before onStart registers receivers through it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio133923_activity_title);

		// The controls stub is inflated from music_controls; NO_ID lets the inflated layout keep
		// the id from its own layout file.
		ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
		if (controlsContainer != null) {
			controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(View.NO_ID);
            if (controlsContainer.inflate() == null) {
                controlsContainer.setVisibility(View.GONE);
            }
		}

        // Runs after the controls stub is inflated, since the buttons live inside it.
        initClickListeners();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state
		boolean gettingInfo;
		// gettingInfo is true if the info dialog was showing or a fetch was interrupted; in either
		// case the playlist load below is asked with a max age of 0 instead of one day.
		if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay the track given
        // in the launching intent.
        if (savedInstanceState == null && intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

		// When the manager is idle, expandable playlists are loaded from the saved file with a max
		// age of 24*60*60*1000 = 86,400,000 ms, one day; the result arrives later as a broadcast.
		// Non-expandable ones are built right here from the resource arrays.
		if (!Audio133923_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio133923_track_types,
					R.array.Audio133923_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = !showingTrackInfo && !gettingInfo ? 24 * 60 * 60 * 1000L
						: 0L;
				loadPlaylist(maxAge);
			} else {
				// The playlist is not expandable, so build it from the resources right away.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio133923/playlist_48";
                PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio133923_track_files,
                        R.array.Audio133923_track_titles,
                        R.array.Audio133923_track_descriptions, R.array.Audio133923_track_types);

				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the restored flags stand; only a fresh start recomputes
			// them. The running task's broadcast will later deliver the playlist to
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio133923_track_types,
						R.array.Audio133923_track_files);
			}

			// If a PlaylistManager task is running
			// then set the refresh icon to animated
			// and it will end when that task finishes.
			if (Audio133923_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the colours from the toolbar theme.
		applyThemeColors(-1);
	}

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio133923_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final boolean isAdAllowed() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item becomes an always-shown action with its own icon when showShareAction is
		// set, otherwise it is removed; the refresh item is kept only for expandable playlists and
		// replays an animation requested before the menu existed.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes; getShuffleMode and
		// getRepeatMode read the saved preferences first, so the menu reflects what was last
		// chosen.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = submenu.findItem(shuffleItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK and ALL_TRACKS keeps the "off" entry checked.
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem repeatModeMenuItem = submenu
						.findItem(repeatModeItemId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {

		case R.id.refresh: {
			// The list position is saved first so restoreListPosition can return to it once the
			// expanded playlist is shown.
			saveListPosition();
			expandPlaylist();

            getEventName();
            getString(R.string.Audio133923_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio133923");

			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			// This entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;

			break;
		}

		case R.id.stop:
			// Stop is sent as an intent to the service class, not as a direct call; nothing is
			// sent when the service is not connected.
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this,
						service.getClass()));
			}
			handled = true;
			break;

		case R.id.share: {
			// Share text prefers the service's now-playing text plus the item's URL when visible,
			// then the local playlist's current item, then a title looked up by startIndex.
			// Example: service text "Song" with a visible URL u gives the listening_to text for
			// "Song" followed by " u".
			String shareText = "";
			if (service != null && service.hasTrack()) {
				String title = service.getNowPlayingText();

				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = service.getCurrentItem();
				if (currentItem != null && currentItem.isUrlVisible()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				String title = ResourceHelper.getTitle(this, startIndex);
				shareText = getString(R.string.listening_to, title);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;

			break;
		}

		// The shuffle cases leave handled false, so the returned value comes from
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes are applied only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the track index and its group id picks the action, which
		// onContextItemSelected reads back; the ringtone entry appears only on devices that report
		// a phone type.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 carries no track index, so such items go to the superclass.
		if (itemId != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
			// Sound groups 1 to 3 first need the system write-settings permission; if it is
			// already granted they go straight to the storage permission step, otherwise the
			// settings screen is offered. Both steps store the group and index as pending.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				// Share builds text from the chosen track, or falls back to the startIndex title
				// when that text is empty.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								String title = ResourceHelper.getTitle(
										this, startIndex);
								text = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				// Only the item is stored here; showDialog(3) opens the progress dialog and
				// onPrepareDialog starts the fetch for trackInfoItem.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download-then-play: the cache service gets a PendingIntent that starts
				// AudioService with this track once the download is done. When the cache service
				// is not bound, the same request goes as a DOWNLOAD intent with autoplay extras.
				// Live streams and items that are not downloadable are skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Intent playIntent = createDownloadIntent(playlist, itemId, audioItem.title);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getString(R.string.Audio133923_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio133923");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download without playing; uses the bound cache service or, failing that, a
				// DOWNLOAD intent with autoplay false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling a download needs the bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15: {
				playTrack(itemId);
                getEventName();
                getString(R.string.Audio133923_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio133923");
				break;
			}

			case 16:
				// Pause and stop act only when the chosen index is the service's current track on
				// this same playlist.
				if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.startPosition = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				break;

			case 17:
				if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.startPosition = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				break;

			case 18: {
				// Restart from the beginning: for the track now playing, the service seeks to 0
				// and the saved progress is reset; for any other track only the cache's saved
				// progress is reset. The list is redrawn only when something was reset.
				boolean changed = false;
				if (service != null && playlist != null) {
					if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						service.startPosition = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
				// Deletes the cached copy, directly through the bound service or via a DELETE
				// intent when unbound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unknown groups are not consumed here and are left to the superclass.
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected final void applyThemeColor(int backgroundColor,
			int foregroundColor) {
		// -1 means no new background, so the controls keep their current colour.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	private void applyThemeColors(int foregroundColor) {
		int color = foregroundColor;

		// A foreground of -1 resolves to the toolbar theme's primary text colour; if the theme
		// attribute is missing (0), activeColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeAttrResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this,
						themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
		// when the toolbar theme resolves.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		ImageView ivPrev = (ImageView) findViewById(R.id.prev);
		if (ivPrev != null) {
			ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView ivNext = (ImageView) findViewById(R.id.next);
		if (ivNext != null) {
			ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			// Shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
			// updateRepeatIcon re-tint them according to the current mode.
			ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
		if (tvTotalTime != null) {
			tvTotalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity, the manager's saved status decides the action: EXPANDED
		// starts a new expansion, SAVED reloads the file with a one-day max age, and any other
		// status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio133923_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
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
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are written to preferences before the activity
		// may be stopped.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read again on every start so a changed preference applies.
		playerType = PodcastPreferences
				.getDefaultPlayMode(this);

		// Binding is skipped while a previous bind is still pending; serviceBinding is reset in
		// onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and onStart
			// tries again next time.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Shows the idle state until onServiceConnected refreshes the controls with real data.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio133923_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The pending-binding case is unbound too, because bindService was already called for it.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Clearing trackTitleView makes the next setTrackTitle look the view up again, and lets
		// updatePlayerUi refresh the title on the next connect.
		trackTitleView = null;

		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is running, which onCreate uses to tell an
		// interrupted fetch.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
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
				refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched.
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
		// time it is shown; both of its close paths clear showingTrackInfo.
		Dialog dialog = null;

		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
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
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog so
					// it is built fresh next time; with no running task nothing else happens.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Each field fills a heading, separator and text row; a null or empty value hides all
			// three so no empty section remains.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View textViewLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View sep = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textViewLabel = trackInfoView
						.findViewById(R.id.album_heading);
				sep = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textViewLabel = trackInfoView
						.findViewById(R.id.year_heading);
				sep = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textViewLabel = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				sep = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textViewLabel = trackInfoView
						.findViewById(R.id.description_heading);
				sep = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out the
						// description; scrolling earlier would have no content height to scroll
						// through.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textViewLabel != null) {
						textViewLabel.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case 3: {
			// Opening dialog 3 starts the fetch. Live streams get their metadata unless their URI
			// equals lastBadUrl, in which case empty metadata is shown at once; assets are read
			// through a file descriptor; other URIs go to RemoteInfoTask.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								// A null result marks the address, so later requests skip the fetch.
								if (metadata == null) {
									lastBadUrl = audioItem.uri;
								}
								showTrackInfo(audioItem, metadata);
							}
						});
						infoTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album,
							final String artist, final String year) {
						// The result arrives off the dialog flow, so the task and item are cleared
						// here and the dialog switch is posted to the handler; an empty title
						// falls back to the item's own title.
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title
											: audioItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String fileName = audioItem.uri;
						// The asset path joins the playlist folder and the file name. Example:
						// folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
						// folder gives "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName
								: fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						// When the asset cannot be opened, the progress dialog is removed and the
						// failure logged, and no info dialog is shown.
						ex.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Analytics.logEvent("Audio", "Show Track Info", "Error (File not found: " + audioItem.uri + ")");
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}

			// Without an item there is nothing to fetch, so the progress dialog is removed and the
			// case is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			break;
		}

		}
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the blinker stopped so neither acts on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		service = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			if (vId == R.id.play) {
				// Play hands the service this playlist, resets its start position, and asks it to
				// play the playlist's current index, or 0 without a playlist.
				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;
					Intent intent = new Intent(service.getPlayAction(), null,
							this, service.getClass());
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(intent);

                    getEventName();
                    getString(R.string.Audio133923_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio133923");
				}
			} else if (vId == R.id.pause) {
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null,
							this, service.getClass()));
				}
			} else if (vId == R.id.stop) {
				if (service != null) {
					startService(new Intent(service.getStopAction(), null,
							this, service.getClass()));
				}
			} else if (vId == R.id.prev) {
				// When the service plays this playlist, previous and next go to it; otherwise only
				// the local cursor moves and the list is redrawn to show the new current track.
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getPreviousAction(), null,
							this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(service.getNextAction(), null,
							this, service.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each with a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (vId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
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

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as a click that no longer maps to a row, are ignored.
		if (position >= 0) {
			playTrack(position);

            getEventName();
            getString(R.string.Audio133923_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio133923");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the pending type from the context menu; group 3 maps to
		// RingtoneManager.TYPE_ALARM, which is 4, while 1 and 2 match TYPE_RINGTONE and
		// TYPE_NOTIFICATION. The pending request is cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 1);
			}

			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 2);
			}

			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, 4);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {

		// 50 is the request code used for the system write-settings screen; if the permission is
		// now granted, the stored request continues to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	private void startRefreshing() {
		// Without a menu item the request is only remembered in refreshAnimating for
		// onCreateOptionsMenu to apply.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void initClickListeners() {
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

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}

		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			ivShuffle.setOnClickListener(this);
		}

		ImageButton ivRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			ivRepeat.setOnClickListener(this);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it survives in saved state and is
		// reapplied in onCreate.
		this.statusText = text;
		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts: title T with album A and year
	 * 1999 gives "T (A, 1999)". The URL is appended for linkable items. Without a title only the
	 * URL is used. A non-empty result is wrapped in the listening_to string, else "".
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (audioItem.isUrlVisible()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String source = audioItem.uri;
				if (source != null && source.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private boolean isPlayingPlaylist() {
        // True only when the service is connected and holds this same playlist; most playback
        // controls and broadcasts depend on it.
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestStoragePermission(int pendingType, int pendingIndex) {
		// Three outcomes: if a rationale is due, a confirm dialog comes first and OK requests the
		// permission; if not, it is requested straight away; if it is already granted, the sound
		// is set now and the pending request cleared. The request code is the pending type, which
		// onRequestPermissionsResult maps back.
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio133923.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Audio133923.this.pendingType);
									break;

								default:
								case DialogInterface.BUTTON_NEGATIVE:
									Audio133923.this.pendingType = -1;
									Audio133923.this.pendingIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio133923.this.pendingType = -1;
								Audio133923.this.pendingIndex = -1;
							}
						});
			} else {
				// pendingType and pendingIndex are handled in onRequestPermissionsResult.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingType);
			}
		} else {
			// Permission has already been granted.
			switch (pendingType) {
			case 1:
				setAsSound(pendingIndex, 1);
				break;

			case 2:
				setAsSound(pendingIndex, 2);
				break;

			case 3:
				setAsSound(pendingIndex, 4);
				break;

			default:
				break;
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings grant exists, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
				: true;
	}

	private void requestSettingsPermission(int pendingType, int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;

		// OK opens the system write-settings screen for this package with request code 50, and
		// onActivityResult continues from there; cancel or back drops the pending request.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradatec.karamna"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							Audio133923.this.pendingType = -1;
							Audio133923.this.pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio133923.this.pendingType = -1;
						Audio133923.this.pendingIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; its which argument tells OK from cancel.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setAsSound(int position, int ringtoneType) {
		// The request passes several checks in turn, each failure giving its own toast: external
		// storage mounted, a playlist present, a valid index, not a live stream, and for ringtones
		// a device with a phone.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int typeId;

		// Only the ringtone, notification and alarm types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeId);
	}

	private void resetProgress() {
		// Resets both the seek bar and the time label, looking up the seek bar if onStop cleared
		// it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// whether the file exists at the path the cache service gives.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and with
	 * what the service is playing, in the background; activity must be set before execute, because
	 * it is read without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio133923 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean keepDownloaded = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

				// With the player connected, entries also get their playback state; the current
				// track is looked up only when the service plays this playlist, otherwise an empty
				// item that matches no track is used.
				if (activity.service != null) {
					// Get the current track if we're playing this playlist
					boolean isPlayingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.service.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? activity.service
							.getCurrentItem() : AudioItem.empty();

					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.isInCache(audioItemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);

								// The downloaded flag is cleared when caching is off or the file
								// is gone; an entry whose state is DOWNLOADED without the flag
								// gets the flag back if its file exists, or is reset to NONE.
								if (cacheItem.downloaded) {
									if (!(keepDownloaded && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(audioItemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepDownloaded && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(audioItemUri, true);
									} else {
										activity.cacheService.setState(audioItemUri, CacheState.NONE);
									}
									changed = true;
								}

								CacheState cacheState = cacheItem.state;

								// With auto-download on, queued downloadable non-stream tracks are
								// started; entries still marked PLAYING or STREAMING that are not
								// the current track of this playlist become STOPPED.
								if (autoQueue && cacheState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri, false);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentItem)) {
									activity.cacheService.setState(audioItemUri, CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state it is left
							// unchanged and not counted as a change.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setState(audioItemUri, CacheState.STREAMING);
									} else {
										activity.cacheService.setState(audioItemUri, CacheState.PLAYING);
									}
								} else {
									if (!activity.service.isPaused()) {
										continue;
									}
									activity.cacheService.setState(audioItemUri, CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the downloaded flags are reconciled, using the same
					// rules as above.
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUri = audioItem.uri;
							if (activity.cacheService.isInCache(audioItemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);

								if (cacheItem.downloaded) {
									if (keepDownloaded && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(audioItemUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloaded && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(audioItemUri, true);
									} else {
										activity.cacheService.setState(audioItemUri, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist, so another
			// playlist's playback does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState constant, since valueOf
				// is applied to it directly.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);
				switch (playbackState) {
				case Preparing:
					// Preparing shows the new title, the pause button and a zeroed position;
					// Stopped resets progress and clears the title unless it already reads
					// no_track; Playing refreshes all controls; Paused shows play and starts
					// blinking.
					if (service != null) {
						setTrackTitle(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so rows can show the new state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.dradatec.karamna.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the player is stopped and a real title is
				// shown, the new text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (service != null
							&& service.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update for a track change.
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String errorText = intent
						.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				// A service error message replaces the track title.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the error broadcast gives feedback, as a toast with the service's message;
			// RINGTONE_SET is received without visible effect.
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio133923.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track where possible.
	private void syncPlaylist(Playlist other) {
		// If the service holds a different version of the same playlist, the new one gets the
		// service's current track so playback is not moved. The index comes from the service
		// playlist when it still points at the playing item, otherwise from searching the new list
		// by item and then by URI. Example: the playing track X sits at index 5 in the new list,
		// so index 5 becomes current.
		if (service != null && other != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A service playing an unrelated playlist keeps it.
					if (!servicePlaylist.isSamePlaylist(other)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							index = other.indexOf(currentItem);
							if (index == -1) {
								index = other.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (other.isValidIndex(index)) {
						other.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before being handed over.
				other.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(other);
			service.startPosition = 0;
		}
	}

	private void updatePlayerUi() {
		// With the service playing this playlist, the seek bar takes the duration and position and
		// the title, times and buttons follow the service; otherwise everything is reset to the
		// idle no-track state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());

					// The title is refreshed only when the view reference was lost, there is no
					// status, or it shows no_track, so an error message already shown is not
					// overwritten.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getNowPlayingText());
					}

					int currentTime = service.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					int totalTime = service.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// Starts the once-per-second progress updates; progressUpdater stops reposting
					// itself when playback ends.
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service plays this playlist; the time
				// label follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar,
							int progress, boolean fromUser) {
						if (fromUser && service != null) {
							if (isPlayingPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(service.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean canPlayPlaylistInService) {
		// The pause button shows only when the caller says playback is active and the service
		// plays this playlist; otherwise the play button shows.
		boolean canPlayPlaylist = canPlayPlaylistInService && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canPlayPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPlayPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopTimeBlink() {
		// Stops blinking and forces the time back to visible, so a blink does not end on the
		// hidden phase; does nothing before the view is known.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// switchPlaylist is judged against the old playlist before it is replaced: true
				// when the service has no playlist or holds the same one. The user's repeat and
				// shuffle modes are copied onto the loaded playlist before it is shown and synced.
				boolean switchPlaylist = service != null
						&& (service.getPlaylist() == null || service
								.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist other = Audio133923_PlaylistManager.getCurrentPlaylist();
				if (other != null) {
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					// A freshly loaded playlist is saved back through the manager.
					savePlaylist();

					if (switchPlaylist) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					updatePlayerUi();
					if (service != null && isPlayingPlaylist()
							&& service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist exists, so a fresh expansion is started.
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as PLAYLIST_LOADED, except there is no save here and the refresh
				// animation is stopped whether or not a playlist came back.
				boolean switchPlaylist = service != null
						&& (service.getPlaylist() == null || service
								.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist other = Audio133923_PlaylistManager.getCurrentPlaylist();
				if (other != null) {
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (switchPlaylist) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				stopRefreshing();
			} else if ("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.dradatec.karamna.Audio133923.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, ending the refresh animation.
				String state = intent
						.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

				if (state != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(state);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshing();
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

	private void fillTrackInfo(AudioItem trackItem, TrackMetadata2 metadata) {
		String shoutcastText;
		// Only metadata other than the shared empty instance counts as real. Example: item title
		// "Radio" with song "Song" gives "Radio", two line separators, then "Song"; the stream
		// block lists online status, current, peak and maximum listeners and bitrate on separate
		// lines.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? trackItem.title + separator + separator + metadata.getSongTitle()
					: trackItem.title;

			shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)) + separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so those rows are emptied and hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		// Clears the fetch state first, then posts the dialog switch to the UI thread with a fresh
		// scroll offset of 0.
		infoTask = null;
        trackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // The label depends on whether the URI still differs from lastBadUrl, which is
                    // no longer the case when this fetch has just recorded it as bad.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadUrl(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
		}
	}

    private boolean isNewBadUrl(String badUrl) {
		// A null URI never counts as new, so it is never fetched.
		return badUrl != null && !badUrl.equals(lastBadUrl);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Registers a playlist built from the expander settings as the manager's current one, then
		// passes the resource array ids, the file name and a save-after-expanding flag in the
		// intent. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
		// end the refresh animation started here.
		Intent expandIntent = new Intent(
				"com.dradatec.karamna.Audio133923.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio133923_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio133923/playlist_48";
        expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio133923_PlaylistManager
				.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133923_track_files);
		expandIntent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133923_track_titles);
		expandIntent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133923_track_descriptions);
		expandIntent.putExtra(
				"com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133923_track_types);
        expandIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
						"Audio133923_playlist.json");
        expandIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);

		startRefreshing();
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
		// expansion; maxAge is passed through in milliseconds.
		Intent loadIntent = new Intent(
				"com.dradatec.karamna.Audio133923.PlaylistManager.action.LOAD", null,
				this, Audio133923_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
						"Audio133923_playlist.json");
		loadIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(loadIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and afterwards only given the new playlist,
		// after which the saved scroll position is restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio133923));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Pending auto-play follows the same rule as onServiceConnected: it may take over a
		// stopped player, or a paused one on another playlist. Without a connected service the
		// request stays pending until onServiceConnected.
		if (playlist != null && service != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || service.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || service.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.dradatec.karamna.Audio133923.PlaylistManager.action.SAVE", null, this,
				Audio133923_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.dradatec.karamna.PlaylistManager.extra.FILENAME",
						"Audio133923_playlist.json");
		// The manager's current playlist is set before the intent is sent, so the save writes this
		// playlist.
		Audio133923_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, such as an empty list, and is stored as 0; commit
			// writes the preferences synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private RepeatMode getRepeatMode() {
		// Saved preferences come first; because getSavedRepeatMode defaults to OFF, the playlist
		// and service fallbacks apply only when no preferences object is returned.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (service != null) {
				repeatMode = service.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf throw.
		return prefs != null ? RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (service != null) {
				shuffleMode = service.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private SharedPreferences getPlayerPrefs() {
		// Both saved modes live in one preferences file under REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.dradatec.karamna.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The new mode goes to the service, the local playlist, the icon and the preferences, so
		// later getRepeatMode calls return it.
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE",
						repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Turning shuffle on reshuffles the local playlist; the service's list is reshuffled only
		// when there is no local playlist or its order differs, so a list already matching the
		// freshly shuffled order is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = service != null ? service.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			// SHUFFLE only re-tints the current drawable with the active colour; other modes
			// restore the standard shuffle icon with the inactive tint.
			switch (shuffleMode) {
			case SHUFFLE:
				ivShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				ivShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				ivShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			// OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one
			// icon and ALL_TRACKS the plain icon, both ending with the active tint.
			switch (repeatMode) {
			case OFF:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(
						ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing; otherwise the shared toast's text is replaced and
		// shown.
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

	private Intent createDownloadIntent(Playlist playlistToUse, int position, String title) {
		// Builds the play request fired after a download: track index, playlist id, the manager's
		// prefix, an optional title, and a PendingIntent that reloads the saved playlist file.
		// Each PendingIntent gets a new code from RequestCodes.next() so the system keeps them
		// apart instead of merging them.
		Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
		intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
		if (playlistToUse != null) {
			intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlistToUse.id);
		}
		intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio133923_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
		}

		Intent loadIntent = Audio133923_PlaylistManager.createLoadIntent(this, "Audio133923_playlist.json");
		intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	private void playTrack(int index) {
		// The index is set on the playlist even when nothing can be played; the item comes from
		// the adapter, so without an adapter or a connected service no play request is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && service != null) {
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null,
					this, service.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the reference lets updatePlayerUi refresh the title for the new track.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected refreshes the controls instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private boolean hasCellular() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as no
		// cellular.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
