/*
 * An activity that shows one fixed playlist of audio tracks, built from resource arrays, and plays
 * it through a bound AudioService while a bound AudioCacheService tracks downloads. onCreate
 * either builds the Playlist in place or asks the Audio73600_PlaylistManager service to load or
 * expand it. Those results come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the list, syncs it into the audio service and refreshes the RecyclerView adapter.
 * onStart binds both services and registers three local receivers, and onStop saves the list,
 * unbinds and unregisters them, so every service reference must be null-checked between those
 * calls. Playback state reaches the seek bar, time labels, title and play/pause buttons through
 * updatePlaybackUi and AudioServiceReceiver. Context-menu items run a permission chain for setting
 * system sounds, share a track, or drive cache downloads.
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the layout and the adapter both route events into
 * the handlers below.
 */
public class Audio73600
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance shares one policy; isAdAllowed queries it with the key "none".
     */
    private static AdPolicy adPolicy = new AdPolicy();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first bind completes, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private int musicControlsColor;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText", and code compares it with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private CacheSyncTask metadataTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager service must
     * expand rather than one built in place. It gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and both the playlist and the service are ready, track 0 is played once;
     * setupPlaylistAdapter and onServiceConnected read it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded to show progress; it is null before the
     * options menu exists or when no refresh action is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to show refresh progress that could not be served yet because the menu item did
     * not exist; onCreateOptionsMenu replays it and it survives rotation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist. It can be a different object from the service's list, so "same
     * playlist" checks go through isSamePlaylist rather than reference equality.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingPlaylistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The request code (1, 2 or 3) and the track index of a system-sound request that is waiting
     * on a permission or settings round trip; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint until applyThemeColors, which onCreate calls with -1, replaces both colors
     * from the theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack don't bind twice while the connection is pending; onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: each one decides both whether its item is added and
     * whether its handler acts.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks go through it
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick of the timer alternates the current-time label between visible and invisible, so a
     * paused position blinks. startBlinking starts it and stopBlinking stops it and leaves the
     * label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio73600.this.currentTimeView != null) {
                TextView timeView = Audio73600.this.currentTimeView;
                // The visibility comes from the state before the flip: with blinkState false this
                // tick hides the label and sets the state to true, so the next tick shows it
                // again.
                int visibility = Audio73600.this.blinkState ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(visibility);
                boolean nextBlinkState = Audio73600.this.blinkState ? false : true;
                Audio73600.this.blinkState = nextBlinkState;
            }
        }
    });
    /**
     * Self-rescheduling progress loop. Each run copies the service position into the seek bar and
     * time label, then posts itself on the seek bar 1000 ms later while the service is still
     * playing. A null service or seek bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio73600.this.audioService == null) {
                return;
            }
            if (Audio73600.this.seekBar != null) {
                int currentPosition = Audio73600.this.audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the label then falls back to
                // "0:00".
                if (currentPosition != -1) {
                    Audio73600.this.seekBar.setProgress(currentPosition);
                    Audio73600.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Audio73600.this.seekBar.setProgress(currentPosition);
                    Audio73600.this.setCurrentTimeText("0:00");
                }
            } else {
                return;
            }
            // Rescheduling happens only while playing, so pause or stop ends the loop; a later
            // Playing broadcast restarts it through updatePlaybackUi.
            if (!Audio73600.this.audioService.isPlaying()) return;
            Audio73600.this.seekBar.postDelayed(Audio73600.this.progressUpdater, 1000L);
        }
    };
    int titleResId = -1;
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to AudioService. On connect it redraws the UI, reconciles the activity's playlist
     * with the service's, and runs any pending autoplay; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the result is cast to
            // AudioService and may be null, which the checks below allow for.
            Audio73600.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio73600.this.serviceBound = true;
            // The UI is redrawn before any playlist handover, so the seek bar and buttons first
            // show what the service is already doing.
            Audio73600.this.updatePlaybackUi();
            if (Audio73600.this.audioService != null && Audio73600.this.isPlayingThisPlaylist() && Audio73600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio73600.this.startBlinking();
            }
            if (Audio73600.this.playlist != null && Audio73600.this.audioService != null) {
                Playlist playlist = Audio73600.this.audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = Audio73600.this.audioService.isStopped()
                        || (Audio73600.this.audioService.isPaused() && !Audio73600.this.playlist.isSamePlaylist(playlist));
                // The service's non-empty list is adopted only when it is the same playlist, so
                // the activity and the service share one instance with its current index and
                // state. A different non-empty list is left alone. A null or empty service list is
                // replaced with the activity's own.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio73600.this.playlist.isSamePlaylist(playlist)) {
                        Audio73600.this.playlist = playlist;
                        // startPosition 0 and autoplay off make the adoption itself start nothing;
                        // playback begins only through playTrack.
                        Audio73600.this.audioService.startPosition = 0;
                        Audio73600.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio73600.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives the activity's list, again
                    // with autoplay disabled.
                    Audio73600.this.audioService.setPlaylist(Audio73600.this.playlist);
                    Audio73600.this.audioService.startPosition = 0;
                    Audio73600.this.audioService.setAutoPlay(false);
                }
                // An explicit track index from the launch intent takes precedence over
                // autoPlayPending. Both are cleared even when the guard refuses to play, so a
                // later reconnect cannot replay the launch request.
                if (Audio73600.this.autoPlayTrackIndex >= 0) {
                    if (autoPlayAllowed) {
                        Audio73600.this.playTrack(Audio73600.this.autoPlayTrackIndex);
                    }
                    Audio73600.this.autoPlayTrackIndex = -1;
                    Audio73600.this.autoPlayPending = false;
                } else if (Audio73600.this.autoPlayPending) {
                    Audio73600.this.playTrack(0);
                    Audio73600.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn last because getShuffleMode and getRepeatMode can fall back
            // to the newly bound service.
            Audio73600.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio73600.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It stores the service and marks it bound; CacheSyncTask and
     * the download context-menu actions use it when it is present and fall back to intents when it
     * is not.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio73600.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio73600.this.cacheBound = true;
            // The cache service is pointed at the common cache file first, then asked to merge the
            // activity-specific file into it and delete that file.
            Audio73600.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio73600.this.audioCacheService.mergeAndDeleteFile("Audio73600_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio73600.this.cacheBound = false;
            // The pending loader is dropped because the service it would use is gone.
            Audio73600.this.pendingPlaylistLoader = null;
        }
    };
    /**
     * Background fetch for the track-info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is non-null only while the progress dialog (id 3)
     * is up, is saved as "GettingTrackInfo" so the fetch restarts after rotation, and is cleared
     * once the result arrives.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose status fetch returned no metadata; isNewBadHtml compares
     * against it so that stream is not fetched again. It is volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog (id 2) should be shown. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Compares with the standard "mounted" state string, so a read-only mount reports a different
     * state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Only ever shows progress. If the options menu is not built yet, the request is recorded in
     * refreshProgressShown so onCreateOptionsMenu can call this again once the item exists.
     */
    private void toggleRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshProgressShown = pending;
    }

    /**
     * Collapses the progress view and drops any recorded request, so a menu built later does not
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShown = false;
    }

    /**
     * Redraws all playback controls from the service. When the service is on this playlist it
     * enables seeking, sets max and position from the duration, and starts the progress loop while
     * playing. Otherwise it resets everything to the idle "no track" look.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                String timeText;
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached yet, no status text
                // exists, or the placeholder is showing. This keeps messages such as errors set
                // from broadcasts; playTrack nulls trackTitleView to force a refresh for a new
                // track.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                // A position of -1 from the service means none is known; the bar goes to 0 and the
                // label to "0:00".
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                this.setTotalTimeText(totalTimeText);
                // This post starts the progress loop. Nothing here removes an earlier pending
                // post.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener replaces the old one on every redraw.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The progress loop calls setProgress with
                    // fromUser false, so its updates are not fed back as seeks. The label follows
                    // the thumb even if the service has moved to another playlist meanwhile.
                    if (fromUser && Audio73600.this.audioService != null) {
                        if (Audio73600.this.isPlayingThisPlaylist()) {
                            Audio73600.this.audioService.seekTo(progress);
                        }
                        Audio73600.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Idle branch: the service is missing or holds another playlist, so the controls are reset
        // and blinking stops.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        // The rows redraw so that nothing still shows the old playback state.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist travels to the manager service through the static setCurrentPlaylist, not
     * inside the intent, so it must be set before startService. The PLAYLIST_SAVED reply is
     * ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73600.PlaylistManager.action.SAVE", null, this, Audio73600_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73600_playlist.json");
        Audio73600_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The label is forced visible because the timer may stop on an invisible tick.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This builds the share text. For example, title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". A remote item then gets a space and its URI. With no title the URI
     * alone is used, and a non-empty result is wrapped in listening_to.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists; for example album
                // "B" alone gives "Song (B)", and no details leave "Song".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item gets a space and its URI appended, so a shared text names where
                // the stream is.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the URI stands in; if that is also empty, the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result is returned as "", so callers can substitute the activity title.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * maxAgeMillis travels as MAX_AGE_MILLISECS. Callers pass either 86,400,000 (24 × 60 × 60 × 1000, one
     * day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with a PLAYLIST_LOADED broadcast, which installs the list, or
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent intent = new Intent("com.dradatec.karamna.Audio73600.PlaylistManager.action.LOAD", null, this, Audio73600_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73600_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream from its status data, which fetchers give as a
     * TrackMetadata2.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackMetadata2 status) {
        String info;
        // The status is compared by reference with TrackMetadata2.empty(), so the shared empty
        // instance counts as "no data" and leaves only the item title.
        if (status != null && status != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title is appended after a blank line, for example station "Radio" and song
            // "Tune" give "Radio", an empty line, then "Tune".
            this.trackInfoTitle = status.getSongTitle().length() > 0 ? audioItem.title + separator + separator + status.getSongTitle() : audioItem.title;
            // Five lines are built: online or offline, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            info = new StringBuilder()
                    .append(this.getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and item first so onSaveInstanceState no longer records a fetch in progress.
     * The dialog work is then posted to the main thread: close the progress dialog, fill the
     * fields, reset the scroll, show the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 status) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio73600.this.removeDialog(3);
                    Audio73600.this.fillStreamTrackInfo(audioItem, status);
                    Audio73600.this.trackInfoScrollY = 0;
                    Audio73600.this.showingTrackInfo = true;
                    Audio73600.this.showDialog(2);
                    // The analytics label is chosen when the runnable runs; after a failed fetch
                    // lastBadHtml already equals this URI, so the second label is logged.
                    Analytics.logEvent("Audio", "Show Track Info", Audio73600.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE
     * keeps the current icon and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        // A switch on a null mode would throw, so callers pass a mode taken from preferences, the
        // playlist or the service.
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.secondaryColor;
                break;
            }
            case SHUFFLE: {
                color = this.primaryColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list, then to the service's list, redraws the
     * indicator, persists the mode as "PLAYLIST_MODE", and shows the message if it is non-empty.
     * Menu paths pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold a separate instance, so it gets the mode as well.
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the activity's.
            // When both are the same instance, the shuffle above already reordered it,
            // hasSameOrder holds, and no second shuffle happens.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit writes to disk synchronously, so the mode is stored before anything reads it back
        // through getSavedShuffleMode.
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The toggle button passes a message; menu items pass null.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint. OFF uses the plain icon in the secondary color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending in the primary
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        // The final color filter below is applied after any filter set inside a case, so it
        // decides the tint.
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's list as a
     * field, so both agree even when they hold different instances; it is then persisted as
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or a tap
     * outside goes to the cancel listener instead, so callers must clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is reported and the
     * service holds this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int servicePlaying = isPlaying && this.isPlayingThisPlaylist() ? 1 : 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility = servicePlaying != 0 ? View.GONE : View.VISIBLE;
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility = servicePlaying != 0 ? View.VISIBLE : View.GONE;
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Needs a bound cache service, a non-empty name and a file at the path the service reports;
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from the last failed one; null gives false.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    /**
     * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and itemIndex the track index. Both
     * are kept in fields so the permission callback or settings round trip can finish the job.
     * Every exit path clears them back to -1.
     */
    private void requestWritePermissionAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Writing the chosen track as a system sound needs external-storage write permission in
        // addition to the WRITE_SETTINGS check done by the caller.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; OK requests the
            // permission, and cancel or the negative button clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code is reused as the permission request
                                // code, so onRequestPermissionsResult can switch on 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio73600.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio73600.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio73600.this.pendingRequestCode = -1;
                                Audio73600.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio73600.this.pendingRequestCode = -1;
                        Audio73600.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes out directly, and the pending fields stay
                // set for the result callback, which clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: the request code maps to a RingtoneManager type, where 1 gives 1, 2
            // gives 2 and 3 gives 4 (alarm).
            switch (requestCode) {
                case 1: {
                    this.setSystemSound(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setSystemSound(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setSystemSound(itemIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service holds a different playlist, it returns without touching the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared Playlist cache is cleared before the comparisons.
                Playlist.clearCache();
                // The receiver has already set this.playlist to newPlaylist before calling here,
                // so this asks whether the service already has an equal copy of the new list; if
                // so, index matching is skipped.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it is still valid and points to the same track.
                    // Otherwise the current item is looked up, by item and then by URI. For
                    // example, if a track is inserted at the top, index 3 now holds a different
                    // track, and indexOf finds the playing item at 4.
                    int index = servicePlaylist.getCurrentIndex();
                    // With no current item the index becomes -1, which isValidIndex rejects, so
                    // the new list keeps its own current index.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with empty text; the text is set on each call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Opens a confirm dialog and, on OK, sends the user to the system screen that grants
     * WRITE_SETTINGS to this package. The pending fields survive the round trip so
     * onActivityResult can resume the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Negative and cancel clear the pending fields, so no later result can act on the
        // abandoned request.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        // Result arrives in onActivityResult with request code 50
                        Audio73600.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio73600.this.pendingRequestCode = -1;
                        Audio73600.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio73600.this.pendingRequestCode = -1;
                Audio73600.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looked up lazily and cached; if the layout has no such view, nothing happens.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means the primary colour comes from the toolbar theme; if none resolves, the
     * previous primaryColor stays. secondaryColor starts as a copy of primary and is toned from it
     * only when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Secondary starts equal to primary and changes only when a toolbar theme supplies a
        // secondary text color.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels get the primary color; the
        // shuffle and repeat indicators get the secondary color until their update methods re-tint
        // an active mode.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a telephony device. It then starts SetRingtoneService with the item, the
     * playlist folder and the type; only failures reach the user, through SetRingtoneReceiver.
     */
    private void setSystemSound(int itemIndex, int ringtoneType) {
        if (Audio73600.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // Live streams have no file to install; the toast names the sound type through
                    // getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without a phone; notification
                    // and alarm sounds continue.
                    if (!this.isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item is passed as an extra, and the folder lets the service locate the
                    // asset.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily and cached; the blink timer and the progress loop share this view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes position the current track of the activity's list and, if the service exists, plays it
     * there. Without a service only the index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set before the service receives the list, so the handed-over list
            // already points at the chosen track.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        // The item comes from the adapter, so a position outside its list yields no item and no
        // playback.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view lets the next updatePlaybackUi write the new track's
            // title.
            this.trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // redraws once the connection arrives; when bound, the redraw happens now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the title can be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Types follow RingtoneManager: 1 ringtone, 2 notification, 4 alarm
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        // Any other type throws IllegalArgumentException; for example 3 throws, which is why
        // callers map request code 3 to type 4 first.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    nameResId = R.string.ringtone;
                    break;
                }
                case 2: {
                    nameResId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The empty
     * expander becomes the manager's current playlist, and the intent carries the four array ids,
     * the file name, and a request to save once expanded.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73600.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73600_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio73600/playlist_63";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // As in savePlaylist, the playlist goes through the static setter rather than the intent,
        // so this call must come before startService.
        Audio73600_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73600_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73600_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73600_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73600_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73600_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // the receiver.
        this.toggleRefreshProgress();
    }

    /**
     * Zeroes the seek bar and label without touching the service, used when playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter once, with the activity as all three listeners, and later just swaps in
     * the current playlist. It then restores the scroll position and runs any pending autoplay
     * once both the list and the service exist.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // Keeping one adapter means the RecyclerView is never given a second adapter.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio73600);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position is restored on every playlist swap, so a refresh keeps the view
        // where onPause or the refresh action left it.
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Same guard as in onServiceConnected: play only when the service is stopped, or paused on
        // another playlist. The index is consumed either way, so whichever of this method and the
        // connection callback runs second with both ready performs the autoplay.
        if (this.autoPlayTrackIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. getSavedRepeatMode returns null only when the preferences object
     * is null, because a missing key defaults to OFF, and only then do the playlist and the
     * service decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode savedMode = this.getSavedRepeatMode();
        if (savedMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        } else {
            repeatMode = savedMode;
        }
        return repeatMode;
    }

    /**
     * Starts the blink timer when it exists; stopBlinking undoes it.
     */
    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Same order as getRepeatMode: the stored value first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode savedMode = this.getSavedShuffleMode();
        if (savedMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            shuffleMode = savedMode;
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF; valueOf throws IllegalArgumentException for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            // Preferences never written return "OFF" here, so the fallbacks in getRepeatMode stay
            // unused while preferences exist.
            String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * A missing key restores position 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Redraws both indicators from the resolved modes; called after binding and after each
     * playlist load or expansion.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stores the first fully visible row, plus the playback state and current track index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list or a row taller than the
        // screen, and is stored as 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    // The playback state is stored by enum name.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The central check used to gate UI updates, seeking and service broadcasts: true only when
     * both sides exist and the service's list is this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the settings permission is granted at install time, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * telephony, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A bgColor of -1 keeps the current background. fgColor goes to applyThemeColors, where -1 means derive
     * from the theme.
     */
    @Override
    protected final void applyThemeColor(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.musicControlsColor = bgColor;
            // The background goes on the inflated music-controls container.
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.musicControlsColor);
            }
        }
        this.applyThemeColors(fgColor);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item; the header falls back to a
            // generic title otherwise.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setSystemSound.
        if (this.allowRingtone && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The navigation drawer is turned off for this screen.
     */
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio73600.buildEventName();
        this.getString(R.string.Audio73600_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73600");
    }

    /**
     * The list of activity classes comes from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio73600_activity_title);
    }

    /**
     * Ads follow the shared policy.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * The layout is audio_main; onCreate inflates the music controls into its stub afterwards.
     */
    @Override
    protected final void initContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The banner is shown again in the content ad area after the base class loads the ad.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, the flow continues to the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestWritePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service as
     * intents. Previous and next move the service when it is on this playlist, and otherwise only
     * move the activity's current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands over the activity's list first, so pressing play can switch the service away
        // from another playlist; it plays the current index, or 0 without a list.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio73600.buildEventName();
                this.getString(R.string.Audio73600_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73600");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Not playing this list: only the activity's cursor moves and the rows redraw, so the
            // selection changes without starting audio.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. An id of -1 and unknown groups
     * go to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 records the item and shows the progress dialog; onPrepareDialog for id 3 starts
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.allowRingtone) {
                    // Setting a sound runs a chain: WRITE_SETTINGS first (via
                    // requestWriteSettingsPermission and onActivityResult), then storage
                    // permission, then setSystemSound.
                    if (this.canWriteSettings()) {
                        this.requestWritePermissionAndSet(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestWritePermissionAndSet(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestWritePermissionAndSet(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackTitle = this.buildTrackTitle(audioItem);
                            // An empty built title falls back to "listening to" plus the activity
                            // title.
                            String shareText = trackTitle.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.titleResId)) : trackTitle;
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
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: live streams and items that cannot be downloaded are skipped.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Two separate request codes keep the play PendingIntent and the load
                // PendingIntent distinct, since PendingIntents with the same intent and code would
                // be merged.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                // The play intent carries the track index, playlist id, manager prefix, title and
                // a PendingIntent that reloads the playlist file, and the download is handed that
                // play intent.
                Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73600_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                }
                Intent loadIntent = Audio73600_PlaylistManager.createLoadIntent(this, "Audio73600_playlist.json");
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true starts the service with the same pending play intent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio73600.buildEventName();
                this.getString(R.string.Audio73600_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73600");
                break;
            }
            // Download only, with autoplay false; it uses the bound service if present and an
            // intent otherwise.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.downloadFile(audioItem.uri, false);
                break;
            }
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both groups play the row through playTrack.
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Audio73600.buildEventName();
                this.getString(R.string.Audio73600_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73600");
                break;
            }
            // Pause and stop act only when this row is the current track of the service's list, so
            // they cannot affect another playlist's playback.
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Restarts a track from zero. For the current track the service seeks to 0 and the
            // cached progress resets; for other tracks only the cached progress resets, and rows
            // redraw when anything changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the screen in this order: inflate the controls, wire the buttons, prepare the list,
     * restore saved state, read any autoplay request, then start or await the playlist, and
     * finally apply volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio73600_activity_title);
        // music_controls is a ViewStub in the layout; after inflation the id resolves to the
        // inflated LinearLayout that applyThemeColor looks up.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; the calls below dereference it without a null
        // check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // Restores the track-info state, the title, and the refresh flags so dialogs and menu
        // progress come back after rotation.
        if (bundle != null) {
            // restoringTrackInfo ends up true when a track info dialog was showing or still loading. It shortens
            // the cache age for the first load.
            restoringTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay index is read only on a fresh launch, so a rotation does not replay it.
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A manager already loading or expanding will broadcast its result, so no second request
        // is sent.
        if (!Audio73600_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved file, with one day of allowed age unless
            // track info is being restored, in which case 0 is passed.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73600_track_types, R.array.Audio73600_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // current modes and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio73600/playlist_63";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio73600_track_files, R.array.Audio73600_track_titles, R.array.Audio73600_track_descriptions, R.array.Audio73600_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.setupPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh launch; after
            // rotation they came from the bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio73600_track_types, R.array.Audio73600_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // If the manager is expanding, progress is requested now and shown once the menu
            // exists.
            if (Audio73600_PlaylistManager.isExpanding(this)) {
                this.toggleRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * fetching. onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio73600.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio73600.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds and prepares it again.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio73600.this.trackInfoTask != null) {
                            Audio73600.this.trackInfoTask.cancel(true);
                            Audio73600.this.trackInfoTask = null;
                            Audio73600.this.trackInfoItem = null;
                            Audio73600.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item stays only when showShareAction is set; the refresh item stays only when
     * needRefreshAction is set, and any progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShown) {
                this.toggleRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any info fetch and drops the item and the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Items marked handled skip super; everything else falls through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expansion, so setupPlaylistAdapter restores it
            // when the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio73600.buildEventName();
                this.getString(R.string.Audio73600_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73600");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // Repeat options need a loaded playlist; without one they report unhandled.
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, with a
            // remote URI appended. Otherwise it comes from the activity's current item via
            // buildTrackTitle, with the activity title as the final fallback.
            case R.id.share: {
                String trackTitle = "";
                // The no_track placeholder is not treated as a title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = this.buildTrackTitle(this.playlist.getCurrentItem());
                }
                // For example, an empty result with the activity title "Hits" produces the
                // listening_to string filled with "Hits".
                String shareText = trackTitle.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.titleResId)) : trackTitle;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries report unhandled after changing the mode, so the item also
            // reaches super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved on every pause, and retainingConfig is reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch that suits the item:
     * status fetch for live streams, asset metadata for bundled files, remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string.
                String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text when the value is non-empty, and hides all three otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the text height is known.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio73600.this.trackInfoScrollY);
                            }
                        });
                    }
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
        if (dialogId != 3) return;
        // This runs each time dialog 3 is shown, including after rotation when trackInfoItem came
        // back from the bundle, so the fetch restarts.
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio73600.this.removeDialog(3);
                        Toast.makeText(Audio73600.this, R.string.error_track_info_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            return;
        }
        // Live streams fetch status metadata unless this URI already failed; the listener records
        // a failure and then shows the info.
        if (audioItem.type.isLiveStream()) {
            if (this.isNewBadHtml(audioItem.uri)) {
                this.trackInfoItem = audioItem;
                HtmlFetchTask htmlTrackMetadata = new HtmlFetchTask(new HtmlFetchTask.Listener(){

                    @Override
                    public void onMetadataLoaded(TrackMetadata2 status) {
                        // A failed status page is recorded, so it is not fetched again.
                        if (status == null || status == TrackMetadata2.empty()) {
                            Audio73600.this.lastBadHtml = audioItem.uri;
                        }
                        Audio73600.this.showTrackInfo(audioItem, status);
                    }
                });
                this.trackInfoTask = htmlTrackMetadata;
                htmlTrackMetadata.execute(new String[]{audioItem.uri});
                return;
            }
            // A URI known to fail shows the info at once with the empty metadata.
            this.showTrackInfo(audioItem, TrackMetadata2.empty());
            return;
        }
        // Set again so a rotation during the fetch saves the item.
        this.trackInfoItem = audioItem;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

            // Clears the task and item before closing the progress dialog, falls back to the item
            // title when the fetched title is empty, and blanks the stream-status section.
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                Audio73600.this.trackInfoTask = null;
                Audio73600.this.trackInfoItem = null;
                Audio73600.this.removeDialog(3);
                Audio73600.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                Audio73600.this.trackInfoArtist = artist;
                Audio73600.this.trackInfoAlbum = album;
                Audio73600.this.trackInfoYear = year;
                Audio73600.this.trackInfoShoutcast = "";
                Audio73600.this.trackInfoDescription = audioItem.description;
                Audio73600.this.trackInfoScrollY = 0;
                Audio73600.this.showingTrackInfo = true;
                Audio73600.this.showDialog(2);
            }
        };
        if (audioItem.isAsset()) {
            AssetInfoTask audioTrackMetadata = new AssetInfoTask(listener);
            this.trackInfoTask = audioTrackMetadata;
            try {
                String fileName = audioItem.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // The asset path joins the playlist folder and the item URI, for example folder
                // "songs" and "a.mp3" give "songs/a.mp3"; an empty or null folder uses the URI
                // alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                audioTrackMetadata.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException e) {
                // If opening the asset fails, state is cleared and a posted runnable closes the
                // progress dialog and names the track that could not be found.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Audio73600.this.removeDialog(3);
                            Toast.makeText(Audio73600.this, Audio73600.this.getString(R.string.error_could_not_find_track, audioItem.title, audioItem.uri), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
        // Everything else, neither live stream nor asset, reads metadata remotely from its URI.
        RemoteInfoTask remoteTrackMetadata = new RemoteInfoTask(listener);
        this.trackInfoTask = remoteTrackMetadata;
        remoteTrackMetadata.execute(new String[]{audioItem.uri});
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the resolved modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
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
     * Finishes a storage permission request: codes 1, 2 and 3 set the pending track as type 1, 2
     * or 4 when granted. An empty result array, which Android gives when the request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setSystemSound(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setSystemSound(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setSystemSound(this.pendingTrackIndex, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after every result, including codes passed to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides: EXPANDED expands
     * again, SAVED reloads with one day of allowed age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus playlistStatus = Audio73600_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state, refresh flags and the title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A non-null item means a fetch was running; onCreate restores it and onPrepareDialog
        // restarts the fetch.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the info dialog is showing; otherwise
        // the earlier value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * do not duplicate them, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind uses a START intent with player type 0; bindRequested blocks a second bind
        // until onStop clears it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they hear only broadcasts from inside
        // this app.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The service reference may still be the previous one until the new connection arrives,
        // and onServiceConnected redraws again.
        this.updatePlaybackUi();
    }

    /**
     * Mirrors onStart: save, unbind, unregister, stop blinking and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since those
        // operations write the file themselves.
        if (this.playlistExpandable && !Audio73600_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // Unbinding also runs when only a bind was requested, so a connection still in flight is
        // released.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The service connection starts the blink again after the next bind if playback is paused.
        this.stopBlinking();
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background task that reconciles each playlist item's cache record with files on disk and
     * with the service's playback state, returning true when any record changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * The no-argument constructor leaves this null, so it must be set before execute.
         */
        Audio73600 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean dataChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used, and no item matches it.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // isSameItem marks the row that the service is playing right now.
                        boolean isSameItem = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            // A downloaded flag survives only while caching is enabled and the
                            // file exists; for example, a file removed from storage clears the
                            // flag.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items start downloading, except live
                            // streams and items that cannot be downloaded.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameItem)) {
                                this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // The playing row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED when paused, and unchanged in any other state.
                        if (isCurrentPlaylist && isSameItem) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setState(uri, newState);
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file checks run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (this.activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls; every broadcast is ignored while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This gate also covers POSITION_CHANGED and ERROR, so they are dropped while another
            // playlist plays.
            if (!Audio73600.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio73600.this.audioService != null) {
                            Audio73600.this.setTrackTitle(Audio73600.this.audioService.getNowPlayingText());
                        }
                        Audio73600.this.updatePlayPauseButtons(true);
                        Audio73600.this.stopBlinking();
                        if (Audio73600.this.seekBar != null) {
                            Audio73600.this.seekBar.setProgress(0);
                        }
                        Audio73600.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the position resets and play shows; the title is blanked unless it
                    // is the placeholder.
                    case Stopped: {
                        Audio73600.this.resetProgress();
                        Audio73600.this.updatePlayPauseButtons(false);
                        Audio73600.this.stopBlinking();
                        if (Audio73600.this.statusText != null && !Audio73600.this.statusText.equals(Audio73600.this.getString(R.string.no_track))) {
                            Audio73600.this.setTrackTitle("");
                        }
                        break;
                    }
                    // A full redraw restarts the progress loop and sets the seek bar max for the
                    // new track.
                    case Playing: {
                        Audio73600.this.updatePlaybackUi();
                        Audio73600.this.updatePlayPauseButtons(true);
                        Audio73600.this.stopBlinking();
                        break;
                    }
                    // Pausing starts the blink; updatePlaybackUi does not restart the progress
                    // loop while paused.
                    case Paused: {
                        Audio73600.this.updatePlayPauseButtons(false);
                        Audio73600.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Audio73600.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra reads as 0.
            if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio73600.this.seekBar == null) return;
                int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                Audio73600.this.seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                Audio73600.this.setCurrentTimeText(timeText);
                return;
            }
            // An empty text becomes the no_track placeholder.
            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped and not showing the placeholder, incoming text is blanked so a
                    // finished track's title does not return.
                    if (Audio73600.this.audioService != null && Audio73600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio73600.this.statusText != null && !Audio73600.this.statusText.equals(Audio73600.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio73600.this.getString(R.string.no_track);
                }
                Audio73600.this.setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title and stays until a later broadcast or a redraw
            // replaces it.
            if (!"com.dradatec.karamna.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio73600.this.setTrackTitle(errorMessage);
        }
    }

    /**
     * Applies playlist manager results: installs loaded or expanded lists, triggers expansion when
     * no saved list exists, and hides refresh progress on expansion or expansion failure.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided against the old playlist before it is replaced: it becomes
            // false when there is no service, or when the service holds a different playlist.
            boolean updateService = true;
            if ("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio73600.this.audioService == null || Audio73600.this.audioService.getPlaylist() != null && !Audio73600.this.audioService.getPlaylist().isSamePlaylist(Audio73600.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the current or stored modes override
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio73600.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73600.this.getShuffleMode();
                Playlist loadedPlaylist = Audio73600_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio73600.this.playlist = loadedPlaylist;
                    Audio73600.this.playlist.repeatMode = repeatMode;
                    Audio73600.this.playlist.shuffleMode = shuffleMode;
                    Audio73600.this.syncServicePlaylist(Audio73600.this.playlist);
                    Audio73600.this.setupPlaylistAdapter();
                    Audio73600.this.updateModeIndicators();
                    Audio73600.this.savePlaylist();
                    if (updateService) {
                        Audio73600.this.audioService.setPlaylist(Audio73600.this.playlist);
                        Audio73600.this.audioService.startPosition = 0;
                    }
                    Audio73600.this.updatePlaybackUi();
                    if (Audio73600.this.audioService != null && Audio73600.this.isPlayingThisPlaylist() && Audio73600.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio73600.this.startBlinking();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is rebuilt from the resource arrays.
            if ("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio73600.this.expandPlaylist();
                return;
            }
            // Same sequence as LOADED, without the save or redraw, and it ends by hiding the
            // refresh progress.
            if ("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio73600.this.audioService == null || Audio73600.this.audioService.getPlaylist() != null && !Audio73600.this.audioService.getPlaylist().isSamePlaylist(Audio73600.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio73600.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73600.this.getShuffleMode();
                Playlist playlist = Audio73600_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio73600.this.playlist = playlist;
                    Audio73600.this.playlist.repeatMode = repeatMode;
                    Audio73600.this.playlist.shuffleMode = shuffleMode;
                    Audio73600.this.syncServicePlaylist(Audio73600.this.playlist);
                    Audio73600.this.setupPlaylistAdapter();
                    Audio73600.this.updateModeIndicators();
                    if (updateService) {
                        Audio73600.this.audioService.setPlaylist(Audio73600.this.playlist);
                        Audio73600.this.audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                Audio73600.this.hideRefreshProgress();
                return;
            }
            if ("com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING has an effect: it hides the progress; other error statuses
            // change nothing.
            if (!"com.dradatec.karamna.Audio73600.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
            if (status == null) return;
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
                case ERROR_EXPANDING: {
                    Audio73600.this.hideRefreshProgress();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A successful sound change is silent; an error shows the service's message in a long toast.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if (!"com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) return;
            Toast.makeText(Audio73600.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
        }
    }

}
