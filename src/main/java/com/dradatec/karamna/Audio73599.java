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
 * Handles the control buttons through onClick, row taps and row context menus through the
 * PlaylistAdapter callbacks, and theme colors through applyThemeColor. refreshPlaylistAdapter
 * passes this activity to the adapter as both the click listener and the context-menu listener, so
 * the adapter can only reach these callbacks once that method has run.
 */
public class Audio73599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playback service's local broadcasts; onStart registers it and onStop
     * unregisters it. Every action is dropped while the service holds a different playlist from
     * this screen's, so playback started from another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            // isPlayingPlaylist is false while the service is unbound, so broadcasts that arrive
            // before the connection callback are ignored as well.
            if (!Audio73599.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state extra must spell a PlaybackState constant exactly. Enum.valueOf throws
                // for any other string, and also when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: its now-playing text becomes the title, the pause
                    // button is shown because playback is expected, and the bar and time restart
                    // from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next refresh looks the bar up again rather than skip the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track placeholder, so a placeholder that is already shown stays
                        // visible after a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi reloads duration, position and title from the service and
                    // posts progressUpdater, so the bar starts moving again once playback resumes.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // While paused, blinkTimer toggles the current-time view; each of the other
                    // states calls stopTitleBlink, which makes the view visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state broadcast ends with a full redraw of the list rows, after the
                // controls above have been updated.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                String timeText;
                if (seekBar != null) {
                    // The bar is only moved when it exists; a missing position extra counts as 0
                    // and shows the start of the track.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track placeholder, so the title
                // view is never left empty by this broadcast.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState =
                                audioService.getPlaybackState();
                        // Matches the Stopped branch: while the service is stopped and a real
                        // title is shown, a new text blanks the title instead of replacing it.
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessageText = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title as it is.
                if (errorMessageText != null) {
                    setTrackTitle(errorMessageText);
                }
            }
        }

    }

    /**
     * Listens for the ringtone service's outcome. Only the ERROR action produces a long toast with
     * the service's message; RINGTONE_SET is received but leads to no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73599.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with current playback. It returns true as a Boolean when any record changed, and
     * onPostExecute then redraws the list. The activity field has to be assigned before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio73599 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            // Both the playlist and a bound cache service are needed; without them the task
            // returns false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A record counts as downloaded only while caching is enabled and its file exists;
                // autoDownload decides whether queued items are fetched in this pass.
                boolean autoSave = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // itemPlaying is true when the service holds this same playlist; otherwise an
                    // empty item stands in for the current item, so playback markers of this list
                    // are not kept for any item.
                    boolean itemPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = itemPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancelling in onStop ends the
                    // pass after at most one more item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean itemCurrent = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // Example: a record flagged downloaded whose file was deleted, or
                                // any downloaded record while caching is off, loses its downloaded
                                // flag and counts as a change.
                                if (cacheItem.downloaded) {
                                    if (!(autoSave && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSave && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // never for non-downloadable items or live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!itemPlaying || !itemCurrent)) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing list mirrors the service: STREAMING
                            // while a stream plays, PLAYING while another source plays, PAUSED
                            // while paused. When the service is neither playing nor paused,
                            // continue leaves the record untouched and skips the change flag.
                            if (itemPlaying && itemCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flag and DOWNLOADED
                    // state are reconciled; playing and streaming markers are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // A record whose file is still usable needs no change, so
                                    // continue skips setting the change flag.
                                    if (autoSave && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                } else {
                                    // Records that are neither flagged downloaded nor in the
                                    // DOWNLOADED state are not touched in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoSave && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // changed is autoboxed, so onPostExecute always receives a Boolean; false comes back
            // when either service is missing or nothing was updated.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean)result;
            // The redraw is skipped after a cancel and when no record changed.
            if (!isCancelled() && dataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * Background color for the music-control bar, stored by applyThemeColor whenever the color it
     * receives is not -1.
     */
    private int musicControlsColor;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even while no title view exists;
     * several branches compare it with the no-track placeholder before overwriting the title, and
     * it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set by playerConnection once the service is bound and set back to null in onDestroy; onStop
     * unbinds but keeps this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and cleared on disconnect or in onStop,
     * so it means a bind request is active rather than that the connection has already arrived.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio73599.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio73599.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated when that dialog is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored when the dialog is prepared and saved while
     * the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the dialog's content: showTrackInfo or the TrackInfoTask
     * listener fills them before showing the dialog, and they are saved in and restored from the
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means the progress dialog is waiting for a
     * result. It is cleared when a result arrives or the fetch is cancelled, and saved so onCreate
     * can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty; hasNewHtml returns false
     * for it so the next request for that stream skips the fetch. Volatile so a write made on the
     * fetch listener's thread is seen by later reads.
     */
    volatile String lastInvalidHtml;
    /**
     * True when this playlist goes through the playlist manager (load, expand, save); it decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track as soon as both the playlist and the service exist; onCreate
     * resets it and whichever of refreshPlaylistAdapter or the service connection acts on it
     * clears it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose expanded action view shows progress; null whenever the menu was
     * built without a refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * expands the refresh item when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is kept
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String	TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String	TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String	TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String	TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Unlike the keys above, which name instance-state entries, these two name extras of the
     * launch intent read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";


    private static boolean initialized = true;

    /**
     * Shared preferences file holding the saved repeat and shuffle modes under REPEAT_MODE and
     * PLAYLIST_MODE; the list position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_FILENAME = "com.dradatec.karamna.AudioActivity";
    /**
     * Keys in the activity's getPreferences file written by saveListState; restoreListPosition
     * reads the list index back.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * The list this screen shows. Playlist-manager broadcasts replace it wholesale, and the player
     * connection swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private PlaylistLoader activeDownload;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id handed to ResourceHelper.getTitle when share text has to fall back to a default
     * title.
     */
    int defaultTextId = -1;

    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) and which row wait on the
     * permission flow; -1 means nothing is pending, and each outcome of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;



    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast is reused, so repeated mode taps replace its text rather than queue new toasts.
     */
    private Toast toast = null;

    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Start values until applyThemeColors runs in onCreate; the primary color tints active
     * controls and indicators, the secondary one inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStop unbinds when either is set, so a bind that has not connected yet
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries are added and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Current phase of the blink: each tick of blinkTimer flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the fetch
     * listeners post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; it is consumed by the first of
     * refreshPlaylistAdapter or onServiceConnected that finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;



    /**
     * Receives the playback service. Besides storing it, the callback reconciles this screen's
     * playlist with the service's, resumes the pause blink and runs any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder carries a reference to the service; the null checks that follow handle a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Controls are rebuilt at once, so the bar, times and title reflect the service state
            // as soon as it is known.
            refreshPlayerUi();
            if (audioService != null && Audio73599.this.isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service without a list, or with an empty one, takes this screen's list but is
                // told not to start playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The autoplay index is dropped even when the guard refuses it, so a refused
                // request is not retried on a later bind.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        Audio73599.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    Audio73599.this.playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are refreshed after the list swap because the effective modes may fall
            // back to the new playlist or to the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the download-cache service; on every connect it selects the shared cache data file
     * and passes the per-screen file to mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73599_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again and keeps onStop from unbinding a
            // connection that is gone.
            cacheBound = false;

            activeDownload = null;
        }
    };

     /**
      * Compares with the "mounted" state string of Environment; saveAsSound refuses to run while
      * it is false.
      */
     private static boolean isStorageMounted()
   {
       return "mounted".equals(Environment.getExternalStorageState());
   }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int i;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, which hides the time but
                // keeps its space, so the other controls do not move while it blinks.
                if (titleBlinkVisible) {
                    i = 0;
                } else {
                    i = 4;
                }
                currentTimeView.setVisibility(i);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the bar once a second: it reposts itself on the seek bar after 1000 ms while the
     * service is playing and stops posting as soon as it is not. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null && seekBar != null) {
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * If the menu item already exists its action view expands now; otherwise progressWhenReady is
     * set so onCreateOptionsMenu expands it once the item exists.
     */
    private void showRefreshProgress() {
        boolean pending = true;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu built later does not start progress that was already
     * finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the bar, times, title and play/pause buttons from the service. Without a service,
     * or while the service holds another playlist, everything is reset to the idle state with the
     * no-track title and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a loaded track the bar is only reset; duration, times and title are left as
            // they are.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten when no title view has been looked up yet, when no
                // title is known, or when the placeholder is shown. playTrack clears
                // trackTitleView for this reason, so a new track always gets its now-playing text
                // here.
                if (trackTrackTitleNull() || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                // Each call while playing posts another progressUpdater after 1000 ms, which then
                // keeps itself going until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags act: the service seeks only while it holds this playlist, but the
            // time label follows the drag in any case. Progress set by code passes fromUser false
            // and is ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String timeText;
                    if (fromUser && audioService != null) {
                        if (Audio73599.this.isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        timeText = TimeFormatter.format(progress);
                        setCurrentTime(timeText);
                    }
                }
            });
            // The final button state follows the service even when the bar had no track to show.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True until setTrackTitle has looked up the title view; playTrack and onStop set the view
     * back to null.
     */
    private boolean trackTrackTitleNull() {
        return trackTitleView == null;
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so
     * setLoadedPlaylist must run before the service starts; the intent carries only the action and
     * the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73599.PlaylistManager.action.SAVE", null, this, Audio73599_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73599_playlist.json");
        Audio73599_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver answers the second by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73599.PlaylistManager.action.LOAD", null, this, Audio73599_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73599_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Forces the time view visible so a blink cannot leave it hidden; nothing happens while the
     * view has not been looked up.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && this.currentTimeView != null) {
            blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Builds the share text for one item. With title "Song", album "Best" and year "1999" the
     * inner text is "Song (Best, 1999)"; with only an artist "X" it is "Song (X)". An item with a
     * web URI gets a space and its URI appended, and an item without a title uses its URI alone.
     * A non-empty inner text is formatted from listening_to; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String audioSong = item.title;
            if (audioSong != null && audioSong.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0 ? true : false);
                boolean haveArtist = (artist != null && artist.length() > 0 ? true : false);
                boolean haveYear = (year != null && year.length() > 0 ? true : false);
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder now_playing = new StringBuilder(audioSong);
                    now_playing.append(" (");
                    // With all three present the order is album, artist, year: title "Song", album
                    // "Best", artist "X" and year "1999" give "Song (Best, X, 1999)".
                    if (haveAlbum) {
                        now_playing.append(album);
                        if (haveArtist) {
                            now_playing.append(", ");
                            now_playing.append(artist);
                        }
                        if (haveYear) {
                            now_playing.append(", ");
                            now_playing.append(year);
                        }
                    } else if (haveArtist) {
                        now_playing.append(artist);
                        if (haveYear) {
                            now_playing.append(", ");
                            now_playing.append(year);
                        }
                    } else if (haveYear) {
                        now_playing.append(year);
                    }
                    now_playing.append(")");
                    audioSong=now_playing.toString();
                }
                // The URI is added after the parenthesised details, separated by one space.
                if (item.isUrlVisible()) {
                    if (audioSong.length() > 0) {
                        audioSong = audioSong+ " ";
                    }
                    audioSong = audioSong + item.uri;
                }
                nowPlaying = audioSong;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Fills the dialog fields for a finished fetch and shows the track-info dialog. Task and item
     * are cleared first, so the instance state no longer records a pending fetch; the dialog work
     * is posted to the main-thread handler, where the progress dialog is removed before the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio73599.this.removeDialog(3);

                    String shoutcastText;
                    // A null or empty metadata result keeps the item title and leaves out the
                    // station block, which the dialog then hides.
                    if (trackData == null || trackData == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        StringBuilder titleText;
                        String systemNewLine = System.getProperty("line.separator");
                        // A stream that reports a song title shows both: item title "Radio" and
                        // song "Hit" give "Radio", a blank line, then "Hit".
                        if (trackData.getSongTitle().length() > 0) {
                            titleText = new StringBuilder(item.title);
                            titleText.append(systemNewLine).append(systemNewLine).append(trackData.getSongTitle());
                            trackInfoTitle = titleText.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The station block has one line each for online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the system line separator.
                        StringBuilder icyBuilder = new StringBuilder(getString(trackData.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        icyBuilder.append(systemNewLine).append(getString(R.string.metadata_current_listeners,
                                trackData.currentListeners, trackData.uniqueListeners)).append(systemNewLine).
                                append(getString(R.string.metadata_peak_listeners, trackData.peakListeners)).
                                append(systemNewLine).append(getString(R.string.metadata_max_listeners,
                                trackData.maxListeners)).append(systemNewLine).append(getString(R.string.metadata_bitrate,
                                trackData.bitrate));
                        shoutcastText = icyBuilder.toString();

                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so the dialog hides those sections for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;


                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio73599.this.showDialog(2);
                    // Because the listener stores the URI in lastInvalidHtml before calling here
                    // on an empty result, a failed fetch is logged as "Invalid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info", hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; sequential and
     * any other mode restore the shuffle drawable in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            switch (mode) {

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the indicator and
     * saves the mode name under PLAYLIST_MODE. A toast appears only for non-empty text; the
     * options-menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        android.content.SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled on its own only when there is no local list or its
                // order differs from the local list's.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getEffectiveShuffleMode reads the new
                // value.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }


    /**
     * One track uses the repeat-one drawable; one track and all tracks are tinted with the primary
     * color, off and any other mode use the plain drawable in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }


        }
    }

    /**
     * The service's repeat mode is set even when it plays another playlist; the mode is also
     * stored on this list and saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        android.content.SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button code; dismissing
     * the dialog any other way reaches the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this playlist, play in every other case. The buttons are looked up once and then kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = (isPlaying && isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);

            } else {
                this.playButton.setVisibility(View.VISIBLE);

            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; the service resolves
     * the name to a path.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the stream whose last metadata fetch failed, so asking for info
     * on that stream again skips the network.
     */
    private boolean hasNewHtml(String uriStr) {
        boolean hasNewHtml = ((uriStr == null || uriStr.equals(lastInvalidHtml)) ? false : true);
        return hasNewHtml;
    }

    /**
     * Second step of the sound actions, after write-settings access. The pending code and row are
     * stored first because the rationale dialog and the system permission request both finish
     * later in other callbacks. With permission already granted, the action runs at once: 1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        int permissionStatus;

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // 0 is PackageManager.PERMISSION_GRANTED, so any other status starts the request path.
        if (permissionStatus != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio73599.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio73599.this.pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending action, so no later result
                                        // can run it.
                                        Audio73599.this.pendingRequestCode = -1;
                                        Audio73599.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio73599.this.pendingRequestCode = -1;
                                Audio73599.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The result comes to onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode){
                case 1:
                   saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }


            // Reset after the immediate run, so a later result from another flow cannot repeat
            // this action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the track that is playing. When the
     * service already holds this list's playlist under a different object, the current index is
     * carried over; a service playing a different playlist is left alone. A service without a list
     * simply receives the new one.
     */
    private void updateServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // The callers assign the new list to this.playlist first, so this compares the
                // service's list with the new one; an equal list needs no index transfer.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Example: the service plays index 3, "b.mp3". If the new list has a track
                    // inserted before it, index 3 now holds another track, so the item is searched
                    // for, then its URI, and index 4 becomes current. If neither is found the
                    // index stays -1 and is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !newList.isValidIndex(currentIndex) || !AudioItem.isSameTrack(newList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list reports the same state as the one
                // it replaces.
                newList.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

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
     * statusText is updated even when no title view exists yet, so later checks and the saved
     * instance state see the latest text.
     */
    private void setTrackTitle(String newTitle) {
            this.statusText = newTitle ;
            if (this.trackTitleView == null) {
                this.trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (this.trackTitleView != null) {
                trackTitleView.setText(newTitle);
            }
        }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * First step of the sound actions when the app may not change system settings. A confirmation
     * leads to the system write-settings screen for this package under request code 50, and
     * onActivityResult then continues to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings.setData(Uri.parse("package:com.dradatec.karamna"));
                        Audio73599.this.startActivityForResult(settings, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio73599.this.pendingRequestCode = -1;
                        Audio73599.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio73599.this.pendingRequestCode = -1;
                        Audio73599.this.pendingTrackIndex = -1;

                    }
                });
    }

    private void setCurrentTime(String currentTime) {
            if (this.currentTimeView == null) {
                this.currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (this.currentTimeView != null) {
                currentTimeView.setText(currentTime);
            }
        }

    /**
     * A color of -1 means the primary color comes from the toolbar theme's primary text color; any
     * other value is used as it is. The secondary color is derived from the theme and the primary
     * color when the toolbar theme exists, otherwise it equals the primary color.
     */
    private void applyThemeColors(int background) {
        int toolbarTheme;
        ImageView img;
        TextView txt;

        if (background == -1)  {
            toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = background;
        }

        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);

        }
        // Play, pause, previous and next, the title and both times get the primary color; the
        // shuffle and repeat indicators start in the secondary color until their update methods
        // tint them by mode.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and the chosen item exist,
     * that the item is not a live stream and, for ringtones only, that the device has telephony;
     * each failure shows its own toast. The work itself is done by SetRingtoneService, whose
     * outcome arrives through SetRingtoneReceiver.
     */
    private void saveAsSound(int index, int type)
    {
        Playlist playlist;
        if (Audio73599.isStorageMounted()) {
            playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony also returns true when no TelephonyManager is available, so
                        // only devices that report no phone type are refused.
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);

                            this.startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index as current on this list, then, when the adapter has an item there and the
     * service exists, hands the list to the service and starts the play action for that index.
     * Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi overwrite the title with
                // the new track's text.
                trackTitleView = null;

                // When the service is not bound yet, binding with the same intent makes the
                // connection callback refresh the controls; otherwise they are refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the sound actions and throws for any
     * other value.
     */
    private String soundTypeName(int type)
    {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(typeId);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Builds a playlist shell with id, source, modes and owner class but no tracks and hands it to
     * the manager's static slot; the track array resources and the JSON file name go in the
     * intent. The manager is asked to save after expanding, and the refresh progress stays visible
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73599_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio73599/playlist_62";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio73599_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73599_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73599_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73599_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73599_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73599_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * saved scroll position and then acts on a pending autoplay or first-track request. Both run
     * only while the service is stopped, or paused on a different playlist, so another list's
     * playback is not taken over.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73599));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayList)) {
                    this.playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when the guard refuses it.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean samePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayList)) {
                    this.playTrack(0);
                }
            } else {
                // With no pending request there is nothing to clear, so the method ends here.
                return;
            }
            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * readSavedRepeatMode returns OFF when nothing was saved, so the playlist and service
     * fallbacks are reached only when it returns null; the same holds for the shuffle mode below.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Enum.valueOf throws if the stored string is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Enum.valueOf throws if the stored string is not a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition(){
       // Reads the index written by saveListState from the activity's own preferences; 0, the top
       // of the list, when nothing was saved.
       SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
       int lastListIndex = 0;
        if (preferences != null){
            lastListIndex = preferences.getInt(LIST_INDEX_KEY,0);
            if(layoutManager != null){
                 layoutManager.scrollToPosition(lastListIndex);
            }

        }
    }

    private void saveListState() {
        android.content.SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, which is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored next to the
                        // list position.
                        editor.putString(PLAYER_STATE_KEY, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds the same playlist as this screen; most
     * control actions depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying;
         isPlaying =
                    this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return isPlaying;
    }
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 there is no runtime check for writing system settings, so access is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * True when no TelephonyManager is available or when the phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony(){
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    @Override
    protected final void applyThemeColor(int backgroundColor, int textColor)
    {
        // A background of -1 leaves the control bar's background as it is; the text color is
        // passed on, where -1 selects the theme color.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The group id of each entry names the action and the item id carries the row index;
     * onContextItemSelected reads both. Nothing is added for an index outside the playlist, and
     * the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                     // Track info is offered only for rows with an item; a null item gets the
                     // generic header instead.
                     menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

   @Override
   protected final boolean isDrawerEnabled()
   {
       return false;
   }

    @Override
    public final void onTrackClicked(int index)
    {
        // Negative indexes are ignored and start nothing.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventKey();
        getString(R.string.Audio73599_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73599");
    }

    @Override
    public final String[] getActivityClasses()
    {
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
       return getString(R.string.Audio73599_activity_title);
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
  public final void loadContentAd() {
        super.loadContentAd();
      AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 returns from the system write-settings screen. When access was granted and
     * both pending values are set, the flow continues to the storage-permission step; without
     * access the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play hands this screen's list to the service and plays its current index, or 0 without a
     * list. Previous and next go through the service only while it holds this playlist; otherwise
     * they move the local current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // PLAYER_TYPE 0 is sent here and in the other play intents of this class.
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                    this.startService(intent);
                    eventKey();
                    this.getString(R.string.Audio73599_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73599");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }  else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The tap toggles between sequential and shuffle and shows a toast naming the new
                // mode.
                String text;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String repeatText;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The tap cycles off, one track, all tracks and back to off, with a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatText = getString(R.string.repeating_current_song);
                        Audio73599.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatText = getString(R.string.repeating_all_songs);
                        Audio73599.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatText = getString(R.string.repeat_is_off);
                        Audio73599.this.setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row index; -1 goes straight to the superclass. Every handled group
     * returns true, even when its action is disabled or its preconditions fail, while unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean refresh = false;
        int id = item.getItemId();

        Intent intent = null;

        if (id != -1) {
            AudioItem audioTrack;

            switch(item.getGroupId()) {
                // Sound groups 1 to 3 check write-settings access first and then storage
                // permission; either step may prompt the user before saveAsSound runs.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        String startText;
                        // The share text comes from buildNowPlayingText; when that is empty the
                        // default title is used, and the send intent opens the system share
                        // chooser.
                        if (this.playlist != null) {
                            audioTrack = this.playlist.getItem(id);
                            if (audioTrack != null) {
                                startText = buildNowPlayingText(audioTrack);
                                if (startText.length() == 0) {
                                    String title = ResourceHelper.getTitle(this, this.defaultTextId);
                                    startText = getString(R.string.listening_to, title);
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", startText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        audioTrack = playlist.getItem(id);
                        if(audioTrack != null) {
                            // Storing the item before showDialog lets onPrepareDialog for the
                            // progress dialog start the fetch for it.
                            trackInfoItem = audioTrack;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if(this.playlist != null) {
                        audioTrack = this.playlist.getItem(id);
                        if(audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            // Download-then-play: the cache service gets a PendingIntent that
                            // plays this row from this playlist and carries a further
                            // PendingIntent that reloads the playlist JSON. Each PendingIntent
                            // gets a fresh request code, because with flags 0 a matching earlier
                            // PendingIntent would be reused with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist thePlaylist = this.playlist;
                            String audioTitle = audioTrack.title;
                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if(thePlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73599_PlaylistManager.getPrefix());
                            if(audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", audioTitle);
                            }

                            Intent loadIntent = Audio73599_PlaylistManager.createLoadIntent(this, "Audio73599_playlist.json");
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with autoplay set and the same play
                                // PendingIntent starts it.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioTrack.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioTrack.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                eventKey();
                                getString(R.string.Audio73599_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio73599");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                   Audio73599.this.playTrack(id);
                   eventKey();
                   getString(R.string.Audio73599_activity_title);
                   Analytics.logEvent("Audio", "Play", "Audio73599");
                   break;

                case 18:
                    // Restarts a track from zero: for the current track of the playing list the
                    // service seeks to 0 as well, and in both cases the cached progress record
                    // goes back to 0 and the rows are redrawn.
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            refresh = true;
                        }

                        if(refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        audioTrack = this.playlist.getItem(id);
                        // Plain download without autoplay, refused for non-downloadable items and
                        // live streams; without a bound cache service a DOWNLOAD intent is sent
                        // instead.
                        if(audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioTrack.uri, false);
                            } else {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioTrack.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        audioTrack = this.playlist.getItem(id);
                        if(audioTrack != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent is sent to the cache service.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioTrack.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioTrack.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores dialog and refresh state,
     * reads an autoplay index from a fresh launch and then obtains the playlist. When the playlist
     * manager is idle, an expandable list is loaded from JSON and any other is built straight from
     * the track arrays; when it is busy, this screen waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local also becomes true when a track-info fetch was interrupted, while the field
        // keeps the saved dialog flag; the load below checks both.
        boolean showingTrackInfo;
        Intent intent;

        showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73599_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With ViewStub.NO_ID the inflated layout keeps its own id instead of taking one from
            // the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);

            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        playFirstPending = false;
        if (!Audio73599_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73599_track_types, R.array.Audio73599_track_files);
            if (playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; while a track-info dialog was showing or being fetched,
                // 0 is passed instead.
                long maxAgeMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Without expandable tracks the list is built here synchronously, and the adapter
                // is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio73599/playlist_62";
                builder = builder.withResources(this, R.array.Audio73599_track_files, R.array.Audio73599_track_titles, R.array.Audio73599_track_descriptions, R.array.Audio73599_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getEffectiveShuffleMode();
                builder.repeatMode = this.getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start computes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73599_track_types, R.array.Audio73599_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The progress restarts when an expansion is still running, and the PLAYLIST_EXPANDED
            // broadcast hides it.
            if (Audio73599_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK button and cancel clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog,
     * so the next showDialog(3) builds a new one and its preparation starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                Audio73599.this.showingTrackInfo = false;

                            }}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio73599.this.showingTrackInfo = false;
                    }

                }).create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (Audio73599.this.trackInfoTask != null) {
                            Audio73599.this.trackInfoTask.cancel(true);
                            Audio73599.this.trackInfoTask = null;
                            Audio73599.this.trackInfoItem = null;
                            Audio73599.this.removeDialog(3);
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

    /**
     * The share item is shown as a permanent action with its icon only when shareMenuVisible is
     * set and removed otherwise. The refresh item is kept only when refreshNeeded, and a progress
     * request that arrived before the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }


    /**
     * Cancels any running track-info fetch and drops the service reference before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter scrolls back to it
                // after the expanded list arrives.
                saveListState();
                expandPlaylist();
                eventKey();
                getString(R.string.Audio73599_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73599");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one the item goes on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                consumed = false;
                break;
            // Prefers the service's current track, with its URI added when visible, over this
            // list's current item; the default title is the last fallback, so the shared text is
            // never empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String title = ResourceHelper.getTitle(this, defaultTextId);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
           default:
                consumed = false;
        }
        return consumed || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // The list position is saved on every pause, so the next adapter refresh can restore it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Visibility 8 is View.GONE, so sections without text take no room. For dialog 2 the title
     * falls back to a no-title text and each optional section shows only when its text is
     * non-empty. For dialog 3 this is where the fetch starts, picking the task by the kind of
     * item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        String titleText;
        int visibility = 8;
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out; an
                        // immediate scroll could be cut short before the content has its height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio73599.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use HtmlFetchTask unless the last fetch for the same URI came back
                // empty, in which case the empty metadata goes straight to showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 trackData) {
                                // An empty result records the URI so the next request for this
                                // stream skips the fetch.
                                if (trackData == null || trackData == TrackMetadata2.empty()) {
                                    lastInvalidHtml = item.uri;
                                }
                                Audio73599.this.showTrackInfo(item, trackData);
                            }
                        };
                        HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(listener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {item.uri} );
                    }
                    else {
                        this.showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    // Tagged tracks report title, album, artist and year; an empty title falls
                    // back to the item title, and the station section is cleared.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            Audio73599.this.trackInfoTask = null;
                            Audio73599.this.trackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio73599.this.removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio73599.this.showDialog(2);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;
                        try {
                            String uriString = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks live under the playlist's folder when one is set.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                            // openFd throws an IOException when the asset cannot be opened; the
                            // catch clears the fetch state and removes the progress dialog so the
                            // screen is not left waiting.
                            task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio73599.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any track that is neither a live stream nor an asset is read from its
                        // URI by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // the error is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio73599.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    /**
     * Checks the radio items that match the effective shuffle and repeat modes; repeat falls back
     * to the off item for any mode other than one track or all tracks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem;
        MenuItem radioItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        radioItem = menu.findItem(R.id.shuffle_mode);
        if (radioItem != null) {
            subMenu = radioItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getEffectiveShuffleMode();
                radioItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getEffectiveRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                radioItem = subMenu.findItem(repeatId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run the stored sound action for the stored row when the first result is
     * granted; a denial does nothing. Other codes go to the superclass, and the pending values are
     * reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
                break;

        }


        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again, SAVED reloads the JSON
     * with the 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag set here is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }


    /**
     * Saves the dialog and refresh state that onCreate reads back. The pending fetch item is
     * stored only when set, and the scroll position only while the info dialog is showing, taken
     * from its scroll view at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastInvalidHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }


    /**
     * Binds both services unless bound or binding already, registers the three local receivers
     * once per start, and refreshes the controls with whatever service reference is held. onStop
     * undoes each step and resets the flags, so the next start repeats them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        IntentFilter intentFilter;
        if (!serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true once the request is accepted, before the connection
            // arrives; cacheConnection then sets the flag again.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            AudioServiceReceiver intentReceiver = new AudioServiceReceiver();
            this.audioServiceReceiver = intentReceiver ;
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(intentReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            SetRingtoneReceiver intentReceiver = new SetRingtoneReceiver();
            this.setRingtoneReceiver = intentReceiver;
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver intentReceiver = new PlaylistManagerReceiver();
            this.playlistManagerReceiver = intentReceiver;
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
         // Runs before the connection arrives, so after a fresh start the controls show the idle
         // state until onServiceConnected refreshes them.
         refreshPlayerUi();
    }


    @Override
    public void onStop() {
        super.onStop();
            // An expandable playlist is saved unless the manager is already saving or expanding.
            if (playlistExpandable) {
                if (!Audio73599_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylist();
                }
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            // Unbinding also covers a bind still in progress, and both flags are reset so onStart
            // binds again.
            if (this.serviceBound || this.serviceBinding) {
                unbindService(this.playerConnection);
                serviceBound = false;
                serviceBinding = false;
            }
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }

            if(audioServiceReceiver != null) {
                localBroadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }



                if (this.setRingtoneReceiver != null) {
                    localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
                    setRingtoneReceiver = null;
                }

                if (this.playlistManagerReceiver != null) {
                    localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
                    playlistManagerReceiver = null;
                }

        // The service connection starts the blink again after the next bind if playback is paused.
        stopTitleBlink();
        // The cached title view and seek bar are dropped so the next start looks them up again,
        // and any refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces this
     * screen's list with the saved modes applied, and the service receives it when it had no list
     * or held the same playlist. A list that cannot be loaded is expanded from resources, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean isPlayingOldList;
        if ("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, since the comparison needs the old
            // list; a service without a list counts as playing the old one.
            isPlayingOldList = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist loadedPlaylist = Audio73599_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                updateServicePlaylist(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getEffectiveShuffleMode());
                updateRepeatIndicator(getEffectiveRepeatMode());
                savePlaylist();
                // A service that was playing the old list moves to the new instance, or one
                // without a list receives it.
                if (isPlayingOldList) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                refreshPlayerUi();
                // The pause blink restarts when the service holds this list and is paused.
                if (audioService != null && Audio73599.this.isPlayingPlaylist()) {
                    AudioService.PlaybackState playbackState =
                            audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        } else if ("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action)) {
        // No saved list could be used, so the playlist is rebuilt from the track arrays.
        expandPlaylist();
    } else if ("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
            action)) {
            // Same handling as a loaded list, without saving it back, and the refresh progress is
            // hidden even when no list came back.
            isPlayingOldList = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist loadedPlaylist = Audio73599_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            refreshPlaylistAdapter();
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
            if (isPlayingOldList) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
        hideRefreshProgress();
    } else if ("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
            action)) {
        } else if ("com.dradatec.karamna.Audio73599.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect here, hiding the refresh progress.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
}
