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
import android.text.format.DateUtils;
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
 * Displays a list of audio items for the user to choose from and controls
 * for the audio player.
 */
public class Audio73470 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one ad policy instance is shared by every instance of this activity; isAdAllowed
     * asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    // Audio
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop, so a null value means no registration is active.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart rather than from the connection callback,
     * so onStop unbinds even when the connection has not yet arrived.
     */
    private boolean cacheBound;
    /**
     * Listens for the ringtone service's success and error broadcasts between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The activity's own playlist; it is replaced by the playlist manager's result, by the
     * service's copy when both are the same playlist, or built from resources in onCreate.
     */
    private Playlist playlist;
    private PlaylistLoader currentLoader;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; lifetime matches
     * audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean autoPlayFirst;
    /**
     * Index read from the launch intent's AutoPlayTrack extra on a fresh start only; -1 means no
     * request, and the first place that can act on it (service connection or refreshPlaylistView)
     * resets it to -1 whether or not it played.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist must go through the playlist manager; it decides between loading and
     * building in onCreate, reloading in onRestart and saving in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    // Playlist fields
    protected RecyclerView recyclerView;
    /**
     * Also used by saveScrollPosition and restoreScrollPosition to keep the list position across
     * pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh item; expanding and collapsing its
     * action view starts and stops the refresh animation.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    // Internal data
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private Audio73470.CacheSyncTask cacheTask;
    private boolean retainingInstance; // true if this activity has chosen to retain instance
    // Supplementary Track Info
    private View trackInfoView;
    /**
     * True while dialog 2 (track info) is up; cleared by its OK button and by cancel, and
     * onPrepareDialog does nothing for dialog 2 when it is false.
     */
    boolean showingTrackInfo;
    /**
     * These strings are filled by the tag-reading task listener or by showTrackInfo and drawn by
     * onPrepareDialog, which hides each row whose string is null or empty; they are all saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track Info Variables
    AudioItem pendingItem;  // item whose track info is being fetched
    // Async tasks
    TrackInfoTask trackInfoTask;  // only one of these is active at a time
    volatile String lastBadHtml; // last stream whose info page could not be used
    int trackInfoScrollY; // vertical scroll position of track info dialog.
    // File action state variables
    private int pendingRingtoneType = -1;
    /**
     * Playlist index that goes with pendingRingtoneType; reset to -1 together with it.
     */
    private int pendingTrackIndex = -1;
    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    // Toasts
    private Toast toast = null;  // current (or last) toast being displayed
    /**
     * Passed to ResourceHelper.getTitle to build the fallback "listening to" share text when no
     * track description is available.
     */
    int artResId = -1;
    // Colors. The alpha (first two digits) is xDF, which is 87.5% opaque.
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Colour for indicators in their off state (sequential, repeat off); setControlColors derives
     * it from the toolbar theme or makes it equal to primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background colour of the music controls, set by applyThemeColor when it is given a colour
     * other than -1.
     */
    private int musicControlsColor;
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service has been issued but onServiceConnected may not have run
     * yet, so onStart does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both which context-menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed.
     */
    private boolean showShareAction = false;
    // UI Elements
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick; the value applied is the one from before the flip, so the time
     * label alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, and used to post dialog
     * changes out of task callbacks and onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference; the steps below
            // still check audioService for null before using it.
            Audio73470.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio73470.this.serviceBound = true;

            // The controls are refreshed before the playlist sync below, then the indicators are
            // refreshed again at the end once the playlist settles.
            Audio73470.this.updatePlayerControls();
            // Make sure the player's time continues to blink when returning from the background
            if (Audio73470.this.audioService != null && Audio73470.this.isPlayingPlaylist()
                    && Audio73470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio73470.this.blinker != null) {
                    Audio73470.this.blinker.start();
                }
            }

            // Sync the playlist in case the service has a different one.
            if (Audio73470.this.playlist != null && Audio73470.this.audioService != null) {
                // Three cases follow: the service holds a non-empty copy of the same playlist,
                // which the activity adopts; it holds a non-empty different playlist, which is
                // left alone; or it holds none or an empty one, which is replaced by the
                // activity's playlist.
                final Playlist servicePlaylist = Audio73470.this.audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = Audio73470.this.audioService.isPreparing() || Audio73470.this.audioService.isStopped()
                        || (Audio73470.this.audioService.isPaused() && !Audio73470.this.playlist.isSamePlaylist(servicePlaylist));
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps its current index and playback state,
                    // and the adapter is pointed at the same object so the list reflects them.
                    if (Audio73470.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the service's copy of the same playlist.
                        Audio73470.this.playlist = servicePlaylist;
                        Audio73470.this.audioService.startPosition = 0;
                        Audio73470.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio73470.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The handover resets startPosition and turns autoplay off, as every other
                    // handover in this class does.
                    Audio73470.this.audioService.setPlaylist(Audio73470.this.playlist);
                    Audio73470.this.audioService.startPosition = 0;
                    Audio73470.this.audioService.setAutoPlay(false);
                }

                // A requested track wins over autoPlayFirst, and both requests are cleared even
                // when autoPlayAllowed is false; for example, AutoPlayTrack=3 while the service is
                // playing this same playlist does not restart it, and the request is dropped.
                if (Audio73470.this.autoPlayTrack >= 0) {
                    // If we were asked to start a specific track, do so.
                    if (autoPlayAllowed) {
                        Audio73470.this.playTrack(Audio73470.this.autoPlayTrack);
                    }
                    Audio73470.this.autoPlayTrack = -1;
                    Audio73470.this.autoPlayFirst = false;
                } else if (Audio73470.this.autoPlayFirst) {
                    // autoPlayFirst starts track 0 without the autoPlayAllowed check used for a
                    // specific track.
                    Audio73470.this.playTrack(0);
                    Audio73470.this.autoPlayFirst = false;
                }
            }

            // Make sure that the indicators are set correctly
            Audio73470.this.updateShuffleIndicator(Audio73470.this.getShuffleMode());
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // follow the stored modes rather than the playlist just adopted.
            Audio73470.this.updateRepeatIndicator(Audio73470.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            Audio73470.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service instance comes from the binder in the same way as the audio
            // service.
            Audio73470.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio73470.this.cacheBound = true;
            // The current cache file is named before the older per-activity file is merged into
            // the service's data.
            Audio73470.this.cacheService.setCurrentFile("audio_cache.dat");
            // Merge any file from the earlier audio activity
            Audio73470.this.cacheService.mergeAndDeleteFile("Audio73470_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // currentLoader is dropped with the binding; cacheService itself keeps its last value.
            Audio73470.this.cacheBound = false;
            Audio73470.this.currentLoader = null;
        }
    };

    // Blinks the current time text while the audio is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case the tick does nothing and
            // the flag stays as it was.
            if (Audio73470.this.currentTimeView != null) {
                Audio73470.this.currentTimeView.setVisibility(Audio73470.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio73470.this.titleBlinkVisible = !Audio73470.this.titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio73470.this.audioService != null) {
                if (Audio73470.this.seekBar != null) {
                    // The service returns -1 when it has not started the player, which the else
                    // branch shows as 0:00.
                    final int position = Audio73470.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio73470.this.seekBar.setProgress(position);
                        Audio73470.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio73470.this.seekBar.setProgress(position);
                        Audio73470.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so the
                    // once-a-second loop ends on its own after pause or stop and is restarted by
                    // updatePlayerControls; posting through the seek bar runs it on the UI thread.
                    if (Audio73470.this.audioService.isPlaying()) {
                        Audio73470.this.seekBar.postDelayed(Audio73470.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks to see if the SD card is mounted
     *
     * @return true if the SD card is ready for use
     */
    private static boolean isSdCardMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and every other storage state return
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Animate the "Refresh" icon. If the menu item isn't available yet,
     * the animation is started once the Options Menu is created.
     */
    private void toggleRefreshAnimation() {
        // Expanding the refresh item's action view shows the animation; with no item yet the
        // request is recorded and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the "Refresh" icon animation
     */
    private void stopRefreshAnimation() {
        // The pending-start flag is cleared even when there is no menu item, so a stop cancels a
        // request made before the menu was created.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void updatePlayerControls() {
        // Looked up again on every call because onStop nulls the field; a layout without the seek
        // bar means the controls were not inflated, and nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service or with the service playing another playlist, the bar is reset to an
        // idle state: disabled seek bar, play button, 0:00 times and the no_track title.
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");

            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();

            // Redisplay the current playlist.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        this.seekBar.setEnabled(true);
        // With no track loaded the progress is reset, but the title and time labels are left as
        // they were.
        if (!this.audioService.hasTrack()) {
            this.seekBar.setProgress(0);
        } else {
            // The seek bar's maximum uses the service's duration, in the same units as the
            // positions passed to setProgress and TimeFormatter.
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when no title has been shown (view not cached, no status
            // text) or it shows no_track, so an error message or blank title set by the receivers
            // stays in place; playTrack nulls trackTitleView to force this replacement.
            if (this.trackTitleView == null || this.statusText == null
                    || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            // When the service hasn't started the player it returns a position of -1
            int position = this.audioService.getCurrentPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }

            // This has the same quirk as the current time.
            final int duration = this.audioService.getDuration();
            // Like the current time, a duration of -1 means the player has not started and shows
            // as 0:00.
            this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (this.audioService.isPlaying()) {
                // Starts the once-a-second progress loop after the first second.
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }

        // The listener only seeks for user drags, and only while the service plays this playlist;
        // otherwise the time label follows the thumb without any seek.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && Audio73470.this.audioService != null) {
                    // Don't seek to that point if we aren't playing the playlist!
                    if (Audio73470.this.isPlayingPlaylist()) {
                        Audio73470.this.audioService.seekTo(progress);
                    }
                    Audio73470.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Visibility is settled last, after the enabled and disabled paths have diverged, so both
        // buttons reflect the service's current playing state.
        this.setPlayPauseVisible(this.audioService.isPlaying());
    }

    /**
     * Saves the playlist to a JSON file
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static holder rather than the intent, so
        // setCurrentPlaylist must run before the service is started; the manager replies with a
        // PLAYLIST_SAVED broadcast, which the receiver ignores.
        final Intent intent = new Intent("com.dradatec.karamna.Audio73470.PlaylistManager.action.SAVE", null, this,
                Audio73470_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73470_playlist.json");
        Audio73470_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Turn off the blinking time
     */
    private void stopTitleBlink() {
        // The label is forced visible so stopping mid-blink never leaves the time hidden; nothing
        // happens if the view is not cached yet.
        if (blinker != null && this.currentTimeView != null) {
            blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get a description of an audio item
     *
     * @param item the audio item
     * @return a descriptive string
     */
    private String describeTrack(final AudioItem item) {
        // Builds the text from the title, a bracketed list of the non-empty artist, album and
        // year, and the URI when the item allows it; an untitled item is described by its URI
        // alone.
        String descr = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean artOK = false;
                boolean albumOK = false;
                boolean yearOK = false;
                if (artist != null && artist.length() > 0) artOK = true;
                if (album != null && album.length() > 0) albumOK = true;
                if (year != null && year.length() > 0) yearOK = true;

                // For example title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with only album "B" and year "2000" it gives "Song (B, 2000)"; with none
                // of the three it is just "Song".
                descr = title;
                if (artOK || albumOK || yearOK) {
                    descr += " (";
                    if (artOK) {
                        descr += artist;
                        if (albumOK) descr += ", " + album;
                        if (yearOK) descr += ", " + year;
                    } else {
                        if (albumOK) {
                            descr += album;
                            if (yearOK) descr += ", " + year;
                        } else if (yearOK) {
                            descr += year;
                        }
                    }
                    descr += ")";
                }

                // The URI is appended after a space only for titled items; for example "Song (A) "
                // followed by the item's uri.
                if (item.isUrlVisible()) {
                    if (descr.length() > 0) {
                        descr += " ";
                    }
                    descr += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    descr = item.uri;
                }
            }
        }

        // Only a non-empty descr is wrapped in listening_to, so callers can fall back on "".
        return descr.length() > 0 ? this.getString(R.string.listening_to, descr) : "";
    }

    /**
     * Load the playlist from the JSON file
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead; onCreate passes one day, or 0 when recreated with
        // the track info dialog showing or pending, and onRestart passes one day.
        final Intent intent = new Intent("com.dradatec.karamna.Audio73470.PlaylistManager.action.LOAD", null, this,
                Audio73470_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73470_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Show information about a track
     *
     * @param item the track
     * @param mdi  stream metadata, may be null
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 mdi) {
        // The fetch that called this is finished, so the task and pending item are cleared at
        // once, and onSaveInstanceState stops saving the pending item.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler so it runs after the current
            // task callback returns.
            handler.post(new Runnable() {

                @SuppressWarnings("deprecation")
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog 2 is shown, so the
                    // two are never stacked.
                    Audio73470.this.removeDialog(3);

                    // Shoutcast info
                    String shoutcast = "";
                    // TrackMetadata2.empty() is compared by identity as a marker for "no stream
                    // data"; real metadata adds the stream's song title and a status block, null
                    // keeps the title already taken from the file's tags, and the marker uses the
                    // item title only.
                    if (mdi != null && mdi != TrackMetadata2.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (mdi.getSongTitle().length() > 0) {
                            // For example item title "Radio X" and song title "Foo" give "Radio
                            // X", a blank line, then "Foo", using the platform line separator.
                            Audio73470.this.trackInfoTitle = item.title + nl + nl + mdi.getSongTitle();
                        } else {
                            Audio73470.this.trackInfoTitle = item.title;
                        }
                        // The block has five lines: online or offline (any non-zero online value
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = Audio73470.this.getString(mdi.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + Audio73470.this.getString(R.string.metadata_current_listeners, mdi.currentListeners, mdi.uniqueListeners) + nl
                                + Audio73470.this.getString(R.string.metadata_peak_listeners, mdi.peakListeners) + nl
                                + Audio73470.this.getString(R.string.metadata_max_listeners, mdi.maxListeners) + nl
                                + Audio73470.this.getString(R.string.metadata_bitrate, mdi.bitrate);
                    } else if (mdi == null) {
                        // Null means the fields were already filled from the file's tags.
                        if (Audio73470.this.trackInfoTitle == null || Audio73470.this.trackInfoTitle.length() == 0) {
                            Audio73470.this.trackInfoTitle = item.title;
                        }
                    } else {
                        Audio73470.this.trackInfoTitle = item.title;
                    }
                    Audio73470.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // their rows.
                    if (mdi != null) {
                        Audio73470.this.trackInfoArtist = "";
                        Audio73470.this.trackInfoAlbum = "";
                        Audio73470.this.trackInfoYear = "";
                    }
                    // The description, reset scroll position and showing flag are set before
                    // showDialog so onPrepareDialog fills the dialog from these values.
                    Audio73470.this.trackInfoDescription = item.description;
                    Audio73470.this.trackInfoScrollY = 0;
                    Audio73470.this.showingTrackInfo = true;
                    Audio73470.this.showDialog(2);

                    // The event label records whether this item's uri differs from the last stream
                    // whose info page could not be used.
                    Analytics.logEvent("Audio", "Show Track Info",
                            Audio73470.this.differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Update the shuffle mode indicator.
     *
     * @param mode current shuffle mode
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode show the shuffle icon in the secondary colour; SHUFFLE
        // keeps the current drawable and only changes its tint to the primary colour.
        final ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode of the playlists and save it.
     *
     * @param mode      the new shuffle mode
     * @param toastText text to show, or null
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        // Shuffling reorders the activity's playlist; switching back to SEQUENTIAL only changes
        // the mode field here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is reshuffled only when its order differs from the activity's, so a
        // copy that already matches is not shuffled a second time; with no activity playlist it is
        // always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE and read back with valueOf in
                // loadShuffleMode; commit writes synchronously before the toast appears.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Update the repeat mode indicator.
     *
     * @param mode current repeat mode
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
        // primary colour, and ALL_TRACKS the repeat icon in the primary colour; the SRC_IN filter
        // applied after the switch is the one left in place.
        final ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode of the player and playlist and save it.
     *
     * @param mode      the new repeat mode
     * @param toastText text to show, or null
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // The service, the activity's playlist, the indicator and the REPEAT_MODE preference are
        // updated in turn, each step skipped when its target is missing.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Show an OK / Cancel dialog.
     *
     * @param message        the message to show
     * @param listener       handles both buttons
     * @param cancelListener handles cancelling the dialog
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons call the same listener, which tells them apart by the button constant it
        // receives; a back-press or outside touch goes to the separate cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Update the play/pause buttons depending on whether we are playing
     * the playlist
     *
     * @param play true if we are playing
     */
    private void setPlayPauseVisible(final boolean play) {
        // The pause button is shown only when playing and the service is using this playlist;
        // exactly one of the two buttons is visible once both have been found.
        final boolean needPause = play && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (needPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (needPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether a cached file exists
     *
     * @param fileName name of the file in the cache
     * @return true if the file exists
     */
    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the service's path for that name is checked on disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Check if the uri is different from the last one whose info could not be used
     *
     * @param newHtml the uri
     * @return true if the previous one is different
     */
    private boolean differsFromLastBad(final String newHtml) {
        // A null uri returns false, so it is treated like the last bad stream and no fetch is
        // started for it.
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * Ask for permission to save audio file if needed. After they respond,
     * set the ringtone.
     *
     * @param requestType 1 for ringtone, 2 for notification, 3 for alarm sound
     * @param trackIndex  index of track to set the ringtone from
     */
    private void checkStoragePermission(final int requestType, final int trackIndex) {
        // The request is stored first because the permission answer arrives later in a separate
        // callback; requestType is also used as the permission request code that
        // onRequestPermissionsResult switches on.
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked first, and only
            // OK goes on to the system permission prompt; Cancel, any other button or dismissing
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio73470.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio73470.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio73470.this.pendingRingtoneType = -1;
                                Audio73470.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio73470.this.pendingRingtoneType = -1;
                        Audio73470.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With permission already held, the ringtone is set at once by mapping 1, 2 and 3 to
            // the RingtoneManager types, and the pending request is cleared; any other value does
            // nothing.
            switch (requestType) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hand the activity's playlist to the audio service, keeping the service's
     * current track if it is playing the same playlist.
     *
     * @param newPlaylist the playlist to give to the service
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a service or a playlist; if the service holds no playlist, the
        // new one is simply handed over without copying any state.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // isEqualTo is checked against the activity's current playlist field; when they
                // are equal the index is left as is, and a service playlist that is not the same
                // playlist at all makes the method return without any handover.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track over to newPlaylist. The service index
                    // is trusted only when newPlaylist's item there is the service's current item. Otherwise the
                    // item is looked up by identity, then by URI, and -1 results when nothing
                    // matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the same playing or
                // paused state the service reports.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Show a short toast, reusing the previous one
     *
     * @param text the text to show
     */
    private void showToast(final String text) {
        // One Toast is created and then reused, so rapid messages replace its text instead of
        // queueing several toasts; null or empty text shows nothing.
        if (text != null && text.length() > 0) {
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
     * Display the current time
     *
     * @param text the time
     */
    private void setCurrentTimeText(final String text) {
        // The view is looked up lazily and the text is dropped if the layout has no current-time
        // view.
        if (currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Ask user for permission to write changes to settings
     *
     * @param requestType 1 for ringtone, 2 for notification, 3 for alarm sound
     * @param trackIndex  index of the track that is being set
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        // The pending request is stored before the dialog so onActivityResult can continue it
        // after the system settings screen closes.
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this app's package, given
                        // as a package: URI.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        // The result arrives in onActivityResult with request code 50
                        Audio73470.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio73470.this.pendingRingtoneType = -1;
                        Audio73470.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio73470.this.pendingRingtoneType = -1;
                Audio73470.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Set the duration of the currently playing track
     *
     * @param text duration of the current track in minutes:seconds
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Color the music controls.
     *
     * @param color the primary color, or -1 to take it from the toolbar theme
     */
    private void setControlColors(int color) {
        // -1 means "take the colour from the toolbar theme"; because -1 is also the int value of
        // opaque white 0xFFFFFFFF, an opaque white foreground is treated the same way; with no
        // toolbar theme the previous primary colour (initially 0xDFFFFFFF) is kept.
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary colour defaults to the primary one and is replaced by the theme's
        // secondary text colour, derived from the primary, when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        final int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels use the primary colour; the
        // shuffle and repeat indicators start in the secondary colour until updateShuffleIndicator
        // and updateRepeatIndicator retint them.
        final ImageView playStub = (ImageView) this.findViewById(R.id.play);
        if (playStub != null) {
            playStub.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseStub = (ImageView) this.findViewById(R.id.pause);
        if (pauseStub != null) {
            pauseStub.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleStub = (TextView) this.findViewById(R.id.track_title);
        if (titleStub != null) {
            titleStub.setTextColor(this.primaryColor);
        }
        final TextView currentTimeStub = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeStub != null) {
            currentTimeStub.setTextColor(this.primaryColor);
        }

        final ImageView prevStub = (ImageView) this.findViewById(R.id.prev);
        if (prevStub != null) {
            prevStub.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextStub = (ImageView) this.findViewById(R.id.next);
        if (nextStub != null) {
            nextStub.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleStub = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleStub != null) {
            shuffleStub.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatStub = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatStub != null) {
            repeatStub.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeStub = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeStub != null) {
            totalTimeStub.setTextColor(this.primaryColor);
        }
    }

    /**
     * Set a ringtone from an audio track.
     *
     * @param trackIndex   index of the track to use
     * @param ringtoneType type of ringtone to set
     * @see RingtoneManager
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
        // The checks run in order (storage mounted, playlist present, valid item, not a live
        // stream, telephony for a ringtone) and each failure ends with a long toast; only when all
        // pass is SetRingtoneService started.
        if (!Audio73470.isSdCardMounted()) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the type travel as extras; the service's outcome
        // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Show the title of the current track
     *
     * @param title the title
     */
    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is missing, so the title can be saved and
        // restored with the instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Start playing the given track of the playlist.
     *
     * @param trackIndex index of the track to play
     */
    private void playTrack(final int trackIndex) {
        // The current index is moved first, so the index used in the handover matches the
        // requested track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter rather than the playlist; with no adapter or no
        // service, nothing is sent to the service.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            // The play intent carries the track index and is also used to bind if the service is
            // not bound yet.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Dropping the cached title view makes the next updatePlayerControls treat the title
            // as unset and replace it with the service's now-playing text.
            this.trackTitleView = null;
            // When not bound, the controls are refreshed by onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerControls();
        }
    }

    /**
     * Returns the name of a ringtone type.
     *
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return name of the ringtone type as a string
     * @throws IllegalArgumentException for any other type
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display strings; any other
        // value throws IllegalArgumentException.
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(resId);
    }

    private static String getEventName() {
        // Returns the lower-cased category followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist and show the refresh animation.
     */
    private void expandPlaylist() {
        // The expander builds the playlist shell with this activity's id, current modes and owner
        // class; the track data comes from the four resource arrays named in the intent.
        final Intent intent = new Intent("com.dradatec.karamna.Audio73470.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio73470_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73470/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // As with saving, the playlist goes through the manager's static holder and must be set
        // before startService; the manager answers with PLAYLIST_EXPANDED, or with an ERROR whose
        // ERROR_EXPANDING status stops the animation.
        Audio73470_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73470_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73470_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73470_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73470_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73470_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.toggleRefreshAnimation();
    }

    /**
     * Show the playlist in the list and start a requested track.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list view.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and reused afterwards, being given each new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio73470));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the saved scroll position.
        this.restoreScrollPosition();

        // Start the requested track.
        if (this.playlist != null && this.audioService != null) {
            // A requested track is started only if the service is still loading, stopped, or paused
            // on another playlist, so a track already playing is not restarted. The request is
            // consumed either way.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Unlike a requested track, autoPlayFirst does not start playback when the service
                // is merely stopped; it starts track 0 only while the service is preparing or
                // paused on another playlist.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so autoPlayFirst is cleared whenever a playlist and a
            // service were both present.
            this.autoPlayFirst = false;
        }
    }

    /**
     * Get shared preferences used to store the shuffle and repeat modes
     * @return location of preferences
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private getPreferences file used
        // for the scroll position, holds the shuffle and repeat modes.
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Load the repeat mode from preferences, the playlist, or the audio service, in that order.
     * If no saved mode is found, return Playlist.RepeatMode.OFF.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode already substitutes OFF when no mode was saved, so the playlist and
        // service are consulted only when it returns null, which it does only without a
        // preferences object.
        Playlist.RepeatMode m = this.loadRepeatMode();
        if (m == null) {
            if (this.playlist != null) {
                m = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                m = this.audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Load the shuffle mode from preferences, the playlist, or the audio service, in that order.
     * If no saved mode is found, return Playlist.ShuffleMode.SEQUENTIAL.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference (SEQUENTIAL when none is saved), then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode m = this.loadShuffleMode();
        if (m == null) {
            if (this.playlist != null) {
                m = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                m = this.audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Load the repeat mode from preferences.
     *
     * @return the repeat mode, or null if there are no preferences
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode m = null;
        final SharedPreferences p = this.getPrefs();
        if (p != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            m = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return m;
    }

    /**
     * Load the shuffle mode from preferences.
     *
     * @return the shuffle mode, or null if there are no preferences
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode m = null;
        final SharedPreferences p = this.getPrefs();
        if (p != null) {
            // As with the repeat mode, a stored value that is not a ShuffleMode name makes valueOf
            // throw.
            m = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return m;
    }

    /**
     * Restore the scroll position from preferences
     */
    private void restoreScrollPosition() {
        // The saved listIndex defaults to 0, which scrolls to the top; nothing happens before the
        // layout manager exists.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Write the first visible position in the list and the play state
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The first fully visible item is saved; NO_POSITION, for example when the list is
            // empty or no item fits entirely, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    // Save the current play state
                    if (this.playlist != null) {
                        // Alongside the scroll position, the playlist's playback state name and
                        // current index are written to the same activity-private preferences.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is using this activity's playlist
     */
    private boolean isPlayingPlaylist() {
        // False when either the service or the playlist is missing; otherwise the service's
        // playlist must be the same playlist as this activity's.
        boolean playing = false;
        if (this.audioService != null && this.playlist != null) {
            playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Check whether we can use the app to write settings
     *
     * @return true if the app can write settings
     */
    private boolean canWriteSettings() {
        final boolean canWrite;
        // Before Android M there is no separate write-settings grant, so it is treated as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone service.
        boolean hasPhone = true;
        final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            final int type = manager.getPhoneType();
            hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    @Override
    protected final void applyThemeColor(final int backgroundColor, final int foregroundColor) {
        // A background of -1 leaves the controls' background untouched; the foreground is always
        // passed on, where -1 means the toolbar theme's colour.
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.musicControlsColor);
            }
        }
        this.setControlColors(foregroundColor);
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int clickedIndex) {
        // Don't allow any options on the list item unless a valid track has been clicked.
        if (this.playlist != null && this.playlist.isValidIndex(clickedIndex)) {
            // The track-info entry is added only for a non-null item; the sound and share entries
            // depend on the index being valid and on the enabled flags.
            final AudioItem item = this.playlist.getItem(clickedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, clickedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, clickedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, clickedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, clickedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, clickedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(final int clickedIndex) {
        // Negative indexes, such as an unresolved list position, are ignored.
        if (clickedIndex < 0) {
            return;
        }

        this.playTrack(clickedIndex);

        Audio73470.getEventName();
        this.getString(R.string.Audio73470_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73470");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio73470_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return Audio73470.adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 50 is the one used when opening the system write-settings screen; the
            // result code is not consulted because canWriteSettings checks the grant directly.
            case 50:
                // Make sure the user granted permission to change settings
                if (this.canWriteSettings()) {
                    // After the settings grant, the stored request continues to the
                    // storage-permission step, which then sets the sound.
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        this.checkStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // Clicks are routed by view id; views with other ids are ignored.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play always hands this playlist to the service, so it switches the service away from any
        // other playlist; the index is this playlist's current one, or 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int trackIndex = playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                Audio73470.getEventName();
                this.getString(R.string.Audio73470_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73470");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause and stop are sent to whatever the service is playing, without checking
                // whether it is this playlist.
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Tell the audio service to play the previous track if it is playing this
            // playlist; otherwise just move the playlist's current track.
            if (this.isPlayingPlaylist()) {
                // isPlayingPlaylist being true implies audioService is non-null, so the service is
                // used without a further check.
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // When the service is not playing this playlist, only the highlighted track moves,
                // with the MANUAL reason, and the list is redrawn.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
            // the new state.
            final Playlist.ShuffleMode m = this.getShuffleMode();
            if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming each new mode.
            final Playlist.RepeatMode m = this.getRepeatMode();
            switch (m) {
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AudioItem audioItem;
        // The item id is the track index set when the menu was built; -1 means no track and is
        // passed to the superclass.
        final int currentIndex = item.getItemId();
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (this.playlist != null) {
                    // The item is stored in pendingItem before dialog 3 is shown, because
                    // onPrepareDialog for that dialog reads it to start the fetch.
                    audioItem = this.playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 1:
                // A sound request first needs write-settings access, then storage permission, and
                // only then is the sound set; each of groups 1 to 3 follows this path.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, currentIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, currentIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, currentIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, currentIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, currentIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, currentIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    String shareText = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            // describeTrack returns "" when the item has neither a title nor a
                            // URI, and then the share text falls back to the title obtained from
                            // artResId.
                            shareText = this.describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.artResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                // Download the track and play it when done
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(currentIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents for the same component
                        // with the same request code are otherwise matched to one another.
                        final int requestCode = RequestCodes.next();
                        final Playlist autoPlaylist = this.playlist;
                        final String trackTitle = audioItem.title;

                        // Intent that starts playing once the download has finished.
                        final Intent autoPlayIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentIndex);
                        autoPlayIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null) {
                            autoPlayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73470_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                        }

                        final Intent loadIntent = Audio73470_PlaylistManager.createLoadIntent(this, "Audio73470_playlist.json");
                        autoPlayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is asked directly; otherwise the download is
                            // started by intent with AUTOPLAY true and the same PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Cache service isn't bound, so start the download with an intent.
                                final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            Audio73470.getEventName();
                            this.getString(R.string.Audio73470_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73470");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track only
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(currentIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download with autoplay off, by intent when unbound or by a direct
                        // call when bound.
                        if (this.cacheService == null) {
                            // Cache service isn't bound, so start the download with an intent.
                            final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the selected track and log a play event.
                this.playTrack(currentIndex);

                Audio73470.getEventName();
                this.getString(R.string.Audio73470_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73470");
                break;
            case 16:
                // Only pause if it's the same playlist and current track!
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean sameTrack = samePlaylist && this.playlist.isCurrentIndex(currentIndex);
                    if (sameTrack) {
                        // Before pausing, the start position is reset and autoplay turned off, as
                        // in the other handovers.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Only stop it if it's the same playlist and current track!
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean sameTrack = samePlaylist && this.playlist.isCurrentIndex(currentIndex);
                    if (sameTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset the pause location
                if (this.audioService != null && this.playlist != null) {
                    // This local flag is separate from the needRefresh field; it only decides
                    // whether the list is redrawn.
                    boolean needRefresh = false;
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean sameTrack = samePlaylist && this.playlist.isCurrentIndex(currentIndex);
                    // For the track the service is on, the player seeks to 0 and the cached
                    // progress is reset; for any other track only the cached progress is reset,
                    // which needs the cache service.
                    if (sameTrack) {
                        needRefresh = true;
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(currentIndex), 0);
                        }
                    } else if (this.cacheService != null) {
                        needRefresh = true;
                        this.cacheService.setProgress(this.playlist.getUri(currentIndex), 0);
                    }

                    if (needRefresh) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly, or by a DELETE intent
                        // when it is not bound.
                        if (this.cacheService == null) {
                            final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when an enabled flag or a null
        // check meant nothing was done.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the music-controls stub must be inflated before the buttons are
        // looked up, the list before the playlist is shown, and setControlColors runs last, once
        // all views exist.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio73470_activity_title);
        // Inflate the music controls
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // If using a fixed size, we can reduce the number of layout calculations
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field so the scroll position can be saved and restored
        // through it.
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restore internal state.
        boolean status;
        // status ends up true when the track info dialog was showing or a fetch was pending, and
        // then onCreate loads the playlist with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            status = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = status;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                status = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            status = false;
        }

        final Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // While the manager is already saving or expanding, no new load is started; its broadcast
        // delivers the playlist, and an expansion in progress restarts the refresh animation.
        if (!Audio73470_PlaylistManager.isSavingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73470_track_types, R.array.Audio73470_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // For example, a fresh launch with no dialog loads with DateUtils.DAY_IN_MILLIS,
                // while a recreation with the track info dialog up passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !status ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the resources.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73470/playlist_12";
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this, R.array.Audio73470_track_files, R.array.Audio73470_track_titles,
                        R.array.Audio73470_track_descriptions, R.array.Audio73470_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy with the playlist.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags are computed from the
                // resources; after recreation they keep the values restored from the bundle.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73470_track_types, R.array.Audio73470_track_files);
            }

            if (Audio73470_PlaylistManager.isExpanding(this)) {
                this.toggleRefreshAnimation();
            }
        }

        // Let the volume keys control the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the banner ad if necessary.
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            this.initialRotation = display.getRotation();
        }

        // -1 asks setControlColors for the toolbar theme's colours.
        this.setControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; these are
        // managed dialogs, so onPrepareDialog fills them each time they are shown.
        Dialog dialog;
        ProgressDialog metadataDialog;
        switch (id) {

            case 2:
                // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder.setView(this.trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        Audio73470.this.showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio73470.this.showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                // Progress while the track info is fetched
                metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(this.getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog; without a running task the cancel does nothing
                // more.
                metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio73470.this.trackInfoTask != null) {
                            Audio73470.this.trackInfoTask.cancel(true);
                            Audio73470.this.trackInfoTask = null;
                            Audio73470.this.pendingItem = null;
                            Audio73470.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an action-bar icon only when showShareAction is set; otherwise
        // it is removed from the menu.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept and remembered only when the playlist is expandable, and an
        // animation requested earlier is started now that the item exists.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                // The animation was requested before the menu existed.
                this.toggleRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its listener does not touch this activity after
        // destruction.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items leave optionHandled false, so they also reach the superclass; repeat items
        // count as handled only when a playlist exists.
        boolean optionHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();

                Audio73470.getEventName();
                this.getString(R.string.Audio73470_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73470");
                Analytics.logEvent("Audio", "Refresh", null);
                optionHandled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                // With a track in the service, the share text is its now-playing text (unless it
                // is no_track) plus the item's URI when visible; otherwise it describes this
                // playlist's current item, with the artResId title as the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    // Include the current item's URI as well
                    final AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.artResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                optionHandled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop the player
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                optionHandled = true;
                break;

            default:
                break;
        }

        return optionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and play state are written on every pause so onRestart and refreshes
        // can return to them.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 the title falls back to track_has_no_title, and the artist, album, year,
        // stream status and description rows each appear only when their string is non-empty.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            final TextView nameStub = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (nameStub != null) {
                String description;
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    description = this.getString(R.string.track_has_no_title);
                } else {
                    description = this.trackInfoTitle;
                }
                nameStub.setText(description);
            }
            final View artHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artStub = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artHeading != null) {
                    artHeading.setVisibility(View.GONE);
                }
                if (artLine != null) {
                    artLine.setVisibility(View.GONE);
                }
                if (artStub != null) {
                    artStub.setVisibility(View.GONE);
                }
            } else {
                if (artHeading != null) {
                    artHeading.setVisibility(View.VISIBLE);
                }
                if (artLine != null) {
                    artLine.setVisibility(View.VISIBLE);
                }
                if (artStub != null) {
                    artStub.setText(this.trackInfoArtist);
                    artStub.setVisibility(View.VISIBLE);
                }
            }

            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumStub = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumStub != null) {
                    albumStub.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumStub != null) {
                    albumStub.setText(this.trackInfoAlbum);
                    albumStub.setVisibility(View.VISIBLE);
                }
            }

            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearStub = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearStub != null) {
                    yearStub.setVisibility(View.GONE);
                }

            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearStub != null) {
                    yearStub.setText(this.trackInfoYear);
                    yearStub.setVisibility(View.VISIBLE);
                }
            }

            final View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView scStub = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (scHeading != null) {
                    scHeading.setVisibility(View.GONE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.GONE);
                }
                if (scStub != null) {
                    scStub.setVisibility(View.GONE);
                }
            } else {
                if (scHeading != null) {
                    scHeading.setVisibility(View.VISIBLE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.VISIBLE);
                }
                if (scStub != null) {
                    scStub.setText(this.trackInfoShoutcast);
                    scStub.setVisibility(View.VISIBLE);
                }
            }

            final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descStub = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descStub != null) {
                    descStub.setVisibility(View.GONE);
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descStub != null) {
                    descStub.setText(this.trackInfoDescription);
                    descStub.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio73470.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem; with no item the dialog is removed by a
            // posted runnable, since it cannot be removed while it is being prepared.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio73470.this.removeDialog(3);
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Live streams fetch their info page unless their uri is the last one that failed, in
            // which case the dialog shows only the title; a null or empty result records the uri
            // as bad before the info is shown.
            if (item.type.isLiveStream()) {
                if (this.differsFromLastBad(item.uri)) {
                    this.pendingItem = item;
                    final HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata2 metadata) {
                            if (metadata == null || metadata == TrackMetadata2.empty()) {
                                // Don't fetch this stream's info page again
                                Audio73470.this.lastBadHtml = item.uri;
                            }
                            Audio73470.this.showTrackInfo(item, metadata != null ? metadata : TrackMetadata2.empty());
                        }
                    };
                    final HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                } else {
                    // The previous fetch for this stream failed, so show the info
                    // without stream metadata.
                    this.showTrackInfo(item, TrackMetadata2.empty());
                }
                return;
            }

            // Files are read for their tags; the listener stores title, album, artist and year,
            // then passes null metadata so showTrackInfo keeps those values.
            this.pendingItem = item;
            final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                    Audio73470.this.trackInfoTitle = title;
                    Audio73470.this.trackInfoAlbum = album;
                    Audio73470.this.trackInfoArtist = artist;
                    Audio73470.this.trackInfoYear = year;
                    Audio73470.this.showTrackInfo(item, null);
                }
            };
            if (item.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                this.trackInfoTask = assetTask;
                try {
                    // Assets are opened relative to the playlist folder; for example folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty folder
                    // leaves "a.mp3".
                    String subfolder = item.uri;
                    final String parentFolder = this.playlist != null ? this.playlist.folder : null;
                    if (parentFolder != null && !"".equals(parentFolder)) {
                        subfolder = parentFolder + "/" + subfolder;
                    }
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(subfolder)});
                } catch (final IOException ex) {
                    // If the asset cannot be opened, the fetch state is cleared and the dialog
                    // still appears, showing only the item title.
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio73470.this.showTrackInfo(item, TrackMetadata2.empty());
                            }
                        });
                    }
                }
                return;
            }

            // Anything that is neither a live stream nor an asset is read by the remote task from
            // its uri.
            final RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                // The checked submenu item mirrors the saved shuffle mode; anything other than
                // SEQUENTIAL checks "on".
                final int resid = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the "off" item unless the mode is ALL_TRACKS or ONE_TRACK.
                int resid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = submenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from checkStoragePermission; on a grant the stored track index
        // is used with the matching ringtone type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including denials and codes passed to
        // the superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio73470_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is running, and onCreate uses its presence to
        // reopen the progress step.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View stub = this.trackInfoView.findViewById(R.id.scrollview);
            if (stub != null) {
                // Save the current scroll position
                this.trackInfoScrollY = stub.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Store the status text verbatim
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from the stored default on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent binds with auto-create; bindRequested keeps further starts from binding
        // again until onStop clears it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent startIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind is retried on the
            // next start.
            this.cacheBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Register the audio receiver to update the display
        if (this.audioReceiver == null) {
            // The audio service's five broadcast actions share one receiver, registered only when
            // none is active.
            final IntentFilter trackFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            trackFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            trackFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            trackFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            trackFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            trackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio73470.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, trackFilter);
            }
        }

        // Register the ringtone receiver
        if (this.ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new Audio73470.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }

        // Register the playlist manager receiver
        if (this.playlistReceiver == null) {
            // The playlist manager's broadcasts carry this activity's own action prefix, so only
            // its playlist's events arrive here.
            final IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the service connection arrives, so on a first start the controls show their
        // idle state until onServiceConnected updates them.
        this.updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already loading
        // or expanding it.
        if (this.playlistExpandable && !Audio73470_PlaylistManager.isLoadingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds whenever a bind was requested, whether or not the connection has arrived or
        // was lost.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The service connection starts the blink again after the next bind if playback is paused.
        this.stopTitleBlink();
        // The cached views are dropped so they are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears any animation request that was waiting for the menu.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receiver for the ringtone service's broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // An error is shown in a long toast; a set ringtone changes nothing on screen.
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73470.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receiver for Intents sent by the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // On PLAYLIST_LOADED, whether the service was using this playlist is decided before
            // the field is replaced, from the old playlist; a service with no playlist counts as a
            // match.
            final String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playlistMatchesService = Audio73470.this.audioService != null
                        && (Audio73470.this.audioService.getPlaylist() == null
                        || Audio73470.this.audioService.getPlaylist().isSamePlaylist(Audio73470.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio73470.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio73470.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio73470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved shuffle and repeat modes override the ones stored with the loaded
                    // playlist.
                    Audio73470.this.playlist = loadedPlaylist;
                    Audio73470.this.playlist.repeatMode = repeatMode;
                    Audio73470.this.playlist.shuffleMode = shuffleMode;
                    Audio73470.this.syncPlaylistWithService(Audio73470.this.playlist);
                    Audio73470.this.refreshPlaylistView();
                    Audio73470.this.updateShuffleIndicator(Audio73470.this.getShuffleMode());
                    Audio73470.this.updateRepeatIndicator(Audio73470.this.getRepeatMode());

                    // The loaded playlist is written straight back through the manager.
                    Audio73470.this.savePlaylist();

                    // When the service was on this playlist (or had none), it is given the new
                    // object even after the sync above, so it ends up holding the same instance as
                    // the activity.
                    if (playlistMatchesService) {
                        // Give the audio service the new playlist
                        Audio73470.this.audioService.setPlaylist(Audio73470.this.playlist);
                        Audio73470.this.audioService.startPosition = 0;
                    }

                    Audio73470.this.updatePlayerControls();
                    // Make sure the player's time continues to blink while paused
                    if (Audio73470.this.audioService != null && Audio73470.this.isPlayingPlaylist()
                            && Audio73470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio73470.this.blinker != null) {
                            Audio73470.this.blinker.start();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its resources.
                Audio73470.this.expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the loaded case without saving, since the expand
                // request already asked the manager to save; the refresh animation stops whether
                // or not a playlist arrived.
                final boolean playlistMatchesService = Audio73470.this.audioService != null
                        && (Audio73470.this.audioService.getPlaylist() == null
                        || Audio73470.this.audioService.getPlaylist().isSamePlaylist(Audio73470.this.playlist));

                final Playlist.RepeatMode repeatMode = Audio73470.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio73470.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio73470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio73470.this.playlist = loadedPlaylist;
                    Audio73470.this.playlist.repeatMode = repeatMode;
                    Audio73470.this.playlist.shuffleMode = shuffleMode;
                    Audio73470.this.syncPlaylistWithService(Audio73470.this.playlist);
                    Audio73470.this.refreshPlaylistView();
                    Audio73470.this.updateShuffleIndicator(Audio73470.this.getShuffleMode());
                    Audio73470.this.updateRepeatIndicator(Audio73470.this.getRepeatMode());

                    if (playlistMatchesService) {
                        // Give the audio service the new playlist
                        Audio73470.this.audioService.setPlaylist(Audio73470.this.playlist);
                        Audio73470.this.audioService.startPosition = 0;
                    }
                }

                Audio73470.this.stopRefreshAnimation();
            } else if (!"com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73470.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio73470.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver class for the audio cache service's broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver class for audio service's broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this bar never shows another
            // list's progress.
            if (!Audio73470.this.isPlayingPlaylist()) {
                // The service is playing another playlist.
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // null or unknown names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blink and resets progress to 0:00.
                    case Preparing:
                        if (Audio73470.this.audioService != null) {
                            Audio73470.this.setTrackTitle(Audio73470.this.audioService.getNowPlayingText());
                        }
                        Audio73470.this.setPlayPauseVisible(true);
                        Audio73470.this.stopTitleBlink();
                        if (Audio73470.this.seekBar != null) {
                            Audio73470.this.seekBar.setProgress(0);
                        }
                        Audio73470.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and shows play; a title other than no_track is
                    // blanked so the last track's name does not linger.
                    case Stopped:
                        // Reset the seek bar and current time
                        if (Audio73470.this.seekBar == null) {
                            Audio73470.this.seekBar = (SeekBar) Audio73470.this.findViewById(R.id.seekbar);
                        }
                        if (Audio73470.this.seekBar != null) {
                            Audio73470.this.seekBar.setProgress(0);
                        }
                        Audio73470.this.setCurrentTimeText("0:00");
                        Audio73470.this.setPlayPauseVisible(false);
                        Audio73470.this.stopTitleBlink();

                        if (Audio73470.this.statusText != null && !Audio73470.this.statusText.equals(Audio73470.this.getString(R.string.no_track))) {
                            Audio73470.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full control update, which also restarts the progress loop.
                    case Playing:
                        Audio73470.this.updatePlayerControls();
                        Audio73470.this.setPlayPauseVisible(true);
                        Audio73470.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        Audio73470.this.setPlayPauseVisible(false);
                        if (Audio73470.this.blinker != null) {
                            Audio73470.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redisplay the current playlist.
                final RecyclerView.Adapter adapter = Audio73470.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio73470.this.seekBar != null) {
                    // A seek reported by the service moves the thumb and label; a missing extra
                    // means position 0.
                    final int newSeekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    Audio73470.this.seekBar.setProgress(newSeekPosition);
                    Audio73470.this.setCurrentTimeText(TimeFormatter.format(newSeekPosition));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track, and after a stop any text except no_track is replaced
                // by a blank title.
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio73470.this.getString(R.string.no_track);
                } else if (Audio73470.this.audioService != null && Audio73470.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Don't redisplay the now playing text once stopped
                    if (Audio73470.this.statusText != null && !Audio73470.this.statusText.equals(Audio73470.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audio73470.this.setTrackTitle(text);
            } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio73470.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Async task to sync the cache states of the playlist's tracks.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and list view are used to update the display.
         */
        Audio73470 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services through the
         * activity field, which must be set before execute; each pass stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean madeChanges = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean cacheActive = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, the placeholder from AudioItem.empty()
                    // stands in for the current item when isCurrent is computed.
                    final AudioItem currentItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = this.activity.playlist.size();
                    madeChanges = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);

                            if (this.activity.cacheService.isInCache(key)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                // A pinned entry is marked not downloaded when caching is off or
                                // its file is missing; an unpinned DOWNLOADED entry is confirmed
                                // when the file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    // A kept item whose file is missing is no longer downloaded.
                                    if (!(cacheActive && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheActive && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        // File doesn't exist.
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded when auto-download is on and the
                                // item allows it; a PLAYING or STREAMING entry that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }

                            // Tell the cache service the state of the track being played.
                            if (isPlayingPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    madeChanges = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded state of each cached entry is
                    // checked, since nothing is known about playback.
                    final int count = this.activity.playlist.size();
                    madeChanges = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            if (this.activity.cacheService.isInCache(key)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (!(cacheActive && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheActive && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        // File doesn't exist.
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }

            // Returned boxed; onPostExecute unboxes it to decide whether to redraw.
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean madeChanges = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && madeChanges && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
