/*
 * Shows a fixed audio playlist in a RecyclerView under a control bar (play, pause, stop, previous,
 * next, shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built at once from resource arrays or loaded, expanded and saved
 * by Audio269202_PlaylistManager, which replies through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist; syncServicePlaylist then lines the service's
 * copy up with it. AudioServiceReceiver updates the controls from state, position, text and error
 * broadcasts, but only while the service is playing this activity's playlist. A per-track context
 * menu sets a ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, shares the track, or opens a track info dialog filled by background
 * tasks. Services are bound and receivers registered in onStart and released in onStop, and the
 * shuffle and repeat modes are kept in shared preferences.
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
 * Acts as the listener for its own buttons and for the PlaylistAdapter rows, so every user action
 * arrives in onClick, onTrackClicked, onCreateTrackContextMenu or onContextItemSelected, and every
 * answer from the services arrives through the inner BroadcastReceiver classes below.
 */
public class Audio269202 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener {
    /**
     * Static, so all instances of this activity share one AdPolicy; isAdAllowed asks it with the
     * key "none" each time the superclass wants to know whether ads may show.
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    /**
     * Ids for the managed dialogs. GETTING_TRACK_INFO_DIALOG is a progress dialog whose
     * onPrepareDialog starts the fetch; TRACK_INFO_DIALOG shows the result, and onPrepareDialog
     * fills it from the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes for the storage permission request; the same values are kept in
     * pendingRequestType and mapped back to a RingtoneManager type by
     * requestStoragePermissionThenSet and onRequestPermissionsResult, so each must stay distinct.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id of
     * every entry is the playlist index of the track the menu was opened for.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_STREAM = 14;
    private static final int PLAY_DOWNLOAD = 15;
    private static final int TRACK_PAUSE = 16;
    private static final int TRACK_STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_CACHED = 19;
    private static boolean firstLaunch = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Root of the inflated track info layout; set in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState, so it is null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog plus its scroll offset; filled by showTrackInfo and the
     * tag callback, written to the saved state bundle and read back in onCreate so the dialog
     * looks the same after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Set when the info menu item is chosen, read by
     * onPrepareDialog to start the fetch, cleared by showTrackInfo or a cancel, and saved as a
     * parcelable so a recreated activity can start over.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch came back null; isNewInfoHtml compares against
     * it to skip a second attempt. Volatile, so a write from another thread is seen by the next
     * read.
     */
    volatile String lastBadInfoHtml;
    /**
     * Cancelled and dropped in onStop so a sync does not keep running against an activity that has
     * unbound its services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background colour of the control bar, kept by applyThemeColor when a colour other than -1 is
     * given.
     */
    private int controlsBackgroundColor;
    /**
     * Resource id handed to ResourceHelper.getTitle to build the share text when no track text is
     * available; -1 as set in the constructor.
     */
    int fallbackTitleId;
    /**
     * Whether the playlist goes through the playlist manager service instead of being built in
     * place; decides what onRestart reloads and whether onStop saves, and survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * present; onServiceConnected and refreshPlaylistAdapter consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item of the options menu; null before the menu exists or when the menu has no
     * refresh action, in which case startRefresh only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a refresh was requested while refreshMenuItem was null; onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the view
     * only when it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so the adapter then shows the service's current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. Several places compare it
     * with R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Views looked up lazily; seekBar and trackTitleView are nulled in onStop so the next use
     * finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The sound request waiting for a permission answer: the request code and the track index, -1
     * in both when nothing waits. Every exit path of the permission flow resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; almost every playback
     * call checks it for null first.
     */
    private AudioService audioService;
    /**
     * Default play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls and for active shuffle and repeat icons; secondaryColor tints
     * them when inactive. applyThemeColors sets both.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still pending is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Decide which entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on
     * them; share is off in both the context menu and the options menu by default.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;

    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;

    /**
     * Next visibility the blink runnable applies to the current-time view; it flips on each tick.
     */
    private boolean titleBlinkOn;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once when
     * both service and playlist are ready, then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Connections to AudioService and AudioCacheService; created once in the constructor so the
     * same objects are passed to bindService and unbindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;

    /**
     * Set from the return value of bindService in onStart and again on connection, so onStop
     * unbinds only when a bind was accepted.
     */
    private boolean cacheBound;

    /**
     * Local broadcast manager used to register the three receivers in onStart and unregister them
     * in onStop; a null receiver field means it is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Restarted whenever playback is paused and stopped by stopTitleBlink and onDestroy.
     */
    private BlinkTimer titleBlinker;

    /**
     * Progress loop: each run moves the seek bar and time text, then posts itself again while
     * playing.
     */
    private Runnable progressUpdater;

    public Audio269202() {
        this.fallbackTitleId = -1;

        this.controlsBackgroundColor = 0;

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        // Translucent white in ARGB form, used until applyThemeColors replaces it in onCreate.
        this.primaryColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;

        this.serviceBound = false;
        this.bindRequested = false;

        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;

        this.shareMenuEnabled = false;
        this.shareMenuVisible = false;

        this.titleBlinkOn = false;

        // -1 until onCreate reads the display rotation.
        this.displayRotation = -1;

        this.autoPlayTrack = -1;

        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(
                    final ComponentName name, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service taken from its
                // serviceReference; get() may give null, which the null checks on audioService
                // below cover.
                Audio269202.this.audioService =
                        (AudioService) ((ServiceBinder) binder)
                                .serviceReference.get();

                Audio269202.this.serviceBound = true;

                // The UI is refreshed now because every earlier refreshPlaybackUi ran without a
                // service and showed the stopped state.
                Audio269202.this.refreshPlaybackUi();

                // A service already paused on this playlist restarts the blinking time, which the
                // Paused broadcast would have done had the activity been listening at that moment.
                if (Audio269202.this.audioService != null &&
                        Audio269202.this.isPlayingPlaylist()) {
                    final AudioService.PlaybackState state =
                            Audio269202.this.audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Paused) {
                        final BlinkTimer titleBlinker =
                                Audio269202.this.titleBlinker;

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

                // Reconciles the two playlists. autoPlayAllowed is worked out first: true when the
                // service is stopped, or paused on another playlist; a service paused on this same
                // playlist is not taken over by auto play.
                if (Audio269202.this.playlist != null &&
                        Audio269202.this.audioService != null) {
                    final PlaylistAdapter adapter;
                    final Playlist servicePlaylist =
                            Audio269202.this.audioService.getPlaylist();
                    boolean autoPlayAllowed = Audio269202.this.audioService.isStopped() ||
                            (Audio269202.this.audioService.isPaused() && !Audio269202.this.playlist.isSamePlaylist(servicePlaylist));

                    if (servicePlaylist != null &&
                            servicePlaylist.size() != 0) {
                        // Same playlist: the activity adopts the service's instance so the list
                        // shows the service's current track and state; auto play and start
                        // position are reset so binding alone starts nothing. A different
                        // non-empty service playlist is left alone.
                        if (Audio269202.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio269202.this.playlist = servicePlaylist;

                            Audio269202.this.audioService.startPosition = 0;

                            Audio269202.this.audioService.setAutoPlay(false);

                            adapter = (PlaylistAdapter)
                                    Audio269202.this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so it gets this activity's
                        // playlist, again with auto play off so nothing starts by itself.
                        Audio269202.this.audioService.setPlaylist(Audio269202.this.playlist);

                        Audio269202.this.audioService.startPosition = 0;

                        Audio269202.this.audioService.setAutoPlay(false);
                    }

                    // A requested auto-play track is consumed once whether or not it played, so
                    // reconnecting later cannot replay it; it also cancels a pending play of the
                    // first track.
                    if (Audio269202.this.autoPlayTrack >= 0) {
                        if (autoPlayAllowed) {
                            Audio269202.this.playTrack(Audio269202.this.autoPlayTrack);
                        }

                        Audio269202.this.autoPlayTrack = -1;
                        Audio269202.this.autoPlayPending = false;
                    }
                    else if (Audio269202.this.autoPlayPending) {
                        Audio269202.this.playTrack(0);

                        Audio269202.this.autoPlayPending = false;
                    }
                }

                // The icons are refreshed now because getShuffleMode and getRepeatMode may fall
                // back to the service once it is known.
                Audio269202.this.updateShuffleIcon(
                        Audio269202.this.getShuffleMode());
                Audio269202.this.updateRepeatIcon(
                        Audio269202.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(
                    final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio269202.this.serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(
                    final ComponentName name, final IBinder binder) {
                // The cache service is taken from the binder the same way as the audio service.
                Audio269202.this.cacheService =
                        (AudioCacheService) ((ServiceBinder) binder)
                                .serviceReference.get();

                Audio269202.this.cacheBound = true;

                // Sets audio_cache.dat as the current cache file before calling mergeAndDeleteFile
                // with the activity-named cache file, so the current file is chosen before the
                // merge call is made.
                Audio269202.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio269202.this.cacheService.mergeAndDeleteFile("Audio269202_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(
                    final ComponentName name) {
                Audio269202.this.cacheBound = false;

                // Dropped with the cache connection.
                Audio269202.this.pendingTask = null;
            }
        };

        // Makes the current time blink while playback is paused.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies titleBlinkOn and then flips it, so the time view alternates
                // between visible and invisible; the BlinkTimer decides how often this runs.
                // Without a time view nothing flips.
                if (Audio269202.this.currentTimeView != null) {
                    if (Audio269202.this.titleBlinkOn) {
                        Audio269202.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio269202.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio269202.this.titleBlinkOn =
                            !Audio269202.this.titleBlinkOn;
                }
            }
        });

        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio269202.this.audioService != null) {
                    if (Audio269202.this.seekBar != null) {
                        final int progress;

                        // getCurrentPosition returns -1 when no position is known; that case shows
                        // the zero time text.
                        progress = Audio269202.this.audioService
                                .getCurrentPosition();

                        if (progress != -1) {
                            Audio269202.this.seekBar.setProgress(progress);

                            Audio269202.this.setCurrentTimeText(
                                    TimeFormatter.format(progress));
                        }
                        else {
                            // The bar receives -1 here; ProgressBar clamps progress into its
                            // range, so it shows the start.
                            Audio269202.this.seekBar.setProgress(
                                    progress);

                            Audio269202.this.setCurrentTimeText("0:00");
                        }

                        // Re-posting only while playing lets the loop end by itself on pause or
                        // stop; refreshPlaybackUi and the Playing broadcast start it again.
                        if (Audio269202.this.audioService
                                .isPlaying()) {
                            // Refresh progress after a second
                            Audio269202.this.seekBar.postDelayed(
                                    Audio269202.this.progressUpdater,
                                    1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * True only when external storage is mounted read-write, which setTrackAsSound requires before
     * a track can be made a system sound.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the menu item
     * yet, it only sets refreshSpinning, and onCreateOptionsMenu calls this method again once the
     * item exists.
     */
    private void startRefresh() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.refreshSpinning = false;
        }
        else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred request, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefresh() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop clears the field; without one nothing changes. With the service playing this playlist
     * the bar shows real values, otherwise everything is reset to the stopped look.
     */
    private void refreshPlaybackUi() {
        if ((this.seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null &&
                    this.isPlayingPlaylist()) {
                final int progress, duration;

                this.seekBar.setEnabled(true);

                // With a track loaded the bar's maximum is the duration, so progress and seeks use
                // the same units as getCurrentPosition and seekTo.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when nothing meaningful shows: no view yet, no
                    // status, or the no_track text. An error message set by the ERROR broadcast
                    // stays.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(
                                    R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    progress = this.audioService.getCurrentPosition();

                    if (progress != -1) {
                        this.seekBar.setProgress(progress);

                        this.setCurrentTimeText(TimeFormatter
                                        .format(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);

                        this.setCurrentTimeText("0:00");
                    }

                    // getDuration returns -1 when the length is unknown, for which the zero time
                    // text is shown.
                    duration = this.audioService.getDuration();

                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter
                                .format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the progress loop; while paused or stopped the bar keeps the position
                    // just set.
                    if (this.audioService.isPlaying()) {
                        // Refresh progress after a second
                        this.seekBar.postDelayed(this.progressUpdater,
                                1000L);
                    }
                }
                else {
                    // Playing this playlist but no track loaded: the bar stays enabled at zero.
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh. Only drags by the user seek, and
                // only while this playlist is the one playing; the time text follows the thumb in
                // either case.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
                                if (fromUser &&
                                        Audio269202.this.audioService != null) {
                                    if (Audio269202.this.isPlayingPlaylist()) {
                                        Audio269202.this.audioService.seekTo(
                                                progress);
                                    }

                                    Audio269202.this.setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    final SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    final SeekBar seekBar) {
                            }
                        });

                // Called whenever the bar was enabled, so the play and pause buttons match the
                // service state.
                this.updatePlayPauseButtons(
                        this.audioService.isPlaying());
            }
            else {
                // Service missing or playing another playlist: the bar is disabled and the title
                // shows no_track, so a seek cannot reach someone else's playlist.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(
                        this.getString(R.string.no_track));
                this.stopTitleBlink();

                // The list is redrawn so rows reflect that this playlist is not playing.
                final RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        final Intent savePlaylistIntent;

        // The save request goes to Audio269202_PlaylistManager; only the file name travels as an
        // extra.
        savePlaylistIntent = new Intent(
                        "com.dradatec.karamna.Audio269202.PlaylistManager.action.SAVE",
                        null, this,
                        Audio269202_PlaylistManager.class);

        savePlaylistIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio269202_playlist.json");

        // The playlist is handed over through the static setCurrentPlaylist before the service is
        // started, not inside the intent.
        Audio269202_PlaylistManager.setCurrentPlaylist(
                this.playlist);

        this.startService(savePlaylistIntent);
    }

    /**
     * Stops blinking and forces the time visible; without a time view it does nothing, not even
     * stopping the timer.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null) {
            if (this.currentTimeView != null) {
                this.titleBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds share text for a track. A title with any of artist, album or year becomes "title
     * (details)" joined by commas: title Song, artist A, year 1999 gives "Song (A, 1999)". The URI
     * is appended when isUrlVisible says so. Without a title only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText;
        final String text;

        nowPlayingText = "";

        if (audioItem != null) {
            final String title = audioItem.title;

            if (title != null && title.length() > 0) {
                final String artist;
                final String album;
                final String year;
                final boolean haveArtist;
                final boolean haveAlbum;
                final boolean haveYear;

                nowPlayingText = title;

                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                haveArtist =
                        artist != null && artist.length() > 0;
                haveAlbum =
                        album != null && album.length() > 0;
                haveYear =
                        year != null && year.length() > 0;

                // Only the fields present are joined, with ", " between them and no leading comma;
                // album and year alone give "(Album, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveAlbum) {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // A space separates the URI from earlier text; nowPlayingText is never empty here
                // because the title was non-empty.
                if (audioItem.isUrlVisible()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title only the URI is used, even if isUrlVisible is false, and artist,
                // album and year are ignored.
                final String sourceUri = audioItem.uri;

                if (sourceUri != null && sourceUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in R.string.listening_to; an empty one gives "".
        text = nowPlayingText.length() > 0
                ? this.getString(R.string.listening_to, nowPlayingText) : "";

        return text;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadPlaylistIntent;

        loadPlaylistIntent = new Intent(
                        "com.dradatec.karamna.Audio269202.PlaylistManager.action.LOAD",
                        null, this,
                        Audio269202_PlaylistManager.class);

        loadPlaylistIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio269202_playlist.json");

        loadPlaylistIntent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        this.startService(loadPlaylistIntent);
    }

    /**
     * Final step of every info fetch. It clears the task and pending item at once, then posts the
     * dialog work to the handler, so it can be called from a fetch callback and the dialogs are
     * still handled on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata2 trackData) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                final public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a new one and onPrepareDialog runs again.
                    Audio269202.this.removeDialog(
                            GETTING_TRACK_INFO_DIALOG);

                    // Statistics are shown only for real metadata: null and the object returned by
                    // TrackMetadata2.empty(), compared by reference, both lead to the basic info
                    // branch.
                    if (trackData != null &&
                            trackData != TrackMetadata2.empty()) {

                        final String linesep;

                        linesep = System.getProperty(
                                "line.separator");

                        // A non-empty song title from the metadata goes under the track title
                        // after a blank line, two line separators.
                        if (trackData.getSongTitle().length() > 0) {
                            Audio269202.this.trackInfoTitle =
                                    audioItem.title + linesep +
                                            linesep +
                                            trackData.getSongTitle();
                        }
                        else {
                            Audio269202.this.trackInfoTitle =
                                    audioItem.title;
                        }

                        // The statistics text puts online or offline status, current and unique
                        // listeners, peak, maximum and bitrate each on its own line, using the
                        // format strings and values of trackData.
                        Audio269202.this.trackInfoShoutcast =
                                Audio269202.this.getString(
                                        trackData.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        linesep +
                                        Audio269202.this.getString(
                                                R.string.metadata_current_listeners,
                                                trackData.currentListeners,
                                                trackData.uniqueListeners) +
                                        linesep +
                                        Audio269202.this.getString(
                                                R.string.metadata_peak_listeners,
                                                trackData.peakListeners) +
                                        linesep +
                                        Audio269202.this.getString(
                                                R.string.metadata_max_listeners,
                                                trackData.maxListeners) +
                                        linesep +
                                        Audio269202.this.getString(
                                                R.string.metadata_bitrate,
                                                trackData.bitrate);
                    }
                    else {
                        Audio269202.this.trackInfoTitle =
                                audioItem.title;
                        Audio269202.this.trackInfoShoutcast =
                                "";
                    }

                    // Artist, album and year are blanked on every call; for file tracks the tag
                    // callback fills them after this runnable has run.
                    Audio269202.this.trackInfoArtist =
                            "";
                    Audio269202.this.trackInfoAlbum =
                            "";
                    Audio269202.this.trackInfoYear =
                            "";
                    Audio269202.this.trackInfoDescription =
                            audioItem.description;

                    // A new dialog opens scrolled to the top; only a saved state restores a
                    // different offset.
                    Audio269202.this.trackInfoScrollY =
                            0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    Audio269202.this.showingTrackInfo =
                            true;

                    Audio269202.this.showDialog(TRACK_INFO_DIALOG);

                    // The label tells whether the URI had failed its last fetch; after a null
                    // result lastBadInfoHtml equals the URI, so this records "Invalid 7.html".
                    Analytics.logEvent("Audio",
                            "Show Track Info",
                            Audio269202.this
                                    .isNewInfoHtml(audioItem.uri)
                                    ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button: secondaryColor with the plain shuffle drawable when sequential,
     * primaryColor on the current drawable when shuffling. Without the button nothing happens.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon;

        shuffleIcon = (ImageButton)this.findViewById(
                R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int colorId;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    colorId = this.secondaryColor;
                    break;

                case SHUFFLE:
                    colorId = this.primaryColor;
                    break;

                // Any other mode gets the inactive look and returns early, so the common tint
                // after the switch is skipped.
                default:
                    shuffleIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(
                            this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(
                    colorId,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and the service's, tints the icon, saves the mode
     * as PLAYLIST_MODE and shows toastText if it is non-empty. getShuffleMode reads the saved
     * value first, so saving makes the change stick across launches.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastText) {
        final SharedPreferences playerPreferences;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            // Only turning shuffle on reorders; turning it off just stores the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            final Playlist servicePlaylist;

            servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                // The activity's playlist was already shuffled above, so the service's copy is
                // shuffled again only when isEqualTo reports the two differ; with no activity
                // playlist the service's copy is shuffled on its own.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (this.playlist != null) {
                        if (!servicePlaylist.isEqualTo(this.playlist)) {
                            servicePlaylist.shuffle();
                        }
                    }
                    else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        playerPreferences = this.getPlayerPreferences();

        if (playerPreferences != null) {
            final SharedPreferences.Editor editor;

            editor = playerPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Tints the repeat button: OFF shows the plain drawable in secondaryColor, ONE_TRACK the
     * repeat-one drawable and ALL_TRACKS the plain drawable, both in primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon;

        repeatIcon = (ImageView)this.findViewById(
                R.id.indicator_repeat);

        if (repeatIcon != null) {
            int colorId;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable
                                            .ic_repeat_black_24dp));
                    colorId = this.secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable
                                            .ic_repeat_one_black_24dp));
                    colorId = this.primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable
                                            .ic_repeat_black_24dp));
                    // This theme colour filter is replaced by the primaryColor filter after the
                    // switch, so the shown tint is primaryColor.
                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeAttrColor(this,
                                    R.attr.colorPrimary));
                    colorId = this.primaryColor;
                    break;

                // Any other mode gets the inactive look and returns before the common tint.
                default:
                    repeatIcon.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(
                    colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, tints the icon, saves it as
     * REPEAT_MODE and shows toastText if non-empty. Unlike shuffle, the service takes the mode
     * through setRepeatMode instead of a field on its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastText) {
        final SharedPreferences playerPreferences;

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        playerPreferences = this.getPlayerPreferences();

        if (playerPreferences != null) {
            final SharedPreferences.Editor editor;

            editor = playerPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons report to positiveListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        positiveListener)
                .setNegativeButton(android.R.string.cancel,
                        positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when something is playing and it is this playlist; otherwise play shows, so
     * the two buttons never show at once. Buttons are looked up on demand.
     */
    private void updatePlayPauseButtons(final boolean anyPlaying) {
        int playVisibility;
        int pauseVisibility;

        if (anyPlaying && this.isPlayingPlaylist()) {
            pauseVisibility = View.VISIBLE;
            playVisibility = View.GONE;
        }
        else {
            pauseVisibility = View.GONE;
            playVisibility = View.VISIBLE;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playVisibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * True for a non-null URI that is not the last one whose info failed. With lastBadInfoHtml
     * "u1", "u2" gives true and "u1" gives false; null gives false.
     */
    private boolean isNewInfoHtml(final String audioUri) {
        return audioUri != null &&
                (this.lastBadInfoHtml == null ||
                        !audioUri.equals(this.lastBadInfoHtml));
    }

    /**
     * Empty or null text shows nothing; the single Toast is created once and its text replaced.
     */
    private void showToast(final String text) {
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
     * Maps a RingtoneManager type to its display name for messages; other types throw
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final int stringResourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(stringResourceId);
    }

    /**
     * Checks in order external storage, a playlist, a valid item, that it is not a live stream
     * and, for ringtones only, a phone radio; the first failing check shows its message. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type, and answers
     * through SetRingtoneReceiver.
     */
    private void setTrackAsSound(final int index, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;

                audioItem = null;

                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // message instead of an exception.
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        final Intent intent;

                        intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);

                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is stored first so
     * the permission callback can pick it up. Without storage permission it asks, with an
     * explanation dialog first when Android says one should be shown; with the permission it sets
     * the sound now and clears the request.
     */
    private void requestStoragePermissionThenSet(final int permissionRequestCode, final int index) {
        final boolean haveExternalStoragePermission;

        this.pendingRequestType = permissionRequestCode;
        this.pendingTrackIndex = index;

        haveExternalStoragePermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!haveExternalStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog, final int which){
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, back and any unknown button all drop the pending
                                        // request so a later permission result does nothing stale.
                                        Audio269202.this.pendingRequestType = -1;
                                        Audio269202.this.pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code so
                                        // onRequestPermissionsResult maps the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Audio269202.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio269202.this.pendingRequestType);
                                        break;

                                    default:
                                        Audio269202.this.pendingRequestType = -1;
                                        Audio269202.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInterface) {
                                Audio269202.this.pendingRequestType = -1;
                                Audio269202.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        }
        else {
            // The request code picks the RingtoneManager type; an unknown code sets nothing but
            // still clears the request below.
            switch (permissionRequestCode) {
                case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                    this.setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Below Android M apps may write system settings without asking, so the answer is true; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result;

        result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of setting a sound when system settings cannot be written. Stores the request,
     * explains in a dialog, and on OK opens the system screen for this package; onActivityResult
     * continues with the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int index) {
        this.pendingRequestType = permissionRequestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialog, final int which){
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio269202.this.pendingRequestType = -1;
                                Audio269202.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent;

                                intent = new Intent(android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse(
                                        "package:com.dradatec.karamna"));

                                Audio269202.this.startActivityForResult(
                                        intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;

                            default:
                                Audio269202.this.pendingRequestType = -1;
                                Audio269202.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialogInterface) {
                        Audio269202.this.pendingRequestType = -1;
                        Audio269202.this.pendingTrackIndex = -1;
                    }
                });
    }

    /* Brings the service's playlist in line with a newly loaded one. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens unless both a service and a new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist =
                    this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.clearCache();

                // A different instance is only aligned when it describes the same playlist; for a
                // different playlist the method returns before setPlaylist, so the service keeps
                // playing its own.
                if (servicePlaylist != newPlaylist) {
                    int pos;

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is the track the
                    // service is actually playing; otherwise the current item is looked up in the
                    // new playlist, by item first and by URI next. Example: current item at index
                    // 4 in the new list sets index 4.
                    pos = servicePlaylist.getCurrentIndex();

                    if (pos == -1 ||
                            !AudioItem.isSameTrack(
                                    servicePlaylist.getItem(pos),
                                    this.audioService.getCurrentItem())) {
                        final AudioItem backupItem =
                                this.audioService.getCurrentItem();

                        if (backupItem != null) {
                            pos = newPlaylist.indexOf(backupItem);

                            if (pos == -1) {
                                pos = newPlaylist.indexOf(backupItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }

                    // An index the new playlist does not hold, such as -1 when the track is gone,
                    // leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The new playlist takes the service's playback state so the list shows the same
                // play or pause state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service's playlist is the same instance, the same playlist, or
            // absent; the start position is reset so the handover does not seek.
            this.audioService.setPlaylist(newPlaylist);

            this.audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is doing for this playlist. The activity field must be set before execute, and
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269202 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item, stopping early on cancel, and returns whether any cache entry
         * was changed. With a bound audio service it also fixes playing, streaming and paused
         * states; without one it only checks files.
         */
        @Override
        protected final Object doInBackground(final Object[] runParams) {
            boolean cachingEnabled;
            boolean streamingOnly;
            boolean updated;
            AudioItem audioItem;
            String uri;
            int i;
            int itemCount;

            updated = false;

            if (this.activity.playlist != null &&
                    this.activity.cacheService != null) {
                // Read once per pass; the second flag gates the automatic download of queued items
                // below.
                cachingEnabled = CachePreferences.isCacheEnabled();
                streamingOnly = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist;
                    AudioItem currentTrack;
                    boolean currentTrackMatches;

                    updated = false;

                    // Playback states are only written when the service plays this playlist;
                    // otherwise currentTrack is a placeholder item for isSameAs to compare
                    // against.
                    playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    if (playingThisPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    itemCount = this.activity.playlist.size();

                    for (i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        if ((audioItem = this.activity.playlist.getItem(i)) != null) {
                            final CacheItem.CacheState cacheState;
                            boolean cached;
                            CacheItem cacheItem;

                            uri = audioItem.uri;
                            currentTrackMatches = audioItem.isSameAs(currentTrack);

                            if (this.activity.cacheService.isInCache(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);

                                // An entry marked downloaded stays so only if caching is on and
                                // its file exists; otherwise the mark is removed, for example
                                // after the file was deleted outside the app.
                                if (cacheItem.downloaded) {
                                    cached = false;

                                    if (cachingEnabled) {
                                        if (this.activity.cacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                final File file;

                                                file = new File(
                                                        this.activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!cached) {
                                        this.activity.cacheService.setDownloaded(uri,
                                                false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;

                                    if (cachingEnabled) {
                                        if (this.activity.cacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                final File file;

                                                file = new File(
                                                        this.activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (cached) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                                cacheState = cacheItem.state;

                                // A queued entry starts downloading when the flag is set and the
                                // track is downloadable and not a live stream.
                                if (streamingOnly &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            this.activity.cacheService.downloadFile(
                                                    audioItem.uri, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !currentTrackMatches) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The playing track's entry gets STREAMING or PLAYING from the
                            // service, or PAUSED while paused; a stopped service leaves it as it
                            // is.
                            if (playingThisPlaylist && currentTrackMatches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run, so no playback state is
                    // touched.
                    itemCount = this.activity.playlist.size();

                    for (i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        if ((audioItem = this.activity.playlist.getItem(i)) != null) {
                            boolean cached;
                            CacheItem cacheItem;

                            uri = audioItem.uri;

                            if (this.activity.cacheService.isInCache(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    cached = false;

                                    if (cachingEnabled) {
                                        if (this.activity.cacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                final File file;

                                                file = new File(
                                                        this.activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!cached) {
                                        this.activity.cacheService.setDownloaded(uri,
                                                false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;

                                    if (cachingEnabled) {
                                        if (this.activity.cacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                final File file;

                                                file = new File(
                                                        this.activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }

                                    if (cached) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(final Object runResult) {
            final boolean updated;
            final RecyclerView.Adapter adapter;

            // doInBackground always returns a Boolean, so this cast holds.
            updated = (Boolean)runResult;

            // A cancelled or unchanged pass leaves the list as it is.
            if (!this.isCancelled() &&
                    updated &&
                    this.activity.recyclerView != null) {
                adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                                    final Intent intent) {
            final String action;

            action = intent.getAction();

            if ("com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying;
                Playlist currentPlaylist;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                wasPlaying = false;

                if (Audio269202.this.audioService != null) {
                    // Worked out before the playlist is replaced: true when the service has no
                    // playlist or is on the one this activity showed, in which case the service is
                    // handed the new one below.
                    wasPlaying = Audio269202.this.audioService.getPlaylist() == null ||
                            Audio269202.this.audioService.getPlaylist()
                                    .isSamePlaylist(Audio269202.this.playlist);
                }

                // Modes are read before the swap so the loaded playlist keeps the modes the user
                // chose, not those stored with it.
                repeatMode = Audio269202.this.getRepeatMode();

                shuffleMode =
                        Audio269202.this.getShuffleMode();

                currentPlaylist =
                        Audio269202_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Audio269202.this.playlist = currentPlaylist;
                    Audio269202.this.playlist.repeatMode =
                            repeatMode;
                    Audio269202.this.playlist.shuffleMode =
                            shuffleMode;

                    // The service is aligned first so refreshPlaylistAdapter's auto-play checks
                    // see the new state.
                    Audio269202.this.syncServicePlaylist(Audio269202.this.playlist);

                    Audio269202.this.refreshPlaylistAdapter();

                    Audio269202.this.updateShuffleIcon(
                            Audio269202.this.getShuffleMode());
                    Audio269202.this.updateRepeatIcon(
                            Audio269202.this.getRepeatMode());

                    // A loaded playlist is written back at once through savePlaylist.
                    Audio269202.this.savePlaylist();

                    if (wasPlaying) {
                        // Given to the service even after syncServicePlaylist, which returns early
                        // for a different playlist; a service with no playlist also ends up here.
                        Audio269202.this.audioService.setPlaylist(Audio269202.this.playlist);

                        Audio269202.this.audioService.startPosition = 0;
                    }

                    // The control bar and blinking are rebuilt, as on connection, because the
                    // playlist the UI compares against has changed.
                    Audio269202.this.refreshPlaybackUi();

                    if (Audio269202.this.audioService != null &&
                            Audio269202.this.isPlayingPlaylist()) {
                        final AudioService.PlaybackState state =
                                Audio269202.this.audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            final BlinkTimer titleBlinker =
                                    Audio269202.this.titleBlinker;

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build one by expansion, which also starts the spinner.
                Audio269202.this.requestPlaylistExpansion();
            }
            else if ("com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without the save or the control bar
                // refresh; the spinner stops whether or not a playlist arrived.
                boolean wasPlaying;
                Playlist currentPlaylist;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                wasPlaying = false;

                if (Audio269202.this.audioService != null) {
                    wasPlaying = Audio269202.this.audioService.getPlaylist() == null ||
                            Audio269202.this.audioService.getPlaylist()
                                    .isSamePlaylist(Audio269202.this.playlist);
                }

                repeatMode = Audio269202.this.getRepeatMode();

                shuffleMode =
                        Audio269202.this.getShuffleMode();

                currentPlaylist =
                        Audio269202_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Audio269202.this.playlist = currentPlaylist;
                    Audio269202.this.playlist.repeatMode =
                            repeatMode;
                    Audio269202.this.playlist.shuffleMode =
                            shuffleMode;

                    Audio269202.this.syncServicePlaylist(Audio269202.this.playlist);

                    Audio269202.this.refreshPlaylistAdapter();

                    Audio269202.this.updateShuffleIcon(
                            Audio269202.this.getShuffleMode());
                    Audio269202.this.updateRepeatIcon(
                            Audio269202.this.getRepeatMode());

                    if (wasPlaying) {
                        Audio269202.this.audioService.setPlaylist(Audio269202.this.playlist);

                        Audio269202.this.audioService.startPosition = 0;
                    }
                }

                Audio269202.this.stopRefresh();
            }
            else if ("com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName;
                final PlaylistStatus status;

                // The status travels as a PlaylistStatus constant name; valueOf throws for any
                // other string.
                statusName = intent.getStringExtra(
                        "com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    status =
                            PlaylistStatus
                                    .valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio269202.this.stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                                    final Intent intent) {
            final String action;

            action = intent.getAction();

            // A failure shows the service's message; a success changes nothing on screen.
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                // The service supplies the error text; a missing extra gives a null message to the
                // toast.
                Toast.makeText(Audio269202.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                                    final Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another playlist's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                                    final Intent intent) {
            final String action;

            action = intent.getAction();

            if (!Audio269202.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".
                    equals(action)) {
                final String stateName;

                stateName = intent.getStringExtra(
                        "com.dradatec.karamna.extra.STATE");

                // stateName must be a PlaybackState constant name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: its text is shown, the pause button appears at once
                    // and the bar and time restart from zero.
                    case Preparing:
                        if (Audio269202.this.audioService != null) {
                            Audio269202.this.setTrackTitle(
                                    Audio269202.this
                                            .audioService.getNowPlayingText());
                        }

                        Audio269202.this
                                .updatePlayPauseButtons(true);
                        Audio269202.this.stopTitleBlink();

                        if (Audio269202.this.seekBar !=
                                null) {
                            Audio269202.this.seekBar.setProgress(0);
                        }

                        Audio269202.this.setCurrentTimeText("0:00");
                        break;

                    // Paused keeps the position and starts the blinking time.
                    case Paused:
                        Audio269202.this
                                .updatePlayPauseButtons(false);

                        if (Audio269202.this.titleBlinker != null) {
                            Audio269202.this.titleBlinker.start();
                        }
                        break;

                    // refreshPlaybackUi sets the duration and starts the progress loop, then
                    // blinking stops.
                    case Playing:
                        Audio269202.this.refreshPlaybackUi();
                        Audio269202.this
                                .updatePlayPauseButtons(true);

                        Audio269202.this.stopTitleBlink();
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (Audio269202.this.seekBar == null) {
                            Audio269202.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (Audio269202.this.seekBar != null) {
                            Audio269202.this.seekBar.setProgress(0);
                        }

                        Audio269202.this.setCurrentTimeText("0:00");
                        Audio269202.this
                                .updatePlayPauseButtons(false);

                        Audio269202.this.stopTitleBlink();

                        // After a stop the title is cleared unless it already reads no_track, so
                        // the last track's text does not linger.
                        if (Audio269202.this.statusText !=
                                null &&
                                !Audio269202.this.statusText.equals(
                                        Audio269202.this.getString(
                                                R.string.no_track))) {
                            Audio269202.this.setTrackTitle(
                                    "");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change rows are redrawn so the playing row matches the service.
                final RecyclerView.Adapter adapter =
                        Audio269202.this
                                .recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                int seekPosition;

                if (Audio269202.this.seekBar != null) {
                    // The position in the extra is in seek bar units; 0 when absent.
                    seekPosition = intent.getIntExtra(
                            "com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    Audio269202.this.seekBar.setProgress(seekPosition);

                    Audio269202.this.setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String playingText;

                playingText = intent.getStringExtra(
                        "com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. When the service is stopped and the title is not
                // already no_track, the text is replaced by an empty one, so a late update cannot
                // bring back a stopped track's text.
                if (playingText == null ||
                        playingText.length() == 0) {
                    playingText = Audio269202.this.getString(R.string.no_track);
                }
                else if (Audio269202.this.audioService != null &&
                        Audio269202.this.audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        Audio269202.this.statusText != null &&
                        !Audio269202.this.statusText.equals(
                                Audio269202.this.getString(
                                        R.string.no_track))) {
                    playingText = "";
                }

                Audio269202.this.setTrackTitle(playingText);
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                final String errorMessage;

                errorMessage = intent.getStringExtra(
                        "com.dradatec.karamna.extra.ERROR_MESSAGE");

                // The error replaces the track title; a missing message changes nothing.
                if (errorMessage != null) {
                    Audio269202.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final void applyThemeColor(
            final int backgroundColor,
            final int foregroundColor) {
        // -1 keeps the current control bar background; any other value is stored and applied to
        // music_controls if it exists. The foreground colour is always passed on.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor =
                    backgroundColor;

            final LinearLayout controls =
                    (LinearLayout)this.findViewById(
                            R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(
                        this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio269202_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // The ad decision is delegated to the shared AdPolicy with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        // After the superclass loads content ads, the banner is placed in contentAdLayout.
        AdManager.showBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the system write-settings screen. With access granted the pending request
        // moves on to the storage step; without it the request is dropped. Other request codes go
        // only to the superclass.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on the view id; a null view or unknown id does nothing.
        if (view != null) {
            final int viewId;

            viewId = view.getId();

            // Play hands this playlist to the service and asks it to play the current index (0
            // with no playlist), with player type 0; without a bound service the tap does nothing.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    final Intent playIntent;

                    this.audioService.setPlaylist(this.playlist);

                    this.audioService.startPosition = 0;

                    playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());

                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                            (this.playlist != null ?
                                    this.playlist.getCurrentIndex() :
                                    0));

                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                    this.startService(playIntent);

                    Analytics.logEvent("Audio", "Play", "Audio269202");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent;

                    pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());

                    this.startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent;

                    stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());

                    this.startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // While this playlist is playing the service moves back; otherwise only the
                // playlist's current index moves and the list is redrawn, so the next play starts
                // there.
                if (this.isPlayingPlaylist()) {
                    final Intent prevIntent;

                    prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());

                    this.startService(prevIntent);
                }
                else {
                    if (this.playlist != null) {
                        final RecyclerView.Adapter adapter;

                        this.playlist.previous();

                        adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Mirrors previous: the service skips while playing this playlist, otherwise the
                // playlist advances with reason MANUAL.
                if (this.isPlayingPlaylist()) {
                    final Intent nextIntent;

                    nextIntent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());

                    this.startService(nextIntent);
                }
                else {
                    if (this.playlist != null) {
                        final RecyclerView.Adapter adapter;

                        this.playlist.advance(
                                Playlist.AdvanceReason.MANUAL);

                        adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as
                // on, so the toggle turns it off.
                final Playlist.ShuffleMode shuffleMode;

                shuffleMode = this.getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;

                repeatMode = this.getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        final AudioItem audioItem;

        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                contextMenu.add(TRACK_INFO,
                        index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
                contextMenu.add(RINGTONE,
                        index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                contextMenu.add(ALARM,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                contextMenu.add(SHARE,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean result;
        final int itemId;

        result = true;

        itemId = menuItem.getItemId();

        if (itemId != -1) {
            final int groupId;

            groupId = menuItem.getGroupId();

            switch (groupId) {
                // The item is stored and the progress dialog shown; onPrepareDialog then starts
                // the fetch for the stored item.
                case TRACK_INFO:
                    /* Display information about the selected track. */
                    if (this.playlist != null) {
                        final AudioItem audioItem;

                        audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Write-settings access comes first, then the storage step; without write access
                // the user is sent to the system screen and the flow resumes in onActivityResult.
                // The notification and alarm cases below follow the same path.
                case RINGTONE:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                        }
                    }
                    break;

                case NOTIFICATION:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case ALARM:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    REQUEST_WRITE_SETTINGS_FOR_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_FOR_ALARM, itemId);
                        }
                    }
                    break;

                case SHARE:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;

                        shareIntent = null;

                        if (this.playlist != null) {
                            final AudioItem audioItem;

                            audioItem = this.playlist.getItem(itemId);

                            if (audioItem != null) {
                                final String nowPlayingText;
                                String textToShare;

                                // buildNowPlayingText wraps non-empty text in
                                // R.string.listening_to, so it can go to the share intent as is.
                                nowPlayingText =
                                        this.buildNowPlayingText(audioItem);

                                // buildNowPlayingText wraps a non-empty text in the listening_to
                                // string. The app label is used only if that comes back empty.
                                textToShare = nowPlayingText;

                                if (textToShare.length() == 0) {
                                    textToShare = this.getString(R.string.listening_to,
                                            ResourceHelper.getTitle(this, this.fallbackTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a non-live track and plays it when done. The play request is wrapped
                // in a PendingIntent that the cache service fires after the download; it carries
                // the track index, playlist id, manager prefix, title and a second PendingIntent
                // that reloads the saved playlist.
                case DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        final AudioItem audioItem;

                        audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final String title;
                                final Playlist playlist;
                                final Intent playIntent;
                                final Intent loadIntent;
                                final PendingIntent pendingPlayIntent;
                                final int requestCode;

                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(); with flags 0 a matching earlier
                                // PendingIntent would be returned with its old extras, so distinct
                                // codes keep this track's extras.
                                requestCode = RequestCodes.next();

                                playlist = this.playlist;

                                title = audioItem.title;

                                playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);

                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio269202_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                                }

                                loadIntent = Audio269202_PlaylistManager.createLoadIntent(this,
                                        "Audio269202_playlist.json");

                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // A bound cache service starts the download directly; otherwise
                                // the DOWNLOAD action is sent to AudioCacheService with the URI,
                                // autoplay on and the PendingIntent to fire.
                                if (pendingPlayIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(audioItem.uri,
                                                false, true, pendingPlayIntent);
                                    }
                                    else {
                                        final Intent intent;

                                        intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                                audioItem.uri);

                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY",
                                                true);

                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);

                                        this.startService(intent);
                                    }

                                    Analytics.logEvent("Audio", "Play", "Audio269202");
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;

                // Download only, for a downloadable non-live track: directly through the bound
                // cache service, or by starting it with autoplay off.
                case DOWNLOAD:
                    if (this.playlist != null) {
                        final AudioItem audioItem;

                        audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final Intent intent;

                                if (this.cacheService == null) {
                                    intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                            audioItem.uri);

                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY",
                                            false);

                                    this.startService(intent);
                                } else {
                                    this.cacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no started-service form
                    // for it here.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem;

                        audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play entries use playTrack, which lets the service decide between stream
                // and download.
                case PLAY_DOWNLOAD:
                case PLAY_STREAM:
                    this.playTrack(itemId);

                    Analytics.logEvent("Audio", "Play", "Audio269202");
                    break;

                // Pauses only if the service is on this playlist and the chosen track is its
                // current one, so pausing another row's entry does nothing.
                case TRACK_PAUSE:
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean shouldPause;

                        shouldPause = this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist());

                        if (shouldPause) {
                            shouldPause =
                                    this.playlist.isCurrentIndex(itemId);
                        }

                        if (shouldPause) {
                            final Intent pauseIntent;

                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());

                            this.startService(pauseIntent);
                        }
                    }
                    break;

                // Same checks as pause; a stop for a row that is not playing does nothing.
                case TRACK_STOP:
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean shouldStop;

                        shouldStop = this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist());

                        if (shouldStop) {
                            shouldStop =
                                    this.playlist.isCurrentIndex(itemId);
                        }

                        if (shouldStop) {
                            final Intent stopIntent;

                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            stopIntent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());

                            this.startService(stopIntent);
                        }
                    }
                    break;

                // For the playing track the service seeks to 0 and the cache entry's progress is
                // reset; for any other track only the cache progress is reset, which needs the
                // cache service. The list is redrawn when either happened.
                case RESET_POSITION:
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean shouldStop;

                        shouldStop = this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist());

                        if (shouldStop) {
                            shouldStop =
                                    this.playlist.isCurrentIndex(itemId);
                        }

                        if (shouldStop) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(
                                        this.playlist.getUri(itemId), 0);
                            }

                            shouldStop =
                                    true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(
                                    this.playlist.getUri(itemId), 0);
                            shouldStop =
                                    true;
                        }

                        if (shouldStop) {
                            final RecyclerView.Adapter adapter;

                            adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // The cached file is deleted by the bound cache service, or by starting it with
                // the DELETE action and the URI.
                case DELETE_CACHED:
                    if (this.playlist != null) {
                        final AudioItem audioItem;

                        audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent intent;

                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);

                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public final void onTrackClicked(final int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Analytics.logEvent("Audio", "Play", "Audio269202");
    }

    private void setTotalTimeText(final String text) {
        // The view is looked up the first time; without it the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * foregroundColor of -1 means "use the theme". The primary colour then comes from the toolbar
     * theme. Without a toolbar theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(final int foregroundColor) {
        int toolbarTheme;
        int themeColor;

        if ((themeColor = foregroundColor) == -1) {
            toolbarTheme = ThemeUtils.getThemeAttrResId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = themeColor;
            }
        }
        else {
            this.primaryColor = themeColor;
        }

        // The inactive colour starts equal to the active one and is then derived from the toolbar
        // theme if there is one; with foregroundColor -1 and no toolbar theme both keep their
        // previous values.
        this.secondaryColor = this.primaryColor;

        toolbarTheme = ThemeUtils.getThemeAttrResId(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme),
                    this.primaryColor);
        }

        // Main controls and both time texts take primaryColor; shuffle and repeat take
        // secondaryColor until updateShuffleIcon and updateRepeatIcon retint them for the current
        // modes.
        ImageView control = (ImageView)findViewById(R.id.play);

        if (control != null) {
            control.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.pause);

        if (control != null) {
            control.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        control = (ImageView)findViewById(R.id.prev);

        if (control != null) {
            control.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.next);

        if (control != null) {
            control.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_shuffle);

        if (control != null) {
            control.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_repeat);

        if (control != null) {
            control.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private void setCurrentTimeText(final String text) {
        // The view is looked up the first time; without it the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded even when no title view exists, so later comparisons with
        // no_track see the latest text.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's playlist, takes the item from the adapter and, if it
     * exists and the service is bound, hands the playlist to the service and starts the PLAY
     * action for that index. Without a service nothing plays, though the index has already moved.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        final AudioItem audioItem;
        final PlaylistAdapter adapter;

        adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null) {
            if (this.audioService != null) {
                final Intent playIntent;

                this.audioService.setPlaylist(this.playlist);

                this.audioService.startPosition = 0;

                this.audioService.setAutoPlay(false);

                playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                        index);

                this.startService(playIntent);

                // Cleared so the next setTrackTitle looks the view up again.
                this.trackTitleView = null;

                // The same intent is used to bind if the connection is not up; onServiceConnected
                // then refreshes the UI, otherwise it is refreshed here.
                if (!this.serviceBound) {
                    this.bindRequested = true;

                    this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final ViewStub controlsStub;
        final Intent intent;

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio269202_activity_title);

        // The music controls come from a ViewStub. NO_ID leaves the inflated root with the id from
        // its own layout, which applyThemeColor looks up as R.id.music_controls.
        controlsStub = (ViewStub)findViewById(R.id.music_controls);

        // inflate replaces the stub with the controls layout; a null result hides the stub
        // instead.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);

            controlsStub.setInflatedId(ViewStub.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every button of the control bar reports to onClick; a button missing from the layout is
        // skipped.
        this.playButton = (ImageButton)findViewById(R.id.play);

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton control;

        control = (ImageButton)findViewById(R.id.prev);

        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.next);

        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_repeat);

        if (control != null) {
            control.setOnClickListener(this);
        }

        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restores the track info dialog state, the title text and the refresh and expansion
        // flags; the title is applied right away so the bar does not flash blank.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadInfoHtml =
                    savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            this.statusText =
                    savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();

        // The auto-play track is read only on a fresh start, so recreating after rotation cannot
        // start it again.
        if (savedInstanceState == null && intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // With the playlist manager idle this activity picks the source itself: an expandable
        // playlist is loaded from the saved file, otherwise one is built in place from resource
        // arrays.
        if (!Audio269202_PlaylistManager.isSavingOrExpanding(
                this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio269202_track_types,
                    R.array.Audio269202_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // maxAge is 0 when the track info dialog was open or its fetch pending, and
                // 86,400,000 ms (one day) otherwise.
                this.loadPlaylist((this.showingTrackInfo || this.pendingTrackItem != null ? 0L : 86400000L));
            }
            else {
                // Builds the playlist directly from the four resource arrays with the current
                // shuffle and repeat modes, then shows it; no service call is needed.
                final Playlist.PlaylistExpander expander;
                final Playlist.PlaylistExpander trackExpander;

                expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio269202/playlist_70";

                trackExpander = expander
                        .withResources(this, R.array.Audio269202_track_files,
                                R.array.Audio269202_track_titles,
                                R.array.Audio269202_track_descriptions,
                                R.array.Audio269202_track_types);

                trackExpander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode =
                        this.getShuffleMode();
                trackExpander.repeatMode =
                        this.getRepeatMode();

                trackExpander.ownerClassName = this.getClass().getName();

                this.playlist = trackExpander.build();

                this.refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy, so no load is started here; on a fresh start the expandable
            // flag is still worked out, and the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio269202_track_types,
                        R.array.Audio269202_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio269202_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, ((LinearLayout)
                findViewById(R.id.contentAdLayout)));

        final Display defaultDisplay =
                ((WindowManager)this.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 means take the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    final public void onClick(
                                            final DialogInterface dialog,
                                            final int button) {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // filled or restored after it is closed.
                                        Audio269202.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            final public void onCancel(
                                    final DialogInterface dialogInterface) {
                                Audio269202.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a fetch runs cancels the task, drops the pending item and
                // removes the dialog so the next request starts over; with no running task the
                // dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio269202
                                .this.trackInfoTask != null) {
                            Audio269202.this.trackInfoTask.cancel(true);

                            Audio269202
                                    .this.trackInfoTask = null;
                            Audio269202.this
                                    .pendingTrackItem = null;

                            Audio269202.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater;

        inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning) {
                this.startRefresh();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass finishes the menu through its createOptionsMenu helper.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled and the pending item dropped so no callback works on
        // a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;

        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }

        // Dropped so late callbacks see no service; the binding itself was released in onStop.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        result = true;

        final int itemId;

        itemId = item.getItemId();

        switch (itemId) {
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are handed to the superclass
                // unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share: {
                final Intent shareIntent;
                String textToShare;

                textToShare = "";

                // With a loaded track the service's now-playing text is shared, wrapped in
                // listening_to unless it is empty or no_track, plus the track URI if visible.
                // Otherwise the playlist's current item is described; with neither, the app title
                // fills in.
                if (this.audioService != null &&
                        this.audioService.hasTrack()) {
                    final String trackTitle;

                    trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(
                                    this.getString(R.string.no_track))) {
                        textToShare = this.getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentTrack;

                    currentTrack = this.audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isUrlVisible()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }

                        textToShare += currentTrack.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToShare = this.buildNowPlayingText(
                            this.playlist.getCurrentItem());
                }

                if (textToShare.length() == 0) {
                    textToShare = this.getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, this.fallbackTitleId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                this.startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track:
                // This entry only shows a no_current_track message.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    final Intent stopIntent;

                    stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());

                    this.startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns to it once the expanded
                // playlist replaces the current one.
                this.saveListPosition();
                this.requestPlaylistExpansion();

                Analytics.logEvent("Audio", "Refresh", "Audio269202");

                Analytics.logEvent("Audio", "Refresh", null);
                break;

            default:
                result = false;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so it survives the activity being stopped or
        // killed.
        super.onPause();

        this.saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        TextView textView;
        View textLine;
        View textHeader;

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The fields are applied only while showingTrackInfo is set and the view exists; an
            // empty title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(
                                this.getString(R.string.track_has_no_title));
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                textLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.album_heading);
                textLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.year_heading);
                textLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.description_heading);
                textLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView descriptionView;

                        descriptionView = (ScrollView)this.trackInfoView.
                                findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old content height.
                        if (descriptionView != null) {
                            descriptionView.post(new Runnable() {
                                @Override
                                final public void run() {
                                    descriptionView
                                            .scrollTo(0, Audio269202.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem;

            if ((audioItem = this.pendingTrackItem) != null) {
                // Live streams get listener statistics from the stream; a URI that failed before
                // skips the network and shows the basic info at once.
                if (audioItem.type.isLiveStream()) {
                    if (!this.isNewInfoHtml(audioItem.uri)) {
                        /* This 7.html failed before; show the basic info only. */
                        this.showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                    else {
                        final HtmlFetchTask.Listener fetchListener;
                        final HtmlFetchTask shoutcastTask;

                        this.pendingTrackItem = audioItem;

                        fetchListener = new HtmlFetchTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata2 trackData) {
                                // A null result records the URI as failed so the next request for
                                // it skips the fetch, and still opens the dialog with basic info.
                                if (trackData == null) {
                                    Audio269202.this.lastBadInfoHtml = audioItem.uri;
                                    Audio269202.this.showTrackInfo(audioItem, TrackMetadata2.empty());
                                }
                                else {
                                    Audio269202.this.showTrackInfo(audioItem, trackData);
                                }
                            }
                        };

                        shoutcastTask = new HtmlFetchTask(fetchListener);

                        this.trackInfoTask = shoutcastTask;

                        shoutcastTask.execute(new String[]{audioItem.uri});
                    }
                }
                else {
                    // Files and assets are read for tags instead of stream statistics.
                    this.pendingTrackItem = audioItem;

                    final TrackInfoTask.Listener fetchListener;

                    fetchListener = new TrackInfoTask.Listener() {
                        @Override
                        final public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // showTrackInfo posts a runnable that blanks artist, album and year;
                            // this second post runs after it on the same handler, so the tags read
                            // overwrite the blanks and showDialog updates the dialog with them. A
                            // blank title read keeps the item's title.
                            Audio269202.this.showTrackInfo(audioItem, TrackMetadata2.empty());
                            // The tags read replace the blanks that showTrackInfo left.
                            Audio269202.this.handler.post(new Runnable() {
                                @Override
                                final public void run() {
                                    if (title != null && title.length() > 0) {
                                        Audio269202.this.trackInfoTitle = title;
                                    }
                                    Audio269202.this.trackInfoAlbum = album;
                                    Audio269202.this.trackInfoArtist = artist;
                                    Audio269202.this.trackInfoYear = year;
                                    Audio269202.this.showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };

                    // Assets are opened from the playlist's folder: folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3"; a null or empty folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetTask;

                        assetTask = new AssetInfoTask(fetchListener);

                        this.trackInfoTask = assetTask;

                        try {
                            final String soundFileName;
                            final String folder;
                            final String resourcePath;

                            soundFileName = audioItem.uri;

                            folder = this.playlist != null ? this.playlist.folder : null;

                            resourcePath = (folder != null &&
                                    !"".equals(folder) ? folder + "/" + soundFileName
                                    : soundFileName);

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(resourcePath)});
                        }
                        catch (IOException ioe) {
                            // An asset that cannot be opened still gives a dialog with the basic
                            // item info, after the progress dialog is removed.
                            ioe.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    final public void run() {
                                        Audio269202.this.removeDialog(
                                                GETTING_TRACK_INFO_DIALOG);

                                        Audio269202.this.showTrackInfo(audioItem, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read remotely by its URI.
                        final RemoteInfoTask remoteTask;

                        remoteTask = new RemoteInfoTask(fetchListener);

                        this.trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // No pending item, for example after a cancel, so the progress dialog is removed
                // and the case logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio269202.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                Analytics.logEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;

        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens; a missing submenu is skipped.
        subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkable;
                int checkableId;

                checkableId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                checkable = subMenu.findItem(checkableId);

                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkable;
                int checkableId;

                // Any mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkableId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkableId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkableId = R.id.repeat_mode_off;
                        break;
                }

                checkable = subMenu.findItem(checkableId);

                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                                 final String permissions[],
                                                 final int[] grantResults) {
        final boolean granted;

        // An empty result array, as when the request is interrupted, counts as denied.
        granted = grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                if (granted) {
                    // The track index comes from the stored request because the permission
                    // callback carries only the request code.
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                if (granted) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                if (granted) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the answer, so a later grant cannot act on an
        // old track.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status expands again and
        // SAVED reloads the file with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status;

            status = Audio269202_PlaylistManager.
                    readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.requestPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved so a recreated activity still knows which track's info was
        // being fetched.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadInfoHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView;

            scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        bundle.putBoolean("StartProgressWhenActionReady",
                this.refreshSpinning);

        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);

        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again each time the activity becomes visible.
        this.playerType = PodcastPreferences.
                getDefaultPlayMode(this);

        // Binds with the START action and player type 0; bindRequested prevents a second bind
        // while the first is still pending.
        if (!this.serviceBound && (!this.bindRequested)) {
            final Intent playIntent;

            this.bindRequested = true;

            playIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
                    AudioService.class);

            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The bind result is kept so onStop unbinds only an accepted bind.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered for its broadcasts with the DEFAULT category; a non-null
        // field means it is already registered, so a second onStart does not register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction(
                    "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                    "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction(
                    "com.dradatec.karamna.Audio269202.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the stopped look until the service connection brings real state.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio269202_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, so the pending bind does not outlive
        // the visible activity.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unregister the receivers
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next refresh looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // A spinner still running is stopped; a pending expansion restarts it when the activity is
        // recreated and sees the manager expanding.
        this.stopRefresh();
    }

    /**
     * Treats the device as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE;
     * with no TelephonyManager at all the answer is true.
     */
    private boolean hasPhoneRadio() {
        boolean result;
        TelephonyManager manager;
        final int phoneType;

        result = true;

        if ((manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            phoneType = manager.getPhoneType();

            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Hands a fresh empty playlist with the current modes to the manager through
     * setCurrentPlaylist, then asks it to expand the resource arrays into it and save the result
     * to the JSON file. The spinner starts here and stops on PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void requestPlaylistExpansion() {
        final Playlist.PlaylistExpander expander;
        final Intent expandIntent;

        expandIntent = new Intent(
                "com.dradatec.karamna.Audio269202.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio269202_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio269202/playlist_70";

        expander.source =
                Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode =
                this.getShuffleMode();

        expander.repeatMode =
                this.getRepeatMode();

        expander.ownerClassName = this.getClass().getName();

        Audio269202_PlaylistManager.setCurrentPlaylist(
                expander.build());

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269202_track_files);

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269202_track_titles);

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269202_track_descriptions);

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269202_track_types);

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio269202_playlist.json");

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        this.startService(expandIntent);

        this.startRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, then plays a requested auto-play track or the first track if the service is
     * stopped, or paused on another playlist. Without a RecyclerView nothing happens.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist,
                    R.layout.audio_list_row_audio269202));
        }
        else {
            final PlaylistAdapter adapter;

            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean newPlaylist;

                newPlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());

                // newPlaylist is true when the service already holds this playlist, so a paused
                // service on this same playlist is left paused.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !newPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;

                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                final boolean newPlaylist;

                newPlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !newPlaylist)) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // One preference file, opened with MODE_PRIVATE, holds the shuffle and repeat modes for
        // this player.
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns OFF when nothing was saved, so the playlist,
     * service and OFF fallbacks are reached only if it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = this.getSavedRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved mode first, which defaults to SEQUENTIAL, then playlist,
     * service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = this.getSavedShuffleMode();

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        final String repeatModeName;
        final SharedPreferences playerPreferences;

        repeatMode = null;

        playerPreferences = this.getPlayerPreferences();

        if (playerPreferences != null) {
            repeatModeName = playerPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws if the stored string is not a RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        final String shuffleModeName;
        final SharedPreferences playerPreferences;

        shuffleMode = null;

        playerPreferences = this.getPlayerPreferences();

        if (playerPreferences != null) {
            shuffleModeName = playerPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws if the stored string is not a ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        int listIndex;
        SharedPreferences playerPreferences;

        // The scroll position lives in this activity's own preferences, not the shared player
        // file; 0 when never saved.
        playerPreferences = this.getPreferences(MODE_PRIVATE);

        if (playerPreferences != null) {
            listIndex = playerPreferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        final SharedPreferences playerPreferences;

        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            playerPreferences = this.getPreferences(MODE_PRIVATE);

            if (playerPreferences != null) {
                final SharedPreferences.Editor editor;

                editor = playerPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        // The playback state and current track are saved next to the scroll
                        // position when there is a playlist.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; playback
     * controls and broadcasts use this to stay scoped to this playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null &&
                this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
}
