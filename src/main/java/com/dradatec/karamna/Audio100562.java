/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives a bound AudioService by starting it with action intents while reading its state
 * directly. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved through Audio100562_PlaylistManager; PlaylistManagerReceiver installs the results
 * announced by its broadcasts and shares the list with the service, often as the very same object.
 * onStart binds the audio and cache services and registers three local receivers, and onStop saves
 * the playlist, unbinds and unregisters them. AudioServiceReceiver keeps the controls in step, but
 * only while the service is playing this activity's playlist. A track's context menu can set it as
 * a ringtone, notification or alarm sound after a settings and storage permission flow, share it,
 * manage its cached download, or open a track info dialog filled by background fetch tasks.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio100562 extends AndromoActivity

    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one AdPolicy is shared by every instance of this activity; isAdAllowed asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adEligibility = new AndromoActivity.AdPolicy();
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences. The intents built in
     * this class still put PLAYER_TYPE 0 into their extras on their own, whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint for the main controls (play, pause, prev, next, the track title and both time texts)
     * and for a shuffle or repeat indicator whose mode is on. applyThemeColor overwrites this
     * starting value when a colour or a toolbar theme is available.
     */
    private int primaryTint = -536870913;
    /**
     * Tint for a shuffle or repeat indicator whose mode is off. applyThemeColor derives it from
     * primaryTint through the toolbar theme, or leaves it equal to primaryTint when no toolbar
     * theme attribute is set.
     */
    private int secondaryTint = -536870913;
    /**
     * Background of the music controls layout; it changes only when applyThemeColor gets a primary
     * colour other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * True when the track resources need the playlist manager to build the list. It chooses
     * loading over building in onCreate, saving in onStop and reloading in onRestart, and it
     * survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Can end up as the very object the audio service holds: onServiceConnected adopts the
     * service's list when isSamePlaylist matches, after which index changes made by the service
     * are visible here as well.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is started once both the playlist and the service are present.
     * onServiceConnected and setupTrackList clear it after that attempt, and onCreate always
     * starts it at false.
     */
    private boolean playFirstPending;
    /**
     * Save type 1, 2 or 3 (ringtone, notification, alarm) kept while a permission prompt or the
     * system settings screen is open; -1 means no save is waiting. The same number is used as the
     * permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be saved, paired with pendingRequestCode; both return
     * to -1 together whenever the request ends, whether granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    // The display rotation at startup.
    private int displayRotation = -1;
    private PlaylistLoader pendingRequest;
    /**
     * These four flags decide which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry. The ringtone entry additionally needs a device
     * that can make phone calls.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu instead of pinning it
     * to the toolbar.
     */
    private boolean showShareButton = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu has a refresh item, which is the case when
     * needRefreshAction was true at menu creation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
     * the refresh item is available. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * A running cache sync, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast is kept and given new text each time, so a new message replaces the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Passed to ResourceHelper.getTitle to build share text when a track yields no description of
     * its own.
     */
    int fallbackTitleIndex = -1;

    /**
     * seekBar and trackTitleView are cleared in onStop and looked up again on next use; the other
     * views are found lazily the first time they are needed and then kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    // Whether the current time text is visible in the blink cycle.
    private boolean timeVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables that fetch callbacks post here
     * change the dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index to play automatically once the playlist is available, or -1.
     */
    private int autoPlayTrack = -1;

    // State related to displaying track information.
    int trackInfoScrollY;
    /**
     * Contents of track info dialog 2. All six are saved in onSaveInstanceState and read back in
     * onCreate, so an open dialog shows the same text after recreation; a null or empty value
     * hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 is shown; it is set just before showDialog(2) and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    // This is the audio item for which metadata is being fetched.
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy both cancel it, and
     * every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    // Stream URI whose 7.html was last found to be bad.
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called. onStart checks both so it never binds twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Adopts the bound audio service, reconciles the service's playlist with this activity's one,
     * and starts any track that was asked to play before the service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            // The binder carries the service through serviceReference; every use below checks
            // audioService for null, so a binder that yields no service leaves the activity idle.
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;
            // Drawn before the playlist handover below, so the controls first show whatever the
            // service was already doing.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time display that a
            // Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Judged against the service's own list before any handover below. Example: a
                // service paused on another playlist allows autoplay, while one paused on this
                // playlist does not, so its paused track is left alone. Java precedence reads this
                // as stopped OR (paused AND a different list).
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An empty service is given this list with start position 0 and autoplay off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's instance replaces the local one so both sides share a single
                    // list object, its current index and its playback state; the adapter is then
                    // pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Update the list adapter so its playlist reference is the service's one too.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
                // used up here whether or not playback was allowed, so it never fires twice, and
                // playFirstPending is cleared with it so no second track starts.
                if (autoPlayTrack >= 0) {
                    // Playlist is available; begin playing now.
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // Playlist is available; begin playing now.
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Runs last because the effective modes fall back to the playlist or the service, both
            // of which are settled only now.
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state under "StatusText".
     */
    private String statusText;

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache service used for downloads, deletions, cancellations and saved playback
     * progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The shared "audio_cache.dat" is made the current file before mergeAndDeleteFile is
            // given the per-activity "Audio100562_cache.dat", so whatever the merge produces goes
            // into the file now in use.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio100562_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops pendingRequest.
            pendingRequest = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the state held in timeVisible and then flips it. Starting from
            // false, the first tick hides the text, the second shows it, and so on; stopTimeBlink
            // forces the text visible when the blinking ends.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, but the time text shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reposts itself only while playing, so it ends on its own after a
                    // pause or stop; a Playing broadcast starts it again through
                    // refreshPlaybackUi. Posting on the seek bar ties the callback to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final void applyThemeColor(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(secondaryColor);
    }

    /**
     * Applies the theme color to the music controls.
     *
     * @param color the primary theme color, or -1 to use the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // With -1, primaryTint becomes the toolbar theme's primary text colour; when the toolbar
        // theme attribute resolves to 0, primaryTint keeps its previous value.
        if (color == -1) {
            int toolbarVariant = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarVariant != 0) {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarVariant));
                color = primaryTint;
            }
        } else {
            primaryTint = color;
        }

        // secondaryTint starts equal to primaryTint and is replaced by the toolbar theme's
        // secondary text colour, computed from primaryTint, only when such a theme exists.
        secondaryTint = primaryTint;
        int toolbarVariant = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarVariant != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarVariant);
            secondaryTint = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryTint);
        }

        // Main controls take primaryTint and the shuffle and repeat indicators take secondaryTint;
        // updateShuffleIcon and updateRepeatIcon later switch an indicator to primaryTint when its
        // mode is on. Each view is optional, so a missing one is skipped.
        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * Only the fully mounted state counts; read-only, removed or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the progress in the refresh action if it is available. If the refresh action is not available, delays the
     * progress until the action is available.
     */
    private void showRefreshProgress() {

        // If the menu item does not exist yet, refreshInProgress remembers the request and
        // onCreateOptionsMenu calls this again once the item exists; if it does exist, the flag is
        // cleared because the progress is already showing.
        boolean delayProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayProgress = false;
        }

        refreshInProgress = delayProgress;
    }

    /**
     * Hides the progress in the refresh action if it is available.
     */
    private void hideRefreshProgress() {
        // Collapses the refresh action if present and always clears the pending flag, so a delayed
        // request is never replayed after the work has ended.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Refreshes the UI to match the state of the audio player.
     */
    private void refreshPlaybackUi() {
        // Looked up each time because onStop clears seekBar; without the controls layout nothing
        // here applies and the method returns at once.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls are live only while the service is working on this activity's playlist; any
        // other playlist, or no service, leaves them in the idle "No Track" state below.
        boolean serviceIsActive = (audioService != null && isPlayingPlaylist());
        if (serviceIsActive) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // Don't clobber the status text unless it is "No Track".
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // trackTitleView is null right after playTrack clears it, which lets a new
                    // track's now-playing text replace an older status such as an error message.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                // Both the position and the duration map -1 to a progress of 0 and a text of 0:00.
                seekBar.setProgress(currentPosition != -1 ? currentPosition : 0);
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progressUpdater loop when playback is running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Installed on every refresh. Only user drags are acted on: a drag seeks the service
            // only while it plays this playlist, though the time text follows the thumb whenever a
            // service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: seeking disabled, both times zeroed, "No Track" shown, blinking stopped,
            // and the list redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to a file through the playlist manager service.
     */
    private void savePlaylist() {
        // Asks the manager service to write the playlist to "Audio100562_playlist.json".
        Intent broadcastIntent = new Intent("com.dradatec.karamna.Audio100562.PlaylistManager.action.SAVE", null, this,
                Audio100562_PlaylistManager.class);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100562_playlist.json");
        // The list is not put in the intent; it goes through this static setter, so it has to be
        // set before the SAVE request is started.
        Audio100562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(broadcastIntent);
    }

    /**
     * Stops the blinking of the current time TextView and leaves it visible.
     */
    private void stopTimeBlink() {
        // Does nothing until the time view has been found, and ends with the text visible so a
        // blink cannot leave it hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking of the current time TextView.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Builds the share text. The title comes first, then artist, album and year in parentheses
     * joined by ", ", then the URI if the item has one. Example: title "Song", artist "Singer", no
     * album and year "2001" give "Song (Singer, 2001)". Without a title only the URI is used, and
     * a null item gives an empty description. A non-empty result is wrapped in
     * R.string.listening_to; an empty one gives "".
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                description = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        description += year;
                    }
                    description += ")";
                }

                // The URI is appended after one space only when the item allows showing it, so the
                // header's example would then read "Song (Singer, 2001)" followed by a space and
                // the URI.
                if (audioItem.isUrlVisible()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        // Wrapping happens only for a non-empty description, so callers can test for "" to choose
        // their own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Loads the playlist from a file through the playlist manager service.
     *
     * @param maxAge the maximum age of the file to load, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Callers pass 86400000 ms, which is 24 hours, or 0 when onCreate is restoring the track
        // info dialog. PlaylistManagerReceiver listens for PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED; the latter makes it expand the list from the resources instead.
        Intent broadcastIntent = new Intent("com.dradatec.karamna.Audio100562.PlaylistManager.action.LOAD", null, this,
                Audio100562_PlaylistManager.class);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100562_playlist.json");
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(broadcastIntent);
    }

    /**
     * Called when the shoutcast track info is ready to be displayed.
     * @param item the AudioItem whose metadata was fetched.
     * @param trackData track metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        // Called by the stream metadata fetch. The task and pending item are cleared at once, and
        // all field and dialog work is posted to the handler so it runs on the UI thread.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes progress dialog 3 before info dialog 2 opens.
                    removeDialog(3);

                    // TrackMetadata2.empty() means no data. In that case only the item's own title is
                    // shown, and the Shoutcast section stays hidden because its text is empty.
                    if (trackData != null && trackData != TrackMetadata2.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item's title after an empty line.
                        // Example: item "Radio One" and song "Tune" give "Radio One", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio One".
                        trackInfoTitle = trackData.getSongTitle().length() > 0
                                ? item.title + newline + newline + trackData.getSongTitle() : item.title;

                        // online != 0 picks the online string. The five stat lines are joined by
                        // the platform line separator into trackInfoShoutcast, which gets its own
                        // section in the dialog.
                        final String serverInfo = getString(trackData.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline
                        );
                        final String listeners = getString(R.string.metadata_current_listeners,
                                trackData.currentListeners, trackData.uniqueListeners);

                        final String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackData.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners,
                                trackData.maxListeners);
                        final String bitRate = getString(R.string.metadata_bitrate, trackData.bitrate);

                        trackInfoShoutcast = serverInfo + newline + listeners + newline + peakListeners
                                + newline + maxListeners + newline + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections; the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // After a null fetch result lastBadHtml equals this URI, so isNewBadHtml is
                    // false and the event is labelled "Invalid 7.html"; any other outcome gives
                    // "Valid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryTint, SHUFFLE keeps the current drawable in
     * primaryTint, and any other value gets the off look. A missing button means nothing changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and then to the service's playlist, which may
     * be another object or the same one; choosing SHUFFLE reorders the list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist the service list is always shuffled; otherwise the shuffle is
            // skipped when hasSameOrder reports that the service list already matches the local
            // order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under "PLAYLIST_MODE" with commit, which writes synchronously.
        // getSavedShuffleMode reads it back, so this choice wins over the mode carried by any
        // playlist loaded later.
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, which changes the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * primaryTint, and ALL_TRACKS the plain icon ending in primaryTint, since the final
     * setColorFilter replaces the earlier one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist object. The choice is stored under "REPEAT_MODE" and shown as a toast when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the Play/Pause buttons to indicate playback status.
     * @param audioPlaying set to true if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        // Exactly one of the two buttons is visible: pause only when audio is playing and the
        // service is on this playlist, play in every other case.
        boolean isShowingPlaylist = audioPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return whether the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False with no bound cache service or with a null or empty name; otherwise the file is
        // checked at the path the cache service builds for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * @return whether the URI differs from the last one with a bad 7.html.
     */
    private boolean isNewBadHtml(final String uri) {
        // A null URI yields false. Example: after a fetch for stream A returned nothing, A gives
        // false and any other stream B gives true, until B's own fetch fails.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The save type doubles as the permission request code, so onRequestPermissionsResult maps 1,
     * 2 and 3 back to ringtone, notification and alarm. Both fields are set first because the
     * dialog listeners and result callbacks read them later.
     */
    private void saveWithStoragePermission(final int saveType, final int selectedTrackIndex) {
        this.pendingRequestCode = saveType;
        this.pendingTrackIndex = selectedTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK requests the permission under pendingRequestCode, while
                // Cancel or dismissal clears both pending fields so the save is dropped.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio100562.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveType);
            }
        } else {
            // Permission already held: the track is saved at once and both pending fields are
            // cleared. A save type outside 1 to 3 only clears them.
            int ringtoneType;
            switch (saveType) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    saveTrackAsSound(selectedTrackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    saveTrackAsSound(selectedTrackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    saveTrackAsSound(selectedTrackIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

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
     * Used when the app may not write system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult goes on to the storage permission step once
     * writing is allowed.
     */
    private void saveWithSettingsPermission(final int saveType, final int selectedTrackIndex) {
        this.pendingRequestCode = saveType;
        this.pendingTrackIndex = selectedTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the text of the "time total" TextView, if it exists.
     * @param time the time text to set.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for a ringtone a phone-capable device. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type; its errors arrive at SetRingtoneReceiver. Each
     * failed check shows a long toast.
     */
    private void saveTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                                      playlist.getItem(index) :
                                      null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!canMakePhoneCalls() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSystemSettings() {
        boolean enabled = true;
        // Before API 23 there is no runtime check for this, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }

    private boolean canMakePhoneCalls() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as able to call; only PHONE_TYPE_NONE returns false,
        // which also keeps the ringtone entry out of the context menu.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the text of the "time current" TextView, if it exists.
     * @param time the time text to set.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The index is set on the playlist first, but the item is read through the adapter, so nothing
     * else happens unless the adapter returns an item and a service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play request carries only the index; the playlist itself was handed to the
            // service just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view lets refreshPlaybackUi replace the status text with the new
            // track's now-playing text.
            trackTitleView = null;
            // With no connection yet, the play intent also serves as the bind intent; once bound,
            // the UI is refreshed straight away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing; refreshPlaybackUi and
        // AudioServiceReceiver compare against it, and it is saved in the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a bare playlist with this list's id, the effective modes and the owner class, hands
     * it to the manager through setCurrentPlaylist, and asks the manager to fill it from the four
     * resource arrays and save it. PlaylistManagerReceiver installs the result on
     * PLAYLIST_EXPANDED and hides the progress started here.
     */
    private void expandPlaylist() {
        Intent broadcastIntent = new Intent("com.dradatec.karamna.Audio100562.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100562_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio100562/playlist_85";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getEffectiveShuffleMode();
        playlistExpander.repeatMode = this.getEffectiveRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist currentPlaylist = playlistExpander.build();
        Audio100562_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100562_track_files);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100562_track_titles);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100562_track_descriptions);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100562_track_types);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio100562_playlist.json");
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(broadcastIntent);

        showRefreshProgress();
    }

    /**
     * Points the service at the given playlist, keeping the service's current track when it is the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.clearCache();
                // When the service list equals the current playlist the index search is skipped;
                // when it is not even the same playlist, the method returns without touching the
                // service at all.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is looked up in newPlaylist, first as an item and
                    // then by URI. Example: a playing track that moved from index 3 to 4 in the
                    // new list gives 4.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if (serviceTrackIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(audioTrack);
                            // If the track couldn't be found, try again using its URI.
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(audioTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index outside newPlaylist, including -1 for a track that was not found,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new list so its rows can show the
                // right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, so a bound but idle service is
            // handed newPlaylist. startPosition is reset with every handover, as everywhere else in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and handles any pending autoplay with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio100562);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position saved by onPause(), if applicable.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped OR (paused AND a different list), so a service paused on this
                // same list keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    // Nothing pending, so the method returns without touching playFirstPending.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // A fixed preferences name, so the player modes live apart from the per-activity file that
        // getPreferences uses for the list position.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The saved value wins whenever a preferences object exists, because getSavedRepeatMode
        // then always returns a mode, OFF when nothing was stored. The playlist, service and OFF
        // fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatModeToUse = getSavedRepeatMode();
        if (repeatModeToUse == null) {
            if (playlist != null) {
                repeatModeToUse = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeToUse = audioService.getRepeatMode();
            } else {
                repeatModeToUse = Playlist.RepeatMode.OFF;
            }
        }
        return repeatModeToUse;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Same order as for repeat: the saved preference comes first, defaulting to SEQUENTIAL
        // when nothing was stored.
        Playlist.ShuffleMode shuffleModeToUse = getSavedShuffleMode();
        if (shuffleModeToUse == null) {
            if (playlist != null) {
                shuffleModeToUse = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeToUse = audioService.getShuffleMode();
            } else {
                shuffleModeToUse = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeToUse;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatModeToUse = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text names no constant.
            repeatModeToUse = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatModeToUse;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleModeToUse = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text names no constant.
            shuffleModeToUse = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleModeToUse;
    }

    /**
     * Restores the previous scroll position of the list that was saved by the call to onPause().
     */
    private void restoreListPosition() {
        // Reads this activity's own preferences file under "listIndex", default 0; the scroll
        // applies only when the layout manager exists.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The index of the first track visible on the screen when the activity was last paused.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updateModeIcons() {
        // Both icons follow the effective modes, which prefer the saved preferences.
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Save the list position and the playlist playback status.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with no row fully on
            // screen, becomes 0. The playlist's playback state name and current index are written
            // in the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the current playlist status and track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The test behind most UI updates here: a bound service whose playlist isSamePlaylist as
        // this activity's. False with no service or no playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void resetProgress() {
        // Looks up the seek bar again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands over this playlist and resumes at its current index, or 0 with no
                    // playlist. It relies on the existing binding and does nothing without a
                    // service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        String eventName = getEventName();
                        String activityTitle = getString(R.string.Audio100562_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio100562");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on this playlist, the step is sent to the service;
                    // otherwise only the local current index moves and the list is redrawn to
                    // highlight it, without starting playback.
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        // Update the list adapter so it highlights the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // When the service is on this playlist, the step is sent to the service;
                    // otherwise the local list advances as a manual step and is redrawn, without
                    // starting playback.
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update the list adapter so it highlights the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, so
                    // the saved preference decides the current state.
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    String message;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, message);
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
                    // by a toast.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        default:
                            return;
                    }
                    setRepeatMode(repeatMode, message);
                    break;
            }
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes are ignored; any other index plays and logs a Play event.
        if (index >= 0) {
            playTrack(index);

            String eventName = getEventName();
            String activityTitle = getString(R.string.Audio100562_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio100562");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canMakePhoneCalls()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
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
        return getString(R.string.Audio100562_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // Delegates to the shared static policy with the key "none".
        return adEligibility.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // After the base load, a banner is shown in contentAdLayout, as onCreate also does.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // saveWithSettingsPermission. With writing now allowed and a save pending, the flow moves
        // on to the storage permission step; otherwise the pending save is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id holds the track index set when the menu was built and the group id selects
        // the action; an id of -1 goes straight to the base class.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Group 6 only opens progress dialog 3; onPrepareDialog then starts the
                    // metadata fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first; storage permission follows
                        // in saveWithStoragePermission, either directly or after the settings
                        // screen returns.
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(1, listIndex);
                        } else {
                            saveWithSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(2, listIndex);
                        } else {
                            saveWithSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            saveWithStoragePermission(3, listIndex);
                        } else {
                            saveWithSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                // An empty description falls back to the app title from
                                // fallbackTitleIndex, wrapped in the same "listening to" text.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceHelper.getTitle(this, fallbackTitleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        // Group 11 downloads and then plays; live streams and items that are not
                        // downloadable are skipped without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each play after download intent needs its own request code so that the
                            // PendingIntents don't replace each other.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play request names the track index, the playlist id and the
                            // manager's action prefix, plus the title when there is one, and
                            // carries a second PendingIntent that loads
                            // "Audio100562_playlist.json".
                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100562_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio100562_PlaylistManager.createLoadIntent(this,
                                    "Audio100562_playlist.json");
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Flags 0 and a fresh request code per call keep each autoplay
                            // PendingIntent separate. A bound cache service is called directly;
                            // otherwise an explicit DOWNLOAD intent starts it with the same
                            // PendingIntent and AUTOPLAY true.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(serviceIntent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getString(R.string.Audio100562_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio100562");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Group 12 downloads without playing, through the bound service when
                            // available or a DOWNLOAD intent with AUTOPLAY false otherwise.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (this.playlist != null && null != cacheService) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service or, without one, through a
                            // DELETE intent naming the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Groups 16 and 17 act only when the row is the current track of the playlist
                    // the service is playing; any other row is ignored.
                    if (audioService != null && this.playlist != null) {
                        // Pause only if the selected track is the one currently playing.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        // Stop only if the selected track is the one currently playing.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    boolean progressChanged = false;
                    // Group 18 restarts from zero: the current track is also seeked to 0 and its
                    // saved cache progress reset when the cache service is bound; other tracks
                    // only have their cache progress reset, which needs the bound service. Rows
                    // are redrawn only if something changed.
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset the track's saved playback position.
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(listIndex), 0);
                            }
                            progressChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(listIndex), 0);
                            progressChanged = true;
                        }
                        if (progressChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row and log a Play event.
                    playTrack(listIndex);

                    String eventName = getEventName();
                    String activityTitle = getString(R.string.Audio100562_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio100562");
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio100562_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // id. A failed inflate hides the stub instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The adapter is attached later by setupTrackList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // On recreation the track info texts, the last bad URI, the status text and the refresh
        // flags come back; a pending track item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not start the track again.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // With the manager idle, an expandable list is loaded from its saved file (max age one
        // day, or 0 while track info is being restored), and a fixed list is built right here from
        // the resource arrays and shown at once. With the manager busy, the list arrives later by
        // broadcast, and progress shows while it expands.
        if (!Audio100562_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100562_track_types,
                    R.array.Audio100562_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio100562/playlist_85";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio100562_track_files,
                        R.array.Audio100562_track_titles,
                        R.array.Audio100562_track_descriptions,
                        R.array.Audio100562_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; on recreation both flags were already restored from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100562_track_types, R.array.Audio100562_track_files);
            }
            if (Audio100562_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation at creation is recorded here.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's colours for all the controls.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and forgets the pending
                // item, so onSaveInstanceState stops storing it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown as a toolbar action with its icon;
        // otherwise it is removed.
        if (showShareButton) {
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
        // The refresh item exists only when needRefreshAction is set; a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch, stops the blinker and drops the service reference before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getString(R.string.Audio100562_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio100562");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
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
            case R.id.share:
                String text = "";
                // With a track in the service, its now-playing text is used unless empty or "No
                // Track", with the URI appended when the item allows; this holds whichever
                // playlist the service is playing. Otherwise the local current track is described.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // An empty text falls back to the app title from fallbackTitleIndex.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleIndex))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so the item also reaches the base
                // class.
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
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position and playback status are saved on every pause so restoreListPosition can
        // return to them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text when its value is non-empty and hides all three otherwise; a
            // missing title shows the "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll is restored only after the description text is set, then the
                        // method ends.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 chooses the fetch: live streams use HtmlFetchTask unless their URI is the
            // last bad one, assets use AssetInfoTask, and anything else uses RemoteInfoTask.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // Kept set while the fetch runs so onSaveInstanceState stores it.
                        pendingTrackItem = audioItem;
                        HtmlFetchTask.Listener shoutcastListener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 trackData) {
                                // A null result marks the address, so later requests skip the fetch.
                                if (trackData == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, trackData);
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URI already known to be bad skips the fetch and shows only the item's own
                    // title.
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        // Unlike showTrackInfo, this callback updates the fields and dialogs
                        // directly, without posting to the handler.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset paths are resolved against the playlist folder before the file is opened.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: the progress dialog is closed and the error is logged.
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
        // The checked sub-menu entries mirror the effective modes; repeat defaults to the off
        // entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the save types; the track is saved only when the first
                // result is a grant. The pending fields are cleared after every result, including
                // codes passed to the base class.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: a manager status of EXPANDED expands again, SAVED
        // reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio100562_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; onCreate reads it back to treat track info as
        // being restored.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog just before saving.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bound with a START action and player type 0; the request flag prevents a second bind
        // while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true as soon as the bind is
            // accepted, before the connection arrives.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and cleared in onStop, which
        // lets the next onStart register a fresh one.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from whatever service state is known now; onServiceConnected
        // refreshes again once the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio100562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens even if only a request was made, since bindService was called either
        // way.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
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
        // Cleared views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls; broadcasts about any other
     * playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore broadcasts that have nothing to do with this playlist.
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and zeroed progress; Playing refreshes the
                    // whole UI, which restarts the progress loop; Paused starts blinking; Stopped
                    // zeroes progress and blanks the title unless it already reads "No Track".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list marks the right track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "No Track"; otherwise a stopped service blanks the title,
                // except when it currently reads "No Track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Blank out the title text if playback is stopped.
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it unchanged.
                final String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the ERROR action shows its message, in a long toast; a successful set is not
            // reported here.
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio100562.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes the manager's load, expand and error results and installs the new playlist in the
     * activity, the list view and, when it is free or already on this list, the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service's playlist only if it has none or is already playing this one.
                boolean updateAudioPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The effective modes are read before the swap and forced onto the loaded list, so
                // saved choices override those stored in the file.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedList = Audio100562_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    updateModeIcons();

                    // The playlist was loaded, so save it too.
                    savePlaylist();

                    // Runs after syncServicePlaylist, which may already have handed the list to
                    // the service.
                    if (updateAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls for the new list, then restarts blinking if the service
                    // is paused on it.
                    refreshPlaybackUi();

                    // Make sure the time blinker is running if the audio is paused.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Update the service's playlist only if it has none or is already playing this one.
                boolean updateAudioPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedList = Audio100562_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    updateModeIcons();

                    if (updateAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no list.
                hideRefreshProgress();
            } else if ("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // This event is currently ignored.
            } else if ("com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING has an effect,
                    // hiding the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Brings the cache states of the playlist's tracks in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's fields
         * without a null check.
         */
        Audio100562 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean rowChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // cachePlayed is whether caching is enabled and cacheQueued whether automatic
                // download is on.
                boolean cachePlayed = CachePreferences.isCacheEnabled();
                boolean cacheQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so isSameAs matches no row.
                    AudioItem audioTrack = alreadyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean trackIsPlaying = audioItem.isSameAs(audioTrack);

                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED state without the flag becomes downloaded
                                // when the file exists with caching on, and NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cachePlayed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        rowChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachePlayed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    rowChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto-download on; a
                                // PLAYING or STREAMING mark on any row that is not the service's
                                // current track becomes STOPPED.
                                if (cacheQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!alreadyPlaying || !trackIsPlaying)) {
                                    // This track isn't supposed to be playing.
                                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    rowChanged = true;
                                }
                            }
                            // The current row then gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused.
                            if (alreadyPlaying && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    rowChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    rowChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded state is reconciled; rows that need no
                    // change are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (cachePlayed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachePlayed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                rowChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return rowChanged;
        }

        @Override
        protected final void onPostExecute(Boolean rowChanged) {
            // Redraws only for a run that was not cancelled and changed something.
            if (!isCancelled() && rowChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }
}
