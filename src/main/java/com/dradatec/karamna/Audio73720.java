/*
 * Shows one audio playlist in a RecyclerView above a footer of player controls, and drives
 * playback, downloads and ringtone assignment through services. The list is built from resource
 * arrays in onCreate, or loaded, expanded and saved by Audio73720_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver installs into the adapter and AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes this.
 * isPlayingOurPlaylist gates UI updates, so the state of another playlist is ignored. Ringtone and
 * track-info requests keep their target in fields while a permission screen, dialog or AsyncTask
 * runs, and finish in its callback.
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
 * The activity is its own listener for control clicks, playlist row clicks and row context menus,
 * so the adapter and buttons call straight back into the methods below.
 */
public class Audio73720 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isAdAllowed asks it whether ads may show under the "none" key.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Background color last applied to the music_controls footer by applyThemeColor; it keeps its
     * old value when that call passes -1.
     */
    private int layoutColor;
    /**
     * Text last passed to setStatusText, kept even when the title view is missing and saved in
     * instance state. Several places compare it with the no_track string to decide whether a new
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; null until the first
     * connection, and most player actions do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart and is set again when the connection arrives, so
     * a second onStart does not bind twice.
     */
    private boolean cacheServiceBound;
    /**
     * Null while unbound; download, delete and progress actions then fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync does not keep running against a stopped activity.
     */
    private AudioCacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState from the dialog's
     * scroll view, reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These six fields are the content of dialog 2; onPrepareDialog hides the heading, line and
     * text of any row whose value is null or empty, and onSaveInstanceState carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so a non-null value after recreation makes onCreate ask for the playlist with
     * max age 0.
     */
    AudioItem selectedItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose fetch gave null or empty metadata. It is written from the
     * fetch listener and read by isNewHtml, so a stream that already failed skips the fetch and
     * shows empty info at once.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resource arrays need expanding; the playlist then goes through the
     * manager's load, expand and save actions, and the refresh item is kept in the menu.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoplay track is pending, the first track is played once the list and the
     * service are both available; cleared after it is used.
     */
    private boolean startFromFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu; null before the menu is created and when refresh
     * is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it; it also survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; follows playlistExpandable in onCreate.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be shown; both dialog exits clear it, and a true
     * value after recreation also forces max age 0 for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * This activity's list. It may be replaced by the service's instance when both are the same
     * playlist, and by the manager's list on each load or expand broadcast.
     */
    private Playlist playlist;

    private PlaylistAdapter cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lookup of track_title; cleared in playTrack and onStop so the next setStatusText
     * looks it up again, and refreshPlayerUi treats null as leave to replace the status text.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id given to ResourceHelper.getTitle to build the fallback share text when no track
     * can be described.
     */
    int titleResId = -1;

    /**
     * Context-menu request held while a permission dialog or the system settings screen is open;
     * -1 in both means nothing is pending. pendingType (1 to 3) doubles as the permission request
     * code.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible message
     * instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Colors for the player controls; the initial values are replaced by applyColors, which
     * onCreate calls with -1.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives, so onStart does not bind again while a bind is in flight; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = false;
    private boolean shareInMenu = false;

    /**
     * Flipped on every blink tick; the time view takes the value it had before the flip.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means
     * none. It is used up by whichever of setupList or onServiceConnected sees both the list and
     * the service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's reference, so the calls below go
            // straight to the service rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first and, if the service is paused on this playlist, the
            // time starts blinking again to match the state the service reports.
            refreshPlayerUi();
            if ((audioService != null) && (isPlayingOurPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // If the service already holds a non-empty list that is the same playlist, this
            // activity adopts the service's instance so index and playback state match what is
            // playing; if the service holds nothing or an empty list, it gets this list. A
            // different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Starting position 0 and no autoplay, so handing over the list does not
                        // start or resume playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track plays only while the service is preparing, stopped, or
                // paused on another list; a track already playing or paused on this list is left
                // as it is. Example: launched with AutoPlayTrack 2 while the service is stopped
                // plays track 2, and the value is reset to -1 either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isPreparing() || audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // The indicators are drawn from the stored modes that currentShuffleMode and
            // currentRepeatMode return.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is set on the service before this activity's own cache file is
            // merged and deleted.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73720_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped along with the binding.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text, alternating; showCurrentTime stops the timer
     * and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible ^= true;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself after a pause or stop. A position of -1 is passed to the seek bar
     * as is and shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio73720.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage reports false and setRingtone refuses.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the spinner. If the menu is not built yet,
     * refreshSpinning remembers the request and onCreateOptionsMenu replays it; when the item
     * exists the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.refreshSpinning = this.refreshItem == null;
    }

    /**
     * Collapses the spinner and forgets any pending request, so a later menu rebuild does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Rebuilds the player footer from the service and does nothing if the seek bar is absent. When
     * the service plays this playlist, the controls are enabled and filled from its track;
     * otherwise they are reset to a disabled "no track" state.
     */
    private void refreshPlayerUi() {
        // Refresh the player controls.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The duration becomes the seek bar maximum, so progress values are positions
                    // in the same unit the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces only a missing or "no track" status, or any
                    // status once titleView has been reset; otherwise a status such as an error
                    // message from the service stays.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    // -1 means the service has no position; the bar and text then show the start.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Restarts the once-a-second poll, which stops itself when playback is not
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                }
                else {
                    // A service on this playlist with no track still shows an enabled bar at zero.
                    this.seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, so programmatic setProgress
                // calls from the poll and broadcasts never feed back into seekTo; the time text
                // follows a drag even if the service has since switched to another playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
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

                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Not playing this playlist: disable and zero everything, stop any blinking and redraw
            // the rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter ra = this.recycler.getAdapter();
            if (ra != null) {
                ra.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to save this list to "Audio73720_playlist.json". The list travels
     * through a static setter, not the intent, and is stored before the service is started.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.dradatec.karamna.Audio73720.PlaylistManager.action.SAVE", null, this,
                Audio73720_PlaylistManager.class);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73720_playlist.json");
        Audio73720_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    // Makes the current time visible again and stops its blinking.
    private void showCurrentTime() {
        // Both checks matter: the time view is found lazily and may not exist yet.
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking marks the paused state; showCurrentTime stops it again on preparing, playing,
     * stopped and in onStop.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Builds the share sentence for an item, or "" when it has neither title nor URI. Details
     * follow the title in parentheses in the order artist, album, year, joined by ", ". Example:
     * title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; with only album
     * "Live" it is "Song (Live)". A visible URL is appended after a space, and the result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is never empty at this point, so the space is always added before the URI.
                text = item.isUrlVisible() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Empty text yields "" rather than a bare listening_to sentence, so callers can fall back
        // to the activity title.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager to load the saved playlist file, sending maxAge as the MAX_AGE_MILLISECS
     * extra. onCreate sends 0 when track info has to survive recreation and 86400000 otherwise,
     * and onRestart sends 86400000. A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver
     * expand the resources instead.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent serviceIntent = new Intent("com.dradatec.karamna.Audio73720.PlaylistManager.action.LOAD", null, this,
                Audio73720_PlaylistManager.class);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73720_playlist.json");
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Fills the track info fields from the item and the stream's Shoutcast status.
    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        String shoutcastText;
        // The empty instance is compared by reference, so a TrackMetadata2.empty() result counts
        // like null. With a song title, the dialog title becomes the item title, a blank line and
        // the song title, for example "Station" with "Now Song" two lines below.
        if ((info != null) && (info != TrackMetadata2.empty())) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Online status, current and unique listeners, peak, maximum and bitrate each take one
            // line of trackInfoShoutcast.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so their rows stay hidden for this item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Final step of a live-stream lookup. Task and selection are cleared first, so a recreation
     * after this point does not restart the fetch; the dialog work is posted to the handler, which
     * was created on the main thread with the activity, and removes progress dialog 3 before
     * showing dialog 2. For a stream whose fetch just failed, lastBad7Html already equals
     * item.uri, so the event is logged as "Invalid 7.html".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        this.infoTask = null;
        this.selectedItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current drawable and uses
     * the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int filterColor;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = this.dimColor;
                    break;

                case SHUFFLE:
                    filterColor = this.accentColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then stores it under PLAYLIST_MODE.
     * The service's list is shuffled only when its order differs from this list's, so when the
     * service holds this same instance, the shuffle just done already shows there and is not
     * repeated.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist list = null;
        if (this.audioService != null) {
            list = this.audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (this.playlist != null) {
                    shuffle = !(list.hasSameOrder(this.playlist));
                }
                if (shuffle) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS end tinted with the accent color and
     * OFF with the dim color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int filterColor;
            switch (newMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = this.dimColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    filterColor = this.accentColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this list, updates the icon and stores the mode under
     * REPEAT_MODE, which currentRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one of them is visible; pause shows only when the service
     * plays and it is this playlist. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the named file exists at the path the service
     * gives for it.
     */
    private boolean isDownloaded(String name) {
        return (this.audioCacheService != null) && (name != null) && (name.length() > 0)
                && new File(this.audioCacheService.getFilePath(name)).exists();
    }

    /**
     * Example: with lastBad7Html equal to URI A, a fetch for A is skipped while URI B, or any URI
     * when lastBad7Html is null, lets it run; a null url always gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(this.lastBad7Html));
    }

    /**
     * Last step before SetRingtoneService; it needs storage write permission. With it, the menu
     * type maps to a ringtone type (1 to 1, 2 to 2, 3 to 4) and the pending request is cleared.
     * Without it, a rationale dialog or a direct permission request is shown, and
     * onRequestPermissionsResult finishes the job using pendingPosition; the type is the
     * permission request code.
     */
    private void requestSetRingtone(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // Yes, continue
                                        ActivityCompat.requestPermissions(Audio73720.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // No, abort
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so permission is asked at once; the pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct call; an unknown type is dropped the same way.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    // Hands the service's playlist over to the newly loaded one, keeping the current track.
    private void setServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.clearCache();
                // When the service still holds this activity's current list, the new list takes
                // over without any index lookup; when it holds another list that is not the same
                // playlist as the new one, nothing changes and the method returns.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only while, in the new list, it points
                    // at the item the service is playing. Otherwise the item is looked up in the
                    // new list, by item first and by URL second. Example: after a refresh the
                    // playing track moves from position 3 to 5, so indexOf gives 5.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the player.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service held no list; the new list is then installed as is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored; the Toast is created once with empty text and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult retries requestSetRingtone with the
     * pending request; any other answer or a cancel clears it.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes, continue
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No, abort
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Looks up time_total lazily and skips silently if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * primary -1 means take the toolbar theme's primary text color; when no toolbar theme is set,
     * accentColor keeps its previous value. dimColor is computed by ThemeUtils from the themed
     * context and the accent, or equals the accent without a theme. Play, pause, skip, title and
     * times get the accent; shuffle and repeat start dimmed.
     */
    private void applyColors(int primary) {
        if (primary == -1) {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                this.accentColor = primary;
            }
        }
        else {
            this.accentColor = primary;
        }

        this.dimColor = this.accentColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
        }

        ImageView playItem = (ImageView)findViewById(R.id.play);
        if (playItem != null) {
            playItem.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseItem = (ImageView)findViewById(R.id.pause);
        if (pauseItem != null) {
            pauseItem.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleItem = (TextView)findViewById(R.id.track_title);
        if (titleItem != null) {
            titleItem.setTextColor(this.accentColor);
        }

        TextView timeCurrentItem = (TextView)findViewById(R.id.time_current);
        if (timeCurrentItem != null) {
            timeCurrentItem.setTextColor(this.accentColor);
        }

        ImageView skipItem;

        skipItem = (ImageView)findViewById(R.id.prev);
        if (skipItem != null) {
            skipItem.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        skipItem = (ImageView)findViewById(R.id.next);
        if (skipItem != null) {
            skipItem.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleItem = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleItem != null) {
            shuffleItem.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatItem = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatItem != null) {
            repeatItem.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalItem = (TextView)findViewById(R.id.time_total);
        if (timeTotalItem != null) {
            timeTotalItem.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a track that is not a live
     * stream, and a phone radio for type 1; each failure shows a long toast and stops. The item,
     * the playlist folder and the type then go to SetRingtoneService, whose result arrives at
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem ai = null;
        if (this.playlist.isValidIndex(position)) {
            ai = this.playlist.getItem(position);
        }
        if (ai == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (ai.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", ai);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks up time_current lazily and skips silently if it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects index in this list; then, if the adapter has that row and the service exists, hands
     * the list to the service without autoplay and starts it with a play intent carrying the
     * index. titleView is cleared so the next refresh replaces the status text. Without a live
     * binding the same intent is used to bind and onServiceConnected refreshes the UI; otherwise
     * it is refreshed here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter)this.recycler.getAdapter();
        if (((pa != null) ? pa.getItem(index) : null) != null && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Stores the text even when the view is missing, so later comparisons with no_track still see
     * it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A shell list with source and current modes is stored through the static setter
     * first. The spinner starts here and stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED
     * or an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dradatec.karamna.Audio73720.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73720_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio73720/playlist_19";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = currentShuffleMode();
        pe.repeatMode = currentRepeatMode();
        // The id set last is the class name, the same id onCreate gives a list built from
        // resources.
        pe.id = getClass().getName();
        Audio73720_PlaylistManager.setCurrentPlaylist(pe.build());

        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73720_track_files);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73720_track_titles);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73720_track_descriptions);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73720_track_types);
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73720_playlist.json");
        serviceIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Lazily finds the seek bar and zeroes it and the time text; used on a Stopped broadcast.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, restores the saved
     * scroll, and then runs any pending autoplay if the service is also available. Without a
     * recycler nothing happens.
     */
    private void setupList() {
        if (this.recycler == null) {
            return;
        }

        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio73720));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only while the service is preparing, stopped or paused on a
                // different list, so a track that is already playing is not restarted.
                // autoPlayTrack is used up either way.
                if (this.audioService.isPreparing() || this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Track 0 is played only while the service is preparing or paused on another list;
                // unlike the autoplay branch, a stopped service does not start it.
                if (!this.startFromFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, once list and service were both present.
            this.startFromFirst = false;
        }
    }

    /**
     * Modes are kept in this named file, while the list position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences available, the stored value, defaulting to OFF, always wins; this list, the
     * service and OFF are fallbacks only for a null preferences object. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = storedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: stored value (default SEQUENTIAL), then this list, the service, and
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = storedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode storedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String immediate = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(immediate);
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Playback-driven UI paths check this: both objects must exist and the service's list must be
     * the same playlist as this activity's.
     */
    private boolean isPlayingOurPlaylist() {
        return (this.audioService != null) && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite is only consulted from Android M on; earlier versions return true
     * here.
     */
    private boolean canWriteSettings() {
        boolean rv = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A background of -1 leaves the footer color alone; the foreground, where -1 means the theme
     * color, goes to applyColors.
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.layoutColor = backgroundColor;
            LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(this.layoutColor);
            }
        }
        applyColors(foregroundColor);
    }

    /**
     * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id for the track index, which onContextItemSelected reads back. An index
     * not valid in this list yields an empty menu; a slot without an item gets the generic title
     * and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            AudioItem ai = this.playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setRingtone.
            if (this.ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getString(R.string.Audio73720_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73720");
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
        return getString(R.string.Audio73720_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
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
     * Request 50 is the write-settings screen from requestWriteSettings; its result code is not
     * used, only a fresh canWrite check. If writing is allowed and a request is pending, it goes
     * on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((this.pendingType != -1) && (this.pendingPosition != -1)) {
                        requestSetRingtone(this.pendingType, this.pendingPosition);
                    }
                }
                else {
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the list's current index, or 0 without a list, to the service. Previous and next
     * go through the service only when it plays this list; otherwise they just move this list's
     * index and redraw, so the next play starts from there.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio73720_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73720");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter ra = this.recycler.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = this.recycler.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, starting from the stored mode, with a
                // toast.
                Playlist.ShuffleMode current = currentShuffleMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                Playlist.RepeatMode current = currentRepeatMode();
                switch (current) {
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
     * The item id is the track index and the group id the action; -1 and unknown groups go to the
     * superclass. Groups 1 to 3 first make sure system settings may be written, then check storage
     * permission; 4 shares a description; 6 opens the progress dialog that starts an info lookup.
     * Groups 11 to 19 cover download and play, download, cancel, play, pause, stop, rewind to
     * start and deleting the cached file. Plays are logged once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logPlay = false;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(index);
                        if (ai != null) {
                            String text = describeItem(ai);
                            // With no describable item, the share text falls back to the activity
                            // title.
                            String shareText = (text.length() == 0)
                                    ? getString(R.string.listening_to, ResourceHelper.getTitle(this, this.titleResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null) {
                        this.selectedItem = ai;
                        // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                        // selectedItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent handed to the cache
                        // service as the autoplay intent. The play and load PendingIntents take
                        // separate request codes from RequestCodes.next, so they stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73720_PlaylistManager.getNamePrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        // A pending load intent for the saved playlist file travels with the play
                        // intent as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio73720_PlaylistManager.createLoadIntent(this, "Audio73720_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with the same URI and autoplay intent starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(ai.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            this.audioCacheService.downloadFile(ai.uri, false);
                        }
                    }
                }
                break;

            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null) {
                        this.audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                logPlay = true;
                break;

            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                // Stop has the same guard as pause: the row must be the current track of the
                // playlist being played.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 18:
                // For the current playing row, the service seeks to 0 and the stored progress is
                // cleared; for another row only the stored progress is cleared, which needs the
                // cache service. Rows are redrawn only if something changed.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter ra = this.recycler.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to AudioCacheService.
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logPlay) {
            getEventKey();
            getString(R.string.Audio73720_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73720");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73720_activity_title);

        // The controls layout is inflated into the stub; if inflation gives nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain recycler, as it is dereferenced here and elsewhere without a
        // check.
        this.recycler = (RecyclerView)findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        boolean diff = false;

        // Restores track-info dialog state, any pending lookup, the status text and the refresh
        // flags; diff records that a lookup was in flight.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.selectedItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            diff = (this.selectedItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // restart playback.
        if (savedInstanceState == null && intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirst = false;

        // When the manager is idle, an expandable playlist is requested from the saved file and
        // arrives later through PlaylistManagerReceiver; otherwise it is built from the resource
        // arrays right away and shown. When the manager is already loading or expanding, only the
        // refresh flags and spinner are set here.
        if (!Audio73720_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73720_track_types,
                    R.array.Audio73720_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Example: recreated while the info dialog shows, max age 0 is sent; otherwise
                // 86400000.
                long maxAge = (this.showingTrackInfo || diff) ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio73720/playlist_19";
                Playlist.PlaylistExpander withResources = pe.withResources(this, R.array.Audio73720_track_files,
                        R.array.Audio73720_track_titles,
                        R.array.Audio73720_track_descriptions, R.array.Audio73720_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = currentShuffleMode();
                withResources.repeatMode = currentRepeatMode();
                withResources.id = getClass().getName();
                this.playlist = withResources.build();
                setupList();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73720_track_types,
                        R.array.Audio73720_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio73720_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme colors for the controls.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info sheet and 3 the indeterminate progress shown while a lookup runs;
     * their content is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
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
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds it again; with no task, cancelling leaves the
                // state alone.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item stays only when shareInMenu is set and the refresh item only when needRefresh
     * is set; a spinner requested earlier is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean consumed = false;

        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        consumed = super.createOptionsMenu(inflater, menu);
        return consumed;
    }

    /**
     * Cancels the lookup before the activity goes; audioService is cleared here, not in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.selectedItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding. Share prefers the service's now-playing
     * text and visible URI, then this list's current item, then the activity title.
     * goto_current_track only shows the no_current_track toast. Shuffle items are not marked
     * handled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio73720_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73720");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                AudioItem ai;
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    message = this.audioService.getNowPlayingText();
                    if ((message != null) && (message.length() > 0) && (!message.equals(getString(R.string.no_track))))
                        shareText = getString(R.string.listening_to, message);
                    ai = this.audioService.getCurrentItem();
                    if ((ai != null) && (ai.isUrlVisible())) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += ai.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    ai = this.playlist.getCurrentItem();
                    shareText = describeItem(ai);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, this.titleResId));
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(emailIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Scroll position and playback state are saved every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView textView;
        switch (id) {
            case 2: { // track info
                // Rows are filled only while showingTrackInfo is set and the view exists. A
                // missing or empty title shows track_has_no_title; every other row is hidden when
                // its text is null or empty.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The description is the last row, so the saved scroll offset is
                            // restored here, posted so it runs after the text has been laid out.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case 3: { // get track info
                // The lookup depends on the item: live streams go through HtmlFetchTask unless the
                // URI already failed, assets are read through the asset manager, and anything else
                // through RemoteInfoTask. Each path ends by filling the fields and showing dialog
                // 2.
                final AudioItem ai = this.selectedItem;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        if (isNewHtml(ai.uri)) {
                            this.selectedItem = ai;
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 info) {
                                    // A failed result marks the URI in lastBad7Html before the
                                    // dialog is shown, so the next request for it skips the fetch.
                                    if ((info == null) || (info == TrackMetadata2.empty())) {
                                        lastBad7Html = ai.uri;
                                    }
                                    showTrackInfo(ai, info);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                        else {
                            showTrackInfo(ai, TrackMetadata2.empty());
                        }
                    }
                    else {
                        this.selectedItem = ai;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                         final String year) {
                                // Clearing task and selection here means a recreation after a
                                // result does not start the lookup again.
                                infoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty read title falls back to the playlist's
                                            // title for the item.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : ai.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.infoTask = task;
                            try {
                                String nameFull = ai.uri;
                                // Asset names are relative to the playlist folder; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    nameFull = folder + "/" + nameFull;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(nameFull)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.selectedItem = null;
                                if (this.handler != null) {
                                    // No metadata could be read, so show what the playlist knows.
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = ai.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                }
                else {
                    // With no item, the progress dialog is removed and an error toast is shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio73720.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
     * Checks the submenu entries that match the current stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = true;

        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu sub = shuffleSubmenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                MenuItem selection = sub.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu sub = repeatSubmenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int chosenId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        chosenId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        chosenId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        chosenId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selection = sub.findItem(chosenId);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request codes 1 to 3 are the menu types passed by requestSetRingtone and map to ringtone
     * types 1, 2 and 4. A denial or empty result does nothing, and the pending request is cleared
     * in every case, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPosition, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPosition, 2);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPosition, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * For an expandable list, a manager status of EXPANDED triggers a fresh expand and SAVED a
     * reload of the saved file; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio73720_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is shown; otherwise no offset is
     * saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.selectedItem != null) {
            state.putParcelable("GettingTrackInfo", this.selectedItem);
        }
        state.putString("LastBad7Html", this.lastBad7Html);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three local receivers once each, and refreshes the
     * footer. The AudioService bind is skipped while one is pending or live; its START intent
     * carries player type 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops cached views, whose lookups
     * are repeated after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        this.showCurrentTime();

        if (this.playlistExpandable && !Audio73720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A success broadcast needs no UI; an error shows the message from the ERROR_MESSAGE extra.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73720.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's list, put the current repeat
     * and shuffle modes on it and hand it to the service and adapter. wasPlaying is read before
     * the swap and is true when the service has no list or the same playlist; then the service
     * gets the new list again. A load also saves the list and refreshes the footer, an expand
     * stops the spinner, and NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio73720_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    setupList();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlayingOurPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio73720_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    setupList();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dradatec.karamna.Audio73720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED sets
     * buttons, blinking and progress for the new state and redraws rows; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED updates the status; ERROR shows its message; TRACK_CHANGED
     * has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // On stop the status is blanked, unless it already reads no track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter ra = recycler.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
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
            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a text arriving while the service is
                // stopped is blanked unless the status already reads no track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // Only ERROR reaches the body; TRACK_CHANGED is registered but ends here with no
            // effect.
            if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this list with the files on
     * storage and with the player's state, returning true if anything changed so onPostExecute
     * redraws the rows. activity must be set before execute, as every step dereferences it.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio73720 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            Playlist pl = this.activity.playlist;
            // With the player bound: pinned entries lose their downloaded flag when caching is off
            // or the file is gone, and unpinned DOWNLOADED entries are marked downloaded or reset
            // to NONE. Queued entries start downloading when auto-download is on, and PLAYING or
            // STREAMING entries that are not the current track become STOPPED.
            if ((pl != null) && (this.activity.audioCacheService != null)) {
                boolean storageCaching = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingSame = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), and the
                    // playingSame checks below keep any row from being treated as current.
                    AudioItem currentItem = playingSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = this.activity.playlist.size();
                    for (int i = 0; (i < audioCount) && (!isCancelled()); ++i) {
                        AudioItem ai = this.activity.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.uri;
                            boolean isCurrent = ai.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (!(storageCaching && this.activity.isDownloaded(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageCaching && this.activity.isDownloaded(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((ai.isDownloadable()) && (!ai.type.isLiveStream()))
                                        this.activity.audioCacheService.downloadFile(ai.uri, false);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingSame || !isCurrent)) {
                                    this.activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the player; a
                            // stopped player leaves it unchanged.
                            if (playingSame && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; continue skips entries that
                    // need no change, so changed is set only when an entry was updated.
                    int audioCount = this.activity.playlist.size();
                    for (int i = 0; (i < audioCount) && (!isCancelled()); ++i) {
                        AudioItem ai = this.activity.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.uri;
                            if (this.activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (storageCaching && this.activity.isDownloaded(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageCaching && this.activity.isDownloaded(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if (!isCancelled() && cacheChanged && (this.activity.recycler != null)) {
                RecyclerView.Adapter ra = this.activity.recycler.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }
}
