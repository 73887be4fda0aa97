/*
 * Shows a podcast's episode list and drives playback, downloads and per-episode actions for it. On
 * create, the playlist is either built at once from four resource arrays or, when it is
 * expandable, loaded, saved and expanded by Podcast16850_PlaylistManager, whose results come back
 * as local broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService for playback
 * and AudioCacheService for downloads and registers four local receivers. onStop saves the list,
 * unbinds both services and unregisters the receivers. Between those points, CacheSyncTask
 * reconciles each episode's cache state with the files on disk and with the service's current
 * track, and the row context menu and options menu send commands to both services. Setting a track
 * as a ringtone, notification or alarm sound first passes a write-settings check and then a
 * storage-permission check.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own listener for the transport buttons, through onClick, and for
 * PlaylistAdapter's item clicks and row context menus. The adapter is built with this instance, so
 * it calls back into onTrackClicked and onCreateTrackContextMenu.
 */
public class Podcast16850 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Static, so every instance of this screen shares one policy object; isAdAllowed asks it with
     * the key "none".
     */
    private static AdPolicy adPolicy = new AdPolicy();
    /**
     * Static and true. It gates the download and download-and-play entries that
     * onCreateTrackContextMenu offers for remote episodes that are not in the cache.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Obtained in onCreate. All four receivers register and unregister through it, so they only
     * hear broadcasts sent in this process through LocalBroadcastManager, not system-wide
     * broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Found lazily by showCurrentTime on first use; the blink timer also flips its visibility.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by showStatus. onStop and playTrack reset it to null, so the next status
     * message looks the view up again.
     */
    private TextView titleView;
    /**
     * Set by showRefreshSpinner when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then starts the spinner once the item has been inflated. The flag is also kept in the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and track files arrays. When true, the
     * list comes from the playlist manager service, is saved in onStop and is reloaded in
     * onRestart. When false, it is built in onCreate and never saved.
     */
    private boolean playlistExpandable;
    /**
     * Row index waiting for a ringtone action while the permission dialogs or the system settings
     * screen are open; -1 means nothing is pending. It always changes together with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Menu group (MENU_GROUP_WANT_RINGTONE, _NOTIFICATION or _ALARM) of the sound action waiting
     * for permission, or -1. The same value is sent as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int themeBackgroundColor;
    /**
     * Reset to false in onCreate. When true, setupAdapter or the player connection plays track 0,
     * and then clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either by setupAdapter or by the player connection, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The list this screen shows. It is replaced by the service's own instance when both hold the
     * same playlist, and by the manager's list after a load or expand, so the adapter and the
     * service can end up sharing one object.
     */
    private Playlist playlist;

    int sourceId = -1;
    
    private int lastSeenCode = -536870913;
    private int lastAlternateCode = -536870913;
    
    /**
     * Last message passed to showStatus. It is saved and restored, so an error message survives
     * rotation.
     */
    private String statusText;
    
    // Set while a bind is in progress, so a second bind request is ignored.
    private boolean serviceBinding;
    
    /**
     * Episode whose info is being fetched. It is non-null from the moment the track-info request
     * is made until showTrackInfo or a failure path clears it. It is also parcelled into the saved
     * state, so a fetch interrupted by rotation restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or calling onDestroy cancels it;
     * showTrackInfo drops the reference when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported bad data. isNewHtml compares
     * against it, so asking again for the same stream skips the fetch and shows only the episode's
     * own details. The value is kept across rotation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is showing. The OK button and cancel both clear it, and
     * onCreate uses it to request a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the dialog's content. onPrepareDialog shows a section only when
     * its string is non-empty, and all of them are kept in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, in pixels. It is restored after layout by a posted
     * scrollTo and reset to 0 for each newly shown track.
     */
    int     trackInfoScrollY;

    /**
     * Each of the three flags gates its matching ringtone, notification or alarm case in
     * onContextItemSelected.
     */
    private boolean ringtoneGroupEnabled = false;
    private boolean notificationGroupEnabled = false;
    private boolean alarmGroupEnabled = false;
    /**
     * Gates both the Share entry that onCreateTrackContextMenu adds and the handling of that entry
     * in onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Blink state of the current time label, flipped on each run of the blink timer.
     */
    private boolean currentTimeHidden = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the player connection connects and set to null in onDestroy. Every caller checks it
     * for null, because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect. Together with serviceBinding, it
     * stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Bound cache service, or null before its connection completes and after onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted is set as soon as onStart requests start and bind, and cacheBound is set when
     * the connection arrives. onStop unbinds if either is set, so a bind still in progress is also
     * released.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    
    /**
     * Screen rotation recorded at creation, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * registrations never stack.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Both the progress updater and POSITION_CHANGED broadcasts skip their work while this is
     * null; onStop sets it to null.
     */
    private SeekBar progressBar;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The metadata callbacks use it to close dialogs and show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * The layout manager is also used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * pendingTask is set to null when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;
    /**
     * The most recent CacheSyncTask. A new one replaces it on each service connection and cache
     * LOADED broadcast; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Set while the framework retains state for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    
    /**
     * Refresh action item kept from onCreateOptionsMenu. It is null when the menu does not exist
     * yet or has no refresh action, and in that case the spinner request is deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (null != currentTimeView)
            {
                // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
                // on each blink.
                if (currentTimeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    // Updates the progress bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != audioService)
            {
                if (null != progressBar)
                {
                    // A position of -1 means the service has no position. The bar then gets -1 and
                    // the label reads "0:00", instead of formatting a negative time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // The updater reschedules itself every 1000 ms only while the service is
                    // playing. After a pause or stop the loop ends, and it has to be posted again
                    // to restart.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. The flag stays
        // set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void applyThemeColor(int backgroundColor, int foregroundColor)
    {
        // -1 (no colour) keeps the last known value.
        if (backgroundColor != -1)
        {
            themeBackgroundColor = backgroundColor;
        }
    }


    /**
     * Builds the long-press menu for one row. Each entry uses a MenuGroups constant as its group
     * id and the row position as its item id, and onContextItemSelected reads both back. The first
     * branch covers remote, downloadable episodes that are not downloaded yet. The second covers
     * everything else: local items, assets and downloaded episodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (null != playlist)
        {
            // An invalid position gives an empty menu with no header.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (null != item)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // Without a bound cache service, only the header and, if enabled, Share are
                // offered.
                if (null != audioCacheService)
                {
                    boolean isServicePlaying = false;
                    
                    if (null != item && item.isDownloadable() && item.isRemote() && !audioCacheService.isDownloaded(item.uri))
                    {
                        // track is not in cache
                        if (downloadEnabled)
                        {
                            // If the file is not already queued, downloading, downloaded or playing, add download options
                            CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                            boolean hasDownload = downloadState == CacheItem.CacheState.QUEUED
                                    || downloadState == CacheItem.CacheState.DOWNLOADING
                                    || downloadState == CacheItem.CacheState.DOWNLOADED
                                    || downloadState == CacheItem.CacheState.PLAYING;
                            if (!hasDownload)
                            {
                                // While the episode streams, download-and-play is left out, but
                                // download-only is still offered. A QUEUED episode gets neither
                                // download entry and no cancel entry.
                                if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                                {
                                    menu.add(MenuGroups.DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(MenuGroups.DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }
                        
                        // Cancel is offered only for an active download, not for one still waiting
                        // in the queue.
                        if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        {
                            menu.add(MenuGroups.CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }
                        
                        // Add a stream option unless the file is streaming, downloading, downloaded or playing
                        CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                        if (streamState != CacheItem.CacheState.STREAMING
                                && streamState != CacheItem.CacheState.DOWNLOADING
                                && streamState != CacheItem.CacheState.DOWNLOADED
                                && streamState != CacheItem.CacheState.PLAYING)
                        {
                            menu.add(MenuGroups.STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        // True when the service holds this playlist and this row is its current
                        // index. This alone does not mean audio is playing; the next checks ask
                        // the service for that.
                        isServicePlaying = (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        if (isServicePlaying && audioService.isPlaying())
                        {
                            menu.add(MenuGroups.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        // Stop appears when this row is playing or paused, with Rewind added if
                        // the service's position is past 0. For any other row, Rewind appears when
                        // the cache has recorded listening progress for the URI.
                        if (isServicePlaying && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(MenuGroups.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

                            if (null != audioService && audioService.getCurrentPosition() > 0)
                            {
                                menu.add(MenuGroups.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (audioCacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MenuGroups.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                    	// In this branch the play state comes from playlist.playbackState, not
                    	// from the service.
                    	isServicePlaying = (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        // Example: the service's current row with state Preparing gets Play,
                        // because the state is not Playing, then Pause, then Stop. The same row
                        // when Playing gets Pause and Stop but no Play. Any other row gets Play.
                        if (!isServicePlaying ||
                                (playbackState != AudioService.PlaybackState.Playing))
                        {
                            menu.add(MenuGroups.PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        
                        if (isServicePlaying)
                        {
                            if (playbackState == AudioService.PlaybackState.Playing ||
                                    playbackState == AudioService.PlaybackState.Preparing)
                            {
                                menu.add(MenuGroups.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                            }

                            if (playbackState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(MenuGroups.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                            }

                            if (null != audioService && audioService.getCurrentPosition() > 0)
                            {
                                menu.add(MenuGroups.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (audioCacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MenuGroups.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }

                        // Delete is offered only when the cache reports the file as downloaded.
                        if (null != item && audioCacheService.isDownloaded(item.uri))
                        {
                            menu.add(MenuGroups.DELETED_DOWNLOADED_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is added whatever the cache state, as long as the position is valid.
                if (shareEnabled)
                {
                    menu.add(MenuGroups.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    public void onTrackClicked(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;
        
        // CLEAR_TOP brings an existing episode screen in the task forward instead of stacking a
        // second one. Only the index travels in the intent; the playlist goes through the
        // manager's static holder on the next line.
        Intent intent = new Intent(this, Podcast16850_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast16850_PlaylistManager.setCurrentPlaylist(this.playlist);
        
        // The launch is wrapped as an action and passed to AdManager.showInterstitial, so the ad
        // manager controls when the episode screen opens.
        StartActivityAction action = new StartActivityAction(this, intent);
        AdManager.showInterstitial(this, action);
    }

    /**
     * Indicates if this activity should display its own banner ads.
     * @return true if banner ads should be displayed
     */
    @Override
    protected boolean isAdAllowed()
    {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getAnalyticsCategory()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Podcast16850_activity_title);
    }

    @Override
    public void loadContentAd()
    {
        // The banner goes into contentAdLayout after the base class has loaded its own content ad.
        super.loadContentAd();

        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    @Override
    protected void initContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: base setup, list view, restoring saved state, reading the
        // launch intent, choosing how to get the playlist, then volume stream, banner and
        // rotation.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Podcast16850_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // sourceId is resolved once; -1 means it is not set yet.
        if (sourceId == -1)
            sourceId = ResourceHelper.getSourceId(this, getClass().getName());
        
        // fetchTrackInfo becomes true when the track info dialog was open, or a fetch was pending,
        // at save time. It forces the playlist load below to use a maximum age of 0.
        boolean fetchTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            fetchTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            fetchTrackInfo = fetchTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status message is written straight back into the title view.
            if (statusText != null)
                showStatus(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing. A value of 0 or more is played once the adapter and
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // If the manager is already loading or expanding, no new request is sent. The result
        // arrives as a broadcast after onStart registers PlaylistManagerReceiver. Both flags are
        // computed only on a fresh start, because after rotation they come from the saved state.
        if (Podcast16850_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // The chained assignment gives both flags the same isExpandable result.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16850_track_types, R.array.Podcast16850_track_files);
            }
            
            if (Podcast16850_PlaylistManager.isExpanding(this))
            {
                // The playlist is being expanded; the receiver hides the spinner when it is done.
                showRefreshSpinner();
            }
        }
        else
        {
            // The manager is idle: an expandable playlist is loaded from its saved JSON file, and
            // a fixed one is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16850_track_types, R.array.Podcast16850_track_files);
            if (playlistExpandable)
            {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It becomes 0 when track info was
                // showing or being fetched before recreation.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || fetchTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // Built from the files, titles, descriptions and types arrays, with the same id,
                // source, modes and owner class that expandPlaylist uses, so both paths produce
                // lists with the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast16850/podcast_playlist_6";
                expander = expander
                        .withResources(this, R.array.Podcast16850_track_files,
                                R.array.Podcast16850_track_titles,
                                R.array.Podcast16850_track_descriptions,
                                R.array.Podcast16850_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = "com.dradatec.karamna.Podcast16850_Episode";
                playlist = expander.build();

                // Runs at once because the list is ready. On a fresh start, audioService is still
                // null here, so any auto-play waits for the player connection.
                setupAdapter();
            }
        }

        // Routes the hardware volume keys on this screen to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            // Rotation is one of the Surface.ROTATION_* constants.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Save the complete playlist
     */
    private void savePlaylist()
    {
        // The list travels through the manager's static setCurrentPlaylist rather than in the
        // intent; the intent carries only the action and the file name. Completion is reported as
        // PLAYLIST_SAVED.
        Intent intent = new Intent("com.dradatec.karamna.Podcast16850.PlaylistManager.action.SAVE", null,
                this, Podcast16850_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast16850_playlist.json");
        Podcast16850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Load the single playlist
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The outcome comes back as PLAYLIST_LOADED, handled with the manager's current playlist,
        // or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.dradatec.karamna.Podcast16850.PlaylistManager.action.LOAD", null,
                this, Podcast16850_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast16850_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
        
    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradatec.karamna.Podcast16850.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast16850_PlaylistManager.class);
        
        // The freshly built list has this screen's id, source and modes but no tracks. It is
        // registered as the manager's current playlist before the service starts, and the resource
        // ids sent in the intent give the service the track data.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast16850/podcast_playlist_6";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = "com.dradatec.karamna.Podcast16850_Episode";
        Playlist newPlaylist = expander.build();
        
        Podcast16850_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast16850_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast16850_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast16850_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast16850_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast16850_playlist.json");
        // Asks the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The spinner stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with the current playlist and cache service. Later calls
     * reuse it and swap in the new list, plus the cache service once it is bound. It then restores
     * the scroll position, and if the service is bound, handles any pending auto-play.
     */
    private void setupAdapter()
    {
        if (null == recyclerView)
        {
            return;
        }
        
        if (null == recyclerView.getAdapter())
        {
            // The adapter is created with a null cache service when the cache is not bound yet;
            // the cache connection attaches it later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast16850));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track is played only if the service is still preparing, or is
                // paused on a different playlist. Example: autoPlayTrack 2 while the service is
                // paused on this same playlist plays nothing, yet autoPlayTrack is still reset to
                // -1.
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Auto-play is a one-time event
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play, the method returns here, before pendingAutoPlay is
                // touched.
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Supplies the shuffle mode assigned to every playlist this screen builds, loads or expands.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity class, so the saved row index is not
        // shared with other screens.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (null != preferences)
        {
            // Defaults to row 0 when nothing has been saved yet.
            int listIndex = preferences.getInt("listIndex", 0);

            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveScrollPosition()
    {
        if (null != layoutManager)
        {
            // The first fully visible row. When no row is fully visible, NO_POSITION (-1) is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state name and current track index are saved alongside the
                        // scroll position. commit writes them synchronously before onPause
                        // returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the bound service holds a playlist that isSamePlaylist accepts for this
        // screen's list. The audio service receiver and the prev/next buttons route commands
        // through the service only in that case.
        if (null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }

    private static String getEventName()
    {
        // Lower-casing the fixed text gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void showCurrentTime(String time)
    {
        // The view is looked up only while the field is null, so a cached reference is reused
        // until cleared.
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(time);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is read again on each start, so changes made on the preferences
        // screen take effect when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // serviceBinding blocks a second bind while the first is still connecting. The START
        // intent asks for player type 2, the same type every command from this screen sets.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            
            // The cache service is both started and bound, so it keeps running when this screen
            // unbinds in onStop. BIND_IMPORTANT raises the priority of the bound service.
            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && null != audioCacheService)
        {
            // With the cache already bound, the shared "audio_cache.dat" file is selected and this
            // screen's own cache file is merged into it, the same steps the cache connection runs
            // on connect.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
        }
        
        if (null == audioCacheReceiver)
        {
            // Cache broadcasts: DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, LOADED,
            // CANCELLED and ERROR, all handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (null == audioServiceReceiver)
        {
            // Player broadcasts. AudioServiceReceiver drops them all unless the service is playing
            // this playlist.
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver)
        {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }        
        if (null == playlistManagerReceiver)
        {
            // The playlist manager's result broadcasts, using the action names defined in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending episode is stored only while a fetch is pending, and onCreate reads it back
        // as the signal to resume the fetch.
        if (null != pendingTrackItem)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view. If the dialog is hidden, the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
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
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so returning from another screen restores
        // the same rows.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only when it came from the manager and the manager is neither saving
        // nor expanding, so this save does not overlap the manager's own save.
        if (playlistExpandable && !Podcast16850_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // The sync task is cancelled before its services are released; its loop checks isCancelled
        // on every iteration.
        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that has not completed, which is why serviceBinding is
            // checked too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache service before the reference is dropped further
        // down. The cast to PlaylistLoader chooses which setCacheService overload receives the
        // null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter)
        {
            adapter.setCacheService((PlaylistLoader) null);
        }
        // A cache save is requested before unbinding, while audioCacheService still holds its
        // value.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        
        if (null != audioCacheReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (null != audioServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // These views are found again lazily after restart, so nothing keeps a reference from
        // before the stop.
        titleView = null;
        progressBar = null;
        
        // Any refresh spinner is collapsed. If the manager is still expanding, onCreate or
        // onRestart decides again whether to show it.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only manager-backed lists are refreshed on restart, and the ad manager is refreshed with
        // them.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // EXPANDED status triggers a new expand. SAVED triggers a reload. Any other status
            // leaves the list as it was.
            PlaylistStatus status = Podcast16850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is less than a day old
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The metadata fetch is cancelled so its callbacks find no pending episode after the
        // activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    /*
     * Player Service Methods
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service's binder exposes its service through serviceReference, which is read
            // once here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist, or an empty one, it takes this screen's list and
                // plays it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The cache is synced again now that the service's current track is known.
                cacheTask = new CacheSyncTask();
                if (null != cacheTask)
                {
                    cacheTask.execute();
                }
                
                // A pending auto-play index wins over pendingAutoPlay, which would play track 0.
                // Either is consumed once here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The goto-current-track item's visibility depends on the service, so the menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
       }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /*
     * Audio Cache Service Methods
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Same file steps as onStart's path for an already bound cache: the shared
            // "audio_cache.dat" is selected and this screen's file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
            
            if (null != audioService && null != playlist &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                // The adapter gets the cache service so rows can show download and progress state.
                adapter.setCacheService(audioCacheService);
            }

            // The sync task is replaced, not queued, every time the cache connects.
            cacheTask = new CacheSyncTask();
            if (null != cacheTask)
            {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The row adapter is detached from the lost cache service; cacheStarted stays set, so
            // onStop still unbinds.
            cacheBound = false;
            pendingTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setCacheService((PlaylistLoader) null);
            }
        }
    };

    /**
     * Reconciles the cache's per-file states with the files on disk and with what the audio
     * service is doing. doInBackground runs off the UI thread and reads playlist and audioService
     * directly and audioCacheService through a copy, which onStop may clear; only onPostExecute
     * touches the views.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updateUi = false;
            // Local copy: onStop can set the field to null while this runs on a background thread,
            // so the loop only uses this reference.
            final AudioCacheService audioCacheService = Podcast16850.this.audioCacheService;
            if (null != playlist && null != audioCacheService)
            {
                // When caching is disabled, every entry marked downloaded counts as missing and
                // loses its downloaded flag, whatever is on disk.
                boolean deleteFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                
                if (null != audioService)
                {
                    boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                    // When the service plays another list, the items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = sameAsCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (null != item)
                        {
                            String fileUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isInCache(fileUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                
                                // A downloaded flag whose file cannot be found is cleared, so the
                                // row stops offering delete and offers download again.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = true;
                                    if (!deleteFiles || null == audioCacheService || null == cacheItem.fileName ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        fileExists = false;
                                    }
                                    
                                    if (!fileExists)
                                    {
                                        audioCacheService.setDownloaded(fileUri, false);
                                        updateUi = true;
                                    }
                                }
                                else
                                {
                                    // State DOWNLOADED without the downloaded flag: the flag is
                                    // set if the file exists. Otherwise the state goes back to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = true;
                                        if (!deleteFiles || null == audioCacheService || null == cacheItem.fileName ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            fileExists = false;
                                        }
                                        
                                        if (fileExists)
                                        {
                                            audioCacheService.setDownloaded(fileUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued episodes start downloading unless
                                // they are live streams or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!sameAsCurrentPlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. Otherwise its state is left as it was.
                            if (sameAsCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // if not playing, do nothing
                                    continue;
                                }

                                audioCacheService.setState(fileUri, newState);
                                updateUi = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the downloaded flag is reconciled. Each continue skips
                    // updateUi, so an unchanged entry does not force a list refresh.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (null != item)
                        {
                            String fileUri = item.uri;
                            boolean isInCache = audioCacheService.isInCache(fileUri);
                            if (isInCache)
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = true;
                                    if (!deleteFiles || null == audioCacheService || null == cacheItem.fileName ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        fileExists = false;
                                    }
                                    
                                    if (!fileExists)
                                    {
                                        audioCacheService.setDownloaded(fileUri, false);
                                    } else
                                    {
                                        // there is no change. Skip update notification.
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = true;
                                        if (!deleteFiles || null == audioCacheService || null == cacheItem.fileName ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            fileExists = false;
                                        }
                                        
                                        if (fileExists)
                                        {
                                            audioCacheService.setDownloaded(fileUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                        }
                                    } else
                                    {
                                        // there is no change. Skip update notification.
                                        continue;
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (null != playlist)
            {
                AudioCacheService service = audioCacheService;
            }
            return Boolean.valueOf(updateUi);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The whole list is refreshed only when the task ran to completion and changed at
            // least one entry.
            if (!isCancelled() && changed && null != recyclerView)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the cache service's broadcasts and applies them to the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // STATUS_CHANGE carries no detail, so every row is redrawn.
            if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (null != playlist)
                    {
                        playlist.indexOf(fileUri);
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the deleted URI belongs to this screen's
                // playlist, because indexOf returns -1 for other URIs.
                String fileUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (null != playlist)
                    {
                        int trackIndex = playlist.indexOf(fileUri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast16850.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
                if (cacheFileName != null)
                {
                    // A LOADED broadcast for either the shared cache file or this screen's own
                    // file triggers a new sync and a redraw.
                    if (cacheFileName.equals("audio_cache.dat") ||
                            cacheFileName.equals(CACHE_FILENAME))
                    {
                        cacheTask = new CacheSyncTask();
                        if (null != cacheTask)
                        {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // Empty or missing error messages are ignored.
                if (errorString != null && errorString.length() > 0)
                {
                    Toast.makeText(Podcast16850.this, errorString, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the player service's broadcasts and applies them to the rows and progress bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is not playing this playlist, so
            // another screen's playback does not change these rows.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != progressBar)
                {
                    // The position defaults to 0 when the extra is missing, then the same value
                    // drives both the bar and the time label.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action))
            {
                // Player errors are shown through showStatus, so they also survive rotation in
                // statusText.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Makes position the playlist's current index and plays it through the service, resuming from
     * cached progress. If the adapter, the item or the service is missing, only the index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter)
        {
            item = adapter.getItem(position);
        }

        if (null != item)
        {
            if (audioService != null)
            {
                // The whole playlist is handed to the service before the PLAY intent, so
                // TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);

                if (null != audioCacheService)
                {
                    // Cached progress of 0 or more becomes SEEK_TO, so a partly heard episode
                    // resumes where it stopped; a rewound one gets 0.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0)
                    {
                        intent.putExtra("com.dradatec.karamna.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                titleView = null;

                // The service may have been started but not bound, for example after a disconnect,
                // so the same intent is used to bind.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Reports false only when a telephony manager exists and reports PHONE_TYPE_NONE. A
        // missing manager counts as telephony.
        return !(null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted()
    {
        // Setting a sound requires the external storage state MEDIA_MOUNTED; read-only media fails
        // this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * TYPE_RINGTONE a phone. Each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type. Example: TYPE_ALARM on a device without
     * telephony still proceeds; only TYPE_RINGTONE is blocked.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                 item = playlist.getItem(trackIndex);
                }
                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws, for
     * example 7 gives "Invalid type: 7"; callers pass only the three RingtoneManager types.
     */
    private String soundTypeName(int typeId)
    {
        int stringId;
        switch (typeId)
        {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeId));
        }
        return getString(stringId);
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // Runs each time showDialog shows a managed dialog, so the contents are refreshed from the
        // trackInfo* fields on every showing.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Each optional section (artist, album, year, stream statistics, description) shows
            // its heading, divider and text only when its string is non-empty, and is GONE
            // otherwise, so empty sections take no space.
            if (showingTrackInfo && null != trackInfoView)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleTextView)
                {
                    titleTextView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                        {
                            // scrollTo is posted so it runs after the new text has been laid out;
                            // called at once, it could clamp against the old height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Starting the fetch here means each showDialog(DIALOG_GETTING_TRACK_INFO) with a
            // pending episode starts a new request.
            if (null != pendingTrackItem)
            {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream())
                {
                    // A live stream is fetched again unless its URI matches lastBadHtml. In that
                    // case the dialog shows only the episode's own title and description, with no
                    // stream statistics.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 data)
                            {
                                if (null != data) showTrackInfo(item, data); else onBadData();
                            }
                            
                            // Records the URI so the next request for this stream skips the fetch.
                            // The dialog change and toast are posted to the UI thread.
                            public void onBadData()
                            {
                                lastBadHtml = item.uri;
                                pendingTrackItem = null;
                                if (null != handler)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Podcast16850.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast16850.this, R.string.error_audio_info_unavailable, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    
                    // On success the dialog shows TrackMetadata2.empty(), so it lists the
                    // episode's own title and description.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year)
                        {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                        
                        public void onBadData()
                        {
                            assert (false);
                        }
                    };
                    
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String filePath = item.uri;
                            String folder = playlist.folder;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            if (null != folder && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            task.execute(assetFd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != handler)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Podcast16850.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast16850.this, R.string.error_audio_info_unavailable, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending episode: the dialog is closed at once and the error is logged to
                // analytics.
                if (null != handler)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Podcast16850.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast16850.this, R.string.error_audio_info_unavailable, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE" in the named preferences file. A toast appears only for a non-empty
     * description, so the options-menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String description)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences preferences = getSharedPreferences("com.dradatec.karamna.SoundBoardActivity", MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0)
        {
            if (description != null && description.length() > 0)
            {
                if (null == toast)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast)
                {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener handles both buttons, so each caller switches on which to tell OK from Cancel.
     * Back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData)
    {
        // The pending state is cleared before posting, so a second result, or a cancel that
        // arrives meanwhile, finds nothing pending.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Podcast16850.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcast;
                    
                    // Compared by reference against TrackMetadata2.empty(). That value, or null, yields
                    // just the item's title and no stream statistics.
                    if (null != trackData && trackData != TrackMetadata2.empty())
                    {
                        // Example: an episode titled "T" with song title "S" gives "T", two line
                        // separators, then "S". The statistics are five lines: online or offline,
                        // current/unique listeners, peak, maximum and bitrate.
                        String newLine = System.getProperty("line.separator");
                        if (trackData.getSongTitle().length() > 0)
                        {
                            title = item.title + newLine + newLine + trackData.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }
                        shoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, trackData.currentListeners,
                                        trackData.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
                                                trackData.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
                                                        trackData.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        shoutcast = "";
                    }
                    
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so those sections are hidden for every
                    // episode. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The track info dialog is shown after the progress dialog has been removed,
                    // and onPrepareDialog fills it from the fields set just above.
                    Podcast16850.this.showDialog(DIALOG_TRACK_INFO);
                    // After a bad fetch, lastBadHtml equals the URI, so the label reads as
                    // invalid.
                    Analytics.logEvent("Podcast", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The Activity creates each managed dialog once per id and reuses it until removeDialog,
        // while onPrepareDialog runs before every showing.
        Dialog dialog;
        
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                    // after rotation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
            
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, clears the pending episode and
            // removes the dialog, so the next request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (null != trackInfoTask)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Podcast16850.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Action names matched by the filter that onStart registers for this receiver.
         */
        public static final String RINGTONE_SET = "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET";
        public static final String ERROR = "com.dradatec.karamna.SetRingtoneService.ERROR";
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Action names include this screen's prefix, so only this screen's playlist manager
         * broadcasts match.
         */
        public static final String PLAYLIST_LOADED = "com.dradatec.karamna.Podcast16850.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Podcast16850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = "com.dradatec.karamna.Podcast16850.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = "com.dradatec.karamna.Podcast16850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = "com.dradatec.karamna.Podcast16850.PlaylistManager.broadcast.ERROR";
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action))
            {
                // Computed before the list is replaced. It stays true when the service has no
                // playlist yet or holds the same one, and is false with no service or a different
                // playlist. Example: a bound service with a null playlist keeps it true, so the
                // new list is handed over.
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }
                
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast16850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded list replaces the screen's list, with repeat off and this
                    // screen's shuffle mode. Then it is reconciled with the service, shown, and
                    // saved back through the manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    applySavedPlaylist(playlist);
                    
                    setupAdapter();
                    savePlaylist();
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // Unable to load the playlist; expand it instead.
                expandPlaylist();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Same handling as a load, except that no save is requested here, because the
                // expand intent asked the manager to save. The spinner is hidden even when no list
                // arrived.
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast16850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    applySavedPlaylist(playlist);
                    
                    setupAdapter();
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            }
            else if (ERROR.equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (null != playlistStatus)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * and playback state when the service is playing the same playlist.
     * @param newPlaylist the loaded playlist
     */
    private void applySavedPlaylist(Playlist newPlaylist)
    {
        // Runs only with a bound service and a non-null list. Without a service, the loaded list
        // stays local until the service connects. Both callers assign newPlaylist to playlist first, so
        // playlist and newPlaylist are the same list here.
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearCache();
                
                // When the service's list equals this one, the current-track search is skipped and
                // only the playback state is copied. When both have the same id but different
                // contents, the current track is located again in the new list.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept only if the item at that index is still the
                    // track the service reports as current; otherwise it falls back to searching.
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (newCurrentIndex != -1)
                    {
                        AudioItem oldAudioItem = servicePlaylist.getItem(newCurrentIndex);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (!AudioItem.isSameTrack(oldAudioItem, audioItem))
                        {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newCurrentIndex == -1)
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Fallback search, first by item and then by fileUri. If the current
                            // item is found at index 5 of the new list, 5 becomes the current
                            // index. A result of -1 fails isValidIndex and leaves newPlaylist's own index
                            // unchanged.
                            newCurrentIndex = newPlaylist.indexOf(audioItem);
                            if (newCurrentIndex == -1)
                            {
                                newCurrentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(newCurrentIndex))
                    {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // Copied for both the equal and the same-id cases, so the rows show the service's
                // real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
                    
            // Also reached when the service had no playlist, which gives it the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Values 1 to 3 serve as context-menu groups, as pendingRingtoneType values and as permission
     * request codes. They stay clear of the MenuGroups values, which start at 4.
     */
    static private final int MENU_GROUP_WANT_RINGTONE = 1;
    static private final int MENU_GROUP_WANT_NOTIFICATION = 2;
    static private final int MENU_GROUP_WANT_ALARM = 3;
    
    /**
     * Group ids for the row context menu. Each entry's item id is the row position, so one id per
     * action is enough.
     */
    private class MenuGroups
    {
        static private final int SHARE = 4;
        static private final int TRACK_INFO = 6;
        static private final int DOWNLOAD = 11;
        static private final int DOWNLOAD_ONLY = 12;
        static private final int CANCEL_DOWNLOAD = 13;
        static private final int STREAM = 14;
        static private final int PLAY = 15;
        static private final int PAUSE = 16;
        static private final int STOP = 17;
        static private final int REWIND = 18;
        static private final int DELETED_DOWNLOADED_FILE = 19;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position comes from the item id set in onCreateTrackContextMenu. Handled groups
        // return true, and unknown groups fall through to the base class.
        final int position = item.getItemId();
        if (position != -1)
        {
            Intent intent = null;
            int groupId = item.getGroupId();

            String action;
            
            switch (groupId)
            {
            case MenuGroups.TRACK_INFO:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound actions take up to two steps: write-settings permission first, through the
            // system settings screen, then storage permission, and only then setAsSound.
            case MENU_GROUP_WANT_RINGTONE:
                if (ringtoneGroupEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(MENU_GROUP_WANT_RINGTONE, position);
                    }
                    else
                    {
                        requestStorageThenSet(MENU_GROUP_WANT_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_WANT_NOTIFICATION:
                if (notificationGroupEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(MENU_GROUP_WANT_NOTIFICATION, position);
                    }
                    else
                    {
                        requestStorageThenSet(MENU_GROUP_WANT_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_WANT_ALARM:
                if (alarmGroupEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(MENU_GROUP_WANT_ALARM, position);
                    }
                    else
                    {
                        requestStorageThenSet(MENU_GROUP_WANT_ALARM, position);
                    }
                }
                break;
            case MenuGroups.DOWNLOAD_ONLY:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service is called directly. Otherwise the service is
                        // started with a DOWNLOAD intent for the URI with auto-play off.
                        if (null != audioCacheService)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                        else
                        {
                            action = "com.dradatec.karamna.AudioCache.action.DOWNLOAD";
                            intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            case MenuGroups.DOWNLOAD:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        PendingIntent pendingIntent = null;
                        // A fresh request code from RequestCodes.next keeps each play
                        // PendingIntent separate, since intents that only differ in extras would
                        // otherwise share one PendingIntent.
                        int requestCode = RequestCodes.next();
                        
                        // The PendingIntent replays this row in AudioService. It is passed to the
                        // download with auto-play requested; if it cannot be created, the download
                        // is not started.
                        pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);

                        if (null != pendingIntent)
                        {
                            if (null != audioCacheService)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                action = "com.dradatec.karamna.AudioCache.action.DOWNLOAD";
                                intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Podcast16850_activity_title);
                            Analytics.logEvent("Podcast", "Play", "Podcast16850");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MenuGroups.CANCEL_DOWNLOAD:
                if (null != playlist && null != audioCacheService)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MenuGroups.STREAM:
            case MenuGroups.PLAY:
                // Stream and Play both go through playTrack, which resumes from cached progress.
                playTrack(position);

                getEventName();
                getString(R.string.Podcast16850_activity_title);
                Analytics.logEvent("Podcast", "Play", "Podcast16850");
                break;
            case MenuGroups.PAUSE:
                if (null != audioService && null != playlist)
                {
                	// Pause and Stop act only when this row is the current track of the playlist
                	// the service holds, so a stale menu cannot pause a different track.
                	boolean isServicePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isCurrentIndex(position));

                    if (isServicePlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MenuGroups.STOP:
                if (null != audioService && null != playlist)
                {
                	boolean isServicePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isCurrentIndex(position));

                    if (isServicePlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MenuGroups.REWIND:
                if (null != audioService && null != playlist)
                {
                    boolean isServicePlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    // The current track seeks to 0 and has its cached progress reset. Any other
                    // row only has its cached progress reset, so the next playTrack sends SEEK_TO
                    // 0. The rows are redrawn either way.
                    boolean refresh = false;
                    if (isServicePlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        audioService.seekTo(0);
                        if (null != audioCacheService)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (null != audioCacheService)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MenuGroups.DELETED_DOWNLOADED_FILE:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem)
                    {
                        // Same fallback as downloading: without a bound cache, a DELETE intent
                        // starts the service for this URI.
                        if (null != audioCacheService)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            action = "com.dradatec.karamna.AudioCache.action.DELETE";
                            intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MenuGroups.SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem)
                        {
                            // The share text comes from describeItem, or names the screen title if
                            // the text is empty.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds share text: the title, then artist, album and formatted date in parentheses when
     * present, then the URI. Example: title T, artist A, album B, no date gives "T (A, B) uri".
     * Without a title, only the URI is used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (null != item && null != item.title && item.title.length() > 0)
        {
            message = item.title;
            String artist = item.artist;
            String album = item.album;
            String releaseDate = item.date;
            boolean haveArtist = null != artist && artist.length() > 0;
            boolean haveAlbum = null != album && album.length() > 0;
            boolean haveDate = null != releaseDate && releaseDate.length() > 0;
            if (haveArtist || haveAlbum || haveDate)
            {
                message = message + " (";
                if (haveArtist)
                {
                    message = message + artist;
                    if (haveAlbum)
                    {
                        message = message + ", " + album;
                    }
                    if (haveDate)
                    {
                        Date date = DateParser.parse(releaseDate);
                        // Dates are parsed by DateParser and shown abbreviated, with the date only
                        // and no time.
                        message = message + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (haveAlbum)
                {
                    message = message + album;
                    if (haveDate)
                    {
                        Date date = DateParser.parse(releaseDate);
                        message = message + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else
                {
                    if (haveDate)
                    {
                        Date date = DateParser.parse(releaseDate);
                        message = message + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                message = message + ")";
            }
            
            if (message.length() > 0)
                message += " ";
            message += item.uri;
        }
        else if (null != item && null != item.uri && item.uri.length() > 0)
        {
            message = item.uri;
        }
        
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the pending request, then sets the sound at once if storage permission is granted.
     * Otherwise it asks for permission, first explaining why when the system says a rationale
     * should be shown. The menu group is the request code, so onRequestPermissionsResult knows
     * which sound type to set.
     */
    private void requestStorageThenSet(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast16850.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining the explanation clears both pending values, so a later
                            // result cannot apply them.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickHandler, cancelHandler);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        }
        else
        {
            // Maps the menu group to its RingtoneManager type. Example: MENU_GROUP_WANT_ALARM (3)
            // becomes TYPE_ALARM.
            switch (ringtoneType)
            {
            case MENU_GROUP_WANT_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_WANT_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_WANT_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share action is pinned to the toolbar with its icon only when shareMenuEnabled.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareMenuItem)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshItem for the spinner. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto-current-track shows only when the service holds this playlist and the list has a
        // current index; the player connection rebuilds the menu to update it.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (null != gotoItem)
        {
            boolean visible = false;
            if (null != playlist && null != audioService)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentTrackIndex != -1)
                {
                    visible = true;
                }
            }
            
            gotoItem.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // selected stays true for handled items. The cases that set it to false fall through to
        // the base class in the final return.
        boolean selected = true;
        
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            boolean gotoTrack = false;
            int currentTrackIndex = -1;
            if (null != playlist && null != audioService)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentTrackIndex != -1)
                {
                    gotoTrack = true;
                }
            }
            
            if (gotoTrack)
            {
                // Opens the episode screen at the current track directly, without the interstitial
                // used for row clicks.
                Intent intent = new Intent(this, Podcast16850_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrackIndex);
                Podcast16850_PlaylistManager.setCurrentPlaylist(this.playlist);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
            break;
        case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so setupAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                
                getEventName();
                getString(R.string.Podcast16850_activity_title);
                Analytics.logEvent("Podcast", "Refresh", "Podcast16850");
                Analytics.logEvent("Podcast", "Refresh", null);
            }
            break;
        case R.id.share:
            String message = "";
            if (null != audioService && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                // The service's now-playing text is used unless it is the no_track placeholder,
                // and the current item's URI is appended. Without a service track, the playlist's
                // current item is described instead.
                if (null != trackTitle && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackTitle);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem)
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if (null != playlist && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeItem(currentItem);
            }
            
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
        case R.id.shuffle_mode_on:
        {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            selected = false;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            selected = false;
            break;
        }
        case R.id.repeat_mode_single:
            // The repeat items change the mode only when a playlist exists, and they pass no
            // description, so no toast appears.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else
            {
                selected = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                selected = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else
            {
                selected = false;
            }
            break;
        case R.id.stop:
            if (null != audioService)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            switch (v.getId())
            {
            case R.id.play:
                if (null != audioService)
                {
                    // The Play button hands the whole list to the service and plays the playlist's
                    // current index. The index is 0 only when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getString(R.string.Podcast16850_activity_title);
                    Analytics.logEvent("Podcast", "Play", "Podcast16850");
                }
                break;
            case R.id.pause:
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // If the service plays this list, Prev and Next go through it. Otherwise only the
                // local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // then OFF again, with a toast for each step. With no playlist, the cycle starts
                // from OFF.
                RepeatMode repeatMode = null != playlist ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
                break;
            }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes are the MENU_GROUP_WANT_* values from requestStorageThenSet. An empty
        // result array, from a cancelled request, counts as denied.
        switch (requestCode)
        {
            case MENU_GROUP_WANT_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_WANT_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_WANT_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, granted or not, including codes handled
        // by the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Below Android M the write-settings permission comes with installation, so only M and
        // later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (android.provider.Settings.System.canWrite(this))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Stores the pending request and asks the user to open the system write-settings screen. OK
     * starts that screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettings(int ringtoneType, int position)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickHandler, cancelHandler);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Result of the write settings request
        if (requestCode == 50)
        {
            // canWriteSettings is checked again instead of trusting resultCode. If both pending
            // values survived, the storage step runs next.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // The permission request was denied.  Cancel the set
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isNewHtml(String htmlUrl)
    {
        // Returns false for null or for the URI recorded in lastBadHtml.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Wraps the play intent in a service PendingIntent with the given request code and no flags.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String contentTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, contentTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist,
            int trackIndex, String contentTitle) {
        // The PLAY intent carries the track index, player type 2, the playlist id, the manager's
        // action prefix and an optional title. It also carries a second PendingIntent, under its
        // own request code, wrapping the manager's load intent for the same JSON file.
        Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
        
        if (null != playlist)
        {
            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Podcast16850_PlaylistManager.getActionPrefix());
        if (null != contentTitle && !contentTitle.isEmpty())
        {
            intent.putExtra("com.dradatec.karamna.extra.TITLE", contentTitle);
        }
        Intent loadIntent = Podcast16850_PlaylistManager.createLoadIntent(context, "Podcast16850_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * If the refresh item exists, its action view is expanded at once. Otherwise
     * startProgressWhenReady is set, so onCreateOptionsMenu expands it later.
     */
    private void showRefreshSpinner()
    {
        boolean refreshWhenReady = false;
        if (null != refreshItem)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            refreshWhenReady = true;
        }
        this.startProgressWhenReady = refreshWhenReady;
    }

    /**
     * Always clears the deferred request, even when there is no item to collapse.
     */
    private void hideRefreshSpinner()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void showStatus(String status)
    {
        // The text is stored before the view lookup, so it is saved even when the title view is
        // not available yet.
        statusText = status;
        if (null == titleView)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView)
        {
            titleView.setText(status);
        }
    }
    
    /**
     * Keys into the saved instance state bundle. onSaveInstanceState and onCreate must use the
     * same key for each value.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * each needs a different value.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * This screen's own cache file, merged into the shared "audio_cache.dat" whenever the cache
     * service connects or onStart finds it already bound.
     */
    private static final String CACHE_FILENAME = "Podcast16850_cache.dat";
}
