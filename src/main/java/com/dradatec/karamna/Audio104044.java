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

public class Audio104044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isAdAllowed asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy sAdsPolicy = new AndromoActivity.AdPolicy();

    /**
     * Background painted on the music_controls layout; applyThemeColor updates it only when it is
     * passed something other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Filled in by playbackConnection.onServiceConnected from the binder's reference and set to
     * null only in onDestroy, so it keeps its value after onStop unbinds; every caller checks it
     * for null because the reference may be empty or the bind may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Last text given to setTrackTitle; several paths compare it with the no_track string to
     * decide whether a newer title may replace it, and it is saved and restored under
     * "StatusText".
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and cleared by onStop or a disconnect; it
     * keeps onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service; null before its connection arrives, and several cache menu actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it, and its loop checks for
     * cancellation before each item.
     */
    private Audio104044.CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description; showTrackInfo resets it to 0 for new content,
     * and onSaveInstanceState records it so a recreated dialog scrolls back to the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings here are the content of dialog 2; they are written by
     * setShoutcastTrackInfo and by the tag loader in onPrepareDialog, read when dialog 2 is
     * prepared, and carried across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; a non-null value marks a fetch in
     * progress, is saved as "GettingTrackInfo", and is cleared by showTrackInfo, a failed asset
     * open, cancellation or onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The most recently checked track info page that was not usable.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the track type and file resources make the playlist expandable; then the list goes
     * through the playlist manager (load, expand, save) and a refresh action is offered, otherwise
     * the list is built locally once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should be played once the playlist is ready.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Playlist rows; its adapter is created lazily by refreshPlaylistView and redrawn after
     * playback and playlist changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreListPosition to persist and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; it is null until onCreateOptionsMenu runs and stays
     * null when needRefreshAction is false, which is why startRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the menu existed; onCreateOptionsMenu
     * honours it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show content; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog leaves the views untouched when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance when both are the same playlist, so that index and state are shared between them.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingRequest;
    /**
     * The seek bar and the text and button views below are found lazily through findViewById and
     * cached; onStop nulls seekBar and trackTitleView so they are looked up again after the next
     * start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Row index passed to ResourceHelper.getTitle when building the fallback share text.
     */
    int selectedIndex = -1;
    /**
     * Request code of an outstanding set-sound request (1 ringtone, 2 notification, 3 alarm), with
     * its row index in pendingPermissionItemIndex; -1 means none, and every outcome of the
     * permission dialogs and callbacks resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItemIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Foreground colors for the player controls; applyThemeColors replaces primaryColor when a
     * color is passed or the theme has a toolbar_theme, and it recomputes accentColor from
     * primaryColor on every call.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true on connection; serviceBindPending is set when bindService is
     * called and is not cleared on connection, so onStop unbinds whenever a bind was requested,
     * even one that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Flags gating which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected and the options menu act on those entries.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Blink phase for the current time label: true means the next tick makes it visible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by the track info
     * code run on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate when a default display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the playback service binder; on connection it refreshes the controls, reconciles
     * the local and service playlists, and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        /**
         * Called once we have the service object we can use to control the player.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iService) {
            // The binder carries a reference to the service; its get() result can be null, which
            // is why the code below keeps checking audioService.
            audioService = (AudioService) ((ServiceBinder) iService).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are merged, using whatever list the service
            // already holds.
            updatePlaybackUi();

            // If the service is paused on this playlist, blink the current time
            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // Paused on this playlist: blinking the current time label shows the paused state.
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Captured before setPlaylist below can change the service's list: auto-play
                    // is allowed when the service is stopped, or paused on a different playlist,
                    // so a track paused in this same playlist is not restarted from here.
                    boolean autoPlayAllowed = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));

                    /**
                     * If the service has no playlist, transfer the current one.
                     * Otherwise, take the service's playlist if it is the same
                     * as the local one.
                     */
                    if ((serviceList == null) || (serviceList.size() == 0)) {

                        // set the service's playlist to the one we were editing in the UI
                        audioService.setPlaylist(playlist);

                        // Position 0 and auto-play off mean that handing over the list does not
                        // start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {

                        // Adopting the service's instance keeps the activity and service on one
                        // shared current index and playback state; the adapter is pointed at the
                        // same instance.
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }

                    // A launch-intent index wins over pendingAutoPlay; both flags are cleared even
                    // when playback was not allowed, so the request is tried only once.
                    if (autoPlayTrackIndex >= 0) {
                        if (autoPlayAllowed) {
                            playTrack(autoPlayTrackIndex);
                        }

                        // Clear auto start flag, since start track handled
                        autoPlayTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);

                        // Clear auto start flag, since start track handled
                        pendingAutoPlay = false;
                    }
                }
            }

            // Icons are redrawn after the merge because getShuffleMode and getRepeatMode may fall
            // back to the playlist just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iService) {
            // The cache service is pointed at "audio_cache.dat", and the entries of this screen's
            // own "Audio104044_cache.dat" are handed to it to merge and delete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iService).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio104044_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingRequest is dropped together with the connection.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; stopTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Posted on the seek bar and rescheduled every 1000 ms while the service is playing; the loop
     * ends once playback stops or seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // update seekbar
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    // If still playing, schedule another progress update
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when external storage reports MEDIA_MOUNTED; setSound refuses to run otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows its progress; if the menu has not been created yet,
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item is not available yet; start once the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a menu created later does not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control area from the service: if it is playing this playlist, the seek bar,
     * times, title and buttons follow its state; otherwise all of them are reset to an idle
     * no_track view and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop clears the cached reference; without a seek
        // bar nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is the service's duration, so progress values and seek
                // targets use the same units as getCurrentPosition and seekTo.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, nothing was set yet, or
                // it still reads no_track, so a title already set by the receivers is kept;
                // playTrack nulls trackTitleView to force the replacement.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                // A duration of -1 also shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress loop, which then keeps rescheduling itself
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks only while it plays this playlist, but the
            // time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Not this playlist, or no service: the controls go idle, the title shows no_track and
        // blinking stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // Redraws the rows against the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void savePlaylist() {
        // Saving runs in Audio104044_PlaylistManager under the same JSON file name that
        // loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.dradatec.karamna.Audio104044.PlaylistManager.action.SAVE", null, this,
                Audio104044_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio104044_playlist.json");
        // Set before startService so the manager finds this playlist in its static slot when it
        // handles SAVE.
        Audio104044_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts once the current time view has been found; the label is left visible.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A web link adds a space and the uri. With no title the uri alone is used. A null
     * item gives an empty description. A non-empty result is passed through the listening_to
     * string; an empty one gives "".
     */
    private String formatTrackDescription(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Append the non-empty details in parentheses, separated by commas
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    if (hasArtist)
                        details = artist;
                    if (hasAlbum)
                        details = (details.length() > 0) ? details + ", " + album : album;
                    if (hasYear)
                        details = (details.length() > 0) ? details + ", " + year : year;

                    title = title + " (" + details + ")";
                }

                if (audioItem.isUrlVisible()) {
                    description = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    description = audioItem.uri;
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMsec with the request;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.dradatec.karamna.Audio104044.PlaylistManager.action.LOAD", null, this,
                Audio104044_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio104044_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for an item from its stream metadata: the song title is appended
     * to the item title after a blank line and five status lines are built; artist, album and year
     * are cleared so values from an earlier item do not show.
     */
    private void setShoutcastTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String shoutcastText;

        // TrackMetadata2.empty() is compared by reference, so only that exact instance, or null,
        // counts as having no metadata.
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            String separator = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? audioItem.title + separator + separator + metadata.getSongTitle()
                    : audioItem.title;

            // Online or offline status, current and unique listeners, peak, maximum and bitrate,
            // one per line joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.online != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes; it clears the task and item at once so the fetch no longer
     * counts as in progress, then on the handler removes progress dialog 3, fills the fields,
     * resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds
                    // it again through onCreateDialog.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether this uri was the last one whose status
                    // page gave no metadata.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sequential draws the shuffle icon in the accent color, shuffle keeps the current icon in the
     * primary color, and any other mode falls back to the icon in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, refreshes the icon,
     * stores the mode name under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only if its order differs from the local one; when both
            // are the same instance, the shuffle just done above is not repeated. With no local
            // playlist the service list is shuffled whenever SHUFFLE is chosen.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the accent color; one track uses the repeat-one icon and
     * all tracks the plain icon, both ending in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same order as setShuffleMode: service, local playlist, icon, the "REPEAT_MODE" preference,
     * then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: with the service playing a different playlist, showPause is false, so this
        // screen shows Play even though audio is playing.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise the service maps
     * the cache file name to a file path that is checked on disk.
     */
    private boolean localFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null url or the url most recently recorded as having an unusable status page;
     * dialog 3 uses it to skip refetching that page.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return (url != null) && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * Storage permission step for setting a sound: the request is stored first so the dialog and
     * system callbacks can finish it; without the permission it shows a rationale dialog or asks
     * directly, and the result returns through onRequestPermissionsResult; with the permission the
     * sound is set at once.
     */
    private void requestSoundPermissionThenSet(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK re-requests with the stored code; its Cancel or dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio104044.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                    return;
                                }
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Request codes map to sound types: 1 is ringtone (1), 2 notification (2), 3 alarm (4),
        // the values getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setSound(itemIndex, 1);
                break;
            case 2:
                setSound(itemIndex, 2);
                break;
            case 3:
                setSound(itemIndex, 4);
                break;
            default:
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItemIndex = -1;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track: when
     * the service list is the same playlist but not equal to the local one, the playing track's
     * index in the new list is found before the handover. A service playing a different playlist
     * is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.clearCache();

            // Equal lists skip the index search and are handed over as they are.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                // The service holds a different playlist: return without replacing it.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // By default, keep the service's current position in the list
                int newTrackIndex = servicePlaylist.getCurrentIndex();

                // Otherwise, find the track the service is playing in the new list
                if ((newTrackIndex == -1)
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    // The playing item is looked up in the new list by item and, failing that, by
                    // its uri; with no current item the index stays -1.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newTrackIndex = newPlaylist.indexOf(currentItem);
                        if (newTrackIndex == -1) {
                            newTrackIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    } else {
                        newTrackIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's own current index.
                if (newPlaylist.isValidIndex(newTrackIndex)) {
                    newPlaylist.setCurrentIndex(newTrackIndex);
                }
            }

            // The new list takes the service's playback state before the handover.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service has no playlist at all, so the new list simply becomes the
        // service's.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0))
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Write-settings step for setting a sound when the app may not change system settings: after
     * the rationale, OK opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes with the storage step; Cancel or dismissal drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the control colors: -1 derives primaryColor from the primary text color of the
     * toolbar_theme context, other values are used as given, and accentColor is that theme's
     * secondary text color for the primary, or the primary itself without a toolbar theme. Play,
     * pause, prev, next and the texts get primaryColor, the shuffle and repeat indicators
     * accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar_theme attribute (resource id 0), primaryColor keeps its
            // previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Validates before handing off: storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio; each failure shows a toast naming the sound type.
     * SetRingtoneService does the work, and its result comes back through SetRingtoneReceiver.
     */
    private void setSound(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        } else {
            audioItem = null;
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are refused on devices whose phone type is none; notification and alarm sounds
        // are still allowed there.
        if (!hasPhoneService() && (soundType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the local current index first, even when playback then cannot start, then hands the
     * playlist to the service and sends the play action with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing starts when the adapter has no item at this index or the service is not
        // connected yet.
        if (((adapter != null) ? adapter.getItem(index) : null) == null || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
        startService(intent);

        // Nulling the cached title view makes updatePlaybackUi replace the title with the new
        // now-playing text.
        trackTitleView = null;

        // Without a live connection the play intent is also used to bind; onServiceConnected then
        // refreshes the UI.
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updatePlaybackUi();
    }

    /**
     * statusText takes the title even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps sound types 1, 2 and 4 to their names for messages; any other value throws
     * IllegalArgumentException, so callers translate request codes 1 to 3 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it: a playlist built from an expander carrying the id, source, current modes and owner class
     * goes into the manager's static slot first, then EXPAND starts and refresh progress shows
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio104044.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio104044_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio104044/playlist_73";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio104044_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio104044_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio104044_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio104044_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio104044_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio104044_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls to the
     * saved row, then performs any pending auto-play under the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio104044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null))
            return;

        if (autoPlayTrackIndex >= 0) {
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: the service paused on this same playlist gives false here, so the paused
            // track is not replaced.
            if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            // Without an index or pendingAutoPlay there is nothing left to do.
            if (!pendingAutoPlay)
                return;

            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                playTrack(0);
            }
        }

        // pendingAutoPlay is cleared in both paths, whether or not a track started.
        pendingAutoPlay = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A preferences file separate from the getPreferences file used for list state; it holds
        // the shuffle and repeat mode names.
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference is read first; the playlist, then the service, then OFF are used
        // only when no preferences object is returned. getShuffleMode below follows the same order
        // ending in SEQUENTIAL.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a mode
        // name, and setRepeatMode writes name() so the two round-trip.
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved under "listIndex" by saveListState, or to row 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Guard used before acting on service state: the service exists and its playlist is the
        // same playlist as the local one.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level 23 writing system settings needs no runtime grant, so the answer is
        // true.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a phone type of none
        // returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected final void applyThemeColor(int background, int foreground) {
        // A background of -1 leaves the control background as it was; the foreground always goes
        // to applyThemeColors, where -1 means the toolbar theme colors.
        if (background != -1) {
            controlsBackgroundColor = background;

            // The view that holds the play/pause buttons and seekbar
            LinearLayout controlsGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsGroup != null) {
                controlsGroup.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foreground);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
        // The group id names the action and the item id carries the row index, which
        // onContextItemSelected decodes; an invalid row adds nothing.
        if ((playlist == null) || (!playlist.isValidIndex(selectedIndex)))
            return;

        AudioItem audioItem = playlist.getItem(selectedIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for an existing item.
            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio104044_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio104044");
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
        return getString(R.string.Audio104044_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        return sAdsPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        // The banner is reattached after the base class loads its content ad.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission:
        // if writing is now allowed and a request is pending, the storage permission step
        // continues with it; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItemIndex != -1)) {
                    requestSoundPermissionThenSet(pendingPermissionRequest, pendingPermissionItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; play, pause and stop need a connected service
        // and otherwise do nothing.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;

            // set the service's playlist to the one we were editing in the UI
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            // The play action starts the service at the playlist's current index.
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            // NOTE: If playlist empty, -1 passed!
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            startService(intent);
            getEventName();
            getString(R.string.Audio104044_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio104044");

            return;
        }

        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

            return;
        }

        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

            return;
        }

        if (id == R.id.prev) {
            // With the service on this playlist the previous action goes to the service; otherwise
            // only the local selection moves back and the rows are redrawn, without starting
            // playback. Next below works the same way with a manual advance.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
            }

            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();

            /**
             * Cycle through repeat mode:
             *   OFF
             *   ONE_TRACK
             *   ALL_TRACKS
             *   OFF
             */
            switch (repeat) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index set in onCreateTrackContextMenu; the group id selects
        // the action.
        int which = item.getItemId();

        // No index associated with this menu
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:  // Ringtone
                // Groups 1 to 3 first need permission to write system settings, then storage
                // permission, before setSound runs.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }

                return true;

            case 2:  // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }

                return true;

            case 3:  // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }

                return true;

            case 4:  // Share
                if (!shareMenuEnabled)
                    return true;

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);

                    if (audioItem != null) {
                        String trackDescription = formatTrackDescription(audioItem);
                        // An empty description falls back to the listening_to text with the title
                        // ResourceHelper gives for selectedIndex.
                        if (trackDescription.length() == 0)
                            trackDescription = getString(R.string.listening_to,
                                    ResourceHelper.getTitle(this, this.selectedIndex));

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                trackDescription);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);

                return true;

            case 6:  // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);

                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // trackInfoItem.
                        showDialog(3);
                    }
                }

                return true;

            case 11:  // Cache then play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(which);

                    // Live streams can't be cached
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntents
                        // whose intents differ only in extras are otherwise treated as the same
                        // one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String artTitle = audioItem.title;

                        // The play intent carries the row, player type, playlist id, manager
                        // action prefix, title and a playlist loader PendingIntent for the service
                        // to use once the download completes.
                        Intent playTrack = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);

                        // Set parameters for the track to auto-play when ready
                        playTrack.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", which);
                        playTrack.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                        // What playlist to attach to AudioService
                        if (currentPlaylist != null)
                            playTrack.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playTrack.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio104044_PlaylistManager.getActionPrefix());

                        if ((artTitle != null) && (!artTitle.isEmpty()))
                            playTrack.putExtra("com.dradatec.karamna.extra.TITLE", artTitle);

                        // Provide playlist loader intent for AudioService
                        Intent playlistLoadIntent = Audio104044_PlaylistManager.
                                createLoadIntent(this, "Audio104044_playlist.json");
                        playTrack.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // This intent launches the AudioService once the download completes
                        PendingIntent startAudioService = PendingIntent.getService(
                                this,
                                requestCode,
                                playTrack, 0);
                        if (startAudioService != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with auto-play set carries the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, startAudioService);
                            } else {
                                Intent cache = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                cache.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                cache.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
                                        startAudioService);

                                startService(cache);
                            }

                            // break rather than return, so the shared Play analytics event at the
                            // end is logged.
                            break;
                        }

                        // Reached only when the PendingIntent could not be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return true;

            case 12:  // Cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(which);

                    // Live streams can't be cached
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        // Caching without playback, with the same bound-or-intent fallback as
                        // above and auto-play false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent cache = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            cache.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);

                            startService(cache);
                        }
                    }
                }

                return true;

            case 13:  // Remove from cache
                // Unlike group 19 below, this removal does nothing unless the cache service is
                // bound.
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(which);

                    if (audioItem != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }

                return true;

            case 14:  // Play track
            case 15:
                // Plays the row, then break leads to the Play analytics event.
                playTrack(which);
                break;

            case 16:  // Pause track
                if ((audioService != null) && (this.playlist != null)) {
                    // Pause, stop and restart apply to the service only when it plays this
                    // playlist and the row is its current index.
                    boolean isCurrentTrack = ((this.playlist.isSamePlaylist(
                            audioService.getPlaylist())) && (this.playlist.isCurrentIndex(which)));

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pause = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pause);
                    }
                }

                return true;

            case 17:  // Stop track
                if ((audioService != null) && (this.playlist != null)) {
                    boolean isCurrentTrack = ((this.playlist.isSamePlaylist(
                            audioService.getPlaylist())) && (this.playlist.isCurrentIndex(which)));

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stop = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stop);
                    }
                }

                return true;

            case 18:  // Restart track from the beginning
                if ((audioService != null) && (this.playlist != null)) {
                    boolean isCurrentTrack = ((this.playlist.isSamePlaylist(
                            audioService.getPlaylist())) && (this.playlist.isCurrentIndex(which)));

                    boolean changed = false;

                    // The current track seeks to 0; for any row the stored cache progress is reset
                    // when the cache service is bound, and the list is redrawn when either
                    // happened.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(which), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(which), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;

            case 19:  // Delete from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(which);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Without the cache service, deletion is requested through a DELETE
                            // intent to AudioCacheService.
                            Intent delete = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);

                            startService(delete);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break statements of groups 11, 14 and 15.
        getEventName();
        getString(R.string.Audio104044_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio104044");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before the buttons are looked up, the saved state is
        // restored before the playlist path is chosen, and theme colors are applied last, after
        // all views exist.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio104044_activity_title);

        // The view that displays the seekbar, play/pause buttons, etc.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();

            if (inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local copy also becomes true when a fetch was in progress, so a pending dialog
        // counts as showing when the load age is chosen below.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress, refresh and expandable flags are restored so the menu and refresh state
            // match the previous instance.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // Track to play automatically, if passed in the starting intent
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (savedInstanceState == null && startIntent != null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the result to this instance.
        if (!Audio104044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio104044_track_types,
                    R.array.Audio104044_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is showing, don't refresh the playlist
                long maxAgeMsec = (!this.showingTrackInfo && !showingTrackInfo)
                        ? 86400000L
                        : 0L;
                // The age passed is 86400000 ms (24 hours), or 0 when track info was showing or
                // being fetched.
                loadPlaylist(maxAgeMsec);
            } else {
                // A non-expandable playlist is built straight from the resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio104044/playlist_73";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio104044_track_files,
                        R.array.Audio104044_track_titles,
                        R.array.Audio104044_track_descriptions,
                        R.array.Audio104044_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();

                // Display the list
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the flags are computed here; after recreation the restored ones
            // stand.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio104044_track_types,
                                R.array.Audio104044_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already under way shows the refresh progress again.
            if (Audio104044_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The rotation is recorded only when a default display exists.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // Default to the colors of the toolbar theme
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog while it is
        // fetched; both are managed dialogs, so onPrepareDialog runs before each show.
        switch (id) {
            case 2:  // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and the saved
                // state treat the dialog as closed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;

            case 3:  // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress stops the fetch and drops the item; with no task running
                // nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays in the menu only when shareActionEnabled, refresh only when
        // needRefreshAction.
        if (shareActionEnabled) {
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

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A deferred progress request starts now that refreshMenuItem exists.
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch, drops the item and the service reference, and stops the
        // blinker before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle choices leave handled false, so the base class also receives them; the other
        // known items are consumed here, repeat items only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so restoreListPosition can return
                // to it when the new list arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio104044_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio104044");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;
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
            case R.id.share:
                /**
                 * Share the currently-playing track (if any), otherwise the
                 * current track of the list
                 */
                String trackDescription = "";
                // Shares the service's now-playing text when it has a track, adding the uri when
                // visible; otherwise the list's current item; otherwise the fallback title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            (!track.equals(getString(R.string.no_track))))
                        trackDescription = getString(R.string.listening_to, track);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrlVisible())) {
                        if (trackDescription.length() > 0)
                            trackDescription = trackDescription + " ";
                        trackDescription = trackDescription + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription = formatTrackDescription(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, this.selectedIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        trackDescription);

                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields, each section hidden with its heading and
        // line when its text is empty; dialog 3 starts the fetch whose listener later shows dialog
        // 2.
        if (id == 2) {
            // Without showingTrackInfo the views keep their previous content.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                    title.setText(getString(R.string.track_has_no_title));
                else
                    title.setText(trackInfoTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artist != null)
                    artist.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (album != null)
                    album.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (year != null)
                    year.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollview =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the text is laid out; trackInfoScrollY is 0
                    // for new content and the saved offset after recreation.
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (description != null)
                    description.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Chooses a fetch: live streams read the stream's status page unless its uri was
            // recorded as bad, assets read tags through a file descriptor, and other items read
            // tags remotely.
            final AudioItem audioItem = this.trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A known-bad page shows the dialog at once with no stream details.
                    if (!isNewTrackInfoHtml(audioItem.uri)) {
                        // Display the dialog without stream info
                        showTrackInfo(audioItem, TrackMetadata2.empty());

                        return;
                    }

                    this.trackInfoItem = audioItem;

                    HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata2 metadata) {
                            // A null result marks the address, so later requests skip the fetch.
                            if (metadata == null) {
                                lastBadTrackInfoHtml = audioItem.uri;
                            }
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    // Fetch the stream's status page
                    HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
                    // Stored so that cancelling dialog 3 or destroying the activity cancels this
                    // fetch.
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(audioItem.uri);

                    return;
                }

                this.trackInfoItem = audioItem;

                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        // The tags read replace the blanks that showTrackInfo left.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // The title is replaced only when non-empty; album, artist and
                                // year are set as given, so null or empty values hide their
                                // sections, and the second showDialog(2) re-runs onPrepareDialog
                                // with them. Handler runnables run in posting order, so this one
                                // follows showTrackInfo's.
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

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;

                    try {
                        String path;
                        String filename = audioItem.uri;
                        String filenamePath = playlist != null ? playlist.folder : null;

                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        if ((filenamePath != null) && (!"".equals(filenamePath)))
                            path = filenamePath + "/" + filename;
                        else
                            path = filename;

                        assetTask.execute(
                                this.getAssets().openFd(path));
                    } catch (IOException e) {
                        // Opening the asset failed: the fetch is abandoned and the progress dialog
                        // removed without showing info.
                        e.printStackTrace();

                        // Clear pending objects
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Remote tags are read from the item's uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                }
            } else {
                // No item to fetch: the progress dialog is removed and the case logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle mode submenu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu items that match the current modes from
        // getShuffleMode and getRepeatMode.
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int index =
                        (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;

                MenuItem choice = shuffleSubMenu.findItem(index);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        // The repeat mode submenu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem choice = repeatSubMenu.findItem(index);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the stored row when the
        // first permission was granted.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingPermissionItemIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingPermissionItemIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(this.pendingPermissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped whatever the result, including a denial.
        pendingPermissionRequest = -1;
        this.pendingPermissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists on return to the screen: a playlist left EXPANDED is expanded
        // again, a SAVED one is loaded with the 24-hour age, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio104044_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is showing; otherwise the last known
        // offset is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds the services and registers the receivers that onStop released, then refreshes the
        // controls.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindPending blocks a second bind before the first one connects.
        if ((!serviceBound) && (!serviceBindPending)) {
            serviceBindPending = true;

            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value is kept, so a failed bind is tried again on the next
            // start.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, unless the playlist manager is already saving or expanding it
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding.
            if (!Audio104044_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that never connected.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Success broadcasts need no action; error broadcasts show the service's message.
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(Audio104044.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * with the current modes kept, is synced to the service and shown; a failed load triggers an
     * expansion; expansion errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service plays this playlist before switching playlists
                boolean mediaServiceHasPlaylist = true;
                // Computed against the old local playlist before it is replaced: true when the
                // service has no playlist or the same one, false when no service is connected or
                // it plays another list.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    mediaServiceHasPlaylist = false;

                // Retain repeat/shuffle modes from original playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio104044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Modes read from preferences override those stored in the loaded list.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved back at once.
                    savePlaylist();

                    if (mediaServiceHasPlaylist) {
                        // When the service was on this playlist or had none, it gets the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, blink the current time
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so expand one
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service plays this playlist before switching playlists
                boolean mediaServiceHasPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    mediaServiceHasPlaylist = false;

                // Retain repeat/shuffle modes from original playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio104044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (mediaServiceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress ends even when no playlist was produced.
                stopRefreshProgress();
            } else if ("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dradatec.karamna.Audio104044.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionError = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (actionError != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(actionError);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service plays this
     * playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the pause button is already shown and the position reset to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is cleared unless it reads no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows Play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Periodic position update
                if (seekBar != null) {
                    // Position in the seek bar's units; 0 when the extra is missing.
                    int pos = intent.getIntExtra(
                            "com.dradatec.karamna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, keep the title that was cleared by the state change
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        // Example: stopped with title "" after the state change, a new text "Song"
                        // becomes "" so the cleared title stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                // Errors replace the title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, then redraws the list if anything changed; the activity field must be
     * set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104044 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled every existence check below is false, so every record
                // marked downloaded is reset.
                boolean syncCache = CachePreferences.isCacheEnabled();
                boolean fillFromPlaylist = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item matches nothing, so no
                    // row counts as playing.
                    AudioItem currentItem = isPlayingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int maxIndex = activity.playlist.size();

                    updated = false;
                    // The loop checks for cancellation before each item so onStop can end it
                    // early.
                    for (int i = 0; (i < maxIndex) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        boolean isPlayingThisItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A downloaded flag whose file is gone is cleared; a DOWNLOADED state
                            // without the flag is settled by the file: present sets the flag,
                            // missing resets the state to NONE.
                            if (cacheItem.downloaded) {
                                boolean fileExists = syncCache && activity.localFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);

                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = syncCache && activity.localFileExists(cacheItem.fileName);

                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading when auto-download is on.
                            if (fillFromPlaylist && (state == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isDownloadable()) &&
                                        (!audioItem.type.isLiveStream())) {
                                    activity.audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!isPlayingThisList) || (!isPlayingThisItem))) {
                                // A record marked PLAYING or STREAMING that is not the current
                                // item of the service's playlist becomes STOPPED.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);

                                updated = true;
                            }
                        }

                        // The current item's state follows the service: streaming, playing or
                        // paused.
                        if (isPlayingThisList && isPlayingThisItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }

                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);

                                updated = true;
                            }
                        }
                    }
                } else {
                    // No service; only sync the cache states of the playlist
                    int maxIndex = activity.playlist.size();

                    updated = false;
                    // Same disk reconciliation, without playback states, when no service is
                    // connected.
                    for (int i = 0; (i < maxIndex) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                boolean fileExists = syncCache && activity.localFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);

                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = syncCache && activity.localFileExists(cacheItem.fileName);

                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Redraws only when not cancelled and something changed.
            if ((!isCancelled()) && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
