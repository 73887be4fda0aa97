/*
 * Runs a single playlist screen. It builds or loads the playlist, lists it in a RecyclerView,
 * sends play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, and mirrors
 * that service's state in the control bar. onStart binds two services and onStop unbinds them: the
 * playback service, whose connection callback syncs the playlist and runs any pending autoplay,
 * and a cache service used for downloads, deletes and progress resets. Loading, expanding and
 * saving the playlist run in a separate playlist manager service, whose results come back as local
 * broadcasts, as do playback state, position and title changes. Context menu actions set ringtone,
 * notification or alarm sounds after permission checks, share text, or fetch track metadata for a
 * managed dialog. Shuffle and repeat modes are read from shared preferences first, ahead of the
 * playlist's own fields.
 */
package com.dradatec.karamna;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio73635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Ad policy shared by every instance of this screen; isAdAllowed asks it whether ads may
     * appear for this activity.
     */
    static private AndromoActivity.AdPolicy activityHelper = new AndromoActivity.AdPolicy();
    /**
     * One Toast reused by showToast, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Cached title view; playTrack and onStop set it to null so the next setTrackTitle looks it up
     * again with findViewById.
     */
    private TextView trackTitleView;
    /**
     * Looked up again at the start of every updatePlaybackUi and set to null in onStop;
     * progressUpdater and the broadcast handlers skip their seek bar work while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Set when stopRefreshAnimation runs before the options menu exists; onCreateOptionsMenu
     * replays the request once the refresh item is found. Survives recreation through the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Starts at -1 and is passed to ResourceHelper.getTitle when the share text would otherwise be
     * empty.
     */
    int currentIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for active controls; applyThemeColors replaces it with the toolbar's foreground or
     * primary text color.
     */
    private int activeIconColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * activeIconColor through the toolbar theme's secondary text color.
     */
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Together with the next three flags, these decide which entries onCreateTrackContextMenu
     * adds. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * True when the playlist comes from the manager service (load, expand, save) instead of being
     * built straight from resources in onCreate; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service exist. Whichever of
     * updateAdapter or onServiceConnected runs the autoplay clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean activityRetained;
    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    private static boolean isFirstRun = true;

    /**
     * Created during construction, so it posts to the main thread's looper. Background track info
     * listeners use it to update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is read only
     * on a fresh start, not after recreation, so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Non-null exactly while registered with localBroadcastManager. onStart creates and registers
     * these receivers; onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK = 3;

    // context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each group id marks an action; the menu item's own id carries the track index, so
     * onContextItemSelected recovers both from the selected item.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Set from the binder in onServiceConnected. It is not cleared on disconnect, only in
     * onDestroy, so most uses check it for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection arrives. bindRequested turns true as soon
     * as bindService is called, which keeps onStart and playTrack from binding twice and lets
     * onStop unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's, starts any pending autoplay, then refreshes the shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service instance; the code below still checks
            // the result for null before using it.
            final ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service can be asked
            // for its state.
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time display right away,
            // as the Paused broadcast would otherwise have produced.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // start blinking display
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's playlist is replaced below. For example, a service
                // paused on a different playlist allows autoplay, but once setPlaylist ran,
                // isSamePlaylist would report a match and block it.
                final boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no playlist or an empty one simply receives this activity's
                // playlist, with autoplay and start position reset.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay waits for the service. An explicit track from the launch intent wins
                // over autoPlayPending, which plays track 0. Both are cleared so a later reconnect
                // does not start playback again. The track plays under the same guard as
                // updateAdapter.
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

            // Icons are redrawn from the stored modes, which may differ from what the service
            // reported before.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" as the active cache
     * file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            final ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio73635_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops playlistLoader together with the bound flag when the cache service goes away.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Together with the following fields, this holds the text shown in the track info dialog. They
     * are saved in onSaveInstanceState and read back in onCreate so the dialog can be refilled
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing
     * DIALOG_GETTING_TRACK, and the fetch callbacks clear it. A non-null value at recreation makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed. The fetch listener writes it and
     * the main thread reads it; a matching URI skips the network fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen; OK and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;


    /**
     * Last text given to setTrackTitle, compared against the no_track string to decide whether
     * broadcasts may overwrite the title.
     */
    private String statusText;
    /**
     * Stored preference first, then the playlist's own mode, then the service's, then OFF.
     * getStoredRepeatMode returns null only when the preferences object itself is null, so with
     * working preferences the stored value, defaulting to OFF, wins.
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
     * Same fallback chain as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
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
     * Scrolls to the "listIndex" that saveListPosition stored, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. If the service is already bound it also runs pending autoplay. With no
     * service yet, both autoplay flags are left for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73635));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only if the service is idle, or is paused on a different playlist;
                // playback already running on this playlist is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay requested, so there is nothing to clear.
                return;
            }
            // Reached after either autoplay branch, so a later reconnect cannot play the same
            // track again.
            autoPlayPending = false;
        }
    }

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Called on each timer tick: it applies the pending visibility and then flips it, so the
        // time text alternates between shown and hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ringtone, notification and alarm setting all require mounted external storage; setAsSound
     * checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the playlist to the manager through its static slot, then starts the manager with the
     * SAVE action and the playlist file name. The slot must be filled before startService so the
     * manager saves this playlist; completion is reported by the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent
                = new Intent("com.dradatec.karamna.Audio73635.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Audio73635_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                                    "Audio73635_playlist.json");
        Audio73635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Re-syncs the control bar with the service. When the service holds this playlist, the seek
     * bar is enabled and sized to the track duration, and position, times, title and buttons are
     * read from the service. Otherwise every control falls back to idle. While the service is
     * playing, progressUpdater is also scheduled to keep the position moving.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when nothing meaningful is shown yet, meaning no
                    // view, no text, or the no_track text. This keeps error text or newer
                    // now-playing text from broadcasts in place.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means the service has none yet, so the bar is reset and the
                    // time reads "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh chain; progressUpdater keeps reposting
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags (fromUser) seek the
                // service, so setProgress calls from this class do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        // Dragging while another playlist is playing updates the
                                        // time label but does not seek.
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // no service, or this playlist is not the one playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                // Rows are redrawn so they reflect the service no longer playing this playlist.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops any blinking and leaves the time visible. Without setting visibility here, a stop that
     * landed on the hidden phase would leave the time invisible.
     */
    private void showCurrentTime() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view to show the playlist is being expanded. Before the
     * options menu exists, the request is stored in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent
                = new Intent("com.dradatec.karamna.Audio73635.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio73635_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73635_playlist.json");
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Collapses the refresh item's action view and drops any pending request; called when
     * expanding ends, fails, or the activity stops.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds a playlist without tracks that carries the id, current modes and owner class, and
     * hands it to the manager through its static slot. The manager then expands it from the four
     * resource arrays and saves the result to the playlist file. Completion comes back as
     * PLAYLIST_EXPANDED, and the refresh item is expanded meanwhile.
     */
    private void refreshPlaylistFromResources() {
        Intent expandPlaylistIntent
                = new Intent("com.dradatec.karamna.Audio73635.PlaylistManager.action.EXPAND",
                                null,
                                getApplicationContext(),
                                Audio73635_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73635/playlist_77";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist playlist = expander.build();
        Audio73635_PlaylistManager.setCurrentPlaylist(playlist);

        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73635_track_files);
        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73635_track_titles);
        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73635_track_descriptions);
        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73635_track_types);

        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73635_playlist.json");
        expandPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        stopRefreshAnimation();
    }

    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // disables ringtone options.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and ringtone only on devices with telephony. Each failure shows its own toast. Success
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
     * errors come back through SetRingtoneReceiver.
     */
    private void setAsSound(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and skips silently when the layout lacks it; setCurrentTimeText
     * below works the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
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
     * Exactly one of play and pause is visible. Pause shows only if playback is running and the
     * service holds this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing. A pause or stop therefore ends the chain after one
     * more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's current index first, so the index changes even if playback cannot
     * start. Playback needs both an adapter item at the index and a service. The play action is
     * sent with startService so playback outlives the binding. If the binding is not yet live, a
     * bind is requested and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemIndex);
            startService(playerIntent);
            trackTitleView = null;    // force it to be re-found
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the title view cannot be found, so onSaveInstanceState still
     * keeps the latest title.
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
     * Used when the system denies writing settings on API 23 and above. The sound type and track
     * are remembered, then a confirmation dialog opens. OK opens the system write-settings screen
     * for this package, and onActivityResult resumes with the stored values. Cancel, back or any
     * other button clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FROM_DIALOG);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: external storage write permission. If it is already granted,
     * the sound is set at once. Otherwise the system request is made, preceded by a rationale
     * dialog when Android asks for one, and onRequestPermissionsResult finishes using
     * pendingTrackIndex. The request code also picks the type: 1 ringtone, 2 notification, 3
     * alarm.
     */
    private void requestPermissionAndSet(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73635.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 there is no per-app settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Adds an entry per enabled feature, each with the action as group id and the track index as
     * item id. Invalid indexes give an empty menu. Track info is offered only when the item itself
     * is non-null, and ringtone only when ringtoneEnabled and the device has telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClicked(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio73635_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73635");
    }

    /**
     * Decodes the action from the group id and the track from the item id set in
     * onCreateTrackContextMenu. Every handled group returns true even when its preconditions fail;
     * unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // System settings permission is checked before storage permission, so a
                        // settings denial leads to the settings dialog first; the same order
                        // applies to notification and alarm below.
                        if (canWriteSystemSettings()) {
                            requestPermissionAndSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestPermissionAndSet(PERMISSION_REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = buildListeningToText(audioItem);
                                // When the item has neither title nor URI, buildListeningToText
                                // returns "", and the share text falls back to a title from
                                // ResourceHelper.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceHelper.getTitle(this, currentIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio73635_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73635");
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK then starts the fetch that fills the info dialog.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. The bound cache
                            // service is called directly; otherwise an intent with the DOWNLOAD
                            // action starts it, with AUTOPLAY false.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    final Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                                            null,
                                                                            getApplicationContext(),
                                                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Builds a PendingIntent that later starts AudioService's play action
                            // for this track, with the playlist id, the manager's action prefix,
                            // the title, and a nested PendingIntent that reloads the saved
                            // playlist file. The cache service fires it after the download
                            // finishes.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code per use keeps PendingIntent.getService from
                                // returning an earlier matching PendingIntent that would keep its
                                // old extras, such as a previous track index, since flag 0 does
                                // not update extras.
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = this.playlist;
                                final String trackTitle = audioItem.title;
                                final Intent startIntent
                                        = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                                startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Audio73635_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                    startIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                                }
                                final Intent loadIntent
                                        = Audio73635_PlaylistManager.createLoadIntent(this, "Audio73635_playlist.json");
                                final PendingIntent loadPendingIntent
                                        = PendingIntent.getService(this,
                                                                    RequestCodes.next(),
                                                                    loadIntent,
                                                                    0);
                                startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                                        loadPendingIntent);
                                final PendingIntent playIntent
                                        = PendingIntent.getService(this,
                                                                    requestCode,
                                                                    startIntent,
                                                                    0);
                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                                                    null,
                                                                                    getApplicationContext(),
                                                                                    AudioCacheService.class);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                                                    playIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio73635_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio73635");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // If the track is the service's current one, the service seeks to 0 and the cached
                // progress is cleared too. For any other track only the cache entry is cleared,
                // which needs the cache service. This whole case does nothing while audioService
                // is null.
                case MENU_GROUP_RESET_POSITION:
                    boolean updateList = false;
                    if (audioService != null) {
                        if (this.playlist != null) {
                            final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                updateList = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                updateList = true;
                            }
                            if (updateList) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Pause and stop apply only when the chosen track is the service's current track
                // on this playlist; otherwise the selection has no effect.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (this.playlist != null)) {
                        final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                                                                    this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent playerIntent = new Intent(audioService.getStopAction(), null,
                                                                    this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent-based path here,
                // unlike download and delete.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (this.playlist != null) {
                        if (cacheService != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Mirrors playback service broadcasts in the control bar. Every broadcast is ignored unless
     * the service holds this playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button already shows and the position resets to
                    // zero, before the service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    // Paused keeps the last position and starts the blinking time display; Playing
                    // and Stopped end it through showCurrentTime.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // On stop, the title is blanked unless it already reads no_track.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so they follow the service's state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A real text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track.
                String newStatusText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTrackTitle(newStatusText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot instead of a toast.
                final String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reports SetRingtoneService results. Success is silent, and an error shows its message in a
     * long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73635.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // hands the playlist to the service, keeping the current track if the service plays the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist cache is cleared before the comparisons below.
                Playlist.clearCache();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with the new one. An equal playlist skips the index
                // carry-over and only takes over the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different playlist, and it is left untouched.
                        return;
                    }
                    // Carry the service's current track over to the new playlist. The service
                    // playlist's own index is trusted only if the new playlist's item at it is the
                    // one the service reports as current. Otherwise the item is looked up in the
                    // new playlist, first as an item and then by URI. If nothing matches, the
                    // index stays -1 and the new playlist keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's playlist has index 3 pointing at track X, but in the
                    // new playlist index 3 holds Y and X sits at 5. The check fails, indexOf(X)
                    // gives 5, and the new playlist's current index becomes 5.
                    if ((trackIndex == -1) || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied so the new playlist reports what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Both LOADED and EXPANDED apply the stored shuffle
     * and repeat modes to the manager's playlist, sync the service, refresh the adapter and icons,
     * and reattach the playlist to the service if it held this one or none. LOADED also saves the
     * playlist and refreshes the playback UI; EXPANDED relies on the expand request's own save and
     * collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one. A service with no playlist also counts.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio73635_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // start blinking display
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding the resources.
                refreshPlaylistFromResources();

            } else if ("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio73635_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                startRefreshAnimation();

            } else if ("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the STATUS extra to hold the exact name of a PlaylistStatus
                    // constant; only ERROR_EXPANDING has an effect here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist considers this one, whatever its
     * playback state, including paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and applies the active tint. Any other value falls to the default branch, which
     * uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int toColor = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toColor = inactiveIconColor;
                    break;

                case SHUFFLE:
                    toColor = activeIconColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                                        getResources()
                                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(toColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending with the active tint from the final
     * setColorFilter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int toColor = 0;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    toColor = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    toColor = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    toColor = activeIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(toColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Modes live in a preference file with a fixed name, separate from getPreferences, which holds
     * this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored, so the result is non-null whenever preferences are
     * available. valueOf needs the stored text to name a RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String repeatModeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores it with a
     * synchronous commit so getRepeatMode sees it at once, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; like getStoredRepeatMode it is non-null
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String shuffleModeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reorders this playlist and then, if needed, the service's. When both
     * share the same order, as after onServiceConnected adopted the service's instance,
     * hasSameOrder holds and the second shuffle is skipped. Turning it off only changes the mode
     * fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The same listener serves both buttons and tells them apart by button id; dismissing by back
     * or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmationMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmationMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored; setRepeatMode and setShuffleMode pass null when called
     * from the options menu.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Builds the share text from the title and whichever of artist, album and year are present.
     * Title "T" with artist "A" and album "B" gives "T (A, B)". Title "T" with album "B" and year
     * "Y" gives "T (B, Y)". A title alone gives "T". Linked items get a space and the URI
     * appended. Without a title, the URI alone is used. The text goes into the listening_to
     * format; with neither, an empty string is returned.
     */
    private String buildListeningToText(final AudioItem item) {
        String fullTitle = "";
        if ((item != null)
                && (item.title != null)
                && (item.title.length() > 0)) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                fullTitle = title + " (";
                if (hasArtist) {
                    fullTitle += artist;
                    if (hasAlbum) {
                        fullTitle += ", " + album;
                    }
                    if (hasYear) {
                        fullTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    fullTitle += album;
                    if (hasYear) {
                        fullTitle += ", " + year;
                    }
                } else if (hasYear) {
                    fullTitle += year;
                }
                fullTitle += ")";
            } else {
                fullTitle = title;
            }
            // Linked items get the URI even with artist, album or year present, as in "T (A, B)
            // uri".
            if (item.isUrlVisible()) {
                if (fullTitle.length() > 0) {
                    fullTitle += " ";
                }
                fullTitle += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            fullTitle = item.uri;
        }

        return fullTitle.length() > 0 ? getString(R.string.listening_to, fullTitle) : "";
    }

    /**
     * A null URI counts as bad, so the caller skips the fetch.
     */
    private boolean isDifferentFromLastBad(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Fetch listeners may call this off the UI thread, so the fields are cleared at once and all
     * dialog work is posted to the handler. Only a null result or the TrackMetadata2.empty()
     * instance gives the title-only view. Other data adds the song title under the item title and
     * builds a status block with online state, listener counts, peak, maximum and bitrate, one per
     * line.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK);
                    String shoutcastStatus = "";
                    // TrackMetadata2.empty() is compared by reference, so only that instance or null
                    // takes the no-data branch.
                    if ((trackData == null) || (trackData == TrackMetadata2.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle =
                                (trackData.getSongTitle().length() > 0)
                                        ?   (item.title + nl + nl + trackData.getSongTitle())
                                        :   item.title;
                        shoutcastStatus = getString(((trackData.online != 0)
                                                                ?
                                                                R.string.metadata_status_online
                                                                :
                                                                R.string.metadata_status_offline))
                                + nl
                                +
                                getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)
                                + nl
                                +
                                getString(R.string.metadata_peak_listeners, trackData.peakListeners)
                                + nl
                                +
                                getString(R.string.metadata_max_listeners, trackData.maxListeners)
                                + nl
                                +
                                getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    final String validity =
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", validity);
                }
            });
        }

    }

    /**
     * A back color of -1 means none was given, and the control bar keeps its background; the fore
     * color is always passed on to applyThemeColors.
     */
    @Override
    protected void applyThemeColor(int primaryBackColor, int primaryForeColor) {
        if (primaryBackColor != -1) {
            toolbarColor = primaryBackColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryForeColor);
    }

    /**
     * A fore color of -1 takes the toolbar theme's primary text color, if a toolbar theme exists,
     * and otherwise keeps the current activeIconColor. Inactive icons use the theme's secondary
     * text color derived from the active one, or the active color when no theme exists. Play,
     * pause, prev, next, title and times use the active color; shuffle and repeat start with the
     * inactive one.
     */
    private void applyThemeColors(int toolbarForeColor) {
        if (toolbarForeColor == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
                toolbarForeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
                activeIconColor = toolbarForeColor;
            }
        } else {
            activeIconColor = toolbarForeColor;
        }
        inactiveIconColor = activeIconColor;
        final int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeIconColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * so repeated starts do not bind or register twice. updatePlaybackUi then shows the idle state
     * until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheServiceBound) {
            // The value returned by bindService becomes the bound flag, so a refused bind is tried
            // again on the next onStart.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.dradatec.karamna.Audio73635.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views that the next start
     * looks up again, and collapses the refresh item.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio73635_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is pending as well, because bindService registered the connection as
        // soon as it was called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        startRefreshAnimation();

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
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match the reads in onCreate. The scroll offset is read from the live dialog view
     * only while the info dialog is showing; otherwise the last stored trackInfoScrollY value is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * These request codes double as sound types: onRequestPermissionsResult and
     * requestPermissionAndSet map 1, 2 and 3 to ringtone, notification and alarm.
     */
    static final int PERMISSION_REQUEST_RINGTONE = 1;
    static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for returning from the system write-settings screen, distinct from the
     * permission codes above.
     */
    static final int REQUEST_WRITE_SETTINGS_FROM_DIALOG = 50;
    /**
     * Sound request and track waiting on a permission answer; -1 means none. Every path that ends
     * a request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * On return from the settings screen, a granted permission resumes with the storage permission
     * step for the stored request. A denial clears it. Other request codes go only to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if returning from the settings panel to grant permission
        if (requestCode == REQUEST_WRITE_SETTINGS_FROM_DIALOG) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                boolean isUnshuffled = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                final MenuItem subMenuItem = shuffleMenu.findItem((isUnshuffled) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                final MenuItem subMenuItem = repeatMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * DIALOG_TRACK_INFO fills the title and shows the artist, album, year, stream status and
     * description sections only when each has text. DIALOG_GETTING_TRACK starts the fetch for
     * trackInfoItem: HtmlFetchTask for live streams, AssetInfoTask for bundled assets, and
     * RemoteInfoTask for anything else. Each path ends by showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle: getString(R.string.track_has_no_title));
                    }

                    final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)){
                        if (artistHeader != null) {artistHeader.setVisibility(View.VISIBLE);}
                        if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {artistHeader.setVisibility(View.GONE);}
                        if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                        if (artist != null) {artist.setVisibility(View.GONE);}
                    }

                    final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
                        if (albumHeader != null) {albumHeader.setVisibility(View.VISIBLE);}
                        if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {albumHeader.setVisibility(View.GONE);}
                        if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                        if (album != null) {album.setVisibility(View.GONE);}
                    }

                    final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {yearHeader.setVisibility(View.VISIBLE);}
                        if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {yearHeader.setVisibility(View.GONE);}
                        if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                        if (year != null) {year.setVisibility(View.GONE);}
                    }

                    final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {shoutcastHeader.setVisibility(View.VISIBLE);}
                        if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {shoutcastHeader.setVisibility(View.GONE);}
                        if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                        if (shoutcast != null) {shoutcast.setVisibility(View.GONE);}
                    }

                    final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {descriptionHeader.setVisibility(View.VISIBLE);}
                        if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the dialog lays out its new text;
                                // scrolling at once would be cut short by the content's old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {descriptionHeader.setVisibility(View.GONE);}
                        if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                        if (description != null) {description.setVisibility(View.GONE);}
                    }
                }
                break;

            case DIALOG_GETTING_TRACK:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String URI = item.uri;
                        // A stream whose URI last failed skips the network fetch and goes straight
                        // to the title-only view.
                        if (isDifferentFromLastBad(URI)) {
                            trackInfoItem = item;
                            final HtmlFetchTask loader = new HtmlFetchTask(
                                    new HtmlFetchTask.Listener() {

                                        @Override
                                        public void onMetadataLoaded(TrackMetadata2 trackData) {
                                            // A null result is treated like a failure: the URI is
                                            // recorded as bad and empty metadata is shown.
                                            if (trackData != null) showTrackInfo(item, trackData); else handleException(null);
                                        }

                                        public void handleException(Exception ex) {
                                            lastBadHtml = item.uri;
                                            showTrackInfo(item, TrackMetadata2.empty());
                                        }
                                    }
                            );
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        } else {
                            final TrackMetadata2 nullData = TrackMetadata2.empty();
                            showTrackInfo(item, nullData);
                        }
                    } else {
                        trackInfoItem = item;
                        AsyncTask<?,?,?> infoLoader;
                        final TrackInfoTask.Listener htmlCallbacks
                                = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK);
                                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            }
                                    );
                                }
                            }

                            public void handleException(Exception ex) {
                                trackInfoTask = null;
                                // Without an exception, the description shows whatever title text
                                // is currently stored.
                                final String reason = (ex != null) ? ex.getMessage() : trackInfoTitle;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK);
                                                    trackInfoTitle = item.title;
                                                    trackInfoDescription = reason;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        if (item.isAsset()) {
                            infoLoader = new AssetInfoTask(htmlCallbacks);
                            trackInfoTask = (AssetInfoTask) infoLoader;
                            try {
                                String trackUri = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    trackUri = playlist.folder + "/" + trackUri;
                                }
                                AssetFileDescriptor fileDesc = getAssets().openFd(trackUri);
                                ((AssetInfoTask) infoLoader).execute(fileDesc);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK);
                                                    trackInfoTitle = item.title;
                                                    trackInfoDescription = item.description;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            }
                                    );

                                }
                            }
                        } else {
                            infoLoader = new RemoteInfoTask(htmlCallbacks);
                            trackInfoTask = (RemoteInfoTask) infoLoader;
                            ((RemoteInfoTask) infoLoader).execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK);
                                        Toast.makeText(Audio73635.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
        }
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
     * cancels the running fetch and removes the dialog, so no info dialog follows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog
                        = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            showingTrackInfo = false;
                                        }
                                    }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;

            case DIALOG_GETTING_TRACK:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is either pinned as an action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a request stored before the menu existed is replayed.
     * Otherwise refreshMenuItem is cleared so later animation calls only set the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Repeats the check and call just above before setting the share icon.
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh saves the list position before re-expanding. Repeat choices apply only with a
     * playlist. Shuffle choices return false, so the superclass also sees them. Share prefers the
     * service's now-playing text plus a visible URI, then the playlist's current item, then a
     * title from ResourceHelper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                refreshPlaylistFromResources();
                retval = true;
                getEventName();
                getString(R.string.Audio73635_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73635");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.share:
                String shareText;
                String title = "";
                // Now-playing text equal to no_track counts as no title.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    final boolean validTitle = (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track));
                    if (validTitle) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrlVisible()) {
                        if (title.length() > 0) {
                            title +=  " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = buildListeningToText(playlist.getCurrentItem());
                    }
                }
                shareText = title;
                if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, currentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retval = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent playerIntent
                            = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(playerIntent);
                }
                retval= true;
                break;

        }
        return retval || super.onOptionsItemSelected(item);
    }

	/**
	 * This screen runs without the navigation drawer.
	 */
	@Override
	protected boolean isDrawerEnabled() {
		return false;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio73635_activity_title);
    }


    @Override
    protected String getAnalyticsCategory() {
        return "Audio";
    }

    /**
     * Returns the activity class list stored in the activity_000_classes resource array.
     */
    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Play sends the playlist to the service and starts the current index, or 0 without a
     * playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * they only move the local index and redraw rows. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playerIntent
                            = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    playerIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE",
                                            0);
                    startService(playerIntent);
                    getEventName();
                    getString(R.string.Audio73635_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73635");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent playerIntent
                            = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(playerIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent playerIntent
                            = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(playerIntent);
                }

            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent playerIntent
                            = new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent playerIntent
                            = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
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
     * The track comes from pendingTrackIndex, set before the request. Pending state is cleared for
     * every code, including a denial or an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state, then
     * obtains the playlist. An expandable one is loaded by the manager; a plain one is built from
     * resources at once. While the manager is already loading, the activity waits for its
     * broadcast. Theme colors are applied last, after every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final int currentTitle = R.string.Audio73635_activity_title;
        setActivityTitle(currentTitle);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file; applyThemeColor
            // later finds it by id as a LinearLayout.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout has to contain the recycler; the calls below and many later methods use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (trackInfoItem != null);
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

        final Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation does not repeat the
        // autoplay.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack can request autoplay from launch; the track-0 flag starts cleared.
        autoPlayPending = false;

        if (!Audio73635_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73635_track_types, R.array.Audio73635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when the track info dialog is showing or being fetched;
                // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(((showingTrackInfo || gettingInfo) ? 0 : 24 * 60 * 60 * 1000));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73635/playlist_77";
                final Playlist.PlaylistExpander trackExpander = expander
                        .withResources(this, R.array.Audio73635_track_files, R.array.Audio73635_track_titles, R.array.Audio73635_track_descriptions, R.array.Audio73635_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // A non-expandable playlist is complete after build and goes straight to the
                // adapter; no manager broadcast follows.
                playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // loading, so we may need to show the progress spinner
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73635_track_types, R.array.Audio73635_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows its progress in the refresh item.
            if (Audio73635_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected boolean isAdAllowed() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the banner again in the content ad layout after the superclass loads the ad.
     */
    @Override
    public void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        activityRetained = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is. If there is a playlist it also saves its
     * playback state name and current track. The commit is synchronous.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spEditor.putString("playerState", playlist.playbackState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spEditor.commit();
                }
            }
        }
    }

    /**
     * Only expandable playlists are refreshed, and the manager's last status decides how. EXPANDED
     * re-expands from resources; SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73635_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and, when the service is bound, with its playback state. The activity field must be
     * set before execute. onPostExecute redraws the list only when an entry changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73635 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching disabled, every file counts as missing, so all downloaded flags are
                // cleared and DOWNLOADED states drop to NONE.
                final boolean cacheOkay = CachePreferences.isCacheEnabled();
                final boolean cachePendingDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, items are compared against
                        // AudioItem.empty() instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, n = activity.playlist.size(); ((i < n) && !isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(URI)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(URI);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file name is missing or empty, or
                                    // whose file is gone, loses its downloaded flag.
                                    boolean fileExists = (cacheOkay
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(URI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry left in DOWNLOADED without the flag either gets the
                                    // flag back when its file exists or drops to NONE; either way
                                    // the list is redrawn.
                                    boolean fileExists = (cacheOkay
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(URI, true);
                                    } else {
                                        activity.cacheService.setState(URI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled, and only for downloadable, non-live items.
                                if (cachePendingDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(URI, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(URI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(URI, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(URI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run; queued downloads and
                    // playing states are left as they are.
                    for (int i = 0, n = activity.playlist.size(); ((i < n) && !isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;
                            if (activity.cacheService.isInCache(URI)) {
                                boolean fileExists;
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(URI);
                                if (cacheItem.downloaded) {
                                    fileExists = (cacheOkay
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(URI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (cacheOkay
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(URI, true);
                                    } else {
                                        activity.cacheService.setState(URI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The background result is a Boolean, true when any cache entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
