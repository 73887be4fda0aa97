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

public class Audio73641 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean firstLaunch = true;
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes; it is separate
     * from the activity's own getPreferences file used for the list position.
     */
    private static final String preferenceNamespace = "com.dradatec.karamna.AudioActivity";
    private static final String activityMemoryName = "Audio";
    /**
     * Assigned as the id of both the resource-built playlist and the skeleton sent for expansion,
     * so both builds carry the same id.
     */
    private static final String playlistPrefName = "Audio73641/playlist_82";
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: the finished info
     * dialog and the spinner shown while the info is fetched.
     */
    private static final int trackInfoDlg = 2;
    private static final int gettingTrackInfoDlg = 3;
    /**
     * Also used as the runtime permission request code, so onRequestPermissionsResult can tell
     * which kind of sound the granted permission was for.
     */
    private static final int REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_SET_ALARM_SOUND = 3;
    /**
     * Keys in the activity's private preferences written by saveListPosition; restoreListPosition
     * reads back only the list index.
     */
    private static final String msgListPosition = "listIndex";
    private static final String msgFromIntent = "fromNotification";
    private static final String msgCurTrack = "currentTrack";
    private static final String msgPlayerState = "playerState";
    /**
     * Keys in the audio preferences; their values are enum constant names, parsed back with
     * valueOf.
     */
    private static final String shuffleModeName = "PLAYLIST_MODE";
    private static final String repeatModeName = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Intent extra carrying the index of a track to play when the activity is first created.
     */
    private static final String autoPlayTag = "AutoPlayTrack";
    /**
     * Sentinels stored in pendingRequestCode and pendingTrackIndex while no permission request is
     * in progress.
     */
    private static final int noRequest = -1;
    private static final int noTrack = -1;

    // context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these group ids for its action and carries the track
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position from the item id.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ad policy shared by all instances; isAdAllowed asks it with the "none" key.
     */
    private static AndromoActivity.AdPolicy playbackGate = new AndromoActivity.AdPolicy();
    /**
     * Index handed to ResourceHelper.getTitle when share text falls back to a generic title; it
     * starts at -1.
     */
    int selectedIndex = -1;
    /**
     * The sound request and track index waiting on a permission decision; they must survive the
     * asynchronous round trip through onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRequestCode = noRequest;
    private int pendingTrackIndex = noTrack;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Text last put in the title label, kept even when the label view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a title is
     * showing.
     */
    private String statusText;
    /**
     * True from the bindService result in onStart until onStop unbinds; cacheService is only
     * non-null after the connection callback has run.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio73641.CacheSyncTask cacheTask;
    /**
     * Tint for the play, pause, previous and next icons and the labels, and for the shuffle or
     * repeat icon while its mode is active; applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; derived from primaryColor and
     * the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindPending is set before bindService
     * returns, so onStart does not bind twice and onStop unbinds even if the callback never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches checked both when the context menu is built and when its entries are
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;  // to display the share action button in the action bar
    /**
     * Flipped by the blinker on every tick; the time label takes the value it had before the flip,
     * so it alternates between visible and invisible.
     */
    private boolean headerVisible = false;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * being built from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and service are both ready; onCreate sets it
     * false, and it is cleared wherever it is consumed.
     */
    private boolean autoPlay;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh action item; null until the options menu is created or when no refresh action is
     * shown, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Local broadcast receivers registered in onStart and unregistered in onStop; each is nulled
     * on unregister so the next onStart registers it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /* Audio cache */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's reference; after this the activity calls the
            // cache service directly instead of sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the cache service's current file first, then passes this activity's own cache
            // file name to mergeAndDeleteFile; the calls are made in this order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio73641_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the adapter reference used as the cache listener, since it belongs to the lost
            // connection.
            cacheListener = null;
        }
    };

    /**
     * Paused-state indicator: each tick toggles the current-time label; showStatusText stops it
     * and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(headerVisible ? View.VISIBLE : View.INVISIBLE);
                headerVisible = !headerVisible;
            }
        }
    });
    /**
     * The playlist shown in the list; it can be replaced by the service's own instance or by a
     * freshly loaded or expanded one, and the adapter is re-pointed each time.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistAdapter cacheListener;

    // AudioService
    private AudioService audioService;
    /**
     * Track info dialog state. These fields are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be rebuilt after recreation with the same text and scroll
     * offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null only while the spinner dialog is up, and onCreate
     * uses its restored presence to reload the playlist at once.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; differsFromLastBad uses it
     * to skip fetching that stream again. Saved across recreation.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so it posts to the thread that built the activity; fetch
     * callbacks use it to run UI changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Keeping track of screen rotations
     */
    private int lastRotationIndex = -1;
    /**
     * Index of the track to play automatically when we create the activity
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference; everything below assumes the
            // service instance is reachable through it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refresh the controls first so they reflect the service's state before the playlists
            // are reconciled below.
            refreshPlaybackUi();
            // A paused service on this playlist restarts the blinking that onStop stopped.
            if((audioService != null) && (isServiceOnThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // make sure the playlist and the service's playlist are in sync
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Same playlist: adopt the service's instance so the activity, the adapter and
                    // the service all share one object and one current index.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off to the service resets the start position and disables the
                        // service's own auto-play, so the service acts only on explicit play
                        // intents.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no usable playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent is played only if the service is stopped,
                // or paused on a different playlist. Example: launched with index 3 while the
                // service is paused on this same playlist, nothing restarts and the request is
                // dropped.
                if(autoPlayTrack >= 0) {
                    if((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(servicePlaylist)))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if(autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            // Redraw the shuffle and repeat icons, which may now take their mode from the service.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Updates the progress bar during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ringtone files need external storage; setSoundFromTrack checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases the analytics name and appends a suffix, so "Audio" yields "audio_event".
     */
    private static String getEventName() {
        return activityMemoryName.toLowerCase() + "_event";
    }

    @Override
    protected final String getAnalyticsCategory() {
        return activityMemoryName;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73641_activity_title);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * A colorHint of -1 leaves the control bar background alone; otherwise it is stored and
     * applied to the music_controls layout. newColor goes on to applyThemeColors, where -1 means
     * take the color from the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int colorHint, int newColor) {
        if(colorHint != -1) {
            controlsBackgroundColor = colorHint;
            // set the color of the controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(newColor);
    }

    private void applyThemeColors(int newColor) {
        // if no color is set, use the color of the toolbar theme
        if(newColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = newColor;
        }
        // secondaryColor defaults to primaryColor and is refined from the toolbar theme when that
        // attribute exists.
        secondaryColor = primaryColor;
        int secondaryThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(secondaryThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, secondaryThemeId), primaryColor);
        }
        // play button
        ImageView image = (ImageView) findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // pause button
        image = (ImageView) findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label;
        // track title
        label = (TextView) findViewById(R.id.track_title);
        if(label != null) {
            label.setTextColor(primaryColor);
        }
        // current position
        label = (TextView) findViewById(R.id.time_current);
        if(label != null) {
            label.setTextColor(primaryColor);
        }
        // prev button
        image = (ImageView) findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // next button
        image = (ImageView) findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle button
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // repeat button
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // total time
        label = (TextView) findViewById(R.id.time_total);
        if(label != null) {
            label.setTextColor(primaryColor);
        }
    }

    @Override
    protected final boolean isAdAllowed() {
        // Ads are gated by the shared AdPolicy, queried with the "none" key.
        return playbackGate.isAllowed(this, "none");
    }

    @Override
    public final void loadContentAd() {
        // Besides the base class's ad loading, fills the in-content banner slot of this layout.
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll position and then, if the
     * service is already bound, carries out any pending auto-play. When the service is not yet
     * bound, the connection callback does the auto-play instead, so each request is served by
     * whichever of the two runs with both pieces ready.
     */
    private void setupPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into the same adapter.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs only when the service is stopped or paused on another playlist, so a
        // track already playing from this list is not restarted.
        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No intent index and no autoPlay request: nothing more to do.
                if(!autoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the base onCreate having set the content view through
        // initContentView.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73641_activity_title);
        // Inflates the control bar into the stub; NO_ID keeps the inflated root's own id instead
        // of replacing it with an inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // prepare button click listeners
        // play
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        // pause
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // prev
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // next
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // shuffle
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // repeat
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // The layout must provide R.id.recycler; this and several later methods use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isGettingTrackInfo;
        // Restores the track info dialog and the refresh-action state saved in
        // onSaveInstanceState; a restored pendingItem means a fetch was in flight.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put the restored title back right away so the bar does not flash empty before the
            // service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isGettingTrackInfo = false;
        }
        Intent startingIntent = getIntent();
        // Read only on first creation, so a rotation does not replay the launch track.
        if(savedInstanceState == null && startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra(autoPlayTag, -1);
            startingIntent.getBooleanExtra(msgFromIntent, false);
        }
        autoPlay = false;
        // When the manager is not already loading this playlist, decide how to get it: expandable
        // playlists go through the manager service, others are built here synchronously.
        if(!Audio73641_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio73641_track_types,
                                                       R.array.Audio73641_track_files);
            if(playlistExpandable) {
                // mark the refresh menu item as needing to be shown
                needRefreshAction = true;
                long maxAge;
                if((showingTrackInfo) || (isGettingTrackInfo)) {
                    // if we're showing track info or getting track info, just reload the playlist immediately
                    maxAge = 0;
                } else {
                    // pick up a new playlist if the saved copy is more than a day old
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast to the receiver registered in onStart.
                loadPlaylist(maxAge);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = playlistPrefName;
                // Builds the playlist from four parallel resource arrays (files, titles,
                // descriptions, types) with the effective shuffle and repeat modes.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                                                             R.array.Audio73641_track_files,
                                                                             R.array.Audio73641_track_titles,
                                                                             R.array.Audio73641_track_descriptions,
                                                                             R.array.Audio73641_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // hook up the playlist and the recycler view
                setupPlaylistAdapter();
            }
        } else {
            // The manager is already loading, which happens when the activity is recreated
            // mid-load; no second request is sent. The expandable flag is computed only on first
            // creation, otherwise it comes from the saved state.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio73641_track_types,
                                                           R.array.Audio73641_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, show the spinner; it may be deferred until the menu
            // exists.
            if(Audio73641_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // show ad in tablet mode
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
        // The current rotation is stored in lastRotationIndex.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotationIndex = display.getRotation();
        }
        // Tint the controls from the toolbar theme until applyThemeColor supplies an explicit
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is in flight, so on restore a null item means none was.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is shown;
        // otherwise the last stored value is saved.
        if((showingTrackInfo) && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's stored status decides what to do on return:
        // EXPANDED re-runs the expansion, SAVED reloads from the saved file if it is less than a
        // day old.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73641_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                // this triggers the PLAYLIST_LOADED message
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting it only if younger than
     * maxAgeInMilliseconds (0 forces a reload). The answer arrives as a broadcast: PLAYLIST_LOADED
     * installs it, PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73641.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio73641_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73641_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Starts a background expansion of the resource playlist. The skeleton with this playlist's id
     * and modes is handed over through the manager's static slot, because the intent carries only
     * resource ids and the file name. The manager saves the result and broadcasts
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73641.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio73641_PlaylistManager.class);
        // create a playlist object to be expanded
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = playlistPrefName;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // assign a reference to the playlist so the service can access it
        Audio73641_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73641_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73641_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73641_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73641_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73641_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position; -1 means an entry not built by
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case MENU_TRACK_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(gettingTrackInfoDlg);
                    }
                }
                break;
            // Setting a sound needs two grants: write-settings first (through the system screen if
            // missing, resumed in onActivityResult), then storage permission, which finally calls
            // setSoundFromTrack.
            case MENU_RINGTONE: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_WRITE_STORAGE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_WRITE_STORAGE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            // Shares a text built from the item's title, details and possibly its URI; an empty
            // description falls back to a generic listening-to text.
            case MENU_SHARE: {
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String trackText = buildTrackDescription(audioItem);
                            if(trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
                break;
            }
            // Downloads the track and plays it when done. The cache service fires a PendingIntent
            // to AudioService with the track index, playlist id, manager prefix, optional title
            // and a nested PendingIntent that reloads the playlist file. Each PendingIntent takes
            // a fresh request code so the system does not merge them with earlier ones.
            case MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playAfterDownloadingIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                                                       null,
                                                                       this,
                                                                       AudioService.class);
                        playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73641_PlaylistManager.getPrefix());
                        if((title != null) && (!title.isEmpty())) {
                            playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio73641_PlaylistManager.createLoadIntent(this, "Audio73641_playlist.json");
                        playAfterDownloadingIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent callbackIntent = PendingIntent.getService(this,
                                                                                requestCode,
                                                                                playAfterDownloadingIntent,
                                                                                0);
                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes out as a DOWNLOAD intent that starts the cache
                        // service.
                        if(callbackIntent != null) {
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, callbackIntent);
                            } else {
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", callbackIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio73641_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73641");
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no auto-play; live streams and items that are not downloadable
            // are skipped.
            case MENU_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if(cacheService == null) {
                            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_STREAM:
                // Play and stream entries take the same path; the effective player type is decided
                // elsewhere.
                playTrack(position);
                getEventName();
                getString(R.string.Audio73641_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73641");
                break;
            case MENU_PAUSE: {
                // Acts only when the service is on this playlist and this row is its current
                // track, so pausing another row cannot pause unrelated playback.
                if((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_STOP: {
                if((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_RESET: {
                // Resetting the playing track rewinds the service and zeroes the cached progress;
                // for any other track only the cached progress is zeroed, which needs the cache
                // service. The list is redrawn only if something changed.
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, directly through the bound cache service or by starting it
            // with a DELETE intent.
            case MENU_DELETE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(cacheService == null) {
                            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is forced onto the action bar with its icon; otherwise it is
        // removed from the menu.
        if(shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item for the spinner, and starts a spinner that was requested before
        // the menu existed.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // save the current list position
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73641_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73641");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a loaded playlist; without one the item falls
                // through to the base class.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text plus the URI when the item
                // shows it; without a service track it uses the playlist's current item, and with
                // neither it uses a generic listening-to text.
                String trackText = "";
                if((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if((playingItem != null) && (playingItem.isUrlVisible())) {
                        // add the url
                        if(trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + playingItem.uri;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackText = buildTrackDescription(playlist.getCurrentItem());
                }
                if(trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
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
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current mode in each submenu each time the menu
        // opens; repeat falls back to the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                MenuItem modeItem;
                int modeId;
                if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                modeItem = submenu.findItem(modeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                MenuItem modeItem;
                int modeId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = submenu.findItem(modeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the current list position to shared preferences
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case trackInfoDlg: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case gettingTrackInfoDlg: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and drops the dialog, so a late result
                // does nothing visible.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(gettingTrackInfoDlg);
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
        switch(id) {
            case trackInfoDlg: {
                // Fills the track info dialog; each optional section (artist, album, year,
                // trackShoutcast stats, description) is shown with its heading and divider only
                // when its text is non-empty, otherwise all three views are hidden.
                if((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        String titleString;
                        // An empty or null title falls back to a fixed string.
                        if((trackTitle != null) && (trackTitle.length() > 0)) {
                            titleString = trackTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        tv.setText(titleString);
                    }
                    // if there is an artist, show it
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if((trackArtist != null) && (trackArtist.length() > 0)) {
                        if(labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the artist controls
                        if(labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // if there is an album name, show it
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if(labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the album controls
                        if(labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // if there is a year, show it
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if((trackYear != null) && (trackYear.length() > 0)) {
                        if(labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the year controls
                        if(labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // if there are shoutcast stats, show them
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if(labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the shoutcast controls
                        if(labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // if there is a description, show it
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if((trackDescription != null) && (trackDescription.length() > 0)) {
                        if(labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // hide the description controls
                        if(labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case gettingTrackInfoDlg:
                // Chooses the fetch by item kind: live streams use HtmlFetchTask, assets use
                // AssetInfoTask on a file descriptor, and everything else uses RemoteInfoTask on
                // the URI. Each path clears the spinner and shows the info dialog from a handler
                // post.
                final AudioItem requestedItem = pendingItem;
                if(requestedItem != null) {
                    if(requestedItem.type.isLiveStream()) {
                        // A stream whose last fetch returned null, or one with a null URI, is not
                        // fetched again; basic info is shown with empty metadata.
                        if(differsFromLastBad(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata) {
                                    // Null metadata marks this stream as bad so the next request
                                    // skips the fetch.
                                    if(metadata == null) {
                                        lastBadHtml = requestedItem.uri;
                                    }
                                    showTrackInfo(requestedItem, metadata);
                                }
                            };
                            HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { requestedItem.uri });
                            return;
                        }
                        // the stream's stats page is known to be unparseable
                        showTrackInfo(requestedItem, TrackMetadata2.empty());
                        return;
                    }
                    pendingItem = requestedItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                      final String year) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(gettingTrackInfoDlg);
                                        // Falls back to the playlist title when the file has no
                                        // title tag; trackShoutcast is cleared so that section
                                        // stays hidden for regular tracks.
                                        trackTitle = ((title != null) && (title.length() > 0)) ? title : requestedItem.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(trackInfoDlg);
                                    }
                                });
                            }
                        }
                    };
                    if(requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        // get the info for a track in the assets folder
                        try {
                            // Asset paths are relative to the playlist folder when it has one;
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetPath = requestedItem.uri;
                            String playlistPath = (playlist != null) ? playlist.folder : null;
                            if((playlistPath != null) && (!"".equals(playlistPath))) {
                                assetPath = playlistPath + "/" + assetPath;
                            }
                            // openFd fails for compressed assets and missing files; the catch
                            // below then shows the item's basic info instead.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                // show the basic info of the track instead
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(gettingTrackInfoDlg);
                                        fillTrackInfo(requestedItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(trackInfoDlg);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { requestedItem.uri });
                    return;
                }
                // we didn't get an AudioItem
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(gettingTrackInfoDlg);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with auto-create starts the cache service if needed; the connection callback
        // fills cacheService later.
        if(!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // start the service
        if((!serviceBound) && (!bindPending)) {
            // prevents repeated bind calls while a bind is already pending
            bindPending = true;
            Intent startIntent = new Intent("com.dradatec.karamna.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup global registry for local broadcast messages
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // register a local broadcast receiver for updates to when the ringtone was set
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Puts the controls in an idle or current state right away; it runs again when the service
        // connects.
        refreshPlaybackUi();
    }

    /**
     * Synchronises the seek bar, time labels, title and buttons with the service. With the service
     * on this playlist the bar is enabled, scaled to the track duration and wired for user seeks;
     * otherwise every control is reset to an idle no-track state. Nothing happens if the layout
     * has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && (isServiceOnThisPlaylist())) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title label is cached
                    // yet, no title was recorded, or the title is the no-track text; playTrack
                    // clears the cached label to force this.
                    if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String displayTime;
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        displayTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setCurrentTimeText(displayTime);
                    int duration = audioService.getDuration();
                    // The service reports -1 for an unknown duration; 0:00 is shown then.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        // Starts the once-per-second updater, which stops itself when playback
                        // ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if((fromUser) && (audioService != null)) {
                            // only seek if the service is playing this playlist; otherwise just update the display
                            if(isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // update the time display
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusText();
            // Redraw the list so no row keeps a playing or paused look.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showStatusText() {
        // Ends the paused blinking and leaves the time label visible.
        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the label is missing, so it can be saved and restored.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        if(refreshMenuItem != null) {
            // Expanding the action view shows the spinner; without the item, the request is kept
            // in startProgressWhenReady for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu isn't ready yet; start when it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a menu built later will not start a stale spinner.
        startProgressWhenReady = false;
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(preferenceNamespace, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
        // stored text is not a RepeatMode constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(repeatModeName, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a constant
        // makes valueOf throw.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(shuffleModeName, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Because the saved lookup supplies a default, the fallbacks below (playlist, then service,
     * then SEQUENTIAL) apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same order as the shuffle mode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // With nothing saved the list starts at the top.
            int listPosition = prefs.getInt(msgListPosition, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first fully visible row is saved; -1, for an empty list or when no row is fully
            // visible, is stored as 0.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(topItem == -1) {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(msgListPosition, topItem);
                    if(playlist != null) {
                        // The playback state name and current index are written too, though only
                        // the list index is read back.
                        editor.putString(msgPlayerState, playlist.playbackState.name());
                        editor.putInt(msgCurTrack, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity can
                    // be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not different, so it is treated like the last bad stream and never
        // fetched. Example: lastBadHtml null and url "s1" gives true.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and a file present at the path
        // the service reports for it.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * The central gate for UI updates from the service: bound service, a local playlist and the
     * service playing the same playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share line: the title plus non-empty album, artist and year in parentheses, then
     * the URI if the item shows it, wrapped in the listening-to string. Example: title "Song",
     * empty album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title the URI
     * alone is used; with neither the result is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if(hasAlbum || hasArtist || hasYear) {
                    // append the non-empty details as a comma-separated list in parentheses
                    String details = title + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasArtist) {
                        details = details + artist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = item.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Real stream metadata puts the song title below the station title, separated by two line
     * breaks, and fills the shoutcast stats. TrackMetadata2.empty() is compared by identity and
     * treated like null. Artist, album and year are always cleared because stream stats carry none
     * of them.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metaData) {
        String shoutcastText;
        if((metaData != null) && (metaData != TrackMetadata2.empty())) {
            // Uses the platform line separator; two in a row give the blank line between station
            // and song title.
            String lineBreak = System.getProperty("line.separator");
            if(metaData.getSongTitle().length() > 0) {
                trackTitle = item.title + lineBreak + lineBreak + metaData.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // The stats text has one line each for online status, current and unique listeners,
            // peak, maximum and bitrate.
            shoutcastText = getString(metaData.online != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline) + lineBreak
                    + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + lineBreak
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + lineBreak
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + lineBreak
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state immediately and defers the dialog work to the handler, so callers on
     * any thread get the UI changes on the activity's thread. The log label is computed after
     * fillTrackInfo, so for a null result the URI already equals lastBadHtml and the invalid label
     * is logged.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metaData) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(gettingTrackInfoDlg);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(trackInfoDlg);
                    Analytics.logEvent("Audio", "Show Track Info",
                                             differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Hands the local playlist to the service while keeping the service's notion of the current
     * track. If the service holds a different playlist (neither equal nor isSamePlaylist), it returns
     * early and the service keeps its own list. When the service has no playlist at all, the local
     * one is handed over as is.
     */
    private void syncPlaylistWithService(Playlist localPlaylist) {
        if((audioService != null) && (localPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.clearCache();
                // The caller has already stored the new list in the playlist field, so this
                // compares the service's list with the new one; when they differ but are the same
                // playlist, the current index is carried over.
                if(!servicePlaylist.isEqualTo((Object) playlist)) {
                    if(!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the newly loaded playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when, in the new list, it points at the
                    // item the service is actually playing. Otherwise the playing item is looked up
                    // in the new list, first by item and then by URL, because reloading or
                    // expanding can reorder or rebuild the items.
                    if((currentTrack == -1) || (!AudioItem.isSameTrack(localPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            currentTrack = localPlaylist.indexOf(audioItem);
                            if(currentTrack == -1) {
                                currentTrack = localPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the new playlist's current index
                    // untouched.
                    if(localPlaylist.isValidIndex(currentTrack)) {
                        localPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state so the rows show playing or
                // paused correctly.
                localPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Plays a track by index: selects it in the local playlist, looks the item up through the
     * adapter, hands the playlist to the service and sends a PLAY intent with the index. Nothing
     * is sent without an adapter item or a bound service.
     */
    private void playTrack(int track) {
        if(playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(track);
        }
        if((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", track);
            startService(intent);
            // force the title to be reset to what the audio service reports
            trackTitleView = null;
            // The service was started but not bound; bind now, and the connection callback
            // refreshes the UI.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorHint;
        if(button != null) {
            // The icon is the same in both modes; only the tint shows the state, secondary for
            // sequential and primary for shuffle.
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorHint = secondaryColor;
                    break;
                case SHUFFLE:
                    colorHint = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorHint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        int colorHint;
        if(image != null) {
            // ONE_TRACK switches to the repeat-one icon; both repeating modes use the primary tint
            // and OFF uses the secondary tint.
            switch(mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorHint = secondaryColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorHint = primaryColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    colorHint = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(colorHint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible; pause shows only while playing and the
        // service is on this playlist.
        boolean visible = (playing) && (isServiceOnThisPlaylist());
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null) {
            // Shuffling reorders the local list at once when shuffle is turned on.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // the service has its own copy of the playlist, so update it too
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isIdentical = false;
                if(playlist != null) {
                    isIdentical = servicePlaylist.isEqualTo(playlist);
                }
                // The service's list is shuffled only when it is not equal to the local one, so a
                // list both share is not shuffled twice.
                if(!isIdentical) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // remember the new shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(shuffleModeName, mode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showToast(String msg) {
        if((msg != null) && (msg.length() > 0)) {
            // Created lazily once, then only its text is changed, so rapid messages replace each
            // other.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode first so playback follows it at once, then the local list and
        // the stored preference.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // remember the new repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(repeatModeName, mode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One click listener serves both buttons; it tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestWriteStoragePermission(int requestCode, int trackIndex) {
        // The pending request is recorded first because the grant result arrives later, in
        // onRequestPermissionsResult or the rationale dialog, and is read from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplainAgain = ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // After an earlier refusal the user is shown a rationale first; OK requests again and
            // cancel clears the pending request.
            if(shouldExplainAgain) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // request permission again.
                                ActivityCompat.requestPermissions(
                                        Audio73641.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = noRequest;
                                pendingTrackIndex = noTrack;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = noRequest;
                        pendingTrackIndex = noTrack;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
            }
        } else {
            // we already have permission
            switch(pendingRequestCode) {
                case REQUEST_WRITE_STORAGE_SET_RINGTONE:
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND:
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = noRequest;
            pendingTrackIndex = noTrack;
        }
    }

    private boolean canWriteSettings() {
        boolean can;
        // Before API 23 writing system settings needs no runtime grant.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package; the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        // let the user grant the permission in the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = noRequest;
                        pendingTrackIndex = noTrack;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = noRequest;
                pendingTrackIndex = noTrack;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // without a TelephonyManager, assume this is a phone anyway
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService after the checks in this order: external storage
     * mounted, playlist present, valid index, not a live stream, and telephony for ringtones. Each
     * failure shows a toast naming the sound type. The service reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    soundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    soundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(soundIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                       Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int stringId;
        // Only the three RingtoneManager types are valid; any other value throws.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return this.getString(stringId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            // if the permission has been granted, proceed, otherwise ignore it
            if(canWriteSettings()) {
                if((pendingRequestCode != noRequest) && (pendingTrackIndex != noTrack)) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = noRequest;
                pendingTrackIndex = noTrack;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Permission callback */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch(requestCode) {
            case REQUEST_WRITE_STORAGE_SET_RINGTONE:
                // An empty result array means the request was interrupted; it counts as a refusal.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including a refusal.
        pendingRequestCode = noRequest;
        pendingTrackIndex = noTrack;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        showStatusText();
        // An expandable playlist is saved unless the manager is already saving it.
        if((playlistExpandable) && (!Audio73641_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind also when only a bind is pending, because bindService was called in that case
        // too.
        if((serviceBound) || (bindPending)) {
            // Unbind from the service
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the refresh spinner is
        // stopped along with its pending flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73641.PlaylistManager.action.SAVE", null, this,
         Audio73641_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73641_playlist.json");
        // assign a reference to the playlist so the service can access it
        Audio73641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Cancel a fetch still running so its callback does not show a dialog for a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        // Invalid indices get no menu; otherwise each entry uses its action group and the track
        // index as item id, which onContextItemSelected reads back.
        if((playlist != null) && (playlist.isValidIndex(itemId))) {
            AudioItem audioItem = playlist.getItem(itemId);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // don't offer a ringtone if the device doesn't have telephony
            if((ringtoneEnabled) && (hasTelephony())) {
                menu.add(MENU_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio73641_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73641");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            // Play sends the local playlist and its current index to the service, using index 0
            // when there is no playlist.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio73641.this,
                                               audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio73641_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73641");
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               Audio73641.this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio73641.this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local selection moves and the list is redrawn.
                if(isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               Audio73641.this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               Audio73641.this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast for the
                // new mode.
                if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch(repeatMode) {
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
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            // Success needs no UI here; errors are shown as a toast with the service's message.
            if(!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73641.this, message.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            if("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service with no playlist counts as the same.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // get the loaded playlist, then set its modes to those of the local playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio73641_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles with the service first, then shows the list, redraws mode icons
                    // and saves the playlist back through the manager.
                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list restarts the blinking.
                    if((audioService != null) && (isServiceOnThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist has never been saved or the file is corrupt
                expandPlaylist();
                return;
            }
            if("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load case, without saving, because expansion already saved; it
                // ends by stopping the spinner.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio73641_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // hook up the playlist and the recycler view
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if((!"com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.ERROR".equals(action))) {
                String statusName = message.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // Only an expansion error needs handling: it stops the spinner. valueOf throws
                    // if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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
     * Listens for broadcast messages from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
            // make sure we're managing the playlist of the currently playing track
            String action = message.getAction();
            // Broadcasts about another playlist are ignored, so this screen shows only its own
            // playback.
            if(!isServiceOnThisPlaylist()) {
                return;
            }
            if("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = message.getStringExtra("com.dradatec.karamna.extra.STATE");
                message.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and zero progress; Stopped resets progress
                    // and blanks the title unless it already reads no track; Playing refreshes
                    // everything; Paused switches to play and starts blinking.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seekbar
                if(seekBar != null) {
                    int position = message.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = message.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; text arriving while stopped is blanked
                // unless no track is already shown.
                if((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes are not handled here; errors replace the title with the error message.
            if((!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.dradatec.karamna.broadcast.ERROR".equals(action))) {
                String errorText = message.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the activity's fields
         * through it without a null check.
         */
        Audio73641 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean metadataUpdated = false;
            // With a bound audio service, each cached track's flags are reconciled with the files
            // on disk, queued tracks are auto-downloaded, stale playing states are set to STOPPED
            // and the current track gets its live state. Without one, only the download flags are
            // reconciled.
            if((currentPlaylist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean playingFromThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingFromThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each track so cancel in onStop ends it early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingItem);
                            if(owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // Example: downloaded is true but caching is off or the file is
                                // gone, so the flag becomes false. A DOWNLOADED state without the
                                // flag gets the flag if the file exists, otherwise its state
                                // becomes NONE.
                                if(cacheItem.downloaded) {
                                    // the cached file may have been removed in the meantime
                                    if(!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        metadataUpdated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    metadataUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are downloaded only when auto-download is on and
                                // the track is a downloadable non-stream item.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingFromThisPlaylist || !isCurrentTrack)) {
                                    // it is no longer the current track
                                    owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    metadataUpdated = true;
                                }
                            }
                            if(playingFromThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                // The current track becomes STREAMING or PLAYING while playing,
                                // PAUSED while paused; in any other service state its cache state
                                // is left alone.
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setState(url, newState);
                                metadataUpdated = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                metadataUpdated = true;
                            }
                        }
                    }
                }
            } else if(owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return metadataUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean metadataUpdated) {
            // The list is redrawn only when some state changed and the task was not cancelled.
            if(!isCancelled() && metadataUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
