/*
 * Shows a playlist of audio tracks in a list, with player controls that drive a bound AudioService
 * and cache actions that go through a bound AudioCacheService. The playlist is built directly from
 * resource arrays, or loaded and expanded by the Audio73468_PlaylistManager service, which answers
 * with local broadcasts; PlaylistManagerReceiver then swaps the list in, reconciles it with the
 * service through syncServicePlaylist and refreshes the adapter. Playback changes reach the UI
 * through AudioServiceReceiver broadcasts and a one-second progress poll on the seek bar.
 * Long-pressing a track opens a context menu that can set device sounds after the write-settings
 * and storage permissions, share the track, manage its cache entry, or show a track-info dialog.
 * onStart binds both services and registers the three receivers; onStop saves state, unbinds and
 * unregisters, so each visible period owns one set of connections.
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
import android.content.res.Resources;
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

import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for control buttons, track taps, track context menus, theme
 * color changes and playback errors; the adapter created in refreshPlaylistList receives this
 * instance for the listener roles.
 */
public class Audio73468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Holds the track rows; its adapter is created lazily in refreshPlaylistList and replaced list
     * contents go through adapter.setPlaylist.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position and to read the first fully visible row when
     * saving it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean retained;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored and compared against the no-track string.
     */
    private String statusText;

    /**
     * The activity's current playlist; it can be replaced by the service's own instance when both
     * describe the same playlist, so both sides then share one current index and state.
     */
    private Playlist playlist;
    private int primaryColor = -536870913;
    /**
     * True while the cache service is bound or a bind was accepted; onStart binds only when it is
     * false and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Bound player service, taken from the binder on connection; many methods check it for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Bound cache service; when it is null, cache actions fall back to starting the service with
     * an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is available, and the flag is saved
     * across recreation.
     */
    private boolean refreshProgressActive;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Passed to ResourceHelper.getTitle when a share text would otherwise be empty.
     */
    int lastSelectedIndex = -1;

    /**
     * Pending sound type (1 ringtone, 2 notification, 3 alarm) while the permission flow runs; -1
     * means nothing pending. It doubles as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that the pending sound request applies to; -1 when nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that rapid repeat or shuffle changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
     * decide whether to bind again.
     */
    private boolean serviceConnected = false;
    /**
     * Marks a bind that was requested but may not have connected yet, so onStart does not issue a
     * second bind and onStop still unbinds.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags decide which context menu entries appear and whether their selections are
     * acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareAction = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info callbacks
     * use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Last toolbar color applied by applyThemeColor; -1 inputs leave it unchanged.
     */
    private int toolbarColor;
    /**
     * These fields hold the content of the track-info dialog (id 2); they are written by the fetch
     * callbacks, saved in onSaveInstanceState and restored in onCreate so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); it is saved as a parcelable
     * while non-null and cleared when a fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats page produced no stats; the same uri is then not
     * fetched again. Declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource playlist needs the manager service to expand it; it controls saving in
     * onStop, reloading in onRestart and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Connection to the player service; on connect it decides whether the service adopts this
     * activity's playlist and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its get can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            // Controls are synced first so the seek bar and buttons reflect the service even if no
            // playlist is handed over.
            updatePlayerControls();

            // A paused service playing this activity's list resumes the blinking time label that
            // onStop stopped.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // The service's list is read before any handover so the autoplay guard below sees
                // the state it had on connect.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no list, or an empty one, adopts this activity's list without
                // starting playback.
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

                // autoPlayTrack comes from the launch intent; it is cleared whether or not it
                // played, so a launch autoplays at most once. Example: service paused on another
                // list with autoPlayTrack 2 plays track 2, while a playing service is left alone.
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
            // Icons are redrawn from the stored modes because the service may hold modes that
            // differ from the last drawn icons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept, so later calls still
            // reach the old object until the next connection.
            serviceConnected = false;
        }
    };
    /**
     * Connection to the cache service; each connect configures which file the service keeps its
     * cache records in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Each bind sets the service's current file to the shared cache file, then passes this
            // activity's own cache file to mergeAndDeleteFile.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73468_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheStatusMonitor = null;
        }
    };
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private PlaylistLoader cacheStatusMonitor;
    /**
     * Toggles the current-time label on each tick to mark a paused track; started when the service
     * reports Paused and stopped by resetTitleBlink, which also makes the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // The view may not be found yet, in which case the tick does nothing and the
                    // visibility phase is not advanced.
                    if (timeCurrentView != null) {
                        timeCurrentView
                                .setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );
    /**
     * Visibility the next blink tick applies; flipped after every tick that finds the label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Polls the service position once a second and moves the seek bar and time label; it re-posts
     * itself only while the service is playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // No service means no position to show; the chain stops here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrentText("0:00");
                }
                // The runnable is posted on the seek bar, so it runs on the main thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private static boolean isFirstLaunch = true;
    /**
     * Key for the list scroll position, stored in the activity's own preferences together with
     * CURRENT_TRACK and PLAYER_STATE.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys for repeat and shuffle mode names in the named preferences file read by getPrefs.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The following keys are saved-instance-state bundle keys written in onSaveInstanceState and
     * read in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by all instances; isAdAllowed asks it with the label none.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Setting a device sound needs mounted external storage; applyDeviceSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Static and taking the activity so CacheSyncTask can call it. True only when the cache
     * service is bound, the name is non-empty and the service's resolved path exists on disk.
     */
    private static boolean isCachedFile(Audio73468 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Expands the refresh item's action view to show progress; with no menu yet it only records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // menu not created yet: start once the refresh action exists
            pending = true;
        }
        // The flag stays true only when the spinner could not start, so onCreateOptionsMenu starts
        // it once.
        refreshProgressActive = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up on every call because onStop drops the cached reference.
     */
    private void updatePlayerControls() {
        // Without a seek bar in the layout nothing else is updated, including the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // When the service is missing or plays a different list, the controls are reset to an idle
        // state rather than showing another list's track.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setTimeCurrentText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            // Rows are redrawn so no row keeps a playing mark from the other list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Seeking is enabled only for this activity's active list.
        seekBar.setEnabled(true);

        // The maximum is set before the progress so the new position is not clamped to the
        // previous track's length.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no title view is cached, no status
            // exists or the status is the no-track text; otherwise an error or other message
            // stays. playTrack and onStop drop the cached view to force a refresh.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {

                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 positions and durations mean unknown and show 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrentText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setTimeCurrentText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTimeTotalText(TimeFormatter.format(duration));
            } else {
                setTimeTotalText("0:00");
            }
            // Starts the one-second poll while playing; the poll stops itself once playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is attached on each call and replaces the previous one.
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromTouch) {
                        // Only user drags seek; progress set by the poll or broadcasts arrives
                        // with fromTouch false and must not seek back.
                        if (fromTouch) {
                            if (audioService != null) {
                                // The service seeks only for this activity's list, but the label
                                // follows the thumb either way.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrentText(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }
                });

        // The service's playing state decides which of play or pause is visible;
        // updatePlayPauseVisibility also requires the list to be active.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * True when the service holds a playlist that isSamePlaylist reports as this activity's; most
     * controls act on the service only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shuffle on tints the current icon with the primary color; sequential and any other mode
     * restore the shuffle icon and use the secondary color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        int color = 0;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        // The SHUFFLE case keeps whatever drawable is set and only recolors it.
        switch (mode) {
            case SHUFFLE:
                color = primaryColor;
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off uses the repeat icon with the secondary color, all tracks the repeat icon with the
     * primary color, and one track the repeat-one icon with the primary color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        int color = 0;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            // Only this mode swaps in the single-track drawable, so the other cases set the plain
            // repeat icon back explicitly.
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73468.PlaylistManager.action.LOAD",
                null, this, Audio73468_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73468_playlist.json");
        // Age limit in milliseconds for the saved file; callers pass one day, 1000 × 60 × 60 × 24
        // = 86,400,000, or 0 when a track-info dialog is being restored.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the share text for an item. Example: title Song, album A, no artist, year 1999 gives
     * Song (A, 1999); a remote item then gets a space and its uri appended. With no title the uri
     * alone is used and nothing is appended.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String displayTitle = item.title;
            // An empty title falls back to the uri; if both are empty the result stays empty.
            if (displayTitle == null || displayTitle.length() <= 0) {
                displayTitle = item.uri;
                if (displayTitle != null && displayTitle.length() > 0) {
                    trackName = item.uri;
                }
            } else {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Album, artist and year that are present are joined by commas inside one pair of
                // parentheses, in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String trackDesc = displayTitle + " (";
                    if (hasAlbum) {
                        trackDesc = trackDesc + album;
                        if (hasArtist) {
                            trackDesc = trackDesc + ", " + artist;
                        }
                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDesc = trackDesc + artist;
                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc = trackDesc + year;
                    }
                    displayTitle = trackDesc + ")";
                }
                // Remote items carry their uri so the recipient can open the stream.
                if (item.isRemote()) {
                    if (displayTitle.length() > 0) {
                        displayTitle = displayTitle + " ";
                    }
                    displayTitle = displayTitle + item.uri;
                }
                trackName = displayTitle;
            }
        }
        // A non-empty name is wrapped in the listening-to string; an empty one yields an empty
        // string, which callers replace with a fallback.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Asks the manager service to write the current playlist to the playlist file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73468.PlaylistManager.action.SAVE", null, this,
                Audio73468_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73468_playlist.json");
        // The playlist is published through the manager's static slot before the intent is sent,
        // so the service has a list to save when it handles SAVE.
        Audio73468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink only when both the blinker and the label exist, and leaves the label visible
     * so a stop during an invisible phase does not hide the time.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
     * when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        // Preferences default to OFF, so a stored value is always returned when preferences exist.
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode name; Enum.valueOf throws IllegalArgumentException for a name
     * not in RepeatMode.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            // Shuffle reading below follows the same pattern with SEQUENTIAL as the default.
            RepeatMode repeatMode = RepeatMode.valueOf(repeatModeName);
            return repeatMode;
        }
        return null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name());
            ShuffleMode shuffleMode = ShuffleMode.valueOf(shuffleModeName);
            return shuffleMode;
        }
        return null;
    }

    /**
     * Repeat and shuffle modes live in this named private file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Returns audio_event: the lower-cased prefix plus the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called from the stats-fetch listener or directly for live streams; clears the fetch state at
     * once and posts the dialog work to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 track) {
        // Cleared before posting so a cancel in between finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    String desc = "";
                    // Metadata is used only when it is non-null and not the same object as
                    // TrackMetadata2.empty().
                    if (track != null && track != TrackMetadata2.empty()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        String titleText = track.getSongTitle();
                        // A non-empty song title is placed two lines below the item title, which
                        // for live streams shows the station and the current song.
                        if (titleText.length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR +
                                    LINE_SEPARATOR + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status, listener counts, peak, maximum and bitrate are joined into one
                        // block, one per line, shown under the shoutcast heading.
                        desc = getString(track.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.uniqueListeners) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_peak_listeners,
                                        track.peakListeners) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_max_listeners,
                                        track.maxListeners) +
                                LINE_SEPARATOR +
                                getString(R.string.metadata_bitrate,
                                        track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        desc = "";
                    }
                    // Live-stream info never has artist, album or year, so those sections are
                    // emptied and hidden.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on lastBadHtml: when the listener has just stored this uri
                    // because stats were null, isNewBadHtml is false and the label is Invalid
                    // 7.html.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds an OK/Cancel alert that sends both buttons to one listener, which tells them apart by
     * the which argument; the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows text in the shared toast; null or empty text shows nothing.
     */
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

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73468_activity_title);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ads are allowed only when the shared policy allows them for this activity with the label
     * none.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        String[] names = res.getStringArray(R.array.activity_000_classes);
        return names;
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this activity's list, play
     * otherwise. Buttons are looked up lazily.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Playback of another list counts as not playing here, so play stays available to switch
        // lists.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state and menu flags; the dialog's scroll offset is read from the live
     * scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is in progress, and onCreate uses its
        // presence to treat track info as showing.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Without a showing dialog the previously stored offset is not written, so onCreate
        // restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView
                        .findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Whether a spinner start is still waiting for the refresh item.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                refreshProgressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Marks the instance as retained for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the track-info dialog (id 2) from the stored fields, or starts the info fetch behind
     * the progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // A stale dialog 2 restored after its OK was pressed is left unfilled.
            case 2:
                if (!showingTrackInfo) {
                    break;
                }
                // trackInfoView is inflated in onCreateDialog for id 2, which runs before the
                // first prepare.
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // Missing titles show the no-title string instead of an empty line.
                    if (titleView != null) {
                        titleView
                                .setText(trackInfoTitle != null
                                        && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider and a text; all three are
                    // hidden when the value is null or empty and shown with the text otherwise.
                    if (trackInfoArtist == null
                            || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Album follows the same show-or-hide rule as artist.
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Shoutcast holds the live-stream stats block built in showTrackInfo.
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The description text is the only section that restores the scroll offset.
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null
                            || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; before layout the view
                            // has no content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Dialog 3 is the progress dialog; preparing it starts a fetch for pendingTrackItem,
            // and the fetch result replaces it with dialog 2.
            case 3:
                final AudioItem item = pendingTrackItem;
                // Without an item the progress dialog is removed in a posted runnable, so the
                // removal happens after showDialog has finished showing it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    // The failure is logged to analytics and nothing is fetched.
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // Live streams fetch a stats page; other items fetch tags from the asset or remote
                // file.
                if (item.type.isLiveStream()) {
                    // A uri that gave no stats last time is not fetched again; it shows the item
                    // with empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlFetchTask.Listener statsListener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 stats) {
                                // A null result records this uri so the next request for it skips
                                // the fetch.
                                if (stats == null) {
                                    // remember the station page that gave no stats
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(statsListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Empty metadata makes showTrackInfo show only the title and description.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // The item stays pending while the tag fetch runs so rotation can save it.
                    pendingTrackItem = item;
                    TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            // The tag values are carried in a new AudioItem; its null uri is not
                            // used.
                            final AudioItem metadata = new AudioItem(null, title, null, null);
                            metadata.album = album;
                            metadata.artist = artist;
                            metadata.year = year;
                            // Fetch state is cleared before posting so a cancel arriving in
                            // between does nothing.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (metadata == null) {
                                        Analytics.logEvent("Audio", "Show Track Info",
                                                "Error");
                                        return;
                                    }
                                    // Tag titles win over the playlist title only when non-empty.
                                    trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                            ? metadata.title : item.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Asset items are read through a file descriptor from the app's assets.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // The playlist folder prefixes the asset name: folder music and uri
                            // a.mp3 open music/a.mp3; a null or empty folder opens the name as is.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                fileName = dir + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets()
                                    .openFd(fileName);
                            // The descriptor is handed to the task, which reads the tags off the
                            // main thread.
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio73468.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(taskCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Selects a track in this activity's list and asks the service to play it. The item is looked
     * up through the adapter, so an index without a row stops here after the playlist index was
     * already set.
     */
    private void playTrack(int trackNumber) {
        // The index is set before the handover so the service receives the list with the chosen
        // track current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        // The adapter is required here; playTrack runs only after the adapter exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackNumber);
        }
        // Nothing is sent to the service for an index with no item.
        if (item == null) {
            return;
        }
        // Without a bound service nothing plays; the connection's autoplay path covers launches
        // that arrive before binding.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The service's own play action and class are used, with the track index as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerControls take the new
            // track's text.
            trackTitleView = null;
            // A bind is requested with the same play intent if no connection exists;
            // onServiceConnected then syncs the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * These setters look up their view lazily and ignore a layout without it.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The status text is recorded before the view check so it is saved even when no title view
        // exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        // Any type other than alarm, notification or ringtone is rejected with
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, stores it in
     * preferences and shows optional feedback text.
     */
    private void setRepeatMode(RepeatMode mode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // commit writes synchronously, so the next getRepeatMode reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                // Shuffle below stores its mode the same way under PLAYLIST_MODE.
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the icon and stores the
     * mode. Turning shuffle on reshuffles the local list.
     */
    private void setShuffleMode(ShuffleMode mode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated too, since it may be another instance of this playlist or
        // an unrelated list.
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local list;
                // when it is the same instance, the local shuffle already changed its order and a
                // second shuffle is skipped.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Records the pending sound request and asks the user to grant write-settings access in system
     * settings.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        // OK opens this package's write-settings screen; its result returns to onActivityResult
        // with request code 50, which continues the flow. Cancel clears the pending request.
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app's entry on the settings screen.
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, 50);
                        break;

                    // Negative and any other button both drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Second step of setting a device sound: ensures storage write permission, then applies the
     * sound. The sound type itself is the permission request code, so onRequestPermissionsResult
     * can tell which sound was asked for.
     */
    private void requestRingtonePermission(final int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        // With permission missing, a rationale dialog or the system prompt is shown and the sound
        // is applied later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is sent only after the user
            // confirms the explanation.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode equals type here because it was set at the
                                // top of this method.
                                ActivityCompat
                                        .requestPermissions(
                                                Audio73468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No rationale needed: the system prompt is shown directly.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Permission already granted: 1 sets the ringtone, 2 the notification sound and 3 the
            // alarm sound; other values set nothing.
            switch (type) {
                case 1:
                    applyDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending values are cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose stats fetch failed; null gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Derives primary and secondary control colors and tints the player controls. The shuffle and
     * repeat indicators use the secondary color, all other controls the primary.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means take the primary color from the toolbar theme's primary text color; without a
        // toolbar theme the field keeps its previous value.
        if (primaryColor == -1) {
            int tbtId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (tbtId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, tbtId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The secondary color equals the primary unless the toolbar theme supplies a secondary
        // text color derived from it.
        secondaryColor = this.primaryColor;
        // The toolbar theme is looked up again here because the -1 branch above might not have
        // run.
        int tbtId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (tbtId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tbtId),
                    this.primaryColor);
        }

        // Each view is looked up by id and skipped when absent from the layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the secondary color; updateShuffleIcon and updateRepeatIcon later
        // switch active modes to the primary color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio73468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73468_PlaylistManager.class);
        // The fixed id ties every rebuilt list to the same playlist identity, and the current
        // modes are carried over.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio73468/playlist_74";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The built list is published in the manager's static slot before the intent is sent, for
        // the service to expand.
        Audio73468_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73468_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73468_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73468_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73468_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73468_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not save again.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the manager reports expansion or an expansion error.
        startRefreshSpinner();
    }

    /**
     * Colors the controls bar with uiColor unless it is -1, then tints the controls using
     * statusColor, where -1 again means the theme default.
     */
    @Override
    protected final void applyThemeColor(int uiColor, int statusColor) {
        if (uiColor != -1) {
            this.toolbarColor = uiColor;

            // Set Toolbar Color
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // The status color is passed on, so -1 makes applyThemeColors use the theme.
        applyThemeColors(statusColor);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position and runs a pending autoplay.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as listener for clicks and context menus, the current
        // playlist and the row layout.
        if (recyclerView.getAdapter() == null) {
            // Create an adapter instance and bind it to the recyclerview
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio73468));
        } else {
            // Get current adapter instance
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after every refresh keeps the scroll position across reloads and expansions.
        restoreListPosition();

        // Autoplay needs both a list and a connected service; otherwise the connection callback
        // handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so a list the user is listening to is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the stored first visible row; 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // An index beyond the list's end is passed through to the layout manager unchanged.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index in the activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, such as for an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    // Without a playlist only the scroll position is written.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the activity pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as the ringtone, notification or alarm sound. Checks run
     * in order: storage mounted, playlist present, valid index, not a live stream, and telephony
     * only for ringtones; each failure shows its own message.
     */
    private void applyDeviceSound(int trackIndex, int type) {
        // The type name in the messages comes from getSoundTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to use as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio73468.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, playlist folder and sound type go to the service; its success
                        // or error comes back to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(Audio73468.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(
                                Audio73468.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            Audio73468.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio73468.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio73468.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Before Android M apps can write system settings without this grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE disables
     * ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Devices with PHONE_TYPE_NONE cannot receive calls, so the ringtone entry is hidden and
        // rejected.
        boolean hasTelephony = tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    // Keeps the service's current track in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // With no list in the service, the new list is handed over directly below.
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                // Playlist's static cache is cleared before the comparisons.
                Playlist.clearCache();
                // A service list equal to the activity's list needs no index search; only the
                // playback state is copied.
                if (!audioList.isEqualTo(playlist)) {
                    // A different playlist in the service is left playing untouched.
                    if (!audioList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old index is kept when it is valid in the new list and still points at
                    // the service's current track.
                    int nowPlayingIndex = audioList.getCurrentIndex();
                    // Example: the service played index 3, and the reloaded list inserted one
                    // track in front, so index 3 now holds another item and the search below finds
                    // the track at 4.
                    if (nowPlayingIndex == -1
                            || !newList.isValidIndex(nowPlayingIndex) || !AudioItem.isSameTrack(newList.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            // The item is searched first, then its uri as a looser match; -1 when
                            // neither is found.
                            nowPlayingIndex = newList.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) {
                                // A uri match covers a rebuilt item that isSameTrack and indexOf
                                // by item do not match.
                                nowPlayingIndex = newList.indexOf(nowPlayingItem.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // An index that cannot be found leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(nowPlayingIndex)) {
                        newList.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The new list takes over the service's playback state so the adapter marks the
                // right row.
                newList.playbackState = audioService.getPlaybackState();
            }
            // startPosition is reset to 0 for the next track the service starts.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the long-press menu for a row: the group id names the action and the item id is the
     * row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a row with an item, whose title heads
                // the menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the allowed flag and telephony; notification, alarm and share
            // need only their flags.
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

    /**
     * A tap plays the tapped track in this activity's list.
     */
    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = buildEventName();
        String postTitle = getString(R.string.Audio73468_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73468");
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved state, reads launch
     * autoplay and chooses how the playlist is obtained: wait for the manager, load or expand
     * through it, or build directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73468_activity_title);

        // The controls layout is inflated into the stub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root without the stub's id.
            stub.setInflatedId(View.NO_ID);
            View music = stub.inflate();
            if (music == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control that exists in the layout sends its clicks to onClick.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // A fixed size tells the list that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Local flag for this method: restored showing state, or true when a fetch was pending; it
        // only shortens the playlist max age below.
        boolean showingTrackInfo = false;

        // Use LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);

        // Set LinearLayoutManager to recyclerview
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState == null) { // start of new application
            showingTrackInfo = false;
        } else { // must be restoring from system
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // A pending fetch item restores as a parcelable written in onSaveInstanceState.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restored status text is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh and expandable flags are taken from the saved state rather than
            // recomputed.
            refreshProgressActive = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay extras are read only on a fresh start, so recreation does not autoplay again.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            // -1 when the extra is missing.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // The pending track-0 autoplay is never carried over from a previous instance.
        autoPlayPending = false;
        // When the manager reports loading, no list is built here; the PLAYLIST_LOADED or EXPANDED
        // broadcast supplies it.
        boolean useCachedPlaylist = Audio73468_PlaylistManager.isLoading(this);
        if (!useCachedPlaylist) { // no saved playlist
            // Expandability depends on the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73468_track_types,
                    R.array.Audio73468_track_files);
            if (playlistExpandable) { // playlist is expandable
                // need Refresh action to expand playlist
                needRefreshAction = true;
                // determine playlist max age
                long maxAge = 1000L * 60 * 60 * 24; // 1 day
                // A restored track-info state loads with max age 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                // load or create playlist based on maxAge
                requestPlaylistLoad(maxAge);
            } else { // playlist is not expandable
                // A non-expandable list is built directly from the four resource arrays with the
                // fixed playlist id, shown at once, and never goes through the manager here.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio73468/playlist_74";
                // withResources returns the expander to keep building.
                playlistExpander = playlistExpander.withResources(this, R.array.Audio73468_track_files,
                        R.array.Audio73468_track_titles,
                        R.array.Audio73468_track_descriptions,
                        R.array.Audio73468_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                // The stored shuffle and repeat modes go into the new list before it is shown.
                playlist = playlistExpander.build();
                // populate list UI
                refreshPlaylistList();
            }
        } else { // playlist was saved before
            // On recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73468_track_types,
                        R.array.Audio73468_track_files);
                // need Refresh action to expand playlist
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, which is held pending until the menu exists.
            if (Audio73468_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded for the display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog built from a fresh view, 3 is a
     * cancellable progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio73468.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a restored dialog is not filled
                // again.
                dialog = dlg.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case 3:
                // Indeterminate: the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes the
                // dialog so it is recreated clean.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // With no task running, a cancel only dismisses the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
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

    /**
     * Inflates the options menu, then shows or removes the share and refresh items according to
     * the flags; the refresh item is stored for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when shown, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner clears the pending flag when it succeeds.
            if (refreshProgressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass adds its own items using the same inflater and menu.
        boolean handled = super.createOptionsMenu(inflater, menu);
        return handled;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL checks off; any other shuffle mode checks on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // One track and all tracks check their own entry; every other mode checks off.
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
     * Handles the options menu; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can restore
                // it.
                saveListPosition();
                expandPlaylist();
                String eventName = buildEventName();
                String postTitle = getString(R.string.Audio73468_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73468");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu require a playlist and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text plus the uri of a remote current
            // item, then the local playlist's current item, then the title for lastSelectedIndex.
            case R.id.share:
                String toShare = "";
                // The no-track text is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        toShare = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += currentItem.uri;
                    }
                } else {
                    // Without a service track the local playlist's current item is described, if
                    // one is set.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            toShare = describeTrack(currentItem);
                        }
                    }
                }
                // An empty text falls back to the title resource.
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, ResourceHelper.getTitle(this, lastSelectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                handled = true;
                break;

            // Stop goes through the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Unhandled ids go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If access was granted, the saved sound request continues to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            // Both pending values must be set; a request cleared in the meantime is not resumed.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // A refused grant ends the flow.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by requestRingtonePermission; a grant
     * applies that sound to the saved track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other codes belong to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyDeviceSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyDeviceSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyDeviceSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player and cache services if not already bound, registers the receivers once and
     * syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding prevents a second bind while the first is still pending.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the start action.
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a refused bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter
                    .addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter
                    .addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter
                    .addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter
                    .addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // Ringtone results: success or an error message.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        // Manager results: loaded, not loaded, saved, expanded or error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }

        // Controls sync now; the connection callback syncs again once the service is bound.
        updatePlayerControls();
    }

    /**
     * Saves the playlist, stops background work, unbinds both services, unregisters the receivers
     * and drops cached views so onStart rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved here, and not while the manager is already saving.
        if (playlistExpandable) {
            if (!Audio73468_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        // Reconciliation results are not needed once the activity is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound whenever a bind was requested, connected or still pending, so
        // the next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // The cache service is unbound only if a bind succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The service connection starts the blink again after the next bind if playback is paused.
        resetTitleBlink();
        // Cached views are dropped so the next update finds them again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and the pending start cleared.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and drops the service reference so callbacks arriving later do
     * nothing with it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Later null checks treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Restarts reload expandable playlists according to the manager's stored status: EXPANDED
     * rebuilds, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists were built directly in onCreate and need no reload.
        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager for this activity.
            PlaylistStatus status = Audio73468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved every time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Handles the player buttons. Play hands the list to the service; previous and next go through
     * the service only when this list is active, otherwise they just move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Updating playlist with Audio73468 based playlist
                    audioService.setPlaylist(playlist);
                    // The service starts the track from the beginning.
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The current index of the local list is played, or 0 without a list.
                    playIntent.putExtra(
                            "com.dradatec.karamna.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.dradatec.karamna.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    String eventName = buildEventName();
                    String postTitle = getString(R.string.Audio73468_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73468");
                }
            } else if (id == R.id.pause) {
                // Pause needs only a bound service, whatever list it plays.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next act on the service only for this list; otherwise they move the
                // highlighted row locally.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The adapter is redrawn so the new current row is marked.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for
                // each step.
                RepeatMode newMode = null;
                switch (getRepeatMode()) { // gets current repeatMode
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(
                                R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(
                                R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        setRepeatMode(newMode, getString(
                                R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles track context menu choices; the item id is the row position and the group id is the
     * action, as set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without a position id go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a device sound: the write-settings grant is checked first, then
            // storage permission, then the sound is applied.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares a description of the chosen track, falling back to the title resource when
            // the description is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String toShare = describeTrack(audioItem);
                            // An empty description uses the title for lastSelectedIndex instead.
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(Audio73468.this,
                                                lastSelectedIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            startActivity(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                break;

            // Shows the progress dialog; preparing it starts the info fetch for this item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 play the chosen row.
            case 14:
            case 15: // play
                playTrack(index);
                String eventName = buildEventName();
                String postTitle = getString(R.string.Audio73468_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73468");
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: // context menu pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // context menu stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Downloads the track and asks the cache service to start playback once it can; live
            // streams and non-downloadable items are ignored.
            case 11: // context menu play stream (may cache)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the load intent are not merged with earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a pending load intent.
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73468_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        // The load intent for the playlist file travels as a PendingIntent inside
                        // the play intent.
                        Intent playlistLoadIntent = Audio73468_PlaylistManager.newLoadIntent(
                                this, "Audio73468_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets a direct call; otherwise a download
                            // intent with the autoplay flag and pending intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName1 = buildEventName();
                            String postTitle1 = getString(R.string.Audio73468_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73468");
                        } else {
                            Toast.makeText(
                                    Audio73468.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12: // context menu cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent serviceIntent = null;
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: // context menu un-cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Resets a track's cached progress to 0; the current track of the active list is also
            // seeked back to the start.
            case 18: // context menu stop and delete cache
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // For other tracks only the cache progress is reset, and only if the cache
                        // service is bound.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or a DELETE intent.
            case 19: // context menu delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        Intent serviceIntent = null;
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.dradatec.karamna.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // All groups that reach here count as handled.
        return true;
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and the
     * player's state, off the main thread; onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio73468 activity;

        /**
         * Returns Boolean changed. Each loop checks isCancelled per track so a cancel from onStop
         * ends early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both a playlist and a bound cache service are needed to do anything.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepDownloads is the cache-enabled preference and removeQueued the auto-download
                // preference.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean removeQueued = CachePreferences.isAutoDownloadEnabled();

                // With a player service, records also follow the playing state; the other branch
                // only checks downloaded files.
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each track is compared with
                    // AudioItem.empty() instead of a current item.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String trackMediaFile = playItem.uri;
                            // True for the track the service is currently on.
                            boolean queuedOrDownloadedItem = playItem.isSameAs(currentItem);
                            // Only tracks that already have a cache record are reconciled.
                            if (activity.audioCacheService.isInCache(trackMediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackMediaFile);
                                // A record marked downloaded whose file is missing, or with
                                // caching off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cachedFile = keepDownloads && Audio73468.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFile) {
                                        activity.audioCacheService.setDownloaded(trackMediaFile, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is flagged when the file
                                    // exists and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFile = keepDownloads && Audio73468.isCachedFile(activity, cacheItem.fileName);
                                        if (cachedFile) {
                                            activity.audioCacheService.setDownloaded(trackMediaFile, true);
                                        } else {
                                            activity.audioCacheService.setState(trackMediaFile,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state is read from the record fetched before the updates
                                // above, not the updated one.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started.
                                if (removeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playItem.uri, false);
                                    }
                                } else {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is turned to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {

                                        if (active && queuedOrDownloadedItem) {
                                            // still the playing track
                                        } else {
                                            activity.audioCacheService.setState(trackMediaFile, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (active && queuedOrDownloadedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackMediaFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackMediaFile, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackMediaFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String trackMediaFile = playItem.uri;
                            if (activity.audioCacheService.isInCache(trackMediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackMediaFile);
                                boolean dontCache = false;
                                if (cacheItem.downloaded) {
                                    boolean cachedFile = keepDownloads && Audio73468.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFile) {
                                        activity.audioCacheService.setDownloaded(trackMediaFile, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only records in the DOWNLOADED state need checking here.
                                    dontCache = (cacheItem.state != CacheItem.CacheState.DOWNLOADED);
                                    if (!dontCache) {
                                        boolean cachedFile = keepDownloads && Audio73468.isCachedFile(activity, cacheItem.fileName);
                                        if (cachedFile) {
                                            activity.audioCacheService.setDownloaded(trackMediaFile, true);
                                        } else {
                                            activity.audioCacheService.setState(trackMediaFile,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the task was not cancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean changed = (Boolean) obj;
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; success needs no UI and errors are shown as a long
     * toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                // The error text comes from the broadcast's error-message extra.
                Toast.makeText(Audio73468.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Receives manager results: a loaded or expanded list replaces the current one, a missing
     * saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A loaded list is adopted with the stored modes, synced with the service, shown,
            // saved and possibly handed to the service.
            if ("com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true only when a service exists
                // and has no list or the same playlist as the activity's current one.
                boolean shouldPlayList = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldPlayList = false;
                }
                final RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The list comes from the manager's static slot; if it is null nothing changes.
                Playlist newList = Audio73468_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist can already hand the list to the service; the later
                    // handover depends on shouldPlayList.
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back so the stored modes are saved with it.
                    savePlaylistState();
                    // The service gets the new list only if it was playing this playlist or none.
                    if (shouldPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused service playing this list resumes the blinking time label.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same adoption steps as loading but skips the save, which
                // expandPlaylist asked the manager to do.
                boolean shouldPlayList = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldPlayList = false;
                }
                final RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio73468_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                stopRefreshSpinner();
            } else if ("com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dradatec.karamna.Audio73468.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed as a PlaylistStatus; only ERROR_EXPANDING needs
                // handling.
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name not in
                    // PlaylistStatus.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives player broadcasts and updates the controls; all of them are ignored while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list must not change this screen.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state name is parsed with PlaybackState.valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blink and blanks
                    // the title unless it already says no track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTitleBlink();
                        // The no-track text is kept; any other title is cleared.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows pause and the new track's text, with the position
                    // reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown so the user can stop a track that is still loading.
                        updatePlayPauseVisibility(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    // Playing does a full sync, which also starts the progress poll.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);
                        resetTitleBlink();
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows redraw after every state change so the playing mark follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only when the seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no-track string; while stopped, a real
                // status is blanked instead.
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Example: an empty text always shows no track, while a non-empty text during
                // Stopped shows an empty title if the status is not no track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, a non-empty text becomes a blank title unless the status
                    // already reads no track.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors replace the title so the message stays visible until the next title
                // change.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
