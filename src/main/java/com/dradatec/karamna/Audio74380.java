/*
 * Runs one audio player screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, plus per-track context actions such as setting a ringtone, sharing, showing
 * track info and managing downloads. Playback is delegated to a bound AudioService, and downloads
 * to a bound AudioCacheService. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Audio74380_PlaylistManager, whose results come back as local
 * broadcasts. Both service bindings and all three receivers are set up in onStart and torn down in
 * onStop, so service-dependent state is valid only between those calls. Shuffle and repeat choices
 * are persisted in shared preferences and pushed to both the local playlist and the service's
 * playlist.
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
 * The activity is its own click listener for the control buttons and receives the playlist
 * adapter's row-click and context-menu callbacks, so clicks, long presses and the buttons all
 * funnel into the methods below.
 */
public class Audio74380 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    /**
     * Created in onCreate and used by restoreListPosition and saveListPosition to scroll to, or
     * read, the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate; many methods call recyclerView.getAdapter() directly, so they may only
     * run after onCreate has set it.
     */
    protected RecyclerView recyclerView;

    /**
     * The context-menu constants serve as menu group ids, while each menu item's id carries the
     * track position. The three sound constants also serve as permission request codes:
     * saveWithStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
     * switches on them to resume the right action.
     */
    private final int CONTEXT_MENU_RINGTONE = 1;
    private final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final int CONTEXT_MENU_ALARM_SOUND = 3;
    private final int CONTEXT_MENU_SHARE = 4;
    private final int CONTEXT_MENU_TRACK_INFO = 6;
    private final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final int CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE_USE = 12;
    private final int CONTEXT_MENU_REMOVE_FROM_DOWNLOAD_QUEUE = 13;
    private final int CONTEXT_MENU_PLAY_TRACK = 14;
    private final int CONTEXT_MENU_SET_TRACK_AS_CURRENT = 15;
    private final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private final int CONTEXT_MENU_STOP_TRACK = 17;
    private final int CONTEXT_MENU_RESET_TRACK = 18;
    private final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    // Static

    static private boolean sDefaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one ad policy; isAdAllowed queries it with
     * the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
    // Instance fields

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view was missing. It is
     * compared with the no_track string to decide whether a new title may replace it, and it is
     * saved and restored across recreation.
     */
    private String statusText;

    /**
     * serviceBound becomes true in onServiceConnected. bindInProgress is set just before
     * bindService is called and is cleared only in onStop, so onStart never issues a second bind
     * while the first is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads the playlist or builds it in place, whether onRestart reloads it, and whether
     * onStop saves it.
     */
    private boolean playlistIsExpandable;
    private Playlist playlist;

    /**
     * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = false;

    /**
     * A single pending autoplay request. autoPlayTrack comes from the "AutoPlayTrack" intent
     * extra, and -1 means none. Whichever of onServiceConnected or refreshPlaylistView first has
     * both a playlist and a service consumes the request and resets both fields, so it runs at
     * most once.
     */
    private boolean autoPlayOnLoad;
    private int autoPlayTrack = -1;

    private boolean showShareAction = false;

    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The flag alternates on each blinker tick. The handler is created on the thread that
     * constructs the activity, and the task callbacks post UI work such as removeDialog and
     * showDialog to it.
     */
    private boolean timeBlinkPhase = false;
    private final Handler handler = new Handler();

    /**
     * These remember which sound action and which track position are waiting on a permission round
     * trip (the settings screen, then the storage prompt). The value -1 means nothing is pending,
     * and every exit path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;


    /**
     * The refresh action's expanded view serves as the busy indicator while the playlist is being
     * expanded. If startRefreshProgress runs before the options menu exists,
     * startProgressWhenReady defers the expansion until onCreateOptionsMenu finds the item.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * This state backs the track-info dialog and is written into, and read back from, the instance
     * state bundle so the dialog can be rebuilt after recreation. pendingTrackInfoItem is the
     * track whose info is being fetched. trackInfoTask is the running fetch, which can be
     * cancelled from the progress dialog or from onDestroy.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the live stream whose last 7.html fetch produced null metadata;
     * isNewTrackInfoHtml uses it to skip refetching. It is volatile so that a write from a fetch
     * callback is visible to other threads.
     */
    volatile String lastBadTrackInfoHtml;


    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused by showToast, so a new message replaces the one currently on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tints for enabled and disabled controls. These initial values stay in effect only until
     * applyThemeColors runs at the end of onCreate.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;


    /**
     * These are valid only between onServiceConnected and onStop. Callers fall back to starting
     * AudioCacheService with an intent when audioCacheService is null.
     */
    private AudioCacheService audioCacheService;
    int defaultIconRes = -1;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so it blinks while
     * playback is paused. The blinker is started on a Paused state, and resumeTimeBlink stops it
     * and leaves the label visible. The null check covers ticks that arrive before the view has
     * been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkPhase ? View.VISIBLE : View.INVISIBLE);
                timeBlinkPhase = !timeBlinkPhase;
            }
        }
    });

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader infoTask;

    /**
     * True only when external storage state is MEDIA_MOUNTED; setItemAsSound refuses to continue
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * If the refresh menu item already exists, its action view is expanded immediately and the
     * flag ends false. Otherwise the flag ends true, and onCreateOptionsMenu calls this method
     * again once the item exists.
     */
    private void startRefreshProgress() {
        boolean wait = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }

        startProgressWhenReady = wait;
    }

    /**
     * Collapses the indicator if the item exists, and always drops any deferred start so that a
     * later menu creation does not expand it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Update the playback controls to match the service state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field. A layout without
        // the bar leaves the controls untouched.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Whenever the service is missing or holds a different playlist, the controls are reset to
        // an idle state: a disabled bar at zero, 0:00 times, the no_track title and no blinking.
        // The list is then refreshed so that no row looks active.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            // There is no current audio service and/or current playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resumeTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view has been
            // resolved, no title was ever set, or the title still reads no_track. This keeps a
            // title set by an earlier broadcast from being overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                final String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // A position of -1 means none is available, so the bar and the label fall back to
            // zero.
            int msec = audioService.getCurrentPosition();
            if (msec != -1) {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormatter.format(msec));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            msec = audioService.getDuration();
            if (msec != -1)
                setTotalTimeText(TimeFormatter.format(msec));
            else
                setTotalTimeText("0:00");

            // The first progress tick is scheduled only while playing; progressUpdater then
            // reschedules itself each second.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener is installed on every refresh. A user drag seeks only when this
        // playlist is the one in the service, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        // Pause is shown only when the service is playing this playlist; see
        // updatePlayPauseVisibility.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service comes from the binder's reference, which can yield null; the code below
            // checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;


            updatePlaybackUi();

            // After a reconnect to a service paused on this playlist, the time starts blinking
            // again. onStop had stopped the blinker.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // Autoplay is allowed only when the service is stopped, or is paused on a
                // different playlist. It never interrupts a track that is playing, and never
                // resumes this playlist's own paused track from the start. This is computed before
                // the playlist is handed over below.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));

                // A service with no playlist, or an empty one, simply receives ours, without
                // autoplay and starting at position zero.
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }else{
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopt the service's instance of the same playlist
                        playlist = audioServicePlaylist;
                        // The service's copy of the same playlist was adopted above, so the
                        // activity and the service now share one instance with one current index
                        // and playback state. The adapter is rebound to that instance.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }


                // An explicit track index takes priority over autoPlayOnLoad. For example, with
                // AutoPlayTrack=3 and a stopped service, track 3 starts; if the service is playing
                // something, nothing starts. Either way both requests are cleared. autoPlayOnLoad
                // plays track 0 without checking autoPlayAllowed.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
            // The icons show the persisted modes, falling back to the playlist's or the service's
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The service is pointed at audio_cache.dat, and the entries kept in
            // Audio74380_cache.dat are merged into it and that file is removed.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio74380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoTask = null;
        }
    };

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing. It ends when playback pauses or stops, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int msec = audioService.getCurrentPosition();

                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, so the
     * save always uses the playlist that is current at this moment. Completion is reported as a
     * PLAYLIST_SAVED broadcast, which this activity ignores.
     */
    private void savePlaylistState() {
        final Intent saveService = new Intent(
                "com.dradatec.karamna.Audio74380.PlaylistManager.action.SAVE",
                null,
                Audio74380.this,
                Audio74380_PlaylistManager.class);
        saveService.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74380_playlist.json");
        Audio74380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Stops blinking and forces the time label visible, so it never stays hidden in the off phase
     * of a blink.
     */
    private void resumeTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text from an item. For example, title "Song" with artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item then has its uri appended after a space. An
     * untitled item uses just its uri. The result is wrapped in the listening_to string, and it is
     * empty when nothing usable exists, so callers can substitute a default.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Build title with tags (artist, album, year)
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += audioItem.artist;
                        if (hasAlbum)
                            title += ", " + audioItem.album;
                        if (hasYear)
                            title += ", " + audioItem.year;
                    } else if (hasAlbum) {
                        title += audioItem.album;
                        if (hasYear)
                            title += ", " + audioItem.year;
                    } else if (hasYear) {
                        title += audioItem.year;
                    }
                    title += ")";
                }
                trackTitle = title;

                // Add URL if stream
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
            } else {
                // Untitled item
                String stream = audioItem.uri;
                if (stream != null && stream.length() > 0)
                    trackTitle = audioItem.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The result arrives as a
     * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     * maxAgeMillis is forwarded unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadService = new Intent(
                "com.dradatec.karamna.Audio74380.PlaylistManager.action.LOAD",
                null,
                Audio74380.this,
                Audio74380_PlaylistManager.class);
        loadService.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74380_playlist.json");
        loadService.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadService);
    }

    /**
     * Can be called from a fetch callback, so all dialog and field work is posted to the UI
     * handler. The task and pending-item references are cleared first, so a later cancel of the
     * progress dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK);

                    final String newLine = System.getProperty("line.separator");
                    // With no metadata, or with the empty placeholder itself, the SHOUTcast
                    // section stays empty and the heading is the item title. Otherwise the
                    // listener and bitrate statistics become separate lines, and the stream's song
                    // title is appended below the item title after a blank line.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        final String desc = metadata.getSongTitle();
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoTitle = desc.length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                    }

                    // Artist, album and year are always cleared here; for files, onTrackInfoLoaded
                    // fills them in afterwards. The scroll position resets so that a new dialog
                    // opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String eventAction;
                    // The analytics label records whether the uri matches the last stream whose
                    // 7.html page yielded nothing.
                    if (isNewTrackInfoHtml(item.uri))
                        eventAction = "Valid 7.html";
                    else
                        eventAction = "Invalid 7.html";

                    Analytics.logEvent("Audio", "Show Track Info", eventAction);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL and any other
     * mode restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes both the local playlist and the service's playlist, because they can be different
     * instances. The service's list is reshuffled only when there is no local list or when
     * hasSameOrder reports an order different from the local one. The mode name is then committed
     * synchronously under PLAYLIST_MODE, where getSavedShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playingPlaylist = null;
        if (audioService != null)
            playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playingPlaylist.hasSameOrder(playlist))
                    playingPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Persist setting
        SharedPreferences settings = getAudioPrefs();
        // The name stored here must be an enum constant name, because getSavedShuffleMode restores
        // it with valueOf.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS, OFF and any other mode show the plain
     * repeat icon. Only ONE_TRACK and ALL_TRACKS get the active tint. In the ALL_TRACKS case the
     * second setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated through its own setter, the local playlist through its field, and the
     * choice is committed under REPEAT_MODE so that getRepeatMode prefers it on the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist setting
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Both buttons share one listener, which must tell them apart by its which argument.
     * Dismissing the dialog with back goes to the cancel listener instead, so callers reset their
     * pending state in both places.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                       .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                       .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
     * this playlist is the one in the service, so a playing service on another playlist still
     * shows play here. The button views are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean forceHidePlay) {
        boolean hidePlay = forceHidePlay && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Callers assign the field before calling, so the isEqualTo check compares the service's list
     * with the incoming one. If the service holds a different, unrelated playlist, nothing is
     * handed over and that list keeps playing. Otherwise the service's current track is carried
     * over: the same index is kept when it still holds the same track, and otherwise the track is
     * looked up by item and then by uri. For example, when the service is on index 4 and a track
     * was inserted ahead of it, lookup finds it at 5.
     */
    private void setPlaylist(Playlist playlist){
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !playlist.isValidIndex(index) || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before the service
                // switches to it, so the list shows the right row as paused or playing.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text, and reuses a single Toast so messages don't stack up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The argument is a color, or -1. With -1, the active tint comes from the toolbar theme's
     * primary text color, when that theme attribute is set. The inactive tint is the theme's
     * secondary text color, or equals the active tint when there is no toolbar theme. Play, pause,
     * previous, next and the texts get the active tint, and both indicators start inactive;
     * updateShuffleIcon and updateRepeatIcon retint them later.
     */
    private void applyThemeColors(int resId) {
        if (resId == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeTintColor = resId;
        }

        inactiveTintColor = activeTintColor;

        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTintColor);
        }


        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);


        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeTintColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeTintColor);



        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeTintColor);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE returns
     * false. Ringtone actions are hidden or refused when this returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws. All callers
     * in this class pass one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, the index valid, the
     * item not a live stream, and for ringtones a phone service. Each failure shows a long toast
     * and stops. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports an error through SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        final Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, so the blinker and
     * resumeTimeBlink can keep using it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The local current index is set before anything else, even when the adapter has no item at
     * that position and the method then returns early. Nothing is started without a connected
     * service. The play intent both starts the service and, when not yet bound, binds it.
     * trackTitleView is nulled so the next title update looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(index);

        if(item == null){
            return;
        }

        if(audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so a title set before the layout is
     * ready is still compared and saved correctly.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * A null url also returns false, so a live stream without a uri goes straight to the
     * empty-metadata dialog.
     */
    private boolean isNewTrackInfoHtml(String url) {
        // False for the stream that last returned unusable 7.html info
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * Lowercases the category and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager is seeded with an unexpanded playlist carrying the id, the current modes and
     * this class as owner, together with the resource ids of the track arrays.
     * SAVE_AFTER_EXPANDING makes the manager persist the result. The busy indicator stays up until
     * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent playlistManagerIntent = new Intent("com.dradatec.karamna.Audio74380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74380_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio74380/playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio74380_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74380_track_files);
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74380_track_titles);
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74380_track_descriptions);
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74380_track_types);
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74380_playlist.json");
        playlistManagerIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing one. The
     * saved scroll position is reapplied each time. The autoplay block repeats the rules from
     * onServiceConnected, so that autoplay fires whichever of playlist-ready and service-connected
     * happens second.
     */
    private void refreshPlaylistView(){
        if(recyclerView == null){
            return;
        }

        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74380));
        }else{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist == null || audioService == null) {
            return;
        }

        if(autoPlayTrack >= 0){
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayOnLoad = false;
            return;
        }

        if(!autoPlayOnLoad){
            return;
        }

        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && !isCurrent)) {
            playTrack(0);
        }

        autoPlayOnLoad = false;
    }

    /**
     * A private preference file keyed by name, holding PLAYLIST_MODE and REPEAT_MODE; it is
     * separate from the activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode always wins. getSavedRepeatMode returns null only when there is no
     * preferences object, and otherwise defaults to OFF, so the playlist and service fallback runs
     * only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null){
            repeatMode = Playlist.RepeatMode.OFF;

            if(playlist != null){
               repeatMode = playlist.repeatMode;
            }else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored mode wins, defaulting to SEQUENTIAL, and the
     * playlist's or service's mode is consulted only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null){
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            if(playlist != null){
                shuffleMode = playlist.shuffleMode;
            }else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name, so only setRepeatMode should write this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null)
            return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return null;
    }

    /**
     * valueOf throws IllegalArgumentException for any stored string that is not a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null)
            return Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return null;
    }

    /**
     * Ad eligibility is decided by the shared static policy for the "none" key.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adHelper.isAllowed(this, "none");
    }

    /**
     * This screen has no navigation drawer.
     */
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * After the base loading, the banner is placed into the content ad container of this layout.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Every screen of this kind shares the audio_main layout, and the music controls are inflated
     * into its stub in onCreate.
     */
    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the activity-private listIndex, defaulting to the top, and scrolls there; it has no
     * effect before the layout manager exists.
     */
    private void restoreListPosition(){
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null){
            final int index = settings.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, and, when a playlist
     * exists, its playback state name and current index. Nothing is saved if the layout manager
     * was never created.
     */
    private void saveListPosition(){
        if(layoutManager != null){
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null){
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null){
                    editor.putInt("listIndex", index);
                    if(playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The order matters. The control stub is inflated and the buttons wired before instance state
     * is restored, because restoring the title writes into those views. Autoplay is read from the
     * intent only on a fresh start, so recreation never replays a track. The playlist is then
     * loaded, built or left to an in-flight manager job.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio74380_activity_title);
        boolean startedExistingDialog = false;

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // setInflatedId(NO_ID) keeps the stub's own id off the inflated root. A null root
            // hides the stub.
            View root = stub.inflate();

            if (root == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (savedInstanceState != null) {
            // The chained assignment sets both flags. startedExistingDialog also becomes true when
            // a fetch was pending, since onPrepareDialog will restart it.
            startedExistingDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                startedExistingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);


            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // When the manager is not already loading, an expandable list is loaded from its saved
        // file. The age limit is 86,400,000 ms, one day, except when a track-info dialog is being
        // restored, in which case 0 is passed. A non-expandable list is built directly from the
        // four resource arrays and shown at once.
        if (!Audio74380_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio74380_track_types, R.array.Audio74380_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !startedExistingDialog)
                    maxAgeMillis = 86400000L;

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio74380/playlist_32";
                Playlist.PlaylistExpander expander = builder.withResources(
                        this,
                        R.array.Audio74380_track_files,
                        R.array.Audio74380_track_titles,
                        R.array.Audio74380_track_descriptions,
                        R.array.Audio74380_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its result will arrive through the receiver
            // registered in onStart. Only the expandability flags are set here, on a fresh start,
            // and the busy indicator is requested if an expansion is under way.
            if (savedInstanceState == null) {
                boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio74380_track_types, R.array.Audio74380_track_files);
                needRefreshAction = playlistIsExpandable;
                this.playlistIsExpandable = playlistIsExpandable;
            }
            if (Audio74380_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the framework is retaining a non-configuration instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is dropped unless showShareAction is set, and the refresh item unless
     * needRefreshAction is set. When a refresh started before the menu existed, its indicator is
     * expanded now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before the menu is shown, the checked item in each submenu is synced with getShuffleMode and
     * getRepeatMode. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave status false, so the base class also receives those items. The
     * repeat cases act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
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
                    status = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                status = true;
                break;
            // Share text comes from the service's now-playing text plus the uri of a remote item.
            // Failing that, it is built from the playlist's current item, and as a last resort the
            // default title resolved from defaultIconRes is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultIconRes));

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                status = true;
                break;
            // The scroll position is saved before expanding, so that the restoreListPosition in
            // refreshPlaylistView returns to the same row afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio74380_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio74380");
                Analytics.logEvent("Audio", "Refresh", null);


                status = true;
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    /**
     * Returning from the system write-settings screen: if the permission is now granted and a
     * request is pending, it continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                        saveWithStoragePermission(pendingPermissionType, pendingPermissionItem);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the context-menu sound constants passed by saveWithStoragePermission,
     * so each maps back to its RingtoneManager type. The pending fields are reset after every
     * result, including results for other request codes.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        boolean canSave = false;

        switch (requestCode) {
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    canSave = true;
                if (canSave)
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    canSave = true;
                if (canSave)
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    canSave = true;
                if (canSave)
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Coming back from the stopped state: if the manager last reported EXPANDED, the list is
     * expanded again; if it reported SAVED, it is reloaded with the one-day age limit. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio74380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it after any
     * restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cache binding records bindService's own result. The audio binding is guarded by
     * bindInProgress so that repeated onStart calls never stack binds. All receivers go through
     * LocalBroadcastManager, so only broadcasts from this process arrive. The final
     * updatePlaybackUi usually shows the idle state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;

            final Intent startService = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving, the cache sync is cancelled, both services are unbound, and the receivers
     * are unregistered. Cached view references are dropped so they are looked up again next time,
     * which also ends the progressUpdater loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio74380_PlaylistManager.isSaving(this))
                savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (serviceBound || bindInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindInProgress = false;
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

        // The blink starts again when the service reconnects while paused.
        if (blinker != null)
            blinker.stop();
        // The label is forced visible so it is not left hidden in the off phase of a blink.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Writes exactly the keys onCreate reads back. The dialog's live scroll offset is captured
     * only while the track-info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Capture the current scroll position of the track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The group id selects the action and the item id is the track position; -1 means a non-track
     * item, which goes to the base class. Sound actions first need system write-settings
     * permission, on API 23 and later, and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        saveWithStoragePermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        saveWithStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        saveWithStoragePermission(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    String shareText = "";

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultIconRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        this.startActivity(intent);
                }
                break;
            // Only the item is recorded here; showing the progress dialog makes onPrepareDialog
            // start the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // For tracks that can be downloaded and are not live streams, a PLAY
                            // intent for this track is wrapped in a PendingIntent and handed to
                            // the cache download, along with a PendingIntent that reloads the
                            // saved playlist. Each PendingIntent draws its own request code from
                            // RequestCodes.next(), so the two stay distinct.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent autoPlayService = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayService.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                            autoPlayService.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                autoPlayService.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            autoPlayService.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio74380_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayService.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            final Intent loadPlaylistIntent = Audio74380_PlaylistManager.loadIntent(this, "Audio74380_playlist.json");
                            autoPlayService.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayService, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise a DOWNLOAD intent carries the same uri and the
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent autoPlayCacheService = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String origUri = audioItem.uri;
                                    autoPlayCacheService.putExtra("com.dradatec.karamna.extra.FROM_URI", origUri);
                                    autoPlayCacheService.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    autoPlayCacheService.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(autoPlayCacheService);
                                }

                                getAnalyticsEventName();
                                getString(R.string.Audio74380_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio74380");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Live streams and items that cannot be downloaded are skipped. When the cache service
            // is not bound, a DOWNLOAD intent with AUTOPLAY set to false stands in for the direct
            // call.
            case CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE_USE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent cacheService = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String origUri = audioItem.uri;
                                cacheService.putExtra("com.dradatec.karamna.extra.FROM_URI", origUri);
                                cacheService.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(cacheService);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_REMOVE_FROM_DOWNLOAD_QUEUE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_SET_TRACK_AS_CURRENT:
                playTrack(position);

                getAnalyticsEventName();
                getString(R.string.Audio74380_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio74380");
                break;

            // Pause and stop act only when this playlist is the one in the service and the tapped
            // row is its current track; otherwise the item is consumed with no effect.
            case CONTEXT_MENU_PAUSE_TRACK:
                boolean isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentIndex(position);
                    }
                }
                if (isCurrent) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentIndex(position);
                    }
                }
                if (isCurrent) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, playback is rewound to 0 and any saved progress in the cache
            // is reset. For another track, only the cached progress is reset, and only when the
            // cache service is bound. The list is redrawn only if something changed.
            case CONTEXT_MENU_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isCurrentIndex(position);
                    }
                    boolean updated = false;
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent cacheService = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            String origUri = audioItem.uri;
                            cacheService.putExtra("com.dradatec.karamna.extra.FROM_URI", origUri);
                            startService(cacheService);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Dialogs are managed by id through showDialog and removeDialog. The track-info view is kept
     * in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismissal paths clear showingTrackInfo, so a later
                                // recreation does not reopen the dialog.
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

            case DIALOG_GETTING_TRACK:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and discards the
                        // pending item, so its callbacks no longer reach a dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK);
                        }
                    }
                });
                return dialog;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call, which is why onTrackInfoLoaded calls showDialog again after
     * updating the fields. For the progress dialog, preparing it is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden otherwise.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView heading = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (heading != null)
                    heading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView item = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (item != null) {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                item = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (item != null) {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                item = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (item != null) {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (item != null) {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                item = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (item != null) {
                        item.setText(trackInfoDescription);
                        item.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so that it runs after layout, when the scroll
                            // view has a content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                break;

            case DIALOG_GETTING_TRACK:
                // The live-stream path fetches the stream's 7.html statistics, unless the uri last
                // produced nothing, in which case the dialog opens at once with empty metadata.
                // Local assets are read through an asset file descriptor, and other files are read
                // from their uri. Every callback clears the task and pending item and posts its UI
                // work to the handler.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            // Live streams: fetch SHOUTcast info from the 7.html page
                            pendingTrackInfoItem = audioItem;

                            // Prepare callback
                            final HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                                // Cancel removes the progress dialog on the UI thread and logs the
                                // cancellation.
                                public void onStart() {
                                }

                                public void onCancel() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK);
                                            }
                                        });
                                    }

                                    Analytics.logEvent("Audio", "Show Track Info", "Canceled");
                                }

                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata) {
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;

                                    // HtmlFetchTask gives null for a page it could not fetch or
                                    // parse. That marks this uri so the next request skips the
                                    // fetch, and the dialog still opens with empty metadata.
                                    if (metadata == null) {
                                        // Together with the existing note, this marks the uri so
                                        // the next request for it skips the network fetch.
                                        lastBadTrackInfoHtml = audioItem.uri;
                                        metadata = TrackMetadata2.empty();
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }

                                public void onFail(final Exception ex) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK);

                                                if (ex != null) {
                                                    Toast.makeText(Audio74380.this, getString(R.string.audio_track_info_error, ex.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(Audio74380.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }

                                    Analytics.logEvent("Audio", "Show Track Info", "Error (" + (ex != null ? ex.getClass().getSimpleName() : "null") + ")");
                                }
                            };

                            // Queue task
                            trackInfoTask = new HtmlFetchTask(callback);
                            trackInfoTask.execute(new String[]{audioItem.uri}); // URL
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        // Tag-based info for files that are not live streams: the listener
                        // receives title, album, artist and year.
                        pendingTrackInfoItem = audioItem;

                        // Prepare callback
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onStart() {
                            }

                            public void onCancel() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK);
                                        }
                                    });
                                }

                                Analytics.logEvent("Audio", "Show Track Info", "Canceled");
                            }

                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;

                                TrackMetadata2 metadata = null;
                                // Every tag read opens the dialog, and the loaded tags are then
                                // applied to it.
                                showTrackInfo(audioItem, metadata);
                                // Both runnables go to the same handler from the same thread, so
                                // showTrackInfo's runnable, which clears album, artist and year,
                                // runs first, and this one then overwrites them with the tags. A
                                // non-empty tag title replaces the heading, and showDialog
                                // refreshes the open dialog.
                                final String tagTitle = title;
                                final String tagAlbum = album;
                                final String tagArtist = artist;
                                final String tagYear = year;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tagTitle != null && tagTitle.length() > 0)
                                                trackInfoTitle = tagTitle;
                                            trackInfoAlbum = tagAlbum;
                                            trackInfoArtist = tagArtist;
                                            trackInfoYear = tagYear;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // Failure removes the progress dialog and shows the exception's
                            // message, or a generic error when there is none, and logs the
                            // exception class name.
                            public void onFail(final Exception ex) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK);

                                            if (ex != null) {
                                                Toast.makeText(Audio74380.this, getString(R.string.audio_track_info_error, ex.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(Audio74380.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }

                                Analytics.logEvent("Audio", "Show Track Info", "Error (" + (ex != null ? ex.getClass().getSimpleName() : "null") + ")");
                            }
                        };

                        // Queue task
                        if (audioItem.isAsset()) {
                            // Assets live under the playlist folder when one is set; for example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            trackInfoTask = new AssetInfoTask(callback);
                            AssetFileDescriptor fd = null;
                            try {
                                String filename = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                fd = getAssets().openFd(filename);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK);
                                            Toast.makeText(Audio74380.this, getString(R.string.audio_track_info_io_error, audioItem.uri), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            if (fd != null)
                                trackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } else {
                            trackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask.execute(new String[]{audioItem.uri}); // URL
                        }
                    }
                } else {
                    // No pending item, for example after a cancel raced a recreation, leads to
                    // closing the progress dialog with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK);
                                Toast.makeText(Audio74380.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * A running fetch is cancelled so its callbacks stop touching this activity, and the service
     * reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * An invalid position adds no entries. Every entry carries the position as its item id, which
     * onContextItemSelected reads back. The ringtone entry also requires phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position < 0){
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio74380_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio74380");
    }

    /**
     * The request is recorded first, because the answer arrives later in onActivityResult. OK
     * opens the system write-settings page for this package; Cancel or back clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;

        final int resId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(resId),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 writing system settings needs no runtime grant; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * Matches the settings-screen result in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK = 3;

    /**
     * The category used for the analytics events of this screen.
     */
    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio74380_activity_title);
    }

    /**
     * Records the request, then checks storage permission. Without it, the user either sees a
     * rationale dialog first or is prompted directly, and the request code is requestType so that
     * onRequestPermissionsResult can resume the right sound type. With permission already granted,
     * the sound is set immediately and the pending fields are cleared.
     */
    private void saveWithStoragePermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested if the user accepts.
                final int resId = R.string.file_save_permission_request;
                showConfirmDialog(getString(resId),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio74380.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is granted
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Play restarts the service on the local playlist's current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startService.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startService.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(startService);

                getAnalyticsEventName();
                getString(R.string.Audio74380_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio74380");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the local cursor and redraw the list, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
            // mode.
            Playlist.ShuffleMode newMode = getShuffleMode();
            if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode newMode = getRepeatMode();
            switch (newMode) {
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
     * Returns true whenever the service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying(){
        if(audioService == null || playlist == null){
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The footer color is
     * passed on as the tint color, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyThemeColor(int toolbarColor, int footerColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(footerColor);
    }

    // SetRingtoneReceiver only gets the RINGTONE_SET or ERROR broadcasts of SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * A successful set is handled silently; an error shows the service's message in a long
         * toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio74380.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    // PlaylistManagerReceiver only gets playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The LOADED and EXPANDED branches work the same way. isPlaying is computed against the
         * playlist that is about to be replaced, and the current modes are read before the new
         * list is installed, so the persisted modes override those stored in the file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio74380.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio74380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio74380.this.playlist = playlist;
                    Audio74380.this.playlist.repeatMode = repeatMode;
                    Audio74380.this.playlist.shuffleMode = shuffleMode;

                    // setPlaylist carries the service's current track into the new list when the
                    // service held this playlist.
                    setPlaylist(Audio74380.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back right away, with the modes just
                    // applied.
                    savePlaylistState();

                    // When the service was idle or on this playlist, it adopts the new instance so
                    // that both sides share one object.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio74380.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // After a reload onto a paused service, the time blink restarts.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or rejected load falls back to rebuilding the list from resources.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio74380.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio74380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio74380.this.playlist = playlist;
                    Audio74380.this.playlist.repeatMode = repeatMode;
                    Audio74380.this.playlist.shuffleMode = shuffleMode;

                    setPlaylist(Audio74380.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case, there is no save here, because expansion was
                    // requested with SAVE_AFTER_EXPANDING. The busy indicator stops whether or not
                    // a playlist came back.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio74380.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dradatec.karamna.Audio74380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the indicator. A status string
                // that is not a PlaylistStatus name makes valueOf throw.
                final String statusStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                            break;
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts are applied to the controls only while the service holds this playlist;
     * all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!isCurrentPlaylistPlaying()){
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Paused shows play and starts the blink. Preparing takes the service's title,
                    // shows pause and zeroes the bar. Playing runs a full refresh, which also
                    // restarts the one-second progress loop. Stopped zeroes everything and blanks
                    // the title unless it already reads no_track. After any state change the list
                    // is redrawn.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        resumeTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);
                        resumeTimeBlink();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resumeTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; it is applied only while the
                    // seek bar reference is set.
                    final int msec = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String notificationText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, other text is
                // replaced by a blank title unless the title already reads no_track.
                if (notificationText == null || notificationText.length() == 0) {
                    notificationText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            notificationText = "";
                    }
                }
                setTrackTitle(notificationText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title, so the user sees it in place
                // of the track name.
                final String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with the
     * player's state, off the UI thread, and redraws the list afterwards if anything changed. The
     * activity field must be set before execution. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio74380 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, every track's downloaded mark is treated as stale,
                // because fileExists requires keepDownloads.
                final boolean keepDownloads = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Tracks count as current only together with isCurrentList, so the empty
                    // placeholder used for another list never triggers a state change.
                    AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Synchronize download state with saved files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded mark whose file is gone is cleared. For example, if
                                // a user deleted a file, the mark is cleared and the list is later
                                // redrawn.
                                if (item.downloaded) {
                                    // File has local URI, check whether it still exists
                                    boolean fileExists = keepDownloads && activity.isCachedFile(item.fileName);
                                    if (!fileExists) {
                                        // Remove invalid file from internal cache
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED){
                                    // Cache says downloaded but no local file is recorded
                                    boolean fileExists = keepDownloads && activity.isCachedFile(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                final CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when automatic download is
                                // enabled. A PLAYING or STREAMING mark on a track the service is
                                // not playing is reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Queued: start the download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            if (isCurrentList && isCurrentTrack) {
                                // Reflect the player state of the current track in the cache
                                if (activity.audioService.isPlaying()) {
                                    // The current track's cache state mirrors the player, as
                                    // STREAMING or PLAYING while playing and PAUSED when paused; a
                                    // stopped player leaves it unchanged.
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.audioCacheService.setState(uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Synchronize download state with saved files
                    int trackCount = activity.playlist.size();
                    // Without a connected audio service, only the file checks run; no player state
                    // is touched.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    // File has local URI, check whether it still exists
                                    boolean fileExists = keepDownloads && activity.isCachedFile(item.fileName);
                                    if (fileExists)
                                        continue;

                                    // Remove invalid file from internal cache
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Records that are neither downloaded nor marked DOWNLOADED
                                    // need no change and are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    // Cache says downloaded but no local file is recorded
                                    boolean fileExists = keepDownloads && activity.isCachedFile(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }
    }
}
