/*
 * Shows one audio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. A second binding to AudioCacheService
 * covers downloads, cached files and saved positions. Three local broadcast receivers, registered
 * in onStart and removed in onStop, report back playback state, ringtone results and playlist load
 * or expand results. The activity's playlist and the service's playlist are matched with
 * isSamePlaylist, and UI updates and broadcasts apply only while both refer to the same list.
 * Shuffle and repeat modes are kept in shared preferences, and track info is fetched in the
 * background behind a progress dialog before a detail dialog opens.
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
 * Acts as its own click listener for the player buttons and as the playlist adapter's row-click
 * and context-menu listener, so row actions arrive in onTrackClicked, onCreateTrackContextMenu and
 * onContextItemSelected below. It also declares the ColorListener and PlaybackErrorListener
 * callbacks.
 */
public class Audio269199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    /**
     * Request codes for the storage permission prompt. The same value is kept in
     * pendingPermissionType, so handleStoragePermission and onRequestPermissionsResult can tell
     * which sound type a grant was for; for example, code 3 ends in setTrackAsSound with
     * TYPE_ALARM.
     */
    private final static int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private final static int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Passed to startActivityForResult when the system write-settings screen opens.
     * onActivityResult resumes a pending sound request only when it sees this code.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These constants are used as the menu group id, while the item id carries the row position.
     * onContextItemSelected therefore switches on getGroupId and reads the track index from
     * getItemId; for example, Share on row 7 gives group 4 and item id 7.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_PLAY_OFFLINE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Milliseconds between seek bar refreshes. progressUpdater reposts itself at this interval
     * only while the service reports that it is playing.
     */
    private static final int REFRESH_INTERVAL = 1000;

    /**
     * Managed dialog id for the indeterminate spinner shown while track info loads. The track info
     * dialog itself uses id 2 in showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Preference keys for the saved modes. Values are written with Enum.name() and read back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Launch-intent extra naming a track index to play automatically. onCreate reads it only when
     * there is no saved state.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one ad policy; isAdAllowed consults it.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    private int musicControlsColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and to true again in onServiceConnected.
     * onStop unbinds the cache service only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background reconciliation outlives the visible
     * activity.
     */
    private Audio269199.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset for the track info dialog. fillTrackInfo or the TrackInfoTask
     * callback fills them before showDialog(2), onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog is up. If it
     * survives recreation, onCreate loads the playlist with a max age of zero.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, kept so that the progress dialog's cancel handler and onDestroy can cancel
     * it. Every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewHtml compares against it so
     * the same stream is not fetched again. The field is volatile so that a write from a task
     * callback is seen on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources allow the playlist to be expanded. It gates loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. refreshList and
     * onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Deferred expand request. It is set when stopRefreshSpinner runs before the options menu
     * exists, so onCreateOptionsMenu repeats the call once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. When it is false, onCreateOptionsMenu
     * removes the item and leaves refreshMenuItem null.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceHelper.getTitle for the fallback share text when a track yields no
     * description.
     */
    int lastPosition = -1;
    /**
     * Sound request waiting on a permission step. The request code and row index are stored before
     * any dialog or system prompt appears, and they are reset to -1 on every outcome: grant,
     * refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time before onServiceConnected
     * arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private boolean progressVisible = false;
    /**
     * Created along with the activity on the main thread, so posted runnables touch dialogs and
     * views on that thread even when a task callback posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index taken from the launch extra, or -1 when there is none. It is used once, by refreshList
     * or onServiceConnected, whichever first finds both the playlist and the service ready.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference. The null checks below cover the
            // case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Redraws the controls now that position and duration can be read. If the current
            // playlist is paused, the time display starts blinking again.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds the same list, the
            // activity adopts the service's object, so both share the current index and order. If
            // the service holds no list or an empty one, it receives the activity's list. A
            // non-empty list that differs is left alone, and the activity's list is not pushed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the playlist can be replaced. It is true when the service is
                // stopped, or paused on a different list. For example, a service paused on this
                // very list gives false, so a launch index does not replace the paused track.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting the start position and turning off service autoplay means that
                        // adopting or handing over a list never starts playback by itself; only
                        // the explicit autoplay below does.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs from here or from refreshList, whichever runs last with both the
                // service and the playlist ready. An explicit index from the launch intent takes
                // priority over autoPlayPending, which plays track 0. Both are cleared afterwards
                // so the autoplay happens only once. The explicit index is played under the same
                // guard as in refreshList; track 0 is played regardless of the service state.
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

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Selects the shared cache data file first and then calls mergeAndDeleteFile on the
            // activity-specific file, so the merge runs against the file that was just selected.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteFile("Audio269199_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any pending loader request is dropped along with the connection.
            pendingRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggles visibility on each tick. progressVisible starts false, so the first tick
                // hides the time and the next tick shows it. stopBlinking stops the timer and
                // forces the view visible, so it is not left hidden.
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService streamService = audioService;

            if (streamService != null) {
                if (seekBar != null) {
                    int progress = streamService.getCurrentPosition();

                    // A position of -1 means the service has none yet, and the text falls back to
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules only while playing. After a pause or stop the loop ends, and
                    // refreshPlaybackUi, which the Playing broadcast also calls, starts it again.
                    if (streamService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Only the exact MEDIA_MOUNTED state counts. Storage that is read-only, removed or shared
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. If the options menu has not yet created that item,
     * it records the request in startProgressWhenReady so that onCreateOptionsMenu can repeat the
     * call later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view when the menu exists, and always clears the
     * deferred request so a later onCreateOptionsMenu does not expand it again. It is called when
     * expansion finishes or fails, and in onStop.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. When the service
     * holds this playlist, it syncs the range, position, times, title and play/pause state and
     * installs the seek listener. Otherwise it resets everything to the empty state with the
     * no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is the no-track text, so text already set by a broadcast is
                    // kept. playTrack clears trackTitleView to force this branch.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every call. Only user drags seek, and only
                // while this playlist is the service's; the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service, or with the service on another list, seeking is disabled, the play
            // button is shown, both times are zeroed and blinking stops. The rows are then
            // redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter, which is called before
     * startService so the list is in place when the service handles the SAVE action. The intent
     * itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio269199.PlaylistManager.action.SAVE", null, this,
                Audio269199_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269199_playlist.json");

        Audio269199_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "2001" give
     * "Song (A, 2001)". The link follows after a space when the item allows it. Without a title
     * only the link is used, and a null track gives an empty name. A non-empty result passes
     * through the listening_to string; an empty one gives "".
     */
    private String getListeningToText(AudioItem track) {
        // Example with title Song and only album B and year 1999: the name becomes Song (B, 1999).
        // With only a year it becomes Song (1999). With no artist, album or year, the parentheses
        // are left out entirely.
        String description = "";

        if (track != null) {
            String name = track.title;

            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }

                // When the item allows its url to be shown, the uri follows the text after one
                // space, for example Song (A), a space, then the uri.
                if (track.isUrlVisible()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += track.uri;
                }
                description = name;
            } else {
                // Without a title, the uri is used even when isUrlVisible is false. A null or
                // empty uri leaves the description empty, and the method then returns an empty
                // string.
                if (track.uri != null && track.uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum acceptable
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist. onCreate passes one day normally and 0 when track info was
     * pending or showing.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio269199.PlaylistManager.action.LOAD", null, this,
                Audio269199_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269199_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Stream metadata goes into the Shoutcast section of the track info dialog
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String description;

        // Both null and the shared empty() instance, compared by reference, take the no-metadata
        // branch. The onError path in onPrepareDialog relies on this by passing
        // TrackMetadata2.empty().
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String eol = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // With a song title, the dialog title becomes the item title, a blank line, and
                // then the song, for example Radio + eol + eol + Track.
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline depending on online != 0, then current and
            // unique listeners, peak, maximum and bitrate, each from a formatted string resource.
            description = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        trackInfoShoutcast = description;
        // Artist, album and year are blanked so values from a previously shown file track do not
        // carry over. onPrepareDialog hides any section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch. It clears the task and the pending item at once, then posts the dialog
     * switch to the main handler because it can be called from a task callback. The posted work
     * removes the spinner, fills the fields, resets the scroll position and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label reflects isNewHtml at the moment the runnable runs.
                    // onError records the uri in lastBadHtml before calling showTrackInfo, so a
                    // failed fetch logs the second label.
                    String label = "Valid 7.html";
                    if (!isNewHtml(item.uri)) {
                        label = "Invalid 7.html";
                    }
                    Analytics.logEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the icon and tints it with secondaryColor. SHUFFLE
     * only applies accentColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. When they are the same
     * object, as after onServiceConnected adopts the service's list, playlist.shuffle() has
     * already reordered it and hasSameOrder then holds, so it is not shuffled twice. A separate
     * service list is shuffled only when its order differs.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, newMode.name());
                // commit writes the value before returning, so a following getShuffleMode reads
                // the new mode.
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode silently, while the shuffle button passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS sets two color filters; the second call replaces the first, so the
                // icon ends up tinted with accentColor, as ONE_TRACK is.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Either the service or the playlist may be absent. The preference is written regardless, so
     * getRepeatMode returns the new mode even with no playlist or service.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by its which argument. A cancel by
     * the back key or an outside touch goes to cancelListener. Callers treat anything other than
     * BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when show is true and this playlist is the service's; in every other
     * case the play button is shown. Exactly one of the two is visible once both have been found.
     * The buttons are looked up on first use if they are not yet cached.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPlay = true;

        if (show && isCurrentPlaylistPlaying()) {
            showPlay = false;
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false without a bound cache service, or with a null or empty name. Otherwise the
     * cache service supplies the path, and existence is checked on disk. CacheSyncTask calls this
     * from its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri except the last one whose fetch failed. A null uri counts as
     * already failed, so such items show empty info without a fetch.
     */
    private boolean isNewHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and then takes one of three paths. If permission is already
     * granted, it acts at once and clears the request. If a rationale is due, it asks first in a
     * dialog and then prompts. Otherwise it prompts directly. The prompt's outcome arrives in
     * onRequestPermissionsResult, which uses the stored row index.
     */
    private void handleStoragePermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The system prompt uses pendingPermissionType as its
                                        // request code, which here equals requestCode.
                                        ActivityCompat.requestPermissions(Audio269199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Makes the service use the newly loaded playlist, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no list at all, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.clearCache();

                // Callers assign playlist = newPlaylist before calling, so this asks whether the
                // service already holds the new list. If it does not, and the service holds a
                // different playlist, that playlist is left untouched and the method returns
                // without handing over.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the playing track selected. It uses the service list's current index
                    // if that index still points at the service's current item; otherwise it looks
                    // the item up in the new list, first by item and then by uri. For example, if
                    // X plays at index 3 of the old list and sits at 5 in the new one, 5 becomes
                    // current; if X is not found, -1 goes to isValidIndex and the index is left as
                    // it is.
                    int position = currentPlaylist.getCurrentIndex();

                    if (position == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            position = newPlaylist.indexOf(playingItem);

                            if (position == -1) {
                                position = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new list takes over the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast already showing instead of
     * stacking. Null or empty messages are ignored.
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
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package. The flow continues in onActivityResult, which moves on to the
     * storage permission step once writing is allowed. The negative button or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(manageIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A dominantColor of -1, as onCreate passes, asks for the toolbar theme's primary text color;
     * without a toolbar theme attribute, accentColor keeps its previous value. Any other value
     * becomes the accent directly.
     */
    private void applyThemeColors(int dominantColor) {
        if (dominantColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                dominantColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                accentColor = dominantColor;
            }
        } else {
            accentColor = dominantColor;
        }

        // secondaryColor defaults to the accent and is replaced by the toolbar theme's secondary
        // text color when that theme exists. Only the shuffle and repeat icons use it; the other
        // controls use the accent.
        secondaryColor = accentColor;
        int contentThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (contentThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, contentThemeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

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
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid row, not a live stream,
     * and for ringtones a telephony radio. Each failure shows a long toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the sound type, and its
     * outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the activity's list and reads the item through the adapter. If there is
     * an item and a service, it hands the service the list with autoplay off and sends the play
     * action with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi take its title branch and
            // show the new track's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, it binds with the same intent, and the UI refresh
            // then happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing. It drives the no-track checks elsewhere
     * and is saved in onSaveInstanceState.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that the context menu uses; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(nameId);
    }

    /**
     * Always returns audio_event, the lowercased activity name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        String activityName = "Audio";

        return activityName.toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built without the withResources step used in onCreate, carrying only
     * the id, modes and owner class. The intent carries the resource array ids for files, titles,
     * descriptions and types, and the playlist file name.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio269199.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269199_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio269199/playlist_50";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio269199_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269199_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269199_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269199_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269199_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269199_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh item stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it through startRefreshSpinner.
        stopRefreshSpinner();
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes the progress and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With both the playlist and the service ready, it runs the pending
     * autoplay once, as onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit launch index plays only when the service is stopped, or paused on
                // another list. For example, with the service paused on this list and
                // autoPlayTrack 2, nothing plays and the index is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !wasActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean wasActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasActive)) {
                    playTrack(0);
                }
            }
            // Cleared in both cases, even when playback was not allowed, so autoplay is attempted
            // at most once.
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences name, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins whenever preferences exist, so a missing key returns OFF through the
     * default rather than the playlist's mode. The playlist, then the service, then OFF are used
     * only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Same order as getRepeatMode: a missing key yields SEQUENTIAL, and the playlist or service is
     * consulted only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * valueOf throws IllegalArgumentException if the stored text names no constant. Stored values
     * come from name() in setRepeatMode and setShuffleMode, so they match as long as the enum
     * constants keep their names.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();

        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();

        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from the activity-private preferences, using 0 when it is unset, and scrolls
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row; when no row is fully visible the result is -1, which is
     * stored as 0. When a playlist exists, its playback state and current index are stored
     * alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * True whenever the service holds the same playlist according to isSamePlaylist, whether it is
     * playing, paused or stopped; no check is made of whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The runtime write-settings permission exists from API 23; older versions always report that
     * writing is allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none,
     * which hides and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A damped color of -1 leaves the music controls background unchanged. The vibrant color
     * always goes to applyThemeColors, where -1 again falls back to theme colors.
     */
    @Override
    protected final void applyThemeColor(int dampedColor, int vibrantColor) {
        if (dampedColor != -1) {
            musicControlsColor = dampedColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    /**
     * The group id is the action and the item id is the row position. Track info is offered only
     * when the row has an item; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getString(R.string.Audio269199_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio269199");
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
        return getString(R.string.Audio269199_activity_title);
    }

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
     * Only the write-settings screen's result is handled here. If writing is now allowed and a
     * request is pending, it moves on to the storage permission step; otherwise the request is
     * dropped. super is always called afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play sends the current index, or 0 without a playlist, after handing the service
            // this list. Unlike playTrack, it leaves the service's autoplay flag as it is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getString(R.string.Audio269199_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio269199");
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
                // Prev and next: when the service holds this list, the service moves. Otherwise
                // only the local selection moves, through previous() or a MANUAL advance, and the
                // rows redraw.
                if (isCurrentPlaylistPlaying()) {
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
                if (isCurrentPlaylistPlaying()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
    }

    /**
     * An item id of -1 marks menus not built by onCreateTrackContextMenu; those, and unknown
     * groups, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemId = item.getGroupId();
        Intent intent;

        switch (menuItemId) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    // Only records the item and opens the progress dialog; onPrepareDialog for
                    // DIALOG_PROGRESS starts the fetch.
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            }

            // Sound actions take up to two permission steps: write settings first when it is not
            // yet allowed, then storage. Both steps keep the request in pendingPermissionType and
            // pendingTrackIndex.
            case CONTEXT_MENU_SET_AS_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_SET_AS_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_SET_AS_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_SHARE: {
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            String text = getListeningToText(selectedItem);

                            // An empty share text falls back to a title from ResourceHelper for
                            // lastPosition.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getTitle(this, lastPosition));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }

            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    // Downloads only downloadable, non-live items. A play intent for this row is
                    // wrapped in a PendingIntent and handed over as the autoplay intent. It
                    // carries the playlist id, the manager's action prefix, the title, and a
                    // PendingIntent for loading the playlist file.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int downloadCode = RequestCodes.next();
                        Playlist replayPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent replayIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        replayIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        replayIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (replayPlaylist != null) {
                            replayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", replayPlaylist.id);
                        }
                        replayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio269199_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            replayIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio269199_PlaylistManager.createLoadIntent(this, "Audio269199_playlist.json");
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With the same code and flags of 0, the system would return the existing
                        // PendingIntent with its old extras, and two downloads would share one
                        // track index.
                        replayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent replayIntentPending = PendingIntent.getService(this, downloadCode, replayIntent, 0);

                        if (replayIntentPending != null) {
                            // With the cache service bound, the download starts by a direct call;
                            // otherwise the service is started with the same data as intent
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, replayIntentPending);
                            } else {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", replayIntentPending);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio269199_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio269199");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY_OFFLINE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Downloads without autoplay, either by a direct call when bound or by a
                        // DOWNLOAD intent with AUTOPLAY set to false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri, false);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            // Group ids 14 and 15 both play the row.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY + 1:
                playTrack(position);

                getAnalyticsEventName();
                getString(R.string.Audio269199_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio269199");
                break;

            case CONTEXT_MENU_PAUSE: {
                // Pause and stop apply only when the row is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    // For the current track of the active list, it seeks the player to 0 and
                    // resets the cached progress. For any other row, only the cached progress is
                    // reset, which needs the cache service. The rows redraw only if something
                    // changed.
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        // Deletes by a direct call when bound, otherwise by a DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports handled, even when its guards did nothing.
        return true;
    }

    /**
     * Builds the views and restores dialog and menu state, then obtains a playlist. It loads the
     * saved file when the playlist is expandable, builds from resources otherwise, or waits for
     * the manager if it is already busy. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio269199_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout instead of replacing it. If
            // inflation returns nothing, the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler. setHasFixedSize declares that item changes do not
        // resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needReload = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time means the playlist is reloaded below with a max
            // age of zero.
            needReload = (pendingTrackInfoItem != null);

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
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so recreation after rotation does not replay the launch
        // track.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file with a one-day
        // max age, or 0 when track info was pending or showing; otherwise the list is built from
        // the resource arrays now and shown. When the manager is busy, its broadcast delivers the
        // list, and the refresh item expands if it is expanding.
        if (!Audio269199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269199_track_types, R.array.Audio269199_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (needReload || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio269199/playlist_50";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio269199_track_files, R.array.Audio269199_track_titles, R.array.Audio269199_track_descriptions, R.array.Audio269199_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269199_track_types, R.array.Audio269199_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269199_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with theme-derived colors until applyThemeColor supplies others.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 builds the track info dialog and keeps its view for onPrepareDialog and
        // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and forgets the pending item.
                // With no task running, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the bar only when shareActionEnabled is set; otherwise it
        // is removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A deferred expand request
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running fetch and drops references so that later callbacks find no service, and
     * stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the scroll position first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio269199_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio269199");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            // Repeat items are handled only when a playlist is present; without one they fall
            // through to super.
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
            case R.id.share: {
                String text = "";

                // Builds the share text from the service's now-playing text plus the url when it
                // is visible. Without a service track, it uses the selected playlist item's
                // description, and failing that the fallback title.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getTitle(this, lastPosition));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            // Shuffle items leave handled false, so super still sees them after the mode is set.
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
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (artist, album, year, stream metadata and description) shows
        // its heading, divider and text only when its text is non-empty; otherwise all three are
        // hidden. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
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
        } else if (id == DIALOG_PROGRESS) {
            // Starts the fetch that matches the item. Live streams go through HtmlFetchTask unless
            // their uri already failed, assets are read from the app package, and anything else
            // goes through RemoteInfoTask.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        HtmlFetchTask.Listener htmlCallback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // A null result counts as an error: the uri is remembered in
                                // lastBadHtml, and the dialog shows with empty metadata.
                                if (metadata != null) showTrackInfo(audioItem, metadata); else onError();
                            }

                            public void onError() {
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, TrackMetadata2.empty());
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;
                TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);

                        // An empty fetched title falls back to the item's title, and the metadata
                        // section is cleared.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    // On error only the spinner is removed; no info dialog is shown.
                    public void onError() {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String fromUri = audioItem.uri;
                        String assetFolderName = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder;
                        // for example, folder tracks and uri a.mp3 give tracks/a.mp3. Otherwise
                        // the uri is used alone.
                        String assetFile = assetFolderName != null && !"".equals(assetFolderName)
                                ? assetFolderName + "/" + fromUri : fromUri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }

                TrackInfoTask metadataTask = new RemoteInfoTask(infoCallback);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, the spinner is dismissed and the error is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu items that match the saved modes. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes match those of handleStoragePermission, and a grant runs the sound action
     * for pendingTrackIndex. The pending request is cleared whatever the result, unknown codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED expands again,
     * SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269199_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The dialog scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or already requested, binds
     * the cache service, and registers the three local receivers once each; onStop reverses each
     * step. LocalBroadcastManager delivers only broadcasts sent within this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls. Without a service yet, this shows the empty state until
        // onServiceConnected runs.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio269199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // Cached views are dropped so that the next lookup after a restart finds them again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item's action view and clears any deferred expand request, so a
        // restart begins with the item collapsed.
        startRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A success broadcast needs no UI. An error shows the service's message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio269199.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the manager's replies: a load or an expansion replaces the activity's playlist and
     * syncs it to the service, a failed load triggers an expansion, and an expansion error
     * collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // wasActive is computed against the old list. It is true when a service exists and
            // holds either no list or the same list. For example, a bound service with no list
            // gives true, so the new list is pushed to it after syncing.
            if ("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasActive = false;
                }
                // The new list takes the saved modes, not whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269199_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saves the list again right after it has been loaded.
                    savePlaylist();

                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable to load, the list is built by expanding instead.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without the save. The refresh item is collapsed
                // afterwards even when no new list arrives.
                boolean wasActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasActive = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269199_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                startRefreshSpinner();
            } else if ("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio269199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
                // which is to collapse the refresh item.
                String errorStatus = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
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
     * Ignores broadcasts unless this activity's playlist is the service's, so playback of another
     * list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(actionName)) {
                // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                // else.
                String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and zeroes progress. Stopped
                // resets progress and blanks the title unless it already reads no_track. Playing
                // redraws everything and restarts the progress loop. Paused shows the play button
                // and starts blinking. The rows redraw after every state.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // A position pushed by the service moves the seek bar and the time, but only
                    // when the seek bar is cached.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String newTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(actionName)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                // Errors replace the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio269199 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;
            Playlist playlistX = activity.playlist;

            // Needs a playlist and a bound cache service; without them nothing changes and false
            // is returned.
            if (playlistX != null && activity.audioCacheService != null) {
                boolean filesAreRetained = CachePreferences.isCacheEnabled();
                boolean downloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean wasActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, playItem is AudioItem.empty(), so no
                    // row counts as the playing one.
                    AudioItem playItem = wasActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String metadataLink = item.uri;
                        boolean isPlayItem = item.isSameAs(playItem);

                        if (activity.audioCacheService.isInCache(metadataLink)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(metadataLink);

                            // If the downloaded flag is set but the cache is disabled or the file
                            // is gone, the flag is cleared. If the state is DOWNLOADED without the
                            // flag, the flag is set when the file exists; otherwise the state is
                            // reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(filesAreRetained && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(metadataLink, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (filesAreRetained && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(metadataLink, true);
                                } else {
                                    activity.audioCacheService.setState(metadataLink, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded when auto-download is on. PLAYING or
                            // STREAMING states left on rows that are not the service's current
                            // track become STOPPED.
                            if (downloadQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!wasActive || !isPlayItem)) {
                                activity.audioCacheService.setState(metadataLink, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves it as it is.
                        if (wasActive && isPlayItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(metadataLink, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(metadataLink, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-flag reconciliation runs.
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String metadataLink = item.uri;

                        if (activity.audioCacheService.isInCache(metadataLink)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(metadataLink);

                            if (cacheItem.downloaded) {
                                if (filesAreRetained && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(metadataLink, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (filesAreRetained && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(metadataLink, true);
                                } else {
                                    activity.audioCacheService.setState(metadataLink, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheSvc = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only when a state changed and the task was not cancelled.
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
