/*
 * Runs one fixed audio playlist screen: it builds the playlist from resource arrays or has
 * Audio73935_PlaylistManager load or expand it, lists it in a RecyclerView and sends play, pause,
 * seek, shuffle and repeat requests to a bound AudioService. playerConnection and cacheConnection
 * bind AudioService and AudioCacheService in onStart, and onStop unbinds them. Three local
 * receivers, registered in onStart and removed in onStop, feed service and manager broadcasts into
 * the same UI helpers and the shared playlist field. Shuffle and repeat modes persist in
 * SharedPreferences, and context-menu actions drive downloads, a track-info dialog and setting a
 * track as ringtone, notification or alarm sound.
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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.CacheItem.CacheState;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio73935 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    ActivityCallbacks.ColorListener,
    ActivityCallbacks.PlaybackErrorListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one policy object is shared by every instance of this activity; isAdAllowed
     * queries it with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still pending, and onStop unbinds even if the connection
     * never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceReference weak reference, so it can be null even after
     * connecting; it also stays set after onServiceDisconnected until onDestroy clears it, which
     * is why uses check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart, meaning a binding was started, and cleared
     * in onStop; cacheService itself stays null until cacheConnection reports the connection.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only when null and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver here registers through it, so only local in-process
     * broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track-info dialog, filled by showTrackInfo and by the tag
     * callback in onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can
     * prepare the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved across
     * recreation, and its presence makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Task started by onPrepareDialog; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewBadHtml compares
     * against it so the same stream's dialog opens without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio73935_PlaylistManager must
     * expand; it gates saving in onStop and reloading in onRestart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both a playlist and the service exist; onServiceConnected and
     * refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and set back
     * to null when no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending; // start the refresh animation once the menu item exists
    private boolean refreshNeeded; // show refresh menu item
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel; it
     * is saved so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected may swap in the service's own instance
     * and PlaylistManagerReceiver a loaded or expanded one, so other code reads this field each
     * time rather than keeping its own reference.
     */
    private Playlist playlist;
    private PlaylistLoader infoDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to ResourceHelper.getTitle when a share text would otherwise be empty.
     */
    int fallbackRes = -1;
    /**
     * Sound request code and track index carried across a permission prompt or the write-settings
     * screen; -1 means nothing is pending, and every grant, refusal or cancel path sets both back
     * to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new shuffle or repeat message replaces the
     * previous text instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls; applyThemeColors, called from onCreate and
     * applyThemeColor, replaces these starting values when the theme or the caller supplies a
     * colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches read by onCreateTrackContextMenu, onContextItemSelected and
     * onCreateOptionsMenu to decide which sound, share and share-action entries appear and run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Visibility flag flipped on each blink tick; the next tick applies the opposite state.
     */
    private boolean titleVisible = false;
    
    /**
     * Ids for the showDialog and onCreateDialog pair; REQUEST_WRITE_SETTINGS identifies the system
     * settings screen result in onActivityResult.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * PLAYLIST_ID names the playlist built here, PLAYLIST_FILE is the file the playlist manager
     * loads and saves, and CACHE_FILE is merged into the cache service when it connects.
     */
    private static final String PLAYLIST_ID = "Audio73935/playlist_38";
    private static final String PLAYLIST_FILE = "Audio73935_playlist.json";
    private static final String CACHE_FILE = "Audio73935_cache.dat";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; background task callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service uses it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Background colour given to the music controls bar by applyThemeColor; it keeps its last
     * value when a call passes -1.
     */
    private int toolbarColor;
    
    /**
     * Binding to AudioService. On connect it adopts or hands over the playlist and consumes any
     * pending auto-play; the auto-play check is made before the hand-over so it sees the playlist
     * the service had.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a weak reference to the service, so get() can return null; the
            // null checks below cover that case.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-over, so the seek bar and title reflect whatever the
            // service is already playing.
            syncPlaybackUi();
            
            // Paused on this playlist: the elapsed time blinks, as the Paused broadcast would make
            // it do.
            if(audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlink();
            }
            
            if(playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // Auto-play may start a track only when the service is stopped, or paused on
                // another playlist; if it is paused on this same playlist the user's paused track
                // is left alone.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(current));
                
                // Service has no tracks: give it this playlist without starting playback.
                if(current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    
                    if(adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                
                // The launch intent's track is consumed here even when auto-play is not allowed,
                // so it can fire at most once.
                if(autoPlayTrack >= 0) {
                    if(autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the saved modes rather than the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, returning true when any entry was changed. It reads
     * activity fields from a worker thread, so activity must be set before execute, and onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio73935 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean result = false;

            // Nothing to reconcile without both a playlist and a bound cache service; the result
            // stays false.
            if(activity.playlist != null && activity.cacheService != null) {
                // With caching disabled no cached file counts as present, so pinned and downloaded
                // entries below lose their downloaded status.
                boolean pinModeOn = CachePreferences.isCacheEnabled();
                boolean queueModeOn = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, playing and streaming marks are also brought in line
                // with the current track; without it, the second loop only checks pinned and
                // downloaded entries.
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service is playing another playlist, currentItem comes from
                    // AudioItem.empty(), and playingThisPlaylist already keeps the current-item
                    // branches below from running.
                    AudioItem currentItem = (playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    
                    // The loop also stops as soon as the task is cancelled, so a cancel from
                    // onStop ends the pass between items.
                    for(int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);

                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if(activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry whose file is missing is marked not downloaded; a
                                // pinned entry whose file exists is left as is and does not count
                                // as a change.
                                if(cacheItem.pinned) {
                                    boolean fileExists = (pinModeOn && activity.cachedFileExists(cacheItem.fileName));

                                    if(!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = (pinModeOn && activity.cachedFileExists(cacheItem.fileName));

                                    if(fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on;
                                // live streams and non-downloadable items are never sent to
                                // downloadFile here.
                                if(queueModeOn && state == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if(!playingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, untouched while stopped. This
                            // runs whether or not the item was in the cache before.
                            if(playingThisPlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else { // not playing
                    // Without the service only pinned and downloaded entries matter; a pinned
                    // entry whose file exists, and any entry in another state, hits continue and
                    // never sets result, so it cannot trigger a list refresh.
                    int count = activity.playlist.size();

                    for(int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);

                        if(item != null) {
                            String uri = item.uri;
                            
                            if(activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                
                                if(cacheItem.pinned) {
                                    boolean fileExists = (pinModeOn && activity.cachedFileExists(cacheItem.fileName));
                                    
                                    if(!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = (pinModeOn && activity.cachedFileExists(cacheItem.fileName));
                                    
                                    if(fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                }
                                else { // not downloaded or pinned, so continue
                                    continue;
                                }

                                result = true;
                            } // not cached, so continue
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return result;
        }

        /**
         * Runs on the UI thread and, after cancel(true), is replaced by onCancelled; the list is
         * redrawn only when the pass reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if(!isCancelled()) {
                boolean downloadStatesChanged = result;

                if(downloadStatesChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As with the player binding, the service comes from a weak reference held by the
            // binder.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The shared file name is set before CACHE_FILE, this activity's own file name, is
            // handed to mergeAndDeleteFile.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only flags are reset here; cacheService keeps its reference until onStop clears it.
            cacheBound = false;
            infoDialog = null;
        }
    };

    /**
     * True only for the MEDIA_MOUNTED state, so storage that is mounted read-only, removed or
     * shared counts as unavailable and setAsSound refuses to run.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);

        return isMounted;
    }

    /**
     * Handles AudioService broadcasts registered through LocalBroadcastManager; each one is
     * ignored unless the service's playlist is this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if(!isPlayingThisPlaylist()) { // not our business
                return;
            }
            
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState, so the service
                // has to send a valid state name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch(state) {
                    // Stopped: seek bar and time reset and the play button shows. The title is
                    // cleared only when it holds something other than the no_track text, so an
                    // idle "no track" message stays.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    // Playing: syncPlaybackUi sets the seek bar range, title and times and
                    // restarts the once-a-second progress updater.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                        
                    // Paused: the play button shows and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Preparing: the title shows the new now-playing text and the pause button
                    // appears at once, with progress reset until playback actually starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                
                // Every state change redraws the rows so the per-track play state in the list
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null
                    && audioService.getPlaybackState() == PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                
                setTrackTitle(text);
            }
            else if("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService results; only the error broadcast has a visible effect, a long
     * toast with the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73935.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the options menu already exists; otherwise
     * refreshPending makes onCreateOptionsMenu start it once the item is created.
     */
    private void startRefreshAnimation()
    {
        boolean menuAttached = false;

        if (refreshMenuItem != null)
        {
            menuAttached = true;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshPending = !menuAttached;
    }

    /**
     * Also clears refreshPending, so a menu created after the refresh finished does not start a
     * stale animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Handles Audio73935_PlaylistManager broadcasts. The manager passes the playlist through its
     * static getCurrentPlaylist rather than in the intent, so that value is read as each broadcast
     * arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // is on the old version of this one, in which case the new playlist is handed to
                // it as well.
                boolean playOnUpdate = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the swap so the loaded playlist takes the saved shuffle
                // and repeat settings instead of whatever it was stored with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73935_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new playlist, keeping its current track, before the
                    // list is redrawn with it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved here after a load; the expanded case skips this because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();

                    if(playOnUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the seek bar and title against the new playlist and resumes the
                    // blink if the service is paused on it.
                    syncPlaybackUi();

                    if(audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the playlist is rebuilt from the resource arrays by
                // the manager.
                expandPlaylist();
            }
            else if("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED apart from saving and the playback UI sync.
                boolean playOnUpdate = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73935_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(playOnUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs whether or not a playlist arrived, so the refresh animation always ends
                // when expansion finishes.
                stopRefreshAnimation();
            }
            else if("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if(statusName != null) {
                    // valueOf throws on an unknown name. Only an expansion error has a visible
                    // effect, stopping the refresh animation; other error statuses are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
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

    // Hands the new playlist to the audio service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens.
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if(oldPlaylist != null) {
                Playlist.clearCache(); // clear shuffle and index groups

                // The old service playlist is compared with the activity's playlist field. When
                // they differ, a different playlist entirely makes the method return at once and
                // leaves the service on its own playlist; another version of the same playlist
                // goes through the index search below.
                if(!oldPlaylist.isEqualTo(playlist)) {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service on the track it is playing. If the old index does not
                    // point at that track in the new playlist, search the new playlist by item and then by uri. If
                    // neither search finds it, index stays -1 and the current index is not
                    // changed.
                    int index = oldPlaylist.getCurrentIndex();

                    // Example: the service played index 3, but in the reloaded playlist that track
                    // sits at 5; index 3 does not match, indexOf(item) returns 5, and the new
                    // playlist's current index becomes 5.
                    if(index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if(index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index still -1 after both searches fails isValidIndex, so the new
                    // playlist keeps whatever current index it had.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so the list shows it as
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist before, in which case the new one is
            // handed over without any index search.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks in this order: external storage
     * mounted, a playlist, a valid index and item, not a live stream, and for type 1 a device with
     * telephony. Each failing check shows a long toast and stops. type is 1, 2 or 4, which
     * getSoundTypeName names ringtone, notification sound and alarm sound.
     */
    private void setAsSound(int index, int type)
    {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            // An out-of-range index gives a null item and the could-not-get-selected-item toast
            // instead of an exception.
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else if(!isPhoneCapable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's folder and the type go to the service as extras;
                // results come back through SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with primaryColor and SEQUENTIAL with secondaryColor, so the
     * icon looks highlighted only while shuffling.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(indicator != null) {
            int filterColor = secondaryColor;
            boolean clearColorFilter = false;

            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    filterColor = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    clearColorFilter = true;
                    break;
            }

            if(clearColorFilter) {
                indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it and
     * optionally shows a toast. Only SHUFFLE reorders anything; switching to SEQUENTIAL just
     * changes the mode field.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            // The service playlist is reshuffled only when its order differs from the local one.
            // Example: after onServiceConnected adopted the service's instance, both fields point
            // to one object, the local shuffle already reordered it, hasSameOrder is true, and it
            // is not shuffled a second time.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
            {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode returns the new mode straight away,
        // including in onPrepareOptionsMenu.
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the shuffle button passes a message.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted primaryColor with different icons and OFF uses
     * secondaryColor, so the indicator is highlighted whenever repeating is on.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int filterColor = secondaryColor;
            boolean clearColorFilter = false;

            switch (mode)
            {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    clearColorFilter = true;
                    break;
            }

            if (clearColorFilter) {
                indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            } else {
                indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, the icon and the
     * preferences, which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, which switches on the button id; back or an outside
     * touch calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, 
        DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. playing counts only while the service is on
     * this playlist, so while another playlist plays this screen offers play. Buttons are looked
     * up on first use when onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called from background task callbacks, so it clears the task fields at once and posts all
     * dialog work to the UI thread. Artist, album and year are blanked here; the tag callback in
     * onPrepareDialog fills them afterwards when it applies.
     */
    private void showTrackInfo(final AudioItem entry, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio73935.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty check is a reference comparison, so only the object returned by
                    // TrackMetadata2.empty(), or null, counts as no metadata.
                    if(metadata != null && metadata != TrackMetadata2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: entry title "Radio One" with song title "Song" gives "Radio
                        // One", two line separators, then "Song"; an empty song title leaves just
                        // "Radio One".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                            entry.title + newLine + newLine + metadata.getSongTitle() :
                                entry.title);
                        // The stream summary lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // through string resources.
                        StringBuilder info = new StringBuilder()
                            .append( getString(metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                            .append(newLine)
                            .append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
                            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
                            .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        trackInfoShoutcast = info.toString();
                    }
                    else {
                        trackInfoTitle = entry.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = entry.description;

                    // Scroll offset starts at the top for new contents; the info dialog is created
                    // once and prepared again on every showDialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Audio", "Show Track Info",
                        (Audio73935.this.isNewBadHtml(entry.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout has none; setTotalTimeText
     * works the same way.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the text is saved and compared elsewhere
     * even when the title view cannot be found. onStop and playTrack clear trackTitleView, forcing
     * a fresh lookup here.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Blinking applies to the elapsed-time view, not the title; see titleBlinker.
     */
    private void startBlink()
    {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Acts only once currentTimeView is resolved, and then also forces the time view visible,
     * since a tick may have left it hidden.
     */
    private void stopBlink()
    {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Each tick shows the elapsed-time view when titleVisible is true and hides it otherwise, then
     * flips the flag, so successive ticks alternate; tick timing belongs to BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE
                    : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and posts itself again after 1000 ms
     * while the service is playing, so the loop ends by itself once playback pauses or stops;
     * syncPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if(audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position; the time text then resets to 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else { // reset progress
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * PREFS holds the repeat and shuffle modes; PREF_POSITION, PREF_PLAYER_STATE and
     * PREF_CURRENT_INDEX go instead to this activity's own getPreferences file in saveListState
     * and restoreScrollPosition.
     */
    private static final String PREFS = "com.dradatec.karamna.AudioActivity";
    private static final String PREF_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_INDEX = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    
    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current playlist, which is set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio73935.PlaylistManager.action.SAVE", null,
            this, Audio73935_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE); // the default playlist file
        Audio73935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without resources but carrying this activity's id,
     * modes and class name, then asks it to fill it from the four resource arrays, save to
     * PLAYLIST_FILE and broadcast PLAYLIST_EXPANDED for PlaylistManagerReceiver. The refresh
     * animation runs until that broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio73935.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio73935_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio73935_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73935_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73935_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio73935_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio73935_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE); // the default playlist file
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Moves the local current index and, when the adapter has an item there and the service is
     * available, hands the playlist to the service and sends its play action with the index. index
     * is looked up in the adapter, so it must lie within the adapter's range. Without a service
     * only the local index changes.
     */
    private void playTrack(int index)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            
            // The play intent also serves for binding when no connection exists yet;
            // onServiceConnected then syncs the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readRepeatPref returns null only when the preferences object is
     * null, because a missing key yields OFF, so the fallbacks to the playlist, the service and
     * finally OFF apply only in that case.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = readRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else { // startup
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the missing-key value and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = readShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else { // startup
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode readRepeatPref()
    {
        SharedPreferences prefs = getPlayerPreferences();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Same as readRepeatPref for ShuffleMode; a missing key reads as SEQUENTIAL.
     */
    private ShuffleMode readShufflePref()
    {
        SharedPreferences prefs = getPlayerPreferences();
        ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", followed by a space and the uri when isUrlVisible is true. An item
     * without a title yields just its uri; with neither, or a null item, the result is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";

        if(item != null) {
            String trackTitle = item.title;

            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts are joined with ", " inside the parentheses, and the
                // parentheses appear only when at least one part exists.
                if(hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if(hasArtist) {
                        trackTitle += artist;

                        if(hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if(hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        trackTitle += album;

                        if(hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                boolean playable = item.isUrlVisible();

                if(playable) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                title = trackTitle;
            }
            else {
                String uri = item.uri;

                if(uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // A non-empty result goes through the listening_to format string; an empty one stays empty.
        if(title.length() > 0) {
            title = getString(R.string.listening_to, title);
        }

        return title;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It re-finds seekBar
     * on every call because onStop clears it. Controls are enabled only while the service plays
     * this playlist; otherwise everything resets to the no_track state and the list is redrawn.
     */
    private void syncPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                int duration;
                int position;

                // The seek bar range is the track duration, so progress values and seekTo use the
                // service's position units.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unknown or shows no_track, so a
                    // message set earlier, such as an error, is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    position = audioService.getCurrentPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else { // reset progress
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as total time.
                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progress loop only while playing; the Playing broadcast calls
                    // this method again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                	  seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek the service, and the
                // elapsed-time text follows the drag immediately.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // While the service is on this playlist the buttons follow its actual playing
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }
    
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PENDING_TRACK = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Saves the track-info dialog contents, refresh flags, expandability and title text so
     * onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats its presence as a pending info
        // request.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView!= null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Order: inflate the controls, wire buttons, set up the list, restore saved state, then obtain
     * a playlist, either built here at once or requested from the playlist manager, and finally
     * apply colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73935_activity_title);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // All player buttons report to onClick; any the layout lacks are skipped.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton!= null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The list is required: recyclerView is used without a null check here and in several
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingDescription;

        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_TRACK);
            // A saved pending item means an info fetch was running when the activity was
            // recreated.
            gettingDescription = (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // Restoring statusText into the title keeps the last message visible until the service
            // reports again.
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        else { // no state
            gettingDescription = false;
        }

        Intent intent = getIntent();
        
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if(savedInstanceState == null && intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded from its file and a
        // non-expandable one is built from the resource arrays right away. While the manager is
        // loading or expanding, its broadcast supplies the playlist instead.
        if(!Audio73935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73935_track_types,
            R.array.Audio73935_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age 0 while a track-info dialog is shown or pending, otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || gettingDescription ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Audio73935_track_files, R.array.Audio73935_track_titles,
                    R.array.Audio73935_track_descriptions, R.array.Audio73935_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // Built synchronously, so the list is filled before onStart binds the service.
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) { // first instance of this activity, so check whether a refresh action is needed
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73935_track_types,
                    R.array.Audio73935_track_files);
            }

            if (Audio73935_PlaylistManager.isExpanding(this)) { // expansion is in progress
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Lock hardware volume control to music volume
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current display rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if(disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyThemeColors take its colour from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Binds both services, registers the three receivers once, then syncs the player UI with the
     * current service state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if(!cacheBound) {
            // cacheBound records whether binding started; the connection callback sets it again on
            // connect.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // serviceBindRequested stops a second bind while an earlier bind, from here or from
        // playTrack, is still pending.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registrations do not pile up over start and stop cycles.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the binding completes; onServiceConnected syncs again once the service is
        // attached.
        syncPlaybackUi();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
     
    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save the playlist
        if(playlistExpandable && !Audio73935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) stops the pass between items and keeps onPostExecute from touching the
        // list.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink starts again when the service reconnects while paused.
        stopBlink();

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbinds also when only a bind request was made, since bindService registers the
        // connection even before it connects.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cleared so the next syncPlaybackUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * A running info fetch is cancelled; audioService is dropped here rather than in onStop, so
     * the reference survives a stop and start.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system write-settings screen for this package;
     * onActivityResult then resumes with the remembered request code and track. Refusing or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch(id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        Audio73935.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and retries setAsSound only when the
     * first result is granted. Both pending fields are cleared afterwards in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no write-settings permission to grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        int version = Build.VERSION.SDK_INT;
        boolean granted = true;

        if(version >= Build.VERSION_CODES.M) { // 23+
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Treated as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;

        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio73935_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73935");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service; otherwise
            // they only move the local current index and redraw the list, without playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            ShuffleMode shuffleMode = getShuffleMode();

            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
            RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73935_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * color -1 leaves the controls background unchanged; secondaryColor is passed on as the colour
     * for applyThemeColors.
     */
    @Override
    protected final void applyThemeColor(int color, int secondaryColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * color -1 takes the primary text colour of the toolbar theme, leaving primaryColor as it was
     * when that theme attribute is missing. secondaryColor becomes the theme's secondary text
     * colour for primaryColor, or primaryColor itself without a theme. Transport buttons and texts
     * get primaryColor, the shuffle and repeat indicators secondaryColor until their update
     * methods retint them by mode.
     */
    private void applyThemeColors(int color)
    {
        int defaultThemeColorRes;

        if(color == -1) {
            defaultThemeColorRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (defaultThemeColorRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, defaultThemeColorRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        defaultThemeColorRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (defaultThemeColorRes != 0) {
            Context defaultThemeColor = ThemeUtils.createThemedContext(this, defaultThemeColorRes);
            secondaryColor = ThemeUtils.getSecondaryTextColor(defaultThemeColor, primaryColor);
        }

        ImageView btnPlay = (ImageView) findViewById(R.id.play);

        if (btnPlay != null) {
            btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);

        if (btnPause != null) {
            btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView txtTitle = (TextView)findViewById(R.id.track_title);
        
        if(txtTitle != null) {
            txtTitle.setTextColor(primaryColor);
        }
        
        TextView txtCurrentTime = (TextView)findViewById(R.id.time_current);
        
        if(txtCurrentTime != null) {
            txtCurrentTime.setTextColor(primaryColor);
        }
        
        ImageView btnPrev = (ImageView)findViewById(R.id.prev);
        
        if(btnPrev != null) {
            btnPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView btnNext = (ImageView)findViewById(R.id.next);
        
        if(btnNext != null) {
            btnNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView btnShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if(btnShuffle != null) {
            btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView btnRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        
        if(btnRepeat != null) {
            btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView txtTotalTime = (TextView)findViewById(R.id.time_total);
        
        if(txtTotalTime != null) {
            txtTotalTime.setTextColor(primaryColor);
        }
    }

    /**
     * True only when the service, the local playlist and the service's playlist all exist and
     * isSamePlaylist matches them; receivers and buttons use it to ignore playback of other
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position < 0) {
            return; // invalid index
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio73935_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73935");
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share, 6 track info) and the item id encodes the track position, which onContextItemSelected
     * reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if(ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index. Sound entries first need write-settings access and then
     * storage permission through setSoundWithPermission, with group ids 1, 2 and 3 doubling as
     * request codes. Returns true for handled groups and defers other groups and index -1 to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // Set As Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else { // request permission
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // Set As Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else { // request permission
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // Set As Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else { // request permission
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // Share...
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String title = describeTrack(audioItem);

                                // An empty description falls back to the resource title wrapped in
                                // the same listening_to format.
                                if (title.length() == 0) {
                                    title = ResourceHelper.getTitle(this, fallbackRes);
                                    title = getString(R.string.listening_to, title);
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 6: // Track Info...
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes value, so it does not
                            // match an earlier PendingIntent for an equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The play intent names the track index, playlist id and manager
                            // prefix and carries a pending load of PLAYLIST_FILE; it is wrapped as
                            // the autoplay intent handed to the cache service.
                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73935_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent = Audio73935_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the same uri and autoplay
                                // intent starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio73935_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio73935");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            // Same split for a plain download, with autoplay off.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio73935_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73935");
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service plays.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the service to 0 when the row is the current track and
                        // resets the stored progress for the row's uri when the cache service is
                        // bound; the list is redrawn if either happened.
                        boolean playingThisTrack = (playlist.isSamePlaylist(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        boolean doUpdate = false;

                        if (playingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            doUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            doUpdate = true;
                        }

                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            Intent intent;

                            // Delete goes through the cache service when bound, or through a
                            // DELETE intent otherwise.
                            if (cacheService == null) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * When the activity returns after a stop, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED triggers a new expansion, SAVED a reload with a 24 hour
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The share item is shown as an action only when shareActionEnabled and removed otherwise. The
     * refresh item is kept only when refreshNeeded, and a refresh that started before the menu
     * existed is animated now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshMenuItem= menu.findItem(R.id.refresh);

            if(refreshPending) {
                startRefreshAnimation();
            }

        }
        else { // no expandable playlists
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, read from the
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeMenu = null;

        if(shuffleModeMenuItem != null) {
            shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
        }

        if(shuffleModeMenu != null) {
            ShuffleMode shuffleMode = getShuffleMode();
            MenuItem shuffleMenuItem = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if(shuffleMenuItem != null) {
                shuffleMenuItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu = null;

        if(repeatModeMenuItem != null) {
            repeatModeMenu = repeatModeMenuItem.getSubMenu();
        }

        if(repeatModeMenu  != null) {
            RepeatMode repeatMode = getRepeatMode();
            MenuItem repeatOffItem = null;
            MenuItem repeatSingleItem = null;
            MenuItem repeatAllItem = null;

            switch(repeatMode) {
                case OFF:
                    repeatOffItem = repeatModeMenu.findItem(R.id.repeat_mode_off);

                    if(repeatOffItem != null) {
                        repeatOffItem.setChecked(true);
                    }
                break;

                case ONE_TRACK:
                    repeatSingleItem = repeatModeMenu.findItem(R.id.repeat_mode_single);

                    if(repeatSingleItem != null) {
                        repeatSingleItem.setChecked(true);
                    }
                    break;

                case ALL_TRACKS:
                    repeatAllItem = repeatModeMenu.findItem(R.id.repeat_mode_all);

                    if(repeatAllItem != null) {
                        repeatAllItem.setChecked(true);
                    }
                    break;

                default:
                    break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so restoreScrollPosition can return to
            // it once the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73935_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73935");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Share text: the service's now-playing text in the listening_to format plus the uri
            // when visible; else the playlist's current item through describeTrack; else the
            // fallback resource title.
            case R.id.share: {
                String trackTitle = "";

                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if(nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean playable = (audioItem != null && audioItem.isUrlVisible());

                    if(playable) {
                        if(trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = describeTrack(currentItem);
                }

                if(trackTitle.length() == 0) {
                    trackTitle = ResourceHelper.getTitle(this, fallbackRes);
                    trackTitle = getString(R.string.listening_to, trackTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Menu entries set the shuffle mode directly, without a toast.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on
                    ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise the item falls through to
            // the superclass.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;

                    switch(item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;

                        default:
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Stop sends the service's stop action when bound; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Storage-permission step for setting a sound. requestCode (1, 2 or 3) is stored and passed to
     * requestPermissions so onRequestPermissionsResult can finish the job; with permission already
     * granted it maps the code to sound type 1, 2 or 4 and calls setAsSound at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        int permissionState;

        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        permissionState = ContextCompat.checkSelfPermission(this, permission);

        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first and OK
            // requests the permission with the remembered code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch(id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio73935.this,
                                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else { // ask permission
                ActivityCompat.requestPermissions(this, new String[]{ permission },
                    requestCode);
            }
        }
        else { // permission granted
            switch(requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returning from the write-settings screen re-checks access; when granted and a request is
     * pending, the flow continues with the storage permission step, otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if(this.pendingPermRequest != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingPermRequest, this.pendingTrackIndex);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created once per id by the dialog API; contents are filled in onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        // OK and cancel both clear showingTrackInfo, which onPrepareDialog and onSaveInstanceState
        // check.
        case DIALOG_TRACK_INFO:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        Audio73935.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        Audio73935.this.showingTrackInfo = false;
                    }
                }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            // When a fetch is running, cancelling the progress dialog cancels it and removes the
            // dialog, so the next showDialog creates a fresh one.
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // cancel the info task as its result is no longer desired
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };
            progress.setOnCancelListener(onCancel);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each display. For the info dialog it fills each section from the trackInfo
     * fields and hides heading, line and text of any empty one. For the progress dialog it starts
     * the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && this.trackInfoView != null)
            {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if(textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(text);
                }

                View artistLabelTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.VISIBLE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.GONE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ----------------------------- Album ----------------------------
                View albumLabelTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumLabelTextView != null) {
                        albumLabelTextView.setVisibility(View.VISIBLE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumLabelTextView != null) {
                        albumLabelTextView.setVisibility(View.GONE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ----------------------------- Year ----------------------------
                View yearLabelTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearLabelTextView != null) {
                        yearLabelTextView.setVisibility(View.VISIBLE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearLabelTextView != null) {
                        yearLabelTextView.setVisibility(View.GONE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // --------------------------- Shoutcast ------------------------
                View shoutcastLabelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastLabelTextView != null) {
                        shoutcastLabelTextView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLineView!= null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastLabelTextView != null) {
                        shoutcastLabelTextView.setVisibility(View.GONE);
                    }

                    if(shoutcastLineView!= null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ----------------------------- Description ----------------
                View descLabelTextView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descLabelTextView != null) {
                        descLabelTextView.setVisibility(View.VISIBLE);
                    }

                    if(descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // restore the saved scroll position after layout
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio73935.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descLabelTextView != null) {
                        descLabelTextView.setVisibility(View.GONE);
                    }

                    if(descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem trackItem = pendingTrackItem;

            // With no item to fetch, the progress dialog is removed on the next UI pass and
            // nothing is shown.
            if(trackItem == null) {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio73935.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Live streams use HtmlFetchTask for metadata unless this uri is the last one whose
            // fetch failed; a null result records the uri as failed and still opens the dialog
            // with just title and description.
            if(trackItem.type.isLiveStream()) {
                if(isNewBadHtml(trackItem.uri)) {
                    this.pendingTrackItem = trackItem;
                    HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata2 metadata) {
                            if(metadata == null) {
                                lastBadHtml = trackItem.uri;
                            }
                            showTrackInfo(trackItem, metadata);
                        }
                    });
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(new String[] { trackItem.uri });
                    return;
                }

                // skip fetching a 7.html that already failed
                this.showTrackInfo(trackItem, TrackMetadata2.empty());
                return;
            }

            this.pendingTrackItem = trackItem;
            // Shared by the asset and remote tasks; showTrackInfo opens the dialog with the item's
            // own data and the posted runnable then overlays the loaded tags.
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                    showTrackInfo(trackItem, null);
                    // Posted after showTrackInfo's own post, so the loaded tags replace its
                    // defaults and the open dialog is prepared again.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(title != null && title.length() > 0) {
                                    trackInfoTitle = title;
                                }
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                if(showingTrackInfo) {
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                        });
                    }
                }
            };

            // Assets are opened as file descriptors under the playlist folder. Example: folder
            // "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens the uri
            // as given. An IOException clears the fetch state and removes the progress dialog
            // without showing info.
            if(trackItem.isAsset()) { // local file
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                this.trackInfoTask = assetTask;

                try {
                    String fileName = trackItem.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    return;
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio73935.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
            }

            // online file
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            // Any other track is fetched by uri with RemoteInfoTask.
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { trackItem.uri });
            break;
        }
    }

    /**
     * Creates or updates the adapter with the current playlist, restores the saved scroll
     * position, then performs any pending auto-play; this covers the case where the playlist
     * arrives after the service has connected.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null) {
            return;
        }
        
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio73935);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean newPlaylist = !playlist.isSamePlaylist(playingPlaylist);

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist, nothing starts, but
                // autoPlayTrack is still reset.
                if(audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending request there is nothing more to do, and autoPlayPending stays
                // false.
                if(!autoPlayPending) {
                    return;
                }

                Playlist playingPlaylist = audioService.getPlaylist();
                boolean newPlaylist = !playlist.isSamePlaylist(playingPlaylist);

                if(audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE with the given maximum age; the result comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio73935.PlaylistManager.action.LOAD",
            null, this, Audio73935_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Scrolls to the index saveListState stored, or to 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs == null) {
            return;
        }
        
        int listIndex = prefs.getInt(PREF_POSITION, 0);
        if(layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index, in the activity's own preferences file.
     */
    private void saveListState()
    {
        if(layoutManager == null) {
            return;
        }
        
        int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(firstItemVisible == -1) // no child is fully visible
        {
            firstItemVisible = 0;
        }

        android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if(prefs == null) {
            return;
        }
        
        android.content.SharedPreferences.Editor editor = prefs.edit();
        
        if(editor == null) {
            return;
        }

        editor.putInt(PREF_POSITION, firstItemVisible);

        if(playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt(PREF_CURRENT_INDEX, trackIndex);
        }
        
        editor.commit();
    }

    /**
     * True for any non-null url other than the last failed one; a null url is never new, so no
     * fetch starts for it.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml = (url != null && !url.equals(lastBadHtml));

        return newHtml;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other type throws IllegalArgumentException,
     * so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int stringId = 0;

        switch(type) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        String name = getString(stringId);

        return name;
    }
}
