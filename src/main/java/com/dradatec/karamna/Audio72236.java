/*
 * Shows a fixed set of audio tracks and drives their playback through a bound AudioService, with
 * play, pause, stop, previous, next, seek, shuffle and repeat controls. The list comes straight
 * from resource arrays or, when those arrays make it expandable, from Audio72236_PlaylistManager,
 * which loads, expands and saves it as JSON and answers through local broadcasts. onStart binds
 * the player and cache services and registers the receivers, and onStop saves the list, unbinds
 * and unregisters, so service calls are guarded for null. The playlist field is shared state: it
 * is replaced by the service's copy or the manager's result, and the controls, context-menu
 * actions and cache check all read it.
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
 * Audio track list with playback controls.
 */
public class Audio72236 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener {

    /**
     * Static, so the value is shared by every instance of this activity in the process rather than
     * reset when the activity is recreated.
     */
    private static boolean firstRun = true;
    /**
     * One policy object shared by all instances; isAdAllowed asks it about this activity with the
     * placement name "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    //region Members
    // Theme colors
    private int primaryTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors first
     * copies primaryTint into it, then replaces it with the toolbar theme's secondary text color
     * when the toolbar_theme attribute resolves to a non-zero id.
     */
    private int secondaryTint = -536870913;
    /**
     * Last accent color passed to applyThemeColor other than -1; it is painted as the background
     * of the music controls bar.
     */
    private int accentColor;
    /**
     * View references are looked up lazily by the setters and cached. onStop clears titleView and
     * seekBar, so a later call looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Text last written to the track title, kept even when the view is missing. It is saved in the
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set up once in onCreate; the only adapter set on it in this class is a PlaylistAdapter,
     * which several methods cast to.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row for saveListState and the scroll target for
     * restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;

    int currentIndex = -1;

    /**
     * Sound request held while a permission flow is open: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the row position. -1 in either means nothing is pending, and each
     * permission outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * List shown in the recycler view. It may be swapped for the service's own copy of the same
     * list, for a list loaded or expanded by the playlist manager, or built directly from
     * resources in onCreate.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound means the player connection is live; bindRequested means bindService has been
     * called and onStop has not yet unbound. onStart binds only when both are false, which keeps
     * it from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the return value of bindService in onStart, so it becomes true as soon as the bind
     * is accepted, before cacheService is assigned in the connection callback.
     */
    private boolean cacheBound;
    /**
     * These flags gate both which context-menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Visibility the current-time view gets on the next blink tick; the blink callback flips it
     * after each use.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, normally the main thread, so runnables
     * posted to it touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once, by
     * onServiceConnected or bindPlaylistAdapter, and reset to -1 whether or not it was played.
     */
    private int autoPlayIndex = -1;

    /**
     * Assigned in onServiceConnected and cleared in onDestroy. onServiceDisconnected clears only
     * serviceBound, so this reference can outlive the connection.
     */
    private AudioService playerService;
    /**
     * Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    // Local broadcast receiver for callbacks from the playerService
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and set
     * back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog (id 2), inflated anew each time that dialog is created
     * and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; a null or empty value hides that section's heading,
     * separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3) because onPrepareDialog reads it, and saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status-page fetch returned null. isNotKnownBad compares against
     * it so that page is not fetched again; volatile makes a write visible to any thread that
     * reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to capture the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether the refresh menu item is kept; it is set when the list is expandable.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays make the list expandable; only then is the list loaded, saved
     * and refreshed through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once list and service are both ready; bindPlaylistAdapter leaves it
     * set until it can act on it.
     */
    private boolean playFirstOnLoad;
    /**
     * A request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu honours it.
     */
    private boolean progressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetaining;
    /**
     * Refresh item captured in onCreateOptionsMenu when needRefresh is set; expanding and
     * collapsing its action view shows and hides refresh progress.
     */
    private MenuItem refreshMenuItem;
    private Runnable progressUpdater;
    /**
     * Created in the constructor. It is started when the bound list is paused and stopped by
     * stopTitleBlink and onDestroy.
     */
    private BlinkTimer blinker;
    private AudioCacheService cacheService;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the activity's list with the service's, runs any pending auto-play and redraws
     * the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be the app's ServiceBinder and the service object comes
            // out of its serviceReference; later steps check playerService for null before using
            // it.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the list is reconciled, so it compares the activity's current list with
            // the service's.
            refreshPlaybackUi();
            // A service paused on this same list makes the current time blink, as the Paused
            // broadcast does.
            if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // autoPlayAllowed, just below, is taken before playlist may be replaced, so it
            // compares the service's list with the list this activity had on connect.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // AutoPlayTrack plays only on a stopped service or one paused on another list.
                boolean autoPlayAllowed = playerService.isStopped() ||
                        (playerService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service holding a non-empty list keeps it. Only when that list is the same
                // playlist does the activity adopt it; a different list is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same list
                        playlist = servicePlaylist;
                        // Playback restarts at position 0 and auto-play stays off; tracks are
                        // started explicitly by this activity's own calls.
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        // The adapter is pointed at the adopted list so row highlights follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is filled with the activity's list so later
                    // play requests find it there.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 3 while the service is paused on this same
                // list, autoPlayAllowed is false. Nothing plays, but the index still goes back to
                // -1 and playFirstOnLoad is cleared, so a later reconnect does not replay it.
                if (autoPlayIndex >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Mode icons are redrawn from the saved preferences now that the service can answer as
            // a fallback.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService still points at the last service object.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, used for direct download, delete and progress calls.
     * Without it those actions fall back to intents or are skipped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio72236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingRequest is dropped along with the cache service connection.
            pendingRequest = null;
        }
    };
    /**
     * Cleared when the cache connection drops; nothing else in this class assigns it.
     */
    private PlaylistLoader pendingRequest;
    //endregion

    //region Constructor
    public Audio72236() {
        // Polls the service once a second while it plays. Each run writes the position to the seek
        // bar and time text, then reschedules itself on the seek bar only if the service is still
        // playing, so a pause or stop ends the loop. A position of -1 means none is known and
        // shows as 0:00.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (playerService != null && seekBar != null) {
                    int progress;
                    progress = playerService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat every second if still playing
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        // Each tick flips the current-time view. Starting from titleVisible false, the first tick
        // hides it and the next shows it, which gives the blink used while paused.
        blinker = new BlinkTimer(new Runnable() {
                                     @Override
                                     public void run() {
                                         // Toggle visibility of the current time view
                                         if (currentTimeView != null) {
                                             currentTimeView.setVisibility(
                                                     titleVisible ? View.VISIBLE : View.INVISIBLE);
                                             titleVisible = !titleVisible;
                                         }
                                     }
                                 }
        );
    }
    //endregion

    //region Overrides

    private static boolean isStorageMounted() {
        // True only for the fully mounted state; read-only or absent external storage makes
        // setTrackAsSound refuse with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Theme callback: an accent of -1 leaves the controls background alone, and the primary color
     * is passed on to applyThemeColors, where -1 means read it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int accentColor, int primaryColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            int backgroundColor = this.accentColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        this.applyThemeColors(primaryColor);
    }
    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id names the action, which onContextItemSelected decodes; an invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching setTrackAsSound, which refuses
            // type 1 without it.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }
    /**
     * Row tap: negative positions are ignored; otherwise the track plays and a play event is
     * logged.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        String category = "Audio".toLowerCase() + "_event";
        String title = this.getString(R.string.Audio72236_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio72236");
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
        return this.getString(R.string.Audio72236_activity_title);
    }
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }
    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Loads the base content ad, then the banner into the content ad layout.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. The permission is read again with canWriteSettings instead of
        // trusting resultCode.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Call the same code as before now that we have permission
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // pendingRequestCode holds the menu group (1 to 3), which becomes the
                    // ringtoneType argument; that call may still have to ask for storage
                    // permission.
                    this.setTrackAsSoundWithPermission(this.pendingRequestCode,
                            this.pendingTrackIndex);
                }
            } else {
                // If the user declined or we didn't receive the proper result,
                // clear out the pending request
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        // Clicks arrive from the transport and mode buttons registered in onCreate; a null view is
        // ignored.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the whole list to the service and starts it at the list's current
                // index, or 0 when there is no list. With no service object the click does
                // nothing.
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    Intent intent = new Intent(this.playerService.getPlayAction(),
                            null, this, this.playerService.getClass());
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String category = "Audio".toLowerCase() + "_event";
                    String title = this.getString(R.string.Audio72236_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72236");
                }
            } else if (viewId == R.id.pause) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(),
                            null, this, this.playerService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(),
                            null, this, this.playerService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list it changes tracks itself; otherwise only the
                // local cursor moves and the rows redraw, and nothing plays.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.playerService.getPreviousAction(),
                            null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.playerService.getNextAction(),
                            null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so each click toggles between the
                // two modes and shows a toast.
                Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateTrackContextMenu and the group id
        // the action; an id of -1 goes to the superclass. Known groups return true even when their
        // flag blocks the action, so the superclass never sees them.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // write-settings permission the request is parked in the pending fields and the
                // user is asked to open the settings screen.
                case 1:
                    if (this.ringtoneAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (canWrite) {
                            // Call the same code as before if we have permission
                            this.setTrackAsSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (canWrite) {
                            // Call the same code as before if we have permission
                            this.setTrackAsSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (canWrite) {
                            // Call the same code as before if we have permission
                            this.setTrackAsSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        // Share text comes from buildTrackText; when that is empty, listening_to
                        // with ResourceHelper's title for currentIndex is used. No intent starts
                        // unless the row has an item.
                        String trackText = "";
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                trackText = this.buildTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = this.getString(
                                            R.string.listening_to,
                                            ResourceHelper.getTitle(this, this.currentIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                // choose how to fetch the info.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and then plays. Only downloadable items that are not live
                // streams qualify. The play request is wrapped in a PendingIntent and given to the
                // cache service with the autoplay flag set.
                case 11:
                    // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String fromUri = audioItem.uri;
                                // Each PendingIntent gets its own code from RequestCodes.next();
                                // with flags 0, a request using the same code and an equal intent
                                // would return the existing PendingIntent with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String defaultTitle = audioItem.title;
                                Intent playIntent =
                                        new Intent("com.dradatec.karamna.audio.action.PLAY",
                                                null, this, AudioService.class);
                                // The play intent carries the row index, the playlist id, the
                                // manager prefix, the title when present, and a PendingIntent
                                // asking the playlist manager to load the saved JSON list.
                                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra(
                                            "com.dradatec.karamna.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio72236_PlaylistManager.getActionPrefix());
                                if (defaultTitle != null && !defaultTitle.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.dradatec.karamna.extra.TITLE",
                                            defaultTitle);
                                }
                                Intent loadIntent =
                                        Audio72236_PlaylistManager.createLoadIntent(
                                                this, "Audio72236_playlist.json");
                                playIntent.putExtra(
                                        "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(
                                                this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent that starts the
                                    // service.
                                    if (this.cacheService != null) {
                                        // Call directly.
                                        this.cacheService.startDownload(
                                                fromUri, false, true, pendingIntent);
                                    } else {
                                        // Start the cache service to download
                                        Intent downloadIntent =
                                                new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                                fromUri);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                                pendingIntent
                                        );
                                        this.startService(downloadIntent);
                                    }
                                    String category = "Audio".toLowerCase() + "_event";
                                    String title = this.getString(R.string.Audio72236_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio72236");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, with the same eligibility rule as group 11.
                case 12:
                    // Download for later
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Group 13 needs a bound cache service; unlike group 19 it has no intent fallback.
                case 13:
                    // Delete cache file
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row immediately.
                case 14:
                case 15:
                    // Play now
                    this.playTrack(position);
                    String category = "Audio".toLowerCase() + "_event";
                    String title = this.getString(R.string.Audio72236_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72236");
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // list; a request for any other row does nothing.
                case 16:
                    // Pause now
                    if (this.playerService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.playerService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        this.startService(new Intent(this.playerService.getPauseAction(),
                                null, this, this.playerService.getClass()));
                    }
                    break;
                case 17:
                    // Stop now
                    if (this.playerService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.playerService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        this.startService(new Intent(this.playerService.getStopAction(),
                                null, this, this.playerService.getClass()));
                    }
                    break;
                // Group 18 resets saved progress. For the playing track it also seeks the player
                // to 0; for other rows only the cache record is reset, which needs a bound cache
                // service. Rows redraw only when something changed.
                case 18:
                    // Clear playback position
                    if (this.playerService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack =
                                (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            this.playerService.startPosition = 0;
                            this.playerService.setAutoPlay(false);
                            this.playerService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached or stored file, directly when the cache service is
                // bound and otherwise through a DELETE intent.
                case 19:
                    // Delete local stored media or cache file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Sets up the screen in a fixed order: controls inflated and wired, list view prepared, saved
     * state restored, auto-play read from the launch intent, then the playlist requested from the
     * manager or built from resources. Playback UI is refreshed later, in onStart and when the
     * service connects.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio72236_activity_title);
        // The controls live in a ViewStub; NO_ID keeps the id from the inflated layout instead of
        // replacing it with one set on the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // error - hide the stub view
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached because updatePlayPauseVisibility switches between
        // them; the other buttons only need the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // shuffle_mode and repeat_mode indicator buttons
        ImageButton shuffleButton = (ImageButton)
                this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)
                this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses it without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if (but only if)
        // adapter doesn't change content size
        this.recyclerView.setHasFixedSize(true);
        // use a layoutManager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restore previously retained info for old activity instance
        boolean gettingInfo = false;
        // A non-null bundle means recreation: dialog state, info texts, title and refresh flags
        // come back under the keys onSaveInstanceState writes.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pendingItem means an info fetch was running, which below makes the list
            // load pass a max age of 0.
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = this.getIntent();
        // Auto-play is read only on a fresh launch, so a rotation does not replay the track.
        if (bundle == null && launchIntent != null) {
            // See if launch intent contains an auto-play request
            this.autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra(
                    "fromNotification", false);
        }
        // playFirstOnLoad always starts false here.
        this.playFirstOnLoad = false;
        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made.
        boolean isLoadingOrExpanding =
            Audio72236_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Playlist manager is idle
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio72236_track_types,
                    R.array.Audio72236_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Load the saved playlist; a saved list up to one day old is reused
                // unless track info is being shown or fetched.
                long maxAge = !(
                    this.showingTrackInfo || gettingInfo) ? 24*60*60* 1000 : 0;
                this.loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audio72236/playlist_14";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Audio72236_track_files,
                        R.array.Audio72236_track_titles,
                        R.array.Audio72236_track_descriptions,
                        R.array.Audio72236_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.resolveShuffleMode();
                tracksBuilder.repeatMode = this.resolveRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.bindPlaylistAdapter();
            }
        } else {
            // Playlist manager is busy
            if (bundle == null) {
                boolean playlistMode = Playlist.isExpandable(this,
                        R.array.Audio72236_track_types,
                        R.array.Audio72236_track_files);
                this.playlistExpandable = playlistMode;
                this.needRefresh = playlistMode;
            }
            // An expansion in progress shows refresh progress again, or marks it pending until the
            // menu item exists.
            if (Audio72236_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get display rotation value.
        Object service = this.getSystemService("window");
        WindowManager windowManager = (WindowManager) service;
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        int defaultColor = -1; // indicates default theme colors
        this.applyThemeColors(defaultColor);
    }
    /**
     * Builds the two managed dialogs: 3 is the cancellable progress shown while info loads, 2 the
     * info view filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch and clears pendingItem; with no task
                // running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       if (Audio72236.this.trackInfoTask != null) {
                           Audio72236.this.trackInfoTask.cancel(true);
                           Audio72236.this.trackInfoTask = null;
                           Audio72236.this.pendingItem = null;
                           Audio72236.this.removeDialog(3);
                       }
                   }
               });
               break;
            case 2:
                // This dialog is used for track info.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so saved state no longer records the
                // dialog as open.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio72236.this.showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio72236.this.showingTrackInfo = false;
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
    /**
     * Inflates the options menu, then drops or keeps the share and refresh items. A
     * refresh-progress request that arrived before the menu existed is applied now through
     * expandRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // createOptionsMenu in the superclass finishes the menu and supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Cancels any info fetch and stops the blinker; unbinding and receiver cleanup already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // Make sure service object is dereferenced
        this.playerService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expansion replaces the list, so
            // restoreListScroll can return to it afterwards.
            case R.id.refresh:
                // Always do expansion from default list.
                this.saveListState();
                this.expandPlaylist();
                String category = "Audio".toLowerCase() + "_event";
                String title = this.getString(R.string.Audio72236_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio72236");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Without a list the repeat items change nothing here and fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Share prefers the service: its now-playing text, unless empty or no_track, becomes
            // listening_to, and a remote item's uri follows after a space. Without a loaded
            // service track the local current item goes through buildTrackText; an empty result
            // uses the resource title fallback.
            case R.id.share:
                // menu share click
                String trackText = "";
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String playerTitle = this.playerService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem audioItem = this.playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        trackText = this.buildTrackText(audioItem);
                    }
                }
                if (trackText.length() == 0) {
                    trackText = this.getString(
                            R.string.listening_to, ResourceHelper.getTitle(this, this.currentIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(),
                            null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves list position and playback state each time the screen leaves the foreground, and
     * clears isRetaining.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.isRetaining = false;
    }
    /**
     * Fills dialog 2 from the trackInfo fields; for dialog 3 it starts the fetch that later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Sections are filled only while showingTrackInfo is set and the view exists; an
                // empty title shows track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        String text = (this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0) ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View heading = this.trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView contentText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description follow one rule: a non-empty
                    // value shows heading, separator and text, and a null or empty value hides all
                    // three.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(this.trackInfoArtist);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(
                            R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    contentText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(this.trackInfoAlbum);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(
                            R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    contentText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(this.trackInfoYear);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    contentText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(this.trackInfoShoutcast);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(
                        R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    contentText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(this.trackInfoDescription);
                            contentText.setVisibility(View.VISIBLE);
                            // The scroll is applied in a posted runnable so it runs after the new
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       scrollView.scrollTo(0, Audio72236.this.trackInfoScrollY);
                                   }
                               });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Three fetch paths: a live stream's status page through HtmlFetchTask, an asset
            // through AssetInfoTask given its file descriptor, and anything else through
            // RemoteInfoTask. Each stores its task in trackInfoTask so the progress dialog can
            // cancel it.
            case 3: {
                final AudioItem infoItem = this.pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // Live stream: query the stream's status page
                        if (this.isNotKnownBad(infoItem.uri)) {
                            this.pendingItem = infoItem;
                            HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 status) {
                                    // A null status records this uri as bad, so the next request
                                    // for it takes the empty-metadata path.
                                    if (status == null) {
                                        Audio72236.this.lastBadHtml = infoItem.uri;
                                    }
                                    Audio72236.this.showTrackInfo(infoItem, status);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                            return;
                        }
                        // TrackMetadata2.empty() is treated like null by the fill step, leaving
                        // only title and description.
                        this.showTrackInfo(infoItem, TrackMetadata2.empty());
                        return;
                    }
                    this.pendingItem = infoItem;
                    // On load the progress dialog is removed and the fields filled; an empty title
                    // falls back to the item's title, and the status text is blanked so that
                    // section stays hidden.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            Audio72236.this.trackInfoTask = null;
                            Audio72236.this.pendingItem = null;
                            Audio72236.this.removeDialog(3);
                            Audio72236.this.trackInfoTitle =
                                    title != null && title.length() > 0 ? title : infoItem.title;
                            Audio72236.this.trackInfoAlbum = album;
                            Audio72236.this.trackInfoArtist = artist;
                            Audio72236.this.trackInfoYear = year;
                            Audio72236.this.trackInfoShoutcast = "";
                            Audio72236.this.trackInfoDescription = infoItem.description;
                            Audio72236.this.trackInfoScrollY = 0;
                            Audio72236.this.showingTrackInfo = true;
                            Audio72236.this.showDialog(2);
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = infoItem.uri;
                            // Assets are opened relative to the playlist folder: folder music and
                            // uri a.mp3 give music/a.mp3, while a null or empty folder uses the
                            // uri alone.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                // The dialog swap is posted, so dialog 3 is not removed inside its
                                // own prepare call; the info dialog then shows only title and
                                // description.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio72236.this.removeDialog(3);
                                        Audio72236.this.fillShoutcastTrackInfo(infoItem, null);
                                        Audio72236.this.trackInfoScrollY = 0;
                                        Audio72236.this.showingTrackInfo = true;
                                        Audio72236.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{infoItem.uri});
                    return;
                }
                // With no pendingItem there is nothing to fetch, so the progress dialog is removed
                // on a later loop turn and the case is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio72236.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }
    /**
     * Each time the menu opens, checks the sub-menu entries matching the resolved shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                // OFF is the default, so any mode not named below checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The request code is the menu group setTrackAsSoundWithPermission passed in. Group 3 maps to
     * sound type 4, the alarm entry in getSoundTypeName, while 1 and 2 keep their values. Pending
     * values are cleared afterwards for granted, denied and other codes alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Call the same code as before now that we have permission
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Call the same code as before now that we have permission
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Call the same code as before now that we have permission
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending call values
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * Back from the background, an expandable list is refreshed from the manager: a finished
     * expansion runs expandPlaylist again and a saved list is reloaded with the one-day limit;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // detect whether manager has finished loading or expanding list
            PlaylistStatus status = Audio72236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24*60*60* 1000;
                this.loadPlaylist(maxAge);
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
     * Runs during a configuration change after onPause has cleared the flag, so it stays true for
     * the rest of this instance's life.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys here match the reads in onCreate. The info dialog's scroll is read from the view only
     * while it is shown; otherwise no scroll is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Be sure to call the super class so that it can save the view hierarchy state
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get the new scroll position.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);

            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    /**
     * Acquires everything onStop releases. The player is bound with a START intent and
     * BIND_AUTO_CREATE, so the service is created if needed; the connection callback comes later,
     * so the final refresh may still see no service.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            // service hasn't been bound yet so start and bind it.
            this.bindRequested = true;
            Intent startIntent = new Intent(
                    "com.dradatec.karamna.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // bindService returning true only means the bind was accepted; cacheService stays null
        // until the connection callback runs.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers for player state, now-playing text, position, track and error broadcasts on
        // the local manager, at most once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio72236.PlaylistManager."
                            + "broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna."
                    + "Audio72236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna."
                    + "Audio72236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna."
                    + "Audio72236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna."
                    + "Audio72236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }
    /**
     * Releases what onStart acquired: saves the list when the manager is idle, cancels the cache
     * check, unbinds both services, unregisters the three receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving, or expanding with its
        // save-after-expanding request.
        if (this.playlistExpandable &&
                !Audio72236_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding when bound or a bind is pending; bindRequested is cleared too so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Conserve to prevent memory leaks
        this.titleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Derives both tints and applies them. primaryColor -1 means read the toolbar theme's primary
     * text color; when getThemeAttrResId returns 0 the previous primaryTint is kept. The secondary
     * tint starts equal to the primary and is then derived from the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryTint = primaryColor;
            }
        } else {
            this.primaryTint = primaryColor;
        }
        this.secondaryTint = this.primaryTint;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryTint);
        }
        // Play, pause, previous, next, title and both time texts take the primary tint; shuffle
        // and repeat take the secondary tint until updateShuffleIcon or updateRepeatIcon marks
        // them active.
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryTint);
        }
        tv = (TextView) this.findViewById(
                R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryTint);
        }
        iv = (ImageView) this.findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Apply tint to repeat and shuffle indicators
        iv = (ImageView) this.findViewById(
                R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(
                R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) this.findViewById(
                R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryTint);
        }
    }
    /**
     * Write-settings access is checked from API 23; below that the code treats it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * Hides refresh progress and drops any pending request to show it.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    /**
     * Saved repeat mode, OFF when none is stored. It returns null only when the preferences object
     * is null; an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode =  Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }
    /**
     * Same as readSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(repeatModeStr);
        }
        return shuffleMode;
    }
    /**
     * Syncs seek bar, times, title and play/pause with the service. With the service on this list
     * the bar is enabled, sized to the duration and wired for user seeks, and polling starts if
     * playing; otherwise everything resets to a stopped look. Without a seek bar in the layout it
     * returns early.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.playerService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.playerService.hasTrack()) {
                // Track is prepared, but not necessarily started
                this.seekBar.setMax(this.playerService.getDuration());
                // The title is taken from the service only when nothing useful is shown: no cached
                // view, no status text, or the no_track text.
                if (this.titleView == null ||
                    this.statusText == null ||
                    this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.playerService.getNowPlayingText());
                }
                // -1 from the service means no position and shows as progress 0 and 0:00; a
                // duration of -1 is shown the same way.
                int seekPosition = this.playerService.getCurrentPosition();
                String remaining;
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    remaining = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    remaining = "0:00";
                }
                this.setCurrentTimeText(remaining);
                int duration = this.playerService.getDuration();
                if (duration != -1) {
                    remaining = TimeFormatter.format(duration);
                } else {
                    remaining = "0:00";
                }
                this.setTotalTimeText(remaining);
                // Polling starts here; each run of progressUpdater reschedules itself while
                // playback continues.
                if (this.playerService.isPlaying()) {
                    // Repeat every second if playing
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the earlier one on every refresh. Only user drags seek, and
            // only while the service holds this list; the time text follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                       boolean fromUser) {
                   if (fromUser && Audio72236.this.playerService != null) {
                       if (Audio72236.this.isCurrentPlaylistPlaying()) {
                           Audio72236.this.playerService.seekTo(progress);
                       }
                       Audio72236.this.setCurrentTimeText(
                               TimeFormatter.format(progress));
                   }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseVisibility(this.playerService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter rvAdapter =
                    this.recyclerView.getAdapter();
            if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Parks the request in pendingRequestCode and pendingTrackIndex, then asks the user. OK opens
     * the system write-settings screen for this package with request code 50, handled in
     * onActivityResult; cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save the ringtoneType so we can call this method again
        // after the user grants us permission
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear out the pending request code / index values
                                // since this user didn't want to grant permission
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear out the pending request code / index values
                        // since this user didn't want to grant permission
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Checks in order: storage mounted, a list, a valid index with an item, not a live stream, and
     * telephony for type 1; each failure shows a toast. ringtoneType here is 1, 2 or 4, the values
     * getSoundTypeName accepts. SetRingtoneService gets the item, folder and type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (Audio72236.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean phoneServiceAvailable = this.hasTelephony();
                        if (phoneServiceAvailable || ringtoneType != 1) {
                            Intent ringtoneService = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneService.putExtra(
                                    "com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneService.putExtra(
                                    "com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneService.putExtra(
                                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(
                                R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the view up on first use and caches it; while the view is missing the call changes
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Applies the mode to service and local list, redraws the icon and commits it to preferences
     * synchronously so resolveRepeatMode reads it back. A null or empty alertMessage, as the
     * options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            this.showToast(alertMessage);
        }
    }
    /**
     * Sets the mode on both lists. The local list is shuffled first; the service list is shuffled
     * only if its order then differs from the local one, so the same object adopted in
     * onServiceConnected is not shuffled twice. Switching to SEQUENTIAL reorders neither list
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean baseListDiffersFromSharedList = true;
                if (this.playlist != null) {
                    baseListDiffersFromSharedList =
                            !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (baseListDiffersFromSharedList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            this.showToast(alertMessage);
        }
    }
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * Makes sure storage write permission is held before setting the sound. ringtoneType is the
     * menu group 1 to 3 and doubles as the permission request code. With permission it runs at
     * once, group 3 becoming sound type 4; otherwise it may first show a rationale, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void setTrackAsSoundWithPermission(int ringtoneType, int position) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = position;
        boolean permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!permission) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio72236.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Audio72236.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio72236.this.pendingRequestCode = -1;
                                        Audio72236.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio72236.this.pendingRequestCode = -1;
                                Audio72236.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // User already gave us permission
            switch (ringtoneType) {
                case 1:
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                    break;
                case 2:
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                case 3:
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
            }
            // Clear out the pending ringtone type and index
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    /**
     * One click listener serves both buttons and tells them apart by which; dismissing goes to the
     * separate cancel listener.
     */
    private void showConfirmDialog(String message,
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
     * When both buttons exist exactly one is visible: pause only when playing and the service
     * holds this list, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Repeat icon: OFF uses the plain icon with the secondary tint, ONE_TRACK the single-repeat
     * icon and ALL_TRACKS the plain icon, both ending with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) this.findViewById(
                R.id.indicator_repeat);
        if (iv != null) {
            int newTint;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    newTint = this.secondaryTint;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    newTint = this.primaryTint;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getThemeAttrColor(this,
                            R.attr.colorPrimary);
                    iv.setColorFilter(primaryColor);
                    newTint = this.primaryTint;
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Shuffle icon: SEQUENTIAL resets the drawable and uses the secondary tint; SHUFFLE keeps the
     * current drawable and only applies the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)
                this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int newTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    newTint = this.secondaryTint;
                    break;
                case SHUFFLE:
                    newTint = this.primaryTint;
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state.
     */
    private void setTrackTitle(String message) {
        this.statusText = message;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(message);
        }
    }
    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case 1:
                ringtoneTypeName =
                        this.getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName =
                        this.getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName =
                        this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }
    /**
     * Does nothing until the time view has been found; otherwise it stops the blinker and leaves
     * the view visible whatever phase the blink was in.
     */
    private void stopTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Finishes a status-page fetch: task and pendingItem are cleared at once, and the dialog swap
     * runs as a posted runnable on the handler's thread. The analytics label reads lastBadHtml, so
     * a null status logs the invalid case.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 status) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio72236.this.removeDialog(3);
                    Audio72236.this.fillShoutcastTrackInfo(item, status);
                    Audio72236.this.trackInfoScrollY = 0;
                    Audio72236.this.showingTrackInfo = true;
                    Audio72236.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info",
                            Audio72236.this.isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    /**
     * Fills the dialog fields from stream status. A song title goes under the item title after a
     * blank line: title Radio and song Tune give Radio, an empty line, then Tune. Online state,
     * listener counts and bitrate become the status text; artist, album and year are blanked so
     * onPrepareDialog hides them.
     */
    private void fillShoutcastTrackInfo(AudioItem item, TrackMetadata2 status) {
        String shoutcastText;
        // Compared with !=, so only the very object returned by empty() counts as no status.
        if (status != null && status != TrackMetadata2.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + property + property + status.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(status.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(status.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(status.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    // True unless the URL is the one whose status page last failed
    private boolean isNotKnownBad(String uri) {
        // A null uri also returns false, so such items skip the status fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    //endregion

    //region Non-Override Methods
    private boolean hasTelephony() {
        // may be false on tablet
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Despite the name, true whenever the service holds this same playlist, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.playerService != null) && (this.playlist != null) &&
                this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }
    /**
     * Makes position current locally, then, if the adapter has an item there and a service object
     * exists, gives the service the list and a PLAY intent for that index. If not bound, the same
     * intent is used to bind and the UI waits for onServiceConnected; otherwise the controls
     * refresh now.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null
                && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startPosition = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(),
                    null, this, this.playerService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the new now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
    /**
     * Hands a new list to the service while keeping the playing track. With no service list,
     * newList is set directly. A service list neither equal to this.playlist nor the same playlist
     * as newList is left alone. Otherwise the index is kept if it still points at the playing
     * item, else found by item, then by uri. Example: b.mp3 plays at index 2 and sits at 4 in the
     * new list, so 4 becomes current.
     */
    private void commitPlaylistToService(Playlist newList) {
        if (this.playerService != null && newList != null) {
            Playlist currentList = this.playerService.getPlaylist();
            if (currentList != null) {
                Playlist.clearCache();
                if (!currentList.isEqualTo(this.playlist)) {
                    // Only an older version of the same playlist gets replaced
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept when it points, in the new list, at the
                    // playing item; otherwise that item is looked up in the new list.
                    int position = currentList.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameTrack(newList.getItem(position),
                            this.playerService.getCurrentItem())) {
                        // Find the now playing item in the new list
                        AudioItem nowPlayingItem = this.playerService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            position = newList.indexOf(nowPlayingItem);
                            if (position == -1) {
                                position = newList.indexOf(nowPlayingItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newList.playbackState = this.playerService.getPlaybackState();
            }
            this.playerService.setPlaylist(newList);
            this.playerService.startPosition = 0;
        }
    }
    /**
     * Asks the manager to expand the list. An input list with id, source, modes and owner but
     * without the resource arrays goes through setSharedPlaylist; the array ids in the extras tell
     * the manager what to expand. The result returns as PLAYLIST_EXPANDED, SAVE_AFTER_EXPANDING
     * also has the JSON file written, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        // pass intent to manager to refresh/expand the file list and store it to cache file
        Intent mgrIntent = new Intent(
                "com.dradatec.karamna.Audio72236.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio72236_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio72236/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist inputList = builder.build();
        Audio72236_PlaylistManager.setSharedPlaylist(inputList);
        mgrIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio72236_track_files);
        mgrIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio72236_track_titles);
        mgrIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72236_track_descriptions);
        mgrIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio72236_track_types);
        mgrIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio72236_playlist.json");
        // Save the expanded list afterwards
        mgrIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(mgrIntent);
        this.expandRefreshAction();
    }
    /**
     * Hands the current list to the manager through setSharedPlaylist and asks it to write
     * Audio72236_playlist.json; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.dradatec.karamna.Audio72236.PlaylistManager.action.SAVE",
                null,
                Audio72236.this,
                Audio72236_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio72236_playlist.json");
        // Pass current playlist for saving
        Audio72236_PlaylistManager.setSharedPlaylist(
                this.playlist);
        this.startService(serviceIntent);
    }
    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // The reply arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
        // which starts an expansion instead.
        Intent loadIntent =
                new Intent("com.dradatec.karamna.Audio72236.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio72236_PlaylistManager.class);
        loadIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio72236_playlist.json");
        long ageLimitInMS = maxAgeInMillisecs;
        loadIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimitInMS);
        this.startService(loadIntent);
    }
    /**
     * Puts the current list into the recycler, creating the adapter the first time and swapping
     * its list afterwards, then restores the saved scroll. With a service present it runs a
     * pending auto-play index or first-track request, but plays only on a stopped service or one
     * paused on another list.
     */
    private void bindPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter rvAdapter = new PlaylistAdapter(
                    this,
                    this, this, this.playlist,
                    R.layout.audio_list_row_audio72236);
            this.recyclerView.setAdapter(rvAdapter);
        } else {
            // notifyDataSetChanged will not cause the list to scroll
            PlaylistAdapter rvAdapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
            if (rvAdapter != null) {
                rvAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.playerService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean isStillSameList = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() ||
                      (this.playerService.isPaused() && !isStillSameList)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                if (this.playFirstOnLoad) {
                    boolean isStillSameList = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() ||
                            (this.playerService.isPaused() && !isStillSameList)) {
                        this.playTrack(0);
                    }
                } else {
                    // Must return here in order to not reset flag.
                    return;
                }
            }
            this.playFirstOnLoad = false;
        }
    }
    private void expandRefreshAction() {
        // Remember the request until the refresh menu item exists
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressWhenReady = pending;
    }
    /**
     * Repeat and shuffle modes are stored here under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences(
                "com.dradatec.karamna.AudioActivity",
                MODE_PRIVATE
        );
    }
    /**
     * Builds share text from title, album, artist and year, adding the uri for remote items.
     * Example: title Song, album A, artist B and a remote uri give Song (A, B) followed by the
     * uri, all inside listening_to. Without a title only the uri is used, with no metadata and no
     * remote check.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String mediaTitle = audioItem.title;
            boolean hasTitle = mediaTitle != null && mediaTitle.length() > 0;
            if (hasTitle) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    mediaTitle = mediaTitle + " (";
                    if (hasAlbum) {
                        mediaTitle = mediaTitle + album;
                        if (hasArtist) {
                            mediaTitle = mediaTitle + ", " + artist;
                        }
                        if (hasYear) {
                            mediaTitle = mediaTitle + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            mediaTitle = mediaTitle + artist;
                            if (hasYear) {
                                mediaTitle = mediaTitle + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                mediaTitle = mediaTitle + year;
                            }
                        }
                    }
                    mediaTitle = mediaTitle + ")";
                }
                if (audioItem.isRemote()) {
                    if (mediaTitle.length() > 0) {
                        mediaTitle = mediaTitle + " ";
                    }
                    mediaTitle = mediaTitle + audioItem.uri;
                }
                trackText = mediaTitle;
            } else {
                String defaultTitle = audioItem.uri;
                if (defaultTitle != null && defaultTitle.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        // Wrapped in listening_to; an empty track text gives "", so callers use their fallback.
        return trackText.length() > 0 ? this.getString(R.string.listening_to, trackText) : "";
    }
    /**
     * Scrolls to the row saved by saveListState in this activity's private preferences, or row 0
     * when none was saved.
     */
    private void restoreListScroll() {
        // Restore saved scroll state of list
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * The saved preference wins. readSavedShuffleMode returns null only without a preferences
     * object, and only then do the list's mode, the service's, or SEQUENTIAL apply.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Restore saved shuffle mode
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.playerService != null) {
                    shuffleMode = this.playerService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * Same order as resolveShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        // Restore saved repeat mode
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.playerService != null) {
                    repeatMode = this.playerService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
     * 0. The list's playback state and current index are saved too when a list exists.
     */
    private void saveListState() {
        // save the first visible item position and the playlist state
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Listeners and Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Reacts to player broadcasts; anything arriving while the service holds another list is
     * dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Ignore broadcasts for a playlist other than the one shown here
            if (!Audio72236.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int typeCode = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause early, as if playing, and resets the bar and time for
                    // the new track.
                    case Preparing:
                        if (Audio72236.this.playerService != null) {
                            Audio72236.this.setTrackTitle(
                                    Audio72236.this.playerService.getNowPlayingText());
                        }
                        Audio72236.this.updatePlayPauseVisibility(true);
                        Audio72236.this.stopTitleBlink();
                        if (Audio72236.this.seekBar != null) {
                            Audio72236.this.seekBar.setProgress(0);
                        }
                        Audio72236.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to empty unless it already shows no_track.
                    case Stopped:
                        if (Audio72236.this.seekBar == null) {
                            Audio72236.this.seekBar = (SeekBar)
                                    Audio72236.this.findViewById(R.id.seekbar);
                        }
                        if (Audio72236.this.seekBar != null) {
                            Audio72236.this.seekBar.setProgress(0);
                        }
                        Audio72236.this.setCurrentTimeText("0:00");
                        Audio72236.this.updatePlayPauseVisibility(false);
                        Audio72236.this.stopTitleBlink();
                        if (Audio72236.this.statusText != null &&
                                !Audio72236.this.statusText.equals(
                                        Audio72236.this.getString(R.string.no_track))) {
                            Audio72236.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also starts polling the position.
                    case Playing:
                        Audio72236.this.refreshPlaybackUi();
                        Audio72236.this.updatePlayPauseVisibility(true);
                        Audio72236.this.stopTitleBlink();
                        break;
                    // Paused starts the blink, which Playing, Preparing or Stopped later stops.
                    case Paused:
                        Audio72236.this.updatePlayPauseVisibility(false);
                        if (Audio72236.this.blinker != null) {
                            Audio72236.this.blinker.start();
                        }
                        break;
                }
                // Always refresh the adapter in case it's the currently playing object.
                RecyclerView.Adapter rvAdapter = Audio72236.this.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (Audio72236.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    Audio72236.this.seekBar.setProgress(position);
                    Audio72236.this.setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = Audio72236.this.getString(R.string.no_track);
                } else {
                    if (Audio72236.this.playerService != null) {
                        AudioService.PlaybackState state = Audio72236.this.playerService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                            Audio72236.this.statusText != null &&
                            !Audio72236.this.statusText.equals(
                                Audio72236.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                Audio72236.this.setTrackTitle(title);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio72236.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Applies the manager's replies. Loaded and expanded lists take the saved modes and go to the
     * service, adapter and icons; a missing saved list triggers an expansion; an expansion error
     * hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service without a list counts as the same.
                boolean isPlayingSameList = Audio72236.this.playerService != null &&
                        (Audio72236.this.playerService.getPlaylist() == null ||
                        Audio72236.this.playerService.getPlaylist().isSamePlaylist(Audio72236.this.playlist));
                // Apply the saved repeat and shuffle modes to the loaded list
                Playlist.RepeatMode repeatMode = Audio72236.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio72236.this.resolveShuffleMode();
                Playlist created = Audio72236_PlaylistManager.getSharedPlaylist();
                if (created != null) {
                    Audio72236.this.playlist = created;
                    Audio72236.this.playlist.repeatMode = repeatMode;
                    Audio72236.this.playlist.shuffleMode = shuffleMode;
                    Audio72236.this.commitPlaylistToService(Audio72236.this.playlist);
                    Audio72236.this.bindPlaylistAdapter();
                    Audio72236.this.updateShuffleIcon(Audio72236.this.resolveShuffleMode());
                    Audio72236.this.updateRepeatIcon(Audio72236.this.resolveRepeatMode());

                    // A loaded list is saved back to JSON at once; expanded lists are not saved
                    // here, as expandPlaylist already sets SAVE_AFTER_EXPANDING.
                    Audio72236.this.savePlaylist();

                    // When the service was on this list it is given the list directly, which also
                    // covers the case where commitPlaylistToService returned without setting it.
                    if (isPlayingSameList) {
                        Audio72236.this.playerService.setPlaylist(Audio72236.this.playlist);
                        Audio72236.this.playerService.startPosition = 0;
                    }

                    Audio72236.this.refreshPlaybackUi();
                    // As in onServiceConnected, a paused service on this list restarts the blink.
                    if (Audio72236.this.playerService != null &&
                            Audio72236.this.isCurrentPlaylistPlaying() &&
                            Audio72236.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio72236.this.blinker != null) {
                            Audio72236.this.blinker.start();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No current saved playlist exists
                Audio72236.this.expandPlaylist();
            } else if ("com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean isPlayingSameList = Audio72236.this.playerService != null &&
                        (Audio72236.this.playerService.getPlaylist() == null ||
                        Audio72236.this.playerService.getPlaylist().isSamePlaylist(Audio72236.this.playlist));
                // Apply the saved repeat and shuffle modes to the expanded list
                Playlist.RepeatMode repeatMode = Audio72236.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio72236.this.resolveShuffleMode();
                Playlist created = Audio72236_PlaylistManager.getSharedPlaylist();
                if (created != null) {
                    Audio72236.this.playlist = created;
                    Audio72236.this.playlist.repeatMode = repeatMode;
                    Audio72236.this.playlist.shuffleMode = shuffleMode;
                    Audio72236.this.commitPlaylistToService(Audio72236.this.playlist);
                    Audio72236.this.bindPlaylistAdapter();
                    Audio72236.this.updateShuffleIcon(Audio72236.this.resolveShuffleMode());
                    Audio72236.this.updateRepeatIcon(Audio72236.this.resolveRepeatMode());
                    if (isPlayingSameList) {
                        Audio72236.this.playerService.setPlaylist(Audio72236.this.playlist);
                        Audio72236.this.playerService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no list.
                Audio72236.this.collapseRefreshAction();
            } else if ("com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            } else if ("com.dradatec.karamna.Audio72236.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI.
                String statusName = intent.getStringExtra(
                    "com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio72236.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reports ringtone errors from SetRingtoneService as a toast; success is silent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Do nothing
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(intentAction)) {
                Toast.makeText(Audio72236.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Reconciles each cache record of the list with the files on disk and with the player's state,
     * in doInBackground, and returns whether any record changed so onPostExecute redraws only
     * then. The activity field starts null and must be assigned before execute, since
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
       Audio72236 activity = null;

       @Override
       protected Object doInBackground(Object[] params) {
           boolean playlistMoved = false;
           if (this.activity.playlist != null && this.activity.cacheService != null) {
               // autoCache decides whether file existence is checked; when isCacheEnabled returns
               // false, fileExists stays false and records flagged downloaded are reset to not
               // downloaded.
               boolean autoCache = CachePreferences.isCacheEnabled();
               boolean downloadDeferred = CachePreferences.isAutoDownloadEnabled();
               if (this.activity.playerService != null) {
                   boolean isCurrentList = this.activity.playlist.isSamePlaylist(
                           this.activity.playerService.getPlaylist());
                   // Only when the service holds this list is its current item used to find the
                   // foreground row.
                   AudioItem nowPlaying = isCurrentList ?
                           this.activity.playerService.getCurrentItem() : AudioItem.empty();
                   int trackCount = this.activity.playlist.size();
                   for (int i = 0; i < trackCount; i++) {
                       // Cancellation is checked per row, returning what has changed so far.
                       if (isCancelled()) {
                           return playlistMoved;
                       }
                       AudioItem audioItem = this.activity.playlist.getItem(i);
                       if (audioItem == null) {
                           continue;
                       }
                       String fromUri = audioItem.uri;
                       boolean isForegroundTrack = audioItem.isSameAs(nowPlaying);
                       if (this.activity.cacheService.isInCache(fromUri)) {
                           CacheItem item = this.activity.cacheService.
                                   getCacheItem(fromUri);
                           // A record flagged downloaded whose file cannot be confirmed is reset
                           // to not downloaded.
                           if (item.downloaded) {
                               boolean fileExists = false;
                               if (autoCache &&
                                       this.activity.cacheService != null &&
                                       item.fileName != null && item.fileName.length() > 0) {
                                   // confirm location and usability of cached file
                                   String cacheFilename = this.activity.cacheService.getFilePath(item.fileName);
                                   File cacheFile = new File(cacheFilename);
                                   fileExists =  cacheFile.exists();
                               }
                               if (!fileExists) {
                                   this.activity.cacheService.setDownloaded(fromUri, false);
                                   playlistMoved = true;
                               }
                           } else {
                               // DOWNLOADED must be verified against the file
                               if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                   boolean fileExists = false;
                                   if (autoCache &&
                                       this.activity.cacheService != null &&
                                       item.fileName != null && item.fileName.length() > 0) {
                                       // confirm location and usability of cached file
                                       String cacheFilename = this.activity.cacheService.getFilePath(
                                               item.fileName);
                                       File cacheFile = new File(cacheFilename);
                                       fileExists = cacheFile.exists();
                                   }
                                   if (fileExists) {
                                       this.activity.cacheService.setDownloaded(fromUri, true);
                                   } else {
                                       this.activity.cacheService.setState(fromUri,
                                               CacheItem.CacheState.NONE);
                                   }
                                   playlistMoved = true;
                               }
                           }
                           // The state comes from the record read above, before any setState in
                           // this pass.
                           CacheItem.CacheState cacheState = item.state;
                           // When isAutoDownloadEnabled is true, queued downloadable items that
                           // are not live streams start downloading without autoplay.
                           if (downloadDeferred && cacheState == CacheItem.CacheState.QUEUED) {
                               // Must not be a local stored track or a live stream
                               if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                   boolean autoplay = false;
                                   this.activity.cacheService.downloadFile(audioItem.uri, autoplay);
                               }
                           } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                      cacheState == CacheItem.CacheState.STREAMING) {
                               if (!isCurrentList || !isForegroundTrack) {
                                   this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                   playlistMoved = true;
                               }
                           }
                       }
                       // The foreground track's record mirrors the player: STREAMING or PLAYING
                       // while playing, PAUSED while paused, and untouched when stopped.
                       if (isCurrentList && isForegroundTrack) {
                           CacheItem.CacheState cacheState;
                           // Always reflect this correctly on UI
                           if (this.activity.playerService.isPlaying()) {
                               if (this.activity.playerService.isStreaming()) {
                                   cacheState = CacheItem.CacheState.STREAMING;
                               } else {
                                   cacheState = CacheItem.CacheState.PLAYING;
                               }
                               this.activity.cacheService.setState(fromUri, cacheState);
                               playlistMoved = true;
                           } else if (this.activity.playerService.isPaused()) {
                               cacheState = CacheItem.CacheState.PAUSED;
                               this.activity.cacheService.setState(fromUri, cacheState);
                               playlistMoved = true;
                           }
                       }
                   }
               } else {
                   int trackCount = this.activity.playlist.size();
                   for (int i = 0; i < trackCount; i++) {
                       if (isCancelled()) {
                           return playlistMoved;
                       }
                       AudioItem audioItem = this.activity.playlist.getItem(i);
                       if (audioItem == null) {
                           continue;
                       }
                       String fromUri = audioItem.uri;
                       if (this.activity.cacheService.isInCache(fromUri)) {
                           CacheItem item = this.activity.cacheService.
                                   getCacheItem(fromUri);
                           if (item.downloaded) {
                               boolean fileExists = false;
                               if (autoCache &&
                                       this.activity.cacheService != null &&
                                       item.fileName != null && item.fileName.length() > 0) {
                                   // confirm location and usability of cached file
                                   String cacheFilename = this.activity.cacheService.getFilePath(item.fileName);
                                   File cacheFile = new File(cacheFilename);
                                   fileExists =  cacheFile.exists();
                               }
                               if (!fileExists) {
                                   this.activity.cacheService.setDownloaded(fromUri, false);
                                   playlistMoved = true;
                               }
                           } else {
                               // DOWNLOADED must be verified against the file
                               if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                   boolean fileExists = false;
                                   if (autoCache &&
                                       this.activity.cacheService != null &&
                                       item.fileName != null && item.fileName.length() > 0) {
                                       // confirm location and usability of cached file
                                       String cacheFilename = this.activity.cacheService.getFilePath(item.fileName);
                                       File cacheFile = new File(cacheFilename);
                                       fileExists = cacheFile.exists();
                                   }
                                   if (fileExists) {
                                       this.activity.cacheService.setDownloaded(fromUri, true);
                                   } else {
                                       this.activity.cacheService.setState(fromUri,
                                               CacheItem.CacheState.NONE);
                                   }
                                   playlistMoved = true;
                               }
                           }
                       }
                   }
               }
           } else if (this.activity.playlist != null) {
               AudioCacheService service = this.activity.cacheService;
           }
           return playlistMoved;
       }
       @Override
       protected void onPostExecute(Object result) {
           // Redraws only when the task was not cancelled, something changed and the recycler
           // exists.
           Boolean playlistMoved = (Boolean) result;
           // Do not refresh if no files have changed status
           if (!isCancelled() && playlistMoved && this.activity.recyclerView != null) {
               RecyclerView.Adapter rvAdapter = this.activity.recyclerView.getAdapter();
               if (rvAdapter != null) {
                   rvAdapter.notifyDataSetChanged();
               }
           }
       }
       @Override
       protected void onCancelled() {
       }
    }
    //endregion
}
