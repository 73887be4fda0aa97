/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors their state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. Binding and registration of three local broadcast receivers happen in
 * onStart and are undone in onStop, and the receivers carry playback state, ringtone results and
 * playlist-manager results back into the activity. When the track resources need expanding, the
 * list goes through the playlist manager service (load, expand, save) and comes back through
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts; otherwise onCreate builds it straight from
 * resource arrays. Context-menu choices lead to ringtone setting (behind write-settings and
 * storage permission steps), sharing, cache downloads and playback intents. Track details are
 * fetched by async tasks while managed dialog 3 shows progress, then shown in managed dialog 2.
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
 * The activity is its own listener for the transport buttons, for playlist row clicks and for row
 * context menus; refreshPlaylistView passes it to PlaylistAdapter in those roles.
 */
public class Audio73931 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener {
    private static boolean initialized = true;
    /**
     * One ad gate is shared by every instance of this activity, because it is static; isAdAllowed
     * asks it with the placement name "none".
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();
    /**
     * Set by applyThemeColor when a control colour other than -1 arrives, and painted onto the
     * music_controls bar.
     */
    private int backgroundColor;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate. refreshPlaybackUi and the receivers compare it with the no_track string to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with the local broadcast manager. onStart
     * registers only when the field is null, and onStop unregisters and nulls it, so each
     * registration is matched by exactly one unregister.
     */
    private Audio73931.AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService accepted the cache binding, or once its connection callback ran. A
     * false value makes onStart try to bind again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio73931.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its rows, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. Each new fetch resets it to 0, and
     * onPrepareDialog reapplies it, so a rotated dialog reopens where it was.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings below feed dialog 2. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. When it is non-null it is saved as
     * "GettingTrackInfo", and onCreate then loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch. Cancelling the progress dialog and onDestroy both cancel it and clear
     * this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch returned null. isNewTrackInfoHtml then
     * skips that URL and opens the dialog with empty metadata. Declaring it volatile makes a write
     * from the fetch callback visible to other threads.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It gates loading in
     * onCreate and onRestart, saving in onStop, and whether a refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both a playlist and a service exist. The service connection
     * and refreshPlaylistView consume it and clear it.
     */
    private boolean autoPlayPending;
    private boolean isRetaining;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It stays null before the menu is built or when needRefreshAction
     * removed it, and in that case collapseRefresh only records refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as "StartProgressWhenActionReady" so that onCreateOptionsMenu can show the progress
     * view once the refresh item exists.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu. It is saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK and cancel handlers clear it. While it is true,
     * onSaveInstanceState stores the scroll offset and onCreate loads with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service connects holding the same playlist, the service's
     * instance replaces this one so its current index and state show.
     */
    private Playlist playlist;
    private PlaylistLoader serviceTask;
    /**
     * The views below are looked up lazily by their setters. onStop nulls seekBar and
     * trackTitleView, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int fallbackTitleId = -1;
    /**
     * A sound-type code (1 ringtone, 2 notification, 3 alarm) and a playlist index that wait for a
     * permission result; -1 in both means nothing is pending. The pair outlives the dialogs and
     * the settings screen and is cleared once it is used or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast;
    /**
     * The primary colour tints the transport buttons, the time labels and active mode icons. The
     * accent colour below tints the shuffle and repeat icons when they are off. applyThemeColors
     * sets both.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound follows the connection callbacks. bindingRequested is set before bindService so
     * that a second onStart does not bind twice and onStop still unbinds while the callback is
     * outstanding.
     */
    private boolean serviceBound;
    private boolean bindingRequested;

    /**
     * These flags decide which entries the track context menu offers and which choices
     * onContextItemSelected acts on. Sharing is off by default.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    private boolean showShareAction;
    /**
     * Flipped on each blink tick to alternate the current-time label between invisible and
     * visible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor. Fetch callbacks post their UI work through it, so that work runs
     * on the thread that built the activity.
     */
    private final Handler handler;
    /**
     * Screen rotation read in onCreate; -1 means none has been recorded.
     */
    private int lastRotation;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Drives the blinking of the current-time label while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Updates the seek bar and time label once a second while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Compares the storage state with the platform's "mounted" value, which is
     * Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Shows the progress action view on the refresh item, or remembers to do so once the menu exists.
    private void collapseRefresh() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.refreshProgressPending = pending;
    }

    /**
     * Hides the refresh progress view and drops any deferred request for it. It runs when
     * expansion ends or fails, and in onStop.
     */
    private void expandRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * The connections, blink timer and progress runnable are built once per instance, so the same
     * objects are handed to bindService and unbindService and to postDelayed.
     */
    public Audio73931() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindingRequested = false;
        this.ringtoneOptionEnabled = true;
        this.notificationOptionEnabled = true;
        this.alarmOptionEnabled = true;
        this.shareOptionEnabled = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Called when the playback service binds. It adopts the service, brings the UI and its
        // playlist in line with the activity, and consumes any pending autoplay request.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, and get() can return null. That
                // is why the checks below test audioService before using it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service already paused on this activity's list makes the current-time label
                // start blinking right away.
                if (audioService != null && isServiceOnPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciles the two lists. If the service holds a non-empty list with the same
                // identity, the activity adopts the service's instance and points the adapter at
                // it. If the service list is empty or null, the activity's list is pushed to it.
                // If the service holds a different list, both keep their own.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Each handover or adoption clears the service's start position and
                            // its autoplay flag.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An autoplay index from the intent plays only when the service is preparing
                    // or stopped, or is paused on another list. For example, AutoPlayTrack=2 while
                    // the service is paused on this same list does not restart playback. Either
                    // way the request is cleared.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isPreparing() || audioService.isStopped()
                                || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Redraws the shuffle and repeat icons, because getShuffleMode and getRepeatMode
                // can fall back to the service's modes.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // When the cache service binds, it makes "audio_cache.dat" the active cache file and
        // merges the per-activity "Audio73931_cache.dat" into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Audio73931_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                serviceTask = null;
            }
        };
        // Starting with blinkVisible false, the first tick hides the label and sets the flag to
        // true, and the next tick shows it again, so the label alternates once per tick.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility = !blinkVisible ? View.INVISIBLE : 0;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position and shows it. A position of -1 means unknown: the bar is set
        // to -1, which clamps to 0, and the label shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar == null) {
                    return;
                }

                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself only while the service is playing, so a pause ends
                // the loop. refreshPlaybackUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * A colorControlNormal of -1 leaves the bar's background alone. The accent is passed on to
     * applyThemeColors, where -1 means the toolbar theme is looked up.
     */
    @Override
    protected final void applyThemeColor(int colorControlNormal, int colorAccent) {
        if (colorControlNormal != -1) {
            this.backgroundColor = colorControlNormal;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColors(colorAccent);
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
     * and the item id carries the playlist index. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. With no item, only the generic
                // title is set.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices reporting a phone radio; see
            // hasTelephony.
            if (this.ringtoneOptionEnabled && this.hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationOptionEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmOptionEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareOptionEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Negative positions, such as the RecyclerView NO_POSITION value of -1, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getString(R.string.Audio73931_activity_title);
        // Logs category "Audio", action "Play" and this activity's name as the label. The same
        // triple is logged on every play path in this class.
        Analytics.logEvent("Audio", "Play", "Audio73931");
    }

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
        return this.getString(R.string.Audio73931_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // The shared static gate decides whether ads may show here.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // Loads the base content ad first, then places a banner into contentAdLayout.
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the MANAGE_WRITE_SETTINGS screen that requestWriteSettings
     * opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If the permission is now granted and a pair is pending, the flow resumes at
            // requestRingtoneAccess, which checks storage permission next. If it is still denied,
            // the pair is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtoneAccess(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Hands the activity's list to the service and starts the PLAY action at the current
            // index, or at 0 when there is no playlist. startService, rather than a call on the
            // binder, lets playback outlive the binding.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIdx = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIdx);
            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
            eventName();
            this.getString(R.string.Audio73931_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73931");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Pause and stop are sent as service intents, so the service handles them the same way
            // as requests from other callers.
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(stopIntent);
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local cursor moves and the rows redraw; nothing starts playing.
            if (this.isServiceOnPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(prevIntent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors the previous-track branch: the service advances if it owns this list,
            // otherwise the local list advances with reason MANUAL.
            if (this.isServiceOnPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(nextIntent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index and the group id selects the action. Items with id -1 do
     * not come from the track menu and go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item first, because onPrepareDialog(3) reads pendingTrackItem to
        // start the fetch when the progress dialog appears.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm first need WRITE_SETTINGS, which is checked on API
            // 23 and up. requestRingtoneAccess then deals with storage permission. These codes 1,
            // 2 and 3 later map to ringtone types 1, 2 and 4.
            case 1:
                if (this.ringtoneOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                }
                break;
            // Sharing sends a plain-text SEND intent. If buildNowPlayingText gives an empty
            // string, the text falls back to listening_to with the fallback title.
            case 4:
                if (this.shareOptionEnabled) {
                    Intent popupIntent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlayingText = this.buildNowPlayingText(audioItem);
                            String shareText = nowPlayingText;
                            if (nowPlayingText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, this.fallbackTitleId));
                            }

                            popupIntent = new Intent("android.intent.action.SEND");
                            popupIntent.setType("text/plain");
                            popupIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                    }

                    if (popupIntent != null) {
                        this.startActivity(popupIntent);
                    }
                }
                break;
            // Group 11 downloads and then plays. A PLAY intent for this index, playlist id,
            // manager prefix and title is wrapped in a PendingIntent and handed to the cache,
            // which fires it after the download. Live streams and non-downloadable items are
            // skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent made here draws its own request code from
                        // RequestCodes.next(), one for the play intent and one for the playlist
                        // load intent.
                        int requestCode = RequestCodes.next();
                        Playlist pl = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73931_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }

                        // The play intent also carries a service PendingIntent that loads
                        // "Audio73931_playlist.json", so the playlist can be rebuilt when the
                        // download finishes.
                        Intent loadPlaylistIntent = Audio73931_PlaylistManager.createLoadIntent(this, "Audio73931_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playServiceIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playServiceIntent);
                            } else {
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playServiceIntent);
                                this.startService(intent);
                            }
                            eventName();
                            this.getString(R.string.Audio73931_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73931");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent popupIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            popupIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            popupIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            this.startService(popupIntent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only while the cache service is bound; there is no
            // intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                this.playTrack(position);
                eventName();
                this.getString(R.string.Audio73931_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73931");
                break;
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // list the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 restarts a track. The current track on the service's list is sought to 0
            // and its cached progress reset. Any other track only has its stored progress reset,
            // and only when the cache service is bound. The rows redraw if either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean resetAdapter = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        resetAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        resetAdapter = true;
                    }

                    if (resetAdapter) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to super. Known groups return true even when their option flag or
            // a null check stopped them.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters: inflate the controls, wire the buttons, set up the list, restore saved
     * state, read the autoplay extra, then load or build the playlist, which can already use the
     * restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio73931_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // Hides the stub and frees its space.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views, so each lookup happens only when its field is null.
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the track-info and refresh state saved in onSaveInstanceState. A saved pending
        // item means a fetch was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                // Puts the restored title back on screen and into statusText.
                this.setTrackTitle(this.statusText);
            }

            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay index is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if (savedInstanceState == null && intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the playlist manager is not busy loading, the playlist is started here. Otherwise a
        // load from an earlier instance is still running and its broadcast will deliver the list.
        if (!Audio73931_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio73931_track_types,
                R.array.Audio73931_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. A load that follows an open or
                // pending track-info dialog passes 0 instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Without expansion the list is built synchronously from the four resource arrays,
                // with the same id and source as expandPlaylist and the saved shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73931/playlist_35";
                expander = expander.withResources(this,
                    R.array.Audio73931_track_files,
                    R.array.Audio73931_track_titles,
                    R.array.Audio73931_track_descriptions,
                    R.array.Audio73931_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // During a manager load, expandability is computed again only on a fresh start,
            // because a restored bundle already holds it. If the manager is expanding, the refresh
            // progress is shown.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio73931_track_types,
                    R.array.Audio73931_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio73931_PlaylistManager.isExpanding(this)) {
                this.collapseRefresh();
            }
        }

        // The hardware volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the rotation the activity was created in.
        WindowManager mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        if (mDisplay != null) {
            this.lastRotation = mDisplay.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track details and 3 shows fetch progress. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is inflated with no parent because the AlertDialog hosts it. Both OK
                // and cancel clear showingTrackInfo, so later saves stop storing the scroll
                // offset.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh one. A cancel with no task running changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is shown as an always-visible action only when showShareAction is set;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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

        // The refresh item is kept only when needRefreshAction is true, and a deferred progress
        // request is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                this.collapseRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any fetch and drops references. The unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Shuffle items return false, so super sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This choice always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can reopen
                // there.
                this.saveListState();
                this.expandPlaylist();
                eventName();
                this.getString(R.string.Audio73931_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73931");
                Analytics.logEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            // Builds the share text. With a service track it is listening_to plus the service's
            // now-playing text, unless that text is the no_track placeholder, followed by the URL
            // when it may be shown. Otherwise it uses the local current item, and if still empty
            // the fallback title.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = this.audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.fallbackTitleId))
                        : shareText;
                Intent popupIntent = new Intent("android.intent.action.SEND");
                popupIntent.setType("text/plain");
                popupIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(popupIntent);
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }

        // The super call runs only for items this method did not handle.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.isRetaining = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // The title row is always shown, with track_has_no_title when the title is
                    // empty.
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View dividerTopView = this.trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, shoutcast, description) shows
                // its heading, line and text only when its string is non-empty, and hides all
                // three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                dividerTopView = this.trackInfoView.findViewById(R.id.album_heading);
                dividerView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                dividerTopView = this.trackInfoView.findViewById(R.id.year_heading);
                dividerView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                dividerTopView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                dividerTopView = this.trackInfoView.findViewById(R.id.description_heading);
                dividerView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the new
                            // description text is in place, and restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio73931.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dividerTopView != null) {
                        dividerTopView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets server metadata, a local asset gets tags read from its file
            // descriptor, and any other item gets tags read from its URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL that failed last time is not fetched again; the dialog opens at once
                    // with empty metadata.
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlFetchTask.Listener statusCallback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // A null result marks this URL as bad before showTrackInfo runs,
                                // so the log label reflects this fetch.
                                if (metadata == null) {
                                    lastBadTrackInfoHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        HtmlFetchTask statusTask = new HtmlFetchTask(statusCallback);
                        this.trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                this.pendingTrackItem = item;
                TrackInfoTask.Listener tagsCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        // The callback clears the task and item, then posts the UI work through
                        // the handler, so dialogs change on the thread that created the activity.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The tag title wins; an empty or null one falls back to the
                                    // item's own title. The shoutcast section is blanked so it
                                    // stays hidden for file tracks.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws for missing assets and for assets stored compressed. The
                        // catch then shows the dialog with the item's own title and description
                        // only.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask httpTask = new RemoteInfoTask(tagsCallback);
                this.trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to fetch. The progress dialog is removed through the
            // handler and the failure is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Each time the menu opens, the submenu entry matching the current shuffle mode and repeat
     * mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem setMenuItem = shuffleMenu.findItem(menuItemId);
                if (setMenuItem != null) {
                    setMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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

                MenuItem setMenuItem = repeatMenu.findItem(menuItemId);
                if (setMenuItem != null) {
                    setMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound-type code stored by requestRingtoneAccess. A grant starts the
     * service with ringtone type 1, 2 or 4. For example, alarm for row 5 has code 3 and leads to
     * startSetRingtoneService(5, 4).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType;
        int itemIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 1;
                    itemIndex = this.pendingItemIndex;
                    this.startSetRingtoneService(itemIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 2;
                    itemIndex = this.pendingItemIndex;
                    this.startSetRingtoneService(itemIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 4;
                    itemIndex = this.pendingItemIndex;
                    this.startSetRingtoneService(itemIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared whatever the result, including for request codes handled by
        // super.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again, SAVED reloads with the
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73931_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks a configuration-change retain; onPause clears it.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is running, and its presence forces a fresh
        // load on recreate.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing. Otherwise the key is absent
        // and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers, then draws the current playback
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a refused bind is tried again on the next
            // onStart.
            this.cacheBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // bindingRequested is set before binding, so onStop unbinds even if the connection
        // callback has not arrived yet.
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Playback broadcasts: state, now-playing text, position, track change and error. All of
        // them go through the in-process LocalBroadcastManager.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio73931.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results: success and error.
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio73931.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // With no service bound yet, this shows the idle state: a disabled bar, "0:00" times and
        // the no_track title.
        this.refreshPlaybackUi();
    }

    /**
     * Teardown order: stop blinking, save an expandable playlist unless a save is already running,
     * cancel the sync task, unbind both services, unregister the receivers, drop cached views and
     * hide the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        this.resetTimeDisplay();
        if (this.playlistExpandable &&
                !Audio73931_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindingRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // A null seekBar also makes progressUpdater return early, ending its once-a-second loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.expandRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the primary colour becomes the toolbar theme's primary text colour; if the theme
     * attribute is missing, the previous primary colour stays. The accent is the theme's secondary
     * text colour, or equals the primary colour when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackDescription = (TextView) this.findViewById(R.id.track_title);
        if (trackDescription != null) {
            trackDescription.setTextColor(this.primaryColor);
        }

        TextView currentTimeNumber = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeNumber != null) {
            currentTimeNumber.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeNumber = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeNumber != null) {
            totalTimeNumber.setTextColor(this.primaryColor);
        }
    }

    /**
     * Accepts ringtone-type codes (1 ringtone, 2 notification, 4 alarm), not menu codes. A 3
     * reaches the default branch and throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundTypeNameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    soundTypeNameId = R.string.ringtone;
                    break;
                case 2:
                    soundTypeNameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            soundTypeNameId = R.string.alarm_sound;
        }

        return this.getString(soundTypeNameId);
    }

    /**
     * A null URL counts as not new, so no fetch is started for it.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(this.lastBadTrackInfoHtml);
    }

    /**
     * The gate used by most UI updates and by the playback receiver: the service must exist and
     * hold a list with the same identity as the activity's.
     */
    private boolean isServiceOnPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Resolves the name through the cache service and checks that the file exists on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to load "Audio73931_playlist.json" with the given max age. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73931.PlaylistManager.action.LOAD", null, this, Audio73931_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73931_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The pair is stored first because the permission result only returns the request code, which
     * here is the sound type. The flow is then one of three: a rationale dialog, a direct
     * permission request, or, when already granted, an immediate start that clears the pair.
     */
    private void requestRingtoneAccess(int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of showConfirmDialog. BUTTON_POSITIVE
                        // asks for the permission and keeps the pending pair for the result
                        // callback. BUTTON_NEGATIVE, or any other value, drops the pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio73931.this,
                                        new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                this.showConfirmDialog(msg, onClick, onCancel);
                return;
            }
            // No rationale is needed, so the system dialog is requested directly with the sound
            // type as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Maps menu codes to ringtone types: 1 → 1, 2 → 2, 3 → 4.
        switch (soundType) {
            case 1:
                this.startSetRingtoneService(itemIndex, 1);
                break;
            case 2:
                this.startSetRingtoneService(itemIndex, 2);
                break;
            case 3:
                this.startSetRingtoneService(itemIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so only newer versions are checked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Explains why WRITE_SETTINGS is needed. OK opens the system screen for this package with
     * request 50 and keeps the pair for onActivityResult; cancel drops it.
     */
    private void requestWriteSettings(int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        this.showConfirmDialog(msg, onClick, onCancel);
    }

    /**
     * A phone type of 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony for type 1. Each failure shows a toast. The item, folder and type then go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item;
            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the local cursor, takes the item from the adapter, hands the list to the service and
     * starts PLAY at that index. Nothing happens without an item or a service reference.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemIndex);
            this.startService(playIntent);
            // Nulling the title view makes refreshPlaybackUi rewrite the title, because its title
            // condition checks for a null view.
            this.trackTitleView = null;
            // If the connection dropped while the reference survived, the service is bound again
            // with the play intent, and the UI refresh waits for the connection callback.
            if (!this.serviceBound) {
                this.bindingRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with the accent colour. SHUFFLE keeps the
     * current drawable and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it. The service list gets the same mode, and is
     * shuffled only when its order differs from the local list. For example, when both are the
     * same instance, hasSameOrder is true after the local shuffle and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Menu paths pass null and show no toast; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon tinted with the accent colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the repeat icon, both tinted with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, then redraws the icon and stores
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
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which value.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The Toast is made once with empty text and then reused; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause shows only when playing on this activity's list. Play shows otherwise, so exactly one
     * of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isServiceOnPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, default 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Chooses between two states. With the service on this list, the bar is enabled and filled
     * from the service and the once-a-second loop starts. Otherwise everything resets to idle and
     * the rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isServiceOnPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached, no title is set, or the
                // no_track placeholder is showing, so a message set by a receiver is not
                // overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int progress = this.audioService.getCurrentPosition();
                String time;
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                this.setCurrentTimeText(time);

                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows "0:00".
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isServiceOnPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetTimeDisplay();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops blinking and leaves the label visible. This only happens once the label has been
     * found, because blinking only matters after that.
     */
    private void resetTimeDisplay() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Finds the bar if needed, zeroes it and shows "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the title survives into the saved
        // state.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Builds "title (album, artist, year)" followed by the URL for now-playing items.
    private String buildNowPlayingText(AudioItem item) {
        // For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
        // 1999)". A visible URL appends " " and the URI. An empty title uses the URI alone, and if
        // that is empty too the result is "", with no listening_to wrapper.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Here the title is always non-empty, so a visible URL is always preceded by a
                // space.
                text = item.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Prepares the dialog fields for a live stream. Without metadata, or with the shared empty
     * instance (compared by reference), only the item title and description remain.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title from the server goes under the item title, after two line separators.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The shoutcast section has five lines: online or offline status, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so those sections stay hidden for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills and
     * opens dialog 2, and logs whether the URL is marked bad. A null fetch result has already set
     * lastBadTrackInfoHtml, so it logs "Invalid 7.html".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty expander-built playlist as the manager's current list, then asks the
     * manager to expand the four resource arrays into "Audio73931_playlist.json" and save
     * afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides the progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio73931.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73931_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73931/playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio73931_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73931_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73931_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73931_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73931_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73931_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.collapseRefresh();
    }

    /**
     * The adapter is created on first use; after that only its list is swapped. Autoplay fires
     * only while the service is preparing (or stopped, for a track index), or while it is paused
     * on another list. In every case the request is used up.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }

        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio73931));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved scroll position is applied after the adapter holds the new list, so the index
        // refers to the new rows.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isStopped()
                        || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service with no list simply receives the
        // new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Clears Playlist's shared cache before the comparisons below.
                Playlist.clearCache();
                // Callers assign the new list to this.playlist first, so this usually compares the
                // service list with the new list; when they are equal, no index work is needed.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A service playing a different playlist is left untouched and keeps its own
                    // list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while, in the new list, it
                    // points at the item the service is playing. Otherwise the playing item is
                    // looked up in the new list, first as an item and then by URL. If neither
                    // lookup finds it, the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service is at index 4 playing X, and the reloaded list has
                    // X at 6: getItem(4) is not X, so indexOf finds 6 and that becomes the current
                    // index.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Publishes the current list through the manager's static slot, then asks for a save to
     * "Audio73931_playlist.json"; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73931.PlaylistManager.action.SAVE", null, this, Audio73931_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73931_playlist.json");
        Audio73931_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private SharedPreferences getAudioPrefs() {
        // The preferences file name is shared by name, so its stored modes apply wherever it is
        // opened.
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text
     * is not a constant name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The saved preference comes first. The playlist, the service and then SEQUENTIAL are used
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = this.readSavedShuffleMode();
        if (retval == null) {
            if (this.playlist != null) {
                retval = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                retval = this.audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Resolves the repeat mode in the same order as getShuffleMode, with OFF as the last default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = this.readSavedRepeatMode();
        if (retval == null) {
            if (this.playlist != null) {
                retval = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                retval = this.audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * A success broadcast is ignored; an error shows the message extra as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73931.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlist manager results to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is skipped when it is absent or
                // holds a list other than the activity's old one. A service with no list still
                // receives the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73931_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved shuffle and repeat modes, is synced into the
                    // service, shown, and saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true with a non-null service, so the call is
                        // reached only when a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // A service already paused on this list starts the blink, as on bind.
                    if (audioService != null && isServiceOnPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // With no stored playlist to load, it is rebuilt from resources.
            if ("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Applies the expanded list like a load but without a save here, because the expand
            // request already asked for saving after expanding. The refresh progress is then
            // hidden.
            if ("com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73931_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                expandRefresh();
                return;
            }

            // Only ERROR broadcasts with status ERROR_EXPANDING hide the progress; an unknown
            // status name makes valueOf throw.
            if (!"com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            expandRefresh();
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
     * Ignores every broadcast unless the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state name goes through valueOf, so the extra must hold a PlaybackState
                // name. Preparing shows the title and pause button and zeroes the time, Stopped
                // resets the bar and clears the title, Playing refreshes everything, and Paused
                // starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        // A stopped service clears the title unless the no_track placeholder is
                        // shown, which then stays.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent
                            .getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a real title is shown becomes "", so a stopped track does not
                // bring back a title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED is ignored; an ERROR shows its message as the title when present.
            if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles each cache entry with the disk, the cache setting and the service's playback
     * state on a background thread, reading the activity's fields there. The activity field must
     * be set before execution. It returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73931 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean onServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off the service's list, the current track is compared against
                    // AudioItem.empty().
                    AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cache = activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is missing or whose cache is disabled is
                            // marked not downloaded. An unpinned DOWNLOADED entry is re-marked
                            // downloaded if its file exists, or reset to NONE otherwise, and both
                            // count as a change.
                            if (cache.pinned) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cache.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState state = cache.state;
                            // A QUEUED entry starts downloading when auto-download is on and the
                            // item is downloadable and not live.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!onServicePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current track mirrors the service: STREAMING or PLAYING while it
                        // plays, PAUSED while paused. Any other state leaves the entry unchanged.
                        if (onServicePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, newState);
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded and pinned reconciliation runs;
                    // playback states are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cache = activity.cacheService.getCacheItem(uri);
                            if (cache.pinned) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cache.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheServ = activity.cacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean status = (Boolean) result;
            // The rows redraw only when the task was not cancelled, something changed and the list
            // view still exists.
            if (!isCancelled() && status && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
