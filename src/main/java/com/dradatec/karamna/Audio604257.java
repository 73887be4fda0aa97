/*
 * Runs the playlist screen of the audio player: it builds or loads a playlist, shows it in a
 * RecyclerView and drives a bound AudioService by sending it play, pause, stop, previous and next
 * intents. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers for playback, playlist-manager and ringtone events, and onStop saves an expandable
 * playlist, cancels the cache sync and undoes the bindings and registrations. The playlist field
 * is shared by the activity, its receivers and the service; when a loaded or expanded list
 * arrives, syncServicePlaylist hands it to the service and keeps the playing track selected.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * and the service's playlists. The context and options menus lead to the track-info dialogs, the
 * ringtone, notification and alarm setters, sharing and cache downloads.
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
 * Audio player activity that shows a playlist with playback controls.
 */
public class Audio604257 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextMenuListener,
                   ActivityCallbacks.ColorListener,
                   ActivityCallbacks.PlaybackErrorListener {

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist, services and list this task reads and updates.
         * doInBackground dereferences it with no null check, so it must be assigned before execute
         * is called.
         */
        Audio604257 activity;

        /**
         * Returns a Boolean that is true when at least one cache entry's state was rewritten, so
         * onPostExecute refreshes the list only when needed. With no playlist or no bound cache
         * service it returns false and touches nothing. With a bound audio service it also copies
         * the live playback state onto the current row; without one it only checks the cached
         * files against the disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made while the task runs
                // takes effect on the next run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueCaching = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing a different list, currentItem is
                    // AudioItem.empty(), and the block at the end of the loop also requires
                    // samePlaylist, so no row on this list is given a playing or paused state.
                    boolean samePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancelling the task from onStop
                    // ends the loop early and returns whatever was found so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A pinned entry keeps its place only while caching is on and its
                                // file exists on disk; otherwise it is marked as not downloaded. A
                                // pinned entry whose file is present changes nothing and does not
                                // set stateChanged.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is re-marked as downloaded if
                                    // its file exists, or dropped back to NONE if caching is off
                                    // or the file is gone. Either way stateChanged is set, so the
                                    // list is refreshed.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts its download here,
                                // but only for remote tracks that are not live streams, since a
                                // live stream has no finite file to store.
                                if (queueCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is set to STOPPED, for
                                    // example after playback moved on to another track or another
                                    // playlist.
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current track's row takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other service
                            // state, such as stopped or preparing, the row is left as it was.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(path, newState);
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service no playback state is known, so this pass only
                    // reconciles pinned and downloaded entries with the files on disk and leaves
                    // PLAYING or QUEUED entries untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Pinned and present means nothing to fix, so the loop
                                        // moves on without setting stateChanged.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED unpinned entries need checking here;
                                        // every other state is skipped without marking a change.
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast cannot fail.
            Boolean dataChanged = (Boolean) result;
            // Skips the refresh when the task was cancelled or nothing changed; recyclerView can
            // be null if the activity view is not set up.
            if (!isCancelled() && dataChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the local broadcasts the audio service sends about state, position, now-playing text
     * and errors, and updates the seek bar, time labels, buttons and title to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so a
            // track from another list does not show on this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a new track resets the position to zero and shows the pause button
                    // at once, before playback has actually started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks the title unless it already shows the no-track text, so that
                    // text survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    // While paused, the current time label blinks; the Playing and Preparing
                    // branches stop the blink through showCurrentTimeLabel.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after any state
                // change; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration, so progress and the time label stay
                    // in step.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text is replaced
                // by an empty title when the service is stopped and the screen already shows
                // something other than no-track, so a stopped player does not keep announcing a
                // track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the screen's
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // assignToService is true when a service exists and either holds no playlist or
                // already holds the same list. For example, with the service playing another list
                // it is false, so the newly loaded list does not take over that playback.
                boolean assignToService = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the playlist is replaced, so the loaded list takes the
                // user's current shuffle and repeat settings instead of whatever was stored with
                // it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist lastLoadedPlaylist = Audio604257_PlaylistManager.getLastPlaylist();
                if (lastLoadedPlaylist != null) {
                    playlist = lastLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's playing track selected in the new
                    // list before it is drawn. refreshPlaylistView then draws it, and savePlaylist
                    // writes it back to the JSON file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the pause blink, because updatePlaybackUi does not start it for a
                    // paused service.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays; the manager reports that result as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same replacement as for a loaded list, but without savePlaylist, because
            // expandPlaylist already asks the manager to save after expanding. stopProgress then
            // collapses the refresh spinner, even when no list came back.
            if ("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist lastPlaylist = Audio604257_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
                return;
            }
            if (!"com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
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

    /**
     * Shows the error text sent by the ringtone service as a long toast; a successful RINGTONE_SET
     * needs no feedback here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio604257.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static boolean sActive = true;
    /**
     * Static, so every instance shares one ad policy; isAdAllowed asks it with the "none" key.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Last background colour applied by applyThemeColor; -1 from the caller leaves it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several checks compare it with the no-track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a bindService call that returned true and an unbind or disconnect; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance and restored once the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and showLoadedTrackInfo and read by
     * onPrepareDialog for dialog 2; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching. Non-null means a fetch is in flight; it is
     * saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNewBadInfoUrl uses it
     * to skip fetching that stream again. It is volatile because the fetch listener writes it and
     * it is also read and saved on the activity's side.
     */
    volatile String lastBadInfoUrl;
    /**
     * True when the playlist is built through the playlist manager, which loads, expands and saves
     * it, instead of directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once the service and playlist are both ready; cleared by whichever
     * of onServiceConnected or refreshPlaylistView acts on it.
     */
    private boolean pendingAutoplay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress ran before the refresh menu item existed, so onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog 2 is open; it decides whether the scroll offset is saved
     * and whether onCreate asks for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Title resource id passed to ResourceHelper.getTitle when sharing has no track text; -1 as
     * set here.
     */
    int fallbackTitleId = -1;
    /**
     * The request code names the target kind (1 ringtone, 2 notification sound, 3 alarm sound) and
     * the request type holds the track index. Both are -1 when no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyColorTheme, which onCreate calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so a second bind is not issued before the first connects. onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on its thread; used to post dialog changes from task callbacks so
     * they run after the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once the service
     * connects or the playlist is drawn; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect they adopt or hand over the playlist, apply
     * any pending autoplay and refresh the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // AutoPlayTrack plays only on a stopped service or one paused on another list.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // If the service already holds a non-empty list that is this playlist, the
                // activity adopts the service's object so both share one index and order. If the
                // service holds another list, nothing is handed over. If it holds none or an empty
                // one, it is given this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending AutoPlayTrack is consumed whether or not it was allowed to play, so it
                // never fires on a later reconnection.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoplay = false;
                } else if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On connect the service is pointed at the shared
     * cache file, then the older per-screen cache file is merged into it; that order is kept.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio604257_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any pending cache request is dropped because the service that would answer it is
            // gone.
            pendingRequest = null;
        }
    };
    // Toggles the current time label on each tick so it blinks while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the label's space,
                // so the controls do not shift while it blinks.
                currentTimeView.setVisibility(titleBlinkVisible ? 0 : 4);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service position, then reschedules itself one
     * second later while the service is still playing; once playback stops it ends. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final void applyThemeColor(int backgroundColor, int accentColor) {
        // A background colour of -1 leaves the controls background as it is; the accent colour is
        // always applied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * Builds the per-track context menu. The group id names the action and the item id is the
     * track position, which onContextItemSelected reads back. The info entry appears only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored so no play request is sent for a row that has no index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio604257_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604257");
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
        return getString(R.string.Audio604257_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAndSet. If
     * the permission is now granted, the stored request moves on to the storage check; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop need a bound service; previous
     * and next go to the service when it holds this list and otherwise only move the selection in
     * the local list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing it takes
                    // over playback from any other list, starting at the list's current index or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getString(R.string.Audio604257_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604257");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays another list, or none, previous only moves this list's
                // selection and redraws it, so the next play starts from that track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu and the group id selects the
     * action; -1 means the item carries no track index and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Setting a ringtone, notification or alarm sound needs the system write-settings
            // permission first, then storage access; requestStorageAndSet finishes the job.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                return true;
            case 4:
                // The share text comes from showTrackText; when the item yields nothing, the
                // fallback title is wrapped in the listening-to string.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = showTrackText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, fallbackTitleId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                // Opens the progress dialog 3, whose onPrepareDialog starts the metadata fetch for
                // pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Downloads a remote, non-live track and plays it when done. The play intent is
                // wrapped in a PendingIntent, together with a second PendingIntent that reloads
                // the playlist file, so the service can start playback after the download even if
                // this screen is gone.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play and load
                        // PendingIntents distinct, so one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604257_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604257_PlaylistManager.createLoadIntent(this,
                                "Audio604257_playlist.json");
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                download.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                download.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            eventName();
                            getString(R.string.Audio604257_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604257");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 12:
                // Download without playing, only for remote non-live tracks; the cache service is
                // called directly when bound, otherwise started by intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false);
                            return true;
                        }
                        intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; with none, the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                eventName();
                getString(R.string.Audio604257_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604257");
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing; otherwise the selection is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Resets the stored position of the chosen track to 0. For the service's current
                // track it also seeks to 0; for any other row only the cache progress is cleared,
                // which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // the service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604257_activity_title);
        // The controls layout is inflated from its stub before the buttons are looked up;
        // setInflatedId with NO_ID keeps the ids from the inflated layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // The layout must contain the recycler; the view is not null-checked here and is used
        // without checks in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // On recreation the saved state is restored. gettingTrackInfo becomes true when a dialog
        // was open or a fetch was in flight, which later changes the playlist load request.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadInfoUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on first creation, so a rotation does not play the track
        // again.
        if (bundle == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoplay = false;
        // While the manager is still loading or expanding, no new request is sent: a fresh start
        // only records whether the list is expandable, and an expansion in progress shows the
        // spinner.
        if (Audio604257_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604257_track_types,
                        R.array.Audio604257_track_files);
            }
            if (Audio604257_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604257_track_types,
                    R.array.Audio604257_track_files);
            // A list that cannot be expanded is built straight from the resource arrays, with the
            // saved shuffle and repeat modes, and drawn at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio604257/playlist_47";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio604257_track_files,
                        R.array.Audio604257_track_titles,
                        R.array.Audio604257_track_descriptions,
                        R.array.Audio604257_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // An expandable list is loaded from the saved JSON with a max age of 86400000 ms,
                // which is one day; when a track-info dialog is open or being fetched, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the current rotation is recorded once here.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take the active colour from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        // Dialog 2 shows the track details; dialog 3 is the indeterminate progress shown while
        // they are fetched. Both dismiss paths of dialog 2 clear showingTrackInfo so the dialog is
        // not saved as open.
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch and removes dialog 3, so its
                        // next showDialog builds a fresh instance and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action button when enabled, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed and remembered so startProgress and
        // stopProgress can expand and collapse it; a spinner requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Share text prefers the service's now-playing text plus the track's uri when it is
        // visible; with no track in the service it uses the local current item, and if that is
        // empty the fallback title.
        String shareText;
        Intent intent;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the list from the resource
                // arrays through the manager.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio604257_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604257");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries are consumed only when a playlist exists; otherwise the base
                // class gets the item.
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
            case R.id.share:
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = showTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, fallbackTitleId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode but report not handled, so the base class
                // also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored on every pause, so they survive the
        // process being killed.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // For dialog 2, each text view is filled from the trackInfo fields; a missing title shows
        // a placeholder.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text when its
                // value is empty, so the dialog shows no blank headings.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // With no description nothing remains to scroll, so the method returns before
                    // the scroll restore.
                    return;
                }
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
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to zero.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            // For dialog 3, the metadata fetch for the pending item starts here; each path ends in
            // showTrackInfo, showLoadedTrackInfo or the removal of the dialog.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream's status page is fetched unless the same URI failed last time,
                    // in which case the dialog opens with empty metadata. A null or empty result
                    // records the URI as bad.
                    if (isNewBadInfoUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadInfoUrl = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoTask.Listener postMetadataUpdate = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        showLoadedTrackInfo(audioItem, title, album, artist, year);
                    }
                };
                // Assets are opened from the playlist folder: folder "music" and uri "a.mp3" give
                // "music/a.mp3", and with a null or empty folder the uri is used as is.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(postMetadataUpdate);
                    trackInfoTask = assetInfoTask;
                    try {
                        String audioFile = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioFile
                                : audioFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // If the asset cannot be opened, the progress dialog is removed through a
                        // posted runnable, so the removal runs after onPrepareDialog has returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is fetched from its uri by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(postMetadataUpdate);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // and the failure is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int descriptionId = 0;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode.
                MenuItem findItem2 = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    descriptionId = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    descriptionId = R.id.repeat_mode_all;
                }
                // descriptionId stays 0 for OFF, which selects the repeat-off entry.
                MenuItem findItem3 = subMenu2.findItem(descriptionId != 0
                        ? descriptionId
                        : R.id.repeat_mode_off);
                if (findItem3 != null) {
                    findItem3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request code is the target kind from the context menu and is mapped to
        // the type passed to setAsRingtoneType: 1 to 1, 2 to 2, 3 to 4. pendingRequestType holds
        // the track index. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list is brought up to date: an expansion that
        // finished while away is applied again, and a saved list is reloaded with the one-day max
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604257_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // known value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View findViewById = trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding with the START action; bindRequested is set first so a repeated onStart before
        // the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradatec.karamna.Audio604257.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date for any playback that changed while the activity was
        // stopped.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved only when the manager is not already saving or expanding, so
        // an expansion result is not overwritten.
        if (playlistExpandable && !Audio604257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds if a bind was requested even before it connected, and resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // savedShuffleMode returns null only when getPrefs returns null; an unset key yields
        // SEQUENTIAL, so the playlist and service fallbacks apply only in that case.
        Playlist.ShuffleMode savedShuffleMode = savedShuffleMode();
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string names no mode, so only names written by
        // setShuffleMode must be stored under this key.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // Same order as for shuffle: preferences, then the playlist, then the service, then OFF.
        Playlist.RepeatMode savedRepeatMode = savedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds both modes, which setShuffleMode and setRepeatMode
        // write and the getters read.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to read the JSON file; maxAgeMillis is passed as the maximum age,
     * and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio604257.PlaylistManager.action.LOAD", null,
                this, Audio604257_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio604257_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio604257.PlaylistManager.action.SAVE", null, this,
                Audio604257_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio604257_playlist.json");
        // The manager's static slot is set before the SAVE intent starts, because the intent
        // carries only the file name.
        Audio604257_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsAndSet(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Positive
                // opens the system write-settings screen for this package with request code 50,
                // which onActivityResult checks; any other answer drops the pending request.
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        };
        showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when ringtoneType is 1. Each failure shows its own toast; only a track that passes
     * all of them is sent to SetRingtoneService.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        if (isSdCardMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void requestStorageAndSet(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Without storage permission the request waits: the rationale dialog or the system prompt
        // leads to onRequestPermissionsResult, which finishes the job. The pending code and type
        // stay set until then.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            case -1:
                                // pendingRequestCode is used as the permission request code, so
                                // onRequestPermissionsResult can map it back to the target kind.
                                ActivityCompat.requestPermissions(Audio604257.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // With permission already held, the target kind is mapped to the type passed to
        // setAsRingtoneType (3 becomes 4) and the pending request is cleared.
        switch (requestCode) {
            case 1:
                setAsRingtoneType(requestType, 1);
                break;
            case 2:
                setAsRingtoneType(requestType, 2);
                break;
            case 3:
                setAsRingtoneType(requestType, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private static boolean isSdCardMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as having
        // telephony, so only a device that reports no phone radio is treated as having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private String ringtoneTypeName(int ringtoneType) {
        int descriptionId;
        // Only the types 1, 2 and 4 produced by the mappings above are valid; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                descriptionId = R.string.ringtone;
                break;
            case 2:
                descriptionId = R.string.notification_sound;
                break;
            case 4:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(descriptionId);
    }

    private static String eventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons, so the callers tell them apart by the which
        // value; a cancel through back or an outside tap goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                android.R.string.ok, onClickListener).setNegativeButton(
                        android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String message) {
        // One Toast is reused, so quick mode changes replace the shown text instead of queueing
        // more toasts; null or empty messages show nothing.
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

    private void startProgress() {
        // If the refresh item exists, its action view is expanded now; otherwise progressWhenReady
        // makes onCreateOptionsMenu do it once the menu is built.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        progressWhenReady = startLater;
    }

    private void stopProgress() {
        // Also clears progressWhenReady, so a spinner that was waiting for the menu does not start
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void expandPlaylist() {
        // The manager's slot is seeded with a list built from id, source and modes only. The
        // resource array ids and the file name travel in the intent, and the manager saves after
        // expanding and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dradatec.karamna.Audio604257.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604257_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio604257/playlist_47";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio604257_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604257_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604257_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604257_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604257_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio604257_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        // The mode is copied to the service, the playlist, the indicator and the preferences;
        // commit writes synchronously. A null message, as from the menu, skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK gets its own icon, while OFF and ALL_TRACKS share the plain repeat icon and
        // are told apart by the tint: inactive for OFF, active for the repeating modes.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
        // The activity's list is reshuffled each time SHUFFLE is chosen; switching to SEQUENTIAL
        // only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's own copy only needs shuffling when it is not the activity's playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL resets the
        // icon and takes the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the modes as currentShuffleMode and currentRepeatMode
        // resolve them.
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's private file, holding the row saved by
        // saveListPosition; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so the first row is
            // saved instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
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
     * Shows the playlist in the list, restores the saved list position and starts any pending auto-play track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call with this activity as its click and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604257));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is preparing, stopped, or paused on another
                // playlist. In any other state the pending track is dropped without playing, so a
                // running playback is not interrupted.
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an AutoPlayTrack, a pending autoplay plays track 0, but only while the
                // service is preparing or paused on another list; the flag is cleared either way.
                if (!pendingAutoplay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingAutoplay = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist cache is cleared before the lists are compared.
                Playlist.clearCache();
                // When the service already holds a list equal to the screen's, its index is kept
                // as is. When it holds a different list with another identity, the method returns
                // without handing over the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the new list's item there is the
                    // track actually playing. If not, the playing track is looked up in the new playlist, first
                    // as an item and then by URL; -1 means it could not be found.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service was on index 3, but the new list holds another track
                    // there; the playing track is found at 5, so the new list's index becomes 5.
                    // If it is not found, the list keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the activity's list first, because the same object is then
            // handed to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the title view makes updatePlaybackUi look it up again and take the new
            // track's title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the play intent and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this playlist; otherwise
            // everything is reset to 0:00 and the no-track title.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar maximum equals the duration, so progress values are positions
                    // in the same unit as the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, no status is set,
                    // or the status is the no-track text, so an error or blank title already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int posn = audioService.getCurrentPosition();
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        setCurrentTimeText(TimeFormatter.format(posn));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress updater is started only while playing; it stops by itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so programmatic setProgress calls from the updater
                        // and receivers do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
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
            showCurrentTimeLabel();
            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this list; in every other
        // case the play button shows, so exactly one of them is visible when both exist.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (isPlayingPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String path) {
        // The cache file name is resolved to a path by the cache service; false when the service
        // is not bound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setTrackTitle(String msg) {
        // statusText is stored before the view lookup, so it is saved across recreation even if
        // the view is missing.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void showCurrentTimeLabel() {
        // Stops the blink and makes the label visible again, so a blink stopped mid-cycle never
        // leaves the time hidden; it acts only once the label has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean isNewBadInfoUrl(String audioUrl) {
        // A null URI is never treated as new, so no fetch is started for it.
        return audioUrl != null && !audioUrl.equals(lastBadInfoUrl);
    }

    /**
     * Builds e.g. "Song (Artist, Album, 2001)", "Song (Album, 2001)" or "Song (2001)" from the
     * fields that are present, then appends the URL when the item shows it. Without a title the
     * URL is used. A non-empty result is wrapped in the "listening to" text, otherwise "" is returned.
     */
    private String showTrackText(AudioItem item) {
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
                // Without artist, album or year the title stays bare; the parentheses appear only
                // when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item's URL is visible, a space and the uri follow the title.
                text = item.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void applyColorTheme(int accentColor) {
        // -1 takes the active colour from the primary text colour of the toolbar theme; any other
        // value is used as is. The inactive colour is then the theme's secondary text colour
        // derived from the active one, or equal to it when there is no toolbar theme.
        if (accentColor == -1) {
            int resolveStyleRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (resolveStyleRes != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resolveStyleRes));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int styleRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleRes), activeColor);
        }
        // Transport buttons and time labels get the active colour; the shuffle and repeat
        // indicators start inactive until their update methods tint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    private void fillTrackInfo(AudioItem trackItem, TrackMetadata2 siteMetadata) {
        String shoutcastStatus;
        // With metadata, the song title goes under the item title after a blank line, e.g.
        // "Station" and "Song" give "Station", two line breaks, then "Song". The status block has
        // five lines: online or offline, current and unique listeners, peak, maximum and bitrate;
        // a non-zero online value counts as online.
        if (siteMetadata != null && siteMetadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = siteMetadata.getSongTitle().length() > 0
                    ? trackItem.title + newline + newline + siteMetadata.getSongTitle()
                    : trackItem.title;
            shoutcastStatus = new StringBuilder()
                    .append(getString(siteMetadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(siteMetadata.currentListeners),
                            Integer.valueOf(siteMetadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(siteMetadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(siteMetadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(siteMetadata.bitrate)))
                    .toString();
        } else {
            // Without metadata only the item title is shown and the status section is hidden.
            trackInfoTitle = trackItem.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections unless
        // showLoadedTrackInfo fills them in for a file track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item in both cases.
        trackInfoDescription = trackItem.description;
    }

    private void showLoadedTrackInfo(final AudioItem trackItem, final String title, final String album,
            final String artist, final String year) {
        // The task is finished, so both fields are cleared at once; the dialog swap itself is
        // posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, TrackMetadata2.empty());
                    // Tags read from the file replace the item title only when non-empty, while
                    // album, artist and year always replace the values fillTrackInfo cleared.
                    if (title != null && title.length() > 0) {
                        trackInfoTitle = title;
                    }
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadInfoUrl(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata2 siteMetadata) {
        // Clears the in-flight fetch state at once, then swaps dialog 3 for dialog 2 on the
        // handler with the scroll offset reset to the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, siteMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadInfoUrl(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
}
