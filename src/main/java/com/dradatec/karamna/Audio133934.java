/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. Playlists come from Audio133934_PlaylistManager: the activity starts it with LOAD,
 * EXPAND or SAVE intents, the playlist object itself passes through the manager's static current
 * playlist, and the results come back as local broadcasts handled by PlaylistManagerReceiver. That
 * receiver swaps in the new Playlist and syncs it into the service. Playback changes reach the
 * screen through AudioServiceReceiver and a one-second progressUpdater loop. Services are bound
 * and receivers registered in onStart and released in onStop. Shuffle and repeat modes persist in
 * SharedPreferences, and context-menu actions set a track as a sound, share it, manage its cached
 * copy or open a track-info dialog filled by background tasks.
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

public class Audio133934
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Preferences file read and written through getAppPreferences, which holds only the shuffle
     * and repeat modes; the list scroll position goes to the separate per-activity file returned
     * by getPreferences.
     */
    private static final String PREFS_NAME = "com.dradatec.karamna.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name sent with every LOAD, SAVE and EXPAND intent and with createLoadIntent, so the
     * saved playlist and the one read back are the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio133934_playlist.json";
    /**
     * Cache data file of this activity; when the cache service connects, its contents are merged
     * into the service's working file and the file is deleted.
     */
    private static final String CACHE_FILENAME = "Audio133934_cache.dat";
    /**
     * Maximum age in milliseconds sent with LOAD: 24 × 60 × 60 × 1000 = 86,400,000. onCreate sends
     * 0 instead when the track-info dialog was showing or being fetched before the activity was
     * recreated.
     */
    private static final long PLAYLIST_LOAD_INTERVAL = 86400000L;    // one day
    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It is kept
     * apart from the codes 1 to 3 that setAsSoundWithPermission uses for the storage permission
     * request.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO is the
     * result dialog, and DIALOG_TRACK_INFO_PROGRESS is the spinner whose prepare step starts the
     * metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * the files on disk and, when the audio service is bound, with the item that service is
     * playing. It reads the outer activity's private fields directly, so activity must be set
     * before execute. It returns a Boolean saying whether any record was written, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute: doInBackground and onPostExecute dereference it with no
         * null check.
         */
        Audio133934 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set to true on every write to a cache record, so an unchanged pass causes no list
            // redraw.
            boolean dataChanged = false;

            // With no playlist or no bound cache service, the pass touches nothing and returns
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once, so the whole pass works from one snapshot even if
                // the user changes them meanwhile.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Two variants follow. With the audio service bound, play states are also synced
                // to the current track. Without it, only the downloaded flag is reconciled with
                // the files on disk.
                if (activity.audioService != null)
                {
                    // playlistActive is true when the service's queue is this playlist; otherwise
                    // nowPlaying is AudioItem.empty(), and isNowPlaying below is compared against
                    // that.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel(true) in onStop ends a
                    // long pass early.
                    for (int n = 0; (n < count) && (!isCancelled()); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag survives only while caching is enabled and the
                                // cached file still exists. Example: the user turns caching off,
                                // so every downloaded item has its flag cleared on the next pass.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }

                                // A QUEUED item starts downloading only with auto-download on, and
                                // only if it is downloadable and not a live stream, because a live
                                // stream has no finite file.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!playlistActive) || (!isNowPlaying)))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track of the active playlist gets a state that mirrors
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playlistActive && isNowPlaying)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // When the service is neither playing nor paused (for example
                                    // stopped or preparing), the record keeps whatever the steps
                                    // above left and no change is counted for this step.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flag is reconciled and play
                    // states are left alone.
                    int i = activity.playlist.size();
                    for (int j = 0; (j < i) && (!isCancelled()); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);

                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // The flag matches the file, so nothing is written and the
                                    // item is skipped.
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Neither the flag nor the DOWNLOADED state is set, so there
                                    // is nothing to reconcile for this item.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return dataChanged;
        }

        /**
         * Nothing happens after cancellation; a cancelled pass never redraws the list, even if it
         * already changed records.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. notifyDataSetChanged redraws every row because the records were
         * changed in place in the service, not in the adapter.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;
            if ((!isCancelled()) && (dataChanged) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for the service's state, position,
     * now-playing text, track and error broadcasts, and unregistered in onStop. Every broadcast is
     * dropped unless the service's queue is this activity's playlist, so playback from another
     * playlist does not change this screen. TRACK_CHANGED matches none of the branches below and
     * has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra carries the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException when the extra is missing.
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState)
                {
                    // Stopped: the seek bar is looked up again because onStop sets the field to
                    // null. Then progress, time text, buttons and blinking are reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackTitleBlink();
                        // The title is blanked only when something other than the no_track text is
                        // shown, so a "no track" message stays visible after a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // Preparing: the title comes from the service and the pause button is already
                    // shown, while position and time text restart at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: refreshPlayerUi rereads duration and position from the service and,
                    // because it is playing, posts progressUpdater again, which restarts the
                    // one-second polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        break;
                    // Paused: the blink timer toggles the current-time view until
                    // stopTrackTitleBlink runs for any other state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                    default:
                        break;
                }

                // Every state change redraws the list so the rows' play markers follow the
                // service. recyclerView is assigned in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as the seek bar maximum, which comes from
                    // getDuration; a missing extra gives 0 and "0:00" is not forced, TimeFormatter
                    // formats the value.
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Null or empty text becomes the no_track string. When the service is stopped and
                // some other text is shown, the title is blanked instead, as in the Stopped
                // branch.
                String status = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if ((status == null) || (status.length() == 0))
                    status = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    status = "";
                setTrackTitle(status);
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and becomes statusText. refreshPlayerUi then
                // leaves it in place, because it rewrites the title only when statusText is null
                // or the no_track text.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * List of playlist rows; its adapter is the PlaylistAdapter created or updated in
     * refreshPlaylistAdapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll position across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose action view is expanded while an expansion runs. It is null before the
     * menu exists and when needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the progress. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh menu item; onCreate sets it for expandable playlists, and it is saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Passed to ResourceHelper.getTitle for the share text when no track text can be built;
     * nothing in this class changes it from -1.
     */
    int fallbackIcon = -1;

    /**
     * True from showTrackInfo until the result dialog is confirmed or cancelled. It is saved in
     * the bundle, and onCreate then loads the playlist with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched. It is set when the progress dialog is requested, cleared
     * by showTrackInfo or by a cancel, and saved as "GettingTrackInfo" so a recreated activity
     * restarts the fetch.
     */
    AudioItem selectedItem;

    /**
     * Playlist shown in the list. It may be a different object from the service's queue even when
     * isSamePlaylist holds; isCurrentPlaylistPlaying compares the two.
     */
    private Playlist playlist;

    private PlaylistLoader activeRequest;

    /**
     * View fields from here to trackTitleView are looked up lazily with findViewById. seekBar and
     * trackTitleView are reset to null in onStop, so they are looked up again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and decides whether refreshPlayerUi may replace the title with the service's
     * text.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. PLAYLIST_LOADED swaps in the loaded playlist and
     * saves it again, PLAYLIST_NOT_LOADED falls back to expanding from resources,
     * PLAYLIST_EXPANDED swaps in the expanded playlist and ends the refresh progress, and ERROR
     * with status ERROR_EXPANDING also ends the progress. PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // queue with the old list. It is false with no service or when the service holds
                // another playlist, and true when the service holds no playlist.
                boolean canresumeplay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    canresumeplay = false;

                // The modes are read before the swap; they fall back to the playlist's own fields
                // only when preferences are unavailable, so the old list's modes carry over to the
                // new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static current playlist, not
                // through intent extras. Null means there is nothing to show, and the broadcast
                // only returns.
                Playlist newPlaylist = Audio133934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and playback state are copied into the new list
                    // before the adapter shows it, so the right row is marked from the first draw.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager: setCurrentPlaylist plus a
                    // SAVE intent.
                    savePlaylistToFile();

                    // If playlist corresponds to active queue in AudioService, direct service to use new playlist with changes applied
                    if (canresumeplay)
                    {
                        // Points the service at the new object when the old list was the service's
                        // queue or the service had none, so edits in the new list apply to the
                        // playing queue; startPosition is reset to 0 with it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi does not start the blink, so a paused queue of this playlist
                    // starts it here.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTask != null))
                        blinkTask.start();
                }
                return;
            }
            else if ("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no playlist could be loaded, the list is rebuilt
                // from the resource arrays, and that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            else if ("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as canresumeplay in the loaded branch, made before the playlist field
                // changes.
                boolean resumeplay = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    resumeplay = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio133934_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded branch, no save is started here; the EXPAND intent already
                    // asked the manager to save after expanding.
                    if (resumeplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress stops even when the manager's playlist is null, so the refresh
                // action never stays spinning after an expansion ends.
                stopRefreshProgress();
                return;
            }
            else if ((!"com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                // The status extra names a PlaylistStatus constant, and valueOf throws on an
                // unknown name. Only ERROR_EXPANDING stops the progress; other errors leave it as
                // it is.
                String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * A RINGTONE_SET broadcast shows nothing; an ERROR broadcast shows the service's message as a
     * long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio133934.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one ad policy; isAdAllowed asks it with
     * "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Background color of the controls bar, stored by applyThemeColor(int, int) when a color other
     * than -1 is given.
     */
    private int controlsBackgroundColor;
    /**
     * Together with pendingTrackIndex, this holds a set-as-sound request while a permission dialog
     * or the settings screen is open. -1 in both means nothing is pending; every outcome resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned in onStart from PodcastPreferences; the intents in this class send player type 0
     * whatever it holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created and reused, so quick mode toggles replace the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both colors start at this constant and are replaced by applyThemeColor(-1) at the end of
     * onCreate; the icon updaters tint with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection. serviceBindRequested is set when bindService is called,
     * so onStart does not bind twice while a connection is pending. onStop unbinds if either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It selects loading
     * through the manager in onCreate, saving in onStop and reloading in onRestart, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags decide which set-as-sound and share entries onCreateTrackContextMenu adds and
     * which actions onContextItemSelected carries out. With shareAllowed false, the share entry is
     * never added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * False, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionAllowed = false;
    /**
     * When true, track 0 starts once both the playlist and the service are present. onCreate sets
     * it to false, and both consuming paths clear it.
     */
    private boolean pendingFirstTrack;
    /**
     * Blink phase, flipped on each timer tick.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so task callbacks post
     * dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track from the "AutoPlayTrack" extra, read only on a fresh start. It is played once both the
     * playlist and the service exist, in onServiceConnected or refreshPlaylistAdapter, whichever
     * finds both first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set on connection from the binder's reference and cleared in onDestroy. Binding is
     * asynchronous, so nearly every use checks for null.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; a disconnect clears only cacheBound, not this field.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set from bindService's return value in onStart and again on connection; false makes the next
     * onStart retry the bind.
     */
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop so a pass never outlives the bound services it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, saved while it shows and reapplied in onPrepareDialog
     * after recreation.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings from here to trackInfoDescription fill the dialog sections; a null or
     * empty value hides that section with its heading and divider.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Fetch in progress for the dialog. It is cancelled by cancelling the progress dialog or in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Address of the last live stream whose metadata fetch returned null; isNewBadHtml is false
     * for it, so the next request skips the fetch. It is volatile because the fetch callback
     * writes it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * On connection the service is adopted and the UI refreshed, then the two playlists are
     * reconciled. If the service already holds this playlist, the activity adopts the service's
     * instance. If the service's queue is empty or missing, it receives this playlist. A pending
     * auto-play request is then carried out or dropped.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder is a ServiceBinder holding a reference whose get() may return null; the
            // null checks below cover that.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTask != null))
                blinkTask.start();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's queue can change below. Auto-play is allowed when
                // the service is stopped, or paused on another playlist, so a paused track of this
                // playlist is not restarted.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A non-empty service queue of another playlist is left untouched; only an empty
                // or missing queue is replaced with this playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's instance replaces the local one, so the list shows the
                        // service's current index and state and later changes act on the playing
                        // queue.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The request is consumed whether it plays or not, and it also clears
                // pendingFirstTrack, so at most one automatic start happens.
                if (autoPlayTrack >= 0)
                {
                    if (autoPlayAllowed)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if (pendingFirstTrack)
                {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }

            // Refreshed after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The cache service's files are later reached through audioCacheService.getFilePath in
            // isCachedFileAvailable.
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its working file, and this activity's own cache file is
            // then merged into it and deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            activeRequest = null;
        }
    };

    /**
     * Each tick of BlinkTimer alternates the current-time view between View.VISIBLE (0) and
     * View.INVISIBLE (4). Example: with titleVisible false, the view is hidden and the flag
     * becomes true, so the next tick shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? 0 : 4);
                titleVisible = (!titleVisible);
            }
        }
    });

    /**
     * Polls the service's position once per second while it plays. After one run where the service
     * is not playing, it stops posting itself, so a later Playing broadcast must restart it
     * through refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the time text
                    // shows "0:00" instead of a formatted value.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu does not exist yet, the request is remembered in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean pending = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * restart the progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * False when either side is missing; otherwise true when the shown list and the service's
     * queue are the same playlist according to isSamePlaylist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False for a null or empty name; otherwise the cache service builds the path and the file
     * must exist there.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track and
     * playback state, so replacing the object does not lose the place in the queue. The service's
     * own index is kept when it still points at the service's current item; otherwise the item is
     * searched in newPlaylist, first as an item, then by URI. Example: the service's index is -1
     * and its current item has URI "b", found at index 3 of newPlaylist, so index 3 is set. A
     * search that gives -1 leaves newPlaylist's index unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.clearCache();
            // Compared with the playlist field, not the parameter. When the service's list equals
            // it, no index is copied and only the playback state is.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                // The service holds some other playlist, so it keeps that queue and setPlaylist is
                // skipped.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int i = servicePlaylist.getCurrentIndex();
                if ((i == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        i = newPlaylist.indexOf(currentItem);
                        if (i == -1)
                            i = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        i = -1;
                    }
                }
                if (newPlaylist.isValidIndex(i))
                    newPlaylist.setCurrentIndex(i);
            }
            // The playback state is copied whenever the service had a playlist, so the list rows
            // show the real state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist or when the index was reconciled.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Rebuilds the controls from the service. When the service's queue is not this playlist,
     * everything resets to a disabled "no track" display. Otherwise the seek bar maximum is set to
     * the duration and the title, the times, the seek listener and the buttons follow the service,
     * and polling starts while it plays.
     */
    private void refreshPlayerUi()
    {
        String currentTimeText;

        // The seek bar is looked up on every call. Without it in the layout the method returns at
        // once, and buttons and title stay as they were.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if ((audioService != null) && (isCurrentPlaylistPlaying()))
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // Refresh the title unless another status text (such as an error) is shown
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTimeText(currentTimeText);

                // -1 from getDuration gives "0:00" as the total time.
                int duration = audioService.getDuration();

                if (duration != -1)
                    currentTimeText = TimeFormatter.format(duration);
                else
                    currentTimeText = "0:00";

                setTotalTimeText(currentTimeText);

                // Each call posts one more run of progressUpdater while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                // No track loaded: only the seek bar resets; the title and times keep their
                // previous text.
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh. Only drags by the user are acted on, and
            // the service seeks only while it is playing this playlist, but the time text follows
            // the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if ((fromUser) && (audioService != null))
                    {
                        // set new seek position
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
        else
        {
            // The list is redrawn too, so no row still shows a play marker; setTrackTitle also
            // sets statusText to the no_track text.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is given to the manager through its static setter before SAVE starts, because
     * the intent carries only the file name. A null playlist is passed as it is.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio133934.PlaylistManager.action.SAVE",
                null, this, Audio133934_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // save the playlist
        Audio133934_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The view is made visible after the timer stops so a stop during a hidden phase does not
     * leave the time invisible.
     */
    private void stopTrackTitleBlink()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets as
     * far as they are present, then the URI if it may be shared. Example: title "Song", artist
     * "A", year "2001" and no album give "Song (A, 2001)". Without a title only the URI is used,
     * and nothing else is appended. A non-empty result is wrapped in the listening_to string,
     * else "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String description = "";
        String withDetails;
        String title;

        if (item != null)
        {
            title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    withDetails = title + " (";
                    if (hasAlbum)
                    {
                        withDetails = withDetails + album;
                        if (hasArtist)
                            withDetails = withDetails + ", " + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        withDetails = withDetails + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    }
                    else if (hasYear)
                    {
                        withDetails = withDetails + year;
                    }

                    title = withDetails + ")";
                }

                description = title;
                // The URI is appended, after a space, only for items whose URL may be shown, for
                // example "Song (A, 2001) " followed by the item's URI.
                if (item.isUrlVisible())
                {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + item.uri;
                }

            }
            else
            {
                // With no title, the URI alone forms the text, and an empty URI gives "".
                title = item.uri;
                if ((title != null) && (title.length() > 0))
                    description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Starts the manager's LOAD; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistManagerReceiver. maxAge is passed on as the allowed age of the saved file in
     * milliseconds.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio133934.PlaylistManager.action.LOAD",
                null, this, Audio133934_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be called from a task callback, so the task and the selected item are cleared at once
     * and the UI work is posted to uiHandler. The posted run closes the spinner and builds the
     * texts: status and listener lines for live-stream metadata, otherwise only the item title.
     * Artist, album and year are blanked; for regular files the TrackInfoTask listener fills them
     * in with a later post.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData)
    {
        trackInfoTask = null;
        selectedItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String info;

                    // An identity test against TrackMetadata2.empty(): a result that is that
                    // instance counts as no data, like null.
                    if ((trackData != null) && (trackData != TrackMetadata2.empty()))
                    {
                        String newLine = System.getProperty("line.separator");

                        // The song title goes below the item title after a blank line. Example:
                        // item "Radio", song "Tune" gives "Radio", a blank line, then "Tune".
                        if (trackData.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackData.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero online field counts as online.
                        String status = trackData.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners, trackData.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners, trackData.maxListeners);

                        String bitRate = getString(R.string.metadata_bitrate, trackData.bitrate);

                        // Five lines joined with the platform line separator: status, listeners,
                        // peak, maximum and bit rate.
                        info = status + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    trackInfoShoutcast = info;

                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label depends on isNewBadHtml for this URI; onMetadataLoaded sets
                    // lastBadHtml before calling here when a fetch returns null, so a failed fetch
                    // logs the second label.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * SHUFFLE tints the icon with the primary color and keeps the current drawable. Any other mode
     * sets the shuffle drawable and the secondary tint. Nothing happens if the layout has no
     * shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the shown list and to the service's queue, stores its name, refreshes
     * the icon and shows message when it is non-empty; the options menu passes null, so no toast
     * appears. The shown list is reshuffled every time SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list keeps its order when it already holds the shown list's tracks in
            // the same order. Otherwise the service's list shuffles on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameOrder = false;
                if (playlist != null)
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

        // The stored value defaults to the OFF name, so the chain below through playlist, service
        // and OFF runs only when getAppPreferences returns null.
        if (savedRepeatMode == null)
            if (playlist != null)
                savedRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                savedRepeatMode = audioService.getRepeatMode();
            else
                savedRepeatMode = Playlist.RepeatMode.OFF;
        return savedRepeatMode;
    }

    /**
     * ALL_TRACKS and ONE_TRACK get the primary tint, ONE_TRACK with its own drawable; OFF and any
     * other value get the plain repeat drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon == null)
            return;

        switch (repeatMode)
        {
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    /**
     * The mode goes to the service even when it is playing another playlist, then to the shown
     * list, the icon and the preferences. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a touch
     * outside the dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button shows only while playing and while this playlist is the service's queue;
     * the play button shows in every other case. Example: another playlist playing gives a visible
     * play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingHere;
        int visibility;

        playingHere = (playing) && (isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));

        if (playButton != null)
        {
            visibility = playingHere ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));

        if (pauseButton != null)
        {

            visibility = playingHere ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);

        }
    }

    /**
     * False for a null URI or for the URI recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewBadHtml(String uri){
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Records the request, then checks write access to external storage. Without it, the user is
     * asked, after an explanatory dialog when the system asks for one, and the grant continues in
     * onRequestPermissionsResult under the same request code. With access, the request code maps
     * to the sound type: 1 to 1, 2 to 2, 3 to 4. Other codes do nothing.
     */
    private void setAsSoundWithPermission(int requestCode, final int trackIndex){
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means access is missing.
        if (permission != 0){

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE")){

                showConfirmDialog(getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener(){

                             @Override
                             public final void onClick(DialogInterface dialog, int which){
                                 switch (which){

                                     case DialogInterface.BUTTON_POSITIVE:
                                         // The pending code is read when the button is pressed,
                                         // which is the code stored when the dialog opened.
                                         ActivityCompat.requestPermissions(Audio133934.this,
                                                 new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                 pendingRequestCode);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                 }

                             }

                         }, new DialogInterface.OnCancelListener(){
                             @Override
                             public final void onCancel(DialogInterface dialog){

                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }

                         });
                 return;
            }
            ActivityCompat.requestPermissions(this,new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },requestCode);
            return;
        }

        switch (requestCode){
            case 1: setAsSound(trackIndex,1);
                break;
            case 2: setAsSound(trackIndex,2);
                    break;
            case 3: setAsSound(trackIndex,4);
                    break;
            default:
        }

        // Cleared after a direct call so a later permission result cannot repeat the request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this));
    }

    /**
     * Stores the request and asks the user. The positive button opens the system screen that
     * grants write-settings access, and its result returns to onActivityResult under
     * REQUEST_CHECK_SETTINGS, which resumes the request. Negative, cancel or any other button
     * drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.dradatec.karamna"));
                    startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        },
            new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is found once and kept; unlike seekBar and trackTitleView it is never reset.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * -1 takes the primary text color of the toolbar theme; without a toolbar theme the field
     * keeps its previous value. The secondary color is then derived from the toolbar theme, or
     * equals the primary one, and the controls are tinted: primary for buttons and texts,
     * secondary for the shuffle and repeat indicators.
     */
    private void applyThemeColor(int primaryColor)
    {

        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // Default when no toolbar theme exists: both indicators use the primary color.
        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(this.primaryColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }

    /**
     * The checks run in order: storage, playlist, valid index, not a live stream, telephony for
     * ringtones. Each failure shows a toast and returns without starting SetRingtoneService.
     * ringtoneType is expected to be 1, 2 or 4, and getSoundTypeName, used in two of the messages,
     * throws for anything else.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type (1) needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if ((!hasTelephony()) && (ringtoneType == 1))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the type. Its outcome comes back
        // as a broadcast to SetRingtoneReceiver.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private void setCurrentTimeText(String time)
    {
        // Lazy lookup; the view is kept afterwards and the blink timer uses the same field.
        if (currentTimeView == null)
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The shown list's index moves first, even when nothing can play. With an adapter item and a
     * bound service, the service gets this playlist and a play intent carrying the index. If the
     * service is not bound yet, the same intent is used to bind and the UI refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem track;
        if (adapter != null)
        {
            track = adapter.getItem(trackIndex);
        }
        else
            track = null;
        if ((track == null) || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Reset so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }
        refreshPlayerUi();
    }

    private void setTrackTitle(String title)
    {
        // statusText changes even when no view exists, so the text is still saved and restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, which setAsSound
     * lets pass to its caller.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        case 1:
            stringId = R.string.ringtone;
            break;
        case 2:
            stringId = R.string.notification_sound;
            break;
        case 4:
            stringId = R.string.alarm_sound;
            break;
        }
        return getString(stringId);
    }

    /**
     * Builds an empty playlist carrying the id, automatic source, current modes and owner class,
     * and gives it to the manager as its current playlist. Then EXPAND is sent with the four
     * resource array ids, asking the manager to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent playListIntent = new Intent("com.dradatec.karamna.Audio133934.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio133934_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the list directly, so both ways of building
        // yield a list with this id.
        String expanderId = "Audio133934/playlist_51";
        expander.id = expanderId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        expander.shuffleMode = currentShuffleMode;
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        expander.repeatMode = currentRepeatMode;
        String ownerClassName = getClass().getName();
        expander.ownerClassName = ownerClassName;
        Playlist currentPlaylist = expander.build();
        Audio133934_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133934_track_files);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133934_track_titles);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133934_track_descriptions);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133934_track_types);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        playListIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playListIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later, then restores the
     * scroll position. Any pending auto-play is carried out only when both the playlist and the
     * service exist; otherwise the request stays for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio133934));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null))
            return;

        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule as onServiceConnected. Example: the service is paused on this playlist, so
            // nothing restarts, but the request is still cleared.
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else
        {
            // Nothing pending: pendingFirstTrack is already false, so returning skips only the
            // redundant reset.
            if (!pendingFirstTrack)
                return;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                playTrack(0);
        }

        pendingFirstTrack = false;
    }

    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null)
            if (playlist != null)
                savedShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                savedShuffleMode = audioService.getShuffleMode();
            else
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return savedShuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode savedShuffleMode = null;

        if (prefs != null)
            savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return savedShuffleMode;
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            hasTelephony = false;

        return hasTelephony;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Without a saved value the list scrolls to 0, the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, stored as 0. The same commit also writes the
        // playlist's playback state and current index under "playerState" and "currentTrack".
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * -1 as background leaves the controls' background unchanged; the foreground goes to
     * applyThemeColor(int), where -1 means the theme's own color.
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int foregroundColor)
    {
        LinearLayout musicControlsLayout;
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(foregroundColor);
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected decodes. The info entry (group 6) appears only for an existing item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    public final void onTrackClicked(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
            return;
        playTrack(index);

        getEventName();
        getString(R.string.Audio133934_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio133934");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio133934_activity_title);
    }

    @Override
    protected final boolean isAdAllowed()
    {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd()
    {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the settings screen, a pending request continues to the storage permission
     * step if writing settings is now allowed; otherwise it is dropped. The base class sees every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CHECK_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play always hands the shown list to the service and starts its current index, or 0 without a
     * list. Pause and stop forward to the service. Previous and next go to the service only while
     * it plays this list; otherwise they move the shown list's index and redraw without starting
     * playback. The indicators toggle the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrackIndex;
                    if (playlist != null) {
                        startTrackIndex = playlist.getCurrentIndex();
                    } else {
                        startTrackIndex = 0;
                    }
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", startTrackIndex);
                    // The player type sent is always 0 here.
                    int playerType = 0;
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", playerType);

                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio133934_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio133934");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                boolean should_start_service = isCurrentPlaylistPlaying();
                if (should_start_service) {
                    String previousItemAction = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(previousItemAction, null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                boolean should_start_service = isCurrentPlaylistPlaying();

                if (should_start_service) {
                    String nextItemAction = audioService.getNextAction();
                    Intent nextIntent = new Intent(nextItemAction, null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // User wants toggling shuffle mode
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Shuffle toggles between two states; getShuffleMode supplies the current one.
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // User wants toggling repeat mode
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();


                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (currentRepeatMode) {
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
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action; -1 goes to the base class.
     * Groups 1 to 3 pass through the write-settings check and then the storage permission. Group 4
     * shares, and groups 11 to 19 drive the cache service and playback. Any other group goes to
     * the base class; the rest return true even when their preconditions stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex;
        int groupId;

        trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        AudioItem selectedItem = null;

        groupId = item.getGroupId();

        // The spinner's onPrepareDialog starts the fetch for selectedItem; a null playlist or item
        // opens nothing.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null)
                {
                    this.selectedItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
        }
        else
        {
            switch (groupId)
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4:
                {
                    if (!shareAllowed)
                        break;
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // With no text for the item, the share text is built from
                            // ResourceHelper.getTitle and fallbackIcon.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, new Object[] { ResourceHelper.getTitle(this, fallbackIcon) });
                            String shareText = nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent == null)
                        break;
                    startActivity(intent);
                    break;
                }
                // Download, then play. The play intent carries the track index, playlist id,
                // manager prefix, title and a PendingIntent for reloading the playlist. It is
                // wrapped in a PendingIntent the cache service fires after the download. Each
                // PendingIntent takes a fresh request code from RequestCodes.next, because with
                // flags 0 an equal intent and code would return an existing PendingIntent.
                case 11:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String intentTitle = selectedItem.title;

                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio133934_PlaylistManager.getNamePrefix());

                            if ((intentTitle != null) && (!intentTitle.isEmpty()))
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", intentTitle);

                            Intent playlistLoadIntent = Audio133934_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the same request is sent as a
                                    // DOWNLOAD intent with the autoplay PendingIntent attached.
                                    Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getString(R.string.Audio133934_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio133934");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                        {
                            // Download only: through the bound service if present, otherwise as an
                            // intent with AUTOPLAY false.
                            if (audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist == null) || (audioCacheService == null))
                        break;
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem == null)
                        break;
                    audioCacheService.cancelDownload(selectedItem.uri);
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio133934_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio133934");
                    break;
                // Pause and stop (group 17 below) act only when the track is the current one of
                // this playlist in the service's queue, so another playlist is never paused from
                // here.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Restart from zero: for the service's current track it seeks to 0 and resets the
                // cached progress; for any other track only the cached progress is reset. The list
                // is redrawn when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by intent when it is not
                // bound.
                case 19:
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                            if (audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state. Then it
     * decides how the playlist arrives. If the manager is idle, an expandable playlist is loaded
     * through LOAD, and any other is built at once from the resource arrays. If the manager is
     * busy, its broadcast is awaited, with the progress showing while it expands. Theme colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle bundle = savedInstanceState;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio133934_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControlsLayout = stub.inflate();

            if (musicControlsLayout == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = ((ImageButton)findViewById(R.id.prev));

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = ((ImageButton)findViewById(R.id.next));

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = ((ImageButton)findViewById(R.id.indicator_shuffle));

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = ((ImageButton)findViewById(R.id.indicator_repeat));

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean forceLoad = false;

        if (bundle != null) {
            // Restores the dialog and progress state; a saved selectedItem means a fetch was
            // running, so forceLoad is set.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            selectedItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (selectedItem != null)
                forceLoad = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();

        // Read only on a fresh start, so recreating the activity does not replay the track.
        if (savedInstanceState == null && intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        if (!Audio133934_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133934_track_types, R.array.Audio133934_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age 0 when track info was involved, otherwise one day.
                long fileAgeMillis = (showingTrackInfo) || (forceLoad) ? 0L : PLAYLIST_LOAD_INTERVAL;
                loadPlaylistFile(fileAgeMillis);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String playlistId = "Audio133934/playlist_51";
                expander.id = playlistId;

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio133934_track_files,
                        R.array.Audio133934_track_titles,
                        R.array.Audio133934_track_descriptions,
                        R.array.Audio133934_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                String ownerClassName = getClass().getName();
                resourceExpander.ownerClassName = ownerClassName;

                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed; after recreation they come from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio133934_track_types, R.array.Audio133934_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio133934_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * Each dialog is built once per id until removeDialog. The spinner is removed after every
     * fetch, so its prepare step runs again next time. The info dialog is created once and its
     * inflated view reused. Confirming or cancelling it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id){
            case DIALOG_TRACK_INFO : LayoutInflater inflater = LayoutInflater.from(this);
                                     trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                                     AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                     dialog = builder.setTitle(R.string.track_info_dialog_title).
                                              setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                                                  @Override
                                                  public final void onClick(DialogInterface dialog, int which){
                                                      showingTrackInfo = false;
                                                  }

                                              }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                                                 @Override
                                                 public final void onCancel(DialogInterface dialog){

                                                    showingTrackInfo = false;
                                                    }
                                                }).create();

                                         break;
            case DIALOG_TRACK_INFO_PROGRESS: ProgressDialog progressDialog = new ProgressDialog(this);
                                             progressDialog.setMessage(getString(R.string.getting_track_info));
                                             progressDialog.setIndeterminate(true);
                                             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                                                @Override
                                                public final void onCancel(DialogInterface dialog){
                                                    // Cancelling acts only while a task exists; the task
                                                    // is cancelled, the selection dropped and the
                                                    // spinner removed so the next request builds it
                                                    // anew.
                                                    if(trackInfoTask != null){
                                                        trackInfoTask.cancel(true);
                                                        trackInfoTask = null;
                                                        selectedItem = null;
                                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                                    }
                                                }
                                             });
                                             dialog = progressDialog;
            break;


        default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item stays only when shareActionAllowed, shown as an action. The refresh item
     * stays only when needRefreshAction, and a progress requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);

        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the running fetch and drops the service reference; the blink timer stops so it no
     * longer touches the view.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;
        audioService = null;

        if (blinkTask != null)
            blinkTask.stop();

        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so the base class also receives them. The repeat
     * items act only when a playlist exists. Refresh saves the scroll position and re-expands.
     * Share builds the text as described below. The current-track item always reports that there
     * is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                setShuffleMode(newShuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio133934_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio133934");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;

                break;

            case R.id.stop:
                if(audioService != null){
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";

                // The share text is the service's now-playing text unless it is the no_track text,
                // plus the URI if visible. Without a service track, it comes from the shown list's
                // current item, and otherwise from the fallback title.
                if(audioService != null && audioService.hasTrack()){
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))){
                        text = getString(R.string.listening_to,nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrlVisible()){
                        if(text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1){
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0){
                    text = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackIcon));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition finds it after a reload.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each section and hides those without text, then reapplies the
     * scroll offset. For the spinner, starts the fetch: live streams go through HtmlFetchTask
     * unless the URI is lastBadHtml, assets through AssetInfoTask on a file descriptor, other
     * items through RemoteInfoTask. Without a selected item, the spinner closes and the error is
     * logged.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Without showingTrackInfo or an inflated view, the dialog keeps its previous content.
            if ((!showingTrackInfo) || (trackInfoView == null))
                return;

            TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null)
            {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    trackTitle.setText(trackInfoTitle);
                else
                    trackTitle.setText(getString(R.string.track_has_no_title));
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeaderDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);
                if (artistHeaderDivider != null)
                    artistHeaderDivider.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);
                if (artistHeaderDivider != null)
                    artistHeaderDivider.setVisibility(View.GONE);
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);

                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumHeaderDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);
                if (albumHeaderDivider != null)
                    albumHeaderDivider.setVisibility(View.VISIBLE);
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);
                if (albumHeaderDivider != null)
                    albumHeaderDivider.setVisibility(View.GONE);
                if (albumView != null)
                {
                    albumView.setVisibility(View.GONE);

                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearHeaderDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);
                if (yearHeaderDivider != null)
                    yearHeaderDivider.setVisibility(View.VISIBLE);
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);
                if (yearHeaderDivider != null)
                    yearHeaderDivider.setVisibility(View.GONE);
                if (yearView != null)
                {
                    yearView.setVisibility(View.GONE);

                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeaderDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.VISIBLE);
                if (shoutcastHeaderDivider != null)
                    shoutcastHeaderDivider.setVisibility(View.VISIBLE);
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.GONE);
                if (shoutcastHeaderDivider != null)
                    shoutcastHeaderDivider.setVisibility(View.GONE);
                if (shoutcastView != null)
                {
                    shoutcastView.setVisibility(View.GONE);

                }

            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeaderDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.VISIBLE);
                if (descriptionHeaderDivider != null)
                    descriptionHeaderDivider.setVisibility(View.VISIBLE);
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after layout. Example: rotated while scrolled
                        // to 300, the dialog returns to 300.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0,trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.GONE);
                if (descriptionHeaderDivider != null)
                    descriptionHeaderDivider.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (id != DIALOG_TRACK_INFO_PROGRESS)
                return;

            final AudioItem item = selectedItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // When the URI is lastBadHtml, no fetch runs and the dialog shows only the
                    // title and description.
                    if (isNewBadHtml(item.uri))
                    {
                        selectedItem = item;
                        HtmlFetchTask.Listener trackInfoCallback = new HtmlFetchTask.Listener()
                        {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata2 trackData)
                            {
                                // A null result marks the address, so later requests skip the fetch.
                                if (trackData == null)
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, trackData);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(trackInfoCallback);

                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {

                        showTrackInfo(item, TrackMetadata2.empty());
                    }

                }
                else
                {
                    selectedItem = item;

                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                        {
                            // showTrackInfo posts its run first. This second post runs after it on
                            // the same handler, replacing the blanks with the tags, and shows the
                            // dialog again so onPrepareDialog refills it.
                            showTrackInfo(item, TrackMetadata2.empty());
                            // The tags read replace the blanks that showTrackInfo left.
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // An empty tag title keeps the item title that showTrackInfo
                                    // set.
                                    if ((title != null) && (title.length() > 0))
                                        trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = item.uri;
                            String parentFolder = (playlist != null) ? playlist.folder : null;

                            // A folder is prefixed with "/". Example: folder "tracks" and URI
                            // "a.mp3" open "tracks/a.mp3".
                            if ((parentFolder != null) && (!"".equals(parentFolder)))
                                fileName = parentFolder + "/" + fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;

                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // shows the plain title and description.
                            e.printStackTrace();

                            trackInfoTask = null;

                            selectedItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });

                        }

                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no selected item, the spinner is removed on the next handler turn and the
                // case is logged.
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any mode other
     * than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedItemId;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedItemId = R.id.shuffle_mode_off;
                else
                    checkedItemId = R.id.shuffle_mode_on;

                shuffleMenuItem = subMenu.findItem(checkedItemId);

                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;
                itemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatModeMenuItem = subMenu.findItem(itemId);
                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

       return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission, with code 3 mapping to sound type 4. A
     * denial or an empty result does nothing, and other codes go to the base class. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingTrackIndex, 1);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingTrackIndex, 2);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: ads refresh, and the manager's saved status decides the
     * action. EXPANDED re-expands, SAVED reloads with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio133934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(PLAYLIST_LOAD_INTERVAL);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A running fetch is saved so onCreate can restart it and force a fresh playlist load.
        if(selectedItem != null)
            outState.putParcelable("GettingTrackInfo",selectedItem);
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise no value is saved and
        // onCreate uses 0.
        if(showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service with a START intent when no binding exists or is pending, binds the
     * cache service, registers the three receivers and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);

            int startPlayerType = 0;
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", startPlayerType);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A false return leaves cacheBound false, so the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradatec.karamna.Audio133934.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // When audioService is still null, this shows the disabled no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio133934_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // Unbinds when a bind is only pending too, because bindService was already called for
            // it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the lookups run again against the current layout after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
