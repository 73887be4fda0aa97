/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, driving a bound AudioService through start-service intents and following its local
 * broadcasts. onStart binds the playback and cache services and registers three receivers; onStop
 * saves an expandable playlist, unbinds the services and unregisters the receivers. The playlist
 * is either built from resource arrays or loaded and expanded by Audio73601_PlaylistManager, whose
 * broadcasts replace it and hand it to the service. A long press on a track offers track info,
 * sharing, cache actions and setting the track as a ringtone, notification or alarm sound, after
 * any needed permission prompts.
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
 * Passed three times to the PlaylistAdapter constructor in setupPlaylistView, and registered as
 * the click listener on each control button that onCreate finds. Row taps, row context menus and
 * control buttons are therefore routed back to methods of this class.
 */
public class Audio73601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    // region Member Variables

    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Codes 1 to 3 name the wanted sound slot. They are stored in pendingPermissionRequest, passed
     * to requestPermissions, and mapped to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM by setAsMediaWithPermission and onRequestPermissionsResult. Code 50 tags the
     * system write-settings screen, so onActivityResult can resume the stored request.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    private final static int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Static, so it is shared by every instance of this activity. isAdAllowed asks it with the
     * string none.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    private static boolean initialized = true;
    /**
     * Passed to ResourceHelper.getTitle to build the fallback share text when describeTrack
     * returns an empty string.
     */
    int defaultTitleIndex = -1;
    private int musicControlsColor;
    /**
     * Together with pendingItemIndex, records a ringtone, notification or alarm request that is
     * waiting on a permission. A value of -1 in both means nothing is pending.
     * setAsMediaWithPermission and requestWriteSettingsPermission set both fields, and both are
     * reset together when the request completes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new mode message sets the text of the same
     * Toast instead of creating another one.
     */
    private Toast statusToast = null;

    // endregion

    // region Class Variables

    private int activeIconColor = 0xDFFFFFFF;
    /**
     * Forms the tint pair for the control bar together with activeIconColor. Both start at the
     * same literal and are recomputed by applyThemeColors. The active color tints the transport
     * buttons, the texts and an engaged shuffle or repeat indicator; the inactive color tints a
     * disengaged indicator.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * turns true as soon as bindService is called. onStart binds only when both are false, which
     * keeps a pending bind from being repeated, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both adding the entries in onCreateTrackContextMenu and acting on them in
     * onContextItemSelected. Share starts disabled, so group 4 is neither offered nor handled
     * unless the flag is changed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler uiHandler = new Handler();

    // The list to display:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and setupPlaylistView first runs with both a
     * playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown on screen. It can be swapped for the service's own identical instance in
     * onServiceConnected, or for a list produced by the playlist manager, so other code must
     * re-read this field rather than keep a copy.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;

    /**
     * Asks for track 0 to be played once a playlist and a service are both present. onCreate
     * clears it, and the same consumers as autoPlayTrack reset it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then starts the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for playlists that
     * Playlist.isExpandable reports as expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between asynchronous loading and a synchronous build in onCreate. It also decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the refresh item while the menu shows it and is null otherwise. While it is null,
     * starting and stopping the spinner only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * The running track-info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while track-info dialog 2 should be shown. It is saved, so a recreated activity loads
     * the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Item whose info is being fetched while progress dialog 3 is shown; it is saved as a parcel
     * across recreation. The strings below are the dialog's content: the fetch callbacks or
     * showTrackInfo fill them, onPrepareDialog reads them and onSaveInstanceState saves them.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers test it for
     * null because it is absent until the first bind completes.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Receivers are registered with this LocalBroadcastManager in onStart and removed in onStop; a
     * null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned null or empty, so
     * isDifferentFromLastBad can skip fetching that stream again. It is volatile so that a write
     * made on the fetch callback's thread is visible to other threads, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Last text handed to playTitle, kept even when the title view is missing. Comparisons with
     * the no_track string decide whether later updates may overwrite it. It is saved, and onCreate
     * replays it.
     */
    private String statusText;
    /**
     * Each tick shows or hides the current-time text, which produces the blink used while playback
     * is paused. Nothing happens until that view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Receives the AudioService instance from its ServiceBinder. On connect it refreshes the
     * controls, reconciles this playlist with the service's and consumes any pending autoplay
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The blocks below check the result of serviceReference.get() for null before use;
            // updatePlaybackUi handles a null service itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reconnecting while the service is paused on this playlist restarts the blink that
            // onStop stopped.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Give the service our playlist if it has none, or adopt its identical one:
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Taken before the list is handed over, so autoplay runs under the same guard as the
                // list refresh and never switches away from another playlist that is playing.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no list gets this list, with start position 0 and autoplay
                // switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace the identical list with the one the service is using:
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is given the same Playlist object whose index the service
                    // changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority over autoPlayPending. Example: when launched with
                // AutoPlayTrack 3 while the service is stopped, track 3 plays. If the service is
                // playing any list, or is paused on this same list, nothing starts, but the
                // request is still cleared so it cannot fire later.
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

            // The indicators are redrawn here because getRepeatMode and getShuffleMode can fall
            // back to the service's modes once it is bound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * setAsMedia checks this first. Any state other than MEDIA_MOUNTED, including read-only,
     * refuses the request with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Once connected, points the cache service at the shared cache file and passes the
     * activity-specific cache file to mergeAndDeleteFile. On disconnect it clears the bound flag
     * and cacheObserver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio73601_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
     * on pause or stop. It also ends once onStop nulls seekBar; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int msec = audioService.getCurrentPosition();
            // A value of -1 means the service has no position. setProgress clamps it to the bar's
            // minimum, and the text shows 0:00.
            if (msec != -1) {
                seekBar.setProgress(msec);
                String formatted = TimeFormatter.format(msec);
                setCurrentTimeText(formatted);
            } else {
                seekBar.setProgress(msec);
                setCurrentTimeText("0:00");
            }
            if (!audioService.isPlaying()) {
                return;
            }
            seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    // endregion

    // region Life Cycle Events

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen is handled here. Its result code is not consulted;
        // canWriteSettings is checked again instead. If access is now granted and a request is
        // still stored, the storage-permission step runs with it; otherwise the stored request is
        // dropped.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setAsMediaWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's list to the service and starts at the list's current
                // index, or at 0 when there is no list. Example: if the current index is 2, the
                // intent carries TRACK_INDEX 2.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getEventName();
                getString(R.string.Audio73601_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73601");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this list is the service's, the service moves to the previous track. Otherwise
            // only this list's index moves and the rows are redrawn, so the next play starts from
            // the new index. Without a playlist, a toast explains why nothing happened.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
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
            // Shuffle toggles between the two modes; setShuffleMode shows the toast, saves the
            // choice and updates the indicator.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position
        // plays the track and logs a play event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio73601_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73601");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the row position, which onContextItemSelected reads back.
        // Nothing is added for an invalid position, and the ringtone entry also needs a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false for null and for the stream recorded as the last one without usable metadata.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored when the menu was built; NO_POSITION goes to the
        // base class.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 each need write-settings access first. With it, the storage step runs at
        // once; without it, a dialog stores the request and onActivityResult continues it. The
        // enabled flags are checked again here.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackInfoItem for that id to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns an empty string when the item has neither a
                            // title nor a uri; the default activity title is shared instead.
                            String content = describeTrack(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 11 downloads a non-live, downloadable item and plays it afterwards.
                    // The play intent carries the index, the playlist id, the manager prefix, an
                    // optional title and a PendingIntent that loads the playlist from its JSON
                    // file, and the cache service is handed it for after the download. Without a
                    // bound cache service, the same request goes out as a DOWNLOAD start intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With flags 0, getService returns any existing PendingIntent whose
                        // request code and intent match, and that PendingIntent keeps its old
                        // extras.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73601_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio73601_PlaylistManager.newLoadIntent(this, "Audio73601_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio73601_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73601");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 12 only downloads, with autoplay off; the same downloadable, non-live
                    // rule applies.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track, just like a row tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio73601_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73601");
                break;
            // Pause acts only when the long-pressed row is the current index of the list the
            // service is using; for any other row the choice is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the current track, rewind seeks to 0 and clears the cached progress. On another
            // track it only clears the cached progress, which needs the cache service. Rows are
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, either directly through the bound service or
            // through a DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class. Every handled group returns true, even when its
            // action was skipped.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, then either starts loading the playlist or builds it at once.
        // Binding waits for onStart, so the autoplay request read here is consumed later.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73601_activity_title);

        // The controls are inflated from a ViewStub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a button missing from the layout is skipped, and the play and
        // pause fields are reused if already set.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // The list to display:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Unlike the controls, the list is required: the layout set by initContentView must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasGettingTrackInfo = false;
        // Restores the track-info dialog state, the refresh-spinner flags and the status text
        // saved by onSaveInstanceState. Keys that are absent read back as null, false or 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track-info fetch was under way; below, this forces the playlist
            // load to use a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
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
                playTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not
        // restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist loads asynchronously with a max age of
        // 60·60·24·1000 = 86,400,000 ms, or 0 if a track-info dialog was showing or being fetched.
        // Any other playlist is built at once from the four resource arrays with the saved modes.
        // When the manager is busy, its result arrives later by broadcast.
        if (Audio73601_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73601_track_types, R.array.Audio73601_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist asynchronously:
                long maxAge = !showingTrackInfo && !wasGettingTrackInfo ? 60L * 60L * 24L * 1000L : 0L;    // one day
                loadPlaylist(maxAge);
            } else {
                // The synchronous build uses the same id, source, modes and owner class name as
                // expandPlaylist, plus the four resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73601/playlist_64";
                expander = expander.withResources(this, R.array.Audio73601_track_files, R.array.Audio73601_track_titles, R.array.Audio73601_track_descriptions, R.array.Audio73601_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation the restored values stand. An expansion in progress shows the refresh
            // spinner, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73601_track_types, R.array.Audio73601_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio73601_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from the view kept in trackInfoView; dialog 3 is the
        // indeterminate progress shown during a fetch. Closing dialog 2 with OK or by cancelling
        // clears showingTrackInfo, so a recreated activity does not treat it as open. Cancelling
        // dialog 3 cancels the task and removes the dialog, so the next showDialog(3) builds it
        // again before onPrepareDialog runs.
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent and kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
        // The share action is shown in the bar with its icon when enabled and is removed
        // otherwise. The refresh item stays only when needRefreshAction is set, and a spinner
        // requested earlier is started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // createOptionsMenu belongs to the base activity; it receives the inflater and the menu
        // built here.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked items in the shuffle and repeat
        // submenus follow the current modes, including changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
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
     * A device with PHONE_TYPE_NONE counts as having no radio. When the telephony service is
     * missing, the method returns true.
     */
    private boolean hasPhoneRadio() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch and drops the item and service references before the
        // base class finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, and for repeat items chosen without a
        // playlist, so those also reach the base class.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.refresh) {
            // The list scroll is saved first because setupPlaylistView restores it once the
            // expanded list arrives.
            saveListScroll();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio73601_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio73601");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text prefers the service: its now-playing text inside listening_to, unless
            // that text is empty or no_track, followed by the item's uri after a space when the
            // item shows it. Example: the text Song and a visible uri u give the formatted
            // listening_to of Song, a space, then u.
            String content = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isUrlVisible()) {
                    if (content.length() > 0) {
                        content = content + " ";
                    }
                    content = content + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                content = describeTrack(playlist.getCurrentItem());
            }
            // An empty result falls back to listening_to with the default activity title.
            String text = content.length() == 0
                    ? getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleIndex))
                    : content;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // The current-track item only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so restoreListScroll can return to it after
        // any reload.
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is refilled from the stored strings each time it is shown; for dialog 3 the
        // fetch for pendingTrackInfoItem starts here.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // title:
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // artist:
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, shoutcast and description each use a heading, a divider
                // line and a text view. All three are shown, with the text, when the text is
                // non-empty; all three are GONE otherwise.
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
                // album:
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
                // year:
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
                // shoutcast metadata:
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
                // description:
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
                        // Also scroll saved position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // ScrollView clamps scrollTo to its content size, so an immediate call
                            // could land at the top.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream fetches metadata unless it is the last stream that returned nothing;
            // that stream goes straight to an empty result. Other items read their tags, either
            // from an asset descriptor or from their address.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 data) {
                                // Remember a stream without usable 7.html data so it isn't fetched again:
                                if (data == null || data == TrackMetadata2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                // null is replaced by the empty metadata so showTrackInfo takes
                                // its stream path, which blanks artist, album and year.
                                showTrackInfo(item, data != null ? data : TrackMetadata2.empty());
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // The callback stores the four tags and then calls showTrackInfo with null,
                    // which keeps those tags instead of blanking them.
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            showTrackInfo(item, null);
                        }
                    };
                    // A bundled asset is read from an AssetFileDescriptor. Any other non-live item
                    // has its tags read from its address.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // An asset inside a playlist folder is opened by its joined path:
                            // folder audio and uri a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch below handles it.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // On failure the task state is cleared. Then, on the UI thread, the
                            // progress dialog is removed and an error alert is shown.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.error_getting_track_info);
                                        new AlertDialog.Builder(Audio73601.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(message)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed, an error alert is shown
                // and the case is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            removeDialog(3);
                            String message = getString(R.string.error_getting_track_info);
                            new AlertDialog.Builder(Audio73601.this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Requests 1 to 3 each map to one RingtoneManager type and run setAsMedia only when the
        // first result is granted. An empty result array, which an interrupted request can
        // produce, counts as refused.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared whatever the outcome, including for unknown codes passed
        // to the base class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {

        // Only expandable playlists are refreshed on restart, according to the manager's stored
        // status. EXPANDED triggers a new expansion and SAVED a load with the one-day max age; any
        // other status does nothing beyond the ad refresh.
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Audio73601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60L * 60L * 24L * 1000L);    // one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is retaining an instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes each field that onCreate reads back. The parcel key is written only while a fetch
        // is pending, and the dialog scroll only while the dialog shows, so a restore without them
        // reads null and 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll of track info dialog:
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // playerType is read again from preferences. Then the services are bound and the receivers
        // registered, before updatePlaybackUi draws from whatever state is known.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is used here only for binding; bindRequested keeps a second bind from
        // starting while the first is still pending.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bound flag holds bindService's return value, so onStop does not unbind a bind
            // that failed. onServiceConnected sets the flag again when the connection arrives.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters the receiver
        // and nulls the field, so registrations and removals pair one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI immediately from playlist:
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Audio73601_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only bindRequested is set covers a bind that is still waiting for
        // onServiceConnected.
        if (serviceBound == true || bindRequested == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The service connection starts the blink again after the next bind if playback is paused.
        stopTitleBlink();
        // Nulling seekBar ends the progress loop at its next tick; both views are looked up again
        // when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // endregion

    // region BroadcastReceivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while this activity's playlist is the service's; broadcasts about any other list
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Preparing shows the pause button, shows the service's title and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            playTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a title that holds a real track name to an empty string; a
                    // null or no_track title is left as it is.
                    case Stopped:
                        resetSeekBarProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            playTitle("");
                        }
                        break;
                    // Playing redraws from the service, which also restarts the progress loop, and
                    // ends any blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blink, which Preparing, Stopped
                    // and Playing each stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that each row's state matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                playTitle(title);
            } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; TRACK_CHANGED is received but not
                // acted on.
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null) {
                    playTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's, keep the current shuffle and
     * repeat modes, and sync the new list with the service; LOADED also saves it and redraws the
     * controls. NOT_LOADED starts an expansion. EXPANDED and an ERROR_EXPANDING status stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = true;
                // Decided before the list is replaced. It is false when there is no service or
                // when the service holds a different list, and true when the service holds no list
                // or the same one. Example: a null service gives false, so the service is not
                // touched.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrentPlaylist = false;
                }
                // The modes are read before the replacement and copied onto the new list, so a
                // loaded file does not change them.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio73601_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // isCurrentPlaylist is true only with a non-null service, so audioService is
                    // usable here.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // need to expand it first:
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio73601_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73601.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name, which valueOf must recognise.
                // Only ERROR_EXPANDING needs handling, to stop the spinner.
                String state = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A successful RINGTONE_SET needs no UI; an ERROR shows its message in a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73601.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // endregion

    // region Helper Methods & Tasks

    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks each playlist item off the main thread and reconciles the cache service's records
         * with the files on disk and with the playing state. It returns whether any record
         * changed, and onPostExecute then redraws the rows unless the task was cancelled. activity
         * must be assigned before execute, since every step reads through it.
         */
        Audio73601 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean merged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is the service's only when both use the same list;
                    // otherwise items are compared with AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned entry whose file is missing, or any pinned entry while
                                // caching is disabled, is marked not downloaded.
                                if (cacheItem.pinned) {
                                    boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        merged = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry becomes NONE when its file is
                                    // gone and is marked downloaded again when the file is
                                    // present; either case counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists != true) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        merged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item starts downloading. Otherwise, a PLAYING or
                                // STREAMING entry that is not the service's current item is reset
                                // to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            // reset state to stopped:
                                            activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            merged = true;
                                        }
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist != false && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setState(url, playState);
                                    merged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    merged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean result = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!result) {
                                        activity.cacheService.setDownloaded(url, false);
                                        merged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists != true) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        merged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return merged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            // A cancelled task leaves the rows as they are.
            if (isCancelled()) {
                return;
            }
            if (anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    // region Helper Methods

    private void playTrack(int index) {
        // Sets the index even when no service is bound, so a later play starts there. The item is
        // looked up through the adapter, and a null adapter or item stops the method here.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);

                this.startService(intent);

                // Cleared so the next playTitle looks the title view up again.
                trackTitleView = null;

                // If not yet bound, binding with the play intent lets onServiceConnected refresh
                // the controls; otherwise they are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update UI immediately:
                    updatePlaybackUi();
                }
            }
        }
    }

    private void playTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without a bound cache service or a file name; otherwise it checks that the
        // file exists at the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setAsMedia(int itemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, a valid index with an
        // item, not a live stream, and a phone radio for ringtones. Each failure shows its own
        // toast. On success, SetRingtoneService gets the item, the playlist folder and the type;
        // SetRingtoneReceiver handles its broadcasts.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, mediaTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, mediaTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setAsMediaWithPermission(int requestCode, int itemIndex) {

        // Stores the request first, so the rationale dialog and onRequestPermissionsResult know
        // what to apply. If WRITE_EXTERNAL_STORAGE is missing, the request goes through the system
        // prompt, after an explanation when the platform suggests one. If the permission is held,
        // the media is set at once and the stored request is cleared.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the permission request code, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio73601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // requestCode is passed back to onRequestPermissionsResult().
        } else {
            // Permission has already been granted, try again:
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsMedia(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsMedia(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setAsMedia(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stores the request, then asks through a dialog. OK opens the system
        // MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
        // continues from there. Cancel, back or any other button clears the stored request.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(settingsIntent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; a cancel, such as the
        // back key, goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void expandPlaylist() {
        // Registers a playlist built without the resource arrays as the manager's current one. It
        // then asks the manager to expand it from the four arrays and to save it to the JSON file
        // afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which stop
        // the spinner started here.
        Intent intent = new Intent("com.dradatec.karamna.Audio73601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73601_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73601/playlist_64";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio73601_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73601_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73601_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73601_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73601_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73601_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private String describeTrack(AudioItem item) {

        // Wraps a non-empty description in listening_to; an empty one is returned as "". For
        // example, title "Song", artist "A" and album "B" give "Song (A, B)". A URL is
        // appended after a space when the item shows it. Without a title, the URL alone is used.
        String content = "";
        if (item != null) {
            String url = item.uri;
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackData = title;
                // Fields after the first are joined by a comma and a space: artist A with year Y
                // gives Song (A, Y), and year alone gives Song (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    trackData = title + " (";
                    if (hasArtist) {
                        trackData += artist;
                        if (hasAlbum) {
                            trackData += ", " + album;
                        }
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackData += album;
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasYear) {
                        trackData += year;
                    }
                    trackData += ")";
                }

                // Append the URL for items that show it:
                if (item.isUrlVisible()) {
                    content = (trackData.length() > 0 ? trackData + " " : trackData) + url;
                } else {
                    content = trackData;
                }
            } else if (url != null && url.length() > 0) {
                content = url;
            }
        }
        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to load the saved JSON playlist, passing maxAgeMilliSecs along. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
        // expansion.
        Intent intent = new Intent("com.dradatec.karamna.Audio73601.PlaylistManager.action.LOAD", null, this, Audio73601_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73601_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    private static String getEventName() {
        String eventName;
        // Returns audio_event.
        eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent is sent, because the intent
        // carries only the file name.
        Intent intent = new Intent("com.dradatec.karamna.Audio73601.PlaylistManager.action.SAVE", null, Audio73601.this, Audio73601_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73601_playlist.json");
        Audio73601_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private SharedPreferences getPlayerPreferences() {
        // Private preferences holding REPEAT_MODE and PLAYLIST_MODE, which setRepeatMode and
        // setShuffleMode write.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service on the track it is already
        // on. A service without a list takes it directly. A list that is not the same playlist is
        // left in place, and newPlaylist is not given to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // An equal list needs no index adjustment. A list that is not even the same
                // playlist is left alone: the method returns before the service is given newPlaylist, so the
                // service keeps playing its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one:
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 2. If index 2 of the new list is the same
                    // track, 2 is kept. If that track moved to 5, indexOf finds 5, with a fallback
                    // match by uri. If the track is not found, the new list's index is left as it
                    // was.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied even when the lists were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference is read first. getSavedRepeatMode returns OFF when the key is
        // absent, so the playlist and service fallbacks apply only when no preferences are
        // available.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, SEQUENTIAL is the saved default, so the fallbacks apply only
        // without preferences.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            // A stored name must be a RepeatMode constant; valueOf throws for any other string.
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            String playlistModeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the local list, redraws the indicator, saves the
        // mode with commit, and shows a toast when a message is given. Menu callers pass null, so
        // they get no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI:
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the local list; turning it off only changes the mode and
        // leaves the current order.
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
                // The service's list is shuffled separately only when there is no local list or it
                // is not isEqualTo the local one. When the two are isEqualTo, only the local
                // shuffle runs.
                if (playlist == null || !servicePlaylist.isEqualTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI:
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle icon and the inactive tint; SHUFFLE keeps the icon and
        // uses the active tint.
        int color;
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain icon.
        // The final setColorFilter leaves ONE_TRACK and ALL_TRACKS in the active tint and OFF in
        // the inactive one.
        int color;
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(color);
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setupPlaylistView() {

        // Attaches an adapter on the first call and swaps the list into it on later calls, then
        // restores the saved scroll. It then consumes a pending autoplay if a service is bound,
        // with the same guard as onServiceConnected: play only when the service is stopped, or
        // paused on another list.
        if (recyclerView == null) {
            return;
        }

        // If necessary, set the adapter from playlist:
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73601);
            recyclerView.setAdapter(adapter);
        } else {
            // Adapter exists - replace playlist:
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 data) {

        // The task state is cleared at once, on the calling thread; all dialog work is posted to
        // the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // When metadata is present, the title gains a blank line and the song title,
                    // if there is one. The status block lists online or offline, current and
                    // unique listeners, peak, maximum and bitrate, and each line ends with a
                    // separator.
                    if (data != null && data != TrackMetadata2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // title (w/description):
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status:
                        String status;
                        // Any non-zero online value counts as online.
                        if (data.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += separator;
                        // current listeners:
                        status += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                        status += separator;
                        // peak listeners:
                        status += getString(R.string.metadata_peak_listeners, data.peakListeners);
                        status += separator;
                        // max listeners:
                        status += getString(R.string.metadata_max_listeners, data.maxListeners);
                        status += separator;
                        // bitrate:
                        status += getString(R.string.metadata_bitrate, data.bitrate);
                        shoutcastText = status;
                    } else if (data == null) {
                        // Null means the fields were already filled from the file's tags.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = "";
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections. The scroll position resets to the top for each new item.
                    if (data != null) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // The description comes from the item on every path.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // After a failed stream fetch, lastBadHtml equals this uri, so the event is
                    // logged as invalid; any other item is logged as valid unless its uri matches
                    // it.
                    boolean isValid = isDifferentFromLastBad(item.uri);
                    Analytics.logEvent("Audio", "Show Track Info", isValid ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a list that isSamePlaylist with this one, whether that
        // list is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {

        // The seek bar is looked up on every call because onStop clears it. When this list is the
        // service's and the service has a track, the bar range, title, times and progress come
        // from the service. Otherwise the controls are reset to an idle no_track state and the
        // rows are redrawn.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet, or when the
                    // status is null or no_track, so text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        playTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    String formatted;
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        formatted = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTimeText(formatted);

                    msec = audioService.getDuration();
                    formatted = msec != -1 ? TimeFormatter.format(msec) : "0:00";
                    setTotalTimeText(formatted);
                    if (audioService.isPlaying()) {
                        // start progress updater:
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the service's; the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Update play/pause buttons:
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                playTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBarProgress() {
        // Used on Stopped; the bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is running on this list; otherwise play shows. Example:
        // while the service plays another list, isPlaying is true but this value is false, so play
        // stays visible.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // The time view is made visible again, so a stop in the middle of a blink does not leave
        // it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreListScroll() {
        // Reads listIndex from this activity's own preferences, defaulting to 0 when absent, and
        // scrolls there.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, together with
            // the playlist's playback state and current index; commit writes synchronously.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress() {
        // Without the menu item, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu to honour.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the spinner when the item exists, and in every case cancels a deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73601_activity_title);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity classes come from a string resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isAdAllowed() {
        // Ads are allowed as far as the shared adPolicy decides for the string none.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // endregion

    // region Ad Support

    @Override
    public final void loadContentAd() {
        // After the base load, the banner is shown again in contentAdLayout.
        super.loadContentAd();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // endregion

    // region Theme Support

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final void applyThemeColor(int barColor, int contentColor) {
        // A bar color of -1 leaves the controls' background unchanged; the content color, -1
        // included, is passed on to applyThemeColors.
        if (barColor != -1) {
            musicControlsColor = barColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(contentColor);
    }

    private void applyThemeColors(int contentColor) {
        // Example: with a content color of -1 and a toolbar theme, the active color becomes that
        // theme's primary text color and the inactive one its secondary text color derived from
        // it. With no toolbar theme, -1 leaves the active color unchanged and the inactive color
        // equals it.
        if (contentColor == -1) {
            // get color from toolbar theme:
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeIconColor = contentColor;
            }
        } else {
            activeIconColor = contentColor;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeIconColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateModeIndicators retints them
        // once the modes are known.
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    // endregion

    // region Misc Helpers

    private String mediaTypeName(int type) {
        // Maps the three RingtoneManager types used by setAsMedia to display names; any other
        // value throws IllegalArgumentException.
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    // endregion

}
