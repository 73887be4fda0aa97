/*
 * Drives one audio playlist screen. It lists the tracks in a RecyclerView, mirrors the playback
 * service's state in a bottom control bar, and forwards play, pause, seek, next, previous, shuffle
 * and repeat requests to that service. An expandable playlist is loaded, expanded and saved by a
 * separate playlist manager service, whose results come back as local broadcasts and are collected
 * from its static loaded-playlist slot; any other playlist is built straight from string-array
 * resources. The playback and cache services are bound in onStart and released in onStop, together
 * with three local broadcast receivers. Each track row also offers context actions: set it as a
 * ringtone, notification or alarm sound after the needed permissions, share it, show an info
 * dialog filled by background tasks, or send download, delete and progress-reset commands to the
 * cache service.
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
 * Besides being the activity, it handles clicks from the control bar buttons, and it is the row
 * click and row context-menu listener that refreshPlaylistView passes to the PlaylistAdapter it
 * creates.
 */
public class Audio72240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Background colour for the music_controls bar; applyThemeColor stores it only when it
     * receives a colour other than -1.
     */
    private int controlsColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only for the writable mounted state: MEDIA_MOUNTED_READ_ONLY and every other state
     * string give false, and setAsSound then reports that the sound cannot be set.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu calls toggleRefreshProgress again when it is set. It is saved and
     * restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored from the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * selects loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start track 0 once the service and the playlist are both available;
     * onServiceConnected and refreshPlaylistView act on it and reset it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * serviceBound follows the playback connection callbacks, while bindRequested marks a
     * bindService call still waiting for one. Together they keep onStart and playTrack from
     * binding twice and tell onStop it has to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService for the cache service, so a bind that failed is not
     * unbound in onStop.
     */
    private boolean cacheBound;

    /**
     * Switches for the context-menu actions: each decides whether onCreateTrackContextMenu adds
     * its entry, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInToolbar = false;

    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a new title may replace it, and it survives recreation through the instance
     * state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility that the next blinker tick applies to the current-time label; it is flipped after
     * every tick.
     */
    private boolean blinkVisible = false;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader pendingRequest;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private MenuItem refreshMenuItem;
    private CacheSyncTask syncTask;

    /**
     * Track info dialog state. showTrackInfo and the tag-loading callback fill the strings,
     * onPrepareDialog copies them into the dialog, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so the progress dialog can
     * start the fetch again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch came back null or empty; hasNewBadHtml uses
     * it to skip fetching that uri again. It is volatile, so a write made on another thread is
     * visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Passed to ResourceHelper.getTitle to build the fallback share text when there is no track
     * text.
     */
    int sourceId = -1;
    /**
     * Sound request waiting for a permission or for the write-settings screen: the request type (1
     * to 3) and the row position. Both are -1 when nothing is pending, and every path that clears
     * one clears the other.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * These codes serve three roles: context-menu group ids, permission request codes given to
     * requestPermissions, and the type kept in pendingType. Group 4 (share) and groups 11 to 19
     * are handled in onContextItemSelected as literal numbers.
     */
    private static final int RINGTONE_AUDIO_REQUEST = 1;
    private static final int NOTIFICATION_AUDIO_REQUEST = 2;
    private static final int ALARM_AUDIO_REQUEST = 3;
    private static final int SHOW_TRACK_INFO_REQUEST = 6;

    /**
     * Ids of the managed dialogs built in onCreateDialog. They form an id space separate from the
     * request codes, so sharing the value 2 with NOTIFICATION_AUDIO_REQUEST causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * File name that the playlist manager loads, saves and expands into; PLAYLIST_ID is the id set
     * on both playlists built in this class.
     */
    private static final String PLAYLIST_FILE = "Audio72240_playlist.json";
    private static final String PLAYLIST_ID = "Audio72240/playlist_23";

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private static boolean initialized = true;
    /**
     * Ad policy that isAdAllowed consults with the key "none".
     */
    private static AndromoActivity.AdPolicy appGate = new AndromoActivity.AdPolicy();
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs and fields on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and used once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Replaced by applyThemeColors, which onCreate calls; these two colours tint the control
     * buttons and the shuffle and repeat indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Service connection for the playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder and refreshes the controls, then reconciles the
        // playlists. If the service already holds this same playlist, its list object becomes the
        // local list and the adapter's rows; a service with no tracks is given the local list
        // instead. A pending auto-play request is then carried out if it is allowed and cleared
        // either way, and the indicators are redrawn.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() may return null, which
            // is why audioService is checked before the playlist work.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // Restarts the blinking current-time label when reconnecting to a paused track of this
            // playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // AutoPlayTrack plays only on a stopped service or one paused on another list.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
                // A null or empty service list falls to the else branch and receives the local
                // list.
                if (serviceList != null && serviceList.size() != 0) {
                    // Is the service playing the same playlist as the one we're trying to play now?
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Switching to the service's list object makes the activity, the adapter
                        // and the service share one list, including its current index.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Connected to a service with no playlist. Confer the playlist on it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is paused on this same list, nothing plays. autoPlayTrack
                // is reset to -1 in both cases, so a later reconnection does not play it again.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the explicit track request, this pending start of track 0 is not
                    // checked against autoPlayAllowed.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The stored preferences are consulted first, so the indicators agree with what the
            // options menu shows.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until a reconnection
            // replaces it or onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder in the same way as the playback service.
            // It is then given the data file name to use, and the activity-specific file name is
            // passed to mergeAndDeleteFile.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio72240_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping pendingRequest with the cache service keeps the activity from using it
            // after the service has gone.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the current-time view has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility((View.INVISIBLE));
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current-time label once a second while the track plays. It
     * posts itself again only while the service reports playing, so the chain ends on pause or
     * stop. It also ends once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // If playing the track, reschedule progress updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts the refresh progress by expanding the refresh item's action view. If
     * onCreateOptionsMenu has not yet found the item, it sets progressWhenReady instead, and menu
     * creation calls this method again.
     */
    private void toggleRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request
     * unconditionally, so a later menu creation does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop sets it to null. When the service holds this playlist, the bar shows its track, times
     * and play state and accepts seeks. Otherwise everything resets to 0:00, the no_track title
     * and the play button, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no current track the bar stays enabled at 0, and the title and times are
                // left as they were.
                if (audioService.hasTrack()) {
                    // The seek bar's range is the duration in the service's own units, so a
                    // progress value from the user goes straight to seekTo and to TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no status exists,
                    // or the status is the no_track text. playTrack sets titleView to null to
                    // force the rewrite; otherwise an error message set by the broadcast receiver
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    // Start progress updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Only moves made by the
                // user are acted on. The service is asked to seek only while it still holds this
                // list, but the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService cannot be null here, because this branch requires
                // isPlayingThisPlaylist to be true.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isAdAllowed() {
        return appGate.isAllowed(this, "none");
    }

    /**
     * A colorPrimary of -1 leaves the controls background unchanged. toolbarColor goes to
     * applyThemeColors, where -1 selects the toolbar theme's text colour.
     */
    @Override
    protected final void applyThemeColor(int colorPrimary, int toolbarColor) {
        if (colorPrimary != -1) {
            controlsColor = colorPrimary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Every entry uses its action as the group id and the row position as the item id, and
     * onContextItemSelected decodes both. The info entry needs a non-null item, and an invalid
     * position adds no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(SHOW_TRACK_INFO_REQUEST, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If telephony not available, cannot set ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(RINGTONE_AUDIO_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(NOTIFICATION_AUDIO_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(ALARM_AUDIO_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row plays
     * at once and a Play event is logged.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio72240_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio72240");
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio72240_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    public final void loadContentAd() {
        // The base class loads first, then the banner is placed into contentAdLayout.
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

  // *********************************************************************************************************
  // Ringtone setting.
  // *********************************************************************************************************
    private void requestWritePermission(int type, int pendingIndex) {
        // Starts a ringtone, notification or alarm request that needs storage write access. The
        // request is stored first because the answer may only arrive later, in
        // onRequestPermissionsResult. If the permission is missing, it either shows an explanation
        // dialog whose OK asks for it or asks directly. If the permission is already granted, it
        // sets the sound at once and clears the pending request.
        pendingType = type;
        pendingTrackIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button drop the pending request, so a stale
                        // position is not applied later; only OK goes on to the system permission
                        // request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type was meant.
                                ActivityCompat.requestPermissions(Audio72240.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // There is no explanation to be given, just request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: request codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types. An unknown type sets nothing but still clears the
            // pending request.
            switch (type) {
                case RINGTONE_AUDIO_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_AUDIO_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_AUDIO_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user to allow changes to system settings. OK opens the
     * system write-settings screen for this package with REQUEST_WRITE_SETTINGS, and
     * onActivityResult continues into requestWritePermission with the stored values. Cancel, other
     * buttons and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int type, int pendingIndex) {
        pendingType = type;
        pendingTrackIndex = pendingIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent systemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        systemSettings.setData(Uri.parse("package:" + "com.dradatec.karamna"));
                        startActivityForResult(systemSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a dismissal without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the request code back to a sound type and sets it for pendingTrackIndex when the first
     * result is a grant. An empty result array, which Android delivers when the request is
     * interrupted, counts as a denial. The pending request is cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_AUDIO_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_AUDIO_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_AUDIO_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the write-settings screen is handled here. Its result code is ignored and
     * canWriteSettings is checked again instead. The request goes on to the storage permission
     * step only when both the type and the position are set. The superclass is called for every
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestWritePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the item is valid and
     * non-null, it is not a live stream, and telephony is present when the type is ringtone; each
     * failure shows its own toast. On success it starts SetRingtoneService with the item, the
     * playlist folder and the type, and the result comes back as a broadcast to
     * SetRingtoneReceiver. Example: a notification sound on a device without a phone radio still
     * passes, because only TYPE_RINGTONE needs telephony.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Create an intent for the service.
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toast messages. Any type other than the three RingtoneManager types
     * throws, and no caller here passes one.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
     * it absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Registered in onStart and removed in onStop. A RINGTONE_SET broadcast shows nothing; an
     * ERROR broadcast shows its message extra as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio72240.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
  // *********************************************************************************************************
  // Ringtone setting.
  // *********************************************************************************************************

    private void savePlaylist() {
        // The playlist reaches the manager through its static setLoadedPlaylist slot, not through
        // the intent; only the file name goes in the extras. The same slot is read back with
        // getLoadedPlaylist when load or expand results arrive.
        Intent intent = new Intent("com.dradatec.karamna.Audio72240.PlaylistManager.action.SAVE", null, this, Audio72240_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio72240_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent("com.dradatec.karamna.Audio72240.PlaylistManager.action.LOAD", null, this, Audio72240_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The intent to start the service that expands the playlist.
        Intent expand = new Intent("com.dradatec.karamna.Audio72240.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio72240_PlaylistManager.class);
        // The manager receives a playlist built with the id, the current modes and the owner class
        // name, passed through the static slot, plus the resource ids of the four track arrays. It
        // is asked to save after expanding and reports PLAYLIST_EXPANDED or an ERROR status. The
        // refresh progress started below stays on until one of those broadcasts arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio72240_PlaylistManager.setLoadedPlaylist(expander.build());
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72240_track_files);
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72240_track_titles);
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72240_track_descriptions);
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72240_track_types);
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expand.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        toggleRefreshProgress();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Repeat and shuffle modes are kept in a private preferences file under the keys REPEAT_MODE
     * and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF, so a stored or default mode is returned whenever preferences exist;
     * valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Order of precedence: stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. The later steps apply only when getStoredShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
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
     * Applies the mode to the local list and to the service's list, reshuffling when the mode is
     * SHUFFLE. It then redraws the indicator, stores the mode and shows msg when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or its order
            // differs from the local list's order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Update preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method goes on.
                editor.commit();
            }
        }
        // Show toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with the inactive colour;
     * SHUFFLE only changes the tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same precedence as getShuffleMode: stored preference, then the local playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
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
     * The service gets the mode through its setter and the local list through its field; the
     * indicator, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Update preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour, and ONE_TRACK
     * switches to the repeat-one icon. In the ALL_TRACKS case the second setColorFilter replaces
     * the theme-colour filter set just before it, so the active colour is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Plays a row. It sets the local current index and looks the item up through the adapter. Only
     * when that item and the service both exist does it hand the playlist to the service and start
     * it with a PLAY intent carrying the index. If the adapter returns null or there is no
     * service, nothing plays, although the local index has already changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(play);
            // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
            // with the new track's text.
            titleView = null;
            // Bind to the service if not yet connected, else refresh the controls.
            if (!serviceBound) {
                bindRequested = true;
                // The same PLAY intent is used for binding; onServiceConnected then refreshes the
                // controls.
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause appears only when the service is playing and
     * holds this playlist. Both buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing is stopped until the current-time view has been found. Once it has, the label is set
     * visible, so stopping in the hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so later comparisons
     * still see it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
     * naming the new mode.
     */
    private void expandRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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

    /**
     * True for a non-null uri that differs from the last one whose metadata fetch failed.
     * onPrepareDialog uses it to avoid fetching again a stream that just failed, and shows the
     * info without metadata instead.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * False when the service or the local playlist is missing; otherwise the service's list is
     * compared with isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // When the service already holds a list equal to the local one, the index matching
                // is skipped and only the playback state is copied. When the service's list is not
                // the same playlist as the loaded one, the method returns and the service's list
                // is left as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is reused only while it points, in the loaded list, at the item
                    // the service is actually playing. Otherwise the item is looked up in the loaded
                    // list, first as an item and then by uri.
                    int fixIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 5 playing X, and X sits at index 7 in the
                    // loaded list. getItem(5) is not X, so indexOf finds 7 and the loaded list's
                    // current index becomes 7. If neither the item nor its uri is found, fixIndex
                    // is -1 and the loaded list keeps its own index.
                    if (fixIndex == -1 || !AudioItem.isSameTrack(loaded.getItem(fixIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            fixIndex = loaded.indexOf(item);
                            if (fixIndex == -1) {
                                fixIndex = loaded.indexOf(item.uri);
                            }
                        } else {
                            fixIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(fixIndex)) {
                        loaded.setCurrentIndex(fixIndex);
                    }
                }
                // The loaded list takes the service's playback state, so the rows and the saved
                // state match what is actually playing.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no list; it then simply receives the loaded one.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

  // *********************************************************************************************************
  // Track info dialog.
  // *********************************************************************************************************
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // Finishes a track-info request. The task and the pending item are dropped first, so a
        // save during the hand-off does not restart the request. The dialog work is posted to the
        // main thread because the callers include task callbacks. Without metadata the dialog
        // shows the item title and no stream status. With metadata the song title is appended
        // after two line separators, and a five-line status of online state, listeners, peak,
        // maximum and bitrate is built.
        trackInfoTask = null;
        pendingItem = null;
        final Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = item.title;
                        String newLine = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // An empty song title leaves only the item title, without the blank lines.
                        if (description.length() > 0) {
                            trackInfoTitle = title +
                                    newLine + newLine +
                                    description;
                        } else {
                            trackInfoTitle = title;
                        }
                        StringBuilder status = new StringBuilder();
                        int online = info.online;
                        // Any non-zero online value counts as online.
                        status.append(getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        status.append(newLine);
                        status.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        status.append(newLine);
                        status.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        status.append(newLine);
                        status.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        status.append(newLine);
                        status.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = status.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly fetched info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog.
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.logEvent("Audio", "Show Track Info", hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the screen in a fixed order: the control bar stub is inflated and its buttons wired
     * to onClick, the list is set up, saved state is read back, the auto-play request is taken
     * from the intent on a fresh start, and then the playlist is obtained. The views must exist
     * before the state restore, because setTrackTitle writes into the title view. The services are
     * not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio72240_activity_title);

        // The music player controls are inflated into a stub at the bottom of the screen.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View mciRoot = musicControls.inflate();
            if (mciRoot == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields that updatePlayPauseButtons reuses; the
        // other buttons are only wired to onClick.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (state != null) {
            // A pending info fetch also counts as restoring track info, which changes the maximum
            // age used for the playlist load below.
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A restored status is written to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so recreation does not start it
        // again.
        if (state == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding, the playlist is fetched here: an
        // expandable list is loaded from its file, and a fixed one is built from the four resource
        // arrays and shown at once. Otherwise the manager's answer will arrive as a broadcast, and
        // only the flags and the refresh progress are set up.
        if (!Audio72240_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72240_track_types, R.array.Audio72240_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no track info open passes 86400000 (one day);
                // restoring the info dialog or an info fetch passes 0.
                boolean recent = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylist(recent ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;

                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio72240_track_files,
                        R.array.Audio72240_track_titles,
                        R.array.Audio72240_track_descriptions,
                        R.array.Audio72240_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (state == null) {
                // On recreation the restored values are kept; a fresh start recomputes both from
                // the resources.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio72240_track_types, R.array.Audio72240_track_files);
            }
            if (Audio72240_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once per id. The info dialog keeps its inflated view in
     * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach it, and both OK and
     * cancel clear showingTrackInfo. Cancelling the progress dialog stops the running task and
     * removes the dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        switch (id) {
            case TRACK_INFO_DIALOG:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);// inflate the custom dialog view
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // ProgressDialog.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    /**
     * Runs on every showDialog. For the info dialog it fills the title, falling back to
     * track_has_no_title, and shows the artist, album, year, stream-status and description
     * sections only when their text is non-empty, hiding heading, rule and text otherwise. For the
     * progress dialog it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when no info is due to be shown or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                                // The scroll is posted so that it runs after the description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Chooses the fetch by kind of item. A live stream gets an HTML metadata task
                // unless its uri failed last time; an asset is opened from the app's assets for
                // AssetInfoTask; any other uri goes to RemoteInfoTask. Both tag tasks share one
                // callback, which first shows the dialog without metadata and then adds the tags.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 meta) {
                                    // A failed fetch records the uri, so the next request for it
                                    // shows the info without fetching.
                                    if (meta == null || meta == TrackMetadata2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, meta);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                                showTrackInfo(item, TrackMetadata2.empty());
                                // Posted after showTrackInfo's own post, so the loaded tags
                                // replace its defaults and the open dialog is prepared again.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty loaded title keeps the item title. Album,
                                        // artist and year are copied even when null or empty, and
                                        // the empty ones stay hidden in the dialog.
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        if (showingTrackInfo) {
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or missing folder opens the uri as it stands.
                                if (folder != null && ! "".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                // An asset that cannot be opened still gets the dialog, without
                                // tags, posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                final Handler handler = mainHandler;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackMetadata2.empty());
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed on
                    // the next main-thread turn.
                    final Handler handler = mainHandler;
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        );
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Share stays in the menu only when shareInToolbar is set. The refresh item is kept only when
     * refreshNeeded is set; its reference lets toggleRefreshProgress expand it, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                toggleRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info task and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items change the mode but leave handled false, so their return value comes from the
     * superclass. Repeat items count as handled only when there is a playlist. Stop sends the stop
     * action, goto_current_track shows no_current_track, and refresh saves the scroll position and
     * starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio72240_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio72240");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // Share text: when the service has a track, its now-playing text (unless it is the
                // no_track text) wrapped in listening_to, plus the uri when the item allows it;
                // otherwise the description of the playlist's current item. Example: title "Song"
                // with a visible uri "u" gives listening_to("Song"), a space, then "u". Empty text
                // falls back to listening_to with the source title.
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            share = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
                }
                handled = true;
                Intent sharePlaying = new Intent(Intent.ACTION_SEND);
                sharePlaying.setType("text/plain");
                sharePlaying.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sharePlaying);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items that match the current modes, which are read with the same
     * precedence as getShuffleMode and getRepeatMode; any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode menu.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode menu.
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes control bar clicks by view id. Play sends the local list and its current index, or 0
     * with no list, to the service; pause and stop forward their actions. Previous and next go to
     * the service while it holds this playlist; otherwise they only move the local index and
     * redraw the rows, without playing. Shuffle toggles between its two modes and repeat cycles
     * through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getString(R.string.Audio72240_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72240");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                expandRepeatMode();
            }
        }
    }

    /**
     * Item ids carry the row position and group ids the action; a position of -1 goes to the
     * superclass. Sound actions pass through the write-settings and storage permission steps, and
     * the other groups play, pause, stop, share, show info or drive the cache service. Every
     * handled group returns true, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean changed;
        switch (item.getGroupId()) {
            case RINGTONE_AUDIO_REQUEST:
                if (ringtoneAllowed) {
                    // If settings are writable, the storage permission step runs at once;
                    // otherwise the write-settings screen comes first and onActivityResult resumes
                    // from there.
                    if (canWriteSettings()) {
                        requestWritePermission(RINGTONE_AUDIO_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_AUDIO_REQUEST, position);
                    }
                }
                break;
            case SHOW_TRACK_INFO_REQUEST:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case NOTIFICATION_AUDIO_REQUEST:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(NOTIFICATION_AUDIO_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_AUDIO_REQUEST, position);
                    }
                }
                break;
            case ALARM_AUDIO_REQUEST:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(ALARM_AUDIO_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_AUDIO_REQUEST, position);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String messageText = describeNowPlaying(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play: a PendingIntent for the PLAY action is handed to the cache
            // service as the auto-play intent. It carries the index, the playlist id, the manager
            // prefix, the title and a second PendingIntent that reloads the playlist file. Each
            // PendingIntent gets its own code from RequestCodes.next, because Android treats
            // intents that differ only in their extras as the same PendingIntent.
            case 11: {
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio72240_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio72240_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise the download
                            // starts through a DOWNLOAD intent carrying the same auto-play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent download = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                download.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pending);
                                startService(download);
                            }
                            getEventName();
                            getString(R.string.Audio72240_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio72240");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // When unbound, the request goes out as a DOWNLOAD intent with AUTOPLAY
                        // false; when bound, downloadFile is called directly.
                        if (cacheService == null) {
                            Intent download = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio72240_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio72240");
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // holds; otherwise the selection does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent control = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(control);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent control = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(control);
                }
                break;
            case 18:
                // Reset the playback progress of the track.
                changed = false;
                // Example: if row 4 is the service's current track, playback seeks to 0 and the
                // cache entry's stored progress is reset. For any other row with a bound cache
                // service, only the stored progress is reset. The rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes any cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting also works while the cache service is unbound, through a DELETE
                        // intent.
                        if (cacheService == null) {
                            Intent delete = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the info dialog state and the refresh flags. The scroll position is read only while
     * the info dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves the list scroll position and the current track on each pause, for
     * restoreScrollPosition to read when the list is next shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is recreated for a configuration change; the flag stays set until
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the screen returns from stopped, an expandable playlist is refreshed according to the
     * manager's recorded status: EXPANDED starts a new expansion and SAVED reloads the file with a
     * one-day maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio72240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each only if
     * it is not already bound or registered, then refreshes the controls. onStop undoes the
     * bindings and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent play = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start and is not unbound in onStop.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts from the playback service: state, now-playing text, position, track change
        // and error.
        if (audioReceiver == null) {
            // Create a filter to receive broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver object.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Create a filter to receive relevant broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver object.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Create a filter to receive relevant broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver object.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses whatever service reference is currently held; a later onServiceConnected refreshes
        // the controls again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, stops blinking, unregisters the
     * receivers, drops the cached title view and seek bar, and stops the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio72240_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind that was requested but has not connected yet is also unbound, since bindService
        // was called for it.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        stopBlinking();
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes the next updatePlaybackUi and setTrackTitle look the views up
        // again, and it ends the progress updater chain.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created on first use with the activity as all
     * three of its listeners, and later calls swap its list. The saved scroll position is then
     * restored, and a pending auto-play request is carried out or dropped.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio72240));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // After a view refresh, auto-play runs only if the service is preparing (or, for a
        // requested track, stopped), or is paused on another playlist. Either way the pending
        // auto-play request is then cleared.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            boolean doPlay;
            // Example: with autoPlayTrack 2 and the service preparing, stopped, or paused on
            // another list, track 2 plays; if it is paused on this list, it does not. The track-0
            // start for autoPlayPending uses the same test without the stopped case.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                doPlay = audioService.isPreparing() || audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                doPlay = audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist;
                if (doPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // The list scroll position is saved in onPause and restored with the playlist view.
    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class; a missing listIndex scrolls
        // to 0.
        SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
        if (activityPreferences != null) {
            int listIndex = activityPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports NO_POSITION. The
     * playlist's playback state and current index are written in the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get the first visible view index.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // Save the list position.
            SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
            if (activityPreferences != null) {
                SharedPreferences.Editor editor = activityPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Use the playlist to save the playlist state.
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
     * Reconciles the cache service's entries with the files on disk and with what the playback
     * service is doing, on a background thread, and returns true when any entry changed. Pinned
     * entries with a missing file, or with keep-offline off, are marked not downloaded; unpinned
     * DOWNLOADED entries are confirmed or reset to NONE. With a playback service it also starts
     * queued auto-downloads, stops PLAYING or STREAMING entries that are not current, and sets the
     * current track's state. onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist and services the task reads from its background thread.
         */
        Audio72240 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Retrieve the latest user preferences.
                boolean keepOfflineEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used for the
                    // comparison, so isCurrent is decided against it.
                    AudioItem item = isPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends it early.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(item);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileIsPresent = false;
                                    // With keep-offline disabled the file is treated as absent, so
                                    // a pinned entry loses its downloaded mark.
                                    if (keepOfflineEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileIsPresent = true;
                                            }
                                        }
                                    }
                                    if (!fileIsPresent) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsPresent = false;
                                    if (keepOfflineEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileIsPresent = true;
                                            }
                                        }
                                    }
                                    // Example: an unpinned DOWNLOADED entry whose file exists is
                                    // marked downloaded again; if the file is gone it drops to
                                    // NONE. In both cases changed becomes true.
                                    if (fileIsPresent) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the list the service holds is set to STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when it is paused; any other state leaves the
                            // entry unchanged.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileIsPresent = false;
                                    if (keepOfflineEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileIsPresent = true;
                                            }
                                        }
                                    }
                                    if (!fileIsPresent) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsPresent = false;
                                    if (keepOfflineEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileIsPresent = true;
                                            }
                                        }
                                    }
                                    if (fileIsPresent) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or a run that changed nothing leaves the rows as they are.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Album "B" alone gives
     * "Song (B)". A shareable item then adds " " and its uri. With no title only the uri is used.
     * A non-empty result is wrapped in the listening_to string, otherwise "" is returned.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                songTitle = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    songTitle += " (";
                    if (hasArtistInfo) {
                        songTitle += artist;
                        if (hasAlbumInfo) {
                            songTitle += ", " + album;
                        }
                        if (hasYearInfo) {
                            songTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbumInfo) {
                            songTitle += album;
                            if (hasYearInfo) {
                                songTitle += ", " + year;
                            }
                        } else if (hasYearInfo) {
                            songTitle += year;
                        }
                    }
                    songTitle += ")";
                }
                if (audioItem.isUrlVisible()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                songTitle = audioItem.uri;
            }
        }
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    private static String getEventName() {
        String actCode = "Audio".toLowerCase();
        return actCode + "_event";
    }

    /**
     * One Toast instance is created on first use and reused, with its text replaced for each
     * message; null or empty text shows nothing.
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
     * Works out two colours and tints the controls with them. An iconColor of -1 takes the toolbar
     * theme's primary text colour; with no toolbar theme, activeColor keeps its previous value.
     * inactiveColor is the theme's secondary text colour derived from activeColor, or activeColor
     * itself with no toolbar theme. Play, pause, previous, next, title and times use activeColor;
     * the shuffle and repeat indicators start at inactiveColor until their update methods run.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // Use the toolbar theme's colour when no colour is given.
            int toolbarStyle = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarStyle);
                iconColor = ThemeUtils.getPrimaryTextColor(context);
                activeColor = iconColor;
            }
        } else {
            activeColor = iconColor;
        }
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context context = ThemeUtils.createThemedContext(this, toolbarStyle);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Acts only while the service holds this playlist, and ignores broadcasts for any other list.
     * STATE_CHANGED maps the playback state onto the controls and redraws the rows,
     * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR write the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, since a start is under way.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Playing rebuilds the whole bar, which also starts the progress updater
                        // again.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until the seek bar has been looked up; a missing position extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A late title update after the service stopped is discarded.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a null message leaves the title as it
                // is.
                String msg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the local list with the
     * one in the manager's static slot, keep the current modes, sync it into the service and
     * redraw; LOADED also saves it back and refreshes the controls. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean doPlay = false;
                if (audioService != null) {
                    // Decided before the local list is replaced: the service follows the new list
                    // only if it had no list or held the old local one.
                    boolean isSamePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    doPlay = isSamePlaylist;
                }
                // Keep the current modes in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace any local playlist with the loaded playlist.
                Playlist loaded = Audio72240_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back with the current modes.
                    savePlaylist();
                    if (doPlay) {
                        // audioService is non-null here, because doPlay can only be true when it
                        // was.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking label if the service is paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doPlay = false;
                if (audioService != null) {
                    boolean isSamePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    doPlay = isSamePlaylist;
                }
                // Keep the current modes in the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace any local playlist with the expanded playlist.
                Playlist loaded = Audio72240_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress stops even when the slot held no playlist.
                stopRefreshProgress();
            } else if ("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio72240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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
}
