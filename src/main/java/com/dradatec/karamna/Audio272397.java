/*
 * Shows a list of audio tracks with controls that drive a bound AudioService, plus per-track
 * cache, info, share and ringtone actions. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop undoes each of these. Service state
 * reaches the screen through those connections and broadcasts. The playlist field is the shared
 * state: it is built directly in onCreate, or delivered by Audio272397_PlaylistManager through its
 * static loaded-playlist slot after a broadcast, then handed to the service or swapped for the
 * service's copy of the same playlist. Pending fields let dialogs, permission prompts and tasks
 * resume multi-step flows.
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
 * Receives taps on the player buttons through onClick, and track taps and context-menu creation
 * from PlaylistAdapter through onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio272397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    // context menu groups
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    /**
     * Checked before the switch in onContextItemSelected, and handled there with a return of true
     * even when no item is found.
     */
    private static final int SHOW_TRACK_INFO = 6;
    /**
     * onCreateTrackContextMenu in this class adds only the ringtone, notification, alarm, share
     * and track-info groups. onContextItemSelected still handles the groups from here to
     * DELETE_TRACK_MENU, and in every case it reads the track index from the item id.
     */
    private static final int PLAY_DOWNLOAD_NAVIGATE_MENU = 11;
    private static final int DOWNLOAD_TRACK_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_TRACK_MENU = 14;
    private static final int PLAY_TRACK_CONFIRM_MENU = 15;
    private static final int PAUSE_TRACK_MENU = 16;
    private static final int STOP_TRACK_MENU = 17;
    private static final int RESET_TRACK_MENU = 18;
    private static final int DELETE_TRACK_MENU = 19;

    // permission request codes
    private static final int REQUEST_SAVE_FILE_PERMISSION_RINGTONE = 1;
    /**
     * These codes double as sound-type keys. setSoundWithPermission stores them in
     * pendingRingtoneType and passes them to requestPermissions. Codes 1, 2 and 3 map to the
     * RingtoneManager ringtone, notification and alarm types, and onRequestPermissionsResult uses
     * the same mapping. They share values with the menu groups above but are a separate id space.
     */
    private static final int REQUEST_SAVE_FILE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_FILE_PERMISSION_ALARM = 3;
    /**
     * Kept apart from the permission codes 1 to 3, so onActivityResult can tell the write-settings
     * screen's return from other results, which go to the superclass.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. The indeterminate progress dialog is shown first, and its
     * onPrepareDialog starts the lookup. The info dialog replaces it when results are posted back.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one policy object; isAdAllowed asks it
     * with the placement name none.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Resource id handed to ResourceHelper.getTitle when a share text comes out empty; -1 is
     * passed as it is.
     */
    int fallbackLabel = -1;
    /**
     * These hold a sound request across an asynchronous permission prompt or settings screen; -1
     * in either means nothing is pending. Every path that finishes, declines or cancels the
     * request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and the flag survives recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * Set only while the refresh item is kept in the options menu and null otherwise, so the
     * animation methods can test it before touching it.
     */
    private MenuItem refreshItem;

    private Playlist playlist;
    private CacheItem.CacheState pendingState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindingPending marks a bindService
     * call made before that. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a connection still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an icon or removed from
     * the menu.
     */
    private boolean shareIconEnabled = false;

    /**
     * Next visibility for the blink runnable; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * True when the resource arrays need the playlist manager to expand them. It chooses between
     * loading and direct building in onCreate, gates saving in onStop and reloading in onRestart,
     * and survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is up; OK and cancel clear it. onCreate uses it to pick a
     * max age of 0 when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even if the title view is missing. refreshPlayerUi
     * and the broadcast receiver compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set false in onCreate. When true, the first track plays once both the playlist and the
     * service are present.
     */
    private boolean shouldAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Created with the activity on the main thread, so task callbacks use it to run dialog and
     * field updates on the UI thread in the order they were posted.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it, and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Callbacks compare their captured item to it by
     * identity and drop their result when it has changed or been cleared. A non-null value is
     * saved, so a recreated activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; later requests for that uri
     * skip the fetch. Volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when applyThemeColor receives a background other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Both default to 0xdfffffff, white with alpha 0xdf, until applyColors replaces them.
     * primaryColor tints the active controls and secondaryColor the inactive shuffle and repeat
     * icons.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // display rotation caching
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service consumes it and resets it to -1. The track plays only when the
     * service is stopped, or paused on another playlist.
     */
    private int autoPlayTrack = -1;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Bound service for download, delete and progress calls. While it is null, actions fall back
     * to startService intents where the code provides one.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Runs on each connection to AudioService. It caches the service, redraws the player,
     * reconciles the activity's playlist with the service's, then consumes any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference, so the result can be null;
            // the checks below and in refreshPlayerUi test for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // update the player UI
            refreshPlayerUi();

            // A service paused on this playlist starts the time label blinking, as the Paused
            // broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // autoPlayAllowed is computed before the playlist may be swapped. Playback may start
            // when the service is stopped, or paused on a different playlist. A service that is
            // playing anything, or is paused on this playlist, is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // There are three cases. If the service has a non-empty copy of the same playlist,
                // the activity adopts that object, so both share one current index and state. If
                // it has no playlist or an empty one, it gets the activity's. A different
                // non-empty playlist is kept.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // startPosition is set to 0 and autoplay turned off after every hand-over,
                    // here and in playTrack, so the service does not resume or start on its own.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch intent's track wins over shouldAutoPlay. It is consumed even when
                // autoplay is not allowed, so a later reconnection does not play it. Example:
                // launched with AutoPlayTrack 2 while the service is stopped, track 2 plays and
                // autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // The indicators read getShuffleMode and getRepeatMode, which can fall back to the
            // service now that it is set.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file name, then passes it this activity's own
     * cache file name through mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio272397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingState = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if blinkVisible is true and hides it otherwise, then flips
            // the flag; because the flag starts false, the first tick hides the label. resetBlink
            // forces the label visible but leaves the flag as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posted on the seek bar, so it runs on the UI thread. It reposts itself after 1000 ms
            // only while the service reports playing, so the loop ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is none, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns audio_event, the lower-cased word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * External storage must be mounted before a track can be set as a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, so it is not left hidden mid-blink. Does
     * nothing until currentTimeView has been looked up.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again when needed, because onStop drops the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns false when there is no cache service or the name is null or empty. Otherwise it
     * checks that the service's path for the name exists on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled and synced and a seek listener is set. Otherwise
     * everything resets to the idle state and the list rows are redrawn. Nothing happens if the
     * layout has no seek bar.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no status is
                    // known, or the status is no_track, so text set by a broadcast is kept.
                    // playTrack clears trackTitleView so that the new track's text replaces the
                    // old one here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00, as the position does.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing; from there,
                    // progressUpdater keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act. The service seeks only when it is on this
                        // playlist, while the label follows the thumb in either case. Programmatic
                        // setProgress calls arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns early, so the idle reset below runs only when the service is absent or
                // on another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // The rows are redrawn so that any per-row playback state follows the reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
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
     * SEQUENTIAL shows the plain shuffle icon in secondaryColor. SHUFFLE keeps the current
     * drawable and tints it primaryColor. Any other mode falls back to the plain icon in
     * secondaryColor and returns early. If the view is missing, nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int filter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = secondaryColor;
                    break;
                case SHUFFLE:
                    filter = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist. It then updates the indicator, stores the mode name under PLAYLIST_MODE
     * and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no activity playlist or
            // hasSameOrder reports a different order, so a service list that already matches the
            // activity's new order keeps it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name and read back with valueOf in getSavedShuffleMode; commit writes
        // synchronously before returning.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks the repeat icon and tint for the mode. The theme colorPrimary filter set for
     * ALL_TRACKS is replaced by the SRC_IN filter applied after the switch. So ONE_TRACK and
     * ALL_TRACKS both end up tinted primaryColor and differ only by icon, while OFF uses
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int filter;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(filter);
                    filter = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, so both agree
     * whichever one the player reads. The name is stored under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which must switch on the which argument. Back presses
     * and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this playlist, play otherwise. The buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shown = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null html, so a null uri is treated like the last bad one and the fetch
     * is skipped.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, once write-settings access is known. The request is stored
     * first, because a rationale dialog or permission prompt finishes later in
     * onRequestPermissionsResult. With storage permission already granted, code 1, 2 or 3 maps
     * straight to the ringtone, notification or alarm type, and any other code does nothing. The
     * pending fields are cleared on that path.
     */
    private void setSoundWithPermission(int requestCode, int indexOfItemToSet) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = indexOfItemToSet;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is sent only after OK, with the
            // stored code. Any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio272397.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so permission is asked for directly;
                // onRequestPermissionsResult finishes the job with pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SAVE_FILE_PERMISSION_RINGTONE: {
                    setItemAsSound(indexOfItemToSet, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SAVE_FILE_PERMISSION_NOTIFICATION: {
                    setItemAsSound(indexOfItemToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SAVE_FILE_PERMISSION_ALARM: {
                    setItemAsSound(indexOfItemToSet, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Looks the label up lazily and ignores a layout without it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * First step when system settings cannot be written. After OK, the system screen for this
     * package opens. onActivityResult with REQUEST_WRITE_SETTINGS then checks access again and, if
     * it was granted, resumes through setSoundWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int indexOfItemToSet) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = indexOfItemToSet;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Derives the primary and secondary colors and tints the fixed controls. A toolbarColor of -1
     * means: take the primary text color of the toolbar_theme attribute, or keep the current value
     * when no theme is set. 0xffffffff also equals -1 and takes that path. Shuffle and repeat get
     * secondaryColor here; updateShuffleIndicator and updateRepeatIndicator retint them according
     * to the mode.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item, and
     * telephony for ringtones only. A long toast is shown at the first failure. On success,
     * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
     * shows any ERROR broadcasts it receives.
     */
    private void setItemAsSound(int indexOfItemToSet, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(indexOfItemToSet)) {
                    selectedItem = playlist.getItem(indexOfItemToSet);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Devices without a phone type can still get notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (hasTelephony() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for messages. Any other value throws,
     * and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Plays a position from the activity's playlist. It sets the current index, hands the playlist
     * to the service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
     * has no item at that position or the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi overwrite the title, and
            // setTrackTitle then looks the view up again.
            trackTitleView = null;
            // startService keeps the service alive beyond binding. If it is not bound yet, binding
            // is requested and onServiceConnected refreshes the UI; otherwise the UI is refreshed
            // now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell with id,
     * modes and owner goes into the manager's static slot first. Then the EXPAND intent carries
     * the array ids, file name and save flag. The result returns as PLAYLIST_EXPANDED or ERROR,
     * and their handlers stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dradatec.karamna.Audio272397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272397_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio272397/playlist_52";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272397_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272397_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272397_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272397_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272397_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio272397_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or gives the existing adapter the current playlist. It then scrolls to the saved list
     * position. With both a playlist and a service present, pending autoplay follows the same rule
     * as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending track and shouldAutoPlay false, returns before shouldAutoPlay is
                // touched.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is sent; LOAD and EXPAND results use the same slot.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.dradatec.karamna.Audio272397.PlaylistManager.action.SAVE", null, this, Audio272397_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio272397_playlist.json");
        Audio272397_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * maxAgeMilliseconds goes to the manager as MAX_AGE_MILLISECS. Callers pass 86400000 (24 × 60
     * × 60 × 1000 ms), or 0 when track info is being restored. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "com.dradatec.karamna.Audio272397.PlaylistManager.action.LOAD", null, this, Audio272397_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio272397_playlist.json");
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service has no playlist, the loaded one is simply set. If the service's playlist is the
     * activity's current one, only the playback state is copied. A playlist that differs by
     * identity leaves the service untouched. For another copy of the same playlist, the current
     * index is carried over before the hand-over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                // Called whenever the service already has a playlist, before any comparison.
                Playlist.clearCache();
                if (!oldServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The old index is trusted if its item is the service's current track.
                    // Otherwise the loaded list is searched for the current item, then for its
                    // uri. Example: an old index of 3 holding the playing track sets index 3. An
                    // old index of -1 with the track at 5 in the loaded list sets 5. No current
                    // item leaves -1, and no index is set.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = loadedPlaylist.indexOf(oldItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOf(oldItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state, so the loaded playlist reports what the
                // player is doing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText is stored even if the title view is absent, so later comparisons and the saved
     * state see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A named preference file rather than getPreferences (which the list position uses), so the
     * modes are stored under this fixed name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches to this one, whether
     * it is playing, paused or stopped. Every AudioServiceReceiver broadcast is gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE hides and
     * refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The stored preference wins. Because getSavedShuffleMode defaults to SEQUENTIAL, the playlist
     * and service fallbacks below are reached only if getSharedPreferences returns null.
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

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a constant of the
     * enum; getSavedRepeatMode behaves the same.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the listIndex that saveListState stored in the activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int trackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (none visible) becoming 0. When a
     * playlist exists, it also stores the playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Group ids pick the action and item ids carry the track index, which onContextItemSelected
     * reads back. Track info is offered only when the item exists, and the ringtone entry also
     * needs telephony. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(RINGTONE_MENU, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(NOTIFICATION_MENU, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ALARM_MENU, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_MENU, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A background of -1 leaves the controls bar alone. The foreground value goes to applyColors,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected void applyThemeColor(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyColors(foregroundColor);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * Adds a banner to contentAdLayout after the base implementation runs.
     */
    @Override
    public void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions are ignored; a valid click plays the track and logs a Play event.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio272397_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio272397");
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
        return getString(R.string.Audio272397_activity_title);
    }

    /**
     * Checks the submenu entry that matches the current modes. SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on. ONE_TRACK and ALL_TRACKS check their own entries, and
     * anything else checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the view. For the progress dialog it starts the lookup for trackInfoItem, so
     * each showing of that dialog starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text when its field is
                // non-empty, and hides all three otherwise. The same pattern repeats for album,
                // year, the trackInfoShoutcast text and the description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out, since before
                        // layout there is no content height to scroll within. trackInfoScrollY is
                        // 0 for a new dialog and the saved value after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // trackInfoItem is set by onContextItemSelected, or restored in onCreate, before this
            // dialog is shown.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get their metadata from HtmlFetchTask unless the uri has already
                // failed; in that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        final AudioItem currentItem = item;
                        trackInfoItem = currentItem;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // The identity check drops results from a task that was
                                // cancelled, replaced or started for another item.
                                if (currentItem == trackInfoItem) {
                                    // A null result marks the address, so later requests skip the fetch.
                                    if (metadata == null) {
                                        lastBadHtml = currentItem.uri;
                                    }
                                    showTrackInfo(currentItem, metadata);
                                }
                            }
                        };
                        // Stored so that cancelling the progress dialog can cancel it.
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Files get their tags through a TrackInfoTask: AssetInfoTask for bundled
                    // assets, RemoteInfoTask for any other uri.
                    final AudioItem currentItem = item;
                    trackInfoItem = currentItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            if (currentItem == trackInfoItem) {
                                // showTrackInfo posts the base dialog setup first. The runnable
                                // below is posted to the same handler afterwards, so it runs
                                // second: it overwrites the blank tag fields and shows the dialog
                                // again, which re-runs onPrepareDialog with the tags. An empty
                                // title keeps the item's title. Album, artist and year are copied
                                // even when null or empty, which hides those sections.
                                showTrackInfo(currentItem, TrackMetadata2.empty());
                                // The tags read replace the blanks that showTrackInfo left.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (title != null && title.length() > 0)
                                            trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Assets live under the playlist folder when one is set: folder music
                            // with uri a.mp3 opens music/a.mp3.
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix))
                                uri = prefix + "/" + uri;
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup ends and the dialog
                            // shows the item's title and description without tags, through the
                            // same posted steps as showTrackInfo.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(currentItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and the failure is
                // logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Null, or the shared empty
     * instance compared by identity, gives the plain title and an empty status text. Otherwise the
     * song title goes below the item title after a blank line, so Radio with song Tune gives
     * Radio, an empty line, then Tune. The status text lists online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // online 0 reads as offline, and any other value as online.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * Ends a lookup. Task and item are cleared at once, so onSaveInstanceState and onDestroy no
     * longer see a running lookup, and any other pending callback fails its identity check. The
     * dialog switch is posted to the handler: progress dialog removed, fields filled, scroll
     * reset, info dialog shown, and an event logged whose label depends on differsFromLastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Audio", "Show Track Info", differsFromLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the task with interruption and clears trackInfoItem, so a
                // late callback fails its identity check. removeDialog makes the next showing
                // build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so the next saved
                                // state does not restore it.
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
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waiting = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the write-settings screen, access is checked again with canWriteSettings rather than
     * through resultCode. If access was granted and a request is pending, setSoundWithPermission
     * continues with the storage step; otherwise the pending request is dropped. Every result then
     * reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) return;
        // Play hands the activity's playlist to the service and starts its current index (0
        // without a playlist), with player type 0.
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio272397_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio272397");
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (v.getId() == R.id.prev) {
            // Previous and next go to the service when it is on this playlist. Otherwise they only
            // move the playlist's own current index and redraw the rows, without starting
            // playback. With no playlist, a toast is shown.
            if (isCurrentPlaylistPlaying()) {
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

        } else if (v.getId() == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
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

        } else if (v.getId() == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (v.getId() == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index and group ids carry the action, as set in
        // onCreateTrackContextMenu. An id of -1 is not one of ours.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The item is stored and the progress dialog shown, and onPrepareDialog then starts the
        // lookup. This returns true even without a playlist or item.
        if (groupId == SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound action first needs system write-settings access. With it, the storage
            // permission step runs. Without it, requestWriteSettingsPermission asks first and
            // onActivityResult resumes. A disabled menu flag makes the entry do nothing.
            case RINGTONE_MENU: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_FILE_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_PERMISSION_RINGTONE, index);
                    }
                }
                break;
            }
            case NOTIFICATION_MENU: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_FILE_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            }
            case ALARM_MENU: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_FILE_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_PERMISSION_ALARM, index);
                    }
                }
                break;
            }
            case SHARE_MENU: {
                if (shareMenuEnabled) {
                    String text = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            text = buildListeningText(selectedItem);
                            // An item that yields no text falls back to the listening_to string
                            // with the fallback title.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackLabel));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads a track and plays it when done. A PLAY intent for AudioService carries the
            // index, player type, playlist id, manager prefix, title, and a PendingIntent that
            // reloads the saved playlist file. That intent is wrapped in another PendingIntent and
            // given to the cache service.
            case PLAY_DOWNLOAD_NAVIGATE_MENU: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep each PendingIntent
                        // distinct; equal intents with equal codes would otherwise resolve to the
                        // same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio272397_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio272397_PlaylistManager.createLoadIntent(this, "Audio272397_playlist.json");
                        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly. Before it connects, the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio272397_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio272397");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay; live streams and items that are not downloadable
            // are skipped.
            case DOWNLOAD_TRACK_MENU: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancel has no intent fallback, so it needs the bound cache service.
            case CANCEL_DOWNLOAD_MENU: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case PLAY_TRACK_MENU:
            case PLAY_TRACK_CONFIRM_MENU: {
                playTrack(index);
                getEventName();
                getString(R.string.Audio272397_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio272397");
                break;
            }
            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds.
            case PAUSE_TRACK_MENU: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_TRACK_MENU: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // If the row is the service's current track, reset rewinds the service and, when the
            // cache service is bound, zeroes the saved cache progress. Otherwise only the cache
            // progress is zeroed. The rows are redrawn only if something was reset.
            case RESET_TRACK_MENU: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion uses the bound cache service or, before it connects, a DELETE intent.
            case DELETE_TRACK_MENU: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds "Title (Album, Artist, Year)", listing only the parts present, e.g. "Title (Artist)".
     * A web url is appended after a space. A missing title falls back to the uri alone. A
     * non-empty result is wrapped in the listening_to string, else "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String unhtmledTitle = item.title;
            if (unhtmledTitle != null && unhtmledTitle.length() > 0) {
                String unhtmledAlbum = item.album;
                String unhtmledArtist = item.artist;
                String unhtmledYear = item.year;
                boolean hasAlbum = unhtmledAlbum != null && unhtmledAlbum.length() > 0;
                boolean hasArtist = unhtmledArtist != null && unhtmledArtist.length() > 0;
                boolean hasYear = unhtmledYear != null && unhtmledYear.length() > 0;
                // Example: title Song, album Live, year 1999 and no artist gives Song (Live,
                // 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    text += unhtmledTitle + " (";
                    if (hasAlbum) {
                        text += unhtmledAlbum;
                        if (hasArtist)
                            text += ", " + unhtmledArtist;
                        if (hasYear)
                            text += ", " + unhtmledYear;
                    } else if (hasArtist) {
                        text += unhtmledArtist;
                        if (hasYear)
                            text += ", " + unhtmledYear;
                    } else if (hasYear) {
                        text += unhtmledYear;
                    }
                    text += ")";
                } else {
                    text += unhtmledTitle;
                }
                // The uri is added only for titled items; an untitled item already uses the uri as
                // its whole text.
                if (item.isUrlVisible()) {
                    String uri = item.uri;
                    if (text.length() > 0) text += " ";
                    text += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then gets a playlist. When
     * the manager is idle, an expandable playlist is requested with LOAD and any other is built
     * directly from the resource arrays. When the manager is busy, its broadcast result is
     * awaited. Colors and the banner come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio272397_activity_title);
        // The controls stub is replaced by the music_controls layout; NO_ID leaves the inflated
        // view with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) previous.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);
        // Fixed size tells RecyclerView that changes to its rows do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was up or a lookup was in progress; in
        // either case, the playlist reload below uses a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status restores the title text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not replay the launch request.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;
        // isSavingOrExpanding prevents a second request while the manager is working; its
        // broadcast will deliver the playlist instead.
        if (!Audio272397_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272397_track_types, R.array.Audio272397_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built here from the four resource arrays with
                // the stored modes, and refreshPlaylistView shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio272397/playlist_52";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio272397_track_files,
                        R.array.Audio272397_track_titles,
                        R.array.Audio272397_track_descriptions,
                        R.array.Audio272397_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy still works out refreshNeeded, while a
            // recreation keeps the saved flags. If the manager is expanding, the refresh animation
            // is shown, or replayed by onCreateOptionsMenu if the menu is not ready yet.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272397_track_types, R.array.Audio272397_track_files);
            }
            if (Audio272397_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The share item is shown as an always-visible icon or removed. The refresh item is kept only
     * when refreshNeeded is set, and an animation requested earlier is replayed. The base class's
     * createOptionsMenu completes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and clears trackInfoItem so late callbacks fail their identity check,
     * stops the blink timer and drops the service reference. Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries call setShuffleMode but leave handled false, so the superclass also sees
     * them. The repeat entries count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshPlaylistView scrolls back to it
                // after the expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio272397_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio272397");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text, plus the item uri when its
            // url is visible. Failing that, it uses the activity's current item through
            // buildListeningText, and last the fallback title.
            case R.id.share: {
                String audioDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String unhtmledTitle = audioService.getNowPlayingText();
                    if (unhtmledTitle != null && unhtmledTitle.length() > 0 && !unhtmledTitle.equals(getString(R.string.no_track))) {
                        audioDescription = getString(R.string.listening_to, unhtmledTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (audioDescription.length() > 0) audioDescription += " ";
                        audioDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioDescription = buildListeningText(playlist.getCurrentItem());
                }
                if (audioDescription.length() == 0) {
                    audioDescription = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackLabel));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback snapshot each time the activity leaves the
        // foreground.
        saveListState();
        configChanging = false;
    }

    /**
     * Finishes setItemAsSound with the index stored before the prompt, and only when the first
     * result is a grant. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_FILE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_FILE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_FILE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, re-syncs with the manager's saved status: EXPANDED expands again,
     * SAVED loads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio272397_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks the retained-instance path of a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. trackInfoItem is stored only during a lookup, and the
     * dialog's scroll is read from the live view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds AudioService with the START action unless it is bound or
     * pending, and binds AudioCacheService. It registers each of the three receivers once and
     * refreshes the player, which shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether the bind was accepted, so the flag records an accepted
            // request before onServiceConnected also sets it.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // ensure that we have broadcast receivers to the audio player
        if (serviceReceiver == null) {
            // Receivers are created only when null, and onStop unregisters and nulls each one, so
            // every registration pairs with onStop.
            final IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already busy, cancels
     * the cache task, unbinds both services and unregisters the receivers. It then drops cached
     * views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !(Audio272397_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // remove broadcast receivers
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Receives SetRingtoneService results: success needs no action, and an ERROR shows its message
     * extra as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio272397.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED swap in the manager's playlist, keep
     * the stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion. An
     * ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylistPlaying;
            if ("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds the old one, so the new copy must follow into
                // the service.
                currentPlaylistPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the stored preferences override whatever
                // the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saved back at once, so the file matches the modes just applied.
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentPlaylistPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // There is no save here, since the expand request already asked the manager to
                    // save after expanding.
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dradatec.karamna.Audio272397.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the player from AudioService broadcasts, and ignores them all while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button, with the new title, a zeroed bar
                    // and the label held visible.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and buttons and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the once-a-second updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    // Paused starts blinking the current time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Otherwise, while the service is stopped, the text is
                // blanked unless the title reads no_track, matching the Stopped case.
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the player is doing. The activity field must be set before execute. doInBackground
     * reads the activity's fields on the background thread and stops early when cancelled, and
     * onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio272397 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean keepInCache = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item.
                    AudioItem audioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(audioItem);
                            if (activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is dropped when caching is off or the file is
                                // gone. A DOWNLOADED state without the flag gets the flag when
                                // caching is on and the file exists, and otherwise falls back to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepInCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepInCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are downloaded when auto-download is on, provided
                                // they are downloadable and not live. A PLAYING or STREAMING
                                // record on any item other than the one playing becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !sameItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips it without
                            // marking a change.
                            if (playlistIsPlaying && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepInCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepInCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only if the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
