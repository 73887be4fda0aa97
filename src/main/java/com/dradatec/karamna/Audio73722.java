/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, a seek
 * bar and a context menu for each track, and drives playback through a bound AudioService while a
 * bound AudioCacheService handles downloads. When the track resources are expandable, the list
 * arrives asynchronously from Audio73722_PlaylistManager through local broadcasts (load, expand,
 * save); otherwise onCreate builds it straight from the resources. Either way setupPlaylist puts
 * the list in the RecyclerView, and playbackConnection or syncPlaylistToService hands it to the
 * service. AudioService broadcasts update the title, times and buttons only while isPlaylistActive
 * holds. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service fields can be null between those calls. Track info is fetched behind managed dialog 3
 * and shown in dialog 2, and setting a track as a sound first passes WRITE_SETTINGS and storage
 * permission checks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio73722 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of this activity; isAdAllowed asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /** The tab background color */
    private int backgroundColor;

    /** If there is a string resource for the activity fallback title. */
    int fallbackStringRes = -1;

    /**
     * True only for the exact MEDIA_MOUNTED state, so a read-only mount or removed storage returns
     * false; setAsSound refuses to start with a toast in that case.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** The status text shown in the track title view. */
    private String statusText;

    /**
     * An action bar color of -1 means none was given, so the tab background is left unchanged. The
     * window color is passed on to applyThemeColors, where -1 means the toolbar theme supplies the
     * control colors.
     */
    @Override
    protected final void applyThemeColor(int actionbarColor, int windowColor) {
        if (actionbarColor != -1) {
            backgroundColor = actionbarColor;
            // The controls root is looked up by the id of the ViewStub it replaced; onCreate keeps
            // that id on the inflated layout, so this finds nothing only when the stub was
            // missing.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(windowColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventPrefix() {
        String result = "Audio";
        result = result.toLowerCase() + "_event";
        return result;
    }

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; most callers check it
     * for null, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service has succeeded or the connection has arrived;
     * onStop clears it together with audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Local Broadcast Manager */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /** Task to synchronize playlist with cache service state. */
    private CacheSyncTask cacheSyncTask;
    /** View to show the track info. */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the rows of dialog 2; in onPrepareDialog a null or empty value hides
     * the heading, divider and text of its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Item for which data is being downloaded to show track info dialog. */
    AudioItem trackInfoItem;
    /** Task to get info for an asset or remote file. */
    TrackInfoTask trackInfoTask;
    /** The last .7 file that was found not to be valid, to avoid repeated attempts. */
    volatile String lastBadHtml;

    /**
     * Decides whether the list goes through the playlist manager: onStop then asks for a save and
     * onRestart asks for a reload or expand.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** The 'refresh' menu item, which may need to show/hide its progress spinner. */
    private MenuItem refreshItem;
    /** Whether the refresh item should have a spinner showing. */
    private boolean refreshProgressShown;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /** Whether track info is being shown. */
    boolean showingTrackInfo;
    /** The contents of the audio playlist. */
    private Playlist playlist;
    /** Helper class to load playlists. */
    private PlaylistLoader playlistLoader;
    /** The progress SeekBar, if one is shown. */
    private SeekBar seekBar;
    /** The current time text view. */
    private TextView currentTimeView;
    /** The total time text view.*/
    private TextView totalTimeView;
    /** The title TextView. */
    private TextView titleView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /**
     * Request code of the pending "set as sound" request, -1 if none is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the pending sound request; it is paired with pendingType, and both are
     * reset to -1 when the request ends or is refused.
     */
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /** The Toast used to display messages. */
    private Toast toast = null;
    /** The primary activity color. */
    private int primaryColor = -536870913;
    /** The secondary activity color. */
    private int secondaryColor = -536870913;

    /**
     * Cleared only in onServiceDisconnected and onStop; playTrack reads it to decide whether it
     * must bind first.
     */
    private boolean serviceBound = false;
    /** Is binding to AudioService requested. */
    private boolean bindRequested = false;

    /** Whether the 'Ringtone' context menu is enabled. */
    private boolean ringtoneEnabled = true;

    /** Whether the 'Notification' context menu is enabled. */
    private boolean notificationEnabled = true;

    /** Whether the 'Alarm' context menu is enabled. */
    private boolean alarmEnabled = true;

    /** Whether the 'Share' context menu is enabled. */
    private boolean shareEnabled = false;

    /** Whether the 'Share' item in the options menu is enabled. */
    private boolean shareMenuEnabled = false;

    /** Whether the blinking timer is visible. */
    private boolean blinkVisible = false;

    /** A handler for the UI thread. */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /** Track to play automatically, -1 if none. */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested by onStart or playTrack, adopts or hands over
     * the playlist, and runs any pending auto-play once the service is reachable.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the checks further down allow
            // the resulting field to be null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons, which onStart drew before the service was
            // known.
            updatePlaybackUi();

            // A paused service that is playing this list makes the current time blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no list in the service, the service receives this activity's list and is
                // told to start at position 0 without playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist held in the service. Pass the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds this playlist; use its instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // The track comes from the AutoPlayTrack extra in onCreate. Since && binds tighter
                // than ||, playback starts when the service is stopped, or when it is paused on
                // another list; a playing service is left alone. For example, autoPlayTrack 2 with
                // a stopped service plays track 2.
                if (autoPlayTrack >= 0) {
                    // Auto-play the specified track, under the same guard as setupPlaylist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so a later setupPlaylist does not try
                    // again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs last because getShuffleMode and getRepeatMode can fall back on the playlist and
            // the service that were just set.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that tracks downloads; until it connects, download actions go
     * through startService intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Selects the cache data file first and then merges this activity's own cache file
            // into it, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73722_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops the loader, so it is rebuilt after the next connection.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; with blinkVisible false
     * the first tick hides it and the next shows it again. startBlinking runs it while playback is
     * paused, and stopBlinkAndShowTime ends it with the view left visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the three receivers with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73722_activity_title);

        // Swaps the stub for the music_controls layout. NO_ID leaves the inflated root with the id
        // from its own layout file instead of an id taken from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) stub.setVisibility(View.GONE);
        }
        // The play and pause fields may already have been found by updatePlayPauseButtons, so they
        // are looked up only when still null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // The previous, next, shuffle and repeat buttons are not kept in fields; onClick tells
        // them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Configure the playlist.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes through adapter notifications, not by resizing the view, so the
        // RecyclerView can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was in progress at recreation; like showingTrackInfo, it
        // forces the playlist to be loaded with a max age of 0.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore values.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = trackInfoItem != null;
            // trackInfoView handled in onPrepareDialog().
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved title back into the title view, not only into the field.
            if (statusText != null) setStatusText(statusText);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshItem handled in onCreateOptionsMenu().
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation or other recreation
        // keeps autoPlayTrack at -1 and does not restart playback.
        if (savedInstanceState == null && intent != null) {
            // Read information from the intent, if provided.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the list, so no new
        // request is made here.
        if (!Audio73722_PlaylistManager.isLoading(this)) {
            // The playlist manager is not loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73722_track_types, R.array.Audio73722_track_files);
            if (playlistExpandable) {
                // The playlist is expandable: request it from the playlist manager.
                // A max age of 0 is used while track info is being shown or loaded.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the max age of a saved playlist on a normal start.
                requestPlaylistLoad(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist is not expandable: build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by requestExpand, so both paths produce a list under one
                // identity.
                expander.id = "Audio73722/playlist_20";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio73722_track_files,
                        R.array.Audio73722_track_titles, R.array.Audio73722_track_descriptions,
                        R.array.Audio73722_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                setupPlaylist();
            }
        } else {
            // The playlist manager is loading the list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73722_track_types, R.array.Audio73722_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown now if the refresh item exists, or remembered until
            // onCreateOptionsMenu otherwise.
            if (Audio73722_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Set the volume-control keys.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Ad stuff
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes the control colors come from the toolbar theme instead of an explicit color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog shown while that info
     * is fetched. Each is built once and reused until removeDialog(id) discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            // Clearing the flag on OK or cancel stops a recreated activity from
                            // reopening the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Back-cancel stops the fetch and drops the dialog, so the next showDialog(3) builds
            // it fresh and onPrepareDialog starts a new fetch. With no task running, nothing
            // happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
     * Runs before every display of a managed dialog, including the automatic reshow after
     * recreation. For id 2 it fills the rows from the trackInfo fields; for id 3 it starts the
     * fetch whose result replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the rows only while showingTrackInfo is set, so a stale dialog is not refilled
            // after it was closed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title text instead of
                    // hiding the row as the other fields do.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each of the remaining rows has a heading, a divider and a text view that are
                // shown or hidden together, depending on whether its string is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when the description row is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Held in a final local because the listeners below still need the item after
            // trackInfoItem has been cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get their status through HtmlFetchTask, unless that URL already
                // came back empty, in which case dialog 2 opens right away with item data only.
                if (item.type.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 info) {
                                // A null or empty result marks the URL in lastBadHtml, so the next
                                // request for it skips the fetch and showTrackInfo logs it as
                                // invalid.
                                if (info == null || info == TrackMetadata2.empty()) lastBadHtml = item.uri;
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                trackInfoItem = item;
                // Shared by the asset and remote fetches. The task reference is cleared
                // immediately, and the dialog swap is posted to the activity's handler, which
                // belongs to the thread that created the activity.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The fetched title wins only when it is non-empty; the
                                    // Shoutcast row is blanked, the description comes from the
                                    // item, and the dialog opens at the top.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist folder when there is one: folder
                // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened as a descriptor, the dialog still opens,
                        // with only the title and description the item itself carries.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Show what is known about the item.
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed on the
            // next handler turn and the case is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Builds the menu from the resource and removes the items that are turned off: share unless
     * shareMenuEnabled, refresh unless needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // The refresh item is kept so startProgress and stopProgress can toggle its action
            // view. A spinner requested before the menu existed is started now, which also clears
            // refreshProgressShown.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) startProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens, so changes
     * made with the indicator buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleParentItem != null) {
            SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(checkId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatParentItem != null) {
            SubMenu repeatMenu = repeatParentItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat_mode_off, so a mode outside the three cases still checks "off".
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    checkId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem modeItem = repeatMenu.findItem(checkId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        // The list position is saved first, so restoreListPosition scrolls back to it when the
        // expanded list arrives.
        case R.id.refresh:
            // Remember the current index and save it to SharedPrefs.
            saveListState();
            requestExpand();
            getEventPrefix();
            getString(R.string.Audio73722_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio73722");
            Analytics.logEvent("Audio", "Refresh", null);
            result = true;
            break;

        // The share text is the service's now-playing text wrapped in listening_to, followed by
        // the track URI when the item allows it to be shown. With no service track, the current
        // playlist item is used through buildTitle; when all of these are empty, the activity
        // title is used.
        case R.id.share:
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isUrlVisible()) {
                    // The space is added only when some text precedes the URI, so a share with no
                    // now-playing text is the bare URI.
                    if (title.length() > 0) title += " ";
                    title += item2.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    title = buildTitle(item2);
                }
            }
            if (title.length() == 0) title = getString(R.string.listening_to,
                    ResourceHelper.getTitle(this, fallbackStringRes));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            result = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                // The intent targets the service's runtime class with the stop action that the
                // service itself reports.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false also lets the superclass see the item after the mode has been
            // applied.
            result = false;
            break;

        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.goto_current_track:
            // This activity does not jump to a track, so the item only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        default:
            result = false;
            break;
        }
        // The superclass is asked only when the item was not handled here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Each added item gets the track position as its item id and its action as its group id, which
     * onContextItemSelected reads back. An invalid position or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else{
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add some menu items.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu groups.
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DELETE = 13;
    private static final int MENU_GROUP_PLAY_FILE = 14;
    private static final int MENU_GROUP_PLAY_URL = 15;
    private static final int MENU_GROUP_PPLAY_FILE = 16;
    private static final int MENU_GROUP_SSTOP_FILE = 17;
    private static final int MENU_GROUP_RESET_FILE_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Reads the track position from the item id and acts according to the group. Every handled
     * group returns true, even when a guard skipped the work; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == -1) return super.onContextItemSelected(item);

        // Set when playback was started, to report the 'Play' event.
        boolean playStarted = false;
        switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Without
                // WRITE_SETTINGS the user is asked first, and onActivityResult continues with
                // setPendingType if access was granted.
                if (canWriteSettings()) {
                    setPendingType(1, id);
                } else {
                    requestWriteSettings(1, id);
                }
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setPendingType(2, id);
                } else {
                    requestWriteSettings(2, id);
                }
            }

            break;

        case MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setPendingType(3, id);
                } else {
                    requestWriteSettings(3, id);
                }
            }

            break;

        // Shares the buildTitle text of the chosen track, falling back to the activity title; a
        // missing item or playlist shows an error toast instead.
        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        String url = buildTitle(item2);
                        if (url.length() == 0) url = getString(R.string.listening_to,
                                ResourceHelper.getTitle(this, fallbackStringRes));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        shareIntent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    shareIntent = null;
                }

                if (shareIntent != null) startActivity(shareIntent);
            }
            break;

        // Plays a downloadable, non-stream track by asking the cache to download it with a
        // PendingIntent that starts playback. The play intent carries the track index, playlist
        // id, manager prefix, title and a PendingIntent for reloading the saved playlist.
        case MENU_GROUP_PLAY:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next();
                    // PendingIntents with the same code and matching intents would otherwise be
                    // merged into one.
                    int playRequestCode = RequestCodes.next();
                    // This local shadows the field only to build the extras below.
                    Playlist playlist = this.playlist;
                    String title = item2.title;
                    Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", id);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio73722_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                    }
                    Intent playlistIntent = Audio73722_PlaylistManager
                            .createLoadIntent(this,
                                    "Audio73722_playlist.json");
                    intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                            playRequestCode, intent, 0);
                    if (pendingPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Must ask for auto-play, even if item is not yet in the cache.
                        if (audioCacheService != null) {
                            // With the cache bound the download is requested directly; otherwise a
                            // DOWNLOAD intent with the same URI, auto-play flag and PendingIntent
                            // starts the cache service.
                            audioCacheService.startDownload(item2.uri, false, true, pendingPlayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        playStarted = true;
                    }
                }
            }
            break;

        // Same download request as the play group, with auto-play off and no play intent.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(item2.uri, false);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the item is ignored.
        case MENU_GROUP_DELETE:
            if (playlist != null && audioCacheService != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null) audioCacheService.cancelDownload(item2.uri);
            }
            break;

        case MENU_GROUP_PLAY_FILE:
        case MENU_GROUP_PLAY_URL:
            playTrack(id);
            playStarted = true;
            break;

        // Pause and stop act only when the service plays this list and the chosen track is its
        // current one, so a menu opened on another row does nothing.
        case MENU_GROUP_PPLAY_FILE:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case MENU_GROUP_SSTOP_FILE:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            break;

        // For the current track the service also seeks to 0 and the stored progress is reset; for
        // other tracks only the stored progress is reset, which needs the cache service. The list
        // redraws only if something was reset.
        case MENU_GROUP_RESET_FILE_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean handled = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    handled = true;
                }
                if (handled) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached copy, through the bound service when there is one and through a
        // DELETE intent otherwise.
        case MENU_GROUP_DELETE_FILE:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    if (audioCacheService == null) {
                        final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(item2.uri);
                    }
                }
            }
            break;

        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    // Stored before showDialog(3) because onPrepareDialog reads trackInfoItem to
                    // start the fetch.
                    trackInfoItem = item2;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // One "Play" event is logged for the play groups, and only when playback was requested.
        if (playStarted) {
            getEventPrefix();
            getString(R.string.Audio73722_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73722");
        }
        return true;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio73722_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73722");
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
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
        return getString(R.string.Audio73722_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // The decision is left to the shared policy, queried with the key "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // The banner is shown again after the superclass has loaded its ad content.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted, the pending sound request continues to the storage permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set, since a cancelled dialog may already have reset them.
                if (pendingType != -1 && pendingIndex != -1) {
                    setPendingType(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons. Previous and next go through the service only while
     * it plays this list; otherwise they just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this activity's list and plays from its current index, or
                // from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio73722_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73722");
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // With the service idle or on another list, only the highlighted track changes and
                // the rows are redrawn; nothing plays.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, and shows the new state as a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /** Updates the playback UI, in case the service was not bound when loading the activity. */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops the field; without a
        // seek bar nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // When the service is absent or playing another list, the controls show an idle state:
        // disabled seek bar, 0:00 times, no_track title and the play button.
        if (audioService == null || !isPlaylistActive()) {
            // The service is not active or not playing the current playlist.
            // Just disable and initialize the seekbar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinkAndShowTime();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);

        // A track is loaded, so the seek bar range becomes the track duration and the position is
        // shown; a position of -1 shows 0:00.
        if (audioService.hasTrack()) {
            // The player is prepared.
            seekBar.setMax(audioService.getDuration());

            // Set the title only if none is shown yet.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                setStatusText(audioService.getNowPlayingText());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            currentPosition = audioService.getDuration();
            // A duration of -1 shows 0:00 as the total time.
            setTotalTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            if (audioService.isPlaying()) {
                // Playing. Start updating progress.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is active; the time label
                        // follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

        // The buttons show pause only when the service is playing this list.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Asks the playlist manager to save the current playlist. */
    private void requestPlaylistSave() {
        // The list is stored with setCurrentPlaylist before the save intent is started, so it is
        // in place when the manager handles the request.
        Intent intent = new Intent("com.dradatec.karamna.Audio73722.PlaylistManager.action.SAVE", null, this,
                Audio73722_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73722_playlist.json");
        Audio73722_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops the blinking of the current time and leaves it visible. */
    private void stopBlinkAndShowTime() {
        // Both the timer and the view are needed; the view is left visible, whatever phase the
        // blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Builds the "listening to" text for the item. */
    private String buildTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                String details = "";
                if (hasArtist) details = item.artist;
                if (hasAlbum) details = details.length() > 0 ? details + ", " + item.album : item.album;
                if (hasYear) details = details.length() > 0 ? details + ", " + item.year : item.year;
                if (details.length() > 0) title = title + " (" + details + ")";
                text = item.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An empty text is returned unwrapped, so the callers' fallback applies.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** Asks the playlist manager to load the saved playlist if it is not older than maxAge. */
    private void requestPlaylistLoad(long maxAge) {
        // The max age travels as an extra: 86400000 ms on a normal start, 0 while track info is
        // involved.
        Intent intent = new Intent("com.dradatec.karamna.Audio73722.PlaylistManager.action.LOAD", null, this,
                Audio73722_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73722_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Fills the track info fields from the item and its Shoutcast status, if any. */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        String shoutcast;
        // The empty metadata marker is compared by reference, so it is treated like null.
        if (info != null && info != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog by the track info dialog. */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // Cleared at once, so the progress dialog's cancel listener does nothing from this point
        // on.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on lastBadHtml, which onMetadataLoaded may have set just
                    // before, so an empty result is logged as invalid.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sequential mode uses the secondary color with the plain shuffle icon, and shuffle mode keeps
     * the current drawable in the primary color; a missing button skips the update.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        int color;
        switch (mode) {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;
        case SHUFFLE:
            color = primaryColor;
            break;
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on both the local list and the service's list, and saves it under
     * PLAYLIST_MODE, where getSavedShuffleMode reads it back. A message is shown only when
     * non-empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when no local list exists or hasSameOrder
            // reports an order differing from it, so a list shuffled just above is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null) return;

        int color;
        switch (mode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode goes to the service and the local list separately, since they may be different
     * instances, and is saved under REPEAT_MODE for getSavedRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The same listener serves both buttons and learns which one was pressed from its which
     * argument; dismissing by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this list, so exactly one of the two buttons is
        // visible.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise it checks
     * whether the path the cache reports for the name exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null URL counts as known bad, so live streams without a URI skip the fetch.
     */
    private boolean isNotKnownBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Sets the item as a sound once the storage permission is granted. */
    private void setPendingType(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both buttons share this listener, so any value but
                                // BUTTON_POSITIVE, including the negative button,
                                // drops the pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio73722.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                    return;
                                }
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
        case 1:
            setAsSound(index, 1);
            break;
        case 2:
            setAsSound(index, 2);
            break;
        case 3:
            setAsSound(index, 4);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /** Passes the service's current track to the new playlist and sets it in the service. */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // The playlist cache is cleared before the comparisons below.
            Playlist.clearCache();
            // When the service list equals the one shown so far, no index search is needed.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted only while, in the new list, it points at the
                // item the service is playing. Otherwise the playing item is looked up in the new
                // list, first as an item and then by its URI.
                int index = servicePlaylist.getCurrentIndex();
                // For example, with service index 3 and a new list whose item 3 is another track
                // but whose item 5 is the playing one, the new list's current index becomes 5; if
                // the track is found neither as item nor by URI, the index stays unchanged.
                if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOf(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showMessage(String message) {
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

    /** Asks the user to grant WRITE_SETTINGS before setting the item as a sound. */
    private void requestWriteSettings(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // The system settings screen returns through
                        // onActivityResult with request code 50, which must match the check there.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The system result comes back as request code 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up only once, then cached in the field.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * A color of -1 takes the primary color from the primary text color of the toolbar theme; when
     * no such theme exists, the previous primary color stays. The secondary color is derived from
     * that theme, or equals the primary one. Transport buttons, title and times get the primary
     * color, and the shuffle and repeat indicators the secondary one until refreshModeIcons
     * recolors them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }

    /** Starts the service that sets the item as ringtone, notification or alarm sound. */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder is sent along so the service can locate asset tracks stored under
        // it.
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /** Plays the track at the given position through the audio service. */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi replace the shown title with the new
            // track's now-playing text.
            titleView = null;
            // When not yet bound, the play intent is also used for binding, and bindRequested
            // keeps onStart from binding again and lets onStop unbind. The UI is then refreshed in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setStatusText(String text) {
        // The text is stored even without a view, so onSaveInstanceState and the title checks
        // still see it.
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Accepts the sound types 1, 2 and 4 only; any other value, such as the request code 3, throws
     * IllegalArgumentException with the message "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /** Asks the playlist manager to expand the playlist from the track resources. */
    private void requestExpand() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73722.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73722_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73722/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander here has no resources attached; it gives the manager the id, source and
        // modes that the expanded list should carry.
        Audio73722_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73722_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73722_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73722_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73722_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73722_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private void resetProgress() {
        // The seek bar may have been dropped by onStop, so it is looked up again.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /** Sets the playlist in the list and starts any pending auto-play. */
    private void setupPlaylist() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73722));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it runs at most
                // once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes in a named preferences file; the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value comes first, with OFF when nothing is stored; the playlist, service and
     * plain OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Same order as getRepeatMode: saved value first (SEQUENTIAL when nothing is stored), then
     * playlist, service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Enum.valueOf throws IllegalArgumentException when the stored text matches no constant
        // name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void saveListState() {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Whether the service is playing this activity's playlist. */
    private boolean isPlaylistActive() {
        // Compares with isSamePlaylist, so an equivalent list in the service counts as active even when
        // it is another instance.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE, so only devices without a phone radio fail; a
        // missing telephony service counts as having one.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /** The task to synchronize playlist with cache service state. */
    final class CacheSyncTask extends AsyncTask {
        Audio73722 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            // Sync playlist with cache state.
            final boolean downloadEnabled = CachePreferences.isCacheEnabled();
            final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                final boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, an empty item is used, so no row matches
                // the service's track.
                final AudioItem serviceItem = isPlaylistActive ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                final int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) break;

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String url = item.uri;
                    final boolean itemMatch = item.isSameAs(serviceItem);
                    if (activity.audioCacheService.isInCache(url)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A file flagged as downloaded whose file is missing, or whose caching is
                        // disabled, loses the flag.
                        if (cacheItem.downloaded) {
                            // The file looks cached.
                            boolean mustCancel = !downloadEnabled
                                    || !activity.hasCachedFile(cacheItem.fileName);
                            if (mustCancel) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // If it has a file, set it to really cached, else set to NONE.
                            boolean mustCancel = !downloadEnabled
                                    || !activity.hasCachedFile(cacheItem.fileName);
                            if (mustCancel) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setDownloaded(url, true);
                            }

                            changed = true;
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when auto-download is on, unless they are
                        // live streams or not downloadable.
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            // Start the download of the item.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !itemMatch)) {
                            activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The row of the service's current track is marked STREAMING, PLAYING or
                    // PAUSED to match the service.
                    if (isPlaylistActive && itemMatch) {
                        // The currently-selected track is that of this item.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                // Streaming.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            // Paused.
                            activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Same loop as above, without the audio service state.
                final int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) break;

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String url = item.uri;
                    if (activity.audioCacheService.isInCache(url)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            // The file looks cached.
                            boolean mustCancel = !downloadEnabled
                                    || !activity.hasCachedFile(cacheItem.fileName);
                            // Files that are still present keep their flag and count as no change.
                            if (!mustCancel) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(url, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // If it has a file, set it to really cached, else set to NONE.
                            boolean mustCancel = !downloadEnabled
                                    || !activity.hasCachedFile(cacheItem.fileName);
                            if (mustCancel) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setDownloaded(url, true);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task leaves the list
            // alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity
                        .recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Runnable to update the progress bar.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Playing, rerun every second.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. Before the menu
     * exists, the request is remembered in refreshProgressShown and carried out in
     * onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    private void stopProgress() {
        // Item can be null if Activity is being restarted.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshProgressShown = false;
    }

    /** The {@link PlaylistManagerReceiver} is used to communicate status. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service must be given the new playlist.
                boolean resetService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, because getShuffleMode and getRepeatMode may
                // fall back on the old list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio73722_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Copy the current modes to the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    setupPlaylist();
                    refreshModeIcons();
                    // A loaded list is saved again right away, after it took the current modes.
                    requestPlaylistSave();
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is not loaded. Request an expand from the playlist manager.
                requestExpand();
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service must be given the new playlist.
                boolean resetService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio73722_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    setupPlaylist();
                    refreshModeIcons();
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopProgress();
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect, stopping the spinner; other
                // statuses are ignored.
                String statusStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /** The {@link SetRingtoneReceiver} receives the result of a "set as
     * ringtone" operation. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73722.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /** The {@link AudioCacheServiceReceiver} receives cache service broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The {@link AudioServiceReceiver} updates the UI from the audio service broadcasts. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title and the pause button and resets the time to 0:00.
                case Preparing:
                    if (audioService != null) setStatusText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinkAndShowTime();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinkAndShowTime();
                    // A stopped player clears the title, unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinkAndShowTime();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused shows the play button and makes the current time blink.
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Each state change redraws the rows, so the playing-track markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a non-empty text
                // replaces a shown title with "" instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
            } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null) setStatusText(message);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from setPendingType and map to sound types 1, 2 and 4. A
     * granted first permission sets the pending item; in every case, including other request
     * codes, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch runs; on restore its presence makes onCreate load the playlist
        // with a max age of 0.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown; otherwise the last known value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done;
     * onStop undoes all of it. The receivers become null in onStop, so they are registered again
     * on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a changed preference applies
        // after returning to the activity.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            // cacheBound holds whether the bind request was accepted, before the connection
            // arrives.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // bindRequested keeps a second bind from starting while one from playTrack or an earlier
        // start is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers, if they haven't been registered before.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    filter);
        }
        // Draws the idle state until the playback connection arrives and redraws.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves the list when the manager owns it, cancels the cache sync,
     * unbinds both services and unregisters the receivers. View fields are dropped so the next
     * start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        stopBlinkAndShowTime();

        // The save is skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio73722_PlaylistManager.isSaving(this)) {
            // Save the playlist unless the playlist manager is already saving it.
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            // Cancel pending cache update task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also counts, so a bind that never connected is still released.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is dropped with the binding; until the next connection, download
            // actions use startService intents.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Cancels a running track info fetch and drops the item and service references before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so restoreListPosition can return
        // to it.
        saveListState();
        configChanging = false;
    }

    /**
     * For a manager-owned list, reads the manager's stored status: an EXPANDED list is rebuilt,
     * and a SAVED one is reloaded with the 24-hour max age. Any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The playlist has been saved and can be reloaded.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}
}
