/*
 * Shows a playlist of audio tracks with playback controls, binding to AudioService for playback
 * and to AudioCacheService for cached files. The playlist is either built at once from resource
 * arrays or obtained from Audio73808_PlaylistManager through LOAD and EXPAND intents, and the
 * results come back as local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * keeps the seek bar, time labels, title and play/pause buttons in step with the service's state
 * broadcasts. onStart binds both services and registers the receivers; onStop unbinds them,
 * unregisters the receivers and saves the playlist. Row context menus set a track as ringtone,
 * notification or alarm after the needed permissions, share it, show track info fetched by
 * background tasks, or drive cache and playback actions. Shuffle and repeat modes are saved in
 * shared preferences and applied to both the local and the service playlist.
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

public class Audio73808
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * dialog (3) is what starts the metadata lookup in onPrepareDialog, and the loaded result is
     * then shown in the info dialog (2).
     */
    private static final int                    DIALOG_TRACK_INFO = 2;
    private static final int                    DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int                    PERMISSION_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the playlist index of the row the menu was opened on.
     */
    private static final int                    MENU_GROUP_ID_RINGTONE = 1;
    private static final int                    MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int                    MENU_GROUP_ID_ALARM = 3;
    private static final int                    MENU_GROUP_ID_SHARE = 4;
    private static final int                    MENU_GROUP_ID_INFO = 6;
    private static final int                    MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int                    MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int                    MENU_GROUP_ID_CANCEL = 13;
    private static final int                    MENU_GROUP_ID_PLAY = 14;
    private static final int                    MENU_GROUP_ID_START = 15;
    private static final int                    MENU_GROUP_ID_PAUSE = 16;
    private static final int                    MENU_GROUP_ID_STOP = 17;
    private static final int                    MENU_GROUP_ID_RESTART = 18;
    private static final int                    MENU_GROUP_ID_DELETE = 19;

    private static boolean                      enabled = true;
    /**
     * Static, so every instance of this activity shares one ad policy; isAdAllowed queries it with
     * "none".
     */
    private static AndromoActivity.AdPolicy     adHelper = new AndromoActivity.AdPolicy();

    /**
     * Playlist being managed (shared with AudioService)
     */
    private   Playlist                          playlist;
    private   PlaylistLoader                    playlistHolder;
    private   String                            statusText;             // Track name, error messages, etc.
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh start, and whichever of the player connection or refreshPlaylistView reaches
     * it first resets it to -1, so it fires at most once.
     */
    private   int                               autoPlayTrack = -1;
    private   SeekBar                           seekBar;
    protected RecyclerView                      playlistView;
    private   int                               backgroundColor;
    private   int                               accentColor = -536870913;
    private   int                               onColor = -536870913;

    /**
     * True while the track info dialog is open. It is saved in the bundle, and a true value on
     * recreation makes onCreate load the playlist with a max age of 0 instead of 24 hours.
     */
    boolean                                     showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. isNewBadHtml compares
     * against it so that stream is not fetched again; it survives recreation through the bundle.
     */
    volatile String                             lastBadHtml;

    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * replays the request once refreshMenuItem is available.
     */
    private   boolean                           startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable.
     */
    private   boolean                           needRefreshAction;
    /**
     * Whether the track list comes from Playlist.isExpandable resources that the playlist manager
     * must expand. It decides between the manager path and building the playlist directly, and
     * gates saving in onStop and reloading in onRestart.
     */
    private   boolean                           playlistExpandable;
    /**
     * Feature switches: the ringtone, notification, alarm and share flags decide which
     * context-menu entries are added and acted on, and shareInOptions decides whether the share
     * item stays in the options menu.
     */
    private   boolean                           shareAllowed = false,
                                                shareInOptions = false,
                                                ringtoneAllowed = true,
                                                notificationAllowed = true,
                                                alarmAllowed = true;
    /**
     * Requests playing track 0 once both the playlist and the service are ready. onCreate sets it
     * to false, and both places that act on it clear it again.
     */
    private   boolean                           autoPlayPending;
    private   int                               rotation = -1;

    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bindService call
     * already made, so onStart does not bind twice before the connection arrives and onStop still
     * unbinds a bind that has not connected yet.
     */
    private   boolean                           serviceBound = false;
    private   boolean                           bindRequested = false;
    /**
     * Holds the return value of bindService in onStart and is set again in the connection
     * callback; onStop unbinds only while it is true.
     */
    private   boolean                           cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private   boolean                           retainingInstance;

    /**
     * Null until the options menu is created with a refresh item, and null again when that item is
     * removed; start and stop of refresh progress both check it.
     */
    private   MenuItem                          refreshMenuItem;
    protected LinearLayoutManager               layoutManager;
    private   ImageButton                       playButton;
    private   ImageButton                       pauseButton;

    private   TextView                          currentTimeView;
    private   TextView                          totalTimeView;
    private   TextView                          trackTitleView;

    private   AudioService                      audioService;
    private   AudioCacheService                 audioCacheService;

    private   AudioServiceReceiver              audioServiceReceiver;

    private   SetRingtoneReceiver               setRingtoneReceiver;
    private   PlaylistManagerReceiver           playlistManagerReceiver;

    private   LocalBroadcastManager             broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private   BackgroundCacheTask               backgroundTask;

    /**
     * Resource id given to ResourceHelper.getTitle for the share text used when no track text can
     * be built.
     */
    int                                         shareLinkResId = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist index it applies
     * to, kept across the permission dialogs, the settings screen and the permission callback; -1
     * in both means nothing is pending.
     */
    private   int                               pendingRequestCode = -1;
    private   int                               pendingItemId = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private   PlayerType                        playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that repeated mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private   Toast                             toast = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; the track info code posts dialog work through it.
     */
    private   final Handler                     handler = new Handler();

    /**
     * Player service connection. On connect it refreshes the controls, then reconciles the
     * activity's playlist with the one the service holds, and finally carries out any pending
     * auto-play.
     */
    private   ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Done first so the seek bar, time labels and buttons reflect what the service is
            // doing before playlists are compared.
            updateControls();

            // Playback was paused on this playlist before the bind, so the time label resumes
            // blinking; onStop stopped it.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has a non-empty playlist keeps it. The activity adopts
                // the service's instance only when it is the same playlist, so both share one
                // object and its current index; otherwise the activity keeps its own list and the
                // service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has a playlist; only adopt it if it is the same one.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Setting startPosition to 0 and turning auto-play off means handing over
                        // or adopting a playlist never starts playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it receives the activity's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // Auto-play only when the service is stopped, or paused on another playlist.
                    // Example: launched with AutoPlayTrack 2 while the service is paused on a
                    // different list, track 2 plays; if it is paused on this same list, nothing
                    // plays and the index is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared here so a later reconnect does not play the track
                    // again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last because the modes may fall back to the values held by the
            // service or the adopted playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cached service reference stays usable until onStop clears it; while it is null
            // the context-menu cache actions fall back to intents sent to AudioCacheService.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73808_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops playlistHolder.
            playlistHolder = null;
        }
    };

    /**
     * Toggled on each blink tick; the runnable below shows or hides the current-time label by it,
     * so the label flashes while playback is paused.
     */
    private   boolean                           timeBlinkVisible = false;
    private   BlinkTimer                        blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    /**
     * Reconciles the cache state of each track in the playlist with the files on disk and with
     * what the player service is doing, on a worker thread. It returns whether any state changed,
     * and onPostExecute then refreshes the list rows.
     */
    final class BackgroundCacheTask extends AsyncTask {
        Audio73808 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned so the list is not refreshed.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return changed;
            }

            // Both preference flags are read once per run, so every track in one pass is judged by
            // the same settings.
            boolean autoCache = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // When the service holds another playlist, AudioItem.empty() stands in as the
                // current track, and the block that mirrors playback state also requires playing,
                // so no row is marked as playing.
                boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int numTracks = activity.playlist.size();
                // The loop checks isCancelled on every track so onStop can end a long pass early.
                for (int i = 0; i < numTracks && !isCancelled(); i ++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        boolean trackPlaying = track.isSameAs(currentTrack);

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned item stays downloaded only if auto-caching is on and its
                            // file still exists; otherwise it is marked not downloaded.
                            if (cacheItem.pinned) {
                                if (!(autoCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queued tracks start downloading when auto-download is on, except
                            // items that are not downloadable and live streams. A PLAYING or
                            // STREAMING state left on a track the service is not currently playing
                            // is turned into STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playing || !trackPlaying)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the service is playing from this playlist gets STREAMING or
                        // PLAYING to match the service, or PAUSED; a stopped service leaves its
                        // state as it is.
                        if (playing && trackPlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(uri,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player service only the downloaded-file checks run and playback
                // states are left untouched. Example: a pinned item whose file exists with caching
                // on hits continue and leaves changed as it was.
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i ++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns its boolean flag, which arrives here boxed as a Boolean.
            Boolean changed = (Boolean)result;
            // Runs on the UI thread; rows are refreshed only for a finished, uncancelled pass that
            // changed something and while the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and current-time label to the service position once a second. It re-posts
     * itself only while the service reports playing, so pausing or stopping ends the loop;
     * updateControls posts the first tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 as the time label.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * setAsSound checks this first, since the sound file is written to external storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * trackInfoLoader holds the running metadata task so the progress dialog's cancel and
     * onDestroy can stop it; trackInfoItem is the item being looked up and is saved in the bundle
     * under "GettingTrackInfo".
     */
    TrackInfoTask trackInfoLoader;
    AudioItem trackInfoItem;
    private View trackInfoView;

    /**
     * Content of the track info dialog, filled by the loader callbacks and read by
     * onPrepareDialog; all of it is saved in the bundle so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Highlight menu icon for a playlist refresh in progress.
     */
    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows the progress indicator; without a menu
        // yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop highlighting playlist refresh status on menu, whether progress indicator was up or not.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared in every case so a menu created later does not start
        // progress that has already ended.
        startProgressWhenReady = false;
    }

    /**
     * Update music control visuals between playlist selection and actual track play.
     */
    private void updateControls() {
        // Looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The seek bar is live only when the service is playing this activity's playlist; for any
        // other playlist the idle branch below resets the controls.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no view yet, no status text, or the
                // no-track text, so an error message set from an ERROR broadcast stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time;
                time = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, which shows as 0:00; the
                // duration below follows the same rule.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTimeText(TimeFormatter.format(time));
                } else {
                    setTotalTimeText("0:00");
                }

                // Only the first tick is scheduled here; progressUpdater re-posts itself while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every call. Only user drags seek, and only while this playlist is
            // playing; the time label follows the drag either way as long as a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // No playback of this playlist: controls reset to the idle state and rows refreshed so
            // no row still shows a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // starts, since the intent carries only the file name.
        Intent intent = new Intent("com.dradatec.karamna.Audio73808.PlaylistManager.action.SAVE", null, this, Audio73808_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73808_playlist.json");
        Audio73808_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * After stopping, the label is forced visible so it never stays hidden if the blink stopped on
     * its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds the share text. Title "Song", artist "Band" and album "Live" give "Song (Band,
     * Live)"; with only the album, "Song (Live)". Streams get a space and their URI appended.
     * Without a title the URI alone is used, and with neither an empty string is returned
     * unwrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = (item.isUrlVisible()) ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager to load the saved playlist file, with duration as the maximum age in
     * milliseconds; callers pass 24 hours (86,400,000 ms) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73808.PlaylistManager.action.LOAD", null, this, Audio73808_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73808_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the path
     * the cache service gives for that name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The loader fields are cleared first so a cancel of the progress dialog no longer finds a
        // task to stop.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }

        // Posted to the handler so the dialog work runs on the UI thread wherever the loader's
        // listener is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String shoutcastInfo;

                // No metadata: the dialog shows the item title and an empty streaming section,
                // which onPrepareDialog hides.
                if (metadata == null || metadata == TrackMetadata2.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    // The song title is appended after a blank line. Example: item "Radio" with
                    // song "Tune" gives "Radio", two line separators, then "Tune"; an empty song
                    // title leaves just "Radio".
                    trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                    // Five lines: online or offline status, current and unique listeners, peak,
                    // maximum, and bitrate.
                    shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                trackInfoShoutcast = shoutcastInfo;
                // Stream lookups give no tag data, so artist, album and year are emptied and their
                // sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
                // For a fetch that came back empty, the listener has already stored the URI in
                // lastBadHtml, so isNewBadHtml is false here and the second label is logged.
                Analytics.logEvent("Audio", "Show Track Info", (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable with the accent tint; SEQUENTIAL and any other
            // mode reset the drawable and use onColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The local playlist takes the mode and reshuffles when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from the local
                // one, so a shared instance adopted in the connection callback is not shuffled
                // twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under "PLAYLIST_MODE", which loadShuffleMode reads back; commit writes at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null so mode changes made from the options menu stay silent.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
            // accent color, while OFF and any other mode use onColor.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service and the local playlist both take the mode, so it holds whichever list plays
        // next; it is saved under "REPEAT_MODE" for loadRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both go to the same listener, which tells them apart by the button id.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist, and the play button shows
        // otherwise, so exactly one of the two is visible when both exist.
        boolean showStop = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewBadHtml(String uri) {
        // True for any non-null URI other than the last one that failed; a null URI gives false.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then either explains and asks, asks directly, or, with storage
     * permission already granted, sets the sound at once. A system request ends in
     * onRequestPermissionsResult with the same code 1, 2 or 3.
     */
    private void requestSoundPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, the permission is requested again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Positive asks the system using the stored code; the negative
                                // button and a cancel both drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73808.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3
                // alarm; other codes set nothing.
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clean up
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Looked up lazily and cached; without the view the call does nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Opens the system screen where the user allows this package to modify system settings. The
     * result returns to onActivityResult, which rechecks the permission and continues with the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Ask to be granted WRITE_SETTINGS permission
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This path runs only when canWriteSettings is false, which
                                // happens only on Android 6.0 (API 23) and later, where this
                                // settings action exists.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Lazily found and cached like the total-time view; the blink runnable reads the same field.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void applyThemeColors(int colorBase) {
        // -1 means derive the accent from the primary text color of the toolbar theme; if that
        // theme is not set, accentColor keeps its previous value.
        if (colorBase == -1) {
            int styleId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        } else {
            // Use requested base color provided as a parameter
            accentColor = colorBase;
        }
        // onColor defaults to the accent and is replaced by the theme's secondary text color when
        // a toolbar theme exists.
        onColor = accentColor;
        int styleId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            onColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
        }

        // Main controls, title and time labels take the accent color; the shuffle and repeat
        // indicators take onColor, matching updateShuffleIcon and updateRepeatIcon.
        ImageView playPauseButton = (ImageView)findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseButton = (ImageView)findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView miniButton = (ImageView)findViewById(R.id.prev);
        if (miniButton != null) {
            miniButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        miniButton = (ImageView)findViewById(R.id.next);
        if (miniButton != null) {
            miniButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        miniButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (miniButton != null) {
            miniButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        miniButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (miniButton != null) {
            miniButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage, a loaded playlist, a valid index, not a live stream,
     * and a phone for ringtones; each failure shows its own toast. The work is done by
     * SetRingtoneService, whose error is reported back through SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds can be set on devices
        // without a phone.
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even without a view, so it is saved in the bundle and compared with
        // the no-track text elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position as current in the local playlist, hands the playlist to the service and
     * sends it a play intent carrying the track index. Without a bound service the play intent
     * also serves as the bind intent, and the connection callback refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter only to confirm the position exists; a missing
        // adapter or item stops before the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(playTrackIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // Binding is requested only once; while bound, the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playTrackIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private String getSoundTypeName(int type) {
        int sound;

        // Only the three RingtoneManager types are accepted; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                sound = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(sound);
    }

    /**
     * Builds a playlist carrying the id, source, current modes and owner class, passes it to the
     * manager through the static setter, and starts an EXPAND intent with the resource array ids
     * of the track files, titles, descriptions and types. With SAVE_AFTER_EXPANDING set the
     * manager also saves the result; the PLAYLIST_EXPANDED broadcast ends the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dradatec.karamna.Audio73808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73808_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        Playlist currentPlaylist = null;
        // Same id as the playlist built in onCreate, so both paths yield lists isSamePlaylist can
        // match.
        expander.id = "Audio73808/playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        currentPlaylist = expander.build();
        Audio73808_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73808_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73808_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73808_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73808_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73808_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. Nothing happens without a service or a new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.clearCache();

            // If the service still holds the activity's old list, the new list takes over without
            // index matching. Otherwise it must be the same playlist as the new one, or the
            // service is playing something else and is left untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int playlistIndex = servicePlaylist.getCurrentIndex();
                // The stored index is trusted only while, in the new list, it points at the item
                // the service reports as current. Otherwise the item is searched for, first as an
                // item and then by URI. With no current item the index stays -1 and is not applied.
                if (playlistIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        playlistIndex = newPlaylist.indexOf(item);
                        if (playlistIndex == -1) {
                            playlistIndex = newPlaylist.indexOf(item.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                // Only a valid index is applied; -1 leaves the new list's own current index.
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // The service's playback state is copied so the rows show it.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service had no playlist at all, in which case the new one is
        // simply installed.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once and later given each new playlist, so the view keeps one
        // adapter for its life.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73808));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is restored each time the list content changes, including after a refresh.
        restoreScrollPosition();

        // Auto-play needs both the playlist and the service; if either is missing the player
        // connection callback handles it later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as in the connection callback. Example: autoPlayTrack 3 with the service
        // stopped plays track 3; with the service paused on this playlist nothing plays, and the
        // index is still cleared.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only from the two auto-play branches, so the pending flag is cleared once either
        // has been handled.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // Modes are kept in this named preference file, while the scroll row uses the activity's
        // own getPreferences file.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. A missing key already yields OFF, so the playlist, the
        // service and the final OFF are consulted only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Save scroll position
        int listIndex = -1;
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0. Without a layout manager nothing is written.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Save player state
                if (playlist != null) {
                    // The playback state and current index are stored beside the scroll row, in
                    // the same activity preference file.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The check used throughout to decide whether service state belongs to this screen: a
        // bound service whose playlist is the same as the activity's.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean granted = true;

        // Below Android 6.0 no runtime grant exists, so permission counts as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions come into play for Marshmallow and later
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules
        // ringtones out.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected final void applyThemeColor(int color, int theme) {
        // -1 leaves the controls' background alone; theme goes to applyThemeColors, where -1 means
        // derive colors from the toolbar theme.
        if (color != -1) {
            backgroundColor = color;
            LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonContainer != null) {
                buttonContainer.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(theme);
    }

    /**
     * Each added item uses the playlist index as its item id, so onContextItemSelected can find
     * the row again; the info entry is added only for a non-null item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(MENU_GROUP_ID_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_ID_NOTIFICATION, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ID_ALARM, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_ID_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio73808_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73808");
    }

    /**
     * @return An array of class names of activities in this channel.
     */
    @Override
    public final String[] getActivityClasses() {
        // Read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    /**
     * @return The title text to show on the screen title bar.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73808_activity_title);
    }

    /**
     * @return Flag telling whether to allow ads on this activity.
     */
    @Override
    protected final boolean isAdAllowed() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen; resultCode is ignored and the permission is checked
        // again instead.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_REQUEST:
                // If still not allowed, the pending sound request is dropped; if allowed, it
                // continues into the storage permission step with the stored code and index.
                if (!canWriteSettings()) {
                    // Clean up -- No point running any pending request if we can't save sound settings
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                } else if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestSoundPermission(pendingRequestCode, pendingItemId);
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
        // A null view is ignored; the switch dispatches on the id of the clicked control.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over the local playlist and starts at its current index, or 0
                    // without a playlist. The return skips the case's break; without a service
                    // nothing happens.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startServiceIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startServiceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                    startServiceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);
                    getEventName();
                    getString(R.string.Audio73808_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73808");
                    return;
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop go to the service only when one is bound.
                    Intent pauseServiceIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseServiceIntent);
                    return;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopServiceIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopServiceIntent);
                    return;
                }
                break;
            case R.id.prev:
                // While this playlist plays, previous and next go to the service; otherwise only
                // the local selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevServiceIntent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(prevServiceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextServiceIntent =
                            new Intent(
                                audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(nextServiceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL. Each
                // change shows a toast.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode =  getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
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
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index; -1 means the item did not come from a row menu
        // and goes to the superclass.
        final int playlistIndex = item.getItemId();

        if (playlistIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_ID_RINGTONE:
                    // Each sound type first needs WRITE_SETTINGS and then storage permission
                    // before setAsSound runs; codes 1, 2 and 3 carry the type through both steps.
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, playlistIndex);
                        } else {
                            requestSoundPermission(1, playlistIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, playlistIndex);
                        } else {
                            requestSoundPermission(2, playlistIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, playlistIndex);
                        } else {
                            requestSoundPermission(3, playlistIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ID_SHARE:
                    // The share text is built from the row's item; when that yields nothing, the
                    // fallback title from shareLinkResId is used.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(playlistIndex);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getTitle(this, shareLinkResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                case MENU_GROUP_ID_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(playlistIndex);
                        if (item2 != null) {
                            // The item is stored for onPrepareDialog, which starts the metadata
                            // load when the progress dialog is shown.
                            trackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(playlistIndex);
                        // Builds a PendingIntent for the service's PLAY action with the track
                        // index, playlist id, manager prefix, optional title, and a nested
                        // PendingIntent that loads the saved playlist. It then asks the cache
                        // service to download with autoplay set, directly when bound or through a
                        // DOWNLOAD intent otherwise.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the play and load
                            // PendingIntents from matching each other.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = item2.title;
                            Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlistIndex);
                            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73808_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            // Pass the Playlist Manager's Load intent along with the play request
                            Intent playlistLoadIntent = Audio73808_PlaylistManager.createLoadIntent(this, "Audio73808_playlist.json");
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadFileIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadFileIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                                    downloadFileIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    downloadFileIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadFileIntent);
                                }
                                getEventName();
                                getString(R.string.Audio73808_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio73808");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(playlistIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Plain download without autoplay, direct when bound and by intent
                            // otherwise; items that are not downloadable and live streams are
                            // skipped.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri, false);
                            } else {
                                Intent downloadFileIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadFileIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                                downloadFileIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(downloadFileIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(playlistIndex);
                        if (item2 != null) {
                            // Deletes the cached file of the row's item, direct when bound and by
                            // intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item2.uri);
                            } else {
                                Intent deleteFileIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", item2.uri);
                                startService(deleteFileIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_CANCEL:
                    // Cancelling needs the bound cache service; no intent fallback exists here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(playlistIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case MENU_GROUP_ID_PLAY:
                case MENU_GROUP_ID_START:
                    playTrack(playlistIndex);
                    getEventName();
                    getString(R.string.Audio73808_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73808");
                    break;
                case MENU_GROUP_ID_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseServiceIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseServiceIntent);
                    }
                    break;
                case MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopServiceIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopServiceIntent);
                    }
                    break;
                case MENU_GROUP_ID_RESTART:
                    // On the current track of the playing list, restart seeks to 0 and clears its
                    // stored progress; on another track only the stored progress is cleared, which
                    // needs the cache service. Rows are redrawn only if something was reset.
                    boolean restart = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            restart = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            restart = true;
                        }
                        // Reset progress indication on cached items also
                        if (restart) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above consumes the event.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Perform initialization of the activity.
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state, if available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73808_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root's own id
        // in place.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View loaded = stub.inflate();
            if (loaded == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause, previous, next, shuffle and repeat buttons all route to this activity's
        // onClick.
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

        ImageButton miniButton = (ImageButton)findViewById(R.id.prev);
        if (miniButton != null) {
            miniButton.setOnClickListener(this);
        }

        miniButton = (ImageButton)findViewById(R.id.next);
        if (miniButton != null) {
            miniButton.setOnClickListener(this);
        }

        miniButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (miniButton != null) {
            miniButton.setOnClickListener(this);
        }

        miniButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (miniButton != null) {
            miniButton.setOnClickListener(this);
        }

        // Many methods later use playlistView without a null check, so the layout must contain
        // this view.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean restarting = false;

        // State from a previous instance; a saved in-progress lookup item marks this as
        // restarting.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restarting = true;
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
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation does not replay the track.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only expand playlist if not still loading from disk
        if (!Audio73808_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio73808_track_types, R.array.Audio73808_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to 24 hours (86,400,000 ms) old is accepted; a
                // restored info dialog or lookup passes 0 instead.
                long maxAge = ((!showingTrackInfo && !restarting) ? (24 * 60 * 60 * 1000) : 0);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // saved modes and shown immediately.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73808/playlist_30";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio73808_track_files, R.array.Audio73808_track_titles, R.array.Audio73808_track_descriptions, R.array.Audio73808_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation the restored
            // values are kept. Progress shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio73808_track_types, R.array.Audio73808_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio73808_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and removes the dialog; without a
                        // loader nothing else happens.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // restored on recreation.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Initialize the contents of the options menu.
     *
     * @param menu The Menu to inflate into.
     * @return True to display the menu, false to hide it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInOptions the share item is always shown as an action; otherwise it is
        // removed.
        if (shareInOptions) {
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
        // The refresh item stays only when needed, and a progress request made before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it does not finish into a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item: The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                // With a current track in the service, the text is its now-playing title plus its
                // URI when the item's URL is visible; otherwise it is built from the local current
                // item, and as a last resort from the fallback title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlVisible()) {
                        nowPlaying += (nowPlaying.length() > 0) ? " " : "";
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getTitle(this, shareLinkResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistView can return to it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73808_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73808");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopServiceIntent);
                }
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Called when the system detects that this activity's UI is no longer visible to the user.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback state are saved each time the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog (artist, album, year, streaming info, description) shows
        // heading, divider and text together when it has content and hides all three otherwise.
        // The title always shows, with a placeholder when empty.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(titleText);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoArtist);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            content = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoAlbum);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            content = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoYear);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoShoutcast);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            content = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoDescription);
                    content.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the text has been laid out;
                        // trackInfoScrollY comes from the bundle or is 0 for a new lookup.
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
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item, the dialog removal is posted so it runs after the current prepare
                // step.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // For live streams the page metadata is fetched unless this URI failed last time, in
            // which case the info shows at once without metadata.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata2 metadata) {
                            if (metadata == null || metadata == TrackMetadata2.empty()) {
                                // Don't retry this URL next time
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, metadata);
                        }
                    };
                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlListener);
                    trackInfoLoader = htmlFetchTask;
                    htmlFetchTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, TrackMetadata2.empty());
                }
            } else {
                // Files get tag data from AssetInfoTask for bundled assets or RemoteInfoTask for
                // anything else; the listener fills the dialog fields on the UI thread.
                trackInfoItem = item;
                TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
                    trackInfoLoader = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder prefixes the asset path. Example: folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                    // Assets return here so no remote lookup is started for them.
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagsListener);
                trackInfoLoader = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Called to prepare for the display of the options menu.
     * @param menu The Menu to prepare.
     * @return True to display the menu, false to hide it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // The submenu entries show the current modes as checked.
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // OFF and any other mode check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The granted item is the one stored before the request; a denial or an empty result does
        // nothing. The pending request is cleared afterwards whatever the code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up regardless of Granted or Not Granted result
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager path reacts: an EXPANDED status expands again, and a SAVED status
        // reloads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73808_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist in background from file if last updated within past 24 hours
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A lookup in progress is saved so onCreate can recognise the restart.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is read live so the description reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read from preferences on each start.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // cacheBound takes bindService's return value, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The player bind is skipped while bound or already requested; PLAYER_TYPE 0 matches the
        // play intents.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                    new Intent(
                            "com.dradatec.karamna.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so there is one registration per start/stop cycle.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this shows the idle state until the connection callback updates
        // it.
        updateControls();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        stopTimeBlink();

        // Don't save while the manager is still saving.
        if (playlistExpandable && !Audio73808_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The reconcile task is stopped since the cache service is about to be unbound.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // A bind still waiting to connect is unbound too, so the connection never fires into a
        // stopped activity.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared so the context-menu cache actions fall back to intents until the next bind.
            audioCacheService = null;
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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the player's state, position, now-playing text and error broadcasts, but only while
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // Playing refreshes everything, which also starts the progress ticks.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        // Preparing shows the new track's title and the pause button early and
                        // resets the position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the time label until playback resumes or stops.
                        startTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and label jump to the position sent with the broadcast.
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; text arriving while the service is stopped
                // blanks the title instead, unless it already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Ignore text arriving after playback has already stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // The message goes into statusText, so updateControls does not overwrite it with
                // the now-playing text.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the error action shows a toast with the service's message; success is silent.
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73808.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the playlist manager's results: adopting loaded or expanded playlists, falling back
     * to expansion when nothing loads, and ending the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Checked before the playlist is replaced: true when the service has no
                    // playlist or holds the one about to be replaced.
                    wasPlayingPlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Modes are read before the swap so the new playlist takes the user's saved modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list is synced to the service, shown, and saved again with the
                    // applied modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        // Reached only with a bound service, since wasPlayingPlaylist can be true
                        // only then; the service gets the new list whether or not
                        // syncServicePlaylist already installed it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without a save, since the expand intent asks the
                // manager to save after expanding.
                boolean wasPlayingPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasPlayingPlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus; only ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
