/*
 * Shows one audio playlist in a RecyclerView with playback controls. Playback goes through a bound
 * AudioService and downloads go through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or requested from Audio104042_PlaylistManager, which loads, expands or
 * saves it and replies with local broadcasts. PlaylistManagerReceiver then swaps in the shared
 * playlist and aligns the service with it, and AudioServiceReceiver turns service broadcasts into
 * seek bar, time, title and play/pause updates. Bindings and receivers live from onStart to
 * onStop, and repeat and shuffle modes persist in shared preferences.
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
 * The adapter calls onTrackClicked when a row is tapped and onCreateTrackContextMenu when a row's
 * context menu opens. Choices from that menu come back through onContextItemSelected, and the
 * transport and indicator buttons report through onClick.
 */
public class Audio104042 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    // Activity name for analytics tracking
    private static final String ACTIVITY_NAME = "Audio104042";

    // Key used to store/retrieve repeat mode (name of RepeatMode enum type)
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Key used to store/retrieve shuffle mode (name of ShuffleMode enum type)
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Key used to store/retrieve the scroll position
    private static final String LIST_INDEX_KEY = "listIndex";

    // Key used to store/retrieve the player state (Playing/Paused/Stopped)
    private static final String PLAYER_STATE_KEY = "playerState";

    // Key used to store/retrieve the current track index
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

    private static boolean firstRun = true;

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so read-only or removed
     * storage counts as unavailable. setTrackAsSound checks this first and shows an error toast
     * when it is false.
     */
    private static boolean isStorageMounted() {
        String storageStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageStatus);
    }

    // Holds the view used to display track information in dialog 2
    private View trackInfoView;

    // The saved scroll position of the track info dialog
    int trackInfoScrollY;

    /**
     * Contents of track info dialog 2. showTrackInfo and the TrackInfoTask listener write these
     * fields, and onPrepareDialog reads them to fill or hide each section. onSaveInstanceState and
     * onCreate carry them across recreation, so a dialog that was showing can be refilled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is set before showDialog(3) and
     * cleared by showTrackInfo, by cancelling the progress dialog and in onDestroy. When it is
     * non-null at save time it is stored, so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for dialog 3. It is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream whose status fetch delivered null. isNewHtml compares
     * against it so the same address is not fetched again, and it survives recreation through the
     * saved state. It is volatile so a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * One instance shared by every instance of the activity; isAdAllowed queries it with the
     * "none" key.
     */
    private static AndromoActivity.AdPolicy sAdHelper = new AndromoActivity.AdPolicy();
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It selects manager-driven loading in onCreate, the status check in onRestart and saving in
     * onStop. It is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready, either in
     * refreshPlaylistView or in onServiceConnected. Whichever runs first clears it after one
     * attempt, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // A reference to the menu item used to show the progress spinner, stored so it can easily
    // be restarted during onCreateOptionsMenu
    private MenuItem refreshItem;

    // Set to true if the progress spinner needs to be started as soon as the menu item is ready
    private boolean startProgressWhenReady;

    // Set to true if the refresh button should be shown, false otherwise
    private boolean needRefreshAction;

    // True while the track info dialog is showing
    boolean showingTrackInfo;

    int fallbackTitleId = -1;

    // The "active" playlist -- this playlist may or may not be the same one
    // being used by the AudioService.
    private Playlist playlist;

    private PlaylistLoader pendingRequest;

    // The code to use for the next permissions callback from the system
    private int pendingRequestCode = -1;

    // The index of the track currently associated with pendingRequestCode
    private int pendingTrackIndex = -1;

    // The current media player type (stream/podcast)
    private PlayerType playerType = PlayerType.STREAM;

    // The current track title (null until this activity receives a status message from the service)
    private String statusText;

    private Toast toast = null;

    /**
     * Starting tint for controls and indicators. applyThemeColors, called at the end of onCreate,
     * replaces this and dimColor when a host or toolbar theme color is available.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    private int controlsBackground;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Set when the connection arrives. onServiceDisconnected clears only serviceBound and leaves
     * this field set; onDestroy is where it becomes null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Takes the return value of bindService in onStart, so it becomes true once the bind is
     * accepted, before cacheConnection has delivered the service. onStop unbinds whenever it is
     * set.
     */
    private boolean cacheBound;

    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and cleared in onStop. It keeps
     * onStart from binding a second time while a connection is pending, and it lets onStop unbind
     * a binding that has not connected yet.
     */
    private boolean bindRequested = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background reconciliation of cache records with files on disk; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags decide which per-track actions onCreateTrackContextMenu offers, and
     * onContextItemSelected checks the same flags again before acting. shareInActionBar decides in
     * onCreateOptionsMenu whether the share item is pinned to the action bar or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareInActionBar = false;

    // The track index to auto play after the service is connected, or -1 for no autoplay
    private int autoPlayTrack = -1;
    /**
     * Runs when the audio service binds. It refreshes the controls and starts the paused blink
     * when the service plays this playlist. It then makes the activity and the service use one
     * playlist, runs at most one pending autoplay, and updates the repeat and shuffle icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service back through serviceReference. serviceBound is set
            // right after, which lets playTrack skip a second bind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the play/pause buttons and track title
            syncPlayerUi();

            // Blink the elapsed time while paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused playback of this playlist makes the elapsed time blink; showTitleView
                // stops the blink again when the state moves on.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Make sure service playlist is the same as activity playlist
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                // Computed before the service's playlist can be replaced, so it describes the
                // service as it was found. Autoplay may start only when the service is stopped, or
                // when it is paused on a playlist other than ours. A service paused on this same
                // playlist keeps its position.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(srvPlaylist));
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    // The audio service already has a playlist -- align
                    // our activity's playlist reference to the audio service playlist
                    // as long as they have the same ID
                    if (playlist.isSamePlaylist(srvPlaylist)) {
                        // Adopting the service's object means later index moves, shuffles and mode
                        // changes made here act on the very playlist the service plays. The
                        // adapter is given that same object.
                        playlist = srvPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist -- update it with the current activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing if indicated
                if (autoPlayTrack >= 0) {
                    // Example: the launch intent carried AutoPlayTrack 2 and the service is
                    // stopped, so track 2 plays. Had the service been paused on this playlist,
                    // nothing would play, but the request is still dropped.
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    // Only autoplay once!
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Reached only when no explicit track was requested; playTrack(0) starts the
                    // first row.
                    playTrack(0);
                    // Only autoplay once!
                    autoPlayPending = false;
                }
            }

            // Ensure icons for repeat mode and shuffle status are up-to-date.
            updateShuffleIndicator(getShuffleMode());
            // The modes come from getRepeatMode and getShuffleMode, where the saved preference
            // takes precedence over the playlist and the service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is set before mergeAndDeleteFile is given the
            // activity-specific file name. Both calls run as soon as the service is available.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio104042_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick toggles currentTimeView between visible and invisible, which makes the elapsed
     * time blink. It is started for paused playback and stopped by showTitleView, which also
     * forces the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean titleBlinkOn = false;

    /**
     * Self-rescheduling updater. Each run copies the service position into the seek bar and the
     * time label, then posts itself again after 1000 ms only while the service is playing. It ends
     * on its own when playback stops, when audioService is null, or once onStop has set seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means no position is known, so the label falls back to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, normally the main thread. Fetch callbacks
     * post their dialog and field work through it.
     */
    private final Handler handler = new Handler();

    // The current display rotation, or -1 if unknown
    private int displayRotation = -1;

    /**
     * A controlsColor of -1 leaves the control bar background unchanged. textColor is passed on to
     * applyThemeColors, where -1 means the colors are derived from the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int controlsColor, int textColor) {
        // The playback controls' background color
        if (controlsColor != -1) {
            controlsBackground = controlsColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * When the refresh item exists, the spinner starts now and the flag is cleared. Otherwise the
     * flag makes onCreateOptionsMenu start the spinner once the item has been created.
     */
    private void startRefreshSpinner() {
        boolean mustStart = true;

        // Start the progress spinner
        if (refreshItem != null) {
            mustStart = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        // Remember that the spinner must be started the next time the options menu is created
        startProgressWhenReady = mustStart;
    }

    /**
     * The flag is cleared as well, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        // Stop the progress spinner
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop sets the field to null. When the
     * service is absent or plays another playlist, the controls are reset to a no-track state.
     * Otherwise the bar's range, position, times and title come from the service, and the progress
     * updater starts if playback is running.
     */
    private void syncPlayerUi() {
        // Sets the track title and starts the progress updater if necessary.
        // It also sets the play/pause button visibility based on the current playback state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls show nothing playing even when the service is busy with another playlist.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Make sure time shows
            showTitleView();

            // The rows are redrawn so that they follow the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's maximum is the service duration, on the same scale that
                // progressUpdater and POSITION_CHANGED use when they set the progress.
                seekBar.setMax(audioService.getDuration());

                // Show the current track title
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // The title is re-read from the service when the view has not been looked up
                    // yet, which playTrack forces by setting it to null. It is also re-read when
                    // no title was recorded or when the no-track text is showing. Otherwise a
                    // title already set by a broadcast is left alone.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Display playback position
                int pos = audioService.getCurrentPosition();
                String elapsedTimeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    elapsedTimeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    elapsedTimeText = "0:00";
                }

                setCurrentTime(elapsedTimeText);

                int dur = audioService.getDuration();
                // A duration of -1 is shown as 0:00 instead of being formatted.
                String durationText = (dur != -1 ? TimeFormatter.format(dur) : "0:00");
                setTotalTime(durationText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Make sure service is notified when the seek bar moves
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A new listener replaces the previous one on each syncPlayerUi call. Only
                    // user drags seek; progress set by progressUpdater or by broadcasts arrives
                    // with fromUser false and must not move playback.
                    if (fromUser) {
                        if (audioService != null) {
                            // Seeking is sent only while the service plays this playlist, but the
                            // time label always follows the thumb.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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

            // Update the play/pause button visibility based on the current state of the service
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //------------------------------------------------------------
    private void savePlaylist() {
        // The shared playlist is set before the SAVE intent starts the manager, which is told
        // through the extra to write to the named JSON file.
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio104042.PlaylistManager.action.SAVE", null,
                this, Audio104042_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio104042_playlist.json");

        // Always save the shared playlist
        Audio104042_PlaylistManager
                .setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink and leaves the elapsed time visible. It does nothing until currentTimeView
     * has been looked up.
     */
    private void showTitleView() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as "title (artist, album, year)" and leaves out empty parts. Example:
     * title "T", album "B", year "Y" and no artist give "T (B, Y)"; title "T" alone gives "T". The
     * address follows after a space when the item allows sharing it. Without a title only the
     * address is used. A non-empty result is wrapped in the listening_to format string, else "".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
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

                    text = text + ")";
                } else {
                    text = title;
                }

                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty description yields "", which both share paths replace with the activity title
        // text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager to read the JSON playlist file and passes maxAgeMillis on. The outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
     * startPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager to reload from file into the shared playlist
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio104042.PlaylistManager.action.LOAD", null,
                this, Audio104042_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio104042_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch, callable from task callbacks. The fetch references are
     * dropped at once. The dialog work is posted to the handler, where the progress dialog is
     * removed, the fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Without metadata the dialog shows only the item title. The status section is
                    // set to "", so onPrepareDialog hides it.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Song" give "Radio", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five status lines joined by line separators: online or offline,
                        // current and unique listeners, peak, maximum and bitrate. Each line goes
                        // through its own format string.
                        trackInfoShoutcast =
                                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year start empty here. For non-stream items the
                    // TrackInfoTask listener fills them afterwards in a second posted runnable.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label is chosen by isNewHtml, so an address that was just stored in
                    // lastBadHtml after a failed fetch picks the second label.
                    Analytics.logEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets the
     * shuffle icon and dims it. Any other mode gets the dim icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
        ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleControl != null) {
            int c;
            switch (sm) {
                case SEQUENTIAL:
                    shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    c = dimColor;
                    break;
                case SHUFFLE:
                    c = accentColor;
                    break;
                default:
                    shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleControl.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist first, shuffling it for SHUFFLE, then to the
     * service's playlist. It then refreshes the icon, persists the mode name and shows the
     * optional message. Choosing SEQUENTIAL changes only the mode field, and the current order
     * stays as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
        }

        if (sm == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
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
            servicePlaylist.shuffleMode = sm;

            // Shuffle the service playlist only if it differs from the activity's playlist.
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports an order
                // different from ours. When it reports a match, for instance with one object
                // shared by both after alignment, the single shuffle above has already done the
                // work. With no activity playlist, the service playlist is always shuffled.
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(sm);

        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, sm.name());
                editor.commit();
            }
        }
        // Menu callers pass null and skip the toast; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon dimmed, ONE_TRACK uses the repeat-one icon in the accent color, and
     * ALL_TRACKS uses the repeat icon in the accent color. The final setColorFilter call decides
     * the tint that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            int c;
            switch (rm) {
                case OFF:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = dimColor;
                    break;
                case ONE_TRACK:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    c = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    c = accentColor;
                    break;
                default:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatControl.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the playlist field is updated. The icon, the saved
     * preference and the optional toast then follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        updateRepeatIndicator(rm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must branch on its which argument:
     * BUTTON_POSITIVE is OK and anything else counts as declining. Back presses and outside taps
     * reach onCancel instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * The pause button appears only when playback is running and the service is playing this
     * playlist; in every other case the play button shows. Buttons are looked up lazily and
     * skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (forCurrent) {
                // The playback is for the playlist we're currently looking at, so hide the play button.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (forCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it asks the
     * cache service for the file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null address is never new. Any other address counts as new unless it equals the last
     * failed one.
     */
    private boolean isNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Second step of the set-as-sound flow. The code and track are stored for the asynchronous
     * permission result; codes 1, 2 and 3 mean ringtone, notification and alarm. With storage
     * permission already granted, the sound is set at once and the pending values are cleared.
     * Otherwise a rationale dialog or the system request follows, and onRequestPermissionsResult
     * finishes the flow.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is reused so that
                                        // onRequestPermissionsResult can map the result back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio104042.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Codes other than 1 to 3 do nothing here, but they still clear the pending
                // values.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * Callers assign playlist to newPlaylist first, so isEqualTo compares the service's playlist
     * with the new one. A different playlist ID returns early without touching the service. A
     * playlist with the same ID that is not equal gets its current index carried over before the
     * playback state is copied and the service is switched.
     */
    private void inlineSharedPlaylist(Playlist newPlaylist) {
        // Keep the service playing the same track when its playlist is replaced by an equivalent one
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index matches the
                    // service's current item. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by its uri. Example: service index -1
                    // and the current item found at 4 by uri gives index 4. If it is not found,
                    // the result is -1, which isValidIndex rejects, so newPlaylist keeps its
                    // loaded index.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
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
                // Copied even when the playlists are equal, so the new object carries the
                // service's current playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 each time the service receives a playlist from this
            // activity.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the one showing instead
     * of queueing another. Null or empty messages are ignored.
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
     * First step of the set-as-sound flow on devices where system settings are not writable. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes with requestSoundPermission using the stored code and track.
     * Declining or cancelling clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Prompt for confirmation before launching the system settings
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up lazily and cached, and the call is skipped when the layout lacks it.
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * An appbarTextColor of -1 derives the accent from the toolbar theme's primary text color;
     * with no toolbar theme, the accent keeps its previous value. dimColor starts equal to the
     * accent and, when a toolbar theme exists, becomes that theme's secondary text color computed
     * with the accent. Transport buttons, title and times get the accent, and the shuffle and
     * repeat indicators get the dim color until their update methods retint them.
     */
    private void applyThemeColors(int appbarTextColor) {
        // Toolbar text color and media control color
        if (appbarTextColor == -1) {
            // Determine the accent color by looking up the toolbar theme color.
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.createThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryTextColor(themeColor);
            }
        } else {
            accentColor = appbarTextColor;
        }

        dimColor = accentColor;

        // The less prominent accent color for the indicators
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Blend toolbar color with accent color
            Context themeColor = ThemeUtils.createThemedContext(this, toolbarTheme);
            dimColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView viewText;

        viewText = (TextView) findViewById(R.id.track_title);
        if (viewText != null) {
            viewText.setTextColor(accentColor);
        }

        viewText = (TextView) findViewById(R.id.time_current);
        if (viewText != null) {
            viewText.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Dim the indicator colors
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        viewText = (TextView) findViewById(R.id.time_total);
        if (viewText != null) {
            viewText.setTextColor(accentColor);
        }
    }

    /**
     * Last step of the set-as-sound flow, reached once permissions are in place. The checks run in
     * order: storage mounted, playlist present, index valid, not a live stream, and telephony for
     * ringtones. Each failure shows a long toast and stops. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and SetRingtoneReceiver reports any error.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be used as a sound
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Don't set a ringtone if the device isn't a phone
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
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
     * Moves the playlist's current index first, so the index changes even when no item or service
     * is available. The item is read from the adapter, not from the playlist. The service then
     * receives this playlist, a zero start position and autoplay off before the play intent
     * carrying the track index is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());

        // Play the item
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
        startService(intent);

        // Update the track title displayed on the activity
        trackTitleView = null;

        // Setting trackTitleView to null above makes syncPlayerUi re-read the title from the
        // service. When the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected syncs the controls later.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Make sure play/pause buttons show correctly and playback info is up to date
            syncPlayerUi();
        }
    }

    private void setTrackTitle(String s) {
        // statusText is recorded even when no view exists, so the saved state and later title
        // checks still see it.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Only the three RingtoneManager types used by the set-as-sound flow are accepted; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the playlist through the manager. A playlist built from an expander carrying the
     * ID, source, current modes and owner class becomes the shared playlist first. The intent then
     * names the four resource arrays and the JSON file and asks for a save after expanding. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        // Get the playlist manager service to expand the local playlist
        Intent intent = new Intent(
                "com.dradatec.karamna.Audio104042.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio104042_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio104042/playlist_54";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio104042_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio104042_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio104042_track_titles);
        intent.putExtra(
            "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio104042_track_descriptions);
        intent.putExtra(
            "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio104042_track_types);
        intent.putExtra(
            "com.dradatec.karamna.PlaylistManager.extra.FILENAME",
            "Audio104042_playlist.json");
        intent.putExtra(
                "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }


    /**
     * Installs the playlist in the list and runs any pending autoplay. The first call creates the
     * adapter with this activity as the row click and context menu listener; later calls swap the
     * playlist into the existing adapter. Autoplay happens here only once the service is bound;
     * otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio104042));
        } else {
            // The adapter must be given the new playlist reference
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll location
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only if the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Don't autoplay a track again!
                autoPlayTrack = -1;
            } else {
                // With neither a track nor a pending flag there is nothing to autoplay, and
                // autoPlayPending is left untouched.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Uses a fixed preferences name rather than getPreferences, so repeat and shuffle choices
        // live in one file whose name does not depend on this class. Scroll data uses the
        // per-activity file instead.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode already falls back to OFF when nothing is
     * stored, so the playlist and service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadSavedRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default, so the fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadSavedShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

//------------------------------------------------------------

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Return the last saved repeat mode (if any)
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant; the same holds for ShuffleMode below.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // Return the last saved shuffle mode (if any)
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index that saveScrollPosition wrote to this activity's own preferences. It
     * defaults to 0, so a first start shows the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int position = state.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. It runs in onPause and before a
     * refresh, so restoreScrollPosition can return to the same place.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, position);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY,
                            playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_INDEX_KEY,
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

//------------------------------------------------------------

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the playlist both exist and isSamePlaylist matches the
        // service's playlist. The receivers, transport buttons and seek bar use it to ignore
        // playback of another playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

//------------------------------------------------------------

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

//------------------------------------------------------------

    private boolean hasTelephony() {
        // Never set ringtone if the device isn't a phone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out the
        // ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //------------------------------------------------------------
    // Host app callbacks

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getString(R.string.Audio104042_activity_title);
        Analytics.logEvent("Audio", "Play", ACTIVITY_NAME);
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
        return getString(R.string.Audio104042_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return sAdHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If settings are now
        // writable and both pending values are set, the flow moves on to the storage permission
        // step; otherwise the pending values are cleared. Every result still reaches super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // The user has granted the permission now
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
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
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play resends this playlist to the service and plays its current index, or index 0 when
        // there is no playlist. It needs a bound service and, unlike playTrack, does not bind one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Play the current audio item
                int trackIndex = (playlist != null ? playlist.getCurrentIndex()
                        : 0);
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio104042_activity_title);
                Analytics.logEvent("Audio", "Play", ACTIVITY_NAME);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist. Otherwise they
            // move the local current index without playing and redraw the rows, so the play button
            // later starts from the new index.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move to the previous track without playing
                playlist.previous();

                // Update the UI without playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move to the next track without playing
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the UI without playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode currentMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat mode
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (currentMode) {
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

    /**
     * Each menu item carries the action in its group ID and the track position in its item ID, and
     * onContextItemSelected decodes both. Invalid positions get no items. The info entry appears
     * only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position; -1 means the item came from another menu, so it goes
        // to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound. Without write-settings permission the flow starts at the
        // system settings screen; otherwise it starts directly at the storage permission step.
        // Each group checks its enabling flag again before acting.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share builds its text with describeTrack, falls back to the activity title text, and
            // sends the result as a plain text ACTION_SEND.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
            // pendingTrackItem.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // The track info is fetched when dialog 3 is prepared
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }

                break;
            // Download then play, allowed only for downloadable items that are not live streams.
            // The play request is wrapped in a PendingIntent that is handed to the cache service
            // to fire after the download. Each PendingIntent gets its own request code from
            // RequestCodes.next, because PendingIntents that differ only in their extras would
            // otherwise match and reuse one another.
            case 11:
                // Download the item, then play it
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String playTitle = ai.title;

                        Intent playIntent = new Intent(
                                "com.dradatec.karamna.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio104042_PlaylistManager.getActionPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", playTitle);
                        }

                        // Lets the audio service reload the playlist when it starts playing
                        Intent loadIntent = Audio104042_PlaylistManager.createLoadIntent(this, "Audio104042_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // The audio is started automatically after the download is complete.
                            if (cacheService != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with the same
                                // address and the autoplay intent.
                                cacheService.startDownload(ai.uri, false, true, pending);
                            } else {
                                Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pending);

                                startService(serviceIntent);
                            }

                            buildEventName();
                            getString(R.string.Audio104042_activity_title);
                            Analytics.logEvent("Audio", "Play", ACTIVITY_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Download only, with the same item checks; the intent path sends autoplay false.
            case 12:
                // Download the item without playing
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(ai.uri, false);
                        } else {
                            Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String address = ai.uri;
                        cacheService.cancelDownload(address);
                    }
                }

                break;
            case 14:
            case 15:
                // Play the selected item
                playTrack(trackIndex);

                buildEventName();
                getString(R.string.Audio104042_activity_title);
                Analytics.logEvent("Audio", "Play", ACTIVITY_NAME);

                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; other rows are ignored.
            case 16:
                // Pause this item
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17:
                // Stop this item
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Clears the saved play position. For the track playing now, the service also seeks to
            // 0. In either case the cache record's progress is reset when the cache service is
            // bound, and the rows are redrawn only after a change was made.
            case 18:
                // Clear the play position for this item
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            // Clear the play position
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        // Clear the play position
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service or, when it is unbound, through a DELETE
            // intent sent to it.
            case 19:
                // Delete the downloaded item
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);

                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when a check made it do
        // nothing.
        return true;
    }

    /**
     * Builds the screen and obtains the playlist. Saved state restores the dialog, title and
     * spinner fields, and the AutoPlayTrack extra is read only on a fresh start. If the manager is
     * idle, an expandable playlist is requested from file and arrives by broadcast, while a plain
     * one is built from the resource arrays at once. If the manager is busy, only the spinner is
     * resumed, and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio104042_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ID that the inflated layout declares for itself instead of replacing
            // it.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // The stub is hidden only if inflation returns null.
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set the shuffle and repeat indicators
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Initialize the view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info was showing or being fetched before the activity was recreated
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored fetch item counts as restoring track info even if the dialog was not
            // showing yet.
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null) {
            // -1 means no autoplay. After recreation the extra is not read again, so a recreated
            // activity does not replay the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio104042_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio104042_track_types, R.array.Audio104042_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload from file unless it is younger than a day; force a load
                // while track info is being shown or fetched
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                // 86400000 ms is 24 × 60 × 60 × 1000, that is one day.
                loadPlaylist(maxAgeMillis);
            } else {
                // Create a playlist with local track entries
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio104042/playlist_54";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this, R.array.Audio104042_track_files, R.array.Audio104042_track_titles, R.array.Audio104042_track_descriptions, R.array.Audio104042_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A non-expandable playlist needs no manager, so it is built here and shown at
                // once; no broadcast follows.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Set only on a fresh start; after recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio104042_track_types, R.array.Audio104042_track_files);
            }

            if (Audio104042_PlaylistManager.isExpanding(this)) {
                // Start animating the refresh button
                startRefreshSpinner();
            }
        }

        // Make sure volume control buttons change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 derives the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog, and OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch, drops the pending item and removes the dialog, so it is built afresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the track info dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
     * The share item is pinned with its icon when shareInActionBar is set and removed otherwise.
     * The refresh item is kept and remembered only when a refresh is possible, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops any fetch, forgets the pending item and stops the blink before the service
        // reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays true for handled items; false sends the item on to super as well.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            // The scroll position is saved before the expand, so refreshPlaylistView can return
            // there once the refreshed playlist arrives.
            case R.id.refresh: {
                // Save current scroll position
                saveScrollPosition();

                // Refresh current playlist
                startPlaylistExpand();

                buildEventName();
                getString(R.string.Audio104042_activity_title);
                Analytics.logEvent("Audio", "Refresh", ACTIVITY_NAME);
                Analytics.logEvent("Audio", "Refresh", null);

                break;
            }

            // Action bar repeat mode menu handler
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            // The share text prefers the service's now-playing text plus the visible address, then
            // the playlist's current item through describeTrack, then the activity title text.
            // Example: now-playing text "Song" with a visible address gives the listening_to text
            // of "Song", a space, then the address.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // The shuffle choices report false, so super still sees the item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                // Stop the playback
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                processed = false;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position so it can be restored later
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each of the five sections is shown with its
     * text, or hidden together with its heading and line when the text is empty, and the saved
     * scroll position is restored. Dialog 3 starts the matching fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Populate artist section
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Populate album section
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Populate year section
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Populate shoutcast section
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Populate track description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has been laid out with
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream gets a server status fetch unless its address failed before. Other
                // items get a title, album, artist and year fetch from the asset or remote file.
                // Every path ends in showTrackInfo, which removes this progress dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Get the stream server's status
                            pendingTrackItem = item;
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 data) {
                                    // A null result marks the address as failed, so the next
                                    // request for it goes straight to the basic info.
                                    if (data == null) {
                                        // Remember the address so it isn't queried again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, data);
                                }
                            };
                            HtmlFetchTask loader = new HtmlFetchTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                            return;
                        }

                        // This address failed before, show the basic track info
                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }

                    // Get new description
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // showTrackInfo posts a runnable that resets artist, album and year
                            // and shows dialog 2. The runnable posted next runs after it on the
                            // same handler, so the fetched values overwrite the reset and
                            // showDialog(2) refills the dialog. The fetched title replaces the
                            // item title only when it is non-empty.
                            showTrackInfo(item, TrackMetadata2.empty());
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask fetchTask = new RemoteInfoTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                    return;
                }

                // Reached without a pending item: the progress dialog is removed and the error is
                // logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode / repeat mode indicators according to repeat/shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                MenuItem subItem = subMenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int itemId;
                switch (rm) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the sound for pendingTrackIndex when the first result is granted; an
     * empty result array means the request was cancelled. The pending values are cleared
     * afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

//------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();

        // See if the playlist needs refresh
        if (playlistExpandable) {
            // Runs only for expandable playlists. An EXPANDED status triggers a fresh expand and a
            // SAVED status loads a file up to one day old; any other status does nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio104042_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;	// 1 day

                loadPlaylist(maxAgeMillis);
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
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores, under the same keys. The dialog scroll offset is written only
     * while dialog 2 shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info contents
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress spinner status and playlist expandable status
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save title text
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode and binds the audio service once, with bindRequested guarding
     * against a second bind while one is pending. It then binds the cache service, registers the
     * three local receivers and syncs the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Initialize the player/stream type
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Connect to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.dradatec.karamna.audio.action.START", null,
                this, AudioService.class);

            audioIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to start receiving state change notifications
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when no save or expand is running; startPlaylistExpand
        // already asks for a save after expanding.
        if (playlistExpandable) {
            if (!Audio104042_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            // Unbinds even if the connection never arrived, which bindRequested tracks.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from notifications
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view references makes the setters and syncPlayerUi look them up again after
        // a restart.
        trackTitleView = null;

        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

//------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * All reads and updates in the task go through this activity reference.
         */
        Audio104042 activity;

        /**
         * Walks the playlist and reconciles each cache record with the file on disk and with the
         * service's playback. It reports true when any record was changed, so onPostExecute knows
         * whether to redraw. The walk stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean podCache = CachePreferences.isCacheEnabled();
                boolean podQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying means the service plays this playlist; for another playlist,
                    // AudioItem.empty() is compared instead of the service's item.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String address = item.uri;

                        boolean playing = item.isSameAs(playingItem);

                        if (activity.cacheService.isInCache(address)) {
                            CacheItem ci = activity.cacheService.getCacheItem(address);
                            // A downloaded record whose file is gone loses its downloaded flag,
                            // and so does any downloaded record while caching is off.
                            if (ci.downloaded) {
                                boolean exists = podCache && activity.cachedFileExists(ci.fileName);
                                if (!exists) {
                                    activity.cacheService.setDownloaded(address, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED state without the flag is settled by the file: a
                                // present file sets the flag, and a missing one resets the state
                                // to NONE.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = podCache && activity.cachedFileExists(ci.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(address, true);
                                    } else {
                                        activity.cacheService.setState(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = ci.state;
                            // Queued items start downloading while auto-download is on, provided
                            // they are downloadable and not live streams.
                            if (podQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record for any other track is set to
                                // STOPPED.
                                if (!isPlaying || !playing) {
                                    activity.cacheService.setState(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused; a stopped service changes nothing here.
                        if (isPlaying && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(address, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(address, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(address, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String address = item.uri;

                        if (activity.cacheService.isInCache(address)) {
                            CacheItem ci = activity.cacheService.getCacheItem(address);
                            if (ci.downloaded) {
                                boolean exists = podCache && activity.cachedFileExists(ci.fileName);
                                if (!exists) {
                                    activity.cacheService.setDownloaded(address, false);
                                    changed = true;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = podCache && activity.cachedFileExists(ci.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(address, true);
                                    } else {
                                        activity.cacheService.setState(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the recycler view if anything changed.
            Boolean changed = (Boolean) result;

            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns service broadcasts into control updates, and ignores every broadcast while the service
     * plays another playlist. Preparing shows the title and the pause button with zero progress.
     * Stopped resets the bar, time and buttons and clears a real title, Playing resyncs
     * everything, and Paused starts the blink. Each state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not playing, ignore any notifications.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTitleView();

                        // Make sure progress is zeroed out until the track starts playing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showTitleView();

                        // The no-track text stays; any other title is replaced by an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleView();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the elapsed time while paused
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title already
                // shown is blanked instead of updated. Example: statusText "Song", state Stopped
                // and new text "Next" give "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Show the error message
                String error = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // Errors appear in the title line; a null message is ignored.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Only the ERROR action shows anything, as a long toast with the service's message;
     * RINGTONE_SET is accepted without feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio104042.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the activity
     * playlist, a failed load starts an expand, and errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A copy of the playlist was loaded from file.
                boolean startPlaying = false;
                // Decided against the old playlist before it is replaced. The service takes the
                // new playlist when it has none or when it plays the same playlist ID.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }

                // The modes are read before the swap, so the loaded playlist takes the saved
                // choices rather than the ones stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio104042_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the current repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track and state when it already plays an
                    // equivalent playlist.
                    inlineSharedPlaylist(playlist);

                    refreshPlaylistView();

                    // Update the shuffle mode icon
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat mode icon
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back to file at once.
                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls and the paused blink are refreshed against the new playlist.
                    syncPlayerUi();

                    // Blink the elapsed time while paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed or no file saved
                startPlaylistExpand();
            } else if ("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded result follows the load path but skips the save, because the expand
                // intent already asked for one. The spinner stops whether or not a playlist
                // arrived.
                boolean startPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist newPlaylist = Audio104042_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlineSharedPlaylist(playlist);

                    refreshPlaylistView();

                    // Update the shuffle mode icon
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat mode icon
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dradatec.karamna.Audio104042.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                // valueOf throws if the extra is not the name of a PlaylistStatus constant.
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
