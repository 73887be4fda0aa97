/*
 * Runs a music player screen: a RecyclerView track list plus play, pause, previous, next, shuffle,
 * repeat and seek controls, while actual playback is handed to a bound AudioService and downloads
 * to a bound AudioCacheService. onCreate either builds the playlist straight from resource arrays
 * or, when Playlist.isExpandable reports an expandable list, asks Audio73625_PlaylistManager to
 * load a saved JSON copy; the manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, which syncPlaylistWithService lines up with whatever the service
 * already plays. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them again. The playlist and audioService fields, together with the pending
 * track-info and permission fields, are shared by the click handlers, context menu, dialogs and
 * receivers. Shuffle and repeat choices are read from shared preferences before the modes stored
 * on any playlist.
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

import com.dradatec.karamna.CacheItem.CacheState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshPlaylistView creates with this activity passed for
 * both listener roles.
 */
public class Audio73625 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener
{

    /**
     * Ids for the managed dialogs; DIALOG_GET_TRACK_INFO is the progress dialog while metadata
     * loads, DIALOG_TRACK_INFO shows the result, and onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GET_TRACK_INFO = 3;

    /**
     * Inflated anew whenever onCreateDialog builds the track-info dialog; onPrepareDialog fills
     * its labels and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog; the tag fields are filled by the TrackInfoTask callback
     * or cleared by showTrackInfo, and all six go through the saved instance state so a recreated
     * activity can show the dialog again.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the description area; captured in onSaveInstanceState while the dialog is
     * up, reapplied by onPrepareDialog after layout, and reset to 0 by showTrackInfo for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled; gates the
     * filling in onPrepareDialog and makes onCreate load the saved playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose 7.html fetch returned no metadata; isNewHtml compares
     * against it so that stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner is requested before onCreateOptionsMenu has found
     * refreshMenuItem; that method then starts the spinner, and stopRefreshSpinner clears the flag
     * so a later menu rebuild does not restart it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable; when true, onStop saves the playlist and onRestart reloads
     * or re-expands it from the manager's status.
     */
    private boolean playlistExpandable;
    private boolean wasPaused;
    /**
     * When set, the first point that has both a playlist and a service (onServiceConnected or
     * refreshPlaylistView) starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private PlaylistLoader requestManager;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Static, so one ad policy object is shared by every instance of this screen; isAdAllowed
     * consults it.
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();
    private static boolean initialized = true;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; each use checks it for
     * null because the connection arrives some time after bindService.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in cacheServiceConnection; the context-menu download actions fall back
     * to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pending reconciliation does not post results to a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose details are being fetched; set by the context menu before the progress dialog,
     * read by onPrepareDialog to start the fetch, cleared by showTrackInfo, and saved as a
     * parcelable so a recreated activity repeats the fetch.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    private Playlist playlist;
    /**
     * Passed to ResourceHelper.getTitle to build share text when nothing describes the selected
     * track.
     */
    int fallbackIndex = -1;
    /**
     * Sound kind awaiting permission (1 ringtone, 2 notification, 3 alarm), also used as the
     * runtime permission request code; -1 means nothing pending.
     */
    private int pendingWritePermissionCode = -1;
    /**
     * Track index that goes with pendingWritePermissionCode; both are reset to -1 after each
     * grant, refusal or cancel.
     */
    private int pendingPermissionCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; other code compares it with the no_track string to decide
     * whether a new now-playing text may replace it, and it is kept in the saved instance state.
     */
    private String statusText;
    /**
     * One Toast is created lazily and reused, with its text replaced for each message, so rapid
     * mode changes update a single toast.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * shuffleTint colours the main controls and any indicator in its active state, repeatTint the
     * indicators in their inactive state; applyThemeColors replaces both from the theme in
     * onCreate.
     */
    private int shuffleTint = 0xdfffffff;
    private int repeatTint = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * serviceBound is true once the connection has arrived; bindRequested is true from the
     * bindService call until onStop, so onStart does not bind twice while a connection is pending
     * and onStop unbinds even if it never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService, so it can be true before cacheServiceConnection has
     * delivered the service.
     */
    private boolean cacheBound;
    /**
     * Switches that decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Phase of the paused-time blink; flipped on each blinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and the fetch error path post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read on first creation only; it
     * is played once by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * While playback is paused, each tick toggles the elapsed-time label between visible and
     * invisible so it flashes; resetTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so the first ticks can come before it exists.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * True only when the service's playlist is the same list as this screen's; the controls,
     * receivers and previous/next buttons use it to choose between driving the service and moving
     * the local selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runs after bindService succeeds: it stores the service, refreshes the controls, starts the
     * blink if this list is paused, then attaches or adopts a playlist and runs any pending
     * autoplay.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service itself.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // Set before refreshControls so the state reflects a live connection.
            serviceBound = true;
            //
            refreshControls();
            //
            if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // The paused state gets no broadcast at connect time, so the blink is started here
                // to match it.
                if(titleBlinker != null) titleBlinker.start();
            }
            // If there is no playlist or audio service, there's nothing to synchronize with the audio service
            if((playlist != null) && (audioService != null)) {
                // The service may already hold a list from an earlier screen or from playback that
                // outlived this activity.
                Playlist activePlaylist = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(activePlaylist));
                // Is there a playlist attached to the service yet?
                if((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    // There is no active playlist;  attach the list we just loaded.
                    audioService.setPlaylist(playlist);
                    // A freshly attached list starts from the beginning and does not start playing
                    // by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // there is an active playlist, so attach ourselves to it
                    if(playlist.isSamePlaylist(activePlaylist)) {
                        // Adopting the service's own Playlist object means both share one
                        // instance, so index and playback-state changes made by the service are
                        // what the adapter draws.
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        //
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(activePlaylist);
                    }
                }
                //
                if(autoPlayTrack >= 0) {
                    // Example: service stopped, or paused on a different list, allows the jump;
                    // service playing anything, or paused on this list, does not, so a current
                    // session is not interrupted.
                    if(autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not it played, so the launch request is tried only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    // A pending play of the first track runs here without the stopped-or-paused
                    // check used for autoPlayTrack.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            //
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference; only the flag changes, and onStop still unbinds
            // while bindRequested is set.
            serviceBound = false;
        }
    };

    /**
     * Only the mounted state counts, so storage that is mounted read-only or absent makes
     * setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the cache service and points it at its cache file; on disconnect it clears the bound
     * flag and requestManager.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service itself.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The current file is set before the merge call so that the merge has a target.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            //
            requestManager = null;
        }
    };

    /**
     * If the options menu already exists the refresh item's action view is expanded now; otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any pending start, so the spinner is off
     * in both orders of menu creation and refresh completion.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts a rebuild of the list from resources: a Playlist carrying only id, source, modes and
     * owner is placed in the manager's static slot, then the EXPAND intent passes the four
     * resource arrays and the file to save to; the manager replies with PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        // First, create the mandatory intent to expand the playlist...
        Intent intent = new Intent("com.dradatec.karamna.Audio73625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73625_PlaylistManager.class);
        // This id must match the one used when onCreate builds the list directly, so
        // isSamePlaylist treats both forms as one playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio73625/playlist_65";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell is handed over before the service is started so the manager's static slot
        // already holds it when the intent is sent.
        Audio73625_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73625_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73625_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73625_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73625_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73625_playlist.json");
        // Asks the manager to write the expanded list to Audio73625_playlist.json, which
        // loadPlaylist reads back later.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        updateRefreshAction();
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service when
     * it plays this list, or resets them to an idle state otherwise.
     */
    private void refreshControls() {
        // Looked up each call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // Controls are live only while the service is playing this screen's list; another
            // screen's playback shows as idle here.
            if((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress and seek values share the
                // service's position units.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A status or error message already shown is kept; the now-playing text
                    // replaces it only when there is none or it is the no_track text.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    //
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, shown as 0:00.
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    //
                    int totalTimeMs = audioService.getDuration();
                    // Example: a duration of 185000 passes through TimeFormatter.format; -1 shows
                    // 0:00.
                    setTotalTime(totalTimeMs != -1 ? TimeFormatter.format(totalTimeMs) : "0:00");
                    //
                    if(audioService.isPlaying()) {
                        // Starts the once-a-second polling loop; progressUpdater reposts itself
                        // only while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reattached on every refresh so the listener reads the current audioService and
                // playlist fields.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by code (polling, broadcasts) must not feed back as a seek.
                        if(!fromUser) return;
                        if(audioService == null) return;
                        // A drag seeks only when the service plays this list, but the elapsed-time
                        // label follows the thumb in every case.
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                //
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, play button shown, times 0:00, title
                // no_track, blink stopped and the list redrawn so no row keeps a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the current list to Audio73625_playlist.json through the manager; the list travels
     * via the static slot, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73625.PlaylistManager.action.SAVE", null, Audio73625.this, Audio73625_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73625_playlist.json");
        Audio73625_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible, so a tick that hid it is undone.
     */
    private void resetTitleBlink() {
        if((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second: copies the position to the bar and elapsed label, then
     * reschedules itself while the service reports playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service or bar may have gone away between the post and the run.
            if (audioService == null) return;
            if(seekBar == null) return;
            int currentPos = audioService.getCurrentPosition();
            // -1 means no position; the label shows 0:00.
            if(currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }
            // When playback ends or pauses the loop stops; refreshControls starts it again.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A shareable
     * URL adds " " plus the file name. Without a title the file name alone is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // An empty result tells the caller to fall back to a generic title.
        String s = "";
        // Is there a valid track item to share?
        if(item != null) {
            String trackName, artist, album, year;
            artist = item.artist;
            album = item.album;
            year = item.year;
            trackName = item.title;
            // Without a title, the uri alone describes the track.
            if((trackName != null) && trackName.length() > 0) {
                //
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = (artist != null) && artist.length() > 0;
                hasAlbum = (album != null) && album.length() > 0;
                hasYear = (year != null) && year.length() > 0;
                //
                if(hasArtist || hasAlbum || hasYear) {
                    // Example: artist empty, album "B", year "2001" gives "Song (B, 2001)"; only
                    // year gives "Song (2001)".
                    s = trackName + " (";
                    if(hasArtist) {
                        s += artist;
                        if(hasAlbum)
                            s += ", " + album;
                        if(hasYear)
                            s += ", " + year;
                    } else if(hasAlbum) {
                        s += album;
                        if(hasYear)
                            s += ", " + year;
                    } else if(hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = trackName;
                }
                // The uri is appended only when the item allows its URL to be shown, separated by
                // one space.
                if(item.isUrlVisible()) {
                    if(s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            } else {
                // Example: no title and uri "a.mp3" gives "a.mp3"; no title and no uri gives "".
                String uri = item.uri;
                if((uri != null) && uri.length() > 0)
                    s = item.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to format string; empty stays empty so
        // callers can detect it.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Asks the manager to read Audio73625_playlist.json if it is younger than maxAgeMs; the reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73625.PlaylistManager.action.LOAD", null, Audio73625.this, Audio73625_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73625_playlist.json");
        // Example: 86400000 ms is one day, so a list saved within the last day is reused.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Redraws the shuffle button: sequential shows the shuffle icon in the dim repeatTint, shuffle
     * tints it with the brighter shuffleTint, and any other mode falls back to the dim icon.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        //
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int tint;
            // The SHUFFLE case keeps whatever icon the button already has and changes only the
            // tint.
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = repeatTint;
                    break;
                case SHUFFLE:
                    tint = shuffleTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's list, which can be
     * separate objects, then redraws the indicator, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // The service's list is updated even when it belongs to another screen, so the mode
        // follows playback.
        if(audioService != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            //
            if(audioServiceList != null) {
                audioServiceList.shuffleMode = mode;
                if(mode == ShuffleMode.SHUFFLE) {
                    // If the service list already has this list's order it is not shuffled again;
                    // with a shared instance, the shuffle above has already reordered it and a
                    // second shuffle would change the order again.
                    if((playlist != null) ? !audioServiceList.hasSameOrder(playlist) : true)
                        audioServiceList.shuffle();
                }
            }
        }
        //
        updateShuffleIndicator(mode);
        // Save the new shuffle mode for future use
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, which readShuffleMode reads first, so the choice outlives
        // this playlist.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new value.
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Redraws the repeat indicator: off shows the repeat icon in the dim tint, one-track the
     * repeat-one icon bright, all-tracks the repeat icon bright.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if(image != null) {
            int tint;
            // Each listed case sets its icon and falls through to a single tint call at the end;
            // the default case tints and returns on its own.
            switch(mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = repeatTint;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = shuffleTint;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    tint = shuffleTint;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service through its setter and stores it on the local playlist, then
     * redraws and persists under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        //
        if(playlist != null)
            playlist.repeatMode = mode;
        //
        updateRepeatIndicator(mode);
        // Save the new repeat mode for future use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Callable from any task callback: it clears the fetch state at once, then on the main thread
     * closes the progress dialog, fills the dialog fields from one of three cases and shows
     * DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Cleared first so a cancel of the progress dialog arriving now has no task to cancel.
        infoTask = null;
        pendingItem = null;
        if(uiHandler != null) {
            // Posted because the dialog calls must run on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    // The progress dialog is removed rather than dismissed so the next fetch gets
                    // a newly built one and onPrepareDialog starts a new task.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Three cases: real stream metadata builds a title and listener statistics;
                    // null means the tag fields were already set by the TrackInfoTask callback;
                    // the empty value gives a plain title.
                    if(metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Live Set" give "Radio", a
                        // blank line, then "Live Set".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : (item.title);
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else if(metadata == null) {
                        // Null means the fields were already filled from the file's tags.
                        if(trackInfoTitle == null || trackInfoTitle.length() == 0) trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // Empty metadata, such as after a failed fetch, shows only the item title.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Only the stream paths clear artist, album and year, so tags from an earlier
                    // track do not appear for a stream.
                    if(metadata != null) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before so onPrepareDialog fills the view.
                    showDialog(DIALOG_TRACK_INFO);
                    // Log the event (whether the 7.html page was valid or not)
                    Analytics.logEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, unlike the per-activity
     * preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; readRepeatMode falls back to OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object itself is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value first with SEQUENTIAL as its default, then
     * playlist, service, and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
     * name.
     */
    private ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Gives the display name for a RingtoneManager sound type used in error toasts; only alarm,
     * notification and ringtone are accepted.
     */
    private String soundTypeName(int type) {
        int nameId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            // Any other type is a programming error and throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so later comparisons and
     * the saved state stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast, and success
     * starts SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if(item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone radio.
                        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Start a service to set the file as the ringtone or sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder it lives in and the sound type travel
                            // as extras.
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up lazily and caches it; if the layout lacks it, the call does nothing.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Same lazy lookup as setTotalTime; this label is also the one the blinker toggles.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: service playing another screen's list with playing true still shows the play
        // button here.
        boolean playable = playing && isPlayingCurrentPlaylist();
        //
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise it checks
     * the real file at the path the service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only the most recent failing uri is remembered; a second bad stream replaces the first.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Attach a newly loaded playlist to the audio service, keeping the service's current track if possible.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // With no service list, the loaded list is simply attached; otherwise a list with a
        // different identity leaves the service untouched, while the same list gets the service's
        // current track and playback state before being attached.
        if((audioService != null) && (loadedPlaylist != null)) {
            // Callers pass the playlist field itself after assigning it, so playlist and
            // loadedPlaylist are the same object here.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Playlist.clearCache runs before the comparisons that follow.
                Playlist.clearCache();
                // Lists equal to the current one need no index matching; only their state is
                // copied.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist, so it keeps it and nothing is
                    // attached.
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) return;
                    // Change the loaded list's index to match the service's current track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only if it is valid in the new list and points at
                    // the same track the service holds.
                    if((trackIndex == -1) ||
                            !loadedPlaylist.isValidIndex(trackIndex) || !AudioItem.isSameTrack(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if(serviceTrack != null) {
                            // Example: service on track T at index 4; the reloaded list has a new
                            // entry at 0, so index 4 fails and indexOf(T) finds T at 5; if that
                            // also fails, matching by uri is tried.
                            trackIndex = loadedPlaylist.indexOf(serviceTrack);
                            if(trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // No match leaves the loaded list's own index unchanged.
                    if(loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Now set the loaded list's state to that of the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Attaching resets the start position so the next play starts at the beginning of the
            // selected track.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm and doubles as the permission request
     * code; with storage write permission the sound is set at once, otherwise permission is asked
     * and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored before any dialog so the choice survives until the permission answer arrives.
        pendingWritePermissionCode = type;
        pendingPermissionCode = index;
        // WRITE_EXTERNAL_STORAGE is needed because setAsSound hands a file to SetRingtoneService
        // for external storage.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and the
            // request is sent only on OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored sound kind is the request code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio73625.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingWritePermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingWritePermissionCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    default:
                                        pendingWritePermissionCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingWritePermissionCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No rationale needed: the request is sent straight away with the type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any other type does nothing here but still clears the pending values.
            switch(type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared so a later onActivityResult does not repeat the action.
            pendingWritePermissionCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Explains why system-settings access is needed and, on OK, opens the platform screen for this
     * package; the answer returns to onActivityResult with request code 50, which continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingWritePermissionCode = type;
        pendingPermissionCode = index;
        // The pending values set above stay in place while that screen is open, and are cleared on
        // cancel or refusal.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this package so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingWritePermissionCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            default:
                                pendingWritePermissionCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWritePermissionCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Creates the adapter the first time and swaps in the current playlist afterwards, restores
     * the saved scroll position, then runs a pending autoplay if the service is connected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) return;
        // The adapter gets this activity as click and context-menu listener and the per-row layout
        // for this screen.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        // Restoring after the list is set lets the scroll reach positions that exist in the new
        // list.
        restoreScrollPosition();
        // Without a service, autoplay waits for onServiceConnected, which checks the same fields.
        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list; a list
                // that is playing or paused here is left alone.
                if(audioService.isStopped() || (audioService.isPaused() && !thisList)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when it did not play.
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return before autoPlayPending is touched.
                if(!autoPlayPending) return;
                boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !thisList)) {
                    playTrack(0);
                }
            }
            // Reached on both autoplay paths, so one load consumes the request.
            autoPlayPending = false;
        }
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to 0, and scrolls the layout
     * manager there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Example: a saved 12 scrolls so row 12 is visible; 0 shows the top.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences.
     */
    private void saveScrollPosition() {
        if(layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row (for example, an empty list) position 0 is stored.
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                if(playlist != null) {
                    // Saved as the enum name, so reading it back needs a matching constant.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the code treats writing as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True unless the device reports no phone radio; a missing TelephonyManager also counts as
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The argument is a colour or -1, not a theme id: -1 derives shuffleTint from the toolbar
     * theme's primary text colour, any other value is taken as shuffleTint; repeatTint then
     * becomes the toolbar theme's secondary text colour, and both are applied to the controls.
     */
    private void applyThemeColors(int theme) {
        if(theme == -1) {
            // The parameter variable is reused to hold the toolbar theme resource id.
            theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(theme != 0)
                theme = shuffleTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
        } else {
            // Example: a title bar colour passed from applyThemeColor becomes the controls colour
            // directly.
            shuffleTint = theme;
        }
        // Without a toolbar theme, both tints end up the same colour.
        repeatTint = shuffleTint;
        // Looked up again because the theme variable may now hold a colour.
        theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(theme != 0)
            repeatTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), shuffleTint);
        //
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and the title and time labels take the bright tint.
        if(imageView != null) imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(shuffleTint);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(shuffleTint);
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        // Both indicators start in the dim tint; their update methods brighten them when a mode is
        // active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) imageView.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) imageView.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(shuffleTint);
    }

    /**
     * Empty or null messages are dropped before any toast is created.
     */
    private void showToast(String message) {
        if(message == null || message.length() == 0) return;
        // The first message creates the toast with empty text; later messages reuse it.
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Selects index in the playlist, attaches the playlist to the service and sends the play
     * action with that index; nothing is sent if the adapter has no item there or the service is
     * not connected.
     */
    private void playTrack(int index) {
        // The selection changes even when playback cannot start, so the list still shows the
        // choice.
        if(playlist != null) playlist.setCurrentIndex(index);
        // The item is read from the adapter, which shows the same playlist object after
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        // Both an item and a bound service are required; otherwise the click only moves the
        // selection.
        if((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action and class come from the service, so they match whatever service type
            // is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            //
            trackTitleView = null;
            // If the connection has not arrived yet, binding with the same intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed at once.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Builds an event name from a lower-cased category plus a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; valid ones play and log a Play event for this screen.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position < 0) return;
        playTrack(position);
        eventName();
        getString(R.string.Audio73625_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73625");
    }

    // Activities extending this one must define the page title.
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73625_activity_title);
    }

    /**
     * Each entry uses the track position as its item id and a group id for its action: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected dispatches on the
     * group.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries at all.
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            //
            if(ringtoneMenuEnabled) {
                // The ringtone entry also requires a phone radio.
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Taken from a string-array resource.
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
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final boolean isAdAllowed() {
        // Delegates to the shared static policy with "none" as the placement.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls background as it is; the title bar colour always goes
     * to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int titleBarColor) {
        if(backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        // Recolouring the controls after the background keeps icon contrast with the new bar.
        applyThemeColors(titleBarColor);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; if access is now granted and a sound action is pending it
     * resumes through setRingtoneWithPermission, otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // The result code is not used; the permission is checked directly.
                if (canWriteSettings()) {
                    // Resume pending action, if any.
                    if ((pendingWritePermissionCode != -1) &&
                            (pendingPermissionCode != -1)) {
                        setRingtoneWithPermission(pendingWritePermissionCode, pendingPermissionCode);
                    }
                } else {
                    //
                    pendingWritePermissionCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: play and pause send service intents, previous and next drive
     * the service or only the local selection, and the indicators cycle shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        switch(view.getId()) {
            // Play attaches this screen's list to the service first, so pressing play takes over
            // playback from any other list.
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio73625_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73625");
                }
                break;
            // Pause goes to the service even if it is playing another screen's list.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, previous is sent to it; otherwise only the
                // local selection moves back and the list is redrawn.
                if(isPlayingCurrentPlaylist()) {
                    Context context = this;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
                    startService(intent);
                } else {
                    // Without a playlist there is nothing to move, so a toast explains.
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as previous: the service advances its own list, or the local list
            // advances with a manual reason.
            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    Context context = this;
                    Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        // Tell the playlist to advance to the next track.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes; any mode other than sequential counts as on and
                // switches to sequential.
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * The menu item id is the track position from onCreateTrackContextMenu and the group id
     * selects the action; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) return super.onContextItemSelected(item);
        Intent intent;
        // Handle item selection
        switch(item.getGroupId()) {
            // Groups 1 to 3 set a sound: system-settings write access is checked first, then
            // storage permission, each step able to suspend the action until its answer returns.
            case 1:
                if(ringtoneMenuEnabled) {
                    // The group number is passed on as the sound kind code used by
                    // setRingtoneWithPermission.
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // Shares a text description of the track through a chooser of apps accepting plain
            // text.
            case 4:
                if(shareMenuEnabled) {
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Is there an item selected?
                        if (selectedItem != null) {
                            // An empty description is replaced with the fallback title wrapped in
                            // listening_to.
                            String s = describeTrack(selectedItem);
                            if(s.length() == 0)
                                s = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackIndex));
                            //
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    //
                    if(intent != null) startActivity(intent);
                }
                return true;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual metadata fetch.
            case 6:
                // Display the available info about the selected track.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            // Group 11 downloads the track and then plays it: a play intent is wrapped in a
            // PendingIntent for the cache service to fire after the download, along with a
            // PendingIntent that reloads this playlist from its file.
            case 11:
                // Download to the cache, then play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped silently.
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next, so
                        // the two are kept apart rather than treated as one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The playlist id and manager prefix let the service find or reload the
                        // right playlist when the download completes later.
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The load intent reads the same Audio73625_playlist.json that
                        // loadPlaylist uses.
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73625_PlaylistManager.getActionPrefix());
                        if((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio73625_PlaylistManager.loadIntent(this, "Audio73625_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags of 0 mean default PendingIntent behaviour.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingIntent != null) {
                            // A bound cache service is called directly; otherwise an intent with
                            // the same information starts it.
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // The autoplay flag and PendingIntent travel as extras in place of
                                // the direct call's arguments.
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio73625_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73625");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Group 12 downloads only, with the same downloadable and non-live checks.
            case 12:
                // Download only
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a download intent is
                        // sent.
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Group 13 cancels a download only while the cache service is bound; there is no
            // intent fallback.
            case 13:
                // Cancel download
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                // Play
                playTrack(index);
                eventName();
                getString(R.string.Audio73625_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73625");
                return true;
            // Group 16 pauses only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                // Pause playback (from context menu)
                if((audioService != null) && (playlist != null)) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: pausing row 3 while the service plays row 5 of this list does
                    // nothing.
                    if(thisList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Group 17 stops under the same same-list and current-row condition as pause.
            case 17:
                // Stop playback (from context menu)
                if((audioService != null) && (playlist != null)) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(thisList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Group 18 resets the stored progress for the row; for the row now playing it also
            // seeks the service to 0.
            case 18:
                // Clear progress (from context menu)
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The active row needs the seek as well, otherwise the service's position
                    // would keep the old progress.
                    if(thisList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if(audioCacheService != null) {
                        // If the item's not the active one, we can update the progress directly.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a progress value was written.
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Group 19 removes the cached file for the row, directly or through a DELETE intent.
            case 19:
                // Delete from cache
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and menu state, reads the autoplay
        // extra on first launch, then either waits for a running manager, asks it to load the
        // saved list, or builds the list from resources.
        super.onCreate(savedInstanceState);
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
        //
        boolean showInfo = false;
        //
        setActivityTitle(R.string.Audio73625_activity_title);
        //
        // Inflate the music controls into the stub
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a stub; if inflation returns nothing the stub is hidden.
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // Guards a null result before the controls are wired.
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        //
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) button.setOnClickListener(this);
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list, so layout can skip measuring it again.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //
        if(savedInstanceState != null) {
            // Restored first so the playlist load below can see whether a track-info dialog is
            // being restored.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was in progress; showInfo records that.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was showing before recreation.
            if(statusText != null) setTrackTitle(statusText);
            //
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // Read only on first creation, so recreation after a rotation does not start autoplay
        // again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 stays off unless other code asks for it.
        autoPlayPending = false;
        // A playlist manager might already be working.  But if it's not...
        if(!Audio73625_PlaylistManager.isLoading(this)) {
            // Is an expanded playlist available?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73625_track_types, R.array.Audio73625_track_files);
            // If so, schedule a refresh, then load the file.
            if(playlistExpandable) {
                // An expandable list gets a refresh menu item and is loaded from its saved file
                // with a one-day maximum age (86400000 ms), or with age 0 when a track-info dialog
                // is being restored.
                needRefreshAction = true;
                //
                loadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0);
            } else {
                //
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so lists built either way compare as the same
                // playlist.
                builder.id = "Audio73625/playlist_65";
                // The four resource arrays give file, title, description and type per track.
                builder = builder.withResources(this, R.array.Audio73625_track_files, R.array.Audio73625_track_titles,
                        R.array.Audio73625_track_descriptions, R.array.Audio73625_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The list exists immediately, so the view can be filled without a manager
                // round-trip.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy and will broadcast its result; only the menu flags are worked
            // out here.
            if(savedInstanceState == null) {
                // On recreation these flags come from the saved state instead.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio73625_track_types, R.array.Audio73625_track_files);
            }
            // If the manager is expanding, the spinner is shown, deferred until the menu exists.
            if(Audio73625_PlaylistManager.isExpanding(this)) updateRefreshAction();
        }
        // Let the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // setVolumeControlStream above makes the hardware volume keys adjust the music stream
        // while this screen is in front.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Theme colours are applied last, after the controls have been inflated.
            displayRotation = display.getRotation();
        }
        //
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once until removeDialog is called; the progress dialog is removed
     * after every fetch, so a later showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // A new view each time, so onPrepareDialog and onSaveInstanceState work on the
                // dialog actually shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so onSaveInstanceState stops
                                // recording the dialog.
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
                break;
            }
            // An indeterminate progress dialog; its cancel handler stops the metadata task.
            case DIALOG_GET_TRACK_INFO: {
                //
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and clears the pending item, so recreation does not
                // restart the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the task already finished, showTrackInfo has cleared infoTask and
                        // removed this dialog itself, so nothing is done.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, keeps the share item only when shareActionVisible and the refresh item
     * only when needRefreshAction, and starts a deferred refresh spinner once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A visible share action is pinned to the toolbar with its own icon; otherwise the item is
        // removed.
        if(shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The item reference is stored so updateRefreshAction can expand it later.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //
            if(startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            // Clearing the reference makes updateRefreshAction defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends by handing the inflater and menu to the superclass's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running metadata task and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy () {
        // Cancelling with interruption allowed stops work whose result would target a destroyed
        // activity.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Cleared so late callbacks see no service; unbinding itself happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh, share, stop, the shuffle and repeat submenus, and
     * go-to-current-track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list reopens at the same row.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio73625_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73625");
                Analytics.logEvent("Audio", "Refresh", null);
            }
            return true;
            // Share text comes from the service's now-playing text plus a visible uri if the
            // service has a track, else from this list's selected item, else the fallback title.
            case R.id.share: {
                // Example: now playing "Song" with a visible uri "u" gives listening_to("Song")
                // then " u".
                String s = "";
                // If there's an audio track playing, that's the one to share.
                // Otherwise, if there's a selected track, share that one.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Is there a current track?
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackName);
                    }
                    //
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is added even when the name was empty, without a leading space.
                    if (currentItem != null) {
                        if (currentItem.isUrlVisible()) {
                            if (s.length() > 0) s += " ";
                            s += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Get the selected item description
                    AudioItem currentItem = playlist.getCurrentItem();
                    // describeTrack returns an empty string when the item says nothing, which the
                    // check below replaces.
                    s = describeTrack(currentItem);
                }
                // Empty text always falls back to the title lookup for fallbackIndex.
                if (s.length() == 0)
                    s = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackIndex));
                //
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                //
                startActivity(intent);
                return true;
            }
            // Stop goes to the service regardless of which list it plays.
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // The shuffle items apply the mode silently and still let the superclass see the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            // Repeat items act only when a playlist exists; otherwise the superclass handles them.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the list position so the next restoreScrollPosition reopens at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save position so we can quickly return to it
        saveScrollPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        wasPaused = false;
    }

    /**
     * Runs before each display of a managed dialog: for the info dialog it fills the five
     * sections, and for the progress dialog it starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when its text is non-empty and
        // hidden otherwise.
        if(id == DIALOG_TRACK_INFO) {
            // Only filled while showingTrackInfo is set, so a dialog restored without data is not
            // overwritten.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    label.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Example: artist "" hides the artist heading, line and text, so no empty section
                // is shown.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
                // Album follows the same show-or-hide rule as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
                // Year follows the same show-or-hide rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
                // The listener statistics built by showTrackInfo follow the same rule.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
                // The description also restores the scroll offset of its scroll view.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        // Scroll to the correct position after laying out the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after the dialog has been laid out and the
                        // content height is known.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GET_TRACK_INFO) {
            // The pending item chooses the fetch: live streams read the stream's 7.html page,
            // assets read tags from the packaged file, and other items are read remotely.
            final AudioItem audioItem = pendingItem;
            if(audioItem != null) {
                // A stream already known to have a bad page skips the fetch and shows empty
                // metadata at once.
                if(audioItem.type.isLiveStream()) {
                    // Fetch the stream's 7.html page unless it has already been found invalid.
                    if (isNewHtml(audioItem.uri)) {
                        // Kept in pendingItem so a recreation during the fetch starts it again.
                        pendingItem = audioItem;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 value) {
                                // A null result marks this uri as bad, so the next request for it
                                // skips the network.
                                if(value == null) lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, value != null ? value : TrackMetadata2.empty());
                            }
                        };
                        // The task is recorded so the progress dialog's cancel can stop it.
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Known-bad stream: show the dialog with empty metadata without fetching.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // The tag callback fills the four fields itself and passes null, which tells
                    // showTrackInfo to keep them.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            showTrackInfo(audioItem, null);
                        }
                    };
                    // Packaged assets are opened through the AssetManager; anything else goes to
                    // RemoteInfoTask by uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException ex) {
                            // On failure the fetch state is cleared and empty info is shown
                            // instead of leaving the progress dialog open.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // Posted so showTrackInfo runs after this prepare call returns.
                            if(uiHandler != null) uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackMetadata2.empty());
                                }
                            });
                        }
                    } else {
                        // Remote items are read by uri in the background.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item: the progress dialog is removed on the next main-thread turn and
                // the error is logged.
                if(uiHandler != null) uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
                // The event label records that the dialog was prepared without an item.
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sequential checks shuffle_mode_off; any other mode checks shuffle_mode_on.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if(submenu != null) {
                modeItem = submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
                 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if(submenu != null) {
                int id;
                // Modes without their own entry check repeat_mode_off.
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                modeItem = submenu.findItem(id);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setRingtoneWithPermission; a grant sets the
     * sound for the stored track index, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Other codes belong to the superclass.
        switch(requestCode) {
            // An empty grantResults array means the request was interrupted and counts as a
            // refusal.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from pendingPermissionCode, stored before the request.
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the superclass branch too, so a pending sound action is dropped by any
        // permission result.
        pendingWritePermissionCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's file, so only they are re-synced when
        // returning to the screen.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's last status chooses the action: EXPANDED expands again, SAVED reloads
            // with a one-day maximum age, and other states do nothing.
            PlaylistStatus status = Audio73625_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, known-bad page, dialog fields, menu flags and title text under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a live fetch is saved; its absence tells onCreate that no fetch was in progress.
        if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise the key is left
        // out and onCreate reads 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog fields are saved even when no dialog is shown.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode preference, binds the audio and cache services once, registers the three
     * local receivers, and refreshes the controls, which show idle until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        //
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service.
        if(!serviceBound && !bindRequested) {
            // bindRequested guards against a second bind while the first connection is still
            // pending.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service for the binding if it is not running.
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a failed bind can be tried again on the
        // next start.
        if (!cacheBound) {
            // The START action here does not go through startService; the service lives for the
            // binding.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            audioServiceReceiver = new AudioServiceReceiver();
            // Local broadcasts stay inside this app's process.
            if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Listens for the outcome of SetRingtoneService.
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Listens for the manager's load, not-loaded, saved, expanded and error broadcasts for
        // this screen's playlist.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Controls are refreshed even before the connection arrives so stale values from before
        // the stop are cleared.
        refreshControls();
    }

    /**
     * Saves an expandable list, cancels background work, unbinds both services, unregisters the
     * three receivers and resets the cached views, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save to disk
        if(playlistExpandable && !Audio73625_PlaylistManager.isSaving(this)) {
            // The save is skipped while the manager is already saving.
            savePlaylist();
        }
        // Cancelled before unbinding, since the task reads the cache service.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if only the request was made, matching the bindService call in onStart or
        // playTrack.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds the cache service only when onStart recorded a successful bind.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering so the next onStart registers it
        // again.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //
        resetTitleBlink();
        // Cached views are dropped so the next refreshControls finds them again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is stopped and any pending start is cleared.
        stopRefreshSpinner();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with file existence, the
     * cache preferences and the service's playback state, returning whether anything changed so
     * onPostExecute can redraw; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        //
        Audio73625 activity;

        /**
         * With a service bound, download flags and playing states are both reconciled; without
         * one, only download flags are.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once; a null playlist or cache service means there is nothing to reconcile.
            Playlist currentPlaylist = activity.playlist;
            boolean refreshView = false;
            //
            if((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // For each item in the playlist, make its cache information consistent with the local state.
                boolean cacheUserEnabled = CachePreferences.isCacheEnabled();
                // The auto-download preference decides whether queued downloads are restarted.
                boolean downloadNext = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // isPlaying here means the service's list is this screen's list, not that
                    // audio is running.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item
                    // for comparison.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop can cut it short.
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        //
                        String audioUri = item.uri;
                        // isCurrent compares each item with the service's current track.
                        boolean isCurrent = item.isSameAs(currentItem);
                        // If it's in the cache...
                        if(activity.audioCacheService.isInCache(audioUri)) {
                            // Only items that have a cache record are examined.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            // Example: downloaded is true but the file is gone or caching is off,
                            // so the flag is cleared; state DOWNLOADED without the flag becomes
                            // downloaded if the file exists, otherwise NONE.
                            if(cacheItem.downloaded) {
                                boolean keepCache = cacheUserEnabled && activity.cachedFileExists(cacheItem.fileName);
                                // Keeping requires both the user setting and an existing file.
                                if(!keepCache) {
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                    refreshView = true;
                                }
                            } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state whose flag is not set is resolved
                                // either way.
                                boolean keepCache = cacheUserEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if(keepCache) {
                                    activity.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheState.NONE);
                                }
                                refreshView = true;
                            }
                            // The state is read from the record fetched before the updates above.
                            CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when auto-download is on and the
                            // item can be downloaded.
                            if(downloadNext && (state == CacheState.QUEUED)) {
                                // Restart a queued download.
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if((state == CacheState.PLAYING || (state == CacheState.STREAMING)) && (!isPlaying || !isCurrent)) {
                                // The item is no longer playing, so mark it as stopped.
                                activity.audioCacheService.setState(audioUri, CacheState.STOPPED);
                                // A record left in a playing or streaming state for a track that
                                // is not the current one in this list becomes STOPPED.
                                refreshView = true;
                            }
                        }
                        // The current track's record is set from the service's real state:
                        // streaming or playing, or paused.
                        if(isPlaying && isCurrent) {
                            if(activity.audioService.isPlaying()) {
                                // isStreaming decides between the two active states.
                                activity.audioCacheService.setState(audioUri, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                refreshView = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(audioUri, CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only download flags are reconciled.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        //
                        String audioUri = item.uri;
                        // If it's in the cache...
                        if(activity.audioCacheService.isInCache(audioUri)) {
                            // Records needing no change are skipped with continue, so refreshView
                            // is set only after a change.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if(cacheItem.downloaded) {
                                boolean keepCache = cacheUserEnabled && activity.cachedFileExists(cacheItem.fileName);
                                // A file that is present with caching on needs no update.
                                if(keepCache) continue;
                                activity.audioCacheService.setDownloaded(audioUri, false);
                            } else {
                                // Records neither downloaded nor in DOWNLOADED state are left
                                // alone.
                                if(cacheItem.state != CacheState.DOWNLOADED) continue;
                                boolean keepCache = cacheUserEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if(keepCache) {
                                    activity.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheState.NONE);
                                }
                            }
                            // Any record reaching this point was changed.
                            refreshView = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed; onPostExecute casts it back to Boolean.
            return refreshView;
        }

        @Override
        protected final void onCancelled () {
        }

        /**
         * Redraws the list only if the task was not cancelled, something changed and the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result cast assumes doInBackground returned a Boolean, which each of its paths
            // does.
            if(!isCancelled() && (Boolean)result && (activity.recyclerView != null)) {
                // The cache states changed, so refresh the playlist view.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for another screen's list are ignored entirely.
            String action = intent.getAction();
            // If we're not involved with the current track, we're not interested in these broadcasts.
            if(!isPlayingCurrentPlaylist()) return;
            // If the audio state has changed...
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                //
                String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                // The state extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                //
                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    // Stopped resets bar, time and buttons and stops the blink; a status other
                    // than no_track is cleared to an empty title.
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The no_track text itself is kept rather than blanked.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button before audio
                    // starts, with time at 0:00.
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        //
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing re-reads everything from the service, which also restarts position
                    // polling.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the row markers follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                //
                if(seekBar != null) {
                    // Position broadcasts move the bar and label, for example after a seek from
                    // elsewhere.
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //
                // If there's a status message, show it.  Otherwise, show the default "no track" message.
                String newStatus = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text arriving while the service is stopped
                // and another message is shown becomes empty.
                if((newStatus == null) || (newStatus.length() == 0)) {
                    newStatus = getString(R.string.no_track);
                } else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitle(newStatus);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                //
                String msg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // Error messages replace the title so they stay visible until the next state
                // change.
                if(msg != null) setTrackTitle(msg);
            }
        }
    }

    /**
     * Receives cache-service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the current one and is
     * synced with the service, a missing saved list triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //
            if ("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: true when the service has no list or
                // plays the list this screen showed so far.
                boolean isCurrentList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                // The manager passes the list through its static slot, not through the broadcast.
                Playlist loadedPlaylist = Audio73625_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    // The current repeat and shuffle modes, read before the swap, are applied to
                    // the new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Sync first, then the view, so the adapter shows the index matched to the
                    // service's track.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Now that there's a playlist, we can update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the newly loaded playlist
                    savePlaylist();
                    // If the service was playing the old playlist, attach the new one.
                    if(isCurrentList) {
                        // The service took over the old copy of this list, so the new copy
                        // replaces it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls and blink are refreshed because the list identity the checks depend
                    // on has changed.
                    refreshControls();
                    if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if(titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist isn't available, generate and save it.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load, except that the list is not saved here and the
                // spinner is stopped whether or not a list arrived.
                boolean isCurrentList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                // The expanded list comes back through the manager's static slot.
                Playlist loadedPlaylist = Audio73625_PlaylistManager.getLastPlaylist();
                //
                if(loadedPlaylist != null) {
                    // Keep the current repeat and shuffle modes for the new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Synced with the service before the view is refreshed, as in the load case.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Now that there's a playlist, we can update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // If the service was playing the old playlist, attach the new one.
                    if(isCurrentList) {
                        // Re-attached only if the service had no list or was playing the old copy
                        // of this one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh spinner.
                stopRefreshSpinner();
            } else if ("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws for any
                // other text.
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only an expansion error changes the screen; other statuses are ignored.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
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

    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * A successful set is not announced; an error shows the service's message in a long toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                // The message comes from the broadcast's ERROR_MESSAGE extra.
                Toast.makeText(Audio73625.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
