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

/**
 * The activity is its own click, row-click and row-context-menu listener: refreshList passes this
 * as all three when it creates the PlaylistAdapter, so taps on rows arrive in onTrackClicked and
 * long presses in onCreateTrackContextMenu.
 */
public class Audio73632 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Turns AudioService broadcasts into player UI updates. Registered on the
     * LocalBroadcastManager in onStart and unregistered in onStop, so nothing is received while
     * the activity is stopped. A TRACK_CHANGED broadcast passes the filter registered in onStart
     * but matches none of the branches below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, errors included, is dropped while the service is playing some other
            // playlist, or while the service or the playlist is missing, so the controls here
            // never show another list's track.
            if (!isPlayingPlaylist())
                return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int playerType = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant; Enum.valueOf throws on any other string and on null.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the slider and time text to zero before the new track
                    // reports its first position, so the old track's time does not linger.
                    case Preparing:
                        // Set the track title.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Remove the Play icon and show the Pause icon.
                        updatePlayPauseButtons(true);

                        // Stop blinking the time field.
                        showStatusText();

                        // Reset the Time Slider.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset the time fields.
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the Time Slider and the time field.
                        resetTimeDisplay();

                        // Remove the Pause icon and show the Play icon.
                        updatePlayPauseButtons(false);

                        // Stop blinking the time field.
                        showStatusText();

                        // Clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlayerUi re-reads duration and position from the service and, since
                    // the state is now playing, schedules progressRunnable to keep the slider
                    // moving once a second.
                    case Playing:
                        // Update the time slider and time fields.
                        refreshPlayerUi();

                        // Remove the Play icon and show the Pause icon.
                        updatePlayPauseButtons(true);

                        // Stop blinking the time field.
                        showStatusText();

                        break;
                    // The Pause icon goes away but the slider and time are left as they are, so
                    // the paused position stays on screen while it blinks.
                    case Paused:
                        // Make the Play icon visible and remove the Pause icon.
                        updatePlayPauseButtons(false);

                        // Blink the time field until play resumes
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the time display.
                if (seekBar != null) {
                    // The position is in the same units as getDuration, because refreshPlayerUi
                    // sets the slider maximum from it; a missing extra moves the slider to 0.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    // Update the Time Slider.
                    seekBar.setProgress(position);

                    // Update the time fields.
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title.
                String nowPlaying = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the "no track" string. Otherwise, while the service
                // is stopped and the title is not already "no track", the title is cleared:
                // stopped with "Song A" showing and a broadcast of "Song B" gives "", while
                // stopped with "no track" showing gives "Song B". When playing or paused the text
                // is shown as sent.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Show the error in the title field.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title untouched.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows a long toast with the SetRingtoneService error message; the success broadcast is
     * accepted but causes no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73632.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio73632_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist; the loaded list
     * itself is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Parsed as "service is null, or (service has a playlist and it is a different
                // one)". So the new list goes to the service only when it is bound and either has
                // no playlist (true) or already has this one (true); a null service or a foreign
                // playlist gives false, which also keeps the setPlaylist call below away from a
                // null service.
                boolean changeServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    changeServicePlaylist = false;
                // The modes are read before the field is replaced, so when there is no saved
                // preference the fallback takes them from the old list and carries them over to
                // the new one.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Null means the manager produced no list, and then nothing on screen changes.
                Playlist newPlaylist = Audio73632_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after the field is assigned: applyLoadedPlaylist compares the
                    // service's list with this.playlist, and it also hands the list to the service
                    // when the service is bound.
                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // Only this loaded branch writes the list back; the expanded branch relies on
                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this file also resets
                        // startPosition to 0.
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    // If the service is paused, the UI will show the track.  Blink the time field
                    // to notify the user a track has been selected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist.  Expand from resources.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the loaded branch: false when the service is unbound or holds a
                // different non-null playlist.
                boolean changeServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    changeServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio73632_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh action.
                stopRefreshAnimation();
            } else if ("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh animation; any other error status leaves it as it is.
                String serviceStatus = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (serviceStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);

                    switch (status) {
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
     * Background pass that brings the cache service's per-item state in line with the files on
     * disk and with what the player is doing. doInBackground returns a Boolean that is true when
     * any item's state was changed, and onPostExecute then refreshes the list rows once.
     * Cancelling stops the loop at the next item, and onPostExecute is skipped for a cancelled
     * task.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it straight away, from the
         * background thread.
         */
        Audio73632 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;

            // Without a playlist or a cache service there is nothing to reconcile, so false is
            // returned and the rows are not refreshed.
            if (ownerPlaylist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                return result;
            }

            // Both preferences are read once per run, so a change made while the task runs applies
            // only from the next run.
            boolean cachingEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

            if (owner.audioService != null) {
                // When the service is playing another playlist, currentItem is AudioItem.empty(),
                // so isSameAs below is compared against that empty item rather than against a
                // track of this list.
                boolean servicePlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem = servicePlayingPlaylist ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = owner.playlist.size();
                // The bound is checked against the count read before the loop; getItem may return
                // null for an index, and such items are skipped.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String mediaUri = audioItem.uri;

                    boolean isCurrentItem = audioItem.isSameAs(currentItem);

                    // A downloaded item keeps its flag only while caching is on and its file
                    // exists. Example: caching turned off with an item flagged downloaded gives
                    // setDownloaded(false) and a true result. An unflagged item in state
                    // DOWNLOADED gets the flag when its file is present, or falls back to NONE.
                    if (owner.audioCacheService.isDownloaded(mediaUri)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);

                        if (cacheItem.downloaded) {
                            if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                owner.audioCacheService.setDownloaded(mediaUri, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                                owner.audioCacheService.setDownloaded(mediaUri, true);
                            else
                                owner.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.NONE);

                            result = true;
                        }

                        // The state is read from the cacheItem fetched above, so this step runs on
                        // the values as they were before the updates in this pass.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued remote file starts downloading only with auto-download on, and
                        // live streams are never downloaded. A PLAYING or STREAMING mark is set to
                        // STOPPED unless the item is the one the service is playing from this
                        // list.
                        if (autoDownloadEnabled &&
                                cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                owner.audioCacheService.downloadFile(audioItem.uri, false);
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!servicePlayingPlaylist || !isCurrentItem)) {
                            owner.audioCacheService.setState(mediaUri,
                                    CacheItem.CacheState.STOPPED);
                            result = true;
                        }
                    }

                    // Runs for every item, downloaded or not: the service's current item is marked
                    // STREAMING or PLAYING while it plays and PAUSED while paused; a stopped
                    // service changes nothing here.
                    if (servicePlayingPlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {

                            if (owner.audioService.isStreaming())
                                owner.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.STREAMING);
                            else
                                owner.audioCacheService.setState(mediaUri,
                                        CacheItem.CacheState.PLAYING);

                            result = true;
                        } else if (owner.audioService.isPaused()) {

                            owner.audioCacheService.setState(mediaUri,
                                    CacheItem.CacheState.PAUSED);

                            result = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the downloaded flags are reconciled, by the same
                // file-exists rule as above; playing and paused marks are left alone.
                int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String mediaUri = audioItem.uri;

                    if (!owner.audioCacheService.isDownloaded(mediaUri))
                        continue;

                    CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);

                    if (cacheItem.downloaded) {
                        if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                            continue;

                        owner.audioCacheService.setDownloaded(mediaUri, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            continue;

                        if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                            owner.audioCacheService.setDownloaded(mediaUri, true);
                        else
                            owner.audioCacheService.setState(mediaUri,
                                    CacheItem.CacheState.NONE);
                    }
                    // Reached only after a flag or a state was changed; every unchanged item
                    // continues past this.
                    result = true;
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so the cast and unboxing hold; rows are
            // refreshed only for an uncancelled task that changed something while the list view
            // exists.
            Boolean booleanResult = (Boolean)result;
            if (!isCancelled() && booleanResult && owner.recyclerView != null) {
                // Refresh the list rows.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean isFirstRun = true;

    /**
     * One ad policy shared by all instances of this activity; isAdAllowed asks it with the "none"
     * argument.
     */
    private static AndromoActivity.AdPolicy activityHelper = new AndromoActivity.AdPolicy();

    /**
     * Set only by applyThemeColor when a real color (not -1) arrives, and painted as the
     * background of the music controls.
     */
    private int accentColor;

    // Audio service.
    private AudioService audioService;
    /**
     * Set when the player connection comes up and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending; onStop uses it to unbind a connection that never completed.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService instance, brings the UI up to date, reconciles this activity's
     * playlist with the one the service holds and carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The reference obtained from the binder may be null, which the null checks that
            // follow allow for.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // If the service is paused, the UI will show the track.  Blink the time field
            // to notify the user a track has been selected.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Autoplay is allowed only when the service is stopped, or paused on some other
            // playlist; it is computed before any setPlaylist call below changes what the service
            // holds. Example: paused on this same list gives false, so reconnecting does not
            // restart a track the user paused.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean autoPlayAllowed = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
                    // A service with a non-empty list keeps it; when it is this same playlist the
                    // field adopts the service's instance, so index and playback state match. A
                    // different list is left alone, and isPlayingPlaylist stays false. A service
                    // with no list, or an empty one, is given this one without autoplay.
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        boolean changeServicePlaylist = playlist.isSamePlaylist(currentPlaylist);
                        if (changeServicePlaylist) {
                            // From here the field refers to the instance the service returned, not
                            // to the list that was loaded or built here.
                            playlist = currentPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Show the service's playlist in the list.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(currentPlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track requested through EXTRA_AUTOPLAY_TRACK wins over a pending start
                    // from the first track. Each request is consumed once, so a later reconnect
                    // does not replay it. The track plays under the same guard as refreshList.
                    if (autoPlayTrack >= 0) {
                        if (autoPlayAllowed)
                            playTrack(autoPlayTrack);
                        // Cleared whether or not the track played, together with the pending
                        // first-track start.
                        autoPlayTrack = -1;
                        startPlaybackPending = false;
                    } else if (startPlaybackPending) {
                        // Play the first item.
                        playTrack(0);

                        startPlaybackPending = false;
                    }
                }
            }

            // Runs even when the service reference came back null, so the mode icons always
            // reflect the effective modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Request to play the first track once both the playlist and the service are ready; consumed
     * by onServiceConnected or refreshList, whichever can act first.
     */
    private boolean startPlaybackPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item from the options menu, or null when the menu has not been built or
     * the refresh action was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is there; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; saved across recreation, where it also makes
     * onCreate ask the manager for a load with zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView and, when isPlayingPlaylist holds, the one the service
     * plays. It is replaced by loaded or expanded lists and by the service's own instance on
     * connect.
     */
    private Playlist playlist;

    /**
     * Receives the AudioCacheService instance and points it at its data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // The current file is set before the activity-specific file name is passed to
            // mergeAndDeleteFile.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped together with the connection.
            playlistLoader = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;

    /**
     * Found with findViewById on demand; onStop sets it to null, and refreshPlayerUi and
     * resetTimeDisplay look it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily in setTrackTitle; nulled by playTrack and onStop so the next title update
     * finds it again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resource arrays need expanding through the playlist manager; saved
     * across recreation and checked by onStop before saving and by onRestart before reloading.
     */
    private boolean playlistExpandable;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Tint for enabled mode icons and the transport buttons and time texts; replaced by
     * applyThemeColors.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for mode icons that are off; derived from activeTint and the toolbar theme in
     * applyThemeColors.
     */
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * One toast is reused by showToast, so a new message replaces the text of a toast already on
     * screen.
     */
    private Toast toast = null;

    /**
     * Fixed switches for the entries of the row context menu; the ringtone entry also needs
     * telephony, and share stays off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Whether the share action stays in the options menu; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareOptionEnabled = false;

    /**
     * The visibility the next blink tick will apply; flipped on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so the runnables that the info-task
     * callbacks post run there, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index to start from EXTRA_AUTOPLAY_TRACK, or -1 for none; read only on a fresh start
     * and reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    // Information display Dialog.
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog, filled before DIALOG_TRACK_INFO_ID is shown, read in
     * onPrepareDialog, and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, null when none is; saved across recreation, where a
     * non-null value makes onCreate ask for a load with zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata came back null; asking again for that stream
     * skips the fetch and shows empty metadata. Declared volatile so a write from another thread
     * is seen when it is read.
     */
    volatile String lastBad7Html;
    /**
     * Mirror of the title text kept by setTrackTitle; compared with the "no track" string to
     * decide whether the title may be overwritten, and saved across recreation.
     */
    private String statusText;
    /**
     * Index passed to ResourceHelper.getTitle when no share text can be built from an item.
     */
    int lastTrackIndex = -1;
    /**
     * Request type and row position waiting on a permission answer, -1 when none; they survive the
     * rationale dialog and the system settings screen and are reset after each outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    // Blinks the current time field while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Expands the refresh item's action view when the menu is built; otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needPost = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            needPost = false;
        }
        progressWhenReady = needPost;
    }

    /**
     * Also clears a pending request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED; read-only media and unmounted states
     * give false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            result = true;

        return result;
    }

    /**
     * Copies the service's position into the slider and time text, then schedules itself again one
     * second later while the service is playing. Once playback stops the chain ends, and a new one
     * starts from refreshPlayerUi. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    private void refreshPlayerUi() {
        // Looked up afresh on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // When the service plays another list, or is missing, the slider is disabled and zeroed,
        // the times read 0:00, the title becomes "no track" and the rows are redrawn without any
        // playing marks.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            showStatusText();

            // Refresh the list rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        // With a track, the slider maximum is the duration, so positions from the service and from
        // POSITION_CHANGED map straight onto it.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only while it is unknown or reads "no track", so an error
            // message or a title from a broadcast is not overwritten here.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int currentPosition = audioService.getCurrentPosition();
            String timeText = "0:00";
            // -1 means the service has no position yet, which is shown as 0:00 with the slider at
            // 0.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeText = TimeFormatter.format(currentPosition);
            } else
                seekBar.setProgress(0);
            setCurrentTimeText(timeText);

            int total = audioService.getDuration();
            timeText = "0:00";
            // A duration of -1 shows 0:00 as the total.
            if (total != -1)
                timeText = TimeFormatter.format(total);
            setTotalTimeText(timeText);

            // Posts the polling runnable; pausing ends the chain because the runnable reposts only
            // while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        } else
            seekBar.setProgress(0);

        // Replaced on each call. Only a user drag is acted on: it seeks the service when this list
        // is the one playing, and always updates the time text. Changes made by code arrive with
        // fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String timeString;
                if (fromUser) {
                    if (audioService == null)
                        return;

                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);

                    timeString = TimeFormatter.format(progress);

                    setCurrentTimeText(timeString);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Running counts only when this list is the service's, as updatePlayPauseButtons checks
        // again.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sends a SAVE request to the playlist manager with the same file name that loadPlaylist and
     * expandPlaylist use. The intent carries no list; the list goes through the manager's static
     * slot, which is set before startService so it is in place when the request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73632.PlaylistManager.action.SAVE", null,
                this, Audio73632_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73632_playlist.json");

        Audio73632_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Stops the blinking of the current time field and leaves it visible.
    private void showStatusText() {
        // Both the timer and the view must exist; without the view the timer is not stopped here.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Zeroes the slider and the current time only; the total time is left as it was.
     */
    private void resetTimeDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Shows the effective modes, which prefer the saved preferences over the playlist and the
     * service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Builds the share text from an item's metadata. Title "Song" with album "Album", artist
     * "Artist" and year "Y" gives "Song (Album, Artist, Y)". Artist and year alone give "Song
     * (Artist, Y)", and no extra fields give "Song". A linked item gets a space and its uri
     * appended. An item without a title uses its uri alone. A null item yields an empty string,
     * so the caller's fallback applies.
     */
    private String buildListeningText(AudioItem audioItem) {
        StringBuilder builder = new StringBuilder();

        String trackText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemYear = audioItem.year;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                // An album and a year with no artist give "Song (Album, Y)"; the separators appear
                // only between fields that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(itemTitle);
                    builder.append(" (");

                    if (hasAlbum) {
                        builder.append(itemAlbum);

                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(itemArtist);
                        }

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(itemYear);
                        }
                    } else if (hasArtist) {
                        builder.append(itemArtist);

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(itemYear);
                        }
                    } else if (hasYear) {
                        builder.append(itemYear);
                    }

                    builder.append(")");
                } else
                    builder.append(itemTitle);

                if (audioItem.isUrlVisible()) {
                    if (builder.length() > 0)
                        builder.append(" ");

                    builder.append(audioItem.uri);
                }

                trackText = builder.toString();
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(audioItem.uri);

                    trackText = builder.toString();
                }
            }
        }

        // The text is wrapped in the listening_to format string, and an empty track text stays
        // empty rather than being formatted.
        String listeningText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";

        return listeningText;
    }

    /**
     * Asks the manager to load the saved list from the playlist file, passing maxAgeMilliseconds
     * on to it; onCreate passes 0 while a track info dialog is being restored and
     * CACHE_MAX_AGE_MILLISECONDS (86,400,000) otherwise, and onRestart always the latter.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73632.PlaylistManager.action.LOAD", null,
                this, Audio73632_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73632_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, a song title is added after a
     * blank line (item "Radio X" with song "Hit" gives "Radio X", empty line, "Hit"), and the
     * stream text has five lines: status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;

        // The identity test against TrackMetadata2.empty() treats the empty instance the same as
        // null.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine +
                        newLine + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any non-zero online value selects the online status string.
            shoutcastText = getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running fetch and pending item, then posts the dialog work to the handler so it
     * runs on the handler's thread whichever thread calls this. The loading dialog is removed
     * before the info dialog is shown. The analytics label depends on lastBad7Html, which the
     * fetch listener sets before calling here when the metadata was null, so a failed fetch logs
     * "Invalid 7.html".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO_ID);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    String gaAction = isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", gaAction);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only applies the active tint; SEQUENTIAL resets
     * the drawable with the inactive tint, and any other mode is drawn as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode setting) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null)
            return;

        int tint;
        switch (setting) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
                break;
            case SHUFFLE:
                tint = activeTint;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on both the local list and the service's list, then persists it and shows the
     * message. Turning shuffle on shuffles the local list, and shuffles the service list only when
     * its order differs from the local one, so a list shared by both is not shuffled twice.
     * Switching to SEQUENTIAL only records the mode; this method does not reorder anything.
     */
    private void setShuffleMode(Playlist.ShuffleMode setting, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = setting;
            if (setting == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = setting;
            if (setting == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(setting);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The constant's name is stored and getSavedShuffleMode reads it back with
                // valueOf, so renaming a constant makes an older saved value fail to parse.
                String ordinal = setting.name();
                editor.putString(PLAYLIST_MODE_KEY, ordinal);
                // commit writes synchronously, so a read straight after sees the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and ONE_TRACK pick their drawables with the inactive and active tints; ALL_TRACKS uses
     * the plain repeat drawable with the active tint set last; any other mode is drawn as off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode setting) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
            return;

        int tint;
        switch (setting) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                tint = activeTint;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the repeat mode to the service and the local list, redraws the icon, persists the
     * constant's name under REPEAT_MODE_KEY and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode setting, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(setting);

        if (playlist != null)
            playlist.repeatMode = setting;

        updateRepeatIcon(setting);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String ordinal = setting.name();
                editor.putString(REPEAT_MODE_KEY, ordinal);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();

        dialog.show();
    }

    /**
     * Exactly one of Play and Pause is visible. The running flag counts only when this list is the
     * service's: passing true while the service plays another list still shows Play.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean playing = (running && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or when no cache service is bound; otherwise checks the path
     * the cache service builds for the name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the URI recorded in lastBad7Html, true for any other.
     */
    private boolean isDifferentFromLastBad(String trackUri) {
        boolean result = true;

        if (trackUri == null || trackUri.equals(lastBad7Html))
            result = false;

        return result;
    }

    /**
     * Records the pending request, then needs WRITE_EXTERNAL_STORAGE. When it is missing, a
     * rationale dialog may come first, and the request code is the type, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart and reuse the
     * recorded row. When it is granted the sound is set at once and the pending pair cleared.
     */
    private void setAudioWithPermission(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingPermissionItem = itemPosition;

        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType still equals the type passed in at this
                                // point, so the request code is the same as in the direct request
                                // below.
                                ActivityCompat.requestPermissions(Audio73632.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request, so a later permission
                                // result has no row to act on.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio73632.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Only the three REQUEST_ types set a sound; any other type does nothing, but the
            // pending pair is still cleared.
            switch (type) {
                case REQUEST_SET_AS_RINGTONE:
                    setAudioAsType(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setAudioAsType(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_AS_ALARM_SOUND:
                    setAudioAsType(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Records the pending request and, after the user confirms, opens the system screen for
     * changing system settings for this package. The answer comes back in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingPermissionItem = itemPosition;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Looks the view up once and caches it; no view means the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * A color of -1 asks for the toolbar theme's primary text color; when that theme attribute is
     * absent, activeTint keeps its current value. The inactive tint is the theme's secondary text
     * color derived from the active one, or equals the active tint without a toolbar theme.
     * Buttons and texts take the active tint, the shuffle and repeat icons the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeTint = color;
            }
        } else
            activeTint = color;

        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeTint);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    @Override
    protected final void applyThemeColor(int color, int themeColor) {
        // -1 means no accent color, and the controls' background is then left as it is.
        if (color != -1) {
            accentColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(accentColor);
        }

        applyThemeColors(themeColor);
    }

    /**
     * Each entry's group names the action and its item id is the row position, which
     * onContextItemSelected reads back; an invalid position or a missing playlist adds nothing.
     * Track info appears only for rows with an item, the ringtone entry only on devices with phone
     * service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at the position, not a live
     * stream, and phone service when the type is a ringtone; each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAudioAsType(int itemPosition, int audioType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeLabel(audioType)),
                Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemPosition))
                audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(audioType)),
                        Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (!hasTelephony()) {
                    if (audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", audioType);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Negative positions are ignored; any other position is passed to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public final void onTrackClicked(int itemPosition) {
        if (itemPosition < 0)
            return;

        playTrack(itemPosition);

        String gaEventName = getEventName();
        String activityTitle = getString(R.string.Audio73632_activity_title);

        // Log the analytics event.
        String gaCategory = "Audio";
        String gaAction = "Play";
        String gaLabel = "Audio73632";
        Analytics.logEvent(gaCategory, gaAction, gaLabel);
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
        return getString(R.string.Audio73632_activity_title);
    }

    /**
     * Ads are shown exactly when the shared policy allows them for the "none" argument.
     */
    @Override
    protected final boolean isAdAllowed() {
        boolean showAds = true;
        if (activityHelper.isAllowed(this, "none"))
            showAds = true;
        else
            showAds = false;
        return showAds;
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: with permission granted and a request still
        // pending, continues to the storage permission step; otherwise drops the request.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            boolean canSet = canWriteSettings();
            if (canSet) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    setAudioWithPermission(pendingPermissionType, pendingPermissionItem);
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The transport and mode buttons wired in onCreate all land here and are told apart by view
     * id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 with no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startTrack = 0;
                if (playlist != null)
                    startTrack = playlist.getCurrentIndex();
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log the analytics event.
                String gaEventName = getEventName();
                String activityTitle = getString(R.string.Audio73632_activity_title);

                String gaCategory = "Audio";
                String gaAction = "Play";
                String gaLabel = "Audio73632";
                Analytics.logEvent(gaCategory, gaAction, gaLabel);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local index moves and the rows are redrawn, and nothing starts playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the effective one.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (getEffectiveRepeatMode()) {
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

    /**
     * Maps the three RingtoneManager types to their label strings; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch(type) {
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

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when no title view exists, so comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The local index is set first, even if the item lookup below fails. The item comes from the
     * adapter, and a missing adapter or item stops here. With a service, this list is handed over
     * and a play intent sent with the index. When not bound, the same intent is used to bind, and
     * the connection callback then refreshes the UI.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(itemPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(itemPosition);
        if (audioItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send the selected track number to the Audio Service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemPosition);
            startService(intent);

            // Clear the old field.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group picks the
     * action; id -1 and unknown groups go to the superclass. Every known group returns true, even
     * when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1)
            return super.onContextItemSelected(item);

        int itemPosition = menuItemId;
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // The pending item is what onPrepareDialog reads to start the info fetch
                        // for the loading dialog.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO_ID);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // On versions that need it, permission to change system settings is obtained
                    // first, then the storage permission; both steps carry the row position along.
                    boolean canSet = canWriteSettings();
                    if (canSet)
                        setAudioWithPermission(REQUEST_SET_AS_RINGTONE, itemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE,
                                itemPosition);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet)
                        setAudioWithPermission(REQUEST_SET_AS_NOTIFICATION_SOUND,
                                itemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND,
                                itemPosition);
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet)
                        setAudioWithPermission(REQUEST_SET_AS_ALARM_SOUND,
                                itemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND,
                                itemPosition);
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            // When no text can be built from the item, the share falls back to a
                            // title from ResourceHelper for lastTrackIndex.
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, lastTrackIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_GROUP_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep each PendingIntent distinct: with flags 0, a
                        // matching PendingIntent that already exists is reused with its old
                        // extras, so a repeated code could carry another track's index.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String playTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73632_PlaylistManager.prefsName());
                        if (playTitle != null && !playTitle.isEmpty())
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", playTitle);
                        Intent loadIntent = Audio73632_PlaylistManager.buildLoadIntent(this,
                                "Audio73632_playlist.json");

                        // The play intent carries a nested PendingIntent that starts the playlist
                        // manager's load of the same playlist file.
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carrying the same autoplay intent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                final Intent requestIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                requestIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);
                                requestIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                requestIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(requestIntent);
                            }

                            // Log the analytics event.
                            String gaEventName = getEventName();
                            String activityTitle = getString(R.string.Audio73632_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73632");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    // Caching applies only to remote items that are not live streams; others are
                    // silently ignored.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri, false);
                        else {
                            final Intent requestIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            requestIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                    audioItem.uri);
                            requestIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(requestIntent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_GROUP_RESUME:
            case CONTEXT_GROUP_PLAY: {
                playTrack(itemPosition);

                // Log the analytics event.
                String gaEventName = getEventName();
                String activityTitle = getString(R.string.Audio73632_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73632");
                break;
            }
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; any other row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // Resetting the playing row also seeks the player to 0; for any other row only
                    // the cache service's saved progress is zeroed, and only when it is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);

                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        // Refresh the list rows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        Intent requestIntent = null;
                        // Delete goes to the bound cache service when there is one, or is sent as
                        // a DELETE intent that starts it.
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(audioItem.uri);
                        else {
                            requestIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            requestIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                    audioItem.uri);
                            startService(requestIntent);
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
     * Inflates the controls, wires the buttons and list, restores saved state, then obtains the
     * playlist one of three ways: a load request when the manager is idle and the list is
     * expandable, a synchronous build from resources when it is not expandable, or waiting for the
     * manager's broadcast when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title.
        setActivityTitle(R.string.Audio73632_activity_title);

        // Add the Play-Pause button widget.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Setup the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the view is dereferenced without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stateListQueried = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(SAVE_STATE_LAST_BAD_7);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_STATE_GETTING_TRACK_INFO);
            // A fetch that was in progress before recreation counts as a queried state, which
            // turns off the quick restore below.
            stateListQueried = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(SAVE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so recreating the activity does not replay an
        // autoplay request.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // A fresh instance never inherits a pending first-track start.
        startPlaybackPending = false;

        if (!Audio73632_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73632_track_types,
                    R.array.Audio73632_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a normal start passes CACHE_MAX_AGE_MILLISECONDS, while recreation with
                // the info dialog open or a fetch pending passes 0.
                boolean doQuickRestore = (!showingTrackInfo && !stateListQueried);
                long maxAge = 0;
                if (doQuickRestore)
                    maxAge = CACHE_MAX_AGE_MILLISECONDS;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio73632/playlist_69";
                playlistExpander = playlistExpander.withResources(this,
                                R.array.Audio73632_track_files,
                                R.array.Audio73632_track_titles,
                                R.array.Audio73632_track_descriptions,
                                R.array.Audio73632_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getEffectiveShuffleMode();
                playlistExpander.repeatMode = getEffectiveRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                // Built synchronously from the resource arrays with the effective modes;
                // refreshList then shows it right away.
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Provide access until the playlist can be downloaded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73632_track_types,
                        R.array.Audio73632_track_files);
                // Keeps the refresh action available while the manager is still working.
                needRefreshAction = playlistExpandable;
            }
            if (Audio73632_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; the loading dialog is removed after each fetch, so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both closing paths clear the flag, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();
                break;
            }
            case DIALOG_GETTING_INFO_ID: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the loading dialog ends the fetch and removes the dialog;
                        // with no fetch running, cancelling only dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_INFO_ID);
                        }
                    }
                });
                result = loadingDialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share is removed unless shareOptionEnabled; the refresh item is kept only when
     * needRefreshAction, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean shouldShowShareOption = shareOptionEnabled;
        if (shouldShowShareOption) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // A running info fetch is cancelled so its callback does not post dialog work for this
        // instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // Dropped here, not in onStop, so callbacks that run after the service disconnects still
        // see the last reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The three repeat items need a playlist to count as handled; the shuffle items leave handled
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is stored first, since refreshList restores it once the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                // Log the analytics events.
                String gaEventName = getEventName();
                String activityTitle = getString(R.string.Audio73632_activity_title);

                String gaCategory = "Audio";
                String gaAction = "Refresh";
                String gaLabel = "Audio73632";
                Analytics.logEvent(gaCategory, gaAction, gaLabel);

                String gaName = "Refresh";
                String data = null;
                Analytics.logEvent("Audio", gaName, data);

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share: {
                String listeningText = "";
                // When the service has a track, its now-playing text is shared, even if it belongs
                // to another playlist; the URL is appended for items that show it. Otherwise the
                // local current item's text is built.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, trackText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += (audioItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningText = buildListeningText(playlist.getCurrentItem());

                // Same fallback as for the context menu share: a title from ResourceHelper for
                // lastTrackIndex.
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, lastTrackIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on each pause, so restoreListPosition can return to it after a
     * reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * For the loading dialog, starts the fetch that suits the pending item; for the info dialog,
     * fills the view from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_INFO_ID: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams read their metadata with HtmlFetchTask, unless this URI failed
                    // last time, in which case empty metadata is shown without a fetch.
                    if (audioItem.type.isLiveStream()) {
                        if (!isDifferentFromLastBad(audioItem.uri)) {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                            break;
                        }

                        pendingTrackItem = audioItem;

                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                if (metadata == null) {
                                    // Remember the stream whose 7.html could not be read.
                                    lastBad7Html = audioItem.uri;
                                    metadata = TrackMetadata2.empty();
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        break;
                    }

                    // Files and remote items share one listener; the asset and remote tasks differ
                    // only in what they are given to read.
                    pendingTrackItem = audioItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO_ID);

                                        // Any one non-null field counts as found and all four come
                                        // from the task; with all four null the item's own
                                        // metadata is shown.
                                        boolean found = title != null || album != null || artist != null || year != null;
                                        trackInfoTitle = found ? title : audioItem.title;
                                        trackInfoAlbum = found ? album : audioItem.album;
                                        trackInfoArtist = found ? artist : audioItem.artist;
                                        trackInfoYear = found ? year : audioItem.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist folder. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetName = audioItem.uri;
                            String mediaFolder = playlist != null ? playlist.folder : null;
                            String assetPath = mediaFolder != null && !"".equals(mediaFolder)
                                    ? mediaFolder + "/" + assetName : assetName;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO_ID);

                                        Toast.makeText(Audio73632.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                } else {
                    // No pending item means there is nothing to fetch, so the loading dialog is
                    // removed again and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO_ID);
                            }
                        });
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty; the title falls back to the "no title" string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String emptyTitleText = getString(R.string.track_has_no_title);

                            String titleText = emptyTitleText;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                titleText = trackInfoTitle;

                            titleTextView.setText(titleText);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (infoTextView != null) {
                                infoTextView.setText(trackInfoAlbum);
                                infoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (infoTextView != null)
                                infoTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (infoTextView != null) {
                                infoTextView.setText(trackInfoYear);
                                infoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (infoTextView != null)
                                infoTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position of the dialog.
                                ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView finalScrollView = scrollView;
                                    // The scroll is posted so it runs after the description is
                                    // laid out; scrolling earlier would be limited by the old
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            finalScrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes each time the
     * menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = subMenu.findItem(shuffleModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the REQUEST_ types, and the row comes from pendingPermissionItem. A grant
     * sets the matching sound type; a denial does nothing. The pending pair is cleared after every
     * result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable list is refreshed from the manager's last status: EXPANDED
        // expands again and SAVED reloads with the one-day max age; any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save UI state so it can be restored in onCreate.
        if (pendingTrackItem != null)
            savedState.putParcelable(SAVE_STATE_GETTING_TRACK_INFO, pendingTrackItem);

        savedState.putString(SAVE_STATE_LAST_BAD_7, lastBad7Html);
        savedState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is up;
        // otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(SAVE_STATE_START_PROGRESS_WHEN_ACTION_READY,
                progressWhenReady);
        savedState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedState.putString(SAVE_STATE_STATUS_TEXT, statusText);
     }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed default play mode applies the next time the activity is
        // shown.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Skips binding while already bound or while a bind is still pending.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registrations do not pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date with whatever the service was doing while the activity
        // was stopped.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable lists, and not while the manager is itself saving or expanding.
        if (playlistExpandable && !Audio73632_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a pending bind as well as a completed one, since unbindService is tied to the
        // connection object.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Views are dropped so the next refresh looks them up in the current layout.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Matches the track being played by the service with the loaded playlist.
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a list. Callers assign the field before calling, so the
        // comparison with this.playlist below is a comparison with the new list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // The cache is cleared before the comparisons below are made.
            Playlist.clearCache();
            // When the service's list equals the new one, the index is left alone; when the
            // service plays a different playlist, the method returns without handing the new list
            // over.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's index is kept when the new list's item at it is the playing one.
                // Otherwise the item is matched, then its uri. If no match is found, the new list's
                // index is left unchanged.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 ||
                        !AudioItem.isSameTrack(newPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                    // Example: the service is at index 3, the new list's item 3 is another track,
                    // and the playing item sits at 5, so the index becomes 5; without an item
                    // match the URI is tried next.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOf(currentItem.uri);
                    } else
                        currentTrack = -1;
                }

                // Set the track number in the active playlist.
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }

            // The new list takes the service's playback state, so rows show the right play or
            // pause marks.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The list goes to the service even when the service had no playlist before.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Sends an EXPAND request with the track resource ids, asking the manager to save the result,
     * and starts the refresh animation. The list placed in the manager's static slot is built
     * without the resource arrays; those arrays go to the manager in the intent instead.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73632_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio73632/playlist_69";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio73632_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73632_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73632_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73632_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73632_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73632_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * scrolls to the saved position. With both a list and a service, a pending autoplay track or
     * first-track start is carried out when the service is stopped, or paused on another list, and
     * is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the RecyclerView, and
            // give it the data to display.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio73632));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    // Play the first item.
                    playTrack(0);
            } else
                return;

            startPlaybackPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes, separately from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist, then the service, then OFF. getSavedRepeatMode
     * returns null only when there are no preferences, so with preferences the saved value wins
     * and defaults to OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as the repeat mode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString(REPEAT_MODE_KEY, defaultMode);
            // valueOf throws when the stored string names no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        } else
            repeatMode = null;

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = prefs.getString(PLAYLIST_MODE_KEY, defaultMode);
            // valueOf throws when the stored string names no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        } else
            shuffleMode = null;

        return shuffleMode;
    }

    /**
     * Scrolls to the stored first row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playback state and current
            // index are stored only when there is a playlist.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1)
                itemIndex = 0;

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        String enumValue = playlist.playbackState.name();
                        editor.putString("playerState", enumValue);

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate for the player UI: the service must be bound and hold the same playlist as
     * this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);

        return granted;
    }

    /**
     * Assumes phone service when no TelephonyManager is available; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        String serviceName = Context.TELEPHONY_SERVICE;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(serviceName);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Empty messages are ignored; the shared toast is created once and then only gets new text.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_STATE_LAST_BAD_7 = "LastBad7Html";
    private static final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_INFO_ID = 3;
    private static final String SAVE_STATE_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Preference keys in getPrefs for the shuffle and repeat mode names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Group ids of the row context menu; the item id within each group is the row position.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_START_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_RESUME = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Used as permission request codes and as pendingPermissionType values; they share the numbers
     * 1 to 3 with the context groups but are never compared with them.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Intent extra with the track index to start on a fresh launch.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the max age sent with load requests that are
     * not forced fresh.
     */
    private static final long CACHE_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;  // Once per day.
}
