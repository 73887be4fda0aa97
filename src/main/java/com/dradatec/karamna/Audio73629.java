/*
 * Runs an audio player screen that shows a track list, drives a separately bound playback service
 * through action intents, and mirrors that service's state in its play, pause, seek and title
 * controls. The list is either built straight from resource arrays or, when expandable, handled by
 * Audio73629_PlaylistManager, which loads, expands and saves it in the background and answers with
 * local broadcasts. onStart binds the playback and cache services and registers three receivers,
 * and onStop saves the list, unbinds and unregisters, so every service call checks its reference
 * first. Track context-menu entries carry the row position as item id and the action as group id,
 * covering info dialogs, sound settings behind two permission steps, sharing, downloads and cache
 * edits. Shuffle and repeat modes persist in shared preferences and are applied to both the local
 * list and the service's list.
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
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter rows lead to
 * onTrackClicked and onCreateTrackContextMenu. Most fields below hold state that has to outlive a
 * single callback: between a bind and its connection, between a broadcast and the next control
 * update, or between a managed dialog being requested, created and prepared, and across recreation
 * through the saved bundle.
 */
public class Audio73629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener,
        PlaylistAdapter.ItemClickListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one ad policy object; isAdAllowed asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
    /**
     * Passed to ResourceHelper.getTitle to build the fallback share text when a track yields no
     * text; this class does not assign it after initialization.
     */
    int stationId = -1;
    /**
     * Together with pendingTrackIndex, holds a sound request (1 ringtone, 2 notification, 3 alarm)
     * and its row while the write-settings screen, the confirm dialog or the storage permission
     * prompt is open. -1 in both means nothing is pending; each way out of those prompts resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created in onCreate, so it exists before onStart registers the three receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose track info is being fetched behind progress dialog 3. It is set before
     * showDialog(3), cleared when the fetch reports or the activity is destroyed, and saved under
     * GettingTrackInfo so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * Reference to the bound playback service; null until the first onServiceConnected and again
     * after onDestroy, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set just before
     * bindService so onStart and playTrack do not bind again while a connection is pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound cache service; cacheBound first takes bindService's return value in onStart and is set
     * again when the connection arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Toggles the elapsed-time text between visible and invisible on each tick while playback is
     * paused. It does nothing until setCurrentTimeText has looked up and cached currentTimeView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own at pause or stop. onStop nulls seekBar,
     * which also ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar then receives the same
                // -1 and the text reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Contents of track info dialog 2. They live in fields because onPrepareDialog builds the
     * dialog from them and onSaveInstanceState carries them across recreation; trackInfoScrollY
     * brings back the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last live stream whose metadata fetch returned null or the empty metadata.
     * onPrepareDialog skips fetching that URI again and shows the item without metadata; it is
     * saved as LastBad7Html.
     */
    volatile String bad7Html;
    /**
     * Root of dialog 2's inflated layout; onPrepareDialog and onSaveInstanceState look up its
     * child views through it.
     */
    private View trackInfoView;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * Whichever of onServiceConnected and refreshPlaylistView first runs with both a list and a
     * service consumes it, together with autoStartPending.
     */
    private boolean autoStartPending;
    private int autoPlayTrack = -1;
    /**
     * Cancelled in onStop so its background pass does not keep running after the services are
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * True when the track resources describe a list that Audio73629_PlaylistManager must load or
     * expand; it chooses between the manager path and the static list and gates saving and
     * restarting.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the progress, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    private PlaylistLoader pendingEntry;
    private boolean retainedOnConfigChange;
    /**
     * Cached track title view. playTrack and onStop null it, which makes updateMusicControls take
     * the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Whether the options menu keeps its refresh item; only expandable lists set it.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the current options menu, or null before the menu exists or when refresh is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and it is
     * saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Switches for the sound and share entries of the track context menu; with shareEnabled false
     * as initialized, neither the share entry nor group 4 acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Background color given to the controls bar by applyThemeColor.
     */
    private int controlsColor;
    /**
     * Tints for active controls and for idle shuffle and repeat indicators; they start at a fixed
     * value until applyThemeColors replaces them from the toolbar theme or a given color.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * When true the share action stays in the toolbar; otherwise onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * On connect, takes the cache service from the binder, points it at the shared cache file and
     * merges this screen's own cache file into it. On disconnect it clears cacheBound and
     * pendingEntry; onStop is where audioCacheService is nulled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose serviceReference holds an
            // AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73629_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingEntry = null;
        }

    };
    /**
     * On connect, takes the playback service, syncs the controls, reconciles the service's list
     * with this screen's and runs any pending autoplay; a disconnect only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs first so the controls show whatever the service was already doing before this
            // screen bound.
            updateMusicControls();

            // A service already paused on this list resumes the time blink, as a Paused broadcast
            // would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's list may be replaced below, so "paused on another
                // list" refers to the list the service held at bind time. It allows autoplay while
                // preparing, when idle, or when paused on another list, and leaves a service that
                // plays, or is paused on this list, alone.
                boolean autoPlayAllowed = audioService.isPreparing() || (!audioService.isPlaying() && !audioService.isPaused())
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no list or an empty one takes this screen's list, with autoplay
                // off and start position 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so the adapter shows its current index and state rather
                    // than a separate copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over a plain auto start. Both are
                // cleared once used, so a later rebind does not start playback again. The track
                // plays under the same guard as setupPlaylistView.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Icons are redrawn once connected because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public String[] getActivityClasses() {
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return this.getString(R.string.Audio73629_activity_title);
    }

    @Override
    protected boolean isAdAllowed() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If writing is now allowed and a request is pending, it
     * continues to the storage permission step; if not, the pending request is dropped. Every code
     * is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * setTrackAsSound refuses to start SetRingtoneService unless external storage reports mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view as progress. Without the item yet, refreshInProgress
     * records the request for onCreateOptionsMenu; with it, the flag is cleared because progress
     * is already showing.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }

        refreshInProgress = pending;
    }

    /**
     * Collapses the progress view when the item exists and clears the pending flag either way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Dispatches the controls bar buttons by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so it switches
                    // the service to this list even if it was on another; the index sent is the
                    // list's current index, or 0 with no list.
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio73629_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73629");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous goes through the service so playback
                // moves; otherwise only the local current index moves and the rows redraw to show
                // it.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same routing as previous: the service advances when it plays this list,
                // otherwise the local list advances with the MANUAL reason and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; each switch toasts
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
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
     * The item id carries the row position and the group id the action. An id of -1 and unknown
     * groups go to super; handled groups return true even when a guard inside stops them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. Without
            // write-settings access the system screen is requested first; with it, the storage
            // permission step follows. Each is ignored while its switch is off.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            // Shares the chosen row's now-playing text, or listening_to with the station title
            // when the row yields none; a missing list or item only toasts.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message;
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns empty for an item with neither title nor
                            // URI, which is when the station title is used.
                            if (nowPlaying.length() == 0) {
                                String s = ResourceHelper.getTitle(this, stationId);
                                message = getString(R.string.listening_to, s);
                            } else {
                                message = nowPlaying;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a non-live downloadable row and plays it afterwards. The play
            // intent, with index, playlist id, manager prefix, optional title and a PendingIntent
            // that makes the manager load the saved list file, is wrapped in a PendingIntent for
            // the cache service to fire.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), because
                        // PendingIntents that differ only in extras and share a request code
                        // resolve to the same intent.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73629_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio73629_PlaylistManager.createLoadIntent(this, "Audio73629_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same URI and autoplay intent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio73629_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73629");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Group 12 only downloads, with the same downloadable and non-live checks, through the
            // bound service or a DOWNLOAD intent without autoplay.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the row, the same as a click.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getString(R.string.Audio73629_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73629");
            }
            break;
            // Pause and stop act only when the row is the service's current track on this same
            // list, so the entry on any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            // Restarting the current track seeks the service to 0 and clears its cached progress;
            // for any other row only the cached progress is cleared, which needs the cache
            // service. Rows redraw only when something changed.
            case 18: {
                boolean refreshList = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Group 19 deletes the row's cached file through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A non-empty result is wrapped in the listening_to format; an empty one stays empty. For
     * example, title "T" with artist "A" and album "B" gives "T (A, B)", and the URI is appended
     * when the item shows it. With no title only the URI is used. A null item gives an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = title;
                // The parentheses hold whichever of artist, album and year are non-empty, joined
                // by comma and space; with only a year "Y" the text is "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isUrlVisible()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                // A row without a title falls back to its URI alone; a null or empty URI leaves
                // the result empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        String s = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: controls and list views first, then saved state, then the launch
        // intent's autoplay request, then either a manager request or a static list, and finally
        // volume stream, banner and tints.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73629_activity_title);

        // Replaces the music_controls stub with the controls layout; with NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up here and cached; later helpers look them up again when these are
        // still null.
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

        // playlistView is used without a null check here and in several helpers, so the layout
        // must contain the recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        // On recreation the dialog contents, status text and refresh flags come back from the
        // bundle; a saved pendingItem marks track info as being restored even if the dialog was
        // not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            bad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // setTrackTitle also writes statusText, so this puts the saved title back on screen.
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
        // Autoplay is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is not already loading or expanding, an expandable list is requested
        // from its saved file and a fixed list is built from resources otherwise. While track info
        // is being restored the load passes a maximum age of 0 instead of the usual one.
        if (!Audio73629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73629_track_types, R.array.Audio73629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed list gets the same id, stored modes and owner class that
                // expandPlaylist uses, and is shown at once without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73629/playlist_67";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio73629_track_files,
                        R.array.Audio73629_track_titles, R.array.Audio73629_track_descriptions,
                        R.array.Audio73629_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A busy manager will deliver its result to playlistReceiver. On a fresh start the
            // expandable flags still have to be computed here, while recreation already took them
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73629_track_types,
                        R.array.Audio73629_track_files);
            }

            boolean isExpanding = Audio73629_PlaylistManager.isExpanding(this);

            if (isExpanding) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeTint from the given color, or from the toolbar theme's primary text color when
     * given -1, and inactiveTint from the theme's secondary text color with activeTint as its
     * fallback. Without a toolbar theme attribute, inactive equals active and a -1 call keeps the
     * previous active tint. Transport buttons, title and times take the active tint; shuffle and
     * repeat take the inactive one until their update methods tint per mode.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                activeTint = ThemeUtils.getPrimaryTextColor(toolbarTheme);
            }
        } else {
            activeTint = activeColor;
        }
        inactiveTint = activeTint;
        int toolbarThemeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
            inactiveTint = ThemeUtils.getSecondaryTextColor(toolbarTheme, activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * True only with a bound service whose list isSamePlaylist as this screen's; it gates control
     * updates, incoming playback broadcasts and prev/next routing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An overlayColor of -1 leaves the controls background as it was; themeColor is passed on, so
     * -1 there also means take the toolbar theme's color.
     */
    @Override
    protected void applyThemeColor(int overlayColor, int themeColor) {
        if (overlayColor != -1) {
            controlsColor = overlayColor;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Builds the long-press menu only for a valid row. Each entry's id is the row position and its
     * group the action onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The info entry needs an item, and the ringtone entry also needs a device
     * with a phone type.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null URI and for the URI held in bad7Html, so a stream that gave no metadata
     * before is not fetched again.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(bad7Html);
    }

    /**
     * Called from fetch callbacks, so it clears the task and pending item at once and posts all
     * dialog work to the UI handler. Non-empty metadata adds its song title below the item title
     * and fills the stream block with status, listener counts and bitrate; otherwise only the
     * title shows. Artist, album and year are cleared, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfo;

                    // The empty metadata is compared by identity, so only the shared
                    // TrackMetadata2.empty() instance counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With item title "Radio" and song "Song", the title becomes "Radio",
                            // two line separators, then "Song"; an empty song title leaves just
                            // "Radio".
                            trackInfo = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfo = audioItem.title;
                        }
                        trackInfoShoutcast = "";
                        // online is read as a flag: any non-zero value shows the online status
                        // text.
                        trackInfoShoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfo = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Evaluated after the fetch callback may have stored this URI in bad7Html, so
                    // a failed fetch is logged as Invalid.
                    boolean isDifferent = isDifferentFromLastBad(audioItem.uri);
                    Analytics.logEvent("Audio", "Show Track Info", isDifferent ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads. Both are managed dialogs, so their content is filled in onPrepareDialog each time
     * they show; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as still showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the running fetch and removes the dialog, so the
                // next showDialog(3) creates and prepares a fresh one; with no task running
                // nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills dialog 2 only while showingTrackInfo is set. Each section's heading,
                // separator and text are shown together when its field is non-empty and hidden
                // together otherwise; an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackInfo = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(trackInfo);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; the
                            // saved offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts a fetch for pendingItem each time it is prepared. Live streams use
            // HtmlFetchTask unless their URI is the one in bad7Html; assets use AssetInfoTask on
            // an opened file descriptor; anything else uses RemoteInfoTask on the URI.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        boolean tryGetting = isDifferentFromLastBad(audioItem.uri);
                        if (tryGetting) {
                            pendingItem = audioItem;
                            HtmlFetchTask.Listener receiver = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata) {
                                    // A null or empty result records the stream in bad7Html before
                                    // showing, so the next request for it skips the fetch.
                                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                                        bad7Html = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            HtmlFetchTask htmlTask = new HtmlFetchTask(receiver);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                                // The callback clears the task and item first, then does all
                                // dialog and view work on the UI handler.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty fetched title falls back to the item's own
                                            // title; album, artist and year are shown as fetched,
                                            // and the stream block is cleared.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String assetFile = audioItem.uri;
                                // Asset paths are relative to the list's folder when it has one;
                                // folder "music" and file "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed at once and the case
                    // is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The menu is inflated in full and then trimmed, so share and refresh stay only when their
     * flags ask for them. A refresh requested before the menu existed starts showing progress
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops blinking and cancels a pending info fetch so no fetch keeps running for this
        // screen; the service reference is dropped because the binding already ended in onStop.
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                // Share prefers what the service is playing: its now-playing text in listening_to,
                // unless the text equals no_track, plus the item's URI when visible. With empty
                // text and a visible URI the message is the URI alone.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    String s = ResourceHelper.getTitle(this, stationId);
                    message = getString(R.string.listening_to, s);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle items apply the mode but leave processed false, so super also receives
            // them.
            case R.id.shuffle_mode_on:
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat items apply only when a list exists; without one they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Refresh stores the scroll position, then asks the manager to expand the list again
            // from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73629_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73629");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            default:
                processed = false;
                break;
        }

        // Handled items return true without calling super.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll row, current track and playback state each time the screen leaves the
        // foreground.
        super.onPause();

        saveListPosition();

        retainedOnConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound requests sent from requestWritePermissionThenSet; on
        // a grant, 3 maps to sound type 4 for alarms. The pending request is cleared after any
        // result, granted, denied or another code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return from stopped, an expandable list follows the manager's stored status: EXPANDED
        // reruns the expansion, SAVED reloads the saved file, and any other status leaves the list
        // alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainedOnConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back: a fetch in progress, the stream in bad7Html,
        // dialog 2's contents and scroll, the refresh flags and the title text.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", bad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise no offset is written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        // Binds the cache and playback services, registers receivers for playback, sound-setting
        // and playlist manager broadcasts, and syncs the controls. Each step is guarded by its
        // flag or a null receiver, so a repeated onStart does not bind or register twice.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            // bindService returns whether the bind was started; the connection callback sets the
            // flag again when it arrives.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the playback service if it is not running; the START action
            // and player type 0 travel with the bind intent.
            Intent startServiceIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onServiceConnected updates the controls again once the binding completes.
        updateMusicControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache sync, unbinds both services and unregisters the three receivers.
        if (playlistExpandable && !Audio73629_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unbinds while a bind is still pending too, so a connection requested in onStart or
        // playTrack is released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Nulling seekBar ends progressUpdater at its next tick, and the title view is looked up
        // again on the next update.
        trackTitleView = null;
        seekBar = null;
        // Collapses refresh progress and clears refreshInProgress; a running expansion shows
        // progress again through onCreate or its broadcast.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the stored shuffle mode. loadShufflePref already falls back to SEQUENTIAL when
     * nothing is stored, so the list, service and SEQUENTIAL fallbacks here run only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Applies the mode to this screen's list and the service's list, redraws the icon, stores the
     * mode name under PLAYLIST_MODE and toasts a non-empty status text; menu callers pass null and
     * get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says it differs from this
            // screen's list, or when this screen has no list, so a list both sides share is not
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE only switches the tint to active and keeps the current drawable; every other mode
     * resets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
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
     * Same order as getShuffleMode: the stored mode, which defaults to OFF, and the list, service
     * and OFF fallbacks only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Unlike shuffle, the service is told through its own setRepeatMode instead of by editing its
     * list; the mode name is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * the active tint; OFF and any other mode show plain repeat in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the stored text must name a ShuffleMode
     * constant, since valueOf throws IllegalArgumentException for any other.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String mode = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; as with shuffle, the stored text must name a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String mode = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Named private preferences file for shuffle and repeat, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks up and caches the view on first use; the cache is what lets the blinker and
     * showCurrentTimeView reach it.
     */
    private void setCurrentTimeText(String time) {
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
        }
        if (tv != null) {
            currentTimeView = tv;
            tv.setText(time);
        }
    }

    /**
     * Same lookup-and-cache pattern for the total time text.
     */
    private void setTotalTimeText(String time) {
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_total);
        }
        if (tv != null) {
            totalTimeView = tv;
            tv.setText(time);
        }
    }

    /**
     * Stops the blink and forces the elapsed time visible so it is not left hidden after leaving
     * pause; nothing happens before the view has been cached.
     */
    private void showCurrentTimeView() {
        if (blinker != null) {
            TextView tv = currentTimeView;
            if (tv != null) {
                blinker.stop();
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTrackClicked(int index) {
        // Negative indices are ignored; a valid click plays the row and logs a play event.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getString(R.string.Audio73629_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73629");
    }

    /**
     * Write-settings access needs a runtime grant only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        TextView tv = trackTitleView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.track_title);
        }
        if (tv != null) {
            trackTitleView = tv;
            tv.setText(title);
        }
    }

    /**
     * Moves this list to the index and asks the service to play it. The item is checked through
     * the adapter, so nothing is sent before the adapter is set or when the index has no item, and
     * nothing is sent without a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes updateMusicControls take the new track's
                // title from the service.
                trackTitleView = null;

                // Without a live connection the play intent doubles as the bind intent; with one
                // the controls update at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateMusicControls();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on each call. When the service plays this list it sets range,
     * position, times and title from the service and attaches the seek listener; otherwise it
     * shows the idle state.
     */
    private void updateMusicControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached or the
                    // stored text is missing or no_track, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; setProgress
                // calls from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this list, play
     * otherwise, even when isPlaying is true for another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        ImageButton btn = playButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.play);
        }
        if (btn != null) {
            playButton = btn;
            if (playing) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }

        btn = pauseButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.pause);
        }
        if (btn != null) {
            pauseButton = btn;
            if (playing) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list is handed to the manager through its static loaded-playlist slot before the SAVE
     * intent starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dradatec.karamna.Audio73629.PlaylistManager.action.SAVE", null, this, Audio73629_PlaylistManager.class);
        String playlistName = "Audio73629_playlist.json";

        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", playlistName);
        Audio73629_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Empty or null messages show nothing.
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
     * Records the request, then asks the user to grant write-settings access. OK leaves the
     * pending values for onActivityResult, while Cancel or dismissal drops them.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system write-settings screen for this app, and
                        // code 50 brings the outcome back to onActivityResult.
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True when the telephony service is unavailable; false only when it reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Records the request and makes sure storage permission is granted before setting the sound.
     * Without it, the rationale dialog or the system prompt is shown and the result continues in
     * onRequestPermissionsResult; with it, the sound is set now, type 3 mapped to 4, and the
     * pending values are cleared.
     */
    private void requestWritePermissionThenSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType becomes the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio73629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio73629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which value;
     * dismissing by back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks storage, list, index, item and stream type in that order and toasts the first
     * failure. A ringtone also needs phone service; notification and alarm sounds do not. On
     * success the item, its folder and the type go to SetRingtoneService, whose errors come back
     * through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || type != 1) {
                            Intent rtIntent = new Intent(this, SetRingtoneService.class);
                            rtIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                            rtIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            rtIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(rtIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that setTrackAsSound receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one; an equal list skips the index search and only
                // the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist keeps it, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only while the new list's item at it
                    // matches the service's current item. Otherwise the current item is looked up
                    // in the new list, first as an item and then by URI. When both lookups give
                    // -1, the new list's index is left as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no list, the new one is set without copying any state or index.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Applies playback service broadcasts to the controls and ignores all of them while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // An empty now-playing text shows no_track.
            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // While stopped, a new text blanks the title unless it already shows
                        // no_track, matching the Stopped handling below.
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows pause at once and resets the bar and time before the track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateMusicControls reloads the duration, position and progress loop for the
                    // track that began playing.
                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    // Paused shows play and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may be null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after any state change so their marks follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A failed set shows the service's message; a successful one needs no handling here.
            if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(intent.getAction())) {
                Toast.makeText(Audio73629.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes results from Audio73629_PlaylistManager: a loaded or expanded list replaces this
     * screen's list, a missing saved list triggers expansion, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced: the service follows the new list only if it
                // has none or holds the old one.
                boolean refreshAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot that is read here, not from
                // the intent.
                final Playlist loadedList = Audio73629_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back right away; the expanded path skips this because
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (refreshAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateMusicControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file arrived, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Audio73629_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no list was published.
                hideRefreshProgress();
            } else if ("com.dradatec.karamna.Audio73629.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs handling, and other errors leave the screen as is.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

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

    /**
     * Reconciles the cache service's record for each list row with the files on disk and, when the
     * playback service is bound, with what it plays; the result tells whether any record changed.
     * It reads activity fields through its activity field, which must be set before execute, and
     * checks isCancelled between rows so onStop can end it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio73629 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off no downloaded file counts as present, so every downloaded
                // record is cleared.
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioCacheService cacheService = activity.audioCacheService;

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another list the comparison item is AudioItem.empty(), so no row counts
                    // as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // A downloaded flag whose file is gone loses the flag; a DOWNLOADED
                            // state without the flag gains it when the file exists and drops to
                            // NONE when not.
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // Queued rows are downloaded when auto-download is on; rows marked
                                // playing or streaming that are not the service's current item
                                // become STOPPED.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled;
                    // continue skips counting a change for records that already agree.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        cacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return changed;
        }

        /**
         * Rows redraw only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * The adapter is created once and only given the new list afterwards. A pending autoplay is
     * consumed here even when it does not play. It plays only when the service is idle, is
     * preparing or is paused on another list.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73629));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the stored first row each time a list is set, including after a reload.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isPreparing() || (!audioService.isPlaying() && !audioService.isPaused())
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Unlike a track from the intent, a plain auto start does not play when the
                // service is idle, only when it is preparing or paused on another list.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index.
     */
    private void saveListPosition() {
        LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            int position = lm.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with a list built without track resources but with this
     * screen's id, modes and owner, then sends EXPAND with the resource array ids and file name
     * and asks for a save afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dradatec.karamna.Audio73629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73629_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73629/playlist_67";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73629_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73629_track_files);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73629_track_titles);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73629_track_descriptions);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73629_track_types);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73629_playlist.json");
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved list file with the given maximum age; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(long expireMillis) {
        Intent loadIntent = new Intent("com.dradatec.karamna.Audio73629.PlaylistManager.action.LOAD", null, this, Audio73629_PlaylistManager.class);
        String playlistName = "Audio73629_playlist.json";

        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", playlistName);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);

        startService(loadIntent);
    }
}
