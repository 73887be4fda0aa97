/*
 * Runs a screen that lists one fixed set of audio tracks and drives playback of them through a
 * bound AudioService, while an AudioCacheService handles downloads and cached files. The track
 * list comes either straight from resource arrays or from a playlist manager service that loads,
 * expands and saves it as JSON. Results come back as local broadcasts, which the three receivers
 * turn into playlist swaps and UI updates. The seek bar, title, time labels and play/pause buttons
 * follow the service only while it holds this screen's playlist; otherwise they show the idle "no
 * track" state. Per-track context menu actions cover ringtone, notification and alarm sounds
 * (behind a write-settings and storage permission chain), sharing, a track info dialog fed by
 * background tasks, and cache operations.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the control buttons and as both item listeners of the
 * PlaylistAdapter, which setupPlaylistView creates with this activity in all three listener slots.
 */
@SuppressWarnings("deprecation")
public class Audio73469 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one ad policy is shared by every instance of this screen; isAdAllowed asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Background colour of the music controls bar, set only when applyThemeColor gets a colour
     * other than -1.
     */
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string tells whether the title shows a real track or status message or the
     * idle placeholder. It is saved and restored with the instance state.
     */
    private String statusText;

    // Local BroadcastReceiver for entire application
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code checks isPlayingPlaylist or null rather than serviceBound
     * before using it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is true once the connection callback ran; serviceBindRequested is true from the
     * bindService call on. onStart binds only when both are false, and onStop unbinds when either
     * is true, then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the boolean returned by bindService in onStart and is set again on connect, so a
     * failed bind leaves it false and onStop does not unbind.
     */
    private boolean cacheServiceBound;

    /**
     * The list shown by the adapter. PlaylistManagerReceiver replaces it with the manager's
     * current playlist, and onServiceConnected swaps in the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader infoLoader;
    /**
     * Computed from the track type and file resource arrays; when true the list goes through the
     * manager service (load, expand, save on stop) and a refresh action is offered.
     */
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean isRetaining;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting icon colours; applyThemeColors, called at the end of onCreate, overwrites both from
     * the toolbar theme or a given text colour.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Track index passed to ResourceHelper.getTitle when share text would otherwise be empty.
     */
    int savedTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. setupPlaylistView or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * View references cached by the setters below and looked up lazily; onStop nulls seekBar and
     * trackTitleView so they are found again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh item of the options menu, held only when needRefreshAction kept it; its action
     * view is expanded to show progress while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem did not exist yet; onCreateOptionsMenu
     * starts the progress once the item is there. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog. The info task listeners and showTrackInfo fill them,
     * onPrepareDialog copies them to the views, and all of them are saved with the instance state
     * so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before PROGRESS_DIALOG is shown, read by
     * onPrepareDialog to start the fetch, and cleared when results arrive, the fetch fails or the
     * dialog is canceled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; canceling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status page gave no metadata; isNewBadHtml compares
     * against it so that stream is not fetched again. volatile keeps writes and reads of it
     * visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Sound type request code and track position waiting on a permission step; -1 in either means
     * nothing is pending. They carry the request across the rationale dialog, the system settings
     * screen and the permission result callback.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItemId = -1;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the list scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Decide which entries onCreateTrackContextMenu adds; the ringtone entry also needs a device
     * with a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;

    /**
     * Visibility the next blink tick will apply to the elapsed-time view.
     */
    private boolean titleBlinkOn = false;

    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the info fetch paths use it for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service broadcasts. onStart registers it with the LocalBroadcastManager
     * and onStop unregisters it, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this activity's playlist is the one in the service
            if (!isPlayingPlaylist()) return;

            // The STATE extra must hold the exact name of a PlaybackState constant; valueOf throws
            // for any other string.
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dradatec.karamna.extra.STATE");

                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows at once, and the
                    // position resets to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        stopTitleBlink();

                        // Clears the title only when it holds something other than the no_track
                        // placeholder, so a stopped player leaves an empty title rather than the
                        // last track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reloads duration and position and restarts the
                        // one-second progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        // Paused playback makes the elapsed-time view blink until playback resumes
                        // or stops.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Update the list UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws the rows so the playing, paused or stopped marks follow the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and elapsed time to the position the service reports, if the
                    // seek bar exists.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // If service is stopped, user clicked stop, so remove the status text
                    if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // A stopped service with a real title on screen means the user stopped
                        // playback, so the title is cleared instead of showing the late text.
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot until the next setTrackTitle call replaces
                // it.
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service for load, expand, save and error,
     * registered and unregistered together with the other receivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service only gets the new playlist if it holds none or this one
                boolean playing_this_playlist = false;
                // Decided before the playlist field is replaced, because afterwards the comparison
                // would be made against the new list.
                if (audioService != null) {
                    playing_this_playlist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Read before the swap so the modes in effect now carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newList = Audio73469_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view is rebuilt so the service's current index and state are
                    // already copied into the new list.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Writes the loaded list back through the manager and makes it the manager's
                    // current playlist.
                    savePlaylist();

                    // Uses the flag taken before the swap; true also when the service held no
                    // playlist at all.
                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the blink for a paused track, since refreshPlaybackUi only handles
                    // the playing case.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except nothing is saved here (the expand request
                // asked the manager to save) and the refresh progress is stopped whether or not a
                // list came back.
                boolean playing_this_playlist = false;
                if (audioService != null) {
                    playing_this_playlist = audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newList = Audio73469_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only a failed expansion
                // needs handling here: it stops the refresh progress so the spinner does not run
                // forever.
                String status_string = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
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

    /**
     * Reports only failures of the ringtone service with a long toast; success is silent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73469.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Despite the name, each tick toggles the elapsed-time view between visible and invisible. It
     * is started when playback is paused and stopped by stopTitleBlink, which also forces the view
     * visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /* This method might be called without a bound service */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop nulls the field; without a seek bar there
        // is nothing to update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The controls are live only when the service is bound and holds this screen's playlist;
        // in every other case they are disabled and reset to the idle state below.
        boolean hasMediaService = (audioService != null) && isPlayingPlaylist();

        if (hasMediaService) {

            seekBar.setEnabled(true);

            // Without a track the bar just goes to 0 and keeps its previous maximum.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // If we didn't set the title, or there's a status message, set the correct title
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                // -1 means the service has no position yet; the same rule holds for the duration
                // below.
                int seek_pos = audioService.getCurrentPosition();
                if (seek_pos != -1) {
                    seekBar.setProgress(seek_pos);
                    setCurrentTimeText(TimeFormatter.format(seek_pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second poll only while audio plays; progressUpdater reposts
                // itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // Installed on every refresh. Only drags by the user seek, and only when the service
            // plays this list; otherwise the time label still follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Always update the time text
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Buttons follow the service's real state, not the requested one.
            updatePlayPauseVisibility(audioService.isPlaying());

        } else {
            // Idle state: disabled bar, zeroed times, play button, placeholder title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service every 1000 ms while playing. It ends when the service reference is gone,
     * when onStop has nulled seekBar, or when playback is no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // If the seekBar got destroyed since we posted this, just return
            if (seekBar == null) {
                return;
            }

            // -1 means no position is available, so the time shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * -1 as the background colour means none was supplied, so only the icon and text colours are
     * applied.
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Expands the refresh item's action view to show progress; if the options menu has not been
     * built yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any parked request, so a later menu build does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to save the current list to the JSON file the load and expand
     * requests use.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.dradatec.karamna.Audio73469.PlaylistManager.action.SAVE", null, Audio73469.this, Audio73469_PlaylistManager.class);
        service.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73469_playlist.json");

        // The manager takes the list to save from this static slot, so it must be set before the
        // service is started.
        Audio73469_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    /**
     * Needs the elapsed-time view; until it has been found the blinker is not stopped. Forcing the
     * view visible keeps it from ending up hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This screen never shows the navigation drawer.
     */
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Intro", artist "A", album "B" gives "Intro (A, B)". A streaming item
        // adds its URL after a space, and with no title only the URL is used. A non-empty text is
        // wrapped in the listening_to string; an empty one stays "", so callers use their fallback.
        String text = "";
        if (item != null) {
            String item_title = item.title;
            if (item_title == null || item_title.length() <= 0) {
                String item_url = item.uri;
                if (item_url != null && item_url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = false;
                boolean has_album = false;
                boolean has_year = false;
                if (artist != null && artist.length() > 0) has_artist = true;
                if (album != null && album.length() > 0) has_album = true;
                if (year != null && year.length() > 0) has_year = true;

                String new_text = item_title;
                if (has_artist || has_album || has_year) {
                    new_text += " (";
                    if (has_artist) {
                        new_text += artist;
                        if (has_album) {
                            new_text += ", " + album;
                        }
                        if (has_year) {
                            new_text += ", " + year;
                        }
                    } else if (has_album) {
                        new_text += album;
                        if (has_year) {
                            new_text += ", " + year;
                        }
                    } else if (has_year) {
                        new_text += year;
                    }
                    new_text += ")";
                }
                text = new_text;

                // Only items that report a visible URL get it appended after the title text.
                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // Example: text "Intro (A, B)" becomes the listening_to string formatted with it; an empty
        // text stays "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent service = new Intent("com.dradatec.karamna.Audio73469.PlaylistManager.action.LOAD", null, this, Audio73469_PlaylistManager.class);
        service.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73469_playlist.json");
        service.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(service);
    }

    /**
     * The group id of each entry names the action and the item id carries the track position;
     * onContextItemSelected decodes both. Groups used here: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu; a valid position with no item still gets the sound
        // entries under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes, such as a click that resolved to no row, are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) return;

        playTrack(index);

        String eventPrefix = getEventPrefix();
        String activityTitle = getString(R.string.Audio73469_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73469");
    }

    /**
     * Below Android M apps can write system settings without asking, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the shuffle icon and the saved
     * preference. Shuffling happens only when switching to SHUFFLE; SEQUENTIAL just sets the mode
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the local one, so a
                // list shared with the service after onServiceConnected is not shuffled a second
                // time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads first, so the preference
        // decides the effective mode from now on. commit writes synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode for repeat: the service gets the mode through its own setter,
     * then the local list, icon and REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then reused, so quick repeated taps update one
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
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
        return getString(R.string.Audio73469_activity_title);
    }

    /**
     * Whether ads may show is left entirely to the shared ad policy.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * Colours the control icons and texts: play, pause, previous, next, title and both time labels
     * get the active colour, while shuffle and repeat start with the inactive colour until their
     * update methods recolour them per mode.
     */
    private void applyThemeColors(int textColor) {
        // -1 means no text colour was given, so the primary text colour of the toolbar theme is
        // used; if that theme attribute resolves to 0 the previous colour stays.
        if (textColor == -1) {
            int theme_id = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme_id));
            }
        } else {
            activeIconColor = textColor;
        }
        // The inactive colour falls back to the active one when no toolbar theme is found below.
        inactiveIconColor = activeIconColor;

        int theme_id = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme_id), activeIconColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeIconColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeIconColor);
        }

        ImageView prevIconView = (ImageView)findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIconView = (ImageView)findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here; updateShuffleIcon and updateRepeatIcon
        // later switch them to the active colour for the on modes.
        ImageView shuffleIconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeIconColor);
        }
    }

    /**
     * The time and title setters find their view on first use and do nothing if it is absent from
     * the layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the saved status stays right even when the
     * title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display name for toast messages; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the category and appends a suffix, giving "audio_event".
     */
    private static String getEventPrefix() {
       return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays through the manager service,
     * which saves the result and answers with PLAYLIST_EXPANDED or an ERROR broadcast carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start the service
        Intent serviceIntent = new Intent("com.dradatec.karamna.Audio73469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73469_PlaylistManager.class);

        // The shell carries the fixed id and the effective shuffle and repeat modes so the
        // expanded list keeps them; its tracks come from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio73469.this);

        expander.id = "Audio73469/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode mode = getEffectiveShuffleMode();

        Playlist.RepeatMode repMode = getEffectiveRepeatMode();

        expander.shuffleMode = mode;
        expander.repeatMode = repMode;

        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        // Set the playlist right away so the service can read it while expanding
        Audio73469_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The service receives resource ids, not values, and reads the four parallel arrays
        // (files, titles, descriptions, types) itself.
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73469_track_files);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73469_track_titles);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73469_track_descriptions);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73469_track_types);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73469_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Show refresh progress
        startRefreshProgress();
    }

    /**
     * Supplies the layout the base activity installs as content.
     */
    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first call and afterwards hands it the new playlist, so the
     * RecyclerView keeps one adapter for its lifetime.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73469);
            recyclerView.setAdapter(playListAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved position
        restoreListScroll();

        // Autoplay needs both a playlist and a bound service; without the service,
        // onServiceConnected handles the pending request instead.
        boolean same_tracks = true;
        if (playlist != null && audioService != null) {
            // Autoplay starts only while the service is still loading, is stopped, or is paused on a
            // different list, so a track the user is already hearing is not interrupted from here.
            if (autoPlayTrack >= 0) {
                same_tracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isStopped()
                        || (audioService.isPaused() && !same_tracks)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // The pending flag plays the first track, but not over a stopped service or a
                // paused one on this same list.
                same_tracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same_tracks)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Plays one track of this list through the service. The service must be bound; without it,
     * only the local current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter lookup validates the index: no item at that position means no playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service always gets this list, replacing whatever it held, and starts at position 0
        // without its own autoplay.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The play action is built from the service's own action string and class, with the track
        // index as extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

        startService(intent);

        // Forces refreshPlaybackUi to fetch the title from the service instead of keeping an old
        // status message.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the same intent and the UI refresh
        // happens in onServiceConnected.
        if (serviceBound == false) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * One preference file for player modes, separate from the activity-private preferences used
     * for the list scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: saved mode, then the local list, then the service, then SEQUENTIAL.
     * Because the saved value defaults to SEQUENTIAL, the fallbacks run only when
     * getPlayerPreferences returns null; getEffectiveRepeatMode works the same way with OFF.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name, or valueOf throws; a missing
            // key yields SEQUENTIAL.
            shuffle = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeat;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the local playback state and current track to the
     * activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example with an empty list, is stored as row 0.
        int first_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first_visible == RecyclerView.NO_POSITION) {
           first_visible = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", first_visible);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Connection to the playback service, used by onStart and by playTrack when they bind.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through its reference; a null result leaves
            // audioService null and the checks below skip the playlist work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Restarts the blink for a paused track, since refreshPlaybackUi shows the paused
            // state without blinking.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Three cases follow: an empty service gets this list, a service on the same playlist
            // lends its own instance to this screen, and a service on another playlist is left
            // untouched while this list is only displayed.
            if (playlist != null && audioService != null) {
                Playlist service_list = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(service_list));
                if (service_list == null || service_list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(service_list)) {
                    // Sharing the service's instance keeps the current index, order and state the
                    // same on both sides.
                    playlist = service_list;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_list);
                    }
                }

                // An explicit autoplay track plays only under the guard taken above and is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // The pending flag plays the first track without the guard.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are set last, once the service's modes can count in the effective mode lookup.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Gate for most playback UI: true only when the service is known and holds the same playlist
     * as this screen.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null
                || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Connection to the cache service. On connect it switches the service to the shared cache file
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73469_cache.dat");
        }

        // Also drops the info loader reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        final int WHICH_BUTTON = View.VISIBLE;
        final int OTHER_BUTTON = View.GONE;
        boolean is_playing = playing;
        // A service playing another playlist still shows play here.
        if (!isPlayingPlaylist()) is_playing = false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(is_playing ? OTHER_BUTTON : WHICH_BUTTON);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(is_playing ? WHICH_BUTTON : OTHER_BUTTON);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a list; when the service holds no playlist, the new one
        // is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist existing_playlist = audioService.getPlaylist();
            if (existing_playlist != null) {
                Playlist.clearCache();

                // A list equal to the one the service holds needs no index matching; it still gets
                // the service's state and is handed over.
                if (!existing_playlist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps it; the new list is not handed over.
                    if (!existing_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The existing index is kept only if the new list's item there is the track the
                    // service is on. Otherwise that track is looked up in the new list, first as
                    // an item and then by its URL; -1 means it was not found.
                    int current_index = existing_playlist.getCurrentIndex();
                    if (current_index == -1
                            || !newPlaylist.isValidIndex(current_index) || !AudioItem.isSameTrack(newPlaylist.getItem(current_index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current_index = newPlaylist.indexOf(item);

                            if (current_index == -1) {
                                current_index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            current_index = -1;
                        }
                    }

                    // Example: the service is on track X at index 4, and in the new list index 4
                    // holds Y while X sits at 2. The check at index 4 fails, indexOf(X) returns 2,
                    // so the new list's current index becomes 2. A -1 result leaves the current
                    // index as it was.
                    if (newPlaylist.isValidIndex(current_index)) {
                        newPlaylist.setCurrentIndex(current_index);
                    }
                }

                // The new list takes over whether the service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing; onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it at once.
         */
        Audio73469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoDelete holds the auto-download setting; when it is on, queued remote tracks
                // start downloading below.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDelete = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Outside the playing playlist, AudioItem.empty() is used instead of the
                    // service's item for the per-track comparison.
                    boolean viewingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = viewingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();

                    // Checks isCancelled on each item so onStop's cancel ends the loop early.
                    for (int index = 0; index < playlistCount; ++index) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Pinned entries are only unmarked when their file is gone or caching
                            // is off; a present file leaves them as they are.
                            if (cacheItem.pinned) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // DOWNLOADED entries are confirmed when the file exists and reset
                                // to NONE otherwise; either way the row counts as changed.
                                boolean exists = cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (exists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state comes from the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued remote tracks that are not live streams start downloading.
                            if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on a track the service is not on is
                                // reset to STOPPED.
                                if (!viewingCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track is re-marked STREAMING, PLAYING or PAUSED on every
                        // pass, so a pass during playback always reports a change.
                        if (viewingCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying())  {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only file checks run: pinned tracks with their file
                    // and entries in other states are skipped, everything else reaches changed =
                    // true.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.isInCache(url)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (exists) {
                                    continue;
                                } else {
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (exists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean; a canceled task does not touch the list.
            boolean changed = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request, then either asks for storage permission (after a rationale
     * dialog when Android asks for one) or, if already granted, sets the sound at once and clears
     * the pending state. The sound type doubles as the permission request code.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingPermissionItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale path requests with pendingPermissionType as the code, which holds the
            // same value as type here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio73469.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItemId = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult, where the request code picks
                // the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm sounds; any other code
                // just clears the pending state.
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Explains the need to the user, then opens the system screen where this app may be allowed to
     * modify system settings; onActivityResult resumes with the storage step when that succeeded.
     */
    private void requestSettingsPermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingPermissionItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permission_intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permission_intent.setData(Uri.parse("package:com.dradatec.karamna"));

                                // REQUEST_SETTINGS lets onActivityResult tell this return apart
                                // from other results.
                                startActivityForResult(permission_intent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                    }
                });
    }

    /**
     * OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with the active colour, so the tint tells OFF
     * from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int icon_id = R.drawable.ic_repeat_black_24dp;
        int color;
        switch (newMode) {
            case OFF:
                icon_id = R.drawable.ic_repeat_black_24dp;
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                color = inactiveIconColor;
                break;

            case ONE_TRACK:
                icon_id = R.drawable.ic_repeat_one_black_24dp;
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                color = activeIconColor;
                break;

            case ALL_TRACKS:
                icon_id = R.drawable.ic_repeat_black_24dp;
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // Applied after the switch, so this tint is the one that stays.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL resets to the shuffle icon in the inactive colour; SHUFFLE keeps the current
     * drawable and only switches to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        int icon_id = R.drawable.ic_shuffle_black_24dp;
        int color;
        switch (newMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(icon_id));
                imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of every info fetch: clears the fetch state, then on the handler's main thread
     * removes the progress dialog, fills the dialog texts and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {

        // Cleared at once so a late cancel of the progress dialog no longer touches this fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio73469.this.removeDialog(PROGRESS_DIALOG);

                    String infoText = "";
                    // Null means the fields were already filled from the file's tags, with the
                    // item title used when no title was found. The object empty() returns, compared
                    // by identity, counts as no metadata; then just the item title is shown.
                    if (trackInfo == null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackInfoTitle = item.title;
                        }
                    } else if (trackInfo == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                    } else {

                        // With stream metadata, the title shows the item title and the stream's
                        // song title two line breaks apart, and the status text lists online
                        // state, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String line_separator = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + line_separator + line_separator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        infoText =
                                getString(trackInfo.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line_separator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + line_separator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners)
                                + line_separator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)
                                + line_separator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }

                    // Stays empty for files and for streams without metadata, so onPrepareDialog
                    // hides the stream status row.
                    trackInfoShoutcast = infoText;

                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // their rows.
                    if (trackInfo != null) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // The description always comes from the playlist item, and a new dialog starts
                    // scrolled to the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the URI differs from the last stream whose status page failed; a null URI gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Only the fully mounted state counts, so read-only media fails this check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order (storage mounted, playlist present, item found, not a live stream, phone
     * needed for ringtones), each ending with a toast; only then does SetRingtoneService get the
     * item, folder and type. Failures come back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int curPosition, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(curPosition)) {
                item = playlist.getItem(curPosition);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        boolean has_service = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phone_type = tm.getPhoneType();
            if (phone_type == TelephonyManager.PHONE_TYPE_NONE) {
                has_service = false;
            }
        }
        return has_service;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are inflated before their buttons are looked up, the
        // RecyclerView exists before any playlist is set up, and colours come last, once every
        // view is in place.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73469_activity_title);

        boolean showing_track_info = false;

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The recycler view must exist in the layout; several methods use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog texts, status text, progress flags and expandability. A pending info
        // fetch counts as showing track info, which sets the playlist max age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                showing_track_info = true;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showing_track_info = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreating the activity after rotation does not
            // start the track again.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;

        // When the manager service is idle, a non-expandable list is built here directly from
        // resources, while an expandable one is loaded from its saved file. When the manager is
        // busy, its broadcast will deliver the list, and progress shows if it is expanding.
        if (!Audio73469_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio73469_track_types, R.array.Audio73469_track_files);

            if (!playlistIsExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio73469/playlist_11";

                expander = expander.withResources(
                        this,
                        R.array.Audio73469_track_files,
                        R.array.Audio73469_track_titles,
                        R.array.Audio73469_track_descriptions,
                        R.array.Audio73469_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                Playlist.RepeatMode repMode = getEffectiveRepeatMode();

                expander.shuffleMode = mode;
                expander.repeatMode = repMode;

                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupPlaylistView();
            } else {
                needRefreshAction = true;

                // Reload the playlist if it is more than a day old, unless track info is being shown
                long max_age = showing_track_info ? 0 : (1000 * 60 * 60 * 24);
                // Milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, one day.
                loadPlaylistIfStale(max_age);
            }
        } else {
            // Expandability is recomputed only on a fresh launch; after recreation it came from
            // the saved state.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio73469_track_types, R.array.Audio73469_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio73469_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        //
        // Get the display rotation
        //
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no explicit text colour, so the toolbar theme decides.
        applyThemeColors(-1);
    }

    /**
     * Shows the banner again in the same layout each time the base class loads content ads.
     */
    @Override
    public void loadContentAd() {
        super.loadContentAd();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the track info dialog around an inflated view kept in trackInfoView, and the
     * indeterminate progress dialog shown while info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears the flag, so it
                                // is not reopened after recreation.
                                Audio73469.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio73469.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog ringtoneProgressDialog = new ProgressDialog(this);
                dialog = ringtoneProgressDialog;
                ringtoneProgressDialog.setMessage(getString(R.string.getting_track_info));
                ringtoneProgressDialog.setIndeterminate(true);
                ringtoneProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling the progress dialog stops the running fetch and forgets its
                        // item; with no fetch running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            Audio73469.this.removeDialog(PROGRESS_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fills the views from the saved fields each time the dialog is shown; a title that is
            // null or empty shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                }


                // Artist, album, year, stream status and description rows each use the same rule:
                // heading, divider and text are shown when the value is non-empty and set GONE
                // otherwise.
                View itemView, lineView;
                {
                    itemView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (itemView != null) itemView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null) itemView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                {
                    itemView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (itemView != null) itemView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null) itemView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    itemView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (itemView != null) itemView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null) itemView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                {
                    itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (itemView != null) itemView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null) itemView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                {
                    itemView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (itemView != null) itemView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (itemView != null) itemView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Preparing the progress dialog starts the fetch for pendingTrackInfoItem; every path
            // ends in showTrackInfo or in removing the dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch their status page by URI, unless that URI is the last one
                // that failed, in which case the item shows without metadata.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {

                        pendingTrackInfoItem = item;
                        HtmlFetchTask streamTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // A failed status page is recorded, so it is not fetched again.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata != null ? metadata : TrackMetadata2.empty());
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // An empty metadata object makes showTrackInfo show just the item title.
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // File tags fill the dialog fields first; passing null to showTrackInfo tells it
                // they are already set.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset drops the fetch state and removes the progress
                        // dialog on the main thread, showing no info dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio73469.this.removeDialog(PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are read through their URI.
                RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so the dialog is removed and the failure
            // logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio73469.this.removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything the dialogs and progress indicator need to show the same state after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so only an open info dialog updates it.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        isRetaining = false;
    }

    /**
     * Binds the playback and cache services, registers the three receivers, and refreshes the
     * controls, which show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, Audio73469.this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The result of bindService is stored, so a failed bind does not count as bound.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * On return from the background, an expandable list is expanded again if the manager last
     * finished an expansion, or reloaded if it was saved and is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73469_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Undoes onStart: saves the list when the manager is idle, cancels the cache task, unbinds
     * both services, unregisters the receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio73469_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested too, since bindService registered the connection
        // at call time.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The service connection starts the blink again after the next bind if playback is paused.
        stopTitleBlink();
        // Dropping these references makes the next refresh look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled false passes the item on to the base class; the shuffle items change the mode and
     * then fall through to it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items are applied only when a playlist exists; otherwise the base class sees
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, then starts a fresh expansion with its progress
            // indicator.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                String eventPrefix = getEventPrefix();
                String activityTitle = getString(R.string.Audio73469_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio73469");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                String text = "";
                // A service with a track shares its now-playing text plus the URL when visible;
                // otherwise the local current track's text is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (text.length() > 0) text += ' ';
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to share falls back to the title of savedTrackIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, savedTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            // The stop action goes to whatever the service is playing, even another playlist.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Drops the share item unless showShareAction is set and the refresh item unless a refresh is
     * needed, then starts any parked refresh progress now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat radio items that match the effective modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Unknown repeat modes check the off item.
                Playlist.RepeatMode repMode = getEffectiveRepeatMode();
                int resId;
                switch (repMode) {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes context menu choices: the item id is the track position and the group id the action.
     * Sound, share and info groups come from onCreateTrackContextMenu; the other group numbers
     * trigger playback and cache actions with the same encoding.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;

        // An invalid position means the item is not one of these track entries.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // From Android M on, write-settings access is needed first; once it is there, the
                // storage permission step follows.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_RINGTONE, position);
                } else {
                    requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                }
                break;

            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;

            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                } else {
                    requestSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                }
                break;

            case 4:
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Track text empty (no title and no URL) falls back to the savedTrackIndex
                        // title.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ResourceHelper.getTitle(this, savedTrackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            // Opening the progress dialog starts the info fetch for this item in onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 15:
            case 14:
                playTrack(position);

                getEventPrefix();
                getString(R.string.Audio73469_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73469");
                break;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets saved progress to 0: the current track also seeks to the start, another track
            // just has its cache progress cleared. The list redraws when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean clear_progress = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        clear_progress = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            clear_progress = true;
                        }
                    }
                    if (clear_progress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads a remote non-live track and has the cache service fire a PLAY intent for
            // it when done, along with a pending reload of this playlist so the cached file shows.
            case 11:    // Play and download in background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist playlist_copy = playlist;
                        String itemTitle = audioItem.title;

                        // Create the PendingIntent to get back here
                        Intent updateIntent = new Intent(
                                "com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track, player type, playlist id, manager
                        // prefix and, when present, the title, so the service can rebuild the
                        // context after the download.
                        updateIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        updateIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (playlist_copy != null) {
                            updateIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist_copy.id);
                        }
                        updateIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73469_PlaylistManager.prefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            updateIntent.putExtra("com.dradatec.karamna.extra.TITLE", itemTitle);
                        }

                        // Make sure we update the playlist after we cache the item
                        Intent playlistUpdateIntent =
                                Audio73469_PlaylistManager.loadIntent(this, "Audio73469_playlist.json");
                        // Separate request codes from RequestCodes.next keep the two
                        // PendingIntents from being merged.
                        PendingIntent playlistUpdatePendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), playlistUpdateIntent, 0);
                        updateIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", playlistUpdatePendingIntent);

                        PendingIntent updatePendingIntent =
                                PendingIntent.getService(this, requestCode, updateIntent, 0);

                        if (updatePendingIntent != null) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {

                                audioCacheService.startDownload(audioItem.uri, false, true, updatePendingIntent);

                            } else {

                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", updatePendingIntent);

                                startService(intent);
                            }

                            String eventPrefix = getEventPrefix();
                            String activityTitle = getString(R.string.Audio73469_activity_title);

                            Analytics.logEvent("Audio", "Play", "Audio73469");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Plain download without playback, direct or by intent like the case above.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; there is no intent path for it.
            case 13:    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                success = super.onContextItemSelected(item);
                break;
        }
        return success;
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service, while previous and next
     * only move the local selection when the service is not on this list. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Play always hands this list to the service and starts at the local current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           Audio73469.this,
                                           audioService.getClass());

                if (playlist != null) {
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                startService(intent);

                String eventPrefix = getEventPrefix();
                String activityTitle = getString(R.string.Audio73469_activity_title);

                Analytics.logEvent("Audio", "Play", "Audio73469");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not on this list, previous and next only move the highlighted
            // row without playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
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
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode, so it follows the saved preference.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    // Request identifier
    private final static int REQUEST_SETTINGS = 50;

    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Equal to context menu groups 1 to 3 and used as permission request codes, so the result
     * callback knows which sound type to set.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Dialog ids share values with the request codes, but they are compared only within
     * showDialog.
     */
    private final static int PROGRESS_DIALOG = 3;
    private final static int TRACK_INFO_DIALOG = 2;

    /**
     * Back from the system settings screen: if writing is now allowed, the pending request moves
     * on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItemId != - 1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later request starts clean.
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
    }
}
