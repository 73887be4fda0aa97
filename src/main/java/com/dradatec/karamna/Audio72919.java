/*
 * Runs one audio playlist screen. It binds to AudioService for playback and AudioCacheService for
 * downloaded files, listens to local broadcasts from those services and from
 * Audio72919_PlaylistManager, and mirrors their state in a seek bar, play and pause buttons, a
 * title line and a RecyclerView of tracks. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded in the background and handed back through the
 * manager's shared playlist slot and a broadcast. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service references can be null at many points and most
 * methods check for that. Track context menus lead to playback, download, cache and system sound
 * actions; the sound actions pass through write-settings and storage permission steps, with the
 * pending request kept in two fields.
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
 * The activity registers itself as click listener on its own transport and mode buttons and hands
 * itself to PlaylistAdapter as both the track click and the track context menu listener.
 */
public class Audio72919 extends AndromoActivity
  implements View.OnClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    PlaylistAdapter.ItemClickListener,
             ActivityCallbacks.ColorListener,
             ActivityCallbacks.PlaybackErrorListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen shares one policy object; isAdAllowed asks it with
     * the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    /**
     * True only when the primary external storage reports MEDIA_MOUNTED, which means mounted with
     * read and write access; a read-only mount returns false, and setTrackAsSound then refuses
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Set only when applyThemeColor receives an app bar color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int musicControlsColor;

    /**
     * Expands the refresh item's action view when the options menu already exists. Before the menu
     * is created refreshItem is null, so the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view when there is one and always clears the deferred
     * flag, so a later onCreateOptionsMenu does not expand it again. Called when an expand
     * finishes or fails and from onStop.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * The body is empty and super is not called, so the base class's handling of the user leaving
     * the screen does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Initial colors, kept only if applyThemeColors finds no toolbar theme while deriving them;
     * otherwise onCreate replaces both before the mode icons are tinted.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;

    /**
     * playerBound turns true only in onServiceConnected. bindRequested marks a bind that has been
     * asked for, so onStart does not bind twice and onStop still unbinds a request that has not
     * connected yet.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Fixed switches deciding which entries onCreateTrackContextMenu adds; they are assigned only
     * here. With shareAllowed and shareInActionBar false the per-track share entry is not added
     * and onCreateOptionsMenu removes the action bar share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    /**
     * Holds the result of bindService, so it becomes true as soon as the bind is accepted, before
     * onServiceConnected runs; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Filled from the binders in the two ServiceConnection objects and null before that; onDestroy
     * clears playerService, so callers test both for null before use.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private PlaylistLoader pendingRequest;

    /**
     * True when the resource arrays describe a playlist that Audio72919_PlaylistManager must load
     * or expand. It decides whether onStop saves, whether onRestart reloads and whether the
     * refresh action is offered, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only when the field is null and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set in onCreate and used without null checks by refreshPlaybackUi, onClick, playTrack and
     * the receivers, so those rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared in onCreate; when true, refreshPlaylistView or the player connection plays track 0
     * and clears it again.
     */
    private boolean autoPlayPending;

    /**
     * The list shown on screen. It is replaced by the service's own instance when both are the
     * same playlist, and by the manager's shared playlist when a load or expand finishes.
     */
    private Playlist playlist;

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the current modes
     * before the menu opens. Any shuffle mode other than SEQUENTIAL checks the "on" entry, and any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
        return getString(R.string.Audio72919_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lets the base class load its ad first, then places a banner into contentAdLayout.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's last recorded status picks
     * the step: EXPANDED rebuilds the list from its sources, SAVED asks for the saved file with a
     * maximum age of 86400000 ms, which is 24 hours, and any other status leaves the current list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio72919_PlaylistManager.readStatus(Audio72919.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * startProgressWhenReady holds a refresh expand requested before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved and
     * restored with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The playlist travels through the manager's static shared slot, not inside the intent, so
     * setSharedPlaylist must run before startService; the intent carries only the SAVE action and
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio72919.PlaylistManager.action.SAVE", null, this,
                Audio72919_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", Audio72919_PLAYLIST_FILENAME);
        Audio72919_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Undoes what onStart set up. For an expandable list a save is started only when the manager
     * is not already saving or expanding, so a second write does not begin while one is running.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio72919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync pass so it does not touch the list or services after the screen
        // stops; cancel(true) may interrupt the background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds both a connected player and a bind that was requested but never connected;
        // clearing both flags lets the next onStart bind again.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and its field nulled, which is what lets onStart register
        // a fresh one later.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The service connection starts the blink again after the next bind if playback is paused.
        stopTitleBlink();
        // Dropping these references makes setTitleText and resetProgress look the views up again
        // by id, and refreshPlaybackUi always fetches the seek bar anew.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the deferred expand flag before the screen
        // goes away.
        startRefreshAnimation();
    }

    /**
     * Saves the track info dialog state, the refresh flags, the expandable flag and the title text
     * under keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is non-null only while a track info lookup is running; onCreate treats its
        // presence as a reason to load the playlist with a maximum age of 0.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // When the info dialog is showing, its current scroll offset is captured first, so
        // onPrepareDialog can scroll the description back to the same place after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Binds both services, registers the three receivers and redraws the controls each time the
     * screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE makes the
        // system create the service if it is not running yet.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // A refused bind leaves cacheBound false, so the bind is tried again on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Registers for player state, now-playing text, position, track change and error
        // broadcasts; the DEFAULT category is added so intents that carry it still match the
        // filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts started by
        // setTrackAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for every outcome of the playlist manager's load, save and expand requests;
        // PlaylistManagerReceiver turns each into a screen update.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the player connection arrives; with no service reference it shows the idle
        // controls, and onServiceConnected calls it again once bound.
        refreshPlaybackUi();
    }

    /**
     * Last text passed to setTitleText, kept even when the view is missing. Comparisons with the
     * no_track string decide whether a new title may overwrite it, and it is saved with the
     * instance state.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Cancels any running track info lookup and drops the pending item before the base class tears
     * the activity down, then releases the player reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Interval in milliseconds between seek bar refreshes while a track plays.
     */
    private static final long SHOW_PROGRESS_INTERVAL_MILLIS = 1000;

    /**
     * Reposts itself on the seek bar every second only while the service reports playing, so it
     * stops by itself on pause or stop; refreshPlaybackUi starts it again. A position of -1 means
     * the service has none, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null && seekBar != null) {
                int position = playerService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, SHOW_PROGRESS_INTERVAL_MILLIS);
                }
            }
        }
    };

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the saved state and later
     * comparisons see it even when R.id.track_title is not found.
     */
    private void setTitleText(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private boolean paused;

    /**
     * Each tick toggles the current time label, not the title, between visible and invisible;
     * titleBlinkOn flips after each change, so the label flashes while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean titleBlinkOn;

    /**
     * Leaves the time label visible so a blink never ends with it hidden. When no current time
     * view has been found yet, nothing happens, and the timer is not stopped either.
     */
    private void stopTitleBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at 0:00, looking the seek bar up by id first if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Created when the activity object is built, so it posts to the thread that builds activities,
     * the main thread. Task callbacks use it to do dialog work there.
     */
    private final Handler mainHandler = new Handler();

    // Brings the cache entries of the playlist in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; the background pass reaches the playlist and both services
         * only through this reference.
         */
        Audio72919 owner;

        /**
         * Returns true when any cache entry was changed, which tells onPostExecute to redraw the
         * list. With a player bound it also keeps the per-track playing, streaming and paused
         * marks in step with the service; without one it only reconciles the downloaded flags with
         * the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentList = owner.playlist;
            boolean changed = false;
            // Does nothing without both a playlist and a bound cache service, and then returns
            // false.
            if (currentList != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.playerService != null) {
                    // The player's current item counts only when the service holds this screen's
                    // playlist; otherwise AudioItem.empty() is used as the current item, and the
                    // isCurrentList checks below also keep other lists' tracks from being marked.
                    boolean isCurrentList = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop also stops as soon as the task is cancelled, leaving later tracks
                    // untouched for this pass.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // An entry flagged as downloaded loses the flag when caching is
                                // off or its file is missing on disk.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track starts downloading when it
                                // is downloadable and not a live stream. Otherwise a PLAYING or
                                // STREAMING mark on any track that is not the player's current one
                                // of this list is turned into STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. In any other player state the
                            // continue skips both the update and the changed flag.
                            if (isCurrentList && isCurrentItem) {
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.playerService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; entries that
                    // already match their files are skipped through continue, so changed stays
                    // false for them.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private Audio72919.CacheSyncTask cacheSyncTask;

    /**
     * Null or empty names and an unbound cache service count as no file; otherwise the path from
     * getFilePath is tested on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Rebuilds the player controls from the service's state. The seek bar is fetched again on
     * every call, so it works after onStop cleared the field. The bar is enabled only when the
     * service holds this screen's playlist; otherwise every control returns to the idle state and
     * the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // cached, no title is set yet or it reads no_track, so an error message or
                    // stream text already shown stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(playerService.getNowPlayingText());
                    }
                    // A position or duration of -1 means the service has none; the bar then sits
                    // at 0 and the label reads 0:00.
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second updater is started only while the service is playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SHOW_PROGRESS_INTERVAL_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only changes made by the user seek, and only when
                // this screen's playlist is the one in the service; the time label follows the
                // thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    playerService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // Redraws the list so no row keeps a playing mark from the service state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 apps need no runtime grant to change system settings, so this returns true;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * A missing TelephonyManager is treated as having a phone; only a reported PHONE_TYPE_NONE
	 * returns false, which hides the ringtone entry and blocks the phone ringtone type.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Stores the request so onActivityResult can resume it, then asks the user whether to open the
     * system write-settings screen. Callers pass the context menu position as type, so pendingType
     * holds a track position. Declining or cancelling clears both pending fields; the positive
     * path keeps them until the result comes back.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
	    pendingRequestCode = requestCode;
	    pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry rather than a list of apps.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, ActivityRequests.WRITE_SETTINGS);
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                }
        );
	}

    /**
     * Sent to SetRingtoneService as the ringtone type extra and mapped to a display name by
     * getSoundTypeName.
     */
    private static final int RINGTONE_TYPE_PHONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for the phone ringtone, that the device has telephony; each
	 * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
					} else {
						final boolean hasPhone = hasPhoneService();
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the phone ringtone type needs it.
						if (hasPhone || type != RINGTONE_TYPE_PHONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Maps the three sound types to their display names; any other value throws
     * IllegalArgumentException, and the calls in this class pass only those three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_PHONE: {
                resId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999" and no
     * album gives "Song (A, 1999)"; album "B" and year "2001" without an artist give "Song (B,
     * 2001)"; a year alone gives "Song (2001)". Remote items get a space and their URI appended.
     * An empty title falls back to the URI, and an empty result returns "" instead of the
     * listening_to text.
     */
    private String getNowPlayingText(AudioItem item) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shows exactly one of the two buttons; pause appears only when playing is true and the
     * service holds this screen's playlist, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands this screen's playlist to the service and starts at the list's current track, or
     * 0 without a list. Pause and stop send intents to the service's own class. Previous and next
     * go through the service only when it holds this list; otherwise they only move the list's
     * selection and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 matches the value used in the bind intent from onStart.
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);
	                String eventName = getEventName();
                    String screenName = getString(R.string.Audio72919_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72919");
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Without a bound service holding this list, the buttons act on the screen's list
                // alone, and a missing list gets an error toast.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Applies the mode to the service and to the screen's list, redraws the icon and stores the
	 * mode's enum name under REPEAT_MODE; commit writes synchronously. A null or empty toast text
	 * shows nothing, which is how menu selections stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
	        showToast(toast);
        }
	}

	/**
	 * Sets the mode on the screen's list, shuffling it when the mode is SHUFFLE, and then on the
	 * service's list. The service list is shuffled only when there is no screen list or
	 * hasSameOrder says its order differs from the screen list. The mode is stored by name under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
        Playlist serviceList = playerService != null ? playerService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
		}
        updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if (toast != null && toast.length() > 0) {
	        showToast(toast);
        }
    }

    /**
     * One Toast object is kept and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    /**
     * A private preferences file shared by the mode settings; the scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Reads the stored name and defaults to SEQUENTIAL when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
			        	prefs.getString("PLAYLIST_MODE",
				                                     Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Same pattern as the shuffle mode: OFF when nothing is stored, and valueOf throws for a name
	 * that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
				                                    Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

    /**
     * The saved preference wins; only when none is read does it fall back to the screen's list,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference, screen list, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL resets the
	 * shuffle drawable and uses the toolbar color. SRC_IN paints the tint over the drawable's
	 * shape and keeps its transparency. The default branch covers any other enum value.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = toolbarColor;
					break;
				}
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS both use the plain repeat drawable and ONE_TRACK the repeat-one drawable;
	 * the final tint tells them apart, toolbar color for OFF and accent color for the other two.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
		            color = toolbarColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
		            color = accentColor;
                    break;
                }
	            case ALL_TRACKS: {
		            repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
		            color = accentColor;
		            break;
	            }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order matters: the music controls stub is inflated before the button lookups, the content
     * view and recycler are set up before the playlist is loaded or built, and refreshPlaylistView
     * needs the recycler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio72919_activity_title);

	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    // With NO_ID the inflated view keeps the id from its own layout rather than taking a
		    // new one from the stub.
		    stub.setInflatedId(View.NO_ID);
		    View view = stub.inflate();
		    if (view == null) {
			    stub.setVisibility(View.GONE);
		    }
	    }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to its items do not change its own size,
        // so it can skip laying out itself again for them.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        final boolean autoexpand;
        // On recreation the track info fields, title text and refresh flags come back from
        // onSaveInstanceState, and a saved infoItem means a lookup was running, which sets
        // autoexpand.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            autoexpand = infoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
	        autoexpand = false;
        }
	    Intent intent = getIntent();
	    // AutoPlayTrack is read only on a fresh start, so a rotation does not request the same
	    // track again.
	    if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
	    }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver. The expandable flag is computed here only on a
        // fresh start; on recreation the saved value is kept. An expand in progress expands the
        // refresh action view again.
        if (Audio72919_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72919_track_types,
                        R.array.Audio72919_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio72919_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72919_track_types,
	                R.array.Audio72919_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || autoexpand ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so both ways of building this list give
                // playlists with one id.
                expander.id = "Audio72919/playlist_58";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio72919_track_files,
                        R.array.Audio72919_track_titles,
                        R.array.Audio72919_track_descriptions,
                        R.array.Audio72919_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none; refreshPlaylistView or the player
     * connection use it once and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use and otherwise swaps its playlist; the cast relies on the
     * recycler only ever holding a PlaylistAdapter. Then it restores the saved scroll row and,
     * when both the list and the service exist, runs a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
	    RecyclerView.Adapter adapter = recycler.getAdapter();
	    if (adapter == null) {
		    adapter =
				    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio72919);
		    recycler.setAdapter(adapter);
	    } else {
		    PlaylistAdapter playlistAdapter  = (PlaylistAdapter) adapter;
		    if (playlistAdapter != null) {
			    playlistAdapter.setPlaylist(playlist);
		    }
	    }
	    restoreListScroll();
        if (playlist != null && playerService != null) {
            // The requested track wins over autoPlayPending's track 0; either plays only when the
            // service is stopped, or paused on another playlist, so it never cuts into this list's
            // own paused playback. Both markers are cleared whether or not playback started.
            if (autoPlayTrack >= 0) {
                boolean playPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playPlaylist)) {
                    playTrack(0);
                }
	            autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row stored under listIndex, or row 0 when nothing has been stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, together with the list's playback state and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * Selects the index in the list, then asks the adapter for the item; nothing is sent when the
     * adapter has no item there or the service is unbound. Autoplay is switched off and the play
     * intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
	    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
	    AudioItem item = adapter != null ? adapter.getItem(index) : null;
	    if (item != null && playerService != null) {
		    playerService.setPlaylist(playlist);
		    playerService.startPosition = 0;
		    playerService.setAutoPlay(false);
		    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
		    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
		    startService(intent);
		    // Clearing titleView makes the next setTitleText look the view up again and lets
		    // refreshPlaybackUi replace the title with the service's text.
		    titleView = null;
		    // When the player is not bound yet, the same play intent is used to bind and the
		    // connection refreshes the controls; otherwise they are refreshed now.
		    if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
			    refreshPlaybackUi();
		    }
	    }
    }

    /**
     * Puts a playlist built from an expander that carries only this list's id, source, modes and
     * owner class into the shared slot, then sends the resource array ids and file name so the
     * manager can fill and save it. The answer comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, both of which collapse the refresh action view again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio72919.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio72919_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio72919/playlist_58";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio72919_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72919_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72919_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72919_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72919_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", Audio72919_PLAYLIST_FILENAME);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        stopRefreshAnimation();
    }

    /**
     * One file name serves save, load and expand requests and the reload intent built for
     * download-and-play.
     */
    private static final String Audio72919_PLAYLIST_FILENAME =
            "Audio72919_playlist.json";

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
     * second into an expand request.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio72919.PlaylistManager.action.LOAD",
                null, this, Audio72919_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", Audio72919_PLAYLIST_FILENAME);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the player, keeping the player's current track selected.
    private void mergePlaylist(Playlist newList) {
	    // Without a bound service or a new list nothing happens.
	    if (playerService != null && newList != null) {
		    Playlist currentList = playerService.getPlaylist();
            if (currentList != null) {
                Playlist.clearCache();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new list; when they are equal no index is remapped. A
                // service playing a different playlist is left untouched by the return below.
                if (!currentList.isEqualTo((Object) playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int trackIndex = currentList.getCurrentIndex();
                    // The old index is reused only when it is valid in the new list and still
                    // points at the player's track; otherwise the current item is looked up by
                    // item, then by URI. Example: the player is on index 3, and a refresh inserted
                    // one track at the front; index 3 now holds another track, so indexOf finds
                    // the playing one at 4.
                    if (trackIndex == -1
                            || !newList.isValidIndex(trackIndex) || !AudioItem.isSameTrack(newList.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index still at -1 or out of range leaves the new list's own current index
                    // as it is.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new list before the service takes
                // it over.
                newList.playbackState = playerService.getPlaybackState();
            }
		    playerService.setPlaylist(newList);
		    playerService.startPosition = 0;
	    }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is inflated once and kept in
     * trackInfoView for onPrepareDialog; its OK button and cancel both clear showingTrackInfo so
     * it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup; removeDialog
                        // discards the dialog so the next lookup builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For the info dialog it refills the view from
     * the track fields; for the progress dialog it starts the lookup for infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each optional section, artist, album, year, status and description, shows its
            // heading, divider and text only when its text is non-empty; otherwise all three are
            // set to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views have been laid
                            // out, restoring the offset saved in onSaveInstanceState or 0 for a
                            // newly opened dialog.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = infoItem;
            if (item != null) {
                // Live streams fetch a status page unless the same URI failed last time; after a
                // failure the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        infoItem = item;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // A failed status page is recorded, so it is not fetched again.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata != null ? metadata : TrackMetadata2.empty());
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                // Other items read tags: assets through an AssetFileDescriptor, anything else
                // through RemoteInfoTask. The tag callback fills the four fields and passes null
                // metadata so fillTrackInfo keeps them.
                infoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        trackTitle = title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI, for example
                        // folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; with no or an empty
                        // folder the URI is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed on the next main loop pass
            // and the failure is logged to analytics.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Keeps the share item only when shareInActionBar is set. The refresh item is kept, and
     * remembered in refreshItem, only when needRefreshAction is set, and a refresh expand
     * requested before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Handled items return true; anything else, including the two shuffle entries, which report
     * false, is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll row is saved first, so refreshPlaylistView scrolls back to it when
                // the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getString(R.string.Audio72919_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio72919");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat entries count as handled only when a playlist exists; without one they
            // change nothing and fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Uses the service's now-playing text plus the URI of a remote current item; without a
            // track it uses the list's current item; when both give nothing it shares the
            // listening_to text built from ResourceHelper's title for titleIndex.
            case R.id.share: {
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(this, titleIndex))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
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
     * The menu item id carries the track position and the group id the action, which is how
     * onContextItemSelected reads them back. Entries are added only for a valid position; the
     * phone ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_PHONE_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id. Recognized
     * groups return true even when nothing could be done; unknown groups go straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        boolean menuHandled = false;
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case MENU_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            infoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_PHONE_RINGTONE: {
                    if (ringtoneAllowed) {
	                    // With write-settings access the request goes on to the storage permission
	                    // step; without it the user is first asked to grant access. The track
	                    // position travels in the second argument of both calls.
	                    if (canWriteSettings()) {
		                    saveTrackAsSound(ActivityRequests.RINGTONE, index);
	                    } else {
		                    requestWriteSettings(ActivityRequests.RINGTONE, index);
	                    }
                    }
                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
	                    if (canWriteSettings()) {
		                    saveTrackAsSound(ActivityRequests.NOTIFICATION_SOUND, index);
	                    } else {
		                    requestWriteSettings(ActivityRequests.NOTIFICATION_SOUND, index);
	                    }
                    }
                    break;
                }
                case MENU_ALARM_SOUND: {
                    if (alarmAllowed) {
	                    if (canWriteSettings()) {
		                    saveTrackAsSound(ActivityRequests.ALARM_SOUND, index);
	                    } else {
		                    requestWriteSettings(ActivityRequests.ALARM_SOUND, index);
	                    }
                    }
                    break;
                }
	            case MENU_SHARE: {
		            if (shareAllowed) {
			            String text;
			            Intent shareIntent = null;
			            if (playlist != null) {
				            AudioItem audioItem = playlist.getItem(index);
				            if (audioItem != null) {
						        text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceHelper.getTitle(Audio72919.this, titleIndex));
                                }

					            shareIntent = new Intent(Intent.ACTION_SEND);
					            shareIntent.setType("text/plain");
					            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				            } else {
					            Toast.makeText(this, R.string.error_could_not_get_selected_item,
							            Toast.LENGTH_LONG).show();
                            }
			            } else {
				            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						            .show();
			            }
			            if (shareIntent != null) {
				            startActivity(shareIntent);
	                    }
                    }
                    break;
                }
                // Builds a PLAY intent for AudioService carrying the index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved playlist, wraps it in a
                // PendingIntent, and hands it to startDownload, or, when the cache service is not
                // bound, to a DOWNLOAD intent with AUTOPLAY set. Live streams and items that are
                // not downloadable are skipped.
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents from matching earlier
                            // ones with the same action and component, which with flags 0 would
                            // otherwise be returned again.
                            int playRequest = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio72919_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio72919_PlaylistManager.createLoadIntent(this,
                                    Audio72919_PLAYLIST_FILENAME);
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadPlaylistIntent,
                                            0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playRequest,
                                    intent,
                                    0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String screenName = getString(R.string.Audio72919_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio72919");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing, either directly through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                case MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_PLAY:
                case MENU_PLAY_CACHED: {
                    playTrack(index);
	                String eventName = getEventName();
	                String screenName = getString(R.string.Audio72919_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72919");
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of this
                // playlist in the service; other rows are ignored.
                case MENU_PAUSE: {
                    if (playerService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (playing) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_STOP: {
                    if (playerService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (playing) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the playing row it seeks to 0 and clears the cached progress; for other rows
                // it clears the cached progress only when the cache service is bound. The list is
                // redrawn only when something changed.
                case MENU_RESET_POSITION: {
                    if (playerService != null && playlist != null) {
                        boolean changed = false;
                        boolean playing = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (playing) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
	                        playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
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
                }
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent when the service is not bound.
                case MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            menuHandled = true;
        }
        return menuHandled || super.onContextItemSelected(item);
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of the track context menu entries; the item id of each entry holds the track
     * position.
     */
    private static final int MENU_PHONE_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Passed to ResourceHelper.getTitle for the fallback share text.
     */
    int titleIndex = -1;
    /**
     * Fields shown by the info dialog; fillTrackInfo and the tag callback fill them, and they are
     * saved with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Non-null while a track info lookup is pending; infoTask holds the running task so it can be
     * cancelled.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status page gave no metadata; isNewBadHtml compares against it.
     * volatile makes a write from one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Null metadata means the title, artist, album and year were already filled from the file's
     * tags; the item title stands in for a missing title. Otherwise artist, album and year are
     * blanked, so those sections stay hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastStatus;
        // Stream metadata puts the song under the item title after a blank line, for example
        // "Radio X", empty line, "Track Y". The status block joins online or offline state,
        // current and unique listeners, peak, maximum and bitrate with the line separator; online
        // counts as true for any non-zero value.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcastStatus =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else if (metadata == null) {
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = item.title;
            }
            shoutcastStatus = "";
        } else {
            trackTitle = item.title;
            shoutcastStatus = "";
        }
        trackShoutcast = shoutcastStatus;
        if (metadata != null) {
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
        }
        trackDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then on the main thread swaps the progress dialog for the
     * info dialog, starting at the top. Callbacks from the lookup tasks call it, so all dialog
     * work is posted. After a failed status page lastBadHtml equals the item URI, so the event is
     * logged as "Invalid 7.html".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
	    infoTask = null;
	    infoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
	                removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
	                trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    Analytics.logEvent("Audio",
                            "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

	/**
	 * A null URI returns false; otherwise true unless it matches the last failed status page.
	 */
	private boolean isNewBadHtml(String sourceUri) {
		return sourceUri != null && !sourceUri.equals(lastBadHtml);
	}

	/**
	 * Stores the scroll row each time the screen leaves the foreground, so restoreListScroll can
	 * return to it.
	 */
	@Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        paused = false;
    }

	/**
	 * Track position of a pending system sound request, -1 when none; pendingRequestCode holds its
	 * ActivityRequests code.
	 */
	private int pendingType = -1;

	private int pendingRequestCode = -1;

	/**
	 * The type argument carries the track position. Without storage permission it requests it,
	 * after an explanation dialog when the system says a rationale should be shown, and the answer
	 * arrives in onRequestPermissionsResult under the same code. With permission it maps the
	 * request code to a sound type, calls setTrackAsSound at once and clears the pending fields.
	 */
	private void saveTrackAsSound(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		int storagePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storagePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses pendingRequestCode as the permission request code,
										// so the answer reaches the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio72919.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingType = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case ActivityRequests.RINGTONE:
					setTrackAsSound(type, RINGTONE_TYPE_PHONE);
					break;
				case ActivityRequests.NOTIFICATION_SOUND:
					setTrackAsSound(type, RINGTONE_TYPE_NOTIFICATION);
					break;
				case ActivityRequests.ALARM_SOUND:
					setTrackAsSound(type, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingType = -1;
		}
	}

    /**
     * pendingType, the track position stored by saveTrackAsSound, is used as the index; codes
     * outside ActivityRequests go to the base class. Both pending fields are cleared in every
     * case, including denial and empty results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ActivityRequests.RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingType, RINGTONE_TYPE_PHONE);
                }
                break;
            case ActivityRequests.NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case ActivityRequests.ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * resultCode is not consulted; canWriteSettings is checked again, and if access was granted
     * the stored request resumes through saveTrackAsSound, which may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ActivityRequests.WRITE_SETTINGS) {
            if (canWriteSettings()) {
	            if (pendingRequestCode != -1 && pendingType != -1) {
		            saveTrackAsSound(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative index, such as -1 for no position, is ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
	    if (index < 0) {
		    return;
	    }
	    playTrack(index);
	    String eventName = getEventName();
	    String screenName = getString(R.string.Audio72919_activity_title);
	    Analytics.logEvent("Audio", "Play", "Audio72919");
    }

    /**
     * Codes shared by the permission requests, the pending request fields and onActivityResult;
     * WRITE_SETTINGS is kept apart from the three sound codes.
     */
    private static class ActivityRequests {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int WRITE_SETTINGS = 50;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference, so this works only with
            // services whose binder is a ServiceBinder.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
	        refreshPlaybackUi();
	        if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
	        }

            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = playerService.isStopped()
                        || (playerService.isPaused() && !playlist.isSamePlaylist(serviceList));
                // If the service already holds a non-empty list and it is this playlist, the
                // screen adopts the service's instance so both share one object; a service list
                // from another playlist is left alone. An empty or missing service list receives
                // this screen's playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // Like refreshPlaylistView, this plays the pending track only when the player is
                // stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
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
	        // Runs after the service is known, so modes the service reports can be shown.
	        updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playerService keeps its reference until onDestroy.
			playerBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at the shared audio_cache.dat first, then calls
            // mergeAndDeleteFile with this screen's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio72919_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * Ignores every broadcast while the service does not hold this screen's playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				int type = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				// Preparing shows the pause button and a zeroed bar; Stopped resets progress and
				// clears the title unless it already reads no_track; Playing refreshes everything,
				// which restarts the updater; Paused starts blinking the time label.
				switch (state) {
					case Preparing: {
						if (playerService != null) {
							setTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
                    case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
				}
				// Redraws the rows so their playing marks follow the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, non-empty text is
				// replaced by "" unless the title already reads no_track.
				String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// A broadcast error message replaces the title; without one the title is kept.
				String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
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
	 * A successful ringtone change is ignored; an error shows the service's message as a long
	 * toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio72919.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingPlaylist is computed before the list is replaced: true when the service holds
            // no list or this screen's old list. The new list takes the current modes, is merged
            // into the service, shown and saved back through savePlaylist.
            if ("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        boolean playingPlaylist = playerService != null && (playerService.getPlaylist() == null ||
					playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

		        Playlist newList = Audio72919_PlaylistManager.getSharedPlaylist();
		        if (newList != null) {
			        playlist = newList;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (playingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (playerService != null && isCurrentPlaylistPlaying()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
		        }
            } else if ("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved file turns into a full expand.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except the save, then the refresh action view is collapsed
                // whether or not a list arrived.
                boolean playingPlaylist = playerService != null && (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio72919_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
			        mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
			    startRefreshAnimation();
		    } else if (!"com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio72919.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusCode = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
			    if (statusCode != null) {
				    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				    switch (status) {
                        case ERROR_EXPANDING: {
                            startRefreshAnimation();
                            break;
                        }
                        default:
                            break;
				    }
			    }
		    }
		}
    }

	/**
	 * Both buttons share one listener, which tells them apart by the which value; dismissing with
	 * back calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * offered.
	 */
	private MenuItem refreshItem;

    /**
     * True when the service's list is the same playlist as this screen's, whatever the playback
     * state; false when either is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean listIsPlaying = false;
        if (playerService != null && playlist != null) {
            listIsPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
        }
        return listIsPlaying;
    }

    /**
     * A color of -1 means the accent is taken from the toolbar theme's primary text color; any
     * other value is the accent itself. The toolbar color then comes from the theme's secondary
     * text color, with the accent passed along, or equals the accent when there is no toolbar
     * theme. Transport buttons and time labels get the accent; shuffle and repeat get the toolbar
     * color until their mode icons are redrawn.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        toolbarColor = accentColor;
        int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * An app bar color of -1 leaves the controls background unchanged; the controls color is
     * always passed on, and -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int appBarColor, int controlsColor) {
        if (appBarColor != -1) {
            musicControlsColor = appBarColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(controlsColor);
    }
}
