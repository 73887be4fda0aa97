/*
 * Runs one fixed playlist screen: it shows the tracks in a RecyclerView with play, pause, seek,
 * shuffle and repeat controls, and binds to AudioService for playback and to AudioCacheService for
 * downloaded copies. The list is either built straight from resource arrays or requested from
 * Audio73595_PlaylistManager with LOAD, EXPAND and SAVE intents. Results come back as local
 * broadcasts to PlaylistManagerReceiver, which takes the new list from the manager's static slot,
 * hands it to the player through syncServicePlaylist and redraws through refreshList. Player
 * broadcasts reach AudioServiceReceiver, which updates the seek bar, title and buttons only while
 * the service holds this same playlist. onStart binds both services and registers three receivers,
 * and onStop releases all of them and saves the list. The fields playlist, audioService and
 * cacheService are shared by all of these paths, and each path checks them for null before use.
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

public class Audio73595 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on. Id 2 is the
     * filled track-info dialog. Id 3 is the indeterminate progress dialog, and preparing it is
     * what starts the metadata fetch.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Every LOAD, SAVE and EXPAND intent and the load intent built for cached playback carry this
     * same name, so all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio73595_playlist.json";
    /**
     * When the cache service connects, this file is merged into the service's current file and
     * then deleted.
     */
    private static final String CACHE_FILENAME = "Audio73595_cache.dat";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * continues the sound-setting flow.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The three storage-permission request codes. Each is also the permission request code, and
     * both handleWriteSettingsPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * setAsSound types 1, 2 and 4.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE = 2;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE = 3;

    private static boolean initialized = true;

    /**
     * Static, so every instance shares one policy. isAdAllowed asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    private int barColor;
    /**
     * Mirrors the text last given to setTrackTitle, even while the label view is not found.
     * Several branches compare it with the no_track string to decide whether the title may be
     * replaced or blanked. It is saved and restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager only between onStart and onStop. Being non-null
     * is what marks it as registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection. It is cleared
     * in onStop and on disconnect, so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it each time the dialog is shown, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track-info dialog. showTrackInfo and the
     * tag-reading listener write them, and they survive recreation through the saved state, so a
     * reopened dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched, non-null while the progress dialog is up. It is
     * saved as a parcelable, and onCreate uses its presence to load the list with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewBadHtml compares
     * against it, so the same failing stream is not fetched again. It is volatile because it is
     * written from a fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays contain entries that the playlist manager must expand. It
     * gates the refresh action, the LOAD and EXPAND paths in onCreate and onRestart, and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the list and the service are available. Whichever of
     * onServiceConnected and refreshList acts on it clears it, so the request is tried at most
     * once.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until the options menu is built, and also when no refresh is
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin that was requested before the menu existed, so onCreateOptionsMenu can start
     * it later. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the list is
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it. The tag listener re-shows the dialog only while it is still true.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own list. It can be a different object from the service's list even when
     * isSamePlaylist matches. It is replaced by LOAD and EXPAND results, and by the service's
     * object when the service already holds the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ResourceHelper.getTitle when share text cannot be built from track data.
     */
    int currentTrackIndex = -1;
    /**
     * The request code and track index waiting on a permission decision, where -1 means none.
     * Every exit of the permission flow, whether grant, denial, cancel or negative button, resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the control bar. applyThemeColors reassigns both. With no toolbar theme
     * attribute, the active color keeps its starting value and the inactive color equals it.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * bindService is asynchronous, so serviceBindRequested covers the gap before
     * onServiceConnected sets serviceBound. Together they stop onStart from binding twice, and
     * they tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected. They decide
     * which per-track actions are offered and carried out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, the share item is pinned to the action bar. Otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInActionBar = false;
    private boolean progressVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread. The fetch
     * callbacks use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start. It takes precedence
     * over autoPlayPending and is reset to -1 once either consumer has tried it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * On connection it stores the service, redraws the controls and reconciles the two lists. If
     * the service already holds a non-empty copy of this playlist, the activity adopts the
     * service's object so both share one current index and order. If the service has no list or an
     * empty one, it receives ours. Then any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // onStop stopped the blinking time label, so a paused playback of this list restarts
            // it after each bind.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(activePlaylist));
                // If the service holds a different non-empty playlist, neither side changes here,
                // and the autoplay guard below decides whether to switch.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        // The service's start position and autoplay flag are reset together with
                        // this adoption, the same pair of resets that follows the other hand-overs
                        // in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this list without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: the screen was started with AutoPlayTrack 2 while another playlist is
                // paused. The guard is true, so track 2 plays. If this list were itself paused in
                // the service, the guard is false, the track is not switched, and the request is
                // still dropped.
                if (pendingAutoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 plays only when no explicit track was asked for. This branch does
                    // not apply the autoPlayAllowed guard.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators reflect the stored preferences first and the list's modes only when no
            // preferences exist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service while bound. Several context actions and CacheSyncTask call it
     * directly, and fall back to starting the service with an intent when it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service's current file is set before this screen's file is merged into it and
            // deleted.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current-time label while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // progressVisible starts false, so the first tick hides the label and sets the flag,
            // the second shows it again, and so on. showStatusText stops the cycle with the label
            // visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once per second while playing. It reschedules itself on the seek bar only
     * when isPlaying is still true, so the loop ends on its own once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown. The bar gets -1, which ProgressBar clamps to
                    // its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // posts on the view run on the main thread, so the next tick updates views
                    // safely.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a removed card makes setAsSound refuse with
     * a toast.
     */
    private static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the action view is expanded and the flag stays false. Without
     * it, the flag is set so onCreateOptionsMenu can start the spin once the item exists.
     */
    private void startRefreshAnimation() {
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * The flag is cleared as well, so a menu built later does not spin again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again each time, because onStop drops the cached view. When there is
     * no service or the service holds another playlist, every control is reset to a "no track"
     * state. Otherwise it copies duration, position and times from the service, starts position
     * polling while playing, and installs the user-seek listener.
     */
    private void updateControls() {
        boolean playing = false;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Setting the title to no_track here is what later lets the playing branch overwrite
            // it with the service's now-playing text.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // From here on the service holds this same playlist.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the label reference was dropped or the label
                // shows nothing or no_track. playTrack and onStop null trackTitleView to force
                // this, while an error message in a still-cached label survives a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTime = "0:00";
                // A position of -1 means unknown, so the bar and label stay at zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                // A duration of -1 means unknown, and "0:00" is shown instead.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    playing = true;
                }
                // The first poll is delayed by one second because the position was just copied
                // above.
                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user act. The service seeks only while it holds this playlist,
            // while the time label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // setPlayPauseVisible checks the playlist again before showing pause.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the list itself is published through the manager's
     * static slot before the intent is sent. Completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dradatec.karamna.Audio73595.PlaylistManager.action.SAVE", null, this, Audio73595_PlaylistManager.class);
        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The static slot is also written by refreshPlaylist, so the last writer decides what the
        // manager sees.
        Audio73595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the pause blink and forces the time label visible, because a stop can land on the
     * blink's hidden phase.
     */
    private void showStatusText() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web
     * link then gets " " plus its uri. An empty title falls back to the uri. A non-empty result
     * passes through the listening_to format; an empty one is returned as "".
     */
    private String describeItem(AudioItem audioItem) {
        String displayText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    displayText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are joined by ", " inside one pair of parentheses. For
                // example, no artist, album "B" and year "2001" give "Song (B, 2001)", and only
                // year "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // The uri is appended after one space. For example, "Song (A)" with uri "u"
                // becomes "Song (A) u".
                if (audioItem.isUrlVisible()) {
                    String shoutcastText = title;
                    if (shoutcastText.length() > 0) {
                        shoutcastText = shoutcastText + " ";
                    }
                    shoutcastText = shoutcastText + audioItem.uri;
                    title = shoutcastText;
                }
                displayText = title;
            }
        }
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second makes
     * PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dradatec.karamna.Audio73595.PlaylistManager.action.LOAD", null, this, Audio73595_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Callers pass 86400000, which is 24 hours in milliseconds, or 0 when the track-info
        // dialog is open or being fetched.
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task and pending item at once, so a later cancel or state save no longer sees a
     * fetch. The dialog work is posted to the handler because callers can be fetch callbacks.
     * Artist, album and year are reset to empty here, and the tag-reading listener fills them
     * afterwards with a later post.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackData) {
        // From here on the progress dialog's cancel listener finds no task and does nothing.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // trackData is compared by reference with TrackMetadata2.empty(). A null
                    // result, as after a failed fetch or from the tag listener, and that shared
                    // value both lead to the plain title.
                    if (trackData != null && trackData != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackData.getSongTitle().length() > 0) {
                            // Example: the item title "Radio" and song title "Tune" give "Radio",
                            // two line separators, then "Tune".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackData.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines are built: online or offline from online != 0, then current
                        // and unique listeners, peak listeners, max listeners and bitrate, each
                        // from its format string.
                        shoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackData.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackData.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackData.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // These are blanked so that values from an earlier track never show. A tag
                    // result posted after this run refills them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // A failed fetch first stores the uri in lastBadHtml, so isNewBadHtml is false
                    // here and the event is logged as "Invalid 7.html". A successful fetch logs
                    // "Valid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns false for a null uri. With lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String s) {
        if (s != null) {
            return !s.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Requires a bound cache service, a non-empty file name and an existing file at the path the
     * service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the service a new version of the list while keeping its place. When the service's list
     * is the same playlist but not equal to this.playlist, which callers have already set to the
     * new list, the service's current track is located in the new list. A list for a different
     * playlist is not handed over. When the service has no list, the new one is simply handed
     * over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // The shared cache in Playlist is cleared before comparing and indexing.
                Playlist.clearCache();
                // Equal lists skip the index search but still take the service's playback state
                // below.
                if (!activePlaylist.isEqualTo((Object) playlist)) {
                    // The service is playing another playlist, so it keeps it and nothing is
                    // handed over.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 on track T, and the new list inserts a
                    // track at the front, so index 3 now holds a different track. The index check
                    // fails, indexOf(T) returns 4, and if matching by item fails the lookup is
                    // repeated by uri.
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track that is no longer found, with index -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied so row drawing and saving see whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after a successful sync and when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * onStop drops the cached seek bar, so it is looked up again here.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Both indicators are redrawn from the resolved modes, with stored preferences taking
     * precedence.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the inactive color. SHUFFLE keeps the current drawable
     * and gets the active color. Any other value falls to the default branch, which sets the icon
     * and inactive color and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int iconColor;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                // No drawable is set for SHUFFLE, so the icon from the previous call stays.
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, shuffling each when turning
     * shuffle on. It then redraws the indicator, stores the name under PLAYLIST_MODE and shows the
     * toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens every time SHUFFLE is set, including when it was already on, so
            // choosing the menu item again gives a new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may belong to another playlist. It still takes the mode because the
        // service keeps one shuffle setting for whatever it plays.
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when hasSameOrder reports it already
                // matches the freshly shuffled local list, as when both fields hold the adopted
                // object.
                boolean sameAsCurrent = playlist != null ? activePlaylist.hasSameOrder(playlist) : false;
                if (!sameAsCurrent) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads this value before any list field, so the stored choice also applies
        // to later loads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
     * gets the inactive tint, while both repeat modes end with the active tint applied at the
     * bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local list, the indicator and the REPEAT_MODE
     * preference that getRepeatMode reads before anything else. Menu paths pass a null message to
     * skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button code. Dismissing with back
     * goes to the cancel listener instead, and every caller resets the pending permission fields
     * there too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible after this call. The two buttons are looked up
     * lazily because they may not be found before the control stub is inflated.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playing) {
            // A request to show pause is downgraded when the service is playing a different list,
            // so this screen keeps showing play.
            playing = isPlayingThisPlaylist();
        }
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

    /**
     * Despite its name, this method handles the WRITE_EXTERNAL_STORAGE runtime permission. It
     * records the pending request first. Without the permission it either shows a rationale dialog
     * and then asks, or asks directly, and onRequestPermissionsResult finishes the job. With the
     * permission it maps the code to a sound type and calls setAsSound at once.
     */
    private void handleWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = index;
        // The pending fields set above are what onRequestPermissionsResult reads, because the
        // permission result carries only the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale case gets a confirmation first. The positive button asks with the
            // stored pendingPermissionType, and every other outcome clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio73595.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The same code is passed on, so onRequestPermissionsResult can tell ringtone,
            // notification and alarm apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The mapping is code 1 to type 1, 2 to 2, and 3 to 4, matching the names soundTypeName
        // returns. Other codes do nothing.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE:
                setAsSound(index, 1);
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                setAsSound(index, 2);
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        // Cleared only on the direct path, since the request paths above still need these values
        // when the result arrives.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One Toast object is reused, so quick repeated messages such as shuffle or repeat toggles
     * replace its text instead of stacking new toasts.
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
     * Records the pending request, then asks before opening the system screen. onActivityResult
     * continues with canWriteSettings and then the storage step, and any refusal clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this app's package with request code 50, which
                        // onActivityResult matches.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up lazily and cached. A missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * An accent of -1 means the color is taken from the toolbar theme. The inactive color is then
     * derived from the same theme, and both colors are applied to every control in the bar.
     */
    private void applyThemeColors(int accentColor) {
        int callIconColor;
        // With -1 the active color becomes the toolbar theme's primary text color. When no toolbar
        // theme attribute exists, the current value is kept.
        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            callIconColor = themeId != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId)) : activeIconColor;
        } else {
            callIconColor = accentColor;
        }
        activeIconColor = callIconColor;
        inactiveIconColor = activeIconColor;
        // Without a toolbar theme the inactive color stays equal to the active one, and the
        // shuffle and repeat indicators look the same on and off.
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks are made in order: storage mounted, a list present, a valid index, not a live stream,
     * and a phone radio for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the list's folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isSdCardMounted()) {
            AudioItem audioItem;
            int errorId;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        // Only type 1 requires phone service. Notification and alarm sounds still
                        // work on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The type is one of 1, 2 and 4. soundTypeName throws for any other value,
                        // and every caller in this class passes only these.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    errorId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
            } else {
                errorId = R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track as current in the local list, hands the list to the service and sends a play
     * intent with the index. If the adapter has no item at that index or no service is bound, only
     * the local index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter rather than the list, so the index must be valid for
        // the rows currently shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the label reference makes the next updateControls replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then redraws the controls, so the early return skips
            // updateControls here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * statusText is updated even when the label is not found yet, so later comparisons still see
     * the intended title.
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
     * Maps sound types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a list with this playlist's id, source, modes and owner class, built without track
     * resources, through the manager's static slot. It then sends EXPAND with the four resource
     * array ids and the file name, and asks the manager to save afterwards. Completion arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spin started here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio73595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73595_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio73595/playlist_59";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The static slot is written before the intent is sent, because the intent does not carry
        // the list.
        Audio73595_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73595_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73595_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73595_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73595_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist itself.
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as both click and context-menu
     * listener. Later calls only swap the list. After restoring the scroll position it runs any
     * pending autoplay under the same guard as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created with the current playlist field, which may be null on the
            // first call.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73595));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // This returns to the index saved by saveScrollPosition, for example the row that was
            // on top before a refresh.
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                boolean wasPlaying;
                // Despite its name, wasPlaying means the service holds this same playlist.
                // Playback switches only when the service is stopped, or paused on another
                // playlist, so a paused copy of this list keeps its position.
                if (pendingAutoPlayTrack >= 0) {
                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses a fixed file name rather than getPreferences, which is keyed by the activity class and
     * is used here only for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because getString defaults to "OFF", the stored value is
     * non-null whenever preferences exist, so the list, service and OFF fallbacks apply only if
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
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

    /**
     * Resolved the same way as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name does not match any constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The default is row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh, so the list can return to the same place when
     * refreshList restores it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for system settings, so the result is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, a device without
     * a phone radio, returns false and hides the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged. The accent is passed on,
     * and -1 there means the toolbar theme color is used.
     */
    @Override
    protected final void applyThemeColor(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            barColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Every entry uses the track index as its item id and the action as its group id.
     * onContextItemSelected reads both back: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
     * share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only when the list returns an item. A null item still gets the
                // sound entries, under a generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a phone radio, the same condition setAsSound checks.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Negative indexes, such as a click on no row, are ignored.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio73595_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73595");
    }

    /**
     * Returns the class names listed in the activity_000_classes array.
     */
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
        return getString(R.string.Audio73595_activity_title);
    }

    /**
     * Asks the shared static policy with the key "none".
     */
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
     * Handles only code 50. If the setting is now allowed and a request is pending, the flow goes
     * on to the storage permission. If it is still refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    handleWriteSettingsPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always hands this list to the service, even if another playlist was playing. Pause and
     * stop are sent to whatever the service plays. Previous and next drive the service only when
     * it holds this list, and otherwise move the local current index and redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list's current index is sent, or 0 when there is no list, so play
                    // resumes from the row shown as current.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio73595_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73595");
                }
            } else if (id == R.id.pause) {
                // Pause and stop need a bound service and otherwise do nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous goes through the service so both
                // sides move together.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without playback of this list, only the highlighted row changes, and the
                    // next play starts from it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // The resolved mode is read so the toggle works from the stored preference even
                // before the list exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a stored ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action. An id of -1 and unknown
     * groups go to the superclass. Every handled group returns true, even when its conditions fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // All per-track items encode the row index here, so -1 marks an item that did not come
        // from a track row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The progress dialog is shown first. Its onPrepareDialog reads pendingItem and starts the
        // matching fetch task.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound actions need the system write-settings permission first, and then storage.
                // Without the first, the user is sent to the settings screen and onActivityResult
                // continues the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            // Shares the describeItem text through ACTION_SEND. An empty description falls back to
            // the listening_to text with the title from ResourceHelper.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // Empty means the item had neither a title nor a uri.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceHelper.getTitle(this, currentTrackIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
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
                break;
            // Download-then-play for a remote, non-live track. A play intent for AudioService
            // carries the index, playlist id, manager prefix, title and a pending intent that
            // reloads this list. It is wrapped in a PendingIntent and given to the cache service,
            // directly when bound and otherwise through a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next.
                        // PendingIntents with equal intents and the same code would otherwise be
                        // matched as one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73595_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        // The load intent lets the player reload this list from its file by
                        // itself, without this activity.
                        Intent loadIntent = Audio73595_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound service is called directly. Otherwise the download is handed
                            // to the cache service through a started intent with the same extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio73595_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73595");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, limited to remote tracks that are not live streams.
            // It is sent by intent when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            break;
                        }
                        cacheService.downloadFile(audioItem.uri, false);
                    }
                }
                break;
            // Cancelling needs the bound cache service and does nothing otherwise.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen track and log the play.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio73595_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73595");
                break;
            // Pause for group 16 and stop for group 17 are sent only when the service holds this
            // list and the chosen row is its current track. Other rows are ignored.
            case 16:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the saved progress to 0. For the current track of this list in the service it
            // also seeks to 0. The list is redrawn only if something changed, and without a cache
            // service a non-current track is left alone.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean refreshNeeded = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        // The track is not current in the service, so only the cache's stored
                        // progress is reset.
                        cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service when available and otherwise with
            // a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteFile = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFile.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(deleteFile);
                            break;
                        }
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control stub and wires its buttons, sets up the list and restores saved fields.
     * On a fresh start it reads AutoPlayTrack. It then picks the list source: when the manager is
     * idle, an expandable list is loaded through the manager and a plain one is built from
     * resources at once. When the manager is busy, it only sets flags and the spin, and waits for
     * the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73595_activity_title);
        // The stub replaces itself on inflate, so later lookups of the same id find the inflated
        // controls instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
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
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }
        // The list view is required, since recyclerView is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean autoDisplayTrackInfo = false;
        // These fields exist only after recreation. pendingItem being present means a fetch was in
        // progress, so the list load below uses a max age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                autoDisplayTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a rotation does not trigger autoplay again.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared at every creation, so only an explicit AutoPlayTrack can start playback.
        this.autoPlayPending = false;
        // While the manager is loading, starting another load is skipped and the result arrives
        // through PlaylistManagerReceiver.
        if (!Audio73595_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73595_track_types, R.array.Audio73595_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // A max age of 0 instead of 24 hours is used when the track-info dialog was open
                // or being fetched.
                loadPlaylist((this.showingTrackInfo || autoDisplayTrackInfo) ? 0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // using the stored modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio73595/playlist_59";
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Audio73595_track_files, R.array.Audio73595_track_titles, R.array.Audio73595_track_descriptions, R.array.Audio73595_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start. After recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                boolean exists = Playlist.isExpandable(this, R.array.Audio73595_track_types, R.array.Audio73595_track_files);
                this.playlistExpandable = exists;
                this.refreshAvailable = exists;
            }
            if (Audio73595_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation of the default display is recorded.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and then prepared on each show. The progress dialog is
     * removed after every fetch, so it is built new each time and its onPrepareDialog starts the
     * next fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // The progress dialog cannot be finished by the user, only cancelled. Cancelling stops
            // the running task and removes the dialog.
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel does nothing further, and the dialog
                        // stays managed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only when
     * refreshAvailable is true, and its reference is stored for the spin. A spin requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
        // startRefreshAnimation now finds the item and expands its action view.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch so its callback does not post dialog work after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh, stop and share always report handled, and the repeat items only when a list exists.
     * The shuffle items are applied here but still go to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList returns to the same row after
                // the expanded list arrives.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getString(R.string.Audio73595_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73595");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text from the service's now-playing text and a visible uri, then
            // from the local current item, then from a resource title, taking the first that is
            // not empty.
            case R.id.share:
                String text = "";
                // The service's text is used even when the service plays another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the text comes from this list's current row.
                    text = describeItem(playlist.getCurrentItem());
                }
                // Example: no service track and no current row leave the text empty, so the
                // listening_to text with the ResourceHelper title is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getTitle(this, currentTrackIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends stop to whatever the service plays, if one is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedForConfig = false;
    }

    /**
     * For the info dialog it fills the title, then shows the heading, divider and text of each of
     * artist, album, year, stream statistics and description only when that value is non-empty,
     * and restores the scroll offset. For the progress dialog it starts the fetch that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView dataView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The same hide-or-fill pattern repeats for each section, so a track with only a
                // description shows just that block.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(this.trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                dataView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(this.trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                dataView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(this.trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(this.trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (dataView != null) {
                    dataView.setText(this.trackInfoDescription);
                    dataView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the view has handled the new text.
                    // Otherwise the restored offset could exceed the content.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Live streams fetch stream metadata, or skip the fetch when the same uri failed last
        // time. Assets are read for tags through a file descriptor, and other items through
        // RemoteInfoTask on the uri. Each path stores its task so cancel and onDestroy can stop
        // it.
        if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams have no tags, so only stream statistics can be shown for them.
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch failed shows the dialog at once with empty
                    // metadata instead of fetching again.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        HtmlFetchTask trackInfoLoader = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 trackData) {
                                if (trackData == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, trackData);
                            }
                        });
                        this.trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Passing the shared empty value gives the plain-title dialog.
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The listener first shows the basic dialog, then posts the tag values. The
                // handler runs posts in order, so they land after showTrackInfo has blanked the
                // fields.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        // A null argument skips the stream statistics block and only sets the
                        // title and description.
                        showTrackInfo(audioItem, null);
                        if (handler != null) {
                            // A title from the tags replaces the item title only when it is
                            // non-empty. The album, artist and year are taken as given, including
                            // null.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    if (showingTrackInfo) {
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                }
                            });
                        }
                    }
                };
                // Assets are opened through the asset manager. Other items go to RemoteInfoTask
                // below.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fromUri = audioItem.uri;
                        String dataDirectory = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses "a.mp3" as it is.
                        String assetPath = dataDirectory != null && !"".equals(dataDirectory) ? dataDirectory + "/" + fromUri : fromUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio73595.this, getString(R.string.error_unable_to_fetch_track_info, new Object[]{audioItem.title}), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are fetched by uri with the same listener.
                RemoteInfoTask htmlFetchTask = new RemoteInfoTask(callback);
                this.trackInfoTask = htmlFetchTask;
                htmlFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so a toast and an analytics event
            // report it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio73595.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the radio entries that match the resolved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(i);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, setAsSound runs with the remembered track index and the type matching the
     * request code. An empty result array, as with an interrupted request, counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST_CODE:
                // grantResults[0] is checked because only one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a later unrelated request cannot reuse a stale track
        // index.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists act here. A list the manager has already expanded is expanded again,
     * and a saved list is reloaded with a max age of 24 hours. Other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73595_PlaylistManager.readStatus(this);
            // After an EXPANDED status the method returns, so no load is started as well.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            // A SAVED status reloads with the 24-hour max age.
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

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last known value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless it is bound or a bind is pending, and binds the
     * cache service. It registers the three receivers once each and redraws the controls, which
     * stay in the "no track" state until onServiceConnected arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested is set before binding, so a second onStart before the connection
        // arrives does not bind twice.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent start = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(start, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The stored flag is the result of bindService, so a failed bind is tried again at the
        // next onStart.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts cover state, now-playing text, position, track change and errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService reports success or an error message through this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Covers the manager's loaded, not loaded, saved, expanded and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Called before the connection exists, so this usually shows the reset state until
        // onServiceConnected redraws.
        updateControls();
    }

    /**
     * Saves an expandable list when the manager is not already saving or expanding. It cancels the
     * cache task, unbinds both services and unregisters the three receivers. Cached views and the
     * spin are reset so the next start rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids publishing the list through the
        // static slot during its own work.
        if (this.playlistExpandable && !Audio73595_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when only a bind was requested, since bindService had already been called.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        // Each receiver field is cleared after unregistering, so onStart registers a new one.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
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
        showStatusText();
        // These views are looked up again on the next start, and a null title view lets
        // updateControls replace the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears refreshSpinning, so a manager still expanding shows no spin after restart
        // unless onCreate starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A successful set is silent. An error shows the service's message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73595.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one, gets the
     * current modes again and is synced to the player and drawn. A missing file triggers expansion
     * from resources, and an expansion error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or holds the same playlist as the old local list, and false without a
                // service.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Read before the field changes, because these getters fall back to the current
                // list when preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list is taken from the manager's static slot, so the broadcast itself
                // carries no list.
                Playlist newPlaylist = Audio73595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saved again so the file reflects the modes applied above.
                    savePlaylist();

                    // wasPlaying can be true only with a service present, so audioService is
                    // non-null here.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement as the loaded case, without the save, because the expansion
                // already saved the list.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The list is drawn, and any autoplay still pending runs once the service is
                    // present.
                    refreshList();

                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spin whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Updates the controls from player broadcasts for state, position, now-playing text and
     * errors. After a state change it also redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist or no service is
            // bound.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so a missing or unknown state throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops the blink and zeroes the position, with the
                    // title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and shows play.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        showStatusText();
                        // Example: a label showing "Song" is blanked, while a label showing
                        // no_track keeps it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through updateControls, which also restarts
                    // position polling.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        showStatusText();
                        break;
                    // Paused shows play and makes the time label blink until a later state stops
                    // it.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows can show per-track playback state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks and jumps reported by the service move the bar and the label without
                // waiting for the next poll.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the label already
                // shows something other than no_track, the new text is replaced by an empty title.
                String nowPlaying = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Example: after a stop the label reads "Song", and a late now-playing
                        // broadcast sets "" instead of the new text.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title label, so updateControls does not overwrite them
                // until the label reference is dropped.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads its fields with no null check.
         */
        Audio73595 activity;

        /**
         * With the player bound, it walks the tracks until done or cancelled. It clears the
         * downloaded flag where the file is missing or caching is off, and sets it again where a
         * DOWNLOADED file exists. It starts queued downloads when auto download is on, and stops
         * rows that play but are not current. It marks the current track as streaming, playing or
         * paused. Without the player, only the downloaded-flag part runs. The result says whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean requiresAdapterRefresh = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change during the loop is seen only
                // by the next run.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean streamAndCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // item for every row.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            // Tracks without a cache entry skip the reconciliation and reach only
                            // the current-track step below.
                            if (activity.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A flagged download whose file is gone, or a cache that is off,
                                // loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        requiresAdapterRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes flagged if the
                                    // file exists, and otherwise is reset to NONE.
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    requiresAdapterRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only for remote tracks that are not live
                                // streams.
                                if (streamAndCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked as playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    requiresAdapterRefresh = true;
                                }
                            }
                            // The current track's state follows the player: streaming or playing
                            // while it plays, and paused while it is paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService targetService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        targetService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current row's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                targetService.setState(fromUri, newState);
                                requiresAdapterRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player, no row is current, so only the downloaded flags are
                    // reconciled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                requiresAdapterRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed into a Boolean for onPostExecute.
            return requiresAdapterRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
