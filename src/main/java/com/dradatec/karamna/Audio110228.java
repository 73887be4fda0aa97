/*
 * Runs one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in a control bar with seek bar, times, title, play/pause buttons
 * and shuffle/repeat indicators. onStart binds the player and cache services and registers three
 * local broadcast receivers. onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers. Commands go to the service as started Intents. The service's state
 * broadcasts and the playlist manager's LOADED/EXPANDED results come back through the receivers
 * into playlist, refreshList and syncPlaybackUi. Context-menu actions open a track-info dialog
 * filled by background tasks, share a track, manage its cache entry, or set it as a system sound
 * after a write-settings and storage permission chain.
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
 * The activity is its own listener for button clicks, row clicks and row context menus;
 * refreshList passes this instance three times to the PlaylistAdapter constructor.
 */
public class Audio110228 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener {

    static private boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one policy object; isAdAllowed asks it with
     * the key "none".
     */
    static private AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Set only by applyThemeColor, and only when that call's background argument is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet.
     * syncPlaybackUi and the service receiver compare it with the no_track string to decide
     * whether to overwrite the title. It is saved as "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * for null first, because clicks and broadcasts can arrive before the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart as well as by the connection callbacks, so a
     * bind that has been requested but not yet connected still counts and is undone in onStop.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache-related context actions fall back to started Intents sent to
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it from the
     * view, onCreate restores it, and onPrepareDialog applies it after layout. Each new info
     * display resets it to 0 so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. fillTrackInfo and the TrackInfoTask
     * listener write them, onPrepareDialog reads them, and each one survives recreation through
     * the saved instance state. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * result is shown or the progress dialog is cancelled. If it is still set in the saved state,
     * onCreate treats the info dialog as open and loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose last HtmlFetchTask result was null. Info requests for that same
     * uri skip the fetch and show the dialog with no metadata. It is kept across recreation as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable over the track type and file resource arrays. When true,
     * onCreate loads the playlist through the manager, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When it is true and no explicit track was requested, refreshList
     * and onServiceConnected start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshProgress therefore has to defer through refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved as "StartProgressWhenActionReady" so the spinner comes back after rotation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 (track info) is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It is replaced by the service's instance when onServiceConnected
     * finds the same playlist there, and by the manager's instance on LOADED or EXPANDED
     * broadcasts.
     */
    private Playlist playlist;
    private PlaylistLoader pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ResourceHelper.getTitle to build the fallback share text when a track yields
     * no description.
     */
    int playlistIndexHint = -1;
    /**
     * The system-sound request in flight across the confirm dialog, the system settings screen and
     * onRequestPermissionsResult. -1 means no request. The type uses the menu numbering: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the same toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * The initial value lasts only until applyThemeColors gets an explicit colour or finds a
     * toolbar theme; onCreate calls it with -1.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound reflects the connection callback. bindRequested stops onStart and playTrack
     * from binding a second time before that callback arrives, and onStop unbinds if either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These option flags are checked twice: once when the context menu is built, and again when a
     * choice is handled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean shareAsAction = false;
    /**
     * Flipped on every blink tick; it holds the visibility the next tick will apply.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so the runnables posted to it run on the thread that created the
     * activity; dialog changes from loader callbacks go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start.
     * onServiceConnected or refreshList, whichever first sees both a playlist and a service, uses
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_ACCESS = 50;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Binder callbacks for AudioService. The binder is cast to ServiceBinder, and the service
     * comes from its serviceReference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, the controls are refreshed, the paused blink is restarted, and the service
        // and screen are reconciled to one playlist instance. Any requested autoplay is then run.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();
            // A paused track on this playlist makes the current time blink again; onStop stopped
            // that blink before unbinding.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before playlist may be replaced below. Autoplay may start only if the
                // service is stopped, or paused on some other playlist. Example: service paused on
                // this same playlist gives false, so a relaunch with AutoPlayTrack does not
                // restart it.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // When the service holds a non-empty list that is the same playlist, the screen
                // adopts the service's instance so both share current index and state. When the
                // service has no list or an empty one, it is given the screen's list. A different
                // non-empty service list is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayPending. Both are consumed here even
                // when autoPlayAllowed is false, so refreshList will not try again.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binder callbacks for AudioCacheService, obtained the same way as the player service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // setCurrentFile is called with the shared "audio_cache.dat" first, and only then is
            // mergeAndDeleteFile given the per-screen "Audio110228_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio110228_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingRequest is dropped along with the binding.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so the loop ends on its
     * own once playback stops or onStop nulls seekBar. A position of -1 is passed to the seek bar
     * as is, and the time text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Compares Environment.getExternalStorageState with MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view is how the spinner is shown. Before the menu
     * exists, only the pending flag is set, and onCreateOptionsMenu calls back here.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when the menu does not exist yet, so a finished expansion
     * is not shown as running later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop sets it to null. The controls are
     * enabled and filled from the service only when the service is playing this screen's playlist;
     * otherwise they are reset to "no track".
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is written only when no title view is cached,
                    // no status is known, or the placeholder is showing, so a more specific title
                    // such as an error message is kept. playTrack clears trackTitleView to force
                    // this path.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 when it has no position or duration, and those cases
                    // show "0:00". Example: getCurrentPosition of 65000 is formatted by
                    // TimeFormatter, and -1 shows "0:00".
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Restarts the one-second progress loop; progressUpdater stops rescheduling
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every sync. Only user drags act, and they seek the
                // service only when this playlist is the one playing. The time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                // audioService cannot be null in this branch, because isCurrentPlaylistActive
                // required it.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // With no service or a different active playlist, every control goes back to its
                // idle state. The adapter is redrawn so the rows match the reset controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object goes to the manager through the static setLoadedPlaylist before the SAVE
     * intent starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio110228.PlaylistManager.action.SAVE",
                null, this, Audio110228_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio110228_playlist.json");
        Audio110228_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Despite its name, this stops the blink and leaves the current time visible; it is called on
     * every state except Paused.
     */
    private void showTrackTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Produces "title (album, artist, label)" with empty parts left out, and a web link's uri
     * after a space. Example: title Song, no album, artist A, label L gives "Song (A, L)". With no
     * title, the uri alone is used. A non-empty result is formatted through listening_to, else "".
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                desc = audioItem.title;
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearName = audioItem.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (yearName != null && yearName.length() > 0);
                // Parts are joined in the order album, artist, year, with ", " between them.
                // Example: artist "A" and year "1999" with no album gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += albumName;
                        if (hasArtist) {
                            desc += ", " + artistName;
                        }
                        if (hasYear) {
                            desc += ", " + yearName;
                        }
                    } else if (hasArtist){
                        desc += artistName;
                        if (hasYear) {
                            desc += ", " + yearName;
                        }
                    } else if (hasYear) {
                        desc += yearName;
                    }
                    desc += ")";
                }
                // The uri is added after a titled description only when the item allows it; an
                // untitled item uses its uri without that check.
                if (audioItem.isUrlVisible()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        // Callers use an empty result to fall back to the screen title.
        desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
        return desc;
    }

    /**
     * The manager gets the file name and a maximum age for the saved playlist file. onCreate
     * passes 0 when the info dialog is being restored, and otherwise 86400000 ms, which is 24
     * hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio110228.PlaylistManager.action.LOAD",
                null, this, Audio110228_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio110228_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * TrackMetadata2.empty() is compared by identity, as a marker for no metadata. Artist, album and
     * year are always cleared here, so those sections stay hidden in the dialog. A non-empty song
     * title is appended to the item title after a blank line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 trackData) {
        String shoutcast;
        if (trackData != null && trackData != TrackMetadata2.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = trackData.getSongTitle().length() > 0
                    ? item.title + line + line + trackData.getSongTitle() : item.title;
            // online != 0 picks the online or offline status string. The block then lists current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(trackData.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackData.currentListeners),
                            Integer.valueOf(trackData.uniqueListeners)) + line
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackData.peakListeners)) + line
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackData.maxListeners)) + line
                    + getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackData.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * trackInfoTask and pendingTrackItem are cleared before posting. A later cancel of the
     * progress dialog therefore finds no task and leaves the info dialog alone. The posted
     * runnable swaps the progress dialog (3) for the info dialog (2) after filling its fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackData);

                    // clear the scroll position
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label reflects lastBadHtml at the time the runnable runs. A live stream
                    // whose fetch just returned null has already been recorded there by its
                    // listener, so it logs "Invalid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and tint it inactive. SHUFFLE only changes
     * the tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to both the screen's list and the service's list. The service list is
     * reshuffled only when hasSameOrder reports no match with the screen's list, so one shared
     * instance is not shuffled twice. The preference is written last, and currentShuffleMode reads
     * that first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next currentShuffleMode call already sees
                // the new value.
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; the others share the plain repeat icon and
     * differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, so playback that is already running follows the new mode. The
     * mode is then copied into the screen's playlist and persisted, and the indicator and optional
     * toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * The same click listener is attached to both buttons, so it must switch on which. A
     * back-press dismissal reaches onCancel instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The input counts as playing only while this
     * playlist is the service's, so another screen's playback shows the play button here.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        final boolean actuallyPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache service's path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false. While lastBadHtml is still null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. The request code is the menu type (1, 2 or 3), so onRequestPermissionsResult can map
     * it back. When the system asks for a rationale, a confirm dialog comes first; cancelling it
     * clears the pending request.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio110228.this,
                                                        new String[]
                                                                {
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                },
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt is shown directly. The pending fields stay set
            // for onRequestPermissionsResult.
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]
                                    {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                            ringtoneType);
            return;
        }
        // sound types: 1 ringtone, 2 notification, 4 alarm
        switch (ringtoneType) {
            case 1:
                setItemAsSound(position, 1);
                break;
            case 2:
                setItemAsSound(position, 2);
                break;
            case 3:
                setItemAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track. When
     * the service's list differs from the screen's and is not the same playlist as the new one,
     * the service is left alone. Both callers have already assigned newPlaylist to playlist before
     * calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if the item there matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. An index that is not valid in the
                    // new list leaves its current index unchanged.
                    int matchingTrack = servicePlaylist.getCurrentIndex();
                    if (matchingTrack == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(matchingTrack),
                            audioService.getCurrentItem())) {
                        AudioItem newAudioItem = audioService.getCurrentItem();
                        if (newAudioItem != null) {
                            matchingTrack = newPlaylist.indexOf(newAudioItem);
                            if (matchingTrack == -1) {
                                matchingTrack = newPlaylist.indexOf(newAudioItem.uri);
                            }
                        } else {
                            matchingTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchingTrack)) {
                        newPlaylist.setCurrentIndex(matchingTrack);
                    }
                }
                // The new list takes the service's playback state, so adapter rows drawn from it
                // show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Used when canWriteSettings is false. OK opens the system screen for this package with
     * request code 50; the flow resumes in onActivityResult with the pending fields still set.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACCESS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The view is looked up lazily and kept; nothing happens while it does not exist.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An argument of -1 means the primary text colour of the toolbar theme. If there is no toolbar
     * theme, the previous active colour stays. The inactive colour is the theme's secondary text
     * colour, with the active colour passed as fallback. Playback controls and times get the
     * active colour. Shuffle and repeat start inactive until updateModeIndicators tints them by
     * mode.
     */
    private void applyThemeColors(int activeColorArg) {
        if (activeColorArg == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColorArg = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeIconColor = activeColorArg;
            }
        } else {
            activeIconColor = activeColorArg;
        }
        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeId), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks run in order, and the first failure shows a long toast and stops: storage mounted,
     * playlist present, valid item, not a live stream, and for ringtones, telephony. ringtoneType
     * uses 1, 2 or 4 here, which getSoundTypeName requires. The work itself is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setItemAsSound(int position, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The view is looked up lazily and kept.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The row's item comes from the adapter; without an adapter or a service nothing is started.
     * The whole playlist is handed to the service and the PLAY intent carries the index. When not
     * yet bound, the same intent is used to bind, and syncPlaybackUi then runs from
     * onServiceConnected instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view forces the next syncPlaybackUi to rewrite the title from
            // the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * reapplied.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only 1, 2 and 4. Any other value throws IllegalArgumentException, so the menu's 3
     * must be converted before it gets here.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(typeNameId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager receives a builder-made playlist with no tracks through setLoadedPlaylist, and
     * the resource array ids through the intent. SAVE_AFTER_EXPANDING asks it to write the result
     * to the playlist file. The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio110228.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio110228_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio110228/playlist_53";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio110228_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio110228_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio110228_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio110228_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio110228_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio110228_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Unlike syncPlaybackUi, this keeps an existing seekBar reference and only looks it up when it
     * is null.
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
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * list position. A requested autoplay starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts this playlist. An explicit track is then
     * forgotten even if it did not play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio110228));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns before touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by the mode preferences. This is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist and service fallbacks below are reached only when
     * getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // no saved preference, playlist or service: default to repeat-off mode
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Same order as currentRepeatMode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // no saved preference, playlist or service: default to sequential mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode
                    .valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode
                    .valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads "listIndex" written by saveListState and defaults to the top row, 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Called from onPause and before a refresh. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0. The playlist's
     * state and current index are saved with it when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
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
     * True only when the service is bound, a playlist exists, and the service's list is the same
     * playlist; the controls and broadcasts act only then.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android M no special permission is needed, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null
                || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls background as it was. foregroundColor goes through
     * unchanged, so -1 there means "derive from the theme".
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the row position; onContextItemSelected decodes both. An invalid
     * position gives an empty menu. A null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setItemAsSound.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio110228_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio110228");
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
        return getString(R.string.Audio110228_activity_title);
    }

    /**
     * Delegates to the shared static policy with the key "none".
     */
    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class loads its ad, a banner is also placed in contentAdLayout.
     */
    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the write-settings screen, a granted permission restarts
     * requestRingtonePermission with the saved type and track, which then checks storage
     * permission. A refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_ACCESS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the screen's playlist and its current index, or 0 when there is no
     * playlist. Pause and stop are sent even when another playlist is active. Previous and next go
     * to the service only while this playlist is playing; otherwise they move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio110228_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio110228");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes, starting from the effective current
                    // mode.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch(repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The item id is the row position, as set in onCreateTrackContextMenu. Ids of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Opening progress dialog 3 triggers onPrepareDialog, which starts the loader for
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String desc = describeNowPlaying(trackItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, playlistIndexHint));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a track and plays it when the download finishes. The PLAY
            // PendingIntent carries the index, playlist id and manager prefix, plus a
            // PendingIntent for the manager's load of the playlist file. Each PendingIntent gets
            // its own request code from RequestCodes.next, so the two cannot match each other.
            case 11: // download the track, then play it
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        int playPendingIntentId = RequestCodes.next();
                        final Playlist plist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio110228_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio110228_PlaylistManager.createLoadIntent(this,
                                "Audio110228_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                playPendingIntentId, playIntent, 0);
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY and the play PendingIntent.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio110228_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio110228");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 caches a downloadable track that is not a live stream, without autoplay. It
            // is a direct call when the cache service is bound, otherwise a started intent.
            case 12: // cache the track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Group 13 removes the cached copy; this works only while the cache service is bound.
            case 13: // uncache the track
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio110228_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio110228");
                break;
            // Group 16 pauses only if the row is the current track of the playlist the service is
            // playing.
            case 16: // pause the cached file
                if (audioService != null && playlist != null) {
                    boolean pause = playlist.isSamePlaylist(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(position));
                    if (pause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 17 stops only under the same rule as pause: the row must be the service's
            // current track of this playlist.
            case 17: // stop the cached file
                if (audioService != null && playlist != null) {
                    boolean stop = playlist.isSamePlaylist(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(position));
                    if (stop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 resets the saved position. For the playing row the service also seeks to 0.
            // For any other row only the cache's stored progress is reset, which needs a bound
            // cache service.
            case 18: // reset the playback position
                if (audioService != null && playlist != null) {
                    boolean isCurrentQueue = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean needUiUpdate = false;
                    if (isCurrentQueue) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needUiUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needUiUpdate = true;
                    }
                    if (needUiUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file. It is a direct call when bound, otherwise a DELETE
            // intent to AudioCacheService.
            case 19: // delete the cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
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
     * Inflates the controls, wires the buttons and list, restores the saved dialog and title
     * state, and only then picks where the playlist comes from, since that choice depends on the
     * restored flags. The theme colours are applied last, after every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio110228_activity_title);

        // The stub is replaced by the controls layout. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub layoutControls = (ViewStub) findViewById(R.id.music_controls);
        if (layoutControls != null) {
            layoutControls.setLayoutResource(R.layout.music_controls);
            layoutControls.setInflatedId(View.NO_ID);
            View layout = layoutControls.inflate();
            if (layout == null) {
                layoutControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time also counts as an open info dialog, so
            // the playlist is loaded fresh below.
            if (pendingTrackItem != null) {
                showingInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading from a previous instance, its result will arrive by
        // broadcast, so no new request is made. Only the flags are recomputed on a fresh start,
        // and the spinner is shown if an expansion is running.
        if (!Audio110228_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio110228_track_types, R.array.Audio110228_track_files);
            if (playlistExpandable) {
                // an expandable playlist gets a refresh menu item and is loaded
                // through the playlist manager
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ?
                        0L : 86400000L);
            } else {
                // a playlist that is not expandable is built directly
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio110228/playlist_53";
                builder = builder.withResources(this,
                        R.array.Audio110228_track_files, R.array.Audio110228_track_titles,
                        R.array.Audio110228_track_descriptions, R.array.Audio110228_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio110228_track_types, R.array.Audio110228_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if we're still expanding the list from earlier, show the progress indicator
            if (Audio110228_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display dm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dm != null) {
            lastRotation = dm.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it
     * loads. Both are managed dialogs, so onPrepareDialog runs each time one is shown. Cancelling
     * dialog 3 acts only while a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept, as an always-visible action, only when shareAsAction is set;
     * otherwise it is removed. The refresh item is kept only for expandable playlists, and a
     * spinner request that came before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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

        // playlist refresh (expand playlist)
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat choices count as handled only when a playlist exists. Shuffle choices are applied but
     * not marked handled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio110228_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio110228");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            // Prefers the service's now-playing text, placeholder excluded, plus the uri when
            // visible. Without a service track, the playlist's current item is described instead.
            // If both are empty, the screen title from ResourceHelper is used.
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeNowPlaying(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, playlistIndexHint));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving list state here keeps the scroll position and current track for the next
     * restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections (title, artist, album, year, stream info,
     * description) is filled from the trackInfo fields. Every section except the title is shown
     * with its heading and divider only when its text is non-empty. The scroll position is
     * restored in a posted runnable so it applies after the content has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView title
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistViewHeading
                        = trackInfoView.findViewById(R.id.artist_heading);
                View artistViewDivider
                        = trackInfoView.findViewById(R.id.artist_line);
                TextView artist
                        = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistViewDivider != null) {
                        artistViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.GONE);
                    }
                    if (artistViewDivider != null) {
                        artistViewDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumViewHeading
                        = trackInfoView.findViewById(R.id.album_heading);
                View albumViewDivider
                        = trackInfoView.findViewById(R.id.album_line);
                TextView album
                        = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumViewDivider != null) {
                        albumViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.GONE);
                    }
                    if (albumViewDivider != null) {
                        albumViewDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearViewHeading
                        = trackInfoView.findViewById(R.id.year_heading);
                View yearViewDivider
                        = trackInfoView.findViewById(R.id.year_line);
                TextView year
                        = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearViewDivider != null) {
                        yearViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.GONE);
                    }
                    if (yearViewDivider != null) {
                        yearViewDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastViewHeading
                        = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastViewDivider
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast
                        = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastViewDivider != null) {
                        shoutcastViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastViewDivider != null) {
                        shoutcastViewDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionViewHeading
                        = trackInfoView.findViewById(R.id.description_heading);
                View descriptionViewDivider
                        = trackInfoView.findViewById(R.id.description_line);
                TextView description
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionViewDivider != null) {
                        descriptionViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.GONE);
                    }
                    if (descriptionViewDivider != null) {
                        descriptionViewDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Chooses the loader for the pending item. Live streams use HtmlFetchTask unless
                // their uri equals lastBadHtml, in which case the info shows at once with no
                // metadata. Assets use AssetInfoTask. Everything else uses RemoteInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            // The fetch runs with the stream's uri, and its listener shows the
                            // dialog.
                            pendingTrackItem = item;
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 trackData) {
                                    // A null result marks the address, so later requests skip the fetch.
                                    if (trackData == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackData);
                                }
                            };
                            HtmlFetchTask getter = new HtmlFetchTask(listener);
                            trackInfoTask = getter;
                            getter.execute(new String[] {item.uri});
                            break;
                        }
                        showTrackInfo(item, TrackMetadata2.empty());
                        break;
                    }

                    pendingTrackItem = item;
                    // Both runnables go to uiHandler and run in order. The first fills the dialog
                    // without tags; the second writes the tags and calls showDialog(2) again,
                    // which runs onPrepareDialog once more. A null or empty tag title keeps the
                    // item title.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            showTrackInfo(item, TrackMetadata2.empty());
                            // The tags read replace the blanks that showTrackInfo left.
                            uiHandler.post(new Runnable() {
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
                    };

                    // Assets are opened from the playlist folder when it is set. Example: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder, "a.mp3". If
                    // openFd fails, the dialog shows without tags.
                    if (item.isAsset()) {
                        AssetInfoTask getter
                                = new AssetInfoTask(listener);
                        trackInfoTask = getter;
                        try {
                            String fileName = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            String path = folderPath != null && !"".equals(folderPath)
                                    ? folderPath + "/" + fileName : fileName;
                            getter.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackMetadata2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask getter = new RemoteInfoTask(listener);
                    trackInfoTask = getter;
                    getter.execute(new String[]{item.uri});
                    break;
                }
                // With no pending item, the progress dialog is removed and nothing is loaded.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective modes, so the menu agrees with the
     * preference even when it was changed through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // make sure the current shuffle mode & repeat mode menu entries are checked
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int shuffleMenuItemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleMenuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int repeatMenuItemId;
                switch (mode) {
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types 1, 2 and 3; code 3 becomes sound type 4. The pending
     * request is cleared after every result, including refusals and codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens: EXPANDED runs
     * a new expansion, SAVED reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio110228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the view only while the dialog is open; otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already pending, and binds the cache
     * service. Each receiver is created only if onStop has cleared it. The controls are synced at
     * the end so they show something before the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent
                    = new Intent("com.dradatec.karamna.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * releases the bindings and receivers made in onStart, and drops cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // an expandable playlist is saved so that it can be reloaded from disk
        if (playlistExpandable && !Audio110228_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbinding from the service doesn't stop playback
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();

        // The paused-time blink is restarted from onServiceConnected after the next bind.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A successful RINGTONE_SET is ignored. An ERROR shows the service's message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio110228.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reacts to the manager's broadcasts: LOADED adopts the loaded list, NOT_LOADED starts an
     * expansion, EXPANDED adopts the list and stops the spinner. For ERROR, only ERROR_EXPANDING
     * acts, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the old version of this one.
                boolean needAudioServiceUpdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // save these so we can reapply them after loading a playlist
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio110228_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The adopted list is written back to the playlist file right after loading.
                    savePlaylist();

                    if (needAudioServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // resync time/duration of service, since the previous playlist
                    // won't have the right values
                    syncPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // only update the audio service playlist if it's playing or paused the current playlist
                boolean needAudioServiceUpdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // save these so we can reapply them after loading a playlist
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio110228_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (needAudioServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR reaches the status check. The STATUS extra must be a PlaylistStatus name,
            // or valueOf throws.
            if (!"com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio110228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service is playing.
     * STATE_CHANGED requires the STATE extra to be a PlaybackState name; a null or unknown value
     * makes valueOf throw. Preparing and Playing show the pause button, Paused and Stopped show
     * play, and only Paused starts the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState wps = AudioService.PlaybackState.valueOf(state);
                switch (wps) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        showTrackTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        showTrackTitleBlink();
                        // On Stopped the title is blanked, unless it is the placeholder, which
                        // stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        setPlayButtonsVisible(true);
                        showTrackTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows the placeholder. While stopped, a real title that is already
            // showing is blanked instead, which matches the Stopped handling above.
            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
                return;
            }
            // TRACK_CHANGED needs no work here. An ERROR message replaces the title.
            if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing. It returns true when any record changed, and onPostExecute then redraws the list.
     * activity must be set before execute, because doInBackground reads it first. The loops stop
     * early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio110228 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            boolean shouldStalePlaylist = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // For any other playlist an empty item is compared against, so isCurrentItem
                    // is only used together with isCurrentPlaylist.
                    AudioItem audioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem activeAudioItem = activity.playlist.getItem(i);
                        if (activeAudioItem != null) {
                            String audioUrl = activeAudioItem.uri;
                            boolean isCurrentItem = activeAudioItem.isSameAs(audioItem);
                            if (activity.audioCacheService.isInCache(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(audioUrl);
                                // A record marked downloaded whose file is missing, or that exists
                                // while caching is off, loses the flag. A record in DOWNLOADED
                                // state without the flag gets the flag if the file exists, and
                                // falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService
                                                .setDownloaded(audioUrl, false);
                                        shouldStalePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    shouldStalePlaylist = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading if
                                // downloadable and not a live stream. PLAYING or STREAMING entries
                                // that are not the player's current track become STOPPED.
                                if (autoDownload
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (activeAudioItem.isDownloadable() && !activeAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(activeAudioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                    shouldStalePlaylist = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. If it is neither playing nor paused, the record
                            // is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(audioUrl, cacheState);
                                shouldStalePlaylist = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.isInCache(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldStalePlaylist = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return shouldStalePlaylist;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
