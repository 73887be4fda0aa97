/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop unbinds
 * and unregisters them, so the service fields may be null whenever the activity is not started.
 * The playlist is built directly from string-array resources, or, when expandable, is loaded,
 * expanded and saved as a JSON file by Audio73929_PlaylistManager, whose broadcasts swap in the
 * new playlist and sync it to the service. Shuffle and repeat modes persist in shared preferences.
 * Row context menus show track info dialogs, share a track, manage downloads and set a track as
 * ringtone, notification or alarm sound after a write-settings and storage-permission flow.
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
import android.content.res.Resources;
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
 * Receives its own button clicks, plus row clicks and row context-menu requests from the
 * PlaylistAdapter created in refreshPlaylistView.
 */
public class Audio73929 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    /**
     * Analytics category for every event logged here; buildEventName also derives "audio_event"
     * from it.
     */
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Keys in the activity's own preferences (getPreferences), written together by
     * saveListPosition; only the list index is read back, by restoreListPosition.
     */
    private static final String LAYOUT_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Saved playlist file name passed to the playlist manager for load, save, expand and the
     * pending load intent built for download-and-play.
     */
    private static final String savedPlaylistName = "Audio73929_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist for reusing the
     * saved playlist file.
     */
    private static final long EXPAND_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Delay before progressUpdater runs again; it only reschedules itself while the service
     * reports playing.
     */
    private static final int UPDATE_PROGRESS_MILLISECS = 1000;

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as the value of
     * pendingRequestCode that selects ringtone, notification or alarm in setAsSound.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    private static boolean firstLaunch = true;
    /**
     * Static ad policy shared by every instance; isAdAllowed asks it with the placement "none".
     */
    private static AndromoActivity.AdPolicy activityHelper = new AndromoActivity.AdPolicy();

    /**
     * Set from the theme's primaryDark in applyThemeColor and applied to the music controls bar.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved in instance state and compared with the "no track" string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected; cleared in onDestroy, so every use checks it
     * for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value, so it can be true before onServiceConnected has set
     * audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved with the other track info fields and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog; saved and restored through the instance state bundle so
     * the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, saved as a
     * parcelable and cleared when the fetch finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page gave no metadata; volatile because the fetch
     * listener writes it, and isNewBadHtml uses it to skip fetching the same page again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through the playlist manager; it turns on
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshPlaylistView and onServiceConnected play track 0 once both a playlist and
     * the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null until the options menu exists or when the refresh action was
     * removed, in which case progress is deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu starts it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceHelper.getTitle for the fallback share text.
     */
    int selectedIndex = -1;
    /**
     * Sound request and track index held across the write-settings screen and the permission
     * dialog; -1 means none, and both are reset together once handled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the visible one instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors; accentColor tints active controls and indicatorColor tints the
     * shuffle and repeat indicators when off.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already issued, so onStart does not bind twice and onStop unbinds even when the
     * connection never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries and the handlers that act on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Next visibility state for the blinking current time view, toggled on every blink tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where
     * dialogs are changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; played once a playlist and the
     * service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //called when we first connect to the service, and when the
            // service goes down and is then auto-restarted
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar, times and buttons first, since the service may already be
            // playing.
            updatePlaybackUi();
            // A paused service on this playlist is shown by blinking the current time view.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            //make sure our playlist is the service playlist, if possible
            if (playlist != null && audioService != null) {
                // Adopts the service's playlist instance when it is the same playlist, so index
                // and order changes made by the service show in the list.
                Playlist sPlaylist = audioService.getPlaylist();
                // A service with a null or empty playlist gets this activity's playlist instead.
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(sPlaylist)) {
                        //same id, so replace our playlist with the service playlist
                        playlist = sPlaylist;
                        // Every hand-off of a playlist in this class resets startPosition and
                        // turns off the service's auto-play in the same way.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                } else {
                    //the service is running but has no playlist
                    audioService.setPlaylist(playlist);
                    // Same reset as after adopting the service playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, because && binds before ||; e.g. paused on this same playlist skips
                // playback, but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(sPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Otherwise a pending auto-play starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service now that it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is set as current before the per-activity cache file is handed
            // to mergeAndDeleteFile.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73929_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the pending playlist request along with the connection.
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; resetTitleBlink stops
     * it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

                @Override
                public void run() {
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

    /**
     * Pulls the position from the service into the seek bar and time label, then posts itself
     * again one second later only while playing, so the loop ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

                @Override
                public void run() {
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 means no known position; the label shows 0:00 and the seek bar
                        // receives -1, which ProgressBar clamps to its minimum.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_MILLISECS);
                        }
                    }
                }
            };

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist first so it sees any change, then asks it to play
        // the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                //check for a change in playlist and notify service if so
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = buildEventName();
                String activityName = getString(R.string.Audio73929_activity_title);
                Analytics.logEvent(EVENT_CATEGORY, "Play", "Audio73929");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop do nothing until the service is bound.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local current index moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Same split as previous: service navigation when playing this playlist, local index
            // change otherwise.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between sequential and shuffle and toasts the new state.
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
            switch( mode ) {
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
        //plays the selected track

        if ( position < 0 ) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            return;
        }

        // The analytics event is logged after the play request whether or not playback could
        // start.
        playTrack(position);

        String eventName = buildEventName();
        String activityName = getString(R.string.Audio73929_activity_title);
        Analytics.logEvent(EVENT_CATEGORY, "Play", "Audio73929");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id of each item encodes the action (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and the item id carries the track position that onContextItemSelected
        // reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that hasTelephony accepts.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected final void applyThemeColor(int primaryDark, int accent) {
        //handle primaryDark and accent theme attributes
        if ( primaryDark != -1 ) {
            // A primaryDark of -1 leaves the controls background unchanged.
            backgroundColor = primaryDark;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicControls != null ) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        // An accent of -1 makes applyThemeColors derive the accent from the toolbar theme instead.
        applyThemeColors( accent );

    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final String getAnalyticsCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString( R.string.Audio73929_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // Ad permission is delegated to the shared static policy.
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        // return the array of className strings enclosed in the string
        // array resource

        Resources resources = getResources();
        // Class names come from the activity_000_classes string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // configure ads
        AdManager.showBanner(this, (LinearLayout) findViewById( R.id.contentAdLayout ));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed, the stored
        // request continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if ( canWriteSettings()) {
                // Both parts of the pending request must be set, since the user may reach this
                // screen by other paths.
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        //default activity handling to finish the activity
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track items carry their position as item id, so -1 marks an item that is not a track
        // action and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, whose onPrepareDialog step starts fetching info for
        // trackInfoItem.
        if (groupId == 6) {
            //track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        // Groups 1 to 4 come from onCreateTrackContextMenu; groups 11 to 19 handle download,
        // playback and cache actions for the track at itemId.
        switch (groupId) {
        case 1:
            // Each sound type needs system write-settings access first; without it the user is
            // sent to the settings screen and the request resumes in onActivityResult.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                } else {
                    requestWriteSettings(RINGTONE_PERMISSION_REQUEST, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                } else {
                    requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(ALARM_PERMISSION_REQUEST, itemId);
                } else {
                    requestWriteSettings(ALARM_PERMISSION_REQUEST, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // describeTrack yields an empty string when the item has neither title nor
                        // uri, and the resource title for selectedIndex is used instead.
                        String text = describeTrack(selected);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
        case 11:
            //download the track and play it when done
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                // Download actions apply only to downloadable items that are not live streams.
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so the
                    // play and load intents are not matched to each other or to an earlier one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    // Builds the play request the cache service fires when the download finishes:
                    // track index, player type, playlist id, the manager prefix, the title when
                    // present and a pending load intent for savedPlaylistName.
                    Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio73929_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio73929_PlaylistManager.newLoadIntent(this, savedPlaylistName);
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // Flags 0 keeps the default PendingIntent behavior.
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same autoplay pending intent to the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selected.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getString(R.string.Audio73929_activity_title);
                        Analytics.logEvent(EVENT_CATEGORY, "Play", "Audio73929");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            //download the track
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                // Download without autoplay, using the bound service when available and a DOWNLOAD
                // intent otherwise.
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(selected.uri, false);
                    }
                }
            }
            break;
        case 13:
            // Cancelling a download needs the bound cache service; there is no intent path for it.
            if (playlist != null && audioCacheService != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Groups 14 and 15 both play the selected track and log a play event.
            playTrack(itemId);
            buildEventName();
            getString(R.string.Audio73929_activity_title);
            Analytics.logEvent(EVENT_CATEGORY, "Play", "Audio73929");
            break;
        case 16:
            // Pause applies only when the selected track is the service's current track in this
            // same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            // Stop uses the same check as pause.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            //rewind the track
            if (audioService != null && playlist != null) {
                // Rewinding the current track seeks the service to 0 and zeroes its cached
                // progress; any other track only has its cached progress zeroed, which needs the
                // bound cache service.
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                // The list is redrawn only when a rewind actually happened, so rows show the new
                // progress.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            //delete the downloaded track
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // Deleting uses a DELETE intent when the cache service is not bound.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(selected.uri);
                    }
                }
            }
            break;
        default:
            // Unknown groups are passed to the base class; every handled group returns true.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Starts true but is replaced by the base class's createOptionsMenu result.
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar action with its icon when shareVisible, and is
        // removed otherwise.
        if (shareVisible) {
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

        // The refresh action stays only when needed; a spinner requested before the menu existed
        // starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items to the same menu.
        result = super.createOptionsMenu(inflater, menu);

        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Receivers for service and playlist manager broadcasts are registered through this
        // instance in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73929_activity_title);

        // Inflates the music controls stub; NO_ID keeps the id defined in the inflated layout
        // instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if ( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and every found control routes
        // clicks to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The list is assumed present in audio_main; fixed size lets RecyclerView skip relayout of
        // itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // On recreation the dialog state, the last stream without metadata, the title and the
        // refresh flags come back from the bundle.
        if ( bundle != null ) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved track item means a fetch was in progress, which counts as restoring track
            // info.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null ) {
                // Puts the saved title back into the title view straight away.
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not replay the track.
        if ( bundle == null && intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only autoPlayTrack from the intent can trigger playback here.
        autoPlayPending = false;

        // When the playlist manager is already busy, its results arrive later through
        // playlistReceiver instead of starting another load.
        if (!Audio73929_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability depends on the track type and file resources.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio73929_track_types, R.array.Audio73929_track_files);

            if (playlistIsExpandable) {
                //reuse the saved playlist only if it is less than 24 hrs old
                needRefreshAction = true;
                // Normally a saved playlist up to 24 hours old is reused; while track info is
                // shown or being restored, 0 is passed instead, e.g. showingTrackInfo true gives
                // interval 0.
                long interval = !showingTrackInfo && !restoringTrackInfo ? EXPAND_INTERVAL_MILLISECS : 0;
                loadPlaylist( interval );
            } else {
                // A non-expandable playlist is built in place from the four track resource arrays,
                // with a fixed id, the current modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = "Audio73929/playlist_31";
                expander = expander.withResources(this, R.array.Audio73929_track_files,
                    R.array.Audio73929_track_titles, R.array.Audio73929_track_descriptions,
                                R.array.Audio73929_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            //Audio73929_PlaylistManager is in the process of loading or expanding
            if ( bundle == null ) {
                // A fresh start has no bundle to supply these flags, so they are recomputed from
                // the resources.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio73929_track_types, R.array.Audio73929_track_files);
            }

            // Shows the refresh spinner when the manager is expanding.
            if (Audio73929_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById( R.id.contentAdLayout ));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused until removeDialog, so their
        // content is filled in onPrepareDialog.
        Dialog dialog = null;

        switch( id ) {
        case TRACK_INFO_DIALOG_ID:
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll offset.
            trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            // Indeterminate progress dialog shown while track info loads.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog so the next showDialog
                    // builds it fresh; nothing happens when no fetch is recorded.
                    if ( infoTask != null ) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            }
        );
          break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stops any running info fetch so its listener does not show dialogs after destruction.
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Later callbacks see no service and skip their service work.
        audioService = null;

        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and playback state each time the activity leaves the
        // foreground.
        saveListPosition();
        //set again by onRetainCustomNonConfigurationInstance
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch( id ) {
        case TRACK_INFO_DIALOG_ID:
            // Fields are filled only while the dialog is meant to be showing; a missing view
            // leaves it as is.
            if (showingTrackInfo ) {

                if ( trackInfoView != null ) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleText != null ) {
                        // An empty or null title shows the "no title" string.
                        titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title) );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider line, text) is shown only when its
                    // value is non-empty, otherwise all three are hidden; album, year, shoutcast
                    // and description follow the same rule.
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( artistText != null) {
                            artistText.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( albumText != null) {
                            albumText.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( yearText != null) {
                            yearText.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( shoutcastText != null) {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its content.
                            final ScrollView scrollView= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( descriptionText != null) {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }


                }
            }
            break;

        case GETTING_TRACK_INFO_DIALOG_ID:
            // Showing the progress dialog starts the fetch for trackInfoItem.
            final AudioItem item = trackInfoItem;
            if (item != null ) {
                if ( item.type.isLiveStream() ) {

                    // A live stream's status page is fetched unless this uri is the one that last
                    // gave no metadata, in which case the dialog opens at once with empty
                    // metadata.
                    if (isNewBadHtml(item.uri)) {

                        trackInfoItem = item;

                        //read the stream's status page
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 trackData) {
                                // A missing or empty result keeps the stream's uri in lastBadHtml,
                                // which isNewBadHtml compares against.
                                if (trackData == null || trackData == TrackMetadata2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackData);
                            }
                        };

                        // Recorded in infoTask so cancel and onDestroy can stop it.
                        HtmlFetchTask trackTask = new HtmlFetchTask(listener);
                        infoTask = trackTask;
                        trackTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {

                    trackInfoItem = item;

                    // File tags arrive through this listener; dialog changes are posted to the
                    // handler so they run on the activity's thread.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // setTrackInfo with empty metadata sets the item title and
                                        // description and blanks the other fields; the loaded tags
                                        // then replace them, the title only when non-empty.
                                        setTrackInfo(item, TrackMetadata2.empty());
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                        // The analytics label depends on whether this uri differs
                                        // from the last stream without metadata.
                                        Analytics.logEvent(EVENT_CATEGORY, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html" );
                                    }
                                });
                            }
                        }
                    };

                    if ( item.isAsset() ) {

                        //file from the assets folder
                        AssetInfoTask loader = new AssetInfoTask( listener );
                        infoTask = loader;

                        try {
                            // Asset paths are relative to the playlist folder, e.g. folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            String path = item.uri;
                            //insert relative path to the assets folder
                            String folderPath =  (playlist != null) ? playlist.folder : null;
                            if ( folderPath != null && ! "".equals(folderPath) ) {
                                path = folderPath + "/" + path;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException ioex) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            ioex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty() );
                                    }
                                });
                            }
                        }
                    } else {

                        //online or cached file, not in the assets folder
                        RemoteInfoTask loader = new RemoteInfoTask(listener);
                        // Non-asset items, online or cached, are read by uri.
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                        }
                    });
                }
                Analytics.logEvent(EVENT_CATEGORY, "Show Track Info", "Error (AudioItem null)");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem methodItem = null;
        SubMenu methodMenu = null;
        MenuItem selectedMethod = null;

        // Checks the submenu entry that matches the current shuffle mode.
        methodItem = menu.findItem(R.id.shuffle_mode);
        if ( methodItem != null ) {
            methodMenu = methodItem.getSubMenu();
            if ( methodMenu != null ) {

                Playlist.ShuffleMode mode = getShuffleMode();

                selectedMethod = methodMenu.findItem(
                    mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if ( selectedMethod != null ) {
                    selectedMethod.setChecked(true);
                }
            }
        }

        // Repeat mode maps to its submenu entry, with OFF as the default.
        methodItem = menu.findItem(R.id.repeat_mode);
        if ( methodItem != null ) {
            methodMenu = methodItem.getSubMenu();
            if ( methodMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch( mode ) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                selectedMethod = methodMenu.findItem(modeId);
                if ( selectedMethod != null ) {
                    selectedMethod.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean doneAction = false;

        switch(item.getItemId()) {
        // This action only shows a "no current track" toast.
        case R.id.goto_current_track:

            doneAction = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;
        case R.id.repeat_mode_off:
            // Repeat entries need a playlist; without one they fall through to the base class.
            if ( playlist != null ) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                doneAction = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                doneAction = true;
            }
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                doneAction = true;
            }
            break;
        // The shuffle entries change the mode but leave doneAction false, so the item is also
        // passed to the base class.
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;
        case R.id.refresh:
            // Saves the list position, then asks the manager to rebuild the playlist; the spinner
            // runs until the expanded or error broadcast.
            saveListPosition();
            expandPlaylist();
            String eventName = buildEventName();
            String activityName = getString(R.string.Audio73929_activity_title);
            Analytics.logEvent(EVENT_CATEGORY, "Refresh", "Audio73929");
            Analytics.logEvent(EVENT_CATEGORY, "Refresh", null);

            doneAction = true;
            break;
        case R.id.share:
            // Share text comes from the service's now-playing text plus the uri of a remote item,
            // else from the local current track, else the fallback; e.g. "Song" and a remote uri
            // give the listening_to text for "Song" followed by a space and the uri.
            String text = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String title = audioService.getNowPlayingText();
                if ( title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track) )) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ( item2 != null && item2.isRemote() ) {
                    if ( text.length() > 0 ) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                // A playlist with a current index but no service describes that track instead.
                AudioItem item2 = playlist.getCurrentItem();
                text = describeTrack(item2);
            }
            if ( text.length() == 0 ) {
                text = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
            }

            doneAction = true;

            Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            //start the share activity
            startActivity(shareIntent);
            break;

        // Stop from the menu always counts as handled, even without a bound service.
        case R.id.stop:
            doneAction = true;
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
        }

        // Unhandled items go to the base class.
        if (!doneAction) {
            return super.onOptionsItemSelected(item);
        }

        return doneAction;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager's saved status when the activity returns.
        if ( playlistIsExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio73929_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expansion, and a SAVED status reloads the file if
            // it is under 24 hours old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED ) {
                //load the saved version if less than 24 hrs old
                loadPlaylist(EXPAND_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant applies the sound type for this request code to the pending track.
                int index = pendingTrackIndex;
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int index = pendingTrackIndex;
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case ALARM_PERMISSION_REQUEST: {
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int index = pendingTrackIndex;
                setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        // Pending request state is cleared after any result, granted or denied.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An in-progress fetch is saved so onCreate treats the restore as restoring track info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is taken only while the dialog shows; otherwise no offset is
        // saved and restore defaults to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle );
        outState.putString("TrackInfoAlbum", trackInfoAlbum );
        outState.putString("TrackInfoArtist", trackInfoArtist );
        outState.putString("TrackInfoYear", trackInfoYear );
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString("TrackInfoDescription", trackInfoDescription );

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start in case preferences changed.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            // Binding with BIND_AUTO_CREATE creates the cache service if needed; the return value
            // becomes cacheBound.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //bind to the audio service to listen to it from this activity
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart cannot bind again before the
            // connection arrives.
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // set up service receivers

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error;
            // each receiver is registered only once and unregistered in onStop.
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows current playback state even before the service connection arrives.
        updatePlaybackUi();

    }

    @Override
    public void onStop() {

        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        resetTitleBlink();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && ! Audio73929_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind still pending, so the connection cannot arrive after stop.
        if ( serviceBound || bindRequested ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears the deferred flag.
        stopRefreshProgress();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives "audio_event" for the "Audio" category.
     */
    private static String buildEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Storage permission step for setting a sound; with permission the sound is set at once,
     * otherwise the result arrives in onRequestPermissionsResult with requestCode doubling as the
     * sound selector.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first and OK requests
            // permission; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Uses the pending code at click time, which is the requestCode stored
                            // above.
                            ActivityCompat.requestPermissions(Audio73929.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Pending state is cleared only on this immediate path; the permission paths clear it in
        // their callbacks.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks before opening the system write-settings screen for this
     * package; a negative answer or cancel clears it, and OK resumes in onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives OK and Cancel the same listener, so the button is told
                // apart by which.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dradatec.karamna"));
                    startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that hasTelephony is true; each failure shows
     * its own toast.
     */
    private void setAsSound(int index, int soundType) {

        if ( isExternalStorageMounted() ) {

            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        //can't do this for streaming
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        //send request through service so ringtone will be set
                        //  even if app terminates
                        if ( ! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, its playlist folder and the sound type go to
                            // SetRingtoneService; SetRingtoneReceiver shows any error it reports.
                            Intent intent = new Intent( this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the uri for remote
     * items, and wraps it in listening_to; e.g. title "Song", artist "A", year "2000" gives "Song
     * (A, 2000)". Null item returns "".
     */
    private String describeTrack( AudioItem item ) {
        String description = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty.
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", ";
                            title += album;
                        }
                        if ( hasYear ) {
                            title += ", ";
                            title += year;
                        }
                    } else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) {
                            title += ", ";
                            title += year;
                        }
                    } else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items add a space and their uri after the title.
                if ( item.isRemote() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // Without a title the uri alone is used, or nothing when it is also empty.
                String path = item.uri;
                if ( path != null && path.length() > 0 ) {
                    description = item.uri;
                }
            }
        }
        // Only a non-empty description is wrapped, so callers can test for "" to use a fallback.
        if ( description.length() > 0 ) {
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch( soundType ) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Moves the local current index first, so the list highlight follows even when nothing can
     * play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback is requested only when the adapter has an item at this index and a service
        // reference exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // A reference without an active binding rebinds with the same play intent;
            // updatePlaybackUi then runs from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Seeds the manager with a bare playlist carrying id, modes and owner, then asks it to expand
     * from the four resource arrays and save to savedPlaylistName; results come back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dradatec.karamna.Audio73929.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio73929_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio73929/playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The seed playlist is set before the service starts so it is in place when the EXPAND
        // action is handled.
        Audio73929_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73929_track_files );
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73929_track_titles );
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73929_track_descriptions );
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73929_track_types );
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", savedPlaylistName );
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshProgress();

    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs ) {

        Intent loadIntent = new Intent("com.dradatec.karamna.Audio73929.PlaylistManager.action.LOAD",
            null, this, Audio73929_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", savedPlaylistName );
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager, then starts the SAVE action for
     * savedPlaylistName.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.dradatec.karamna.Audio73929.PlaylistManager.action.SAVE",
            null, this, Audio73929_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", savedPlaylistName );

        // Stored before startService so the playlist is in place when SAVE is handled.
        Audio73929_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then restores the
     * scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {

        if ( recyclerView == null ) {
            return;
        }
        //(re)set adapter
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio73929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Scrolls to the position saved by saveListPosition.
        restoreListPosition();

        // Auto-play needs both the playlist and the service; without them the requests wait for
        // onServiceConnected.
        if ( playlist != null && audioService != null ) {
            //if a specific track is supposed to play, play it
            if ( autoPlayTrack >= 0 ) {

                // Same rule as onServiceConnected: play when the service is stopped, or paused on
                // a different playlist.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                //start playing selected track if not currently playing
                if (audioService.isStopped() ||    audioService.isPaused() && !same ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if ( !autoPlayPending ) {
                // With no auto-play request there is nothing more to do.
                return;
            } else {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same ) {
                    int index = 0;
                    playTrack(index);
                }
            }
            // Any handled request clears the pending flag.
            autoPlayPending = false;
        }
    }

    /**
     * Clears the fetch state, then on the handler removes the progress dialog, fills the fields
     * from item and data and opens the track info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 data) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Analytics.logEvent(EVENT_CATEGORY, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html" );
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata2 data) {
        String shoutcast;
        // data is compared by reference with TrackMetadata2.empty(), so only real metadata fills
        // the shoutcast section.
        if ( data != null && data != TrackMetadata2.empty() ) {
            String delimiter = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song title; e.g. "Radio" and "Tune" give "Radio\n\nTune" on systems whose
            // separator is "\n".
            trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + delimiter + delimiter + data.getSongTitle() : item.title;
            // Five lines joined by the line separator: online or offline, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = getString(
                data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) + delimiter +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) + delimiter +
                getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) + delimiter +
                getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here; callers with file tags set them
        // afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including every non-null uri while
     * lastBadHtml is null.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = html != null && ! html.equals(lastBadHtml);
        return result;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * The saved mode defaults to SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks apply only if preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if ( mode == null ) {
            if (playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null ) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf( value );
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the
     * indicator, persists the mode and toasts a non-empty status.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {

        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local playlist immediately.
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled only when its order does not already match the local
            // playlist, which skips a second shuffle of a matching list.
            if ( mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || ! serviceList.hasSameOrder(playlist) ) ) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }

    }

    /**
     * SHUFFLE tints the indicator with the accent; SEQUENTIAL and any other mode restore the plain
     * icon tinted with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int baseColor;

            switch (mode) {
            case SHUFFLE:
                baseColor = accentColor;
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if ( mode == null ) {
            if (playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;

    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Updates the service, then the local playlist, then the indicator and preferences, and toasts
     * a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int baseColor;

            // ONE_TRACK shows the repeat-one icon; OFF shows the plain icon tinted with
            // indicatorColor; ALL_TRACKS shows the plain icon and ends tinted with the accent by
            // the final setColorFilter.
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                baseColor = indicatorColor;
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                baseColor = accentColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                baseColor = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String value ) {
        // Stored first so onSaveInstanceState keeps the text even when the view is not found.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null ) {
            titleView.setText(value);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start the spinner.
     */
    private void stopRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing is saved.
            int position = prefs.getInt(LAYOUT_POSITION_KEY, 0);
            if ( layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        int position = -1;
        if ( layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, e.g. a single row
            // taller than the screen.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 ) {
                position = 0;
            }
        }
		// Position stays -1 only without a layout manager, and then nothing is written.
		if ( position != -1 ) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LAYOUT_POSITION_KEY, position);
					// Playback state and current index are stored alongside, but only when a
					// playlist exists.
					if ( playlist != null ) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name() );
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

    /**
     * True when the service's playlist is the same playlist as the local one, as decided by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success needs no UI; an error shows the message sent with the broadcast as a toast.
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73929.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load replaces the local playlist with the manager's, keeps the user's saved modes,
            // syncs the service queue, redraws the list and saves the file again; syncService is
            // computed before the swap against the old playlist.
            if( "com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                //check if the playlist should be changed in the service
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so the persisted values override those of the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio73929_PlaylistManager.getLoadedPlaylist();
                if ( thePlaylist != null ) {

                    // The manager's loaded playlist becomes the activity's own; a null result
                    // leaves everything unchanged.
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServiceQueue();

                    // Redraws with the new playlist and resumes any pending auto-play.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //now update file
                    savePlaylist();

                    // The service gets the new playlist when it had none or was playing the old
                    // one.
                    if ( syncService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                }

            } else if ( "com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();

            } else if ( "com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Expansion follows the same swap and service sync as a load but does not save
                // again, since the expand request already saves; the spinner stops in every case.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio73929_PlaylistManager.getLoadedPlaylist();
                if ( thePlaylist != null ) {

                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServiceQueue();

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( syncService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                //stop refresh bar
                stopRefreshProgress();

            } else if ( !"com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73929.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR with status ERROR_EXPANDING acts, by stopping the spinner;
                // PLAYLIST_SAVED is ignored. valueOf throws if the status is not a PlaylistStatus
                // name.
                String statusText = intent.getStringExtra( "com.dradatec.karamna.PlaylistManager.extra.STATUS" );
                if ( statusText != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch( status ) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Brings the service's queue onto the new playlist while keeping the service's current
         * track current in it, then copies the playback state over and hands the playlist to the
         * service.
         */
        private void updateServiceQueue() {
            if ( audioService != null && playlist != null ) {
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null ) {
                    // Playlist's cache is cleared before comparing the two lists.
                    Playlist.clearCache();
                    if (!serviceList.isEqualTo((Object) playlist)) {
                        // A different playlist returns without touching the service.
                        if ( !serviceList.isSamePlaylist(playlist)) {
                            return;
                        }
                        //keep the service's current track current in the new playlist
                        int index = serviceList.getCurrentIndex();
                        // The service's index is kept only when the new list has the same track
                        // there; otherwise the track is searched for by item, then by uri; e.g. a
                        // service on index 3 whose track moved to 5 ends with index 5.
                        if (index == -1 || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
                            index = -1;
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if ( index == -1 ) {
                                    index = playlist.indexOf(item.uri);
                                }
                            }
                        }
                        // An index not found stays -1, which isValidIndex is expected to reject,
                        // leaving the current index unchanged.
                        if ( playlist.isValidIndex(index) ) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copied even when the lists are equal, so the list shows whether the service
                    // is playing.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps service broadcasts onto the controls, title and time labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored.
            if ( ! isPlayingThisPlaylist() ) {
                return;
            }
            if( "com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action) ) {
                String extra = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch( state ) {
                // A new track is loading: the title shows the service's text, the pause button
                // shows, blinking stops and progress resets to 0.
                case Preparing:

                    if ( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;

                // Stopped resets progress and buttons and blanks the title unless it already shows
                // the "no track" text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    resetTitleBlink();
                    if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi restarts the progress loop and sets the duration.
                case Playing:

                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();

                    break;

                // Paused shows the play button and blinks the current time.
                case Paused:

                    updatePlayPauseButtons(false);

                    if (titleBlinker !=null) {
                        titleBlinker.start();
                    }

                    break;

                default:
                }

                // Rows are redrawn after any state change so their playback markers update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if( "com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action) ) {

                // Seeks reported by the service move the bar and time label directly.
                if (seekBar != null) {
                    int msecs = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(msecs);
                    setCurrentTime(TimeFormatter.format(msecs));
                }

            } else if( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty title becomes "no track"; while stopped with a real title shown, the
                // title is blanked instead, matching the Stopped branch.
                String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if ( title == null || title.length() == 0 ) {
                    title = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getPlaybackState()
                    == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle( title );

            } else if( !"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {

                // Errors replace the title with their message when one is supplied; TRACK_CHANGED
                // is ignored.
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Looks the seek bar up afresh and returns when the controls are missing; otherwise enables
     * them and shows the service state when it plays this playlist, or disables and resets them.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean enabled = false;

        if (audioService != null && isPlayingThisPlaylist()) {

            //the service is playing our playlist, so enable the playback
            // controls and display current track info

            enabled = true;

            seekBar.setEnabled(true);

            // With a track loaded the bar's maximum is the duration and the current position is
            // shown; -1 for either shows 0:00.
            if (audioService.hasTrack()) {
                final int end = audioService.getDuration();
                seekBar.setMax( end );

                // The title is replaced only when the view is uncached or no text or the "no
                // track" text is showing, so an error message stays.
                if ( titleView == null || statusText == null ||
                    (  statusText.equals( getString(R.string.no_track) ) ) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int start = audioService.getCurrentPosition();
                if (start != -1) {
                    seekBar.setProgress(start);
                    setCurrentTime(TimeFormatter.format(start));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                if (end != -1) {
                    setTotalTime(TimeFormatter.format(end));
                } else {
                    setTotalTime("0:00");
                }

                //update slider when necessary
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while playing.
                    seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_MILLISECS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this playlist; the label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            // Buttons follow the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }

        if ( ! enabled ) {

            //otherwise, disable the controls and playlist highlighting

            seekBar.setEnabled(false);
            // Without this playlist in the service, controls are disabled, times reset, the title
            // shows "no track" and rows redraw.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * OK and Cancel share one click listener, so callers check which; back or outside touch goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder
            .create()
            .show();

    }

    private void applyThemeColors(int accent ) {
        // An accent of -1 takes the primary text color of the toolbar theme; a theme id of 0
        // leaves the current accent.
        if ( accent == -1 ) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if ( toolbarThemeId != 0 ) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = accent;
        }

        // Indicators start from the accent and take the toolbar theme's secondary text color,
        // given accentColor as its second argument, when a toolbar theme exists.
        indicatorColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if ( toolbarThemeId != 0 ) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        // Main controls and time labels use the accent; shuffle and repeat use indicatorColor
        // until their indicator methods change them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null ) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null ) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if ( titleView != null ) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if ( currentView != null ) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if ( prevView != null ) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if ( nextView != null ) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleView != null ) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatView != null ) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if ( totalView != null ) {
            totalView.setTextColor(accentColor);
        }

    }

    /**
     * The view is cached after the first successful lookup; the blinker relies on the same field.
     */
    private void setCurrentTime( String value ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Same caching as setCurrentTime for the total time label.
     */
    private void setTotalTime( String value ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is reported and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }
        if (pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void showToast(String msg) {
        if ( msg != null && msg.length() > 0 ) {
            // The toast is created once with empty text and reused.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	/**
	 * Reconciles cache entries of the playlist's tracks with files on disk and with the service's
	 * playback state in the background, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning activity whose playlist and services are read from the background thread.
		 */
		Audio73929 activity;

        @Override
		protected void onCancelled() {
		}

        @Override
        protected Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;

			// Nothing can be checked without a playlist and a bound cache service, and false is
			// returned.
			if ( currentPlaylist == null || activity.audioCacheService == null ) {
				return changed;
			}

			// With caching disabled no file counts as existing, so every downloaded entry is
			// marked not downloaded.
			boolean enabled = CachePreferences.isCacheEnabled();
			boolean autoCache = CachePreferences.isAutoDownloadEnabled();

            if ( activity.audioService != null ) {

                // When the service plays another playlist, currentItem is AudioItem.empty() so no
                // track matches it.
                boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

                //look at all files the service knows about, stopping or starting
                // playback when necessary
                for ( int position = 0, size = activity.playlist.size();
                    position < size && ! isCancelled(); position++ ) {
                    // Only items already in the cache are reconciled; null items are skipped.
                    AudioItem item = activity.playlist.getItem(position);
                    if ( item != null) {
                        String fileName = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if ( activity.audioCacheService.isInCache(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A downloaded entry whose file is missing loses its downloaded flag.
                            if ( cacheItem.downloaded ) {
                                boolean fileExists = enabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                    new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() : false;

                                if ( ! fileExists) {
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = enabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                    new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() : false;

                                if ( fileExists) {
                                    activity.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            //start auto caching where necessary if autocaching is enabled
                            //update queue if track stopped playing and is still "playing"

                            if ( autoCache && state == CacheItem.CacheState.QUEUED ) {
                                // Queued entries start downloading when auto-download is on and
                                // the item is a downloadable non-stream.
                                if ( item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri, false );
                                }
                            } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                // A track marked playing or streaming that is not the service's
                                // current track is marked stopped.
                                if ( ! same || ! isCurrentItem ) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        //if file is playing, set its state to playing
                        if ( same && isCurrentItem ) {
                            // The current track's state follows the service: streaming or playing
                            // while playing, paused while paused, unchanged while stopped.
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            if ( newState != null) {
                                activity.audioCacheService.setState(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                }
                return changed;
            }

			//no service, so only check that the downloaded files exist
			for ( int position = 0, size = activity.playlist.size();
			    position < size && ! isCancelled(); position++ ) {
                // Without a service only the file-existence checks run, identical to those above.
                AudioItem item = activity.playlist.getItem(position);
                if ( item != null ) {
                    String fileName = item.uri;
					if ( activity.audioCacheService.isInCache(fileName)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
						if ( cacheItem.downloaded ) {
                            boolean fileExists = enabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() : false;
							if ( ! fileExists) {
								activity.audioCacheService.setDownloaded(fileName, false);
								changed = true;
							}
						} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = enabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() : false;
                            if ( fileExists) {
								activity.audioCacheService.setDownloaded(fileName, true);
							} else {
								activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, unboxed here.
			Boolean changed = (Boolean) result;
			// A cancelled task redraws nothing.
			if ( ! isCancelled() ) {
				//update main view if something changed
				if ( changed && activity.recyclerView != null )  {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
					}
				}
			}
        }
	}

}
