/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of playback controls, and
 * drives playback by binding to AudioService and sending it action intents. The playlist is either
 * built at once from resource arrays or obtained from Audio73942_PlaylistManager, which loads,
 * expands and saves it in the background and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes all of it, so service calls only reach the service between a
 * connection callback and onStop. Shuffle and repeat modes are stored in shared preferences and
 * pushed both to this playlist and to the service's playlist. Per-track context actions cover
 * track info dialogs filled by background fetches, setting a sound through a write-settings and
 * storage permission chain, sharing, and cache downloads.
 */
package com.dradatec.karamna;

import android.Manifest;
import android.app.Activity;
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

// dradatec audio activity
public class Audio73942 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    /**
     * Resource id handed to ResourceHelper.getTitle to build the fallback share text when a track
     * gives no description of its own.
     */
    int titleResId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a permission flow that
     * is still running; -1 means none. They must outlive the flow because the write-settings
     * screen and the runtime permission dialog both answer later through separate callbacks, and
     * every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set only in playerConnection.onServiceConnected from the binder's reference and cleared in
     * onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Background color of the music controls bar, taken from applyThemeColor whenever it is passed
     * a color other than -1.
     */
    private int musicControlsColor;

    /**
     * Local, in-process broadcasts only. Each receiver field below is non-null exactly while
     * registered: onStart registers it only when null and onStop unregisters it and sets it back
     * to null, so a start and stop pair never registers a receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cache service reference and bind result; bindService's return value is kept so onStop
     * unbinds only a bind that actually succeeded.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound = false;
    /**
     * Background cache reconciliation; onStop cancels it and clears the reference so it never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playlist shown in the list. It is replaced by playlists that arrive from the playlist
     * manager, and by the service's own instance when both are the same playlist, so the two can
     * share one cursor.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared against the
     * no_track string to decide whether a later update may overwrite the shown title.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader infoLoader;

    /**
     * Switches for the ringtone, notification and alarm context entries; both menu creation and
     * onContextItemSelected check them, so turning one off removes the entry and also ignores its
     * selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled adds the per-track share entry; shareAsAction decides whether the options menu
     * keeps its share item, shown as an always-visible action with an icon, or removes it.
     */
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity because it is static; isAdAllowed asks it with the
     * key "none".
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). showTrackInfo and the fetch callbacks fill these
     * before showDialog(2), onPrepareDialog reads them, and onSaveInstanceState stores them so the
     * dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running track info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Address of the last live stream whose info fetch returned no metadata; hasNewBadHtml
     * compares against it so that address is not fetched again. Marked volatile so a write made on
     * the fetch listener's thread is seen by the thread that reads it.
     */
    volatile String lastBad7Html;
    /**
     * One Toast reused by showToast, so repeated mode messages update a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tints for the controls until applyThemeColors replaces them: primary marks active controls
     * and text, secondary marks the shuffle and repeat indicators when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound. onStart
     * checks both so an in-flight bind is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the resource track list has to be expanded by the playlist manager. It chooses
     * between the load, expand and save path and the direct build from resources, and it is saved
     * in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action item; null until the options menu is built, or whenever the menu removes the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested while refreshMenuItem was still null; onCreateOptionsMenu replays
     * the request once the item exists.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshAdapter or the service connection starts track 0. onCreate sets it false,
     * and each consumer clears it after use.
     */
    private boolean startPlaybackPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever of refreshAdapter or the service connection sees it first with both playlist
     * and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Visibility the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that builds the activity, the main
     * thread, where dialog and view work must run.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Each tick of the timer flips the current-time view between visible and invisible, making the
     * time blink while playback is paused. blinkerStart starts it, and stopBlinking stops it and
     * leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so ticks alternate; with the initial false the first
                // tick hides the time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown
     * here. Most playback UI updates and controls gate on this so the bar only reflects playback
     * of this screen's list.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist travels to the manager through the static setLoadedPlaylist, not through the
     * intent, and must be handed over before startService so the service finds it. The file name
     * matches the one loadPlaylist and expandPlaylist use, so a later load reads what is saved
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73942.PlaylistManager.action.SAVE",
                null,
                Audio73942.this,
                Audio73942_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73942_playlist.json");

        Audio73942_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writing system settings needs the user's explicit grant from API 23 on; earlier versions
     * grant it with the manifest, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when there is no TelephonyManager at all or when the phone type is anything but
     * PHONE_TYPE_NONE. The result hides the ringtone entry and refuses ringtone requests on
     * devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound needs external storage in the mounted state; startSetRingtone refuses
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise true only if
     * a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //region Lifecycle events
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate builds the controls and list, restores state, then either builds the playlist
        // directly or asks the manager to load it. This local, unlike the field, also turns true
        // when a fetch was pending at save time, and either flag forces a maximum age of 0 in the
        // playlist load below.
        boolean showingTrackInfo = false;

        // The base onCreate sets the content view through initContentView, so the view lookups
        // below must come after it.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73942_activity_title);

        //region Inflate smart components
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is absent from layouts without music controls, in which case the bar is simply
        // skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub, which applyThemeColor uses to find the bar.
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();

            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        //endregion

        //region Initialize controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        //noinspection ConstantConditions
        if (playButton != null) {
            // Every control routes its clicks to onClick, which dispatches on the view id; a
            // missing button simply gets no listener.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        //noinspection ConstantConditions
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        //noinspection ConstantConditions
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        //noinspection ConstantConditions
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        //noinspection ConstantConditions
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        //noinspection ConstantConditions
        if (button != null) {
            button.setOnClickListener(this);
        }
        //endregion

        //region Initialize the RecycleView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip a full layout when
        // items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //endregion

        //region Restore instance state, if possible
        if (savedInstanceState != null) {
            // Keys read here must match the ones onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the progress dialog was up at save time; it counts as
            // showing track info for the playlist load below.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title is restored only when one was saved; otherwise the view keeps its layout
            // text until refreshPlaybackUi or a broadcast sets it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner, refresh item and expandable flags, so a recreated activity
            // does not have to derive them again while the manager may still be busy.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        //endregion

        //region Get Autoplay arguments (if any)
        final Intent intent = getIntent();

        // Autoplay is read only on a first creation, so recreating the activity does not start the
        // requested track again; the intent's notification flag is read but not kept.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay from the intent uses autoPlayTrack instead; this flag stays false until set
        // elsewhere.
        startPlaybackPending = false;
        //endregion

        //region Load playlist as needed
        boolean isBusy = Audio73942_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is already loading or expanding, the activity waits for its broadcast
        // instead of starting a second operation.
        if (!isBusy)
        {
            // Expandability is decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73942_track_types,
                    R.array.Audio73942_track_files);

            // An expandable list is loaded from its saved file with a maximum age of 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day; when track info was being shown the age is 0
            // instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours, unless track info is being shown
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here at once from the four resource
                // arrays with the stored modes, with no service round trip and no broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73942/playlist_42";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio73942_track_files,
                        R.array.Audio73942_track_titles,
                        R.array.Audio73942_track_descriptions,
                        R.array.Audio73942_track_types);
                // The id, source and owner class are what isSamePlaylist and the service use to
                // recognise this playlist across restarts.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags came from the saved state; they are only derived here on a
            // first creation while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73942_track_types,
                        R.array.Audio73942_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, showRefreshSpinner only records the request for
            // onCreateOptionsMenu.
            if (Audio73942_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        //endregion

        //region Misc. Setup
        //
        //Make the media up/down keys adjust the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows the banner in the content ad container.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is kept when a display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        //endregion

        applyThemeColors(-1);
    }

    /**
     * Seeds the manager with a playlist carrying only id, source, modes and owner, then passes the
     * resource ids of the four track arrays so the service builds the items itself. The result
     * arrives as PLAYLIST_EXPANDED; the spinner shown here stays until that broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73942.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio73942_PlaylistManager.class);

        // Same id as the directly built list in onCreate, so an expanded list and a built one are
        // recognised as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73942/playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Handed over before startService so the manager sees it when it handles the intent.
        Audio73942_PlaylistManager.setLoadedPlaylist(expander.build());

        // Ids of the files, titles, descriptions and track types arrays.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73942_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73942_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73942_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73942_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73942_playlist.json");
        // Asks the manager to write the expanded list to the same file loadPlaylist reads.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown after the service start so the user sees the refresh running.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds as
     * given. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73942.PlaylistManager.action.LOAD",
                null,
                Audio73942.this,
                Audio73942_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73942_playlist.json");
        // onCreate passes 24 hours, or 0 when track info was showing; onRestart passes 24 hours.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Binds both services and registers the three receivers, then calls refreshPlaybackUi. On a
     * first start audioService is still null there, so the bar shows the stopped state until
     * onServiceConnected refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start so a preference change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindService reports whether the bind was accepted; onStop only unbinds when it was.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so another onStart or playTrack does not bind a second time
            // before the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            // Player broadcasts: state, now-playing text, position, track change and error.
            filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered only when the field was null; onStop clears it, so each start registers
            // exactly once.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            // Results of SetRingtoneService: success and error.
            filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Ensure that UI controls get current state of audio service
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED makes the activity expand again,
     * and SAVED reloads the file with a maximum age of one day; any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh also happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73942_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // Return so the expansion is not followed by a load of the same file.
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved every time the activity leaves the foreground, so
     * restoreScrollPosition can put the list back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases everything onStart acquired, in the opposite direction: save, cancel background
     * work, unbind and unregister.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio73942_PlaylistManager.isSavingOrExpanding(this)) {
                // Save playlist for later loading
                savePlaylist();
            }
        }

        // Cancelled because it walks this activity's playlist and cache service, which are
        // released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink starts again when the service reconnects while paused.
        stopBlinking();

        // The cache reference is cleared with the unbind so no code uses a service that is no
        // longer bound.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceBinding) {
            // Unbinds even while a bind is still in flight, so a pending connection does not
            // arrive after stop. audioService itself is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            // Unregistering and nulling lets the next onStart register again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and refreshPlaybackUi look the views up again, and so
        // progressUpdater stops posting itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner request is not replayed after a return.
        hideRefreshSpinner();
    }

    /**
     * Cancels any track info fetch, drops its item and releases the audio service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Release the reference to the audio service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the base class still
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. Values are stored even when null, except the pending
     * item, which is only stored when present so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        //noinspection ConstantConditions
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        // The value saved here decides, together with the pending item, whether onCreate asks for
        // a fresh playlist load.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save current scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog only while it is shown; otherwise
            // the key is not written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if
        } // if

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Spinner, refresh item and expandable state are kept so a recreated activity matches the
        // one it replaces while the manager is busy.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    //endregion

    //region Back-related events
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collapses the refresh item's action view and drops any queued spinner request.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu replays it.
     */
    void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    //endregion

    //region Preferences events
    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio73942_activity_title);
    }

    /**
     * Ads are allowed according to the static gate shared by all instances, queried with "none".
     */
    @Override
    protected boolean isAdAllowed() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A navBarColor of -1 leaves the controls bar background as it is; menuColor is passed
     * through, where -1 means the toolbar theme's own text color.
     */
    @Override
    protected void applyThemeColor(int navBarColor, int menuColor) {
        // The color is kept in musicControlsColor as well as applied to the bar.
        if (navBarColor != -1) {
            musicControlsColor = navBarColor;

            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            } //if
        } //if

        // Icons and text are retinted with every theme change.
        applyThemeColors(menuColor);
    }
    //endregion

    //region Implementation of ItemClickListener
    @Override
    public void onTrackClicked(int index) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1 and arrives when a row is
        // clicked while its position is unknown.
        if (index < 0) {
            return;
        }

        // Playback starts through playTrack, and the play event is logged afterwards.
        playTrack(index);

        String eventName = Audio73942.getEventName();
        String activityTitle = getString(R.string.Audio73942_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73942");
    }
    //endregion

    //region Implementation of ItemContextListener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The position is used as each item's id, which onContextItemSelected reads back as the
        // track index, while the group id selects the action.
        final AudioItem item = playlist.getItem(position);

        // Menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
        if (item != null) {
            // The track info entry is only offered when there is an item to describe.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, so devices without a phone never see it.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    //endregion

    //region Implementation of OnClickListener
    @Override
    public void onClick(View v) {
        // A null view can't be dispatched on, since dispatch reads its id.
        if (v == null) {
            return;
        }

        // Ids are compared with if-else rather than a switch over resource ids.
        int id = v.getId();

        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // with no playlist, from the beginning of the track.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this playlist even if it was playing another, so Play always
                // switches playback to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = 0;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = Audio73942.getEventName();
                String activityTitle = getString(R.string.Audio73942_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73942");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list the step goes to the service. Otherwise only the
            // local cursor moves and the list is redrawn so the highlighted row follows; with no
            // playlist a toast reports it.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as previous: the service steps when it plays this list, otherwise the
            // local cursor advances with reason MANUAL.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode goes to SEQUENTIAL. The
            // message is shown as a toast by setShuffleMode.
            String msg;
            final Playlist.ShuffleMode shuffle = getShuffleMode();

            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            } // switch
        } // if
    }

    //endregion

    //region Implementation of OnCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from the resource, removes or promotes the share item, keeps or removes
        // refresh, then lets the base class add its items through createOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Kept and shown as an always-visible action with a share icon only when shareAsAction is
        // set; otherwise removed.
        if (shareAsAction) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    //endregion

    //region Implementation of OnPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the checked sub-items always match the stored
        // shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Repeat defaults to the off item; ONE_TRACK checks single and ALL_TRACKS checks all.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeat) {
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

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region Implementation of OnContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set when the menu was built; -1 means it is not a
        // track entry and goes to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Groups handled here return true; unknown groups fall to
        // the base class.
        switch (item.getGroupId()) {
            case 18: // clear played progress
                // Clearing progress needs both the player and the playlist.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the track the service is on, playback is also rewound to 0 with autoplay
                    // off; the cached progress is cleared as well when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stores the item and shows the progress dialog (id 3); onPrepareDialog then starts
            // the matching fetch for it.
            case 6: // track info

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            // Settings writable: go straight to the storage permission step. Otherwise the
            // write-settings screen comes first, and onActivityResult continues to the storage
            // step when it returns. The same chain is used for notification and alarm sounds
            // below.
            case 1: // ringtone
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            case 2: // notification sound
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            case 3: // alarm sound
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            // The text comes from buildTrackDescription; an empty description falls back to the
            // "listening to" string with the activity title.
            case 4: // share
                if (shareEnabled) {
                    final Intent shareIntent;
                    String message;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            message = buildTrackDescription(audioItem);

                            // buildTrackDescription returns an empty string when the item has
                            // neither title nor URI.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceHelper.getTitle(this, titleResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            shareIntent = null;
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Groups 14 and 15 both play the selected track.
            case 14: // play
            case 15: {
                playTrack(position);

                String eventName = Audio73942.getEventName();
                String activityTitle = getString(R.string.Audio73942_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73942");
                break;
            }

            // Downloads the track and has it played once the download completes, using a
            // PendingIntent for AudioService carried along with the download request.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        // Only downloadable items that are not live streams qualify; others are
                        // ignored silently.
                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // With flags 0, a PendingIntent matching an existing one by request
                            // code and intent is reused with its old extras, so each PendingIntent
                            // here gets its own code from RequestCodes.next.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;

                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and, when present, the title, which is what the
                            // service receives with it to find the track.
                            Intent playIntent = new Intent(
                                    "com.dradatec.karamna.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73942_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }

                            // A load intent for the saved playlist file, wrapped as its own
                            // PendingIntent inside the play intent.
                            Intent loadIntent = Audio73942_PlaylistManager.createLoadIntent(this, "Audio73942_playlist.json");
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // A null PendingIntent leads to the toast below instead of a download.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // Uses the bound cache service when available; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay flag and
                                // intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                String eventName = Audio73942.getEventName();
                                String activityTitle = getString(R.string.Audio73942_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio73942");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        } // if
                    } // if
                } // if

                break;
            // Plain download without autoplay, with the same downloadable and not-live rule and
            // the same bound or intent fallback.
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            // Pause only acts when the selected track is the service's current track on this
            // playlist; autoplay is turned off first.
            case 16: // pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            case 17: // stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            // Deletes the track's cached file through the bound service, or through a DELETE
            // intent when unbound.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradatec.karamna.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            // Groups not listed here belong to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }
    //endregion

    //region Implementation of OnOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; shuffle items and repeat items without a playlist leave
        // handled false and also go to the base class.
        int id = item.getItemId();
        String activityTitle;
        boolean handled = false;

        // The scroll position is saved before expanding so the reloaded list can be put back; the
        // refresh is logged with and without the activity name.
        if (id == R.id.refresh) {
            saveScrollState();
            expandPlaylist();

            String eventName = Audio73942.getEventName();
            activityTitle = getString(R.string.Audio73942_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio73942");
            Analytics.logEvent("Audio", "Refresh", null);

            handled = true;
        } else if (id == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            // Mode changes from the menu pass no text, so setShuffleMode shows no toast.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes are only applied when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Builds the share text from the best source available, then starts a plain-text send.
            final Intent shareIntent;
            String message = "";

            // First choice: the service's now-playing text, unless it is empty or the no_track
            // string.
            if (audioService != null &&
                    audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlaying);
                }

                final AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildTrackDescription(playlist.getCurrentItem());
            }

            // Fallback when both gave nothing: "listening to" with the activity title.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ResourceHelper.getTitle(this, titleResId));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }

        // Unhandled ids fall through to the base class.
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Implementation of OnPrepareDialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time showDialog is called for a dialog: dialog 2 is filled from the trackInfo
        // fields, and dialog 3 starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows track info, dialog 3 is the progress dialog while fetching it
        if (id == 2) {
            // Only filled while the info view exists and the flag says the dialog is meant to be
            // showing.
            if (showingTrackInfo && trackInfoView != null) {
                String text;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View headingView;
                View lineView;

                // Each field has a heading, a divider line and a text view; all three are shown
                // with the value, or all three hidden when the value is null or empty. Artist,
                // album, year, the trackInfoShoutcast text and description follow this same
                // pattern.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description block also restores the scroll position, since it is the part
                // that can make the dialog scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so scrollTo runs after the view has laid out its new text;
                        // scrolling before layout would clamp to the old content height.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        } //if
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read into a local so the tasks and runnables below keep the item even if pendingItem
            // changes.
            final AudioItem pItem = pendingItem;

            if (pItem != null) {
                // Live streams are fetched through HtmlFetchTask; other items use file tag
                // readers.
                if (pItem.type.isLiveStream()) {
                    // Skips the fetch when this address is the last one that returned nothing; the
                    // dialog then shows the item's own title and description at once.
                    final boolean pendingBad7Html = hasNewBadHtml(pItem.uri);

                    if (pendingBad7Html) {

                        // Track the item we're getting info
                        pendingItem = pItem;

                        // The listener records failures in lastBad7Html and calls showTrackInfo
                        // either way.
                        TrackInfoTaskListener taskListener =
                                new TrackInfoTaskListener(Audio73942.this, pItem);

                        HtmlFetchTask httpTask =
                                new HtmlFetchTask(taskListener);
                        this.infoTask = httpTask;
                        httpTask.execute(pItem.uri);
                    }
                    else {
                        // Passing empty metadata makes showTrackInfo show the item's own title
                        // with an empty stream section.
                        showTrackInfo(pItem, TrackMetadata2.empty());
                    }
                } // if
                else {
                    // Track the item we're getting info
                    pendingItem = pItem;

                    // The callback fills the dialog from the tags the task reads.
                    AssetMetadataCallback callback =
                            new AssetMetadataCallback(Audio73942.this, pItem);

                    // Bundled assets are read from an AssetFileDescriptor; any other item is read
                    // remotely from its URI.
                    if (pItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;

                        try {
                            String fileName = pItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath;

                            // The playlist folder prefixes the file name; for example folder
                            // "music" and file "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            } // if
                            else {
                                assetPath = fileName;
                            } // else

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state so no task or item is left
                            // pending.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted, so it runs after onPrepareDialog returns; it replaces
                                // the progress dialog with the item's own data.
                                handler.post(new FailedTrackInfoRunnable(this, pItem));
                            }
                        } // catch
                    } // if
                    else {
                        RemoteInfoTask task;

                        task = new RemoteInfoTask(callback);
                        this.infoTask = task;
                        task.execute(pItem.uri);
                    } // else
                } // else
            } // if
            else {
                // With no item there is nothing to fetch; the runnable removes the progress dialog
                // and shows an error toast.
                if (handler != null) {
                    handler.post(new NullItemRunnable(this));
                }

                String label = "Error (AudioItem null)";
                Analytics.logEvent("Audio", "Show Track Info", label);
            } // else
        } // if
    }
    //endregion

    //region Implementation of OnCreateDialog
    @Override
    protected Dialog onCreateDialog(int id) {

        // Creates each managed dialog once per id; onPrepareDialog fills it before every showing.
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not restore a dialog the user closed.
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
            // Indeterminate progress shown while a track info fetch runs.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch, drops its item and removes the dialog so the next
                // showDialog(3) builds a fresh one through this method.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    removeDialog(3);
                                } // if
                            }
                        }
                );

                break;
            default:
                // Other ids belong to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    //endregion

    void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {

        // Clears the fetch state at once, then does the dialog work in a runnable posted to the
        // main thread. Null metadata, or the TrackMetadata2.empty() instance (compared by
        // reference), gives only the item's own title.
        final AudioItem pItem = item;
        final TrackMetadata2 data = metadata;

        infoTask = null;
        pendingItem = null;

        // The dialog swap is posted, so it runs on the main thread even when the caller is not on
        // it.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later showDialog(3)
                    // creates it again.
                    removeDialog(3);

                    String title = "";
                    String description = "";

                    if (data != null && data != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line; for
                        // example "Radio" and "Song" give "Radio", two line separators, then
                        // "Song".
                        if (data.getSongTitle().length() > 0) {
                            title =
                                pItem.title + lineSeparator + lineSeparator + data.getSongTitle();
                        } // if
                        else {
                            title = pItem.title;
                        } // else

                        String status;

                        // Any non-zero online value counts as online.
                        if (data.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } // if
                        else {
                            status = getString(R.string.metadata_status_offline);
                        } // else

                        // Status, current and unique listeners, peak, maximum and bitrate, one per
                        // line; this text goes into trackInfoShoutcast.
                        description =
                            status +
                                lineSeparator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        data.currentListeners,
                                        data.uniqueListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        data.peakListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_max_listeners,
                                        data.maxListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_bitrate,
                                        data.bitrate);
                    } // if
                    else {
                        // Without metadata the stream section stays empty and is hidden by
                        // onPrepareDialog.
                        title = pItem.title;
                    } // else

                    trackInfoTitle = title;
                    trackInfoShoutcast = description;

                    // Live streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = pItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label depends on whether the address now equals lastBad7Html, which
                    // TrackInfoTaskListener sets before calling here when metadata was null.
                    String label = hasNewBadHtml(pItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from lastBad7Html. For example, after a fetch of X
     * returns nothing, hasNewBadHtml(X) is false and the next request for X shows the item's data
     * without fetching.
     */
    private boolean hasNewBadHtml(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBad7Html));
    }

    /**
     * Second step of setting a sound. The reason doubles as the permission request code (1, 2 or
     * 3) so onRequestPermissionsResult can map it back to a sound type; the pending fields keep
     * the track for that later callback.
     */
    private void requestSoundPermission(int reason, int trackNumber) {
        pendingRequestCode = reason;
        pendingTrackIndex = trackNumber;

        // The storage permission is asked for only when it is not already granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale should be shown, a confirm dialog explains it
                // before asking; Cancel or dismissing clears the pending request.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Uses pendingRequestCode rather than the parameter
                                        // because this runs later, from the dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio73942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                } // switch
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reason);
            }
        } else {
            // permission has been granted, continue as usual
            switch (reason) {
                // Already granted: the reason maps directly to a RingtoneManager type and the
                // sound is set at once.
                case 1:
                    startSetRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // switch

            // Nothing is left pending after the direct path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when settings are not writable: after a confirm dialog, the system's
     * write-settings screen for this app opens with request code 50, and onActivityResult
     * continues the chain.
     */
    private void requestWriteSettingsPermission(int reason, int trackNumber) {
        pendingRequestCode = reason;
        pendingTrackIndex = trackNumber;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the
                                // app whose grant is shown.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        } // switch
                    } // onClick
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
     * The same click listener serves both buttons and switches on which; the cancel listener
     * covers back and outside touches.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener dialogResult,
                                   DialogInterface.OnCancelListener cancelResult) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(
                this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogResult)
                .setNegativeButton(android.R.string.cancel, dialogResult)
                .setOnCancelListener(cancelResult);
        dlg.create().show();
    }

    /**
     * Request codes 1 to 3 are the sound reasons from requestSoundPermission. An empty result
     * array, which arrives when the request was cancelled, or a denial leaves the sound unset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The track comes from pendingTrackIndex, stored before the request was made.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            // Other request codes belong to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } // switch

        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored; the grant is
     * checked directly, since the screen offers no confirm button of its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {

                // When the grant was given and a request is still pending, the chain continues to
                // the storage permission step.
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Without the grant the request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to both playlists, updates the indicator, stores the mode and optionally
     * shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String text) {
        // SHUFFLE reshuffles this playlist; SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is changed too, so the mode takes effect on what is playing.
        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;

            // Don't shuffle again if the playlist from the
            // service matches the one from the Activity
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !audioServicePlaylist.hasSameOrder(playlist) :
                            true)) {
                audioServicePlaylist.shuffle();
            }
        }

        // The indicator follows the requested mode even when no playlist exists yet.
        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; readSavedShuffleMode restores it with valueOf. commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, stores the mode by
     * name and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // The indicator changes even when neither service nor playlist exists.
        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Gives "audio_event", from "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One named file shared for the shuffle and repeat modes, separate from getPreferences, which
     * holds the scroll state.
     */
    private SharedPreferences getPrefs() {
        String prefFileName = "com.dradatec.karamna.AudioActivity";
        return getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffle;
    }

    /**
     * Same as readSavedShuffleMode for repeat, with OFF as the default.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

            repeat = Playlist.RepeatMode.valueOf(mode);
        }

        return repeat;
    }

    /**
     * The stored or default preference always wins; the playlist, service and SEQUENTIAL fallbacks
     * apply only if getPrefs returns null, since valueOf never returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        //noinspection ConstantConditions
        return mode;
    }

    /**
     * Same order for repeat: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        //noinspection ConstantConditions
        return mode;
    }

    /**
     * SHUFFLE is tinted with the primary color, SEQUENTIAL gets the shuffle icon and the secondary
     * color; any other mode gets the icon and secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = secondaryColor;

                    break;
                case SHUFFLE:
                    color = primaryColor;

                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the repeat icon in primary; the final setColorFilter decides the visible tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the playlist cursor, confirms through the adapter that a row exists at the index, then
     * gives the service this playlist and sends a play intent for the index. Nothing is sent when
     * either the item or the service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item;

        item = (adapter != null) ?
                adapter.getItem(index) :
                null;

        if (item != null && audioService != null) {
            // Starts from the beginning of the track with autoplay off.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // When the service is not bound the same play intent is used to bind; the connection
            // callback then refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and later checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        //noinspection ConstantConditions
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then reused.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        //noinspection ConstantConditions
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The view is looked up once and then reused; progressUpdater and the blinker also use this
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        //noinspection ConstantConditions
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Attaches or updates the adapter and restores the scroll position, then may start autoplay.
     * With autoPlayTrack set, the track starts only when the service is stopped, or paused on a
     * different playlist, and the request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio73942));
        }
        else {
            PlaylistAdapter newAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (newAdapter != null) {
                newAdapter.setPlaylist(playlist);
            }
        }

        // Every playlist change returns the list to the saved top row.
        restoreScrollPosition();

        // Autoplay waits for both a playlist and a service; whichever arrives last triggers it.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean playlistsAreEqual =
                    playlist.isSamePlaylist(servicePlaylist);

            // A service that is playing, or paused on this same playlist, is left alone.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreEqual)) {

                playTrack(autoPlayTrack);
            }

            // Cleared even when the track was not started, so the request is made only once.
            autoPlayTrack = -1;
        }

        else if (startPlaybackPending) {
            // Same rule for the pending start, but from track 0.
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean playlistsAreEqual =
                    playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreEqual)) {

                playTrack(0);
            }
        }

        else {
            // Returns without clearing anything when neither autoplay nor a pending start was set.
            return;
        }

        startPlaybackPending = false;
    }

    /**
     * Prepares a freshly loaded playlist to take over from the service's playlist, then hands it
     * to the service. Nothing happens without a service or a new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // The shared Playlist cache is cleared before the comparisons below.
                Playlist.clearCache();

                // When the service's playlist already equals this activity's playlist field, the
                // cursor is left alone and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is not touched at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if the new playlist's item at that
                    // index is the one the service reports as current. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by URI. The result is -1 when the
                    // service has no current item.
                    int trackNumber = servicePlaylist.getCurrentIndex();

                    if (trackNumber == -1 ||
                            !newPlaylist.isValidIndex(trackNumber) || !AudioItem.isSameTrack(newPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackNumber = newPlaylist.indexOf(item);

                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }

                    // For example, the service is at index 3 but the new list moved that track to
                    // 5: index 3 fails isSameTrack, indexOf gives 5 and the cursor is set to 5. A
                    // track absent from the new list gives -1 and the cursor stays as it was.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }

                // The new playlist takes the service's playback state so row states stay correct.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service always switches to the new list, starting position reset, unless the
            // early return was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; everything resets
     * when the service is not playing this playlist.
     */
    private void refreshPlaybackUi() {
        String text;

        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is only enabled for playback of this list, so dragging it never seeks
            // another playlist.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the duration, in the same units as the position values used
                    // below.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when no title is known or it is the no_track
                    // text, so a title already shown, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    // -1 means no position is known; it shows as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    pos = audioService.getDuration();

                    // -1 means no duration is known and shows "0:00".
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    // Starts the one-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener on every refresh; only user drags act, so programmatic
                // setProgress calls do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking only happens when the service plays this list, but the time
                            // text follows the thumb either way.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });

                // Button visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Not playing this list: everything resets to the empty state, blinking stops and
                // the list is redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Exactly one of the two buttons is visible: pause when the service is playing this playlist,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing another playlist still shows play, so pressing it switches playback to this
        // list.
        final boolean show = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink timer when one exists.
     */
    private void blinkerStart() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer and leaves the time visible; nothing is done while currentTimeView is null.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". Artist alone gives "Song (B)". A web URI is appended after a space. With no title,
     * the URI alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // A field counts only when non-null and non-empty.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                // The parenthesis is only added when at least one detail exists; all three give
                // "Song (A, B, 1999)", with album first, then artist, then year.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used, and an empty URI leaves the text empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // An empty result stays empty so callers can substitute their own fallback text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Final step of setting a sound: checks storage, the playlist, the index, the item type and
     * telephony, then hands the item to SetRingtoneService; its result comes back through
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int type) {
        // Without mounted external storage no sound can be set, and a toast names the sound type.
        if (Audio73942.isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                // Invalid indexes, including the -1 left by a cleared request, become a null item
                // and an error toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams can't become a sound; a toast names the refused type.
                    if (audioItem.type.isLiveStream()) {
                        String soundName = getSoundTypeName(type);
                        Toast.makeText(
                                Audio73942.this,
                                getString(R.string.unable_to_set_live_stream, soundName),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio73942.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else {
                        // The item, playlist folder and RingtoneManager type go to the service as
                        // extras.
                        Intent intent = new Intent(Audio73942.this, SetRingtoneService.class);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder lets the service locate an asset the same way onPrepareDialog
                        // builds asset paths.
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio73942.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio73942.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(type);
            Toast.makeText(
                    Audio73942.this,
                    getString(R.string.unable_to_set_no_external_storage, soundName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String getSoundTypeName(int type) {
        String soundName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundName = getString(R.string.alarm_sound);
                break;
            }
            // Any other type is rejected with IllegalArgumentException; the callers in this class
            // only pass the three handled types.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        } // switch

        return soundName;
    }

    /**
     * Stores the list's top row in the activity's private preferences, along with the playlist's
     * playback state name and current index.
     */
    private void saveScrollState() {
        if (layoutManager == null) {
            return;
        }

        // The first completely visible row; RecyclerView.NO_POSITION (-1), as with an empty list
        // or no fully visible row, is stored as 0.
        int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItem == RecyclerView.NO_POSITION) {
            topItem = 0;
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", topItem);

                if (playlist != null) {
                    // Stored only when a playlist exists.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the stored top row, or row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing, posting itself again each
     * time. The loop ends when the service is gone, the seek bar is null after onStop, or playback
     * stops.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                String timeStr;

                // An unknown position, -1, shows "0:00".
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    timeStr = TimeFormatter.format(seekPos);
                } else {
                    seekBar.setProgress(seekPos);
                    timeStr = "0:00";
                }

                setCurrentTimeText(timeStr);

                // Re-posted only while playing, so a pause or stop ends the loop after one more
                // tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to AudioService: takes the service, refreshes the UI, restarts the blink for a
     * paused service on this list, then reconciles the two playlists and runs any autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read through get.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshed first so the controls show the service's state before any autoplay changes
            // it.
            refreshPlaybackUi();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    blinkerStart();
                }
            }

            // Reconciliation needs both sides.
            if (playlist != null &&
                audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's playlist may be replaced below, so the check sees
                // what the service had when the connection arrived.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no playlist, or an empty one, takes this one without starting
                // playback.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // For the same playlist the activity adopts the service's instance, so
                        // both share one cursor and playback state, and the adapter shows that
                        // instance.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // As in refreshAdapter, a requested track starts only when the service is
                // stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    // The pending start and the autoplay index are both cleared here, so
                    // refreshAdapter does not start the track again.
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    // The pending start from track 0 is not subject to the autoPlayAllowed check.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            } // if

            // Indicators are tinted even when no playlist exists yet.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: stores the service, selects the shared cache file and
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Every bind selects "audio_cache.dat" as the current cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // The per-activity file "Audio73942_cache.dat" is merged into the current file and
            // deleted, as the method name says.
            audioCacheService.mergeAndDeleteFile("Audio73942_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache reference stays set here; onStop clears it.
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This also drops broadcasts that arrive before the service connection exists.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // The state arrives as an enum name; a missing or unknown name makes valueOf throw.
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the progress to
                    // "0:00" while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button appears before playback starts, so the user can stop a
                        // track still loading.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and buttons; the seek bar is looked up again
                    // because onStop may have nulled it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked, but the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing rebuilds the whole bar, which also restarts the progress loop, then
                    // shows pause and stops blinking.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        blinkerStart();

                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so each row shows its track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only touch the bar while it exists; the extra defaults to 0.
                if (seekBar != null) {
                    String text;

                    int currentPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    text = TimeFormatter.format(currentPosition);

                    setCurrentTimeText(text);
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, a real title is replaced by an empty one instead of the new
                    // text.
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a missing message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: takes loaded or expanded playlists, expands when loading
     * fails, and hides the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: adopt the list, apply the stored modes, sync it with the service, refresh
            // the list and indicators, save it, refresh the bar and restart the blink if the
            // service is paused on it.
            if ("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the list shown until now.
                boolean syncWithService = (
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The playlist arrives through the manager's static holder, not through the
                // intent.
                Playlist newPlaylist = Audio73942_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored modes override those in the loaded file.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Must come before refreshAdapter, so autoplay there sees the cursor
                    // syncServicePlaylist set.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateIndicators();

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    // The service takes the new list when it had none or had the one it replaces.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshed after the service may have switched lists, so the bar matches the
                    // new list.
                    refreshPlaybackUi();

                    if (audioService != null &&
                            isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            blinkerStart();
                        }
                    }
                }
            }

            else if ("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            }

            else if ("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same steps as loaded, without saving here or refreshing the bar,
                // since the manager was asked to save after expanding.
                boolean syncWithService = (
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio73942_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateIndicators();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a playlist arrived.
                hideRefreshSpinner();
            }

            else if ("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dradatec.karamna.Audio73942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error status arrives as a PlaylistStatus name; a missing name is ignored.
                String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // An unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only a failed expansion hides the spinner; other error statuses change
                    // nothing.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    } // switch
                }
            }
        }
    }

    /**
     * Shows SetRingtoneService errors as a toast with the service's message; success shows
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73942.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist and both
         * services from the background thread.
         */
        Audio73942 activity;

        /**
         * Brings each cached playlist item's downloaded flag and state in line with whether its
         * file exists, and, with a service, with the player's state. Returns whether anything
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is done without both a playlist and the cache service.
            if (playlist != null && activity.audioCacheService != null) {
                // Downloaded files only count while external storage is available.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                // networkAvailable holds whether auto-download is enabled; it decides whether
                // queued items are restarted.
                boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();

                // With a player, play states are reconciled too; without one only downloaded flags
                // and file existence are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparand for the current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A downloaded item whose file is gone, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state was read before the setters above ran, so the checks
                                // below see the state as it was found.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted only when auto-download is
                                // on, and only for cacheable items that are not live
                                // streams.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is skipped in any other state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // cached state as it was.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file existence is reconciled.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Consistent entries continue without setting changed, so changed
                                // means something was written.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are rechecked when the flag is off.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground.
            Boolean changed = (Boolean) result;

            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Decides primary and secondary colors from the given menu color or the toolbar theme, then
     * tints the controls; the shuffle and repeat indicators get secondary until updateIndicators
     * retints them by mode.
     */
    private void applyThemeColors(int menuColor) {
        int resourceId;

        // -1 means use the toolbar theme's primary text color; when the theme has no toolbar theme
        // attribute (id 0), primaryColor keeps its previous value.
        if (menuColor == -1) {
            resourceId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                menuColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resourceId));
                primaryColor = menuColor;
            } // if
        } //if
        else {
            // An explicit color is used as is.
            primaryColor = menuColor;
        }

        // Secondary equals primary unless the toolbar theme supplies a secondary text color
        // derived from it.
        secondaryColor = primaryColor;

        resourceId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resourceId), primaryColor);
        }

        ImageView view;

        // Play, pause, previous, next, the title and both times use the primary color.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary color, the off look.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once and reused: setText and show update the one toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stream info of a live item. A fetch that gives nothing records the address in lastBad7Html,
     * and the dialog then shows the item's own title and description.
     */
    static final class TrackInfoTaskListener implements HtmlFetchTask.Listener {
        final Audio73942 activity;
        final AudioItem item;

        TrackInfoTaskListener(Audio73942 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata2 metadata) {
            // Null metadata records the address so the same stream is not fetched again.
            if (metadata == null) {
                activity.lastBad7Html = item.uri;
            }
            // Called even with null metadata; showTrackInfo then shows the item's own data.
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Tags of an asset or a remote file, shown with the item's own title and description.
     */
    static final class AssetMetadataCallback implements TrackInfoTask.Listener {
        final Audio73942 activity;
        final AudioItem item;

        AssetMetadataCallback(Audio73942 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
            // Clears the fetch state and swaps the progress dialog for the info dialog.
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
            // An empty tag title falls back to the item's title.
            activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            // Tag info has no stream section, so it is emptied and hidden.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * The asset could not be opened: only the item's own title and description are shown.
     */
    static final class FailedTrackInfoRunnable implements Runnable {
        final Audio73942 activity;
        final AudioItem item;

        FailedTrackInfoRunnable(Audio73942 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Every section but the title and description is emptied, so onPrepareDialog hides
            // them.
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * The progress dialog was shown with no item: it is removed and the failure is told.
     */
    static final class NullItemRunnable implements Runnable {
        final Audio73942 activity;

        NullItemRunnable(Audio73942 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removing the dialog lets the next showDialog(3) create it again.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
