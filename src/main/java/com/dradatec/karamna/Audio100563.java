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
 * The activity is its own click listener for the control buttons and its own track-click,
 * context-menu, color and playback-error listener, which is why refreshPlaylistView passes this
 * three times when it builds the PlaylistAdapter.
 */
public class Audio100563 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
	
	/**
	 * Dialog ids handed to showDialog and routed through onCreateDialog and onPrepareDialog: id 2
	 * shows the metadata already gathered, id 3 is the indeterminate progress dialog shown while a
	 * fetch for trackInfoItem runs.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity asks one shared policy object; isAdAllowed passes
     * it the activity and the literal "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Preference key under which saveScrollPosition stores the name of the playlist's playback
     * state, next to the list index and current track.
     */
    private static final String PLAYER_STATE = "playerState";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the two sides must use
	 * the same constants or the track-info dialog and status text come back empty after rotation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";


    /**
     * Bundle keys for the refresh-action state and the expandable flag, so a recreated activity
     * can keep its refresh menu item and a deferred spinner without asking the playlist manager
     * again.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference key for the playlist's current index, written together with the scroll position
     * in saveScrollPosition.
     */
    private static final String currentTrackKey = "currentTrack";

    /**
     * True only when the storage state string equals MEDIA_MOUNTED; a read-only mount reports a
     * different state and fails this check, so setItemAsSound refuses to start SetRingtoneService
     * then.
     */
    private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * The refresh spinner lives in the action view of refreshMenuItem. If the options menu has not
     * been built yet the item is null, so the request is parked in startProgressWhenReady and
     * onCreateOptionsMenu replays it; if the item exists the view is expanded now and the parked
     * flag is cleared.
     */
    private void toggleRefreshAnimation() {
        boolean doProgress = (refreshMenuItem == null);
        if(!doProgress) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = doProgress;
    }

    /**
     * Collapses the spinner when the menu item exists and always clears the parked flag, so a menu
     * built later does not start a spinner for work that has already finished.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * The seek bar is looked up again on every call because onStop nulls the cached field. With
     * the service bound and playing this playlist, the bar gets the track duration as its maximum
     * and the current position, and a position or duration of -1 is shown as 0:00. In every other
     * case the controls fall back to a disabled bar, the play button, zero times and the no-track
     * title.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced by the service's now-playing text only when the title
					// view is not cached yet or the status is null or still the no-track
					// placeholder, so an error message or other status already shown is kept.
					if(trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if(audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain only while the service
						// reports playing; the runnable reposts itself under the same condition.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A fresh listener is attached on each call. Only user drags reach seekTo, so the
				// setProgress calls made by progressUpdater and the broadcast receiver do not feed
				// back into the player; when this list is not the active one a drag only moves the
				// time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						if(fromUser && (audioService != null)) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Relies on the service still being non-null here; the enclosing check already
				// guaranteed it.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
                seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
                // Stops the blink and forces the time visible, so a blink cut off in its hidden
                // phase does not leave the reset time invisible.
                resetTimeBlink();
				// Rows draw their state from the service, so after the service drops this playlist
				// every visible row is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
				    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * The SAVE intent carries only the action and the file name; the playlist itself travels
	 * through the manager's static setCurrentPlaylist, which therefore has to be called before
	 * startService.
	 */
	private void savePlaylist() {        
        Intent intent = new Intent("com.dradatec.karamna.Audio100563.PlaylistManager.action.SAVE",
                null,
                this,
                Audio100563_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100563_playlist.json");
        Audio100563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
	/**
	 * Only acts when the time view has been looked up; otherwise there is nothing to make visible
	 * again.
	 */
	private void resetTimeBlink() {
		if(blinkTicker != null) {
			if(currentTimeView != null) {
				blinkTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

    // Builds "Listening to ..." text from the item's title, details and (optionally) its URL, or
    // "" when the item has neither title nor URL
    private String describeTrack(AudioItem item) {
        // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
        // title "Song" with only album "B" gives "Song (B)"; no title but a uri gives the bare
        // uri.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a title alone stays without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string; an empty description stays ""
        // so callers can detect it and fall back to the default title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing a maximum age in
     * milliseconds; onCreate chooses between 0 and one day, and onRestart passes one day. The
     * loaded list arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio100563.PlaylistManager.action.LOAD",
                null,
                this,
                Audio100563_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100563_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
		
	/**
	 * Track-info fields are filled by the fetch listeners and showTrackInfo, read by
	 * onPrepareDialog when the info dialog is shown, and saved and restored across recreation with
	 * the keys above.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; it is set before the progress dialog is shown, cleared
     * when the fetch ends or is cancelled, and saved as a Parcelable so onCreate can tell that a
     * fetch was in progress.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Reference to the running fetch so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose HTML fetch gave no metadata; isNewBadHtml compares against
     * it so the same stream is not fetched again. Declared volatile so a write on one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Maximum ages passed to loadPlaylistIfStale: 0, and 24 * 60 * 60 * 1000 = 86,400,000 ms,
     * which is one day.
     */
    private static final int DEFAULT_AUTOPLAY_MAX_AGE = 0;
    private static final int EXPLICIT_AUTOPLAY_MAX_AGE = 24 * 60 * 60 * 1000;
	
	// Created views
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the track types and files resources mark the playlist expandable; it decides
     * whether the list comes from the manager, whether a refresh action exists and whether onStop
     * and onRestart touch the saved file.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed, and saved across recreation so the
     * rebuilt menu can start it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int musicControlsColor;
    /**
     * Last text written to the title view, kept even when the view is missing; several places
     * compare it with the no-track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    // Interface to audio service
	private AudioService audioService;
    
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The playlist
    private Playlist playlist;
    /**
     * Resource id passed to ResourceHelper.getTitle when a share text has no track description; -1
     * is passed as it stands.
     */
    int defaultTitleResId = -1;

    // Broadcast support
    private LocalBroadcastManager localBroadcastManager;

    // Audio cache service connection
    private PlaylistLoader pendingRequest;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * The binder carries a reference to the cache service that is unwrapped with get(). On
     * connection the service is pointed at the shared cache file and asked to merge and delete
     * this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio100563_cache.dat");
        }

        // Clearing cacheBound lets the next onStart bind again, and the pending request is dropped
        // with the connection.
        @Override
        public void onServiceDisconnected(ComponentName arg1) {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private boolean cacheBound;
    
    // Permission request for some action
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Player type, stream or download
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    // Toast for showing messages
    private Toast toast = null;

    // Theme attributes
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

    /**
     * serviceBound is true only after onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context-menu entries; each handler in onContextItemSelected checks its flag
     * again. Sharing from the context menu starts disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * Current phase of the blinking time display, flipped by the blinkTicker runnable on each
     * tick.
     */
    private boolean timeVisible = false;

    private boolean showShareAction = false;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; the track-info code uses it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // If >=0 then we autoplay the indexed track as soon as the playlist loads.
    private int autoPlayTrack = -1;
	
	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio100563_activity_title);
	}

    /**
     * Delegates to the shared static policy with the placement name "none".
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
	 * After the superclass has loaded its ad content, the banner is placed into contentAdLayout;
	 * onCreate places the same banner once as well.
	 */
	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * A background color of -1 leaves the control strip unchanged; any other value is stored and
     * painted onto the music_controls layout. The foreground color goes to applyThemeColors, where
     * -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int color) {
        if(backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(color);
    }
	
	/**
	 * A negative index means no track was chosen and nothing happens; otherwise the track plays
	 * and one Play event is logged with this class's simple name.
	 */
	@Override
	public final void onTrackClicked(int trackIndex) {
		
		// If we have not selected a new track, return to the enclosing activity
		if(trackIndex < 0) {
			return;
		}
		
		// Get the track index and play it
		playTrack(trackIndex);
		
		// Track this play
		String event = getEventName();
		String name = getString(R.string.Audio100563_activity_title);
		Analytics.logEvent("Audio","Play", Audio100563.class.getSimpleName());
	}
	
	/**
	 * Menu.NONE is 0, so the entries use groups 1, 2, 3, 4 and 6, and every entry's item id is the
	 * row position. onContextItemSelected switches on those same group numbers and reads the
	 * position back from getItemId, so both sides must change together.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if(playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // With an item present its title becomes the menu header and the track-info
                    // entry is offered; a null item gets the generic header and no info entry.
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // A ringtone entry is offered only on devices that report a phone radio, since
                    // setItemAsSound would refuse it anyway.
                    if (hasPhoneRadio()) {
                    	menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                	menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                	menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
		}
	}

    @Override
    protected final boolean isDrawerEnabled() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before choosing how the playlist is obtained, and theme colors are applied last,
     * once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio100563_activity_title);

        // The controls layout is inflated in place of the stub; NO_ID keeps the inflated root's
        // own id instead of giving it the stub's id. If inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button references are cached in fields because updatePlayPauseVisibility toggles the
        // visibility of play and pause later.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to exist; several methods call recyclerView.getAdapter
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a fetch was in progress before recreation; in
        // that case the playlist load uses the zero maximum age instead of one day.
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is written into the title view at once, so the last message
            // survives rotation before the service reconnects.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch; after recreation the saved state is
        // used and the request is not repeated.
        if(savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, an expandable list is loaded from its saved file and
        // gets a refresh action. Any other list is built directly from the resource arrays.
        if(!Audio100563_PlaylistManager.isLoadingOrExpanding(this)) {
            // Example: with the manager idle and an expandable list, needRefreshAction turns on
            // and a load is requested, with one day as the maximum age unless track info was being
            // shown or fetched.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio100563_track_types,
                    R.array.Audio100563_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo
                        ? EXPLICIT_AUTOPLAY_MAX_AGE
                        : DEFAULT_AUTOPLAY_MAX_AGE);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored shuffle and repeat modes and the same id string that expandPlaylist uses,
                // then shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio100563/playlist_86";
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this,
                        R.array.Audio100563_track_files,
                        R.array.Audio100563_track_titles,
                        R.array.Audio100563_track_descriptions,
                        R.array.Audio100563_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the playlist stays null until its broadcast arrives. On a
            // fresh start the expandable and refresh flags are computed from resources; on
            // recreation the restored values are kept.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100563_track_types,
                        R.array.Audio100563_track_files);
            }
            // An expansion already running gets the spinner, deferred through
            // startProgressWhenReady because the menu does not exist yet.
            if(Audio100563_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the action bar with its icon only when showShareAction is set
     * and is removed otherwise. The refresh item is kept only when a refresh action is needed, and
     * a spinner parked before the menu existed is started here. The result comes from the
     * superclass's createOptionsMenu with this inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                toggleRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch with interruption and forgets its item, stops the blink timer
     * and drops the service reference before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if(blinkTicker != null) {
            blinkTicker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise falls through to the superclass. Repeat-mode
     * items are handled only when a playlist exists, and both shuffle items apply the mode but
     * report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio100563_activity_title);
                Analytics.logEvent("Audio", "Refresh", Audio100563.class.getSimpleName());
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text plus the item URL when a
                // track is loaded; otherwise from describeTrack of the playlist's current item;
                // otherwise from the default title.
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrlVisible()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleResId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    // Stop is routed through the service's stop action, addressed to the service's
                    // runtime class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the type and row first so a later permission result can finish the job. With storage
     * permission already granted, types 1, 2 and 3 map to the ringtone, notification and alarm
     * RingtoneManager types and the pending values are cleared. The permission request code equals
     * the type, which is how onRequestPermissionsResult maps the answer back.
     */
    private void checkPermissionAndSetSound(final int type, int position) {
        pendingPermissionCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // We already have permission
            switch(type) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        } else {
            // We need to get permission if possible
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio100563.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Rejected permission, do nothing
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Rejected permission, do nothing
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Rejected permission, do nothing
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // Without a rationale the system permission dialog is requested directly with the
                // same request code.
                ActivityCompat.requestPermissions(Audio100563.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionCode);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and a phone radio when a ringtone is wanted. Each failure shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; every caller in this class passes one of the
     * three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if(type != RingtoneManager.TYPE_ALARM) {
            switch(type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so true is
     * returned; from M on the user must enable it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Saves the pending type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50; Cancel or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.dradatec.karamna");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Rejected permission, do nothing
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            // Rejected permission, do nothing
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Rejected permission, do nothing
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * For request code 50 the result code is not used; canWriteSettings is checked again, and if
     * it now passes and a type and row are pending, the storage-permission step continues with
     * them. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The user has allowed us to do this.
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionAndSetSound(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    // Rejected permission, do nothing
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
	        default:
	            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from checkPermissionAndSetSound and map to the three sound types;
     * a cancelled request delivers an empty result array and does nothing. The pending values are
     * cleared after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the row position. The first switch handles the groups added by
     * onCreateTrackContextMenu; groups 11 to 19 are handled by the second switch, and any other
     * group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            boolean remoteItem;
            switch (item.getGroupId()) {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog starts the matching fetch from trackInfoItem.
                case Menu.NONE + 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    return true;
                // Each sound type first needs write-settings access; without it the settings
                // screen flow runs and, after its result, the storage-permission step follows.
                case Menu.NONE + 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case Menu.NONE + 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            checkPermissionAndSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case Menu.NONE + 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            checkPermissionAndSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // The share text comes from describeTrack, falling back to listening_to with the
                // default title when the item has neither title nor URL; the intent is started
                // only when one was built.
                case Menu.NONE + 4:
                    String shareText;
                    Intent shareIntent = null;
                    if(shareAllowed) {
                        shareText = "";
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    String defaultTitle = ResourceHelper.getTitle(this, defaultTitleResId);
                                    shareText = getString(R.string.listening_to,defaultTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
            switch (item.getGroupId()) {
                // Play and Stream both start the row through playTrack and log one Play event.
                case Menu.NONE + 14:    // Play
                case Menu.NONE + 15:	// Stream
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio100563_activity_title);
                    Analytics.logEvent("Audio","Play", Audio100563.class.getSimpleName());
                    return true;
                // Pause acts only when this row is the current item of the playlist the service is
                // playing; other rows are ignored.
                case Menu.NONE + 16:	// Pause
                    if(audioService != null && playlist != null) {
                        remoteItem = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            remoteItem = true;
                        }
                        if (remoteItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case Menu.NONE + 17:	// Stop
                    if(audioService != null && playlist != null) {
                        remoteItem = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            remoteItem = true;
                        }
                        if (remoteItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                // Reset zeroes saved progress. For the playing row the service also seeks to 0;
                // any other row only has its cached progress cleared, and the list is redrawn when
                // anything changed.
                case Menu.NONE + 18:	// Reset
                    if(audioService != null && playlist != null) {
                        remoteItem = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList) {
                            if (playlist.isCurrentIndex(position)) {
                                remoteItem = true;
                            }
                        }
                        boolean doUpdate = false;
                        if (remoteItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String itemUrl = playlist.getUri(position);
                                audioCacheService.setProgress(itemUrl, 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            String itemUrl = playlist.getUri(position);
                            audioCacheService.setProgress(itemUrl, 0);
                            doUpdate = true;
                        }
                        if(doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Download-and-play applies only to remote items that are not live streams. A
                // PendingIntent for the service's PLAY action is built with the row, player type
                // 0, playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist, and handed to the cache service or to a DOWNLOAD intent. Each
                // PendingIntent gets its own RequestCodes.next() value because, with flags 0, a
                // matching existing PendingIntent would be reused with its old extras.
                case Menu.NONE + 11:	// Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        remoteItem = (audioItem != null)
                                && (audioItem.isRemote())
                                && (!audioItem.type.isLiveStream());
                        if (remoteItem) {
                            int playAfterDownloadCode = RequestCodes.next();
                            PendingIntent playAfterDownload = null;
                            Playlist targetList = playlist;
                            String targetTitle = audioItem.title;
                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (targetList != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", targetList.id);
                            }
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100563_PlaylistManager.getPrefix());
                            if ((targetTitle != null) && (!targetTitle.isEmpty())) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", targetTitle);
                            }
                            Intent loadIntent = Audio100563_PlaylistManager.createLoadIntent(this,
                                    "Audio100563_playlist.json");
                            PendingIntent reloadPlaylistIntent = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistIntent);
                            playAfterDownload = PendingIntent.getService(this,
                                    playAfterDownloadCode,
                                    playIntent,
                                    0);
                            // Without the play PendingIntent nothing is downloaded and an error
                            // toast is shown instead.
                            if (playAfterDownload != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            playAfterDownload);
                                } else {
                                    // When the cache service is not bound, the same request goes
                                    // out as a DOWNLOAD intent with the source uri, the autoplay
                                    // flag and the play PendingIntent.
                                    Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playAfterDownload);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio100563_activity_title);
                                Analytics.logEvent("Audio","Play", Audio100563.class.getSimpleName());
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Start download uses the bound cache service when available and otherwise a
                // DOWNLOAD intent with autoplay off; live streams and local items are skipped.
                case Menu.NONE + 12:	// Start download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        remoteItem = (audioItem != null)
                                && (audioItem.isRemote())
                                && (!audioItem.type.isLiveStream());
                        if (remoteItem) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case Menu.NONE + 13:	// Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Delete goes through the bound cache service when present, otherwise through a
                // DELETE intent carrying the item's uri.
                case Menu.NONE + 19:	// Delete
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * Marks the row current in the local playlist, then reads the item from the adapter. Playback
	 * starts only when the service is bound: the service gets this playlist, start position 0 and
	 * autoplay off, and then a play intent carrying the row. Without a bound service only the
	 * local index moves.
	 */
	private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
		if(audioItem != null) {
			if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next updatePlayerControls look it up
                // again and overwrite the title with the new now-playing text.
                trackTitleView = null;

                // Bind to service (if not already bound)
                if(!serviceBound) {
                    bindRequested = true;
                    // The first play also binds to the service; once bound, only the controls are
                    // refreshed.
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update display
                    updatePlayerControls();
                }
			}
		}
	}
		
	/**
	 * Every broadcast is ignored unless this activity's playlist is the one the service is
	 * playing, so a second playlist screen does not react to another list's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
    	@Override
    	public void onReceive(Context arg0, Intent intent) {
    		// Get the intent action
    		String action = intent.getAction();

    		// Only process intents for the active playlist
    		boolean isActivePlaylist = isPlayingPlaylist();
            if(!isActivePlaylist) {
                return;
            }

    		// broadcast.STATE_CHANGED
    		if("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // rejects anything else.
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int type = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero before playback starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    // Stopped clears position and time and blanks the title, unless it already
                    // shows the no-track placeholder.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTimeBlink();
                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if(blinkTicker != null) {
                            blinkTicker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows so each row's play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
    		// broadcast.POSITION_CHANGED
    		else if("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
    			if(seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
    		}
    		// broadcast.NOW_PLAYING_TEXT_CHANGED
    		else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
    			setTrackTitleText(text);
    		}
            // broadcast.ERROR
            else if("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitleText(message);
                }
            }
    	}
    }

	/**
	 * statusText is updated even if the view cannot be found, so later checks and saved state use
	 * the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * A request to show the pause button is downgraded when this playlist is not the service's, so
     * a list that is not playing never shows pause. Play and pause are shown exclusively.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {   	
    	// Sanity check: this is ONLY valid when a track is playing
    	if(isPlaying) {
    		isPlaying = isPlayingPlaylist();
    	}
    	if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
    	if(pauseButton != null) {
    		if(isPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the path the cache service builds from the name must exist.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service's list is
     * equal to the playlist field, its index is left alone; a list that is not the same playlist
     * leaves the service untouched. Otherwise the service's current index is kept when its item
     * matches the playing item, else the playing item is searched in the new list by item, then by
     * uri. A valid index is applied, the playback state copied, and the service gets the new list
     * with start position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.clearCache();
                if(!current.isEqualTo((Object) playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: when the item lookup gives -1 but the playing uri is found
                            // at row 4, the new list's current index becomes 4.
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Scroll position is captured only while the info dialog is showing and its view exists; all
     * other keys are written unconditionally and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

	/**
	 * Only the view hierarchy is restored here; the fields are restored in onCreate from the same
	 * Bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);		
	}
	
	/**
	 * The info dialog's view is inflated once and kept in trackInfoView, which onPrepareDialog
	 * refills each time the dialog appears; OK or cancel clears showingTrackInfo so it is not
	 * reopened after recreation. The progress dialog's cancel cancels the running fetch and
	 * removes the dialog so the next request builds a new one.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:	// Track info
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        case GET_TRACK_INFO_DIALOG_ID:	// Getting info on the selected track
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            break;
        default:	// No dialog
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	/**
	 * For the info dialog, each of the artist, album, year, stream-stats and description sections
	 * is shown only when its text is non-empty, toggling heading, divider line and text together;
	 * a missing title shows the no-title string. For the progress dialog the fetch matching
	 * trackInfoItem is started here.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
		case TRACK_INFO_DIALOG_ID:	// Track info
			if(showingTrackInfo && (trackInfoView != null)) {
				// Get the TextViews
				View heading;
				View line;
				
				// Example: trackInfoTitle "" shows the track_has_no_title string instead of an
				// empty heading.
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable because
                        // scrolling before the view is laid out has no effect; it is restored only
                        // when a description is shown.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
            // Live streams fetch HTML metadata unless their uri is the one remembered as bad, in
            // which case the dialog opens at once with empty metadata. Other items load title,
            // album, artist and year either from an asset file descriptor or from the remote uri;
            // every path ends in showTrackInfo.
            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem audioItem = trackInfoItem;
                if(audioItem != null) {
                    TrackInfoTask.Listener listener;
                    if(audioItem.type.isLiveStream()) {
                        if(isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
                                public void onMetadataLoaded(TrackMetadata2 result) {
                                    // The result is compared to TrackMetadata2.empty() by identity,
                                    // so empty() has to keep returning one shared instance for
                                    // this test to hold.
                                    if((result == null) || (result == TrackMetadata2.empty())) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            HtmlFetchTask loader = new HtmlFetchTask(htmlListener);
                            trackInfoTask = loader;
                            String[] params = new String[] { audioItem.uri };
                            loader.execute(params);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // The loaded tag fields are stored before showTrackInfo runs so it can
                        // keep a non-empty loaded title.
                        listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                showTrackInfo(audioItem, TrackMetadata2.empty());
                            }
                        };
                        if(audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder, for example
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder leaves the uri unchanged.
                                fileName = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                AssetFileDescriptor[] params = new AssetFileDescriptor[] { fileDescriptor };
                                assetTask.execute(params);
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            Toast.makeText(Audio100563.this,
                                                    getString(R.string.unable_to_get_asset_metadata, audioItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask fetchTask = new RemoteInfoTask(listener);
                            trackInfoTask = fetchTask;
                            String[] params = new String[] { audioItem.uri };
                            fetchTask.execute(params);
                        }
                    }
                } else {    // No item selected to get track info for
                    // With no item to describe, the progress dialog is removed through the
                    // handler, a toast explains why, and an analytics error event is logged.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio100563.this,
                                        R.string.no_audio_item_to_get_info_for,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * The task and item are cleared at once, so a late cancel of the progress dialog finds nothing
     * to cancel. The remaining work is posted to the main-thread handler: it removes the progress
     * dialog, composes the title and stream stats, sets the description, resets the scroll and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // Remove the progress dialog & disable cancel
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // With no metadata, live streams and items without a loaded title use the
                    // item's title, other items keep the loaded tag title, and the stream-stats
                    // section is emptied.
                    if((metadata == null) || (metadata == TrackMetadata2.empty())) {
                        trackInfoTitle = (audioItem.type.isLiveStream()
                                || (trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                                ? audioItem.title
                                : trackInfoTitle;
                        trackInfoShoutcast = "";
                    } else {
                        String ln = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune", using the platform line separator; an empty song
                        // title leaves just "Radio".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + ln + ln + metadata.getSongTitle()
                                : audioItem.title;

                        // Shoutcast stats
                        String statusLine;
                        if (metadata.online != 0) {
                            statusLine = getString(R.string.metadata_status_online);
                        } else {
                            statusLine = getString(R.string.metadata_status_offline);
                        }

                        // Five stats lines: online or offline status, current and unique
                        // listeners, peak, maximum listeners and bitrate, each filled from the
                        // metadata fields.
                        trackInfoShoutcast = statusLine + ln
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ln
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ln
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + ln
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // For live streams only the title, stream stats and description are filled
                    // in. Artist, album and year are cleared, which hides those sections in
                    // onPrepareDialog. Other items keep the values their listener loaded.
                    if(audioItem.type.isLiveStream()) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // Scroll resets to the top because this is a new dialog, not one being
                    // restored.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    String event = "Show Track Info";
                    // When the fetch listener has just recorded this uri as bad, isNewBadHtml is
                    // false here and the second label is logged.
                    String detail = isNewBadHtml(audioItem.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html";
                    Analytics.logEvent("Audio", event, detail);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri last recorded as bad; any other uri counts as new and
     * may be fetched.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * A named private preferences file holding the repeat and shuffle modes; the scroll position
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An unset key yields OFF. The stored string must be a RepeatMode constant name, since valueOf
     * rejects others; null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if((text != null) && (text.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Precedence: stored preference first, then the playlist's mode, then the service's, then
     * SEQUENTIAL. Since loadShuffleMode returns a mode whenever preferences exist, the later
     * branches apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local list, reshuffling it when shuffle is turned on, then to the
     * service's list, updates the icon, commits the preference synchronously and optionally shows
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                current.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when its order differs from the local
                    // list; with no local playlist it is always reshuffled.
                    if((playlist != null) ? !current.hasSameOrder(playlist) : true) {
                        current.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sequential restores the plain shuffle icon in the secondary color; shuffle keeps the current
     * drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    // Should not happen
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same precedence as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service is updated first, then the local list, the icon, the stored preference and the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
	    if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary color, one-track the repeat-one icon in the
     * accent color, and all-tracks the plain icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this,R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                default:
                    // Should not happen
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A color other than -1 becomes the accent. With -1 the accent comes from the primary text
     * color of the toolbar theme when that attribute is set, otherwise it stays as before. The
     * secondary color starts equal to the accent and is replaced by the toolbar theme's secondary
     * text color derived from it.
     */
    private void applyThemeColors(int color) {
	    if(color != -1) {
            accentColor = color;
        } else {
	        int themeRef = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
	        if(themeRef != 0) {
	            Context toolbarContext = ThemeUtils.createThemedContext(this, themeRef);
	            accentColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        secondaryColor = accentColor;
        int themeRef = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(themeRef != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, themeRef);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext,accentColor);
        }

        // Play
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Status
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Current time
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Prev
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    // Service connection for Audio Service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update player controls
            updatePlayerControls();

            if(audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.stop();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Autoplay is allowed when the service is preparing or stopped, or paused on a
                // different list. Example: a service paused on this same list blocks autoplay so
                // its paused track is not replaced.
                boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service holding a non-empty copy of this same playlist wins, and the activity
                // and adapter adopt it so index and state follow the service; a service with no
                // list or an empty list receives this one.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The autoplay index is consumed whether or not it ran, so it cannot fire a second
                // time.
                if(autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart does not rebind
            // until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };

    /**
     * Each tick shows or hides the current-time view according to timeVisible and then flips it,
     * producing the blink; the tick rate belongs to BlinkTimer.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if(currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                } });

    /**
     * True only when the service is bound, a playlist is loaded and the service is playing the
     * same playlist; most UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Returns without reposting when the service is gone or onStop has nulled the seek bar, which
	 * ends the chain. A position of -1 is passed to setProgress, which clamps it to the bar's
	 * minimum, and the label shows 0:00. It reposts itself every 1000 ms while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }
			int position = audioService.getCurrentPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Play gives the service this playlist and start position 0, then sends the play action with
     * the current index, or 0 without a playlist, and player type 0. Previous and next go through
     * the service only when this list is active; otherwise they just move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        if(id == R.id.play) {
            // Start the player [may resume]
            String detail;
            String event;
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", track);
                int playerType = 0;
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", playerType);
                startService(playIntent);
                event = getEventName();
                detail = getString(R.string.Audio100563_activity_title);
                Analytics.logEvent("Audio","Play", Audio100563.class.getSimpleName());
            }
        } else if(id == R.id.pause) {
            // Pause the player
            if(audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            // Stop the player
            if(audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            if(isPlayingPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio100563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio100563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between sequential and shuffle, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
            // its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The scroll position, current track and playback state are written every time the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens; the repeat entry starts at off before the switch chooses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = sub.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
	    if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets activityRetained before returning the superclass's retained object; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Binds to the audio service with the START action unless a binding exists or is pending, and
	 * binds to the cache service. Each receiver is registered only when its field is null, and
	 * onStop nulls the fields, so every start registers exactly one of each. Controls are
	 * refreshed last from whatever state is available.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
        // (Re-)bind to the audio service
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind is retried on the
            // next onStart and onStop only unbinds a binding that was accepted.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for our intents
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
        // Update player controls
        updatePlayerControls();
    }

    /**
     * An expandable list is saved unless the manager reports it is already saving or expanding.
     * Both service bindings are released, including a pending audio binding, all three receivers
     * are unregistered, the cached title view and seek bar are dropped, which also stops
     * progressUpdater, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio100563_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Only expandable lists act on restart: the ad refreshes, a manager status of EXPANDED starts
     * a new expansion, SAVED triggers a load with one day as the maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio100563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Only reload if previous file was >24hrs ago
                loadPlaylistIfStale(EXPLICIT_AUTOPLAY_MAX_AGE);
            }
        }
    }

    /**
     * An empty playlist builder with the same id, source, modes and owner is handed to the manager
     * through the static setter, and the intent names the four resource arrays to expand from, the
     * file name, and that the result should be saved afterwards. The spinner starts now and stops
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio100563.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio100563_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio100563/playlist_86";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio100563_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100563_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100563_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100563_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100563_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100563_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible because
     * findFirstCompletelyVisibleItemPosition returned NO_POSITION. Example: row 4 half visible and
     * row 5 fully visible stores 5.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastCompletePos = (visiblePos != RecyclerView.NO_POSITION ? visiblePos : 0);
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", lastCompletePos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int lastCompletePos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastCompletePos);
            }
        }
    }

    /**
     * The adapter is created once, with this activity as its click, context-menu and color
     * listener; later calls only swap in the new list. After restoring the scroll position, a
     * one-shot autoplay runs under the same service-state rules as in onServiceConnected, but only
     * once the service is bound.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio100563);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if(playlist != null) {
            if(audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay runs only if the service is preparing or stopped, or if it is paused
                    // on a different list. A service paused on this same list is left alone, so
                    // its paused track is not replaced. The request is consumed either way, so it
                    // never fires twice.
                    boolean autoPlay = audioService.isPreparing() || audioService.isStopped() || (!sameList && audioService.isPaused());
                    if(autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The plain pending request starts row 0 only when the service is preparing or
                    // paused on a different list; like the indexed request it is consumed either
                    // way.
                    boolean autoPlay = audioService.isPreparing() || (!sameList && audioService.isPaused());
                    if(autoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the current one, gets the
     * stored shuffle and repeat modes, is synchronised with the service and shown. A load that
     * found nothing starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();

            if("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list. Example: a bound service with no list at all counts as the same playlist
                // and receives the new one below.
                samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio100563_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the file at once; an expanded list is not,
                    // since its EXPAND intent already asked the manager to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTicker != null) {
                                    blinkTicker.stop();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio100563_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode	= repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivers no playlist.
                stopRefreshAnimation();
            }
            else if("com.dradatec.karamna.Audio100563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch(managerStatus) {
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
     * A successful set produces no UI; an error broadcast shows its message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            // broadcast.RINGTONE_SET
            if("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio100563.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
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
     * Reconciles the cache service's per-item states with the files on disk and with what the
     * audio service is playing, on a background thread. The activity field must be set before
     * execute. The Boolean result says whether any state changed, and onPostExecute then redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio100563 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if((playlist != null) && (activity.audioCacheService != null)) {
                // The cache and auto-download preferences are read once, so a change made during
                // the loop applies only to the next run.
                final boolean keepCache = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If this playlist IS the active playlist
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get active audio item
                    AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop over each item
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so a cancel from onStop stops it
                    // between rows.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        // Get the next audio item in the playlist
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(activeItem);

                            // If the item is cached
                            if (activity.audioCacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                // Pinned items whose file is gone are no longer downloaded
                                if(cacheItem.pinned) {
                                    // This also applies when caching is disabled, even if the file
                                    // still exists.
                                    if(!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // If there is an active download pending
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    // Item is queued, start the download
                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                }
                                // If there is an active stream pending
                                else if (((itemState == CacheItem.CacheState.PLAYING)
                                        || (itemState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the item matches the local service item, reflect the actual service state
                            if (samePlaylist && sameItem) {
                                AudioCacheService service;
                                CacheItem.CacheState serviceState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        serviceState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        serviceState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    serviceState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(itemUrl, serviceState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Loop over each item
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        // Get the next audio item in the playlist
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String itemUrl = audioItem.uri;

                            // If the item is cached
                            if (activity.audioCacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a run that was not cancelled, reported a change and still has
         * a recycler view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
