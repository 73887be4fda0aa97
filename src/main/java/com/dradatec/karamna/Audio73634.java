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
 * Serves as its own click listener for the transport and mode buttons, and as the playlist
 * adapter's listener for row clicks and row context menus, so all user input from the list and the
 * control bar arrives in this class.
 */
public class Audio73634
extends AndromoActivity
implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    ActivityCallbacks.ColorListener,
    ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Title resource passed to ResourceHelper.getTitle when building share text, used only when
     * neither the service nor the playlist supplies a now-playing text.
     */
    int     defaultTitleId      = -1;

    //--- Private constants --------------------------------------------------
    private static boolean              initialSetupDone    = true;
    /**
     * Shared across instances; isAdAllowed asks it whether ads may be shown, with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper        = new AndromoActivity.AdPolicy();
    /**
     * These three request codes hold the same values as GROUP_RINGTONE, GROUP_NOTIFICATION_SOUND
     * and GROUP_ALARM_SOUND, because onContextItemSelected passes the menu group id straight to
     * requestSoundPermission as the request code, and requestSoundPermission and
     * onRequestPermissionsResult switch on these constants; changing one side without the other
     * makes the request fall into the default branch and do nothing.
     */
    private static final int            REQUEST_RINGTONE    = 1;
    private static final int            REQUEST_NOTIFICATION_SOUND = 2;
    private static final int            REQUEST_ALARM_SOUND = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; it is kept apart from
     * 1 to 3 so onActivityResult can tell it from the sound permission codes.
     */
    private static final int            REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
    /**
     * Context menu group ids select the action, while the menu item id carries the track index;
     * onCreateTrackContextMenu adds entries for the info, ringtone, notification, alarm and share
     * groups, and onContextItemSelected also handles the download and playback groups when a menu
     * item carries them.
     */
    private static final int            GROUP_RINGTONE      = 1;
    private static final int            GROUP_NOTIFICATION_SOUND   = 2;
    private static final int            GROUP_ALARM_SOUND   = 3;
    private static final int            GROUP_SHARE         = 4;
    private static final int            GROUP_TRACK_INFO    = 6;
    private static final int            GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int            GROUP_DOWNLOAD      = 12;
    private static final int            GROUP_CANCEL_DOWNLOAD = 13;
    private static final int            GROUP_PLAY          = 14;
    private static final int            GROUP_RESUME        = 15;
    private static final int            GROUP_PAUSE         = 16;
    private static final int            GROUP_STOP          = 17;
    private static final int            GROUP_RESTART       = 18;
    private static final int            GROUP_DELETE        = 19;
    /**
     * Ids for the managed dialogs shown with showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts work for them.
     */
    private static final int            DIALOG_SHOW_TRACK_INFO    = 2;
    private static final int            DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Delay between progressUpdater runs; the runnable reposts itself with this delay only while
     * the service reports that it is playing.
     */
    private static final long           PROGRESS_UPDATE_RATE= 1000L; // 1 second
    /**
     * File name handed to the playlist manager for every load, expand and save request, so all
     * three act on the same stored playlist.
     */
    private static final String         FILENAME_AUDIO_PLAYLIST     = "Audio73634_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long;
     * passed as the maximum age to loadPlaylist, while onCreate passes 0 instead when track info
     * is showing or pending.
     */
    private static final long           PLAYLIST_REFRESH_MILLISECS  = 24 * 60 * 60 * 1000; // once a day

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate,
     * so the track info dialog, the status text and the refresh state survive recreation.
     */
    private static final String         KEY_SHOWING_TRACK_INFO      = "ShowingTrackInfo";
    private static final String         KEY_LAST_BAD_HTML           = "LastBad7Html";
    private static final String         KEY_GETTING_TRACK_INFO      = "GettingTrackInfo";
    private static final String         KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
    private static final String         KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
    private static final String         KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
    private static final String         KEY_TRACK_INFO_YEAR         = "TrackInfoYear";
    private static final String         KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
    private static final String         KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private static final String         KEY_TRACK_INFO_SCROLLY      = "TrackInfoScrollY";
    private static final String         KEY_STATUS_TEXT             = "StatusText";
    private static final String         KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String         KEY_NEED_REFRESH_ACTION     = "NeedRefreshAction";
    private static final String         KEY_PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
    /**
     * Intent extras read from the launching intent on a fresh start; KEY_AUTOPLAY_TRACK gives the
     * track index to play once the playlist and service are ready.
     */
    private static final String         KEY_AUTOPLAY_TRACK          = "AutoPlayTrack";
    private static final String         KEY_FROM_NOTIFICATION       = "fromNotification";
    /**
     * Preference keys for the repeat and shuffle modes, stored as enum names in the
     * "com.dradatec.karamna.AudioActivity" preferences file and parsed back with valueOf.
     */
    private static final String         KEY_REPEAT_MODE             = "REPEAT_MODE";
    private static final String         KEY_PLAYLIST_MODE           = "PLAYLIST_MODE";
    /**
     * Keys in this activity's own preferences (getPreferences) for the scroll position, playback
     * state name and current track index written by saveListPosition.
     */
    private static final String         KEY_LIST_INDEX              = "listIndex";
    private static final String         KEY_PLAYER_STATE            = "playerState";
    private static final String         KEY_CURRENT_TRACK           = "currentTrack";

    /**
     * Action and extras for the play intent that AudioService receives through a PendingIntent
     * once a download started from the download-and-play menu entry has finished.
     */
    private static final String         ACTION_PLAY                 = "com.dradatec.karamna.audio.action.PLAY";
    private static final String         EXTRA_TRACK_INDEX           = "com.dradatec.karamna.extra.TRACK_INDEX";
    private static final String         EXTRA_PLAYER_TYPE           = "com.dradatec.karamna.extra.PLAYER_TYPE";
    private static final String         EXTRA_PLAYLIST_ID           = "com.dradatec.karamna.extra.PLAYLIST_ID";
    private static final String         EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String         EXTRA_TITLE                 = "com.dradatec.karamna.extra.TITLE";
    private static final String         EXTRA_PLAYLIST_LOAD_INTENT  = "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT";

    //--- Private variables --------------------------------------------------
    private String                      statusText;
    /**
     * Background colour given to the music controls by applyThemeColor when it receives a colour
     * other than -1.
     */
    private int                         controlsBackgroundColor;
    /**
     * Starting values used until applyThemeColors replaces them; primaryColor is replaced only
     * when a toolbar theme is found or a toolbar colour other than -1 is passed in.
     */
    private int                         primaryColor        = -536870913;
    private int                         secondaryColor      = -536870913;
    /**
     * Set from the result of bindService in onStart and to true on connection, then cleared in
     * onStop after unbinding; a failed bind leaves it false so the next onStart tries again.
     */
    private boolean                     cacheBound;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested covers the gap between bindService and the connection, so onStart and
     * playTrack do not bind twice.
     */
    private boolean                     serviceBound        = false;
    private boolean                     serviceBindRequested= false;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is kept in
     * the instance state.
     */
    private boolean                     playlistExpandable;
    /**
     * Set to true when a configuration change retains the activity and reset to false in onPause.
     */
    private boolean                     isRetained;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is kept
     * in the instance state.
     */
    private boolean                     needRefreshAction;
    /**
     * Remembers that the refresh progress should be shown while refreshMenuItem does not exist
     * yet; onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean                     startProgressWhenReady;
    /**
     * Private flags gating context menu and options menu entries; as initialised, ringtone,
     * notification and alarm entries are offered, the share context entry is not added, and the
     * share action is removed from the options menu.
     */
    private boolean                     ringtoneEnabled     = true;
    private boolean                     notificationEnabled = true;
    private boolean                     alarmEnabled        = true;
    private boolean                     shareEnabled        = false;
    private boolean                     shareActionEnabled  = false;
    /**
     * Request to play the first track once the service and playlist are ready; onCreate starts it
     * false, and onServiceConnected and refreshPlaylistView clear it after one attempt.
     */
    private boolean                     playFirstTrackPending;
    /**
     * Phase of the blink of the current-time label, flipped on each blinkTimer tick.
     */
    private boolean                     timeBlinkVisible     = false;
    /**
     * Carry a ringtone, notification or alarm request across the write-settings screen and the
     * storage permission prompt; -1 in either field means no request is pending, and every outcome
     * resets both to -1.
     */
    private int                         pendingRequestCode   = -1;
    private int                         pendingTrackIndex    = -1;
    /**
     * Track index from the launching intent, or -1 for none; it is consumed once by
     * onServiceConnected or refreshPlaylistView and then reset so a reconnect does not play it
     * again.
     */
    private int                         autoPlayTrack        = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int                         displayRotation      = -1;
    /**
     * Player type read from the user's preferences in each onStart.
     */
    private PlayerType                    playerType          = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick successive mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast                       toast               = null;
    /**
     * Views looked up lazily and cached; onStop and playTrack set trackTitleView to null so the
     * next access looks it up again.
     */
    private TextView                    totalTimeView;
    private TextView                    currentTimeView;
    private TextView                    trackTitleView;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    /**
     * Looked up again on every updatePlaybackUi call; onStop sets it to null, which makes a
     * pending progressUpdater run do nothing and stop reposting.
     */
    private SeekBar                     seekBar;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can still be
     * null while the bind is in progress, so every use is guarded.
     */
    private AudioService                audioService;
    private AudioCacheService           audioCacheService;
    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         setRingtoneReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;
    private LocalBroadcastManager       localBroadcastManager;
    private Playlist                    playlist;
    private PlaylistLoader              playlistLoader;
    private MenuItem                    refreshMenuItem;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask               cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View                        trackInfoView;
    /**
     * Values shown by the track info dialog; the fetch callbacks fill them, onPrepareDialog
     * displays them, and the instance state keeps them so the dialog can be shown again after
     * recreation.
     */
    int                                 trackInfoScrollY;
    String                              trackInfoTitle;
    String                              trackInfoAlbum;
    String                              trackInfoArtist;
    String                              trackInfoYear;
    String                              trackInfoShoutcast;
    String                              trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a Parcelable, and a non-null value
     * after recreation marks track info as pending in onCreate.
     */
    AudioItem                           pendingTrackInfoItem;
    TrackInfoTask                       trackInfoTask;
    /**
     * URI of the last live stream whose status fetch returned no metadata; it is written from the
     * fetch callback and read on the main thread, hence volatile, and isNewBadHtml uses it to skip
     * fetching that URI again.
     */
    volatile String                     lastBadHtml;
    /**
     * True from the moment the track info dialog is asked for until it is dismissed with OK or
     * cancelled.
     */
    boolean                             showingTrackInfo;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; fetch
     * callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler               handler          = new Handler();
    protected RecyclerView               recyclerView;
    protected LinearLayoutManager        layoutManager;

    /**
     * Receives the AudioService binding; on connection it settles which playlist the service holds
     * and runs any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service; the result may be null, which is why the steps below test audioService
            // again.
            audioService    = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound    = true;
            updatePlaybackUi();
            // Broadcasts sent while the activity was unbound were not seen, so a paused service of
            // this playlist restarts the time blink here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's playlist may be replaced below, since afterwards
                // both playlists would match; && binds tighter than ||, so it reads stopped, or
                // paused on a different playlist. A service that is playing, or paused on this
                // playlist, is not interrupted.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // If the service already holds this playlist, the activity adopts the service's
                // instance so its current index and state match; if the service holds nothing, it
                // receives this playlist; if it holds a different non-empty playlist, it keeps
                // that one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service already has this playlist
                        playlist = servicePlaylist;
                        // Clears the service's start offset and turns off its autoplay, so nothing
                        // starts here except the explicit playTrack calls below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service is empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over playFirstTrackPending. Both are cleared
                // after one attempt, so a later reconnect does not start playback again. The
                // track plays under the same guard as refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending) {
                    // Plays the first track for a pending request when no specific track was asked
                    // for, then drops the request.
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // The repeat and shuffle getters can fall back to the service's modes, so the
            // indicators are redrawn once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; serviceBindRequested stays true, so onStart does not bind
            // again until onStop has unbound and reset it.
            serviceBound    = false;
        }
    };

    /**
     * Receives the AudioCacheService binding used for downloads, deletions and cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService   = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound  = true;
            // Points the cache service at the shared cache file, then hands this activity's own
            // cache file name to mergeAndDeleteFile.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73634_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound      = false;
            // A disconnect also drops the playlist loader reference.
            playlistLoader    = null;
        }
    };

    //--- Time Blink Timer ---------------------------------------------------
    private BlinkTimer blinkTimer   = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current-time label and flips the phase: with
            // timeBlinkVisible false the label is hidden and the flag becomes true, so the next
            // tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                timeBlinkVisible    = !timeBlinkVisible;
            }
        }
    });

    //--- Progress Updater ---------------------------------------------------
    private Runnable progressUpdater    = new Runnable() {
        @Override
        public final void run() {
            // Copies the service position into the seek bar and time label; a position of -1 shows
            // "0:00". The runnable reposts itself on the seek bar only while the service is
            // playing, so pausing or stopping ends the chain.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                }
            }
        }
    };

    /**
     * Turns the service's local broadcasts into control updates; every broadcast is ignored unless
     * the service is playing this activity's playlist, so another player's state does not leak
     * into this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the STATE extra to hold a constant name of PlaybackState; a
                // missing or unknown value would throw here.
                AudioService.PlaybackState state    = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.dradatec.karamna.extra.STATE"));
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (state) {
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Preparing:
                    {
                        // While preparing, the title shows the service's pending track text, the
                        // pause button is shown and the position is reset to zero.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are re-bound after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, which is reached through
                // Audio73634.this. An empty text becomes the no-track string; a non-empty text is
                // blanked when the service is stopped and the current title is not the no-track
                // string.
                String statusText  = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText  = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio73634.this.statusText != null && !Audio73634.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String statusText  = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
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
     * Reports ringtone-setting failures as a long toast; the success broadcast triggers nothing
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73634.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Reacts to the playlist manager's broadcasts for load, expand, save and error outcomes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new
                // playlist when it holds none or holds the same playlist as the old one.
                boolean startPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                // The manager keeps the loaded playlist in a static slot; when it is null the
                // broadcast changes nothing.
                Playlist check = Audio73634_PlaylistManager.getCurrentPlaylist();
                if (check != null) {
                    playlist = check;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load, the playlist is saved back, together with the modes applied
                    // above.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist check = Audio73634_PlaylistManager.getCurrentPlaylist();
                if (check != null) {
                    playlist = check;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is stopped whether or not an expanded playlist was
                // available.
                stopRefreshProgress();
            }
            else if ("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus constant name;
                    // only ERROR_EXPANDING has an effect, and it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    //--- Life cycle ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls and list are set up first, the saved state is restored, then
        // the playlist is loaded or built, because refreshPlaylistView needs the RecyclerView and
        // reads the restored flags.
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        //--- Set this activity's title --------------------------------------
        setActivityTitle(R.string.Audio73634_activity_title);

        //--- Inflate the music controls -------------------------------------
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated layout keeps its own root id, so later
        // findViewById lookups find the controls by their layout ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //--- Activate clickables --------------------------------------------
        if (playButton == null) {
            // The buttons are cached in fields so updatePlayPauseButtons can switch their
            // visibility without looking them up again.
            playButton  = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton  = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        //--- Set up RecyclerView --------------------------------------------
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance if changes in content never change layout size
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager       = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //--- Restore the playlist and fetch status --------------------------
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing or a fetch was in progress at save
        // time; it makes the playlist load below ignore the stored playlist's age.
        if (savedInstanceState != null) {
            trackInfoPending    = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo    = trackInfoPending;
            lastBadHtml         = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem= savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle      = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum      = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist     = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear       = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast  = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription= savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY    = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText          = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text is pushed to the title view, which also stores it back in
            // statusText.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction   =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable  =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending    = false;
        }

        //--- Check whether a track should be played automatically ----------
        Intent intent   = getIntent();
        // Only a fresh start reads the autoplay extra; after recreation the launching intent is
        // still the same, and reading it again would replay the track.
        if (savedInstanceState == null && intent != null) {
            // If a track number has been provided, remember to autoplay it
            // once the playlist has been loaded and refreshed
            autoPlayTrack    = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        playFirstTrackPending = false;

        //--- Load or create the Playlist ------------------------------------
        if (!Audio73634_PlaylistManager.isLoading(this)) {
            // A load already in progress is not repeated; its result arrives later through
            // PlaylistManagerReceiver. Otherwise expandability is decided from the track types and
            // files arrays.
            playlistExpandable  = Playlist.isExpandable(this,
                    R.array.Audio73634_track_types, R.array.Audio73634_track_files);
            if (playlistExpandable) {
                needRefreshAction   = true;
                // If track info is displayed, load the playlist regardless
                // of whether it's expired
                if (!showingTrackInfo && !trackInfoPending) {
                    // Normal starts accept a stored playlist up to one day old; with track info
                    // showing or pending, a max age of 0 is passed instead.
                    loadPlaylist(PLAYLIST_REFRESH_MILLISECS);
                } else {
                    loadPlaylist(0L);
                }
            }
            else {
                // A non-expandable playlist is built in place from the resource arrays with the
                // same id string as expandPlaylist, carrying the current modes and this class's
                // name as owner, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73634/playlist_76";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio73634_track_files,
                        R.array.Audio73634_track_titles,
                        R.array.Audio73634_track_descriptions,
                        R.array.Audio73634_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed even though a load is running; after
            // recreation the values restored from the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable  = Playlist.isExpandable(this,
                        R.array.Audio73634_track_types, R.array.Audio73634_track_files);
                needRefreshAction   = playlistExpandable;
            }
            // A running expansion shows the refresh progress, or flags it to be shown once the
            // menu exists.
            if (Audio73634_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        //--- Configure the device volume buttons to control music volume ----
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //--- Load ads -------------------------------------------------------
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        //--- Record the display rotation ------------------------------------
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // The default display can be null; the rotation stays -1 in that case.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar colour is given, so applyThemeColors derives the primary colour from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        //--- Get the player type from the user's preferences ----------------
        playerType  = PodcastPreferences.getDefaultPlayMode(this);

        // The bind result becomes cacheBound, so a failed bind is retried on the next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //--- Bind to the AudioService ---------------------------------------
        if (!serviceBound && !serviceBindRequested) {
            // The request flag is set before bindService so playTrack does not issue a second bind
            // while this one is pending.
            serviceBindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        //--- Start the AudioServiceReceiver ---------------------------------
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null and unregistered and nulled
            // in onStop, so start and stop stay paired and a receiver is never registered twice.
            IntentFilter filter  = new IntentFilter(
                    "com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver   = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        //--- Start the SetRingtoneReceiver ----------------------------------
        if (setRingtoneReceiver == null) {
            IntentFilter filter  = new IntentFilter(
                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver   = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        //--- Start the PlaylistManagerReceiver ------------------------------
        if (playlistManagerReceiver == null) {
            IntentFilter filter  = new IntentFilter(
                    "com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver   = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Draws the idle state before the service connects; onServiceConnected calls it again with
        // the service.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as retained across the configuration change before returning the
        // superclass's object.
        isRetained  = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list's scroll position and playback state are saved whenever the activity leaves the
        // foreground.
        saveListPosition();
        isRetained = false;
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist, passing the maximum acceptable
     * age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73634.PlaylistManager.action.LOAD",
                null, this, Audio73634_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_PLAYLIST);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Start the Service to expand the empty playlist
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio73634_PlaylistManager.class);
        // The manager's static current playlist is seeded with an empty playlist carrying this
        // screen's id, source, modes and owner, and the service then fills it from the resource
        // arrays named in the extras and saves it; the result arrives as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73634/playlist_76";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73634_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73634_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73634_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73634_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73634_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_PLAYLIST);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        toggleRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73634.PlaylistManager.action.SAVE", null, this,
                Audio73634_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_PLAYLIST);
        // The intent carries only the file name, so the playlist to save is put in the manager's
        // static slot before the service is started.
        Audio73634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and later only swaps its playlist, then restores the
        // saved scroll position.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio73634));
        }
        else {
            // Force the adapter to reload the data
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            // Pending autoplay requests run only with a service; without one the flags stay set
            // for onServiceConnected. For example autoPlayTrack 3 with the service paused on
            // another playlist plays track 3, while the service playing anything skips it; either
            // way autoPlayTrack returns to -1.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean checkListSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !checkListSame) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playFirstTrackPending) {
                    boolean checkListSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !checkListSame) {
                        playTrack(0);
                    }
                }
                else {
                    // With no pending request there is nothing more to do.
                    return;
                }
                // The first-track request is cleared after one attempt, whether or not it played.
                playFirstTrackPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The comparison uses the playlist field, which the receivers have already set to
        // newPlaylist before calling this. When the service's playlist equals it, the index
        // mapping is skipped; when it is a different playlist altogether, the method returns and
        // the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist's static cache is cleared before the playlists are compared.
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if newPlaylist's item at it is the one
                    // the service reports as current. Otherwise that item is looked up in
                    // newPlaylist first by item, then by URI, and -1 is used if it is absent or
                    // there is no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over so saveListPosition records the real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart: ads are refreshed, and the manager's stored
        // status decides the next step, EXPANDED re-expands, SAVED reloads with the one-day limit,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status   =
                    Audio73634_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Scroll position is saved only while the track info dialog is showing; otherwise the key
        // is absent and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        // Save track info elements
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save playback UI elements
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio73634_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask   = null;
        }
        // Unbinds if a bind was requested or connected; serviceBindRequested is reset with it so
        // that the next onStart binds again.
        if (serviceBindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping these references makes the next setTrackTitle and updatePlaybackUi look the
        // views up again, and makes a pending progressUpdater run do nothing.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts from onServiceConnected after the next onStart binds again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The label is left visible, since the blink may have stopped on a hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The refresh progress is collapsed, and any deferred request to show it is cleared.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled and the pending item dropped before destruction, and
        // the service reference is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask   = null;
        }
        pendingTrackInfoItem    = null;
        audioService    = null;
        super.onDestroy();
    }

    //--- AndromoActivity callbacks ------------------------------------------
    @Override protected final boolean isDrawerEnabled() {
        // This screen has no navigation drawer.
        return false;
    }
    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }
    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73634_activity_title);
    }
    @Override
    protected final boolean isAdAllowed() {
        // Asks the shared ad policy whether ads may show on this screen.
        boolean result = adHelper.isAllowed(this, "none");
        return result;
    }
    @Override
    protected final void initContentView() {
        // The audio layout holds the music_controls stub, the recycler, and the ad container used
        // by loadContentAd.
        setContentView(R.layout.audio_main);
    }
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getAnalyticsEvent() {
        // "Audio".toLowerCase() gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //--- Options menu -------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action only when shareActionEnabled is set and is removed
        // otherwise. The refresh item is kept and remembered only when needRefreshAction is set,
        // and a deferred progress request is replayed now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the superclass's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // Share text priority: the service's now-playing text wrapped in listening_to,
                // with the item URI appended when it is visible; else the playlist's current item
                // through getNowPlayingText; else listening_to with the default title. For example
                // title "Song" and a visible URI U give listening_to("Song") followed by a space
                // and U.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText  =
                            getString(R.string.listening_to,
                                    ResourceHelper.getTitle(this, defaultTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio73634_activity_title);
                // The refresh is logged twice, with the activity label and without a label.
                Analytics.logEvent("Audio", "Refresh", "Audio73634");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    // Stops playback by sending the service its stop action rather than calling it
                    // directly.
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
                // handled stays false in the shuffle cases, so the item is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            {
                // Repeat choices apply only when a playlist exists; otherwise the superclass
                // receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                // Checks the radio entry for the current mode: SEQUENTIAL checks "off" and any
                // other shuffle mode checks "on"; repeat maps ONE_TRACK, ALL_TRACKS and OFF to
                // their entries, and anything else to "off".
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        subItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;

                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //--- Context menu -------------------------------------------------------
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int view) {
        // The int parameter is the track's position; it becomes each entry's item id, so
        // onContextItemSelected gets the track back from getItemId while the group id picks the
        // action. Invalid positions add nothing.
        if (playlist == null) return;
        if (!playlist.isValidIndex(view)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(view);
        // The info entry is offered only when the item exists; otherwise a generic header is used.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, view, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since the device must be able to take calls.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, view, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, view, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, view, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, view, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId  = item.getItemId();
        // An item id of -1 carries no track, so it goes to the superclass; unknown groups go there
        // too, and all handled groups return true.
        if (itemId == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case GROUP_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Remembering the item and showing the progress dialog starts the fetch,
                        // because onPrepareDialog for DIALOG_GETTING_TRACK_INFO launches it.
                        pendingTrackInfoItem   = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_SHARE:
            {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackTitle  = getNowPlayingText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle  = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleId));
                            }
                            String text = trackTitle;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            intent  = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        intent  = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_RINGTONE:
            case GROUP_NOTIFICATION_SOUND:
            case GROUP_ALARM_SOUND:
            {
                // A disabled sound type does nothing. Otherwise the write-settings grant comes
                // first: with it, the storage permission step runs; without it, the user is asked
                // to open the system settings, and onActivityResult continues from there. The
                // group id doubles as the request code.
                if (groupId == GROUP_RINGTONE && !ringtoneEnabled ||
                        groupId == GROUP_NOTIFICATION_SOUND && !notificationEnabled ||
                        groupId == GROUP_ALARM_SOUND && !alarmEnabled) {
                }
                else {
                    if (canWriteSettings()) {
                        requestSoundPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the file and play it when it's finished
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (queue != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, queue.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio73634_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, trackTitle);
                        }
                        // Set up the PlaylistManager load intent
                        Intent loadIntent = Audio73634_PlaylistManager.createLoadIntent(this, FILENAME_AUDIO_PLAYLIST);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // sent as an intent to the cache service with the autoplay intent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio73634_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73634");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, directly or through an intent depending on
                        // whether the cache service is bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case GROUP_PLAY:
            case GROUP_RESUME:
            {
                // Play selected item, even if it's the current track
                playTrack(itemId);
                getAnalyticsEvent();
                getString(R.string.Audio73634_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73634");
                break;
            }
            case GROUP_PAUSE:
            {
                // Pause selected item, but only if it's the current track
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track; any other row is ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_STOP:
            {
                // Stop selected item, but only if it's the current track
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_RESTART:
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of this playlist the service seeks to 0 and the cached
                    // progress is reset; for any other track only the cached progress is reset,
                    // which needs the cache service. Rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy, directly or through an intent to the cache
                        // service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);

            }
        }
        return true;
    }


    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId  = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            //--- Handle play button click -----------------------------------
            if (audioService != null) {
                // The play button hands this playlist to the service and plays its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio73634_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73634");
            }
        }
        else if (viewId == R.id.pause) {
            //--- Handle pause button click ----------------------------------
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            //--- Handle the player stop button click ------------------------
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            //--- Handle the player previous button click --------------------
            // If the service is playing this playlist, let it handle the skip
            if (isPlayingThisPlaylist()) {
                // When the service is playing this playlist it performs the skip; otherwise only
                // the playlist's cursor moves and the rows are redrawn, without starting playback.
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            //--- Handle the player next button click ------------------------
            // If the service is playing this playlist, let it handle the skip
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Outside playback the cursor advances with reason MANUAL and the rows are
                // redrawn.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode mode  = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId ==R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode  = getRepeatMode();
            switch (mode) {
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

    @Override
    public final void onTrackClicked (int position) {
        //--- Play selected item (coming from the adapter) ---------
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio73634_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73634");
    }

    private SharedPreferences getAudioPrefs() {
        // Private preferences file for the repeat and shuffle modes.
        return getSharedPreferences(
                "com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; since getSavedRepeatMode returns OFF when nothing is stored,
        // the playlist and service fallbacks apply only when no preferences object is available.
        Playlist.RepeatMode repeatMode  = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode   = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode   = audioService.getRepeatMode();
            }
            else {
                repeatMode  = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode   = null;
        SharedPreferences settings  = getAudioPrefs();
        if (settings != null) {
            // The value is written by setRepeatMode with name(), so it parses back with valueOf;
            // any other stored string would make valueOf throw.
            repeatMode  = Playlist.RepeatMode.valueOf(
                    settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode   = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode    = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode    = audioService.getShuffleMode();
            }
            else {
                shuffleMode  = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode =
                null;
        SharedPreferences settings  = getAudioPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    //--- Create and destroy dialogs -----------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it. Both OK and cancel end the showing state.
                trackInfoView  = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.track_info_dialog_title);
                builder = builder.setView(trackInfoView);
                dialog  = builder
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo    = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo    = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog; cancelling it stops the running fetch and
                // removes the dialog, so the next showDialog creates a fresh one.
                dialog  = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask   = null;
                            pendingTrackInfoItem = null;
                            Audio73634.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog  = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The info fields are only drawn while track info is marked as showing. Each of
                // artist, album, year, status and description hides its heading, line and text
                // when its value is empty and shows them otherwise.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Make sure each header and body block are correctly displayed
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View bodyView   = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (bodyView != null) bodyView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (bodyView != null) bodyView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView  = trackInfoView.findViewById(R.id.album_heading);
                bodyView    = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (bodyView != null) bodyView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (bodyView != null) bodyView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView  = trackInfoView.findViewById(R.id.year_heading);
                bodyView    = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (bodyView != null) bodyView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (bodyView != null) bodyView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView  = trackInfoView.findViewById(R.id.shoutcast_heading);
                bodyView    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (bodyView != null) bodyView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (bodyView != null) bodyView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView  = trackInfoView.findViewById(R.id.description_heading);
                bodyView    = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) bodyView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would act on the old layout height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (bodyView != null) bodyView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem   = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream is fetched only when its URI differs from lastBadHtml; a null
                    // or empty result records the URI as bad and still opens the dialog. A stream
                    // already marked bad opens the dialog at once with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        // Fetch the stream status only if its page was not bad last time
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem   = audioItem;
                            HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata) {
                                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask   = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        return;
                    }
                    pendingTrackInfoItem   = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // The callback clears the task and pending item, then posts to the
                            // main thread to close the progress dialog and show the info; an empty
                            // title falls back to the item's title, and the description comes from
                            // the item.
                            trackInfoTask           = null;
                            pendingTrackInfoItem    = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle      = title != null && title.length() > 0 ?
                                            title : audioItem.title;
                                    trackInfoAlbum      = album;
                                    trackInfoArtist     = artist;
                                    trackInfoYear       = year;
                                    trackInfoShoutcast  = "";
                                    trackInfoDescription= audioItem.description;
                                    trackInfoScrollY    = 0;
                                    showingTrackInfo    = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Fetch local info from the bundled asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask   = task;
                        try {
                            String assetName    = audioItem.uri;
                            // The asset path joins the playlist folder and the item URI, for
                            // example folder "audio" and "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder uses the URI alone. If openFd throws, the task and
                            // pending item are dropped and the progress dialog is removed.
                            String assetDir     = playlist != null ? playlist.folder : null;
                            String assetPath    = assetDir != null && !"".equals(assetDir) ?
                                    assetDir + "/" + assetName :
                                    assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask  = null;
                            pendingTrackInfoItem    = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Fetch remote info
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    // Items that are neither live streams nor assets are fetched remotely by URI.
                    trackInfoTask   = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is removed, an error toast shown and
                // the failure logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio73634.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    //--- Utility methods ----------------------------------------------------
    private String getNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", album "A" and artist "B" give "Song (A, B)"; with only an artist,
        // "Song (B)". A web URI is appended after a space, and without a title the URI alone is
        // used. A non-empty result is wrapped in listening_to; an empty one stays empty.
        String nowPlayingText    = "";
        String audioTitle   = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Audio metadata
                audioTitle      = audioItem.title;
                String albumTitle   = audioItem.album;
                String artistName   = audioItem.artist;
                String year         = audioItem.year;
                boolean bHasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean bHasArtist= artistName != null && artistName.length() > 0;
                boolean bHasYear  = year != null && year.length() > 0;
                // Year handling follows the same pattern: title "Song" with only year "1999" gives
                // "Song (1999)", and album "A" with year "1999" gives "Song (A, 1999)".
                if (bHasAlbum || bHasArtist || bHasYear) {
                    audioTitle += " (";
                    if (bHasAlbum) {
                        audioTitle   += albumTitle;
                        if (bHasArtist) {
                            audioTitle   += ", " + artistName;
                        }
                        if (bHasYear) {
                            audioTitle   += ", " + year;
                        }
                    }
                    else if (bHasArtist) {
                        audioTitle   += artistName;
                        if (bHasYear) {
                            audioTitle   += ", " + year;
                        }
                    }
                    else if (bHasYear) {
                        audioTitle   += year;
                    }
                    audioTitle += ")";
                }
                // Append the item's URI
                if (audioItem.isUrlVisible()) {
                    if (audioTitle.length() > 0) {
                        audioTitle  += " ";
                    }
                    audioTitle  += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                audioTitle  = audioItem.uri;
            }
        }
        if (audioTitle.length() > 0) {
            nowPlayingText  = getString(R.string.listening_to, audioTitle);
        }
        return nowPlayingText;
    }

    private void fillStreamTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String shoutcastText;
        // With metadata, a non-empty song title is appended to the item title after a blank line,
        // and the status text lists online state, current and unique listeners, peak, maximum and
        // bitrate, one per line using the platform line separator. Without metadata only the item
        // title is used and the status is empty. Artist, album and year are cleared for streams.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine  = System.getProperty("line.separator");
            trackInfoTitle  = metadata.getSongTitle().length() > 0 ?
                    audioItem.title + newLine + newLine + metadata.getSongTitle() :
                    audioItem.title;
            shoutcastText   = new StringBuilder()
                    .append(getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle  = audioItem.title;
            shoutcastText   = "";
        }
        trackInfoShoutcast  = shoutcastText;
        trackInfoArtist     = "";
        trackInfoAlbum      = "";
        trackInfoYear       = "";
        trackInfoDescription= audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // May be called from the fetch's callback thread; the task and pending item are cleared at
        // once, and the dialog work is posted to the main thread.
        trackInfoTask           = null;
        pendingTrackInfoItem    = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY    = 0;
                    showingTrackInfo    = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // isNewBadHtml runs after the callback may have stored the URI as bad, so an
                    // empty result is logged as "Invalid 7.html" and a result with metadata as
                    // "Valid 7.html".
                    Analytics.logEvent("Audio",
                            "Show Track Info", isNewBadHtml(audioItem.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
        // The mode goes to the service, the playlist, the indicator and the preferences; commit
        // writes synchronously so the next getRepeatMode reads the new value.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode   = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings  = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and it tells them apart by the which argument;
        // dismissing the dialog calls the cancel listener.
        AlertDialog alertDialog =
                new AlertDialog.Builder(this).setMessage(
                        message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                        setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; the reused toast has its text replaced before showing.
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

    private String getSoundTypeName(int ringtoneType) {
        int nameRsrc;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and the callers in this class pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameRsrc = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRsrc = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRsrc = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));

        }
        return getString(nameRsrc);
    }

    private boolean isNewBadHtml(String assetName) {
        // A null URI yields false. With lastBadHtml null, any non-null URI yields true; with
        // lastBadHtml "x", the URI "x" yields false.
        boolean result  = false;
        if (assetName != null) {
            result  = !assetName.equals(lastBadHtml);
        }
        return result;
    }

    // Whether the cached copy of the given file exists on storage
    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty file name; CacheSyncTask calls it from its
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updatePlaybackUi() {
        //--- Update playback buttons and related --------------------------
        seekBar  = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = audioService != null && isPlayingThisPlaylist();
            if (!playing) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Duration
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // With a track, the seek bar's maximum becomes the duration, and -1 position or
                // duration values are shown as "0:00"; the updater chain is started only while
                // playing.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                }
                else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached
                    // yet or the current text is empty or the no-track text; playTrack clears the
                    // cached view for exactly this purpose.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition   = audioService.getCurrentPosition();
                    String trackPositionText;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackPositionText   = TimeFormatter.format(trackPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        trackPositionText   = "0:00";
                    }
                    setCurrentTimeText(trackPositionText);
                    int duration   = audioService.getDuration();
                    String trackDurationText    = "0:00";
                    if (duration != -1) {
                        trackDurationText   = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(trackDurationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                    }
                }
                // Only user drags seek; the progressUpdater's own setProgress calls arrive with
                // isFromUser false, so they do not feed back into seekTo. A fresh listener is
                // installed on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up if needed, then zeroes it and the time label.
        if (seekBar == null) {
            seekBar  = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    protected final void applyThemeColor(int color, int toolbarColor) {
        // A colour of -1 leaves the controls' background untouched; the toolbar colour is passed
        // on, where -1 again means derive it from the theme.
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private void applyThemeColors(int validatedToolbarColor) {
        // The primary colour comes from the toolbar theme's primary text colour, or from the given
        // colour; the secondary colour starts equal to it and is replaced by a contrasting one
        // derived from the theme when one exists.
        if (validatedToolbarColor == -1) {
            //--- Derive the primary color from the toolbar theme -------------
            int theme  = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context darkTheme  = ThemeUtils.createThemedContext(this, theme);
                primaryColor  = ThemeUtils.getPrimaryTextColor(darkTheme);
            }
        }
        else {
            primaryColor  = validatedToolbarColor;
        }
        secondaryColor  = primaryColor;
        //--- Secondary color contrasts with the primary color ----------------
        int theme  = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext  = ThemeUtils.createThemedContext(this, theme);
            int secondaryTextColor   = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
            secondaryColor  = secondaryTextColor;
        }
        //--- Apply colors ---------------------------------------------------
        ImageView playIcon  = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and times use the primary colour; the shuffle and repeat
        // indicators start with the secondary colour until their update methods recolour them.
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        playIcon  = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        playIcon  = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon  = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        playIcon  = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        playIcon  = (ImageView) findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime  = (TextView) findViewById(
                R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; the play
        // button takes the opposite state, so exactly one of the two is visible.
        boolean showPause  = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton  = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
           if (showPause) {
               playButton.setVisibility(View.GONE);
           }
           else {
               playButton.setVisibility(View.VISIBLE);
           }
        }
        if (pauseButton == null) {
            pauseButton  = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the effective modes, which put the saved preferences
        // first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int bgColor;
            // SEQUENTIAL shows the shuffle icon in the secondary colour, SHUFFLE keeps the current
            // icon in the primary colour, and any other mode falls back to the icon in the
            // secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    bgColor = secondaryColor;
                    break;
                case SHUFFLE:
                    bgColor = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(bgColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String desc) {
        Playlist activePlaylist = null;
        // The local playlist is reshuffled on SHUFFLE; the service's playlist gets the same mode
        // and is reshuffled only when there is no local playlist or its order differs from the
        // local one. The mode is then shown and stored.
        if (playlist != null) {
            playlist.shuffleMode   = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            activePlaylist  = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings  = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (imageView != null) {
            int bgColor;
            // OFF shows the repeat icon in the secondary colour, ONE_TRACK the single-repeat icon
            // in the primary colour, and ALL_TRACKS the repeat icon in the primary colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    bgColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    bgColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getThemeAttrColor(
                                    this, R.attr.colorPrimary));
                    bgColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(bgColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int audioIndex) {
        // Stores the pending request before asking; OK opens the system write-settings screen for
        // this package with REQUEST_CHANGE_SYSTEM_SETTINGS, and Cancel or dismissal clears the
        // pending request.
        pendingRequestCode  = requestCode;
        pendingTrackIndex  = audioIndex;
        String msg  = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode  = -1;
                                pendingTrackIndex   = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode  = -1;
                        pendingTrackIndex   = -1;
                    }

                }
        );
    }

    private void requestSoundPermission(final int requestCode, int audioIndex) {
        // Storage permission comes next: without it, a rationale dialog or a direct request is
        // shown and onRequestPermissionsResult continues; with it, the sound is set at once and
        // the pending request cleared.
        pendingRequestCode  = requestCode;
        pendingTrackIndex  = audioIndex;
        String permission   =
                Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission);
            if (shouldShowRationale) {
                String msg  = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path requests with pendingRequestCode,
                                        // which holds the requestCode stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio73634.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode  = -1;
                                        pendingTrackIndex   = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode  = -1;
                                pendingTrackIndex   = -1;
                            }
                        }
                );
            }
            else {
                // requestCode is passed as is, and onRequestPermissionsResult switches on it.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(audioIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(audioIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode  = -1;
            pendingTrackIndex   = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: when writing is now allowed and a request is pending, the
        // storage permission step resumes; otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_CHANGE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode  = -1;
                    pendingTrackIndex   = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The track index comes from pendingTrackIndex, set before the prompt, and only the first
        // grant result is checked. Whatever the outcome, the pending request is cleared
        // afterwards.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode  = -1;
        pendingTrackIndex   = -1;
    }

    private static boolean isStorageMounted() {
        // External storage counts as available only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void setAsSound(int audioIndex, int type) {
        // Refuses, with a toast naming the sound type, when storage is missing, the item is a live
        // stream, or a ringtone is asked for on a device without telephony; otherwise the item,
        // folder and type go to SetRingtoneService, whose errors come back through
        // SetRingtoneReceiver.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(audioIndex) ?
                            playlist.getItem(audioIndex) :
                            null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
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

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }else{
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise only a phone type other
        // than PHONE_TYPE_NONE does.
        if (telephonyManager == null) return true;
        boolean hasTelephony    = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private void setCurrentTimeText(String text) {
        // Looks the label up once and caches it; nothing is set while the view is absent.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as setCurrentTimeText, for the total duration label.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void restoreListPosition() {
        // getPreferences(0) opens this activity's own private preferences; with no saved index the
        // list scrolls to row 0.
        SharedPreferences settings  = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 (no such row) stored as 0, plus the
            // playlist's playback state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex  = 0;
            SharedPreferences settings  = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, because the saved state and the
        // no-track comparisons read it.
        statusText  = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even when no playback starts. The item is taken from the
            // adapter, so with no adapter or no service nothing is sent to the service.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Pass the track number
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the service's now-playing
            // text for the new track.
            trackTitleView  = null;
            // If the service is not bound yet, the play intent also binds it and the UI update is
            // left to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists, and the service holds the same
        // playlist.
        boolean isThisPlaylist  = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;
    }

    private void startTimeBlink() {
        // Starts the blink used to signal the paused state.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // The label is made visible again when the blink stops, so it does not stay hidden on an
        // off phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void toggleRefreshProgress() {
        // Without the refresh item the request is deferred through startProgressWhenReady; with
        // it, the item's action view is expanded and the deferral cleared.
        startProgressWhenReady  = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady  = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    private void stopRefreshProgress() {
        // Also clears the deferral, so a later onCreateOptionsMenu does not expand the item again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady  = false;
    }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread and redraws the
     * list if anything changed; the activity field must be set before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73634 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Work needs both a playlist and a bound cache service; when the audio service is
            // bound, each item's play state is also synchronised.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // Check cache against playlist
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying   = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // holds this playlist; otherwise AudioItem.empty() stands for no current item.
                    AudioItem nowPlaying    = isPlaylistPlaying ?
                                               activity.audioService.getCurrentItem():
                                               AudioItem.empty();
                    int count   = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioId   = audioItem.uri;
                        boolean isCurrentlyPlaying  = audioItem.isSameAs(nowPlaying);
                        if (activity.audioCacheService.isInCache(audioId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioId);
                            if (cacheItem.downloaded) {
                                // A downloaded entry whose file is missing, or whose caching is
                                // disabled, is reset so it can be downloaded again.
                                if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Reset to default state to try download again
                                    activity.audioCacheService.setDownloaded(audioId, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in state DOWNLOADED but not flagged downloaded is
                                // flagged when its file exists, and otherwise reset to NONE.
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(audioId, true);
                                }
                                else {
                                    activity.audioCacheService.setState(audioId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState  = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, except
                            // live streams and items that cannot be downloaded.
                            if (autoDownloadEnabled &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(
                                            audioItem.uri, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrentlyPlaying)) {
                                activity.audioCacheService.setState(audioId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlaylistPlaying &&
                                isCurrentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setState(audioId, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService
                                            .setState(audioId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setState(audioId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int count   = activity.playlist.size();
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // reconciled, and changed is set only when an entry is actually reset or
                    // updated.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioId   = audioItem.uri;
                        if (activity.audioCacheService.isInCache(audioId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioId);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                // Reset to default state to try download again
                                activity.audioCacheService.setDownloaded(audioId, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(audioId, true);
                                }
                                else {
                                    activity.audioCacheService.setState(audioId, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns its boolean, autoboxed, so the cast is to Boolean; a
            // cancelled task or a missing RecyclerView skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

}
