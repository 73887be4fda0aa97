/*
 * Runs a playlist screen that plays tracks through a bound AudioService, shows position, title and
 * mode controls, and keeps an AudioCacheService bound for offline downloads. onCreate builds the
 * playlist from resource arrays or asks Audio73809_PlaylistManager to load or expand a saved one,
 * and the result comes back as a local broadcast that swaps in the new playlist and hands it to
 * the service. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes each of these, so every callback here may run while audioService is still null.
 * The playlist, audioService and statusText fields are shared by the receivers, click handlers and
 * dialogs. The track info flow is a fixed chain: showDialog(DIALOG_PROGRESS) leads to
 * onPrepareDialog, which starts a fetch task whose result is posted to the handler and then shown
 * with showDialog(DIALOG_TRACK_INFO).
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

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity with a playlist.
 */
public class Audio73809 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    /**
     * Our Analytics category.
     */
    private static final String ANALYTICS_CATEGORY = "Audio";

    private static boolean enabled = true;

    /**
     * Ad policy for this activity.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Ad unit id passed to the ad policy.
     */
    private static final String ADMOB_INTERSTITIAL_AD_UNIT_ID = "none";

    /**
     * Background color of the music controls area.
     */
    private int musicControlsColor;

    /**
     * For onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * While this dialog is shown, onPrepareDialog starts the track info fetch for selectedItem,
     * and each result path removes this dialog before it shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    /**
     * These group ids pick the action in onContextItemSelected, while the menu item id carries the
     * list position, so each chosen entry maps back to playlist.getItem(itemId).
     */
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids 11 to 13 and 19 act on the cache service for the selected uri, and 14 to 18 act on
     * playback of the selected index.
     */
    private static final int AUDIO_CONTEXT_MENU_OFFLINE_GET_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_OFFLINE = 12;
    private static final int AUDIO_CONTEXT_MENU_OFFLINE_STOP_GET_AND_PLAY = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_CURRENT_ONLY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int AUDIO_CONTEXT_MENU_OFFLINE_DELETE = 19;

    // Broadcast Receivers

    /**
     * AudioService Broadcast Receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * SetRingtoneService Broadcast Receiver
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * PlaylistManager Broadcast Receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Indicates whether we are bound to the AudioService.
     */
    private boolean serviceBound = false;

    /**
     * Indicates whether binding to the AudioService is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * Indicates whether we are bound to the AudioCacheService.
     */
    private boolean cacheBound;

    /**
     * Indicates whether we can set the ringtone.
     */
    private boolean canSetRingtone = true;

    /**
     * Indicates whether we can set the notification sound.
     */
    private boolean canSetNotification = true;

    /**
     * Indicates whether we can set the alarm sound.
     */
    private boolean canSetAlarm = true;

    /**
     * Indicates whether we can share the selected file.
     */
    private boolean canShare = false;

    /**
     * Indicates whether to show the share toolbar action item.
     */
    private boolean showShareAction = false;

    /**
     * The AudioService to which we are bound.
     */
    private AudioService audioService;

    /**
     * The AudioCacheService to which we are bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The playlist loader.
     */
    private PlaylistLoader playlistLoader;

    /**
     * The seekbar view.
     */
    private SeekBar seekBar;

    /**
     * The current time text view.
     */
    private TextView currentTimeView;

    /**
     * The total time text view.
     */
    private TextView totalTimeView;

    /**
     * The track title text view.
     */
    private TextView trackTitleView;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The index of the title used for the share text.
     */
    int titleIndex = -1;

    /**
     * Indicates the active tint color.
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * Indicates the inactive tint color.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Contains the current status text.
     */
    private String statusText;

    /**
     * Request code for requesting permission.
     */
    private int permissionRequest = -1;

    /**
     * Contains the current file index in case we need to request file permission.
     */
    private int permissionIndex = -1;

    /**
     * The player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The task used to sync the cache with the file system.
     */
    private Audio73809.CacheSyncTask cacheSyncTask;

    /**
     * The toast we re-use.
     */
    private Toast toast = null;

    /**
     * The root view for the track info dialog.
     */
    private View trackInfoView;

    /**
     * The scroll position for the track info dialog. Used to restore the position on rotation.
     */
    int trackInfoScrollY;

    /**
     * The track info title, for the track info dialog.
     */
    String trackInfoTitle;

    /**
     * The track info album, for the track info dialog.
     */
    String trackInfoAlbum;

    /**
     * The track info artist, for the track info dialog.
     */
    String trackInfoArtist;

    /**
     * The track info year, for the track info dialog.
     */
    String trackInfoYear;

    /**
     * The shoutcast metadata, for the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * The track info description, for the track info dialog.
     */
    String trackInfoDescription;

    /**
     * The AudioItem we are getting track info for. This must be Parcelable to maintain state.
     */
    AudioItem selectedItem;

    /**
     * Task used to get track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The url whose 7.html returned a bad response before.
     */
    volatile String lastBadHtml;

    /**
     * Indicates whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Indicates whether autoplay of the first track is pending.
     */
    private boolean autoPlayPending;

    /**
     * Indicates whether we are retaining the instance.
     */
    private boolean retainingInstance;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshItem;

    /**
     * Indicates that the refresh animation should start when the menu item is ready.
     */
    private boolean refreshing;

    /**
     * Indicates whether we need the refresh item, that is,
     * whether the playlist can expand.
     */
    private boolean needRefreshAction;

    /**
     * Indicates whether we are currently showing the track info.
     */
    boolean showingTrackInfo;

    /**
     * Our Broadcast Receiver, for listening to results from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService: state changes update buttons, progress
         * and title, position changes move the seekbar, now-playing text changes and errors set
         * the title line.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // isPlaylistActive is true only when the service's queue is this screen's playlist, so
            // broadcasts about a queue started from another playlist never touch these controls.
            if (!isPlaylistActive()) {
                // Ignore playback messages if the playlist is not active.
                return;
            } else if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");

                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw, so the service must
                // always send the name of a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:

                        // While preparing, the title comes straight from the service, since no
                        // NOW_PLAYING_TEXT_CHANGED broadcast may have arrived yet for the new
                        // track.
                        if (audioService != null) {
                            Audio73809.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing, so the pause button shows while the track
                        // buffers and the user can cancel it.
                        updatePlayButtons(true);

                        // Blinking belongs only to the paused state; each other state stops it and
                        // makes the current time visible again.
                        stopTitleBlink();

                        // The old track's progress is cleared here because the new track's
                        // duration is only read later, in updatePlayerViews on the Playing state.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        // resetProgress looks the seekbar up again if onStop cleared it, so the
                        // reset still works after a restart.
                        resetProgress();

                        updatePlayButtons(false);

                        stopTitleBlink();

                        // Clear the track title unless it shows "No Track".
                        if (statusText != null && !statusText.equals
                                (getString(R.string.no_track))) {
                            Audio73809.this.setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // updatePlayerViews reads the new duration and position from the service
                        // and schedules progressUpdater, which keeps the seekbar moving once per
                        // second while playing.
                        updatePlayerViews();

                        updatePlayButtons(true);

                        stopTitleBlink();

                        break;

                    case Paused:

                        updatePlayButtons(false);

                        // Paused is shown by blinking the current time rather than by any text
                        // change; the blink timer toggles its visibility on each tick.
                        startTitleBlink();

                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change, so any row that depends on playback
                // state redraws for the new one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seekbar max, which
                    // updatePlayerViews takes from audioService.getDuration, so the bar and the
                    // time label stay in step.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format
                            (position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the "No Track" string, which other
                // methods check for when deciding whether the title may be overwritten.
                if (text == null || text.length() == 0) {
                    text = Audio73809.this.getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Audio73809.this
                        .getString(R.string.no_track))) {
                    // While stopped, clear a status text other than "No Track".
                    text = "";
                }

                // setTrackTitle also stores the text in statusText, which is saved across restarts
                // and compared against "No Track" elsewhere.
                setTrackTitle(text);

            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Audio73809.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Our Broadcast Receiver, for listening to results from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Our Broadcast Receiver, for listening to results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                // The service's error message is shown as a long toast; the success action leaves
                // the screen unchanged.
                Toast.makeText(Audio73809.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Our Broadcast Receiver, for listening to results from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, a missing saved playlist starts an expansion, and an expansion error stops
         * the refresh animation.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // replaceQueue is computed before the playlist field is swapped, so it tests
                // whether the service's queue is empty or is the old playlist; only then may the
                // service's queue be replaced.
                boolean replaceQueue = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the playlist field, and the saved user choice must win over whatever the
                // loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static current playlist rather than
                // through the intent; a null result leaves the screen as it was.
                Playlist currentPlaylist = Audio73809_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeQueueUpdates gives the service the new playlist while keeping the
                    // service's current track, so a reload during playback does not jump to
                    // another track.
                    mergeQueueUpdates(playlist);

                    refreshList();

                    updateModeIcons();

                    // Saving right after a load writes back the modes just applied, so the stored
                    // file matches what is shown.
                    requestPlaylistSave();

                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls for the new playlist, since isPlaylistActive may have
                    // changed with the swap.
                    updatePlayerViews();

                    // updatePlayerViews stops blinking when the playlist is inactive, so blinking
                    // is started again here if the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }


            } else if ("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Create a playlist from the tracks.
                expandPlaylist();

            } else if ("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same ordering as the loaded branch: replaceQueue is tested against the old
                // playlist before the field is replaced.
                boolean replaceQueue = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio73809_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save request is sent here, since expandPlaylist already asks the manager
                    // to save after expanding.
                    mergeQueueUpdates(playlist);

                    refreshList();

                    updateModeIcons();

                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no playlist came back, so a failed or empty
                // expansion never leaves the refresh item spinning.
                stopRefreshAnimation();

            } else if ("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, or valueOf throws; a
                // missing status is ignored.
                String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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


    /**
     * Hands the replacement playlist to the service, keeping the currently playing track.
     *
     * @param replacement the replacement
     */
    private void mergeQueueUpdates(final Playlist replacement) {
        // Without a bound service there is nothing to merge, and a null replacement is never
        // handed over.
        if (audioService != null && replacement != null) {
            Playlist activeQueue = audioService.getPlaylist();

            if (activeQueue != null) {
                // The cache is cleared before the comparisons below, which then run on fresh
                // state.
                Playlist.clearCache();

                // This compares the service's queue with the playlist field, which the receivers
                // have already set to the replacement; when the two are equal, no index transfer
                // is needed.
                if (!activeQueue.isEqualTo(playlist)) {
                    // A queue from another playlist is left alone: the method returns without
                    // giving the replacement to the service, so playback of that other list
                    // continues.
                    if (!activeQueue.isSamePlaylist(replacement)) {
                        return;
                    }

                    // Get the currently playing track from the active queue.
                    int currentIndex = activeQueue.getCurrentIndex();

                    // The queue's own index is trusted only when the replacement's item at it is
                    // the one the service reports as current. Otherwise the service's item is
                    // looked up in the replacement, first as an item and then by uri. A result of
                    // -1 leaves the replacement's index unchanged, since isValidIndex rejects it.
                    if (currentIndex == -1 || !AudioItem.isSameTrack
                            (replacement.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Example: the queue reports index 3, but the replacement's item 3 is a
                        // different track and the playing item sits at index 5 in the replacement;
                        // indexOf finds 5 and the replacement's index becomes 5.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = replacement.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = replacement.indexOf
                                        (currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Transfer the currently playing track to the replacement.
                    if (replacement.isValidIndex(currentIndex)) {
                        replacement.setCurrentIndex(currentIndex);
                    }
                }

                // The replacement takes over the service's playback state, so saveListPosition
                // later stores the real state and not a default.
                replacement.playbackState = audioService.getPlaybackState();
            }

            // The service now plays from the replacement, and startPosition 0 makes a later start
            // begin at the track's beginning.
            audioService.setPlaylist(replacement);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts the refresh action item animation.
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no item to animate, so the request is stored
        // in refreshing and carried out when the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Stops the refresh action item animation.
     */
    private void stopRefreshAnimation() {
        // refreshing is cleared even when no menu exists, so a later menu creation does not start
        // a stale animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }


    /**
     * Stops the blinking and sets the current time view to visible.
     */
    private void stopTitleBlink() {
        // Making the time view visible here means a blink that stops on an invisible tick never
        // leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startTitleBlink() {
        // The timer's own runnable does the toggling; without a timer the time simply stays
        // visible.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Our blink timer, to make the current time blink while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time according to titleVisible and then flips it;
        // with titleVisible starting false, the first tick hides the time and the second shows it.
        @Override
        public void run() {
            // Do not blink if the view is not created!
            if (Audio73809.this.currentTimeView != null) {
                Audio73809.this.currentTimeView.setVisibility(Audio73809.this
                        .titleVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggle visibility for next time.
                Audio73809.this.titleVisible = !Audio73809.this.titleVisible;
            }
        }
    });

    /**
     * Indicates whether the blinking view is visible.
     */
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; task
     * listeners post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation.
     */
    private int rotation = -1;

    /**
     * Indicates which track to autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, aligns the service's queue with this
        // playlist, and then carries out any autoplay requested by the starting intent or a
        // pending flag.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only holds a reference to the service, and the null checks below cover
            // the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerViews();

            // Restarts the paused blink that onStop stopped, since no state broadcast arrives just
            // for binding.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();

                if (queue != null && queue.size() != 0) {
                    // When the service already has this playlist queued, the service's copy is
                    // adopted, so its current index and state show in the list instead of a fresh
                    // copy's.
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    // An empty service queue is filled with this playlist, so play and next work
                    // at once; autoplay is turned off so handing it over does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // Example: the activity was started with AutoPlayTrack 2 and the service is
                    // stopped, so track 2 plays; if the service is paused on another playlist it
                    // also plays, but a paused track of this playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(queue)) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is cleared whether or not it played, so later rebinds after
                    // onStart never repeat it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder type as the audio service, and
            // its data files are set up in this order each time it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73809_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing playlistLoader here drops the loader on disconnect so it is not used with a
            // lost cache service.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Used to update the progress bar UI.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position once, updates the bar and the time label, and reposts itself after
        // 1000 ms only while the service reports playing, so it stops on pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 instead of a formatted -1.
                    if
                            (position != -1) {
                        seekBar.setProgress(position);
                        Audio73809.this.setCurrentTime(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio73809.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only the mounted state allows setting sounds; read-only and removed storage both count as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The seekbar is looked up again on every call because onStop sets the field to null.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service or with another playlist playing, all controls go back to the idle
            // look and the title shows "No Track".
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // The max is set before the progress so the progress value is not clamped against an
            // old track's duration.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces only an empty title or "No Track", so an error text or
                // a newer broadcast text already shown stays put.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String timeString;

                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTime(timeString);

                int duration = audioService.getDuration();

                // A duration of -1, for example on a live stream, shows 0:00 as the total.
                timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on every call; it reads audioService and isPlaylistActive
            // when it fires, not when it was set.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek; progress set by code also fires this callback with
                    // fromUser false, and those changes must not seek the service.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // The buttons follow the service's real state here, not the last broadcast received.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Resets the seekbar and the current time.
     */
    private void resetProgress() {
        // Looked up lazily because onStop clears the field and a Stopped broadcast can arrive
        // before updatePlayerViews runs again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Fills the track info fields from the item and its shoutcast metadata.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
        // Fills the fields that onPrepareDialog shows; artist, album and year are cleared here,
        // and the file-tag listener sets them afterwards.
        String desc;

        // The empty metadata object is recognised by reference, so only the value returned by
        // TrackMetadata2.empty() counts as no data.
        if (meta != null && meta != TrackMetadata2.empty()) {
            final String lineSep = System.getProperty("line.separator");

            // With a song title, the station title and the song title are joined by two line
            // separators, so "Radio" with song "Tune" shows Radio, a blank line, then Tune.
            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep +
                        meta.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Format shoutcast info on separate lines.
            desc = getString(meta.online != 0 ? R.string
                    .metadata_status_online : R.string.metadata_status_offline) + lineSep +

                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.currentListeners), Integer.valueOf
                                    (meta.uniqueListeners)) + lineSep +

                    getString(R.string.metadata_peak_listeners, Integer.valueOf
                            (meta.peakListeners)) +
                    lineSep +

                    getString(R.string.metadata_max_listeners, Integer.valueOf
                            (meta.maxListeners)) + lineSep +

                    getString(R.string.metadata_bitrate, Integer.valueOf
                            (meta.bitrate));
        } else {
            trackInfoTitle = item.title;

            desc = "";
        }

        trackInfoShoutcast = desc;

        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        // The description comes from the playlist item in both branches, so it shows even when no
        // metadata was found.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the selected item first, so an onSaveInstanceState after this point does
     * not store a finished fetch and restart it on recreation.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
        trackInfoTask = null;

        selectedItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the handler's thread,
            // whatever thread the fetch listener calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so showing it again
                    // for the next item builds a fresh dialog and runs onPrepareDialog again.
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, meta);

                    // Scroll starts at the top for new info; only a restored dialog uses a saved
                    // scroll position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The event label records whether this url is still the one whose 7.html gave
                    // no data.
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Show Track Info", isNotLastBad
                            (item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shuffle on keeps whatever drawable is shown and only switches to the active tint; the other
     * modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both the activity's playlist and the service's queue, redraws the icon, saves the
     * choice, and shows the hint toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String hint) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list at once; turning it off only changes the
                // mode field here.
                playlist.shuffle();
            }
        }

        // The service's queue is updated on its own, since it may be a different object or a
        // different playlist.
        Playlist queue = audioService != null ? audioService.getPlaylist() : null;

        if (queue != null) {
            queue.shuffleMode = shuffleMode;

            // Shuffle the service's queue too, unless it is identical to our playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || !queue.isEqualTo(playlist))) {
                queue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the shuffle setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getSavedShuffleMode reads this value back, so the stored choice takes priority
                // over any playlist's mode from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass a null hint and show no toast; the toolbar button passes a message.
        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Each mode sets its drawable and tint: off uses the plain repeat icon inactive, all tracks
     * the plain icon active, and one track the repeat-one icon active.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));

                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                // Repeating one track is the only mode with a distinct drawable, so it can be told
                // apart from repeating all tracks without relying on color.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));

                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode directly, unlike shuffle, where the queue's field is set; both the
     * service and the playlist are updated when present.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String hint) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // getSavedRepeatMode reads this key back on every mode lookup, so the stored value
                // decides the mode shown and applied.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Updates the shuffle and repeat icons from the current modes.
     */
    private void updateModeIcons() {
        // Both lookups prefer the stored preference, so the icons show the user's choice even
        // before a playlist loads.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Looked up lazily and cached; nothing happens if the layout has no total time view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One Toast object is reused, so quick repeated presses replace the shown text instead of
     * queueing many toasts; empty or null messages are ignored.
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
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play shows unless this playlist is active and playing; for example playing true while
     * another playlist is queued still shows play, so a press starts this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPlay = !(playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);

            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives in the saved state
     * and the "No Track" checks still see it.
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
     * Applies the tint colors to the music controls.
     *
     * @param color the active tint color, or -1 to take it from the toolbar theme
     */
    private void applyColors(int color) {
        // A color of -1 means the tint comes from the toolbar theme's primary text color; without
        // a toolbar theme the previous activeTint is kept, which starts as 0xDFFFFFFF.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        // The inactive tint starts as the active one and is replaced by the toolbar theme's
        // secondary text color when a theme exists.
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
        }

        // Apply to buttons and other GUI elements.

        ImageView playView = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and times use the active tint, while shuffle and repeat use the
        // inactive one until updateModeIcons sets their mode colors.
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
     * phone service for ringtones; each failure shows a toast and stops.
     */
    private void setRingtone(int index, final int ringtoneType) {
        if (Audio73809.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                // An index outside the playlist gives a null item and the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string
                                        .unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Ringtones need a device with phone service; notification and alarm sounds
                    // are allowed without it.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;

                    } else {
                        // SetRingtoneService does the work from the item and the playlist folder,
                        // and reports back through the SetRingtoneReceiver broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string
                            .unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Sets the sound after checking the file permission, asking for it if necessary.
     *
     * @param request the request code: 1 ringtone, 2 notification, 3 alarm
     * @param index   the track index
     */
    private void requestFilePermission(int request, int index) {
        // The request and index are stored because the permission result arrives later in
        // onRequestPermissionsResult, which reads permissionIndex.
        permissionRequest = request;
        permissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog is shown first and the runtime
            // request is made only after OK; cancel or dismiss clear the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type code, 1 to 3, so
                                        // onRequestPermissionsResult can pick the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Audio73809.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequest);
                                        return;

                                    default:
                                        permissionRequest = -1;
                                        permissionIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionIndex = -1;
                            }
                        });

                return;
            }

            // Without a rationale, the permission is requested at once, with the same 1 to 3
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);

            return;
        }

        // Reached only with the permission already granted; codes 1, 2 and 3 map to ringtone,
        // notification and alarm, and any other code does nothing.
        switch (request) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after acting, so a later settings result does not repeat this request.
        permissionRequest = -1;
        permissionIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param request the request code: 1 ringtone, 2 notification, 3 alarm
     * @param index   the track index
     */
    private void requestSettingsPermission(int request, int index) {
        // Stored so onActivityResult can continue with requestFilePermission after the user
        // returns from the settings screen.
        permissionRequest = request;
        permissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; the result comes back under REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;

                            default:
                                permissionRequest = -1;
                                permissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * Looked up lazily; the blink timer and progressUpdater both act on this same cached view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index through the service and binds to it if needed; nothing plays
     * without an adapter item or a bound service.
     */
    private void playTrack(int index) {
        // Select the track by index.
        if (playlist != null) {
            // The index is set on the playlist before it is handed to the service, so the service
            // starts from the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            // The item is checked through the adapter, so an index outside the list shown gives
            // null and no playback.
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action is sent as a started-service intent with the track index, so
            // playback goes on after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

            startService(intent);

            // Bind the service if necessary.
            this.trackTitleView = null;

            // If not bound yet, the same intent is used to bind, and onServiceConnected refreshes
            // the views; when already bound they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameRes;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameRes);
    }

    /**
     * Builds the "listening to" text for the item.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the share text: "Song (Artist, Album, Year)" for whatever details exist, then the
        // uri appended for remote items, then wrapped in the listening_to string.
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

                // Example: artist "A" and year "2001" with no album give "Song (A, 2001)"; only
                // album "B" gives "Song (B)"; only a year gives "Song (2001)".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For remote items the uri is appended after a space, so a shared message carries
                // a link to the stream or file.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item without a title falls back to its uri; with neither, the text stays
                // empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text is returned unwrapped, so the callers' fallback applies.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The ad decision is delegated to the shared static policy, passing this activity's ad unit
     * id.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, ADMOB_INTERSTITIAL_AD_UNIT_ID);
    }

    /**
     * Sets the layout holding the recycler view and the music controls stub that onCreate looks
     * up.
     */
    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base activity reads its list of activity classes from this string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This screen has no navigation drawer.
     */
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73809_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return ANALYTICS_CATEGORY;
    }

    /**
     * Adds a banner into the content ad layout after the base class has loaded its ad.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the write-settings screen and continues the sound request that
     * started there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Permission is checked again because the user may return without enabling it;
                // then the stored request moves on to the file permission step.
                if (this.canWriteSettings()) {
                    // Both stored values must be set, so a result with no pending request does
                    // nothing.
                    if (permissionRequest != -1 && permissionIndex != -1) {
                        requestFilePermission(permissionRequest, permissionIndex);
                    }
                } else {
                    // Ignore the failed request and reset the requests.
                    permissionRequest = -1;
                    permissionIndex = -1;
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

    /**
     * Handles the onClick event.
     *
     * @param view the view in which the event occurred.
     */
    @Override
    public void onClick(View view) {
        // Routes taps from the music control buttons by view id; prev and next move only the local
        // selection when this playlist is not the one playing.
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts the current index, or index 0
            // when there is no playlist; without a bound service the tap is ignored and not
            // logged.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                    startService(intent);
                } else {
                    return;
                }

                String analyticsAction = "Play";

                getAnalyticsEventName();
                getString(R.string.Audio73809_activity_title);

                Analytics.logEvent(ANALYTICS_CATEGORY, analyticsAction, "Audio73809");

            } else if (id == R.id.pause) {

                // Pause and stop go through startService intents, so the service handles them the
                // same way as its notification actions.
                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // With this playlist active, the service changes track; otherwise only the
                // playlist's selection moves and the list redraws.
                if (isPlaylistActive()) {

                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {

                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));

                } else if (playlist != null) {
                    // MANUAL is passed so the playlist can treat a user skip apart from an
                    // automatic advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, using the stored preference as the
                // current mode.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R
                            .string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R
                            .string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat modes OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R
                                .string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString
                                (R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Complete a context menu selection. This is called when a context menu item is selected.
     *
     * @param item the menu item that was selected
     * @return true if processing is complete
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means no list position, which goes to the base class.
        if (item.getItemId() != -1) {
            int groupId = item.getGroupId();
            // The item id is the list position that onCreateTrackContextMenu put into menu.add.
            int index = item.getItemId();
            Intent intent;

            switch (groupId) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                case AUDIO_CONTEXT_MENU_NOTIFICATION:
                case AUDIO_CONTEXT_MENU_ALARM:

                    switch (groupId) {
                        case AUDIO_CONTEXT_MENU_RINGTONE:
                            // Write-settings access is asked for first; its result path continues
                            // with the file permission, so the user may see two prompts in a row
                            // before the sound is set.
                            if (canSetRingtone) {
                                if (canWriteSettings()) {
                                    requestFilePermission(1, index);
                                } else {
                                    requestSettingsPermission(1, index);
                                }
                            }

                            break;

                        case AUDIO_CONTEXT_MENU_NOTIFICATION:
                            if (canSetNotification) {
                                if (canWriteSettings()) {
                                    requestFilePermission(2, index);
                                } else {
                                    requestSettingsPermission(2, index);
                                }
                            }

                            break;

                        case AUDIO_CONTEXT_MENU_ALARM:
                            if (canSetAlarm) {
                                if (canWriteSettings()) {
                                    requestFilePermission(3, index);
                                } else {
                                    requestSettingsPermission(3, index);
                                }
                            }

                            break;
                    }

                    break;

                case AUDIO_CONTEXT_MENU_TRACK_INFO:

                    // The item is stored in selectedItem and the progress dialog is shown;
                    // onPrepareDialog picks the item up and starts the fetch.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            selectedItem = item2;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_SHARE:

                    // Builds a plain-text share of the item's now-playing text, falling back to
                    // listening_to with the app title when that text is empty.
                    if (canShare) {
                        String message = null;
                        intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);

                            if (item2 != null) {
                                String nowPlayingText = getNowPlayingText(item2);

                                if (nowPlayingText.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceHelper
                                            .getTitle(this, titleIndex));

                                } else {
                                    message = nowPlayingText;
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Starts a download whose finish plays the track, by handing the cache service a
                // PendingIntent for the audio service's play action.
                case AUDIO_CONTEXT_MENU_OFFLINE_GET_AND_PLAY:

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null && item2.isDownloadable()) {
                            // Live streams can't be cached.
                            if (!item2.type.isLiveStream()) {
                                // A new request code per download keeps PendingIntents apart,
                                // since the system returns an existing one for an equal intent
                                // with the same code even when the extras differ.
                                int requestCode = RequestCodes.next();

                                Playlist queue = playlist;

                                String title = item2.title;

                                Intent i = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                        null, this, AudioService.class);

                                i.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

                                i.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                                if (queue != null) {
                                    i.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", queue.id);
                                }

                                // The manager prefix and the load intent below let the audio
                                // service reload this playlist by itself when the download
                                // finishes.
                                i.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio73809_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    i.putExtra("com.dradatec.karamna.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio73809_PlaylistManager.createLoadIntent
                                        (this, "Audio73809_playlist.json");

                                // The load PendingIntent gets its own request code so it does not
                                // clash with the play PendingIntent.
                                i.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                        .getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                                if (pi != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts it with the autoplay flag and
                                    // PendingIntent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item2.uri,
                                                false, true, pi);
                                    } else {
                                        intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pi);

                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getString(R.string.Audio73809_activity_title);

                                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Audio73809");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_OFFLINE:

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null && item2.isDownloadable()) {

                            // Live streams can't be cached.
                            if (!item2.type.isLiveStream()) {

                                // Same download without autoplay: a bound service is called
                                // directly, an unbound one is started with a DOWNLOAD intent.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);

                                    startService(intent);

                                } else {
                                    audioCacheService.downloadFile(item2.uri, false);
                                }
                            }

                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_OFFLINE_STOP_GET_AND_PLAY:

                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_PLAY:
                case AUDIO_CONTEXT_MENU_PLAY_CURRENT_ONLY:

                    // Both play entries start playback from this index through playTrack.
                    playTrack(index);

                    String analyticsAction = "Play";

                    getAnalyticsEventName();
                    getString(R.string.Audio73809_activity_title);

                    Analytics.logEvent(ANALYTICS_CATEGORY, analyticsAction,
                            "Audio73809");
                    break;

                case AUDIO_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so a menu on another row cannot stop
                    // playback.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                case AUDIO_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                // For the current track, the service seeks to 0 and the stored progress is
                // cleared; for any other track only the stored progress is cleared, which needs
                // the cache service.
                case AUDIO_CONTEXT_MENU_RESET_PROGRESS:

                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;

                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress
                                        (playlist.getUri(index), 0);
                            }

                            changed = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            changed = true;
                        }

                        // Rows are redrawn only when a progress was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU_OFFLINE_DELETE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts it with the uri.
                            if (audioCacheService == null) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);

                                startService(intent);

                            } else {
                                audioCacheService.deleteFile(item2.uri);
                            }
                        }
                    }

                    break;
                }

                // Groups not handled here go to the base class; handled groups return true below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState the saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores the track info and title state, then builds,
        // loads or waits for the playlist, and finally applies colors.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73809_activity_title);

        // The music controls are inflated from a stub; if inflation gives no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and bound to onClick; a layout without one of them simply has
        // no such control.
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

        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was showing or being fetched before the restart.
        boolean restoringTrackInfo;

        // Restores the track info fields, title text and refresh flags written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the selected item on resume.
            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A stored selectedItem means a fetch was running, which counts as restoring track
            // info and changes the load age below.
            if (selectedItem != null) {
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

            // The saved title is shown at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();

        // Autoplay is read only on a fresh start, so rotating does not trigger it again.
        if (savedInstanceState == null && activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built right away from resource arrays.
        if (!Audio73809_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73809_track_types,
                    R.array.Audio73809_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // 86400000 ms is 24 hours; while track info is shown or being restored, 0 is
                // passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {
                // A fixed playlist is built in place with the shared id, the saved modes and this
                // class as owner, so isSamePlaylist can match it with the service's queue.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                playlistBuilder.id = "Audio73809/playlist_34";

                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.withResources(this,
                        R.array.Audio73809_track_files, R.array.Audio73809_track_titles,
                        R.array.Audio73809_track_descriptions, R.array
                                .Audio73809_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast brings the playlist, and only the refresh
            // item needs setting up; on a restart those flags came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73809_track_types,
                        R.array.Audio73809_track_files);
            }

            // The refresh item spins only while the manager is expanding, not while it loads.
            if (Audio73809_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes the tints come from the toolbar theme until applyThemeColor sets a color.
        applyColors(-1);
    }

    /**
     * Our custom dialogs.
     *
     * @param id the dialog id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; their content is filled in onPrepareDialog, which runs
        // each time they are shown.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a restart after
                                // closing does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        // Or clear the value if the dialog is closed without clicking ok.
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                CharSequence message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);

                // Cancelling stops a running task and forgets the item, so a late result does not
                // open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Sets up the options menu.
     *
     * @param menu the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Removes the share item unless enabled, keeps the refresh item only for expandable
        // playlists, and starts a pending refresh animation.
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);

        } else {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshItem is stored here, which lets a refresh requested before the menu existed start
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items, and handled is true if it reports so.
        handled = super.createOptionsMenu(inflater, menu) || handled;

        return handled;
    }

    @Override
    public void onDestroy() {

        // Cancels a running fetch so its listener does not post dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        selectedItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the user selection for the menu.
     *
     * @param item the selected menu item
     * @return if the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles toolbar and overflow items; shuffle items return unhandled, so the base class
        // also receives them.
        boolean handled = false;

        int itemId = item.getItemId();

        Intent intent = null;

        switch (itemId) {
            case R.id.goto_current_track:

                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Repeat choices need a playlist and are ignored without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            // Share prefers the service's now-playing text plus the uri for remote items, then the
            // playlist's current item, then the app title wrapped in listening_to.
            case R.id.share:
                String message;

                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    // The service's "No Track" text is not shared; it counts as no text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    } else {
                        nowPlayingText = "";
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText = nowPlayingText + item2.uri;
                    }
                } else if (playlist != null) {

                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(item2);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    message = getString(R.string.listening_to, ResourceHelper.getTitle(this,
                            titleIndex));
                } else {
                    message = nowPlayingText;
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the reloaded list can scroll back
                // to it.
                saveListPosition();

                expandPlaylist();

                String analyticsAction = "Refresh";

                getAnalyticsEventName();
                getString(R.string.Audio73809_activity_title);

                Analytics.logEvent(ANALYTICS_CATEGORY, analyticsAction,
                        "Audio73809");

                // Two events are logged for one refresh, one labelled and one without a label.
                Analytics.logEvent(ANALYTICS_CATEGORY, analyticsAction,
                        null);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        // An unhandled item goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playback state each time the screen leaves the front.
        saveListPosition();

        // Set true only by onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the dialogs with data before showing them, and starts fetching the track info.
     *
     * @param id     the id of the dialog as used with showDialog
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO, fills each section and hides any empty one; for DIALOG_PROGRESS,
        // starts the right fetch for selectedItem.
        super.onPrepareDialog(id, dialog);

        TextView text;

        if (id == DIALOG_TRACK_INFO) {
            // Only filled while showingTrackInfo is set; a dialog shown without it keeps the views
            // from its last preparation.
            if (this.showingTrackInfo && trackInfoView != null) {
                View heading, line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String titleText;

                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    text.setText(titleText);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown or hidden together, so an
                // empty artist leaves no stray heading or line.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist
                        );

                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);

                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A null item means nothing to fetch, and the progress dialog is removed through the
            // handler.
            final AudioItem item = selectedItem;

            if (item != null) {
                // Live streams are read through HtmlFetchTask; a url that failed before skips the
                // fetch and shows the item's own info at once.
                if (item.type.isLiveStream()) {
                    if (!isNotLastBad(item.uri)) {
                        showTrackInfo(item, TrackMetadata2.empty());
                    } else {
                        selectedItem = item;

                        final HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {

                            @Override
                            public void onMetadataLoaded(final TrackMetadata2 meta) {
                                // Remember the url when 7.html gave no usable data.
                                if (meta == null || meta == TrackMetadata2.empty()) {
                                    // The url is remembered even across restarts, so the next
                                    // request for it skips the fetch.
                                    lastBadHtml = item.uri;
                                }

                                Audio73809.this.showTrackInfo(item, meta);
                            }
                        };

                        final HtmlFetchTask task = new HtmlFetchTask(listener);

                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // stop it.
                        trackInfoTask = task;

                        task.execute(item.uri);

                    }

                    return;
                }

                selectedItem = item;

                // Assets and remote files both report tags through this listener, which shows the
                // dialog with the tags on top of the item's own info.
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        selectedItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    fillTrackInfo(item, TrackMetadata2.empty());

                                    // A tag title replaces the playlist title only when non-empty;
                                    // artist, album and year are taken as given.
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }

                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the playlist folder when one is set, so folder "audio"
                // and file "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        String assetFolderPath = (playlist != null) ? playlist.folder : null;

                        String assetPath;

                        if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                            assetPath = assetFolderPath + "/" + fileName;
                        } else {
                            assetPath = fileName;
                        }

                        // The asset is opened here, and an IOException shows the item's own info
                        // without tags.
                        task.execute(this.getAssets().openFd(assetPath));

                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        selectedItem = null;

                        if (handler != null) {
                            // Show the info that we have.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    fillTrackInfo(item, TrackMetadata2.empty());

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset files are read from their uri by RemoteInfoTask with the same
                    // listener.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                    trackInfoTask = remoteTask;

                    remoteTask.execute(item.uri);
                }
            } else {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }

                Analytics.logEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");

            }
        }
    }

    /**
     * Prepares the options menu.
     *
     * @param menu the menu
     * @return whether the menu was created or not
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleRes;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleRes = R.id.shuffle_mode_off;
                } else {
                    shuffleRes = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(shuffleRes);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem item2 = menu.findItem(R.id.repeat_mode);

        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default check, so an unknown repeat mode shows as off.
                int repeatRes = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatRes = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatRes = R.id.repeat_mode_all;

                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatRes);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestFilePermission passes, and the stored permissionIndex
        // gives the track; other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the request codes.
        permissionRequest = -1;
        permissionIndex = -1;
    }


    @Override
    protected void onRestart() {
        // For expandable playlists, a status of EXPANDED runs the expansion again, and SAVED loads
        // the file with a 24 hour maximum age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73809_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist.
                requestPlaylistLoad(86400000L);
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
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back, so track info, title and refresh state survive
        // recreation.
        super.onSaveInstanceState(outState);

        Bundle out = outState;

        // A non-null selectedItem means a fetch was running; onCreate treats its presence as a
        // track info restore.
        if (selectedItem != null) {
            out.putParcelable("GettingTrackInfo", selectedItem);
        }

        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is saved only while the dialog shows; otherwise the last stored
        // value is written under the same key below.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById
                    (R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);

        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", refreshing);
        out.putBoolean("NeedRefreshAction", needRefreshAction);

        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three receivers once per start, matching the
        // teardown in onStop, then refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindService's return value becomes cacheBound, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // serviceBinding keeps a second start before the connection arrives from binding twice.
        if (!this.serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop sets the fields back to
        // null, so no receiver is registered twice.
        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioServiceFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");

            audioServiceFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction("com.dradatec.karamna.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                    "com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter.addAction(
                    "com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistManagerFilter.addAction(
                    "com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerFilter.addAction("com.dradatec.karamna.Audio73809.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Controls are refreshed at once; if the service is not bound yet they show the idle state
        // until onServiceConnected runs.
        updatePlayerViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is sent only when the manager is not busy saving or expanding.
        if (playlistExpandable && !Audio73809_PlaylistManager.isSavingOrExpanding(this)) {
            // Only save if we are not actively expanding the playlist!
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is unbound even while binding is still in progress, so a bind
        // started in onStart never outlives the stop.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped on unbind, so the context menu falls back to
            // start intents until it connects again.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The service connection starts the blink again after the next bind if playback is paused.
        stopTitleBlink();

        // Prevent dangling.
        this.trackTitleView = null;
        this.seekBar = null;

        // The animation is stopped on leaving; onCreate or onCreateOptionsMenu start it again if
        // the manager is still expanding.
        stopRefreshAnimation();
    }


    /**
     * Indicates whether the app has permission to write settings on Marshmallow.
     *
     * @return true if we can set ringtones, notifications, or alarms
     */
    private boolean canWriteSettings() {
        // From Android M the write-settings access is granted per app in system settings; before
        // that it came with install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Permission was granted at install time.
            return true;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist, in milliseconds
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The saved playlist file is loaded by the manager service; maxAgeMillis is passed through
        // as given.
        Intent intent = new Intent("com.dradatec.karamna.Audio73809.PlaylistManager.action.LOAD",
                null, this, Audio73809_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73809_playlist.json");

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, and the
     * manager saves that object under the playlist file name.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73809.PlaylistManager.action.SAVE",
                null, this, Audio73809_PlaylistManager.class);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73809_playlist.json");

        Audio73809_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A null url counts as bad, so a live stream without a uri never starts a metadata fetch.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Indicates whether the cached file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Checks the file at the cache service's path for the name; without a bound service or
        // with an empty name it answers false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Lower-cases the category and adds a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sends an EXPAND request with the resource array ids and SAVE_AFTER_EXPANDING, and the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73809.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73809_PlaylistManager.class);

        // An empty playlist with the shared id, the saved modes and this class as owner is put in
        // the manager's slot for the manager to fill.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.id = "Audio73809/playlist_34";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio73809_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73809_track_files);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73809_track_titles);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73809_track_descriptions);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73809_track_types);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73809_playlist.json");

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation spins until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts a pending autoplay.
     */
    private void refreshList() {
        // Creates the adapter on the first call and passes the new playlist to it later, then
        // restores the scroll position and runs any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73809));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: with AutoPlayTrack 0 and the service paused on another playlist, track 0
            // plays, and the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay index, autoPlayPending alone plays the first track.
                if (!autoPlayPending) {
                    return;
                }

                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }

            // Cleared only when the service was bound; with no service, onServiceConnected handles
            // the request later.
            autoPlayPending = false;
        }
    }

    /**
     * The playlist adapter listens to item click events and takes the appropriate action.
     *
     * @param position position of item tapped
     */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, which the adapter may report for rows without a position, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio73809_activity_title);
        String analyticsAction = "Play";

        Analytics.logEvent(ANALYTICS_CATEGORY, analyticsAction, "Audio73809");
    }

    /**
     * The playlist adapter listens to long click events and creates the context menu.
     *
     * @param menu     the menu to which to add the context menu items
     * @param position position of item tapped
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row, using the row position as each item's id so
        // onContextItemSelected can find the track.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string
                            .audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs phone service as well as the flag, matching the check
                // in setRingtone.
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string
                            .audio_context_menu_ringtone);
                }

                if (canSetNotification) {
                    menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string
                            .audio_context_menu_notification_sound);
                }

                if (canSetAlarm) {
                    menu.add(AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string
                            .audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string
                            .audio_context_menu_share);
                }

            }
        }
    }


    /**
     * A named preferences file holds the shuffle and repeat modes, apart from getPreferences,
     * which holds list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the repeat mode, getting it first from the user preference, then from the
     * playlist, and if the playlist does not exist, from the service.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a mode whenever preferences exist, with OFF as default, so
        // the playlist and service fallbacks are reached only if getPrefs returns null.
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

    /**
     * Returns the shuffle mode, getting it first from the user preference, then from the
     * playlist, and if the playlist does not exist, from the service.
     *
     * @return the shuffle mode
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
     * Returns the repeat mode set by the user, or null if there are no preferences.
     *
     * @return the saved repeat mode, or NULL
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // An unknown stored string makes valueOf throw; with nothing stored the OFF default is
        // returned, never null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf
                    (prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode set by the user, or null if there are no preferences.
     *
     * @return the saved shuffle mode, or NULL
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // With nothing stored SEQUENTIAL is returned; a stored value that is not a constant
            // name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saveListPosition stored, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        // The playback state and current index are stored with the scroll position
                        // on each save.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's queue is the same
     * playlist.
     */
    private boolean isPlaylistActive() {
        return
                audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE is treated as without one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Assume the device has phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    final class CacheSyncTask extends AsyncTask<Object, Boolean,
            Object> {

        Audio73809 owner;

        /**
         * Walks the playlist and brings each cached item's offline flag and state in line with the
         * cache preferences and the service's playback; the result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Object result;

            boolean changed = false;

            if (owner.playlist != null &&
                    owner.audioCacheService != null) {

                // Offline keeping and auto-download are read once for the whole pass.
                boolean keepOffline = CachePreferences.isCacheEnabled();

                boolean keepQueued = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSamePlaylist(owner
                                    .audioService.getPlaylist());

                    // On another list the empty item stands in, so isSameAs never matches and no
                    // track counts as current.
                    AudioItem current = isCurrentList ? owner
                            .audioService.getCurrentItem() : AudioItem.empty();

                    int len = owner.playlist.size();

                    // Cancellation is checked between items, so a cancelled task stops after the
                    // item in progress.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem
                                (i);

                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item
                                    .isSameAs(current);

                            if (owner.audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(fileName);

                                // A downloaded item stays offline only when keeping is on and its
                                // file still exists; otherwise the offline flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && owner.cachedFileExists(cacheItem.fileName))) {
                                        // The offline file was not kept.
                                        owner.audioCacheService.setDownloaded(fileName, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                        // Keep offline.
                                        owner.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        owner.audioCacheService.setState
                                                (fileName,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued item is queued again, except for
                                // live streams and items that cannot be downloaded.
                                if (keepQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Re-create a pending download.
                                    if (item.isDownloadable()) {
                                        // Live streams can't be cached.
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile
                                                    (item.uri,
                                                            false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the current track of the playing list.
                                    if (!isCurrentList || !isCurrent) {
                                        owner.audioCacheService.setState
                                                (fileName, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // Update the item that is currently playing.
                            if (isCurrentList && isCurrent) {
                                // The current track's state follows the service: streaming or
                                // playing while playing, paused while paused, and unchanged when
                                // stopped.
                                if (owner.audioService.isPlaying()) {

                                    if
                                            (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState
                                                (fileName, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setState
                                                (fileName, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState
                                            (fileName, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without the service only the offline state is checked.
                    int len = owner.playlist.size();

                    // Without the service only the offline checks run, since no track can be
                    // playing.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem
                                (i);

                        if (item != null) {
                            String fileName = item.uri;

                            if (owner.audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(fileName);

                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && owner.cachedFileExists(cacheItem.fileName))) {
                                        // The offline file was not kept.
                                        owner.audioCacheService.setDownloaded(fileName, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                        // Keep offline.
                                        owner.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        owner.audioCacheService.setState
                                                (fileName,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }

            // The flag is boxed into the task's result for onPostExecute.
            result = Boolean.valueOf(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // If something changed, we need to update the visuals.
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }


    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the dark color becomes the
     * tint, with -1 meaning the toolbar theme color.
     */
    @Override
    protected final void applyThemeColor(int newColorPrimary, int newColorPrimaryDark) {
        if (newColorPrimary != -1) {
            musicControlsColor = newColorPrimary;

            LinearLayout controlsLinearLayout = (LinearLayout) findViewById
                    (R.id.music_controls);

            if (controlsLinearLayout != null) {
                controlsLinearLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyColors(newColorPrimaryDark);
    }
}
