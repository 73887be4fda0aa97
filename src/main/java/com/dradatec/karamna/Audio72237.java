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

/** AudioActivity
 *  Plays songs or streams in background using AudioService. Uses a PlaylistManager
 *  to save the current playlist to a file when it's stopped, and load it from file
 *  when it starts again.
 */
public class Audio72237 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    // Private static variables (shared among all instances)
    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this activity; isAdAllowed asks it with
     * the placement name "none".
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the one
     * on screen instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Keeps this fixed starting value only until applyThemeColor(-1) runs at the end of onCreate,
     * and also keeps it if the theme has no toolbar_theme attribute.
     */
    private int primaryColor = -536870913;  // toolbar title text, play button
    private int secondaryColor = -536870913;  // toolbar menu icons, music control indicators
    /**
     * Written only when applyThemeColor(int, int) receives a value other than -1; until then it
     * stays 0 and is never applied to the panel.
     */
    private int controlsColor;  // background color for music controls panel

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds a refresh item, that is when needRefreshAction
     * was true at menu creation; the refresh animation helpers do nothing to the menu while it is
     * null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when stopRefreshAnimation was asked to act before the menu item existed, so
     * onCreateOptionsMenu replays that call; saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
     * the PlaylistManager instead of directly from resources.
     */
    private boolean needRefreshAction;

    /**
     * The activity's working playlist. It may be swapped for the service's own instance in
     * onServiceConnected when both are the same playlist, or for the manager's shared list on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Null until onServiceConnected fills it and set back to null in onDestroy;
     * onServiceDisconnected only clears serviceBound, so the reference can outlive the binding.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private LocalBroadcastManager localBroadcasts;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader pendingRequest;
    /**
     * True when the track arrays describe a playlist that has to go through the PlaylistManager;
     * gates saving in onStop, reloading in onRestart and the refresh action, and is saved in
     * instance state.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Sound type of a permission request in flight: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can map the answer back to a type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1; read again after the
     * permission dialogs or the settings screen return.
     */
    private int pendingItemIndex = -1;

    /**
     * True while the track-info dialog (id 2) should be visible; saved in instance state so
     * onCreate can reload with no age limit and onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo", and
     * a non-null value after recreation marks a fetch in progress; cleared when a result arrives
     * or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch returned no metadata. hasNewBadHtml compares
     * against it to skip a second fetch, and volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Passed to ResourceHelper.getTitle to build the fallback share text when no track description
     * is available.
     */
    int stationId = -1;

    /**
     * serviceBound means onServiceConnected has run; bindRequested means bindService was called
     * but the connection may not have arrived yet. onStop unbinds when either is set, so a pending
     * bind is not leaked.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which sound and share entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so its Looper is the main one
     * and the runnables posted from task callbacks update views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible. It is started when
     * playback is paused on this playlist and stopped by showCurrentTime, which also leaves the
     * view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so ticks that arrive before that
            // lookup, or after onStop, do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Connects Activity to service
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder exposes the service through serviceReference; the cast to AudioService
            // relies on this connection being used only for AudioService binds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sharing below, so the first UI refresh sees whatever list
            // the service already had.
            refreshPlaybackUi();
            // Blink the current time while playback is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Share the current playlist with the service
            if (playlist != null && audioService != null) {
                // Decides which playlist object both sides use: an empty service receives ours,
                // and a service already on the same playlist gives its instance back to the
                // activity and the adapter, so the current index and playback state are one shared
                // object.
                Playlist servicePlaylist = audioService.getPlaylist();
                // AutoPlayTrack plays only on a stopped service or one paused on another list.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service with no playlist gets ours, starting from position 0 and with autoplay
                // off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the lists differ and the service holds a non-empty one, nothing is
                    // shared here, so the service keeps playing its own list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launch intent and is used once: it is reset to -1
                // whether or not autoPlayAllowed let it play. For example, AutoPlayTrack 3 on a
                // stopped service plays index 3, while a service playing another list leaves that
                // list untouched.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;  // no need to do this too
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Refresh shuffle and repeat mode indicators
            updateShuffleIcon(getShuffleMode());
            // The indicators are set from the saved preferences in getShuffleMode and
            // getRepeatMode, not from the service.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }

    };

    /**
     * Binds the cache service; cacheBound is set optimistically from bindService's return value in
     * onStart and confirmed here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the cache service's current file, then passes the
            // per-activity file name to mergeAndDeleteFile; the order means the merge goes into
            // the file just selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio72237_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops any pendingRequest.
            pendingRequest = null;
        }
    };

    /**
     * Moves the seek bar and the current-time text once a second while the service is playing. It
     * reposts itself only when isPlaying is true, so the loop ends on its own after pause or stop
     * and is restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curTime = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, in which case the text is
                    // reset to "0:00".
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the callback to that view's handler;
                        // the 1000 ms delay matches the one-second resolution of the time text.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Rotation read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * When true, the first track is played as soon as both a playlist and the service are
     * available, in onServiceConnected or rebuildList, and the flag is then cleared.
     */
    private boolean playFirstPending;

    /**
     * Setting a sound requires external storage in the MEDIA_MOUNTED state; read-only or removed
     * storage makes setTrackAsSound show an error toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty override, so leaving the activity with Home skips whatever AndromoActivity would do
     * for that hint.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, it records the
     * request in refreshSpinning so onCreateOptionsMenu can repeat this call later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one and always clears the pending flag,
     * so a later menu build does not expand it again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the whole control panel from the service. With a service on this playlist it
     * enables the seek bar, sets max, progress, times and title, starts the progress loop and
     * installs the drag listener; otherwise it shows an idle "no track" state. The seek bar is
     * looked up again each time because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this activity's playlist; a
            // service busy with another list is shown as idle here.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no status
                    // exists, or the status is the no_track placeholder, so an error or text set
                    // by a receiver is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Seek bar units are whatever getCurrentPosition and getDuration return. For
                    // example, a duration of 215000 sets max 215000, and a position of 65000 puts
                    // the thumb at that value with the text from TimeFormatter.format(65000).
                    int pos = audioService.getCurrentPosition();
                    String formatted;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        formatted = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTimeText(formatted);

                    // A duration of -1 leaves the total at "0:00" instead of formatting a negative
                    // time.
                    int total = audioService.getDuration();
                    formatted = "0:00";
                    if (total != -1) {
                        formatted = TimeFormatter.format(total);
                    }
                    setTotalTimeText(formatted);
                    // Starts the one-second progress loop only while playing; a paused track keeps
                    // a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // On user drag, change position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act here; programmatic setProgress calls from the
                        // updater and receivers also fire this callback and must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // The service is told to seek only when it plays this list, but
                                // the time text follows the drag either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Called after the listener is installed, and still inside the branch where the
                // service plays this list.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: disabled bar, play button showing, zeroed times, placeholder title
                // and a steady time view; the list is redrawn so that no row keeps a playing
                // indicator.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                // refresh list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through a static shared slot and is set before the service
     * starts, so the SAVE handler finds it; the save result comes back as a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dradatec.karamna.Audio72237.PlaylistManager.action.SAVE", null,
                this, Audio72237_PlaylistManager.class);
        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72237_playlist.json");
        Audio72237_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinker and forces the time view visible, since the blinker may have stopped on an
     * invisible phase.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Worked example: title "Intro", artist "X", album "Live" gives "Intro (X, Live)". A remote
     * item also gets " " plus its URI, and with no title the URI alone is used. A non-empty result
     * is wrapped in R.string.listening_to, otherwise "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Check if metadata is present, and format it like this:
                // Title (Artist, Album, Year)
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";  // Title (
                    if (hasArtist) {
                        metadata += artist;  // Title (Artist
                        if (hasAlbum) {
                            metadata += ", " + album;  // Title (Artist, Album
                        }
                        if (hasYear) {
                            metadata += ", " + year;  // Title (Artist, Album, Year
                        }
                    } else if (hasAlbum) {
                        metadata += album;  // Title (Album
                        if (hasYear) {
                            metadata += ", " + year;  // Title (Album, Year
                        }
                    } else if (hasYear) {
                        metadata += year;  // Title (Year
                    }
                    title = metadata + ")";  // Title (...)
                }
                trackDescription = title;
                // Remote items also carry their URI after the title, for example "Intro (X, Live)
                // " followed by the URI.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                // No title: use its URI
                String uri = item.uri;
                // An item with neither a title nor a URI leaves the description empty, so the
                // method returns "" and callers fall back to the station title.
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Asks the manager to load the saved playlist file, with maxAge in milliseconds as an age
     * limit. onCreate passes 0 while track info is showing or being fetched and a day otherwise;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dradatec.karamna.Audio72237.PlaylistManager.action.LOAD", null,
                this, Audio72237_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72237_playlist.json");
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Completes a live-stream info request: it clears the task and pending item at once on the
     * calling thread, then on the main thread dismisses progress dialog 3, fills the trackInfo
     * fields and opens dialog 2, whose views onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        // Update UI in handler thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the "Getting Track Info" ProgressDialog
                    removeDialog(3);
                    // The empty metadata is recognised by reference to TrackMetadata2.empty(), so
                    // only that exact object, or null, counts as "no data".
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String CRLF = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Append song title from 7.html
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += CRLF + CRLF
                                    + metadata.getSongTitle();
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each from a format string filled with the
                        // metadata's numbers.
                        trackInfoShoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + CRLF + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + CRLF + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + CRLF + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + CRLF + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared because streams have none, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the description scroll, since this is a fresh dialog and not a
                    // restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // When a fetch returned no metadata, onMetadataLoaded stores the URI in
                    // lastBadHtml before calling here, so hasNewBadHtml is false and "Invalid
                    // 7.html" is logged; a fetch with data leaves it different and logs "Valid
                    // 7.html".
                    Analytics.logEvent("Audio",
                            "Show Track Info",
                            hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shuffle is shown with the primary color on the current drawable; sequential restores the
     * shuffle drawable and dims it to the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist. The service list is
     * reshuffled only when its order differs from ours, so a service that shares our instance,
     * already shuffled above, is not shuffled twice. The mode is saved under PLAYLIST_MODE, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist there is nothing to compare against, so the service
                // list is shuffled.
                boolean shuffle = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the playlist so its own repeat logic changes even when it
     * plays a different list; the mode is then saved under REPEAT_MODE, which getRepeatMode reads
     * first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by `which`, and the cancel listener
     * covers back or outside touches, so every way of closing the dialog reaches code that resets
     * or keeps the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();  // create and show the AlertDialog
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist, so a service playing another list still shows play here. Both buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when trackUri is non-null and is not the stream that last failed. For example, with
     * lastBadHtml at URI A, asking about A gives false, so no fetch is made, while B gives true.
     */
    private boolean hasNewBadHtml(String trackUri) {
        boolean badHtmlIsNew = (trackUri != null) && !trackUri.equals(lastBadHtml);
        return badHtmlIsNew;
    }

    /**
     * Step two of setting a sound. It stores the type and index first, then either asks for
     * WRITE_EXTERNAL_STORAGE with the type as request code, after a rationale dialog when the
     * system asks for one, or, when permission is already granted, calls setTrackAsSound at once
     * and clears the pending values.
     */
    private void requestStoragePermission(int soundType, int itemIndex) {
        // Save values to retrieve them in case the user accepts permission:
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog leads to the same requestPermissions call as the branch below,
            // and declining it clears the pending values so a later result cannot act on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation and request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio72237.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        // Keep pending values, to be used in onRequestPermissionsResult()
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                // Keep pending values, to be used in onRequestPermissionsResult()
            }
        } else {
            // permission already granted - go ahead and set audio track as sound
            switch (soundType) {
                // Maps the internal type 1, 2 or 3 to the RingtoneManager constant; any other
                // value sets nothing but still clears the pending values.
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending values:
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Step one of setting a sound when the app cannot yet write system settings: after
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues with requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        // Save values to retrieve them in case the user accepts permission:
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI opens the settings page of the named package
                                // instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                // Keep pending values, to be used in onActivityResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily and caches it, so calls made before the layout has the view are
     * ignored.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * themeColor -1 means "derive from the toolbar theme": primary becomes that theme's primary
     * text color and secondary a secondary text color computed against it. Any other value is used
     * as primary directly. The colors are then applied to each control that exists in the layout.
     */
    private void applyThemeColor(int themeColor) {
        // themeColor is toolbar background color,
        // determine high-contrast colors and apply them.
        if (themeColor != -1) {
            primaryColor = themeColor;
        } else {
            // get theme color
            int styleId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            // A missing toolbar_theme attribute resolves to 0, which leaves primaryColor at its
            // previous value.
            if (styleId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, styleId);
                primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        // The secondary color falls back to the primary one when no toolbar theme is found.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, styleId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item is not a live
     * stream, and telephony for ringtones; the first failure shows a toast. On success it passes
     * the item, folder and type to SetRingtoneService, and SetRingtoneReceiver reports errors.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams can't be set as sounds
                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set ringtone service
                        Intent ringtoneSettingIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneSettingIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneSettingIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneSettingIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneSettingIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as the other text setters; onStop does not null this view, but the blinker
     * relies on this field being set.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Marks the index as current, then plays it only if the adapter has an item there and the
     * service reference exists. The playlist is handed to the service and a play intent carries
     * the index. If the binding is not confirmed yet, it binds with that same intent and
     * onServiceConnected rebuilds the UI instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get song from adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter is assumed to be a PlaylistAdapter holding the same playlist, so adapter
        // index and playlist index match.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Share playlist with AudioService
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Ask the AudioService to play the track at this playlist index
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind service and rebuild UI onServiceConnected()
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is what gets saved in instance state and compared against the no_track
        // placeholder by refreshPlaybackUi and the receivers.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     * @return A string with the name of the specified sound type, to be used in user messages
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start and consumed by onServiceConnected or rebuildList, whichever first has both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the playlist again from the track resource arrays through the manager. An expander
     * object carrying id, modes and owner class is placed in the shared slot first, and the intent
     * names the arrays, the file name and that the result should be saved. The result arrives as
     * PLAYLIST_EXPANDED or ERROR; the refresh item is then expanded, or the request deferred.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio72237.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio72237_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio72237/playlist_15";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio72237_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72237_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72237_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72237_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72237_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72237_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        this.stopRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and then resolves any pending autoplay. A new adapter is
     * created only once; later calls swap the playlist into the existing one. Autoplay runs only
     * when the service is stopped, or paused on a different list, so a list already playing is not
     * restarted.
     */
    private void rebuildList() {
        if (recyclerView == null) {
            // can't set Adapter
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio72237));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position before autoplay can change the current row.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the return skips the flag reset below.
                return;
            }
            playFirstPending = false;
        }
    }

    // Makes the service use the given playlist, keeping the service's current track if it's in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list, and a service with no list just
        // receives the new one. Callers pass the playlist field itself, so the isEqualTo check
        // below compares the service list with the same object that is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // Playlist.clearCache runs before any comparison, whenever the service already has
                // a list.
                Playlist.clearCache();
                if (!currentList.isEqualTo((Object) playlist)) {
                    // A service playing a different playlist keeps it; the return leaves the
                    // service untouched.
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIdx = currentList.getCurrentIndex();
                    // The old index is kept only if it points, in the new list, at the item the service
                    // is playing. Otherwise the service's current item is looked up in the new list,
                    // first by identity and then by URI. The result is -1 when the service has no
                    // item or neither lookup finds it.
                    if (currentIdx == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentIdx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIdx = newPlaylist.indexOf(currentItem);
                            if (currentIdx == -1) {
                                // look up index by URI
                                currentIdx = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIdx = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIdx)) {
                        newPlaylist.setCurrentIndex(currentIdx);
                    }
                }
                // The new list inherits the service's playback state, so play and pause indicators
                // stay right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Opened by this fixed name, so shuffle and repeat preferences are shared by any code in the
     * app that uses the same name. The list position uses getPreferences instead, which is private
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only with a service, a playlist and isSamePlaylist matching the service's list; most
     * playback UI and the service receiver are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The saved preference wins. loadSavedShuffleMode gives SEQUENTIAL by default whenever the
     * preferences exist, so the playlist and service fallbacks apply only if getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            // Use the shuffle mode specified by the current playlist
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            // Use the repeat mode specified by the current playlist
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

    /**
     * Stored names go through valueOf, which throws IllegalArgumentException for a name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when nothing is
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also save player state:
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int curPos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", curPos);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * controlsColor -1 leaves the panel background unchanged, and themeColor goes on to
     * applyThemeColor(int), where -1 means "derive from the theme".
     */
    @Override
    protected final void applyThemeColor(int controlsColor, int themeColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            // Apply background color to music controls panel
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.controlsColor);
            }
        }

        // Also, apply contrasting colors to specific icons
        applyThemeColor(themeColor);
    }

    @Override
    protected final boolean isAdAllowed() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything starts.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio72237_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio72237");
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
        return getString(R.string.Audio72237_activity_title);
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry stores the row position as its item id and the action as its group: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Create from track title
                contextMenu.setHeaderTitle(item.title);
                // Add track info menu item
                contextMenu.add(6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1,  // group
                        position,  // itemId
                        0,  // order
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationAllowed) {
                contextMenu.add(2,  // group
                        position,  // itemId
                        0,  // order
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed) {
                contextMenu.add(3,  // group
                        position,  // itemId
                        0,  // order
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                contextMenu.add(4,  // group
                        position,  // itemId
                        0,  // order
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Dispatches on group id with the row position in the item id. Group 6 stores the track and
     * opens progress dialog 3, whose onPrepareDialog starts the info fetch. Groups 1–3 begin the
     * permission chain, 4 shares, 11–19 drive playback and cache actions, and unknown groups or an
     * id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean trackPlayed = false;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // When settings are already writable, the chain skips the settings screen and
                    // goes straight to the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeTrack(track);
                            // An empty description falls back to "listening to" plus the station
                            // title from ResourceHelper.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, ResourceHelper.getTitle(this, stationId))
                                    : description;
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
            // Streams the track while it is cached, then plays it. A play intent naming the index,
            // playlist id and manager prefix is wrapped in a PendingIntent together with a second
            // PendingIntent that reloads the playlist file, so the service can rebuild the list
            // before playing. The download is then started with autoplay, through the bound cache
            // service or a DOWNLOAD intent.
            case 11:
                // Stream while caching, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next;
                        // PendingIntents with equal intents and the same code would otherwise be
                        // matched as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio72237_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio72237_PlaylistManager.createLoadIntent(this,
                                "Audio72237_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackPlayed = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay; it uses the bound cache service when there is
            // one, otherwise it starts the service with a DOWNLOAD intent.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(track.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                trackPlayed = true;
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing, so a stale menu on another row cannot stop unrelated playback.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Sets the stored progress to 0. The current track of the service's list is also
            // sought to 0, and any other track only has its cached progress reset when the cache
            // service is bound; the list is redrawn only if something changed.
            case 18:
                // Reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Deletes the cached copy through the bound cache service or a DELETE intent.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play actions log "Play"; the other groups return true without analytics.
        if (trackPlayed) {
            getEventName();
            getString(R.string.Audio72237_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio72237");
        }
        return true;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no such runtime
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
     * disables ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown, so
     * changes made with the indicator buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check corresponding shuffle and repeat modes
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int menuItemToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubmenu.findItem(menuItemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        menuItemToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemToCheck = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeSubmenu.findItem(menuItemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items based on showShareAction and
     * needRefreshAction, and replays a deferred refresh request now that the item exists.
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

        // Enable or disable refresh icon
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A stopRefreshAnimation call that arrived before the menu existed is repeated here,
            // now with a real item.
            if (refreshSpinning) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first so the rebuildList that follows the expansion
            // scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio72237_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio72237");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text, adding the URI of a remote current item;
            // with no service track it describes the playlist's current item. For example, "Song"
            // plus a remote URI gives "listening to Song" followed by the URI; an empty result
            // falls back to the station title.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(this, stationId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item also reaches
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the control-bar buttons. Prev and next go to the service when it plays this list,
     * otherwise they only move the playlist's current index and redraw the rows. Play hands our
     * playlist to the service, pause and stop send intents, and the indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.prev:
                // Ask service to play previous track
                if (isPlayingThisPlaylist()) {
                    i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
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

            // Play always hands our playlist to the service, replacing any other list it held, and
            // starts the current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    // Play current track
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    i.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getString(R.string.Audio72237_activity_title);
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio72237");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.next:
                // Ask service to play next track
                if (isPlayingThisPlaylist()) {
                    i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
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

            // Toggles between the two shuffle modes, using the saved mode as the starting point.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
            case R.id.indicator_repeat:
                // Cycle: off -> one track -> all tracks -> off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String oneTrackMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneTrackMessage);
                        break;
                    case ONE_TRACK:
                        String allTracksMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allTracksMessage);
                        break;
                    case ALL_TRACKS:
                        String offMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
                        break;
                    default:
                        break;
                }
                break;
            default:
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is expected to set the content view through initContentView, since every
        // findViewById below depends on it.
        super.onCreate(savedInstanceState);

        // Receives local broadcasts from AudioService and PlaylistManager
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio72237_activity_title);

        // Show music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls must be inflated before the button lookups below, or the click listeners
        // would find no views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean reading = false;
        // Restores the track-info dialog state, status text and refresh flags saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reading = true;  // it's getting Track Info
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

            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not restart the requested
        // track.
        if (savedInstanceState == null && startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, the playlist is either loaded through it or, for a
        // non-expandable list, built here from the resource arrays and shown at once. When it is
        // busy, its result broadcast will deliver the list, so only the flags are restored.
        if (!Audio72237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio72237_track_types,
                    R.array.Audio72237_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a zero limit is used while track info is shown or being
                // fetched.
                long ttl = 86400000L;  // one day
                if (showingTrackInfo || reading) {
                    ttl = 0;
                }
                loadPlaylist(ttl);
            } else {
                // Build array-backed playlist from resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio72237/playlist_15";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio72237_track_files,
                        R.array.Audio72237_track_titles,
                        R.array.Audio72237_track_descriptions,
                        R.array.Audio72237_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                rebuildList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio72237_track_types,
                        R.array.Audio72237_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio72237_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // No toolbar color known yet: derive colors from the theme
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while it is fetched. Each is
     * created once and reused until removeDialog, while onPrepareDialog runs before every show to
     * refresh its contents or start the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    /**
     * For dialog 2 it fills title, artist, album, year, stream status and description from the
     * trackInfo fields, hiding a section's heading, line and text when its value is empty. For
     * dialog 3 it starts the fetch that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string instead of
                    // showing a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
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
        } else if (id == 3) {
            // Three fetch paths: live streams read the status page unless the URI failed last
            // time, assets are read from the APK through a file descriptor, and anything else goes
            // to RemoteInfoTask. Each path reports through a listener that leads to dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: read the Shoutcast 7.html page
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    // Remembering the failure before showTrackInfo is what makes
                                    // its analytics label say "Invalid 7.html".
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // Metadata from the file takes precedence, and an empty title
                                // falls back to the playlist's title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset path: with folder "music" and URI "a.mp3" it opens "music/a.mp3"; with no
                // folder or an empty one the URI is used as is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // A missing pending item, for example after cancellation, only dismisses the progress
            // dialog and logs an analytics error.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request codes 1–3 are the sound types passed by requestStoragePermission. Denial or an empty
     * result does nothing, and the pending values are cleared in every case, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending values:
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Expandable lists are refreshed on return: a manager status of EXPANDED triggers a fresh
     * expansion and SAVED a load with a one-day limit. Any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio72237_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The live scroll offset of the info dialog is captured
     * here because the dialog view does not survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

        // Carries a deferred refresh request across recreation so the new menu can replay it.
        boolean progressSpins = refreshSpinning;
        outState.putBoolean("StartProgressWhenActionReady", progressSpins);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save GUI information:
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before passing to super, which supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task stops its listener from posting to a destroyed activity; the
        // pending item and service reference are dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saving on every pause means rebuildList and onRestart can restore the scroll position after
     * any interruption.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds both services, unregisters the three receivers, and
     * drops cached views so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio72237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop syncing Cache status
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect audio service
        if (serviceBound || bindRequested) {
            // A bind that was only requested is also undone, since bindService already registered
            // the connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving local broadcast notifications:
        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Leaves the time view visible and stopped, since the blinker would otherwise keep running
        // with no service updates.
        showCurrentTime();
        trackTitleView = null;
        seekBar = null;
        this.startRefreshAnimation();
    }

    /**
     * Binds the audio service with a START intent unless a bind is already bound or pending, binds
     * the cache service, registers local receivers for service, ringtone and manager broadcasts,
     * then draws the current playback state, which is idle until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.dradatec.karamna.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Subscribe to Local messages:
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Request 50 is the write-settings screen started by requestWriteSettingsPermission; the
     * pending values are used only if both are still set and writing is now allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission granted - continue with pending operation
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // clear pending values
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored, and one Toast instance is reused so fast toggles replace
     * each other instead of queueing.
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
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service is present, with what it is playing. It returns true if any record
     * changed so onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio72237 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheStreams = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is taken from the service only if it plays this list;
                    // otherwise AudioItem.empty() stands in for it in the isSameAs checks.
                    boolean isAlreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get current item
                    AudioItem current;
                    if (isAlreadyPlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    // Check the status of every item in the playlist
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String recordPath = track.uri;
                            boolean isCurrentTrack = track.isSameAs(current);
                            if (activity.cacheService.isInCache(recordPath)) {
                                CacheItem cache = activity.cacheService.getCacheItem(recordPath);
                                // A downloaded flag stays only when stream caching is enabled and
                                // the named file exists in the cache directory; otherwise it is
                                // cleared.
                                if (cache.downloaded) {
                                    boolean inRegularCache = cacheStreams
                                            && (activity.cacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cache.fileName)).exists()));
                                    if (!inRegularCache) {
                                        activity.cacheService.setDownloaded(recordPath, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file exists in the cache directory
                                    boolean inRegularCache = cacheStreams
                                            && (activity.cacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cache.fileName)).exists()));
                                    // A DOWNLOADED state whose file is missing returns to NONE;
                                    // one whose file exists also has its downloaded flag set.
                                    if (!inRegularCache) {
                                        activity.cacheService.setState(recordPath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(recordPath, true);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads, stop items that are no longer playing
                                CacheItem.CacheState state = cache.state;
                                // Queued items start downloading only with auto-download on, a
                                // downloadable track and no live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(track.uri,
                                                    false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // service's current one on this list is left over, so it
                                    // becomes STOPPED.
                                    if (!(isAlreadyPlaying && isCurrentTrack)) {
                                        activity.cacheService.setState(recordPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update the current track according to what the service is doing:
                            if (isAlreadyPlaying && isCurrentTrack) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and unchanged when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setState(recordPath,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {  // playing cached file
                                        activity.cacheService
                                                .setState(recordPath,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setState(recordPath,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {  // only update DOWNLOADED/cached status
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // checked, with the same file rules as above.
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String recordPath = track.uri;
                            if (activity.cacheService.isInCache(recordPath)) {
                                CacheItem cache = activity.cacheService.getCacheItem(recordPath);
                                if (cache.downloaded) {
                                    boolean inRegularCache = cacheStreams
                                            && (activity.cacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cache.fileName)).exists()));
                                    if (!inRegularCache) {
                                        activity.cacheService.setDownloaded(recordPath, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file exists in the cache directory
                                    boolean inRegularCache = cacheStreams
                                            && (activity.cacheService != null
                                            && cache.fileName != null
                                            && cache.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cache.fileName)).exists()));
                                    if (!inRegularCache) {
                                        activity.cacheService.setState(recordPath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(recordPath, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A cancelled task, a pass with no changes, or a missing list leaves the display as it
            // is.
            if (!isCancelled() && success && activity.recyclerView != null) {
                // Refresh playlist display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
       * Applies service broadcasts to the controls, ignoring all of them while the service plays
       * another playlist.
       */
      public class AudioServiceReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if (!isPlayingThisPlaylist()) {
                  return;
              }

              if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                  String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                  intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                  // stateName must name a PlaybackState constant; valueOf throws for any other
                  // name.
                  switch (AudioService.PlaybackState.valueOf(stateName)) {
                      // Preparing shows the new title, the pause button and a zeroed, steady time
                      // before any position arrives.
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

                      // Stopped zeroes the bar and time and blanks the title, unless it already
                      // shows the no_track placeholder.
                      case Stopped:
                          if (seekBar == null) {
                              seekBar = (SeekBar)findViewById(R.id.seekbar);
                          }
                          if (seekBar != null) {
                              seekBar.setProgress(0);
                          }
                          setCurrentTimeText("0:00");
                          updatePlayPauseButtons(false);
                          showCurrentTime();
                          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                              setTrackTitle("");
                          }
                          break;

                      // Playing reruns the full refresh, which also restarts the one-second
                      // progress loop.
                      case Playing:
                          refreshPlaybackUi();
                          updatePlayPauseButtons(true);
                          showCurrentTime();
                          break;

                      // Paused only swaps the buttons and starts blinking the time; the progress
                      // loop ends because the service no longer reports playing.
                      case Paused:
                          updatePlayPauseButtons(false);
                          if (blinker != null) {
                              blinker.start();
                          }
                          break;

                      default:
                          break;
                  }

                  // Every state change redraws the rows so each one's playing indicator matches.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                  // Update current time according to the intent's position
                  if (seekBar != null) {
                      // A missing extra counts as position 0; the text is formatted from the same
                      // value the bar gets.
                      int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                      seekBar.setProgress(position);
                      setCurrentTimeText(TimeFormatter.format(position));
                  }
              } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                  // Empty text becomes the no_track placeholder. Text arriving after a stop is
                  // blanked unless the placeholder is already shown, matching the Stopped case
                  // above.
                  if (nowPlayingText == null || nowPlayingText.length() == 0) {
                      nowPlayingText = getString(R.string.no_track);
                  } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                      nowPlayingText = "";
                  }
                  setTrackTitle(nowPlayingText);
              } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                  // nothing to do
              } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                  // Errors replace the title text; a broadcast without a message leaves the title
                  // unchanged.
                  String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                  if (errorMessage != null) {
                      setTrackTitle(errorMessage);
                  }
              }
          }

      }

      /**
       * Only errors are reported, as a long toast with the service's message; success is silent.
       */
      public class SetRingtoneReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                  // nothing to do
              } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                  Toast.makeText(Audio72237.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                          Toast.LENGTH_LONG).show();
              }
          }

      }

      /**
       * Applies manager results. LOADED and EXPANDED adopt the shared list with the current
       * shuffle and repeat preferences, sync it to the service and rebuild the rows; NOT_LOADED
       * starts an expansion; ERROR ends the refresh state for expansion failures.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
              boolean shareList;
              String action = intent.getAction();
              if ("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                  // Keep the service's playlist if it's playing a different one
                  shareList = (audioService != null
                          && (audioService.getPlaylist() == null
                          || audioService.getPlaylist().isSamePlaylist(playlist)));

                  // shareList was computed from the previous playlist, before the assignment below
                  // replaces it, so it reflects whether the service was on the old list.
                  Playlist.RepeatMode repeat = getRepeatMode();
                  Playlist.ShuffleMode shuffle = getShuffleMode();
                  Playlist sharedList = Audio72237_PlaylistManager.getSharedPlaylist();

                  if (sharedList != null) {
                      playlist = sharedList;

                      // Instead of applying settings from this list, apply current preferences:
                      playlist.repeatMode = repeat;
                      playlist.shuffleMode = shuffle;

                      // The service gets the new list first, keeping its current track, so
                      // rebuildList's autoplay check sees an up-to-date service list.
                      syncServicePlaylist(playlist);

                      rebuildList();

                      updateShuffleIcon(getShuffleMode());
                      updateRepeatIcon(getRepeatMode());

                      // A loaded list is saved again right away, passing the current modes back to
                      // the manager.
                      savePlaylist();

                      if (shareList) {
                          audioService.setPlaylist(playlist);
                          audioService.startPosition = 0;
                      }
                      refreshPlaybackUi();

                      // After a load the time blinks again if the service is paused on this list,
                      // since the refresh above set it steady.
                      if (audioService != null && isPlayingThisPlaylist()) {
                          AudioService.PlaybackState state = audioService.getPlaybackState();
                          if (state == AudioService.PlaybackState.Paused) {
                              if (blinker != null) {
                                  blinker.start();
                              }
                          }
                      }
                  }
              } else if ("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                  // build the list from resources and save it
                  expandPlaylist();
              } else if ("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                  // Same adoption as for a loaded list, but without re-saving, since the expansion
                  // already asked for a save, and with the refresh state ended afterwards.
                  shareList = (audioService != null
                          && (audioService.getPlaylist() == null
                          || audioService.getPlaylist().isSamePlaylist(playlist)));

                  Playlist.RepeatMode repeat = getRepeatMode();
                  Playlist.ShuffleMode shuffle = getShuffleMode();
                  Playlist sharedList = Audio72237_PlaylistManager.getSharedPlaylist();

                  if (sharedList != null) {
                      playlist = sharedList;

                      // Instead of applying settings from this list, apply current preferences:
                      playlist.repeatMode = repeat;
                      playlist.shuffleMode = shuffle;

                      syncServicePlaylist(playlist);

                      rebuildList();

                      updateShuffleIcon(getShuffleMode());
                      updateRepeatIcon(getRepeatMode());

                      if (shareList) {
                          audioService.setPlaylist(playlist);
                          audioService.startPosition = 0;
                      }
                  }
                  startRefreshAnimation();
              } else if ("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                  // nothing to do
              } else if ("com.dradatec.karamna.Audio72237.PlaylistManager.broadcast.ERROR".equals(action)) {
                  String statusStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                  if (statusStr != null) {
                      // The status string must name a PlaylistStatus constant, or valueOf throws;
                      // only ERROR_EXPANDING changes the UI.
                      PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                      switch (status) {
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

}
