/*
 * Shows one playlist of audio tracks and drives playback, caching, ringtone setting, sharing and
 * track-info lookups for it. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop saves the list, unbinds and unregisters, so the activity
 * talks to the services only while it is started. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio73717_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver merges into the list the service holds.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates,
 * but only while the service is playing this activity's list. Track info goes through managed
 * dialogs: preparing dialog 3 starts a background task whose listener fills the trackInfo fields
 * and shows dialog 2.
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
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * The activity is its own click listener for the control buttons and receives row taps and row
 * context-menu creation from PlaylistAdapter, which updatePlaylistView builds by passing this
 * activity three times. Context menu items carry the track's playlist index as item id and the
 * action as group id, and onContextItemSelected dispatches on that group id.
 */
public class Audio73717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean initialized = true;
    /**
     * One ad policy object shared by every instance of this activity through the static field;
     * isAdAllowed asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Taken from the binder's weak reference in onServiceConnected and kept after unbinding until
     * onDestroy clears it, so nearly every use checks it for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value from onStart, so it becomes true as soon as a bind is under
     * way, before cacheConnection reports the service; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio73717.CacheSyncTask cacheTask;
    /**
     * The running track-info task, kept so cancelling dialog 3 or destroying the activity can
     * cancel it; showTrackInfo, the cancel listener and onDestroy clear it.
     */
    TrackInfoTask trackInfoTask;
    private PlaylistLoader playlistLoader;
    private Playlist playlist;
    /**
     * Title resource id passed to ResourceHelper.getTitle for the fallback "listening to" share
     * text used when no track text can be built.
     */
    int defaultTitleId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as-sound
     * request that is waiting on the write-settings screen or the storage permission dialog; -1 in
     * both means nothing is pending, and every path that ends the request resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the playback controls (active) and for the shuffle and repeat indicators when they
     * are off (inactive); applyThemeColors recomputes both from the toolbar theme or from a given
     * color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; then the
     * list goes through the playlist manager (load, expand, save in onStop, reload in onRestart)
     * and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set when bindService has been called for the audio service, before the connection is
     * reported; it stops onStart from binding twice and lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Pending auto-play requests. autoPlayTrack comes from the launching intent's "AutoPlayTrack"
     * extra (-1 for none) and autoPlayFirst plays index 0; whichever of onServiceConnected and
     * updatePlaylistView first has both a list and a service consumes them and resets them, so
     * each request plays at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Decide which set-as and share entries onCreateTrackContextMenu offers, and are checked again
     * in onContextItemSelected when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Content and state of the track info dialog (dialog 2). showingTrackInfo is true while it is
     * open, the text fields feed onPrepareDialog, and all of them plus the scroll offset are saved
     * in onSaveInstanceState and restored in onCreate, so the dialog comes back with the same text
     * after recreation.
     */
    boolean showingTrackInfo;
    private boolean timeVisible = false;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info was asked for. It is set when track info is chosen and cleared by
     * showTrackInfo, by cancelling dialog 3, on a failed asset open and in onDestroy; it is saved
     * as "GettingTrackInfo", and onCreate treats its presence as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose status page was unreachable, missing or reported offline;
     * isNewBadHtml compares against it so dialog 3 skips fetching that uri again. It is written
     * from a task listener callback as well as from posted runnables, and volatile makes each
     * write visible to the next reader on any thread.
     */
    volatile String lastBadHtml;
    /**
     * The options menu's refresh item; null until onCreateOptionsMenu runs, or when no refresh
     * action is offered, in which case startRefreshAnimation only records the request through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private String statusText;
    /**
     * Created with the activity, so it posts to the main thread's looper; the task listeners use
     * it to move dialog and field updates onto the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display was returned.
     */
    private int rotation = -1;
    private int controlsColor;
    /**
     * Connection to the audio service. On connect it reconciles this activity's list with the
     * service's: an empty service takes ours, and if the service already holds the same playlist
     * ours is replaced by the service's instance so both work on one object. It then runs any
     * pending auto-play and refreshes the controls and indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in a weak reference, so get() can return null; the code
            // below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference
                    .get();
            serviceBound = true;
            updateControls();
            // Restarts the blinking time display when the service is paused on this list, since
            // onStop stopped it through showCurrentTime.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // With no list in the service, ours is handed over with auto-play off and the
                // start position at 0.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's object means index and state changes made by the
                    // service show directly in this activity's rows; the adapter is pointed at the
                    // same object.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // Example: autoPlayTrack is 2. A stopped service plays index 2, and a service
                    // paused on another list is taken over; a playing service, or one paused on
                    // this same list, is left alone. Either way the request is then dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(serviceList))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The modes come from saved preferences first, so the indicators show those even if
            // the service reports others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it sets the service's current file name and
     * merges the file named after this activity into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference
                    .get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73717_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the playlistLoader field together with the flag.
            playlistLoader = null;
        }
    };
    /**
     * Each tick shows or hides the current-time text in turn, giving a blinking time while
     * playback is paused; timeVisible holds the visibility to apply on the next tick.
     * showCurrentTime stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int state;

                if (timeVisible) {
                    view = currentTimeView;
                    state = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    state = View.INVISIBLE;
                }
                view.setVisibility(state);

                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time text to the service's position, then schedules itself
     * again one second later while the service is playing, so the loop ends by itself on the first
     * tick after playback stops. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or absent storage gives false, and
     * setAsSound then refuses to set a sound.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shows the refresh item's action view when the menu exists; before that it only records the
     * request, which onCreateOptionsMenu carries out.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Runs after expansion finishes or fails, and in onStop; clearing startProgressWhenReady keeps
     * a later menu creation from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole control strip from the service. The seek bar is looked up each time
     * because onStop drops the reference. Without a service, or while the service plays another
     * list, everything is reset to zero and "no track" and the rows are redrawn; otherwise max,
     * position, duration, title and buttons come from the service and the once-a-second progress
     * loop starts if it is playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title view is cached,
            // no title was set yet, or the title still reads "no track"; this keeps text set by
            // NOW_PLAYING_TEXT_CHANGED or ERROR broadcasts. playTrack and onStop clear
            // trackTitleView to force the refresh.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Both times fall back to "0:00" when the service reports -1.
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTimeText(TimeFormatter.format(totalTime));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only changes made by the user act: the service seeks only while it plays this list, but
        // the time text follows the thumb in either case. Programmatic setProgress calls arrive
        // with fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The list is handed over through the manager's static loaded-playlist slot before the SAVE
     * intent is started, since the intent carries only the file name. The manager answers with
     * PLAYLIST_SAVED, which PlaylistManagerReceiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.dradatec.karamna.Audio73717.PlaylistManager.action.SAVE",
                        null, this, Audio73717_PlaylistManager.class);
        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73717_playlist.json");
        Audio73717_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the pause blink and forces the time visible; called whenever playback leaves the
     * paused state and in onStop.
     */
    private void showCurrentTime() {
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, then wraps it in the
     * listening_to string. Example: title "Song", empty album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". A visible URL is appended after a space; an item without a title uses
     * its uri alone; a null item, or one with neither title nor uri, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Only titled items get the URL appended, because an untitled item already shows
                // its uri.
                if (audioItem.isUrlVisible()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // An empty text is returned unwrapped, so the callers' fallback applies.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the greatest accepted age in
     * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent =
                new Intent("com.dradatec.karamna.Audio73717.PlaylistManager.action.LOAD",
                        null, this, Audio73717_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73717_playlist.json");
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Shows stream status for a live stream. Task and item are cleared first, so a state save from
     * now on no longer records a running fetch. The rest is posted to the main thread: dialog 3 is
     * removed, the fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio73717.this.removeDialog(3);
                String eol = System.getProperty("line.separator");
                String shoutcast;
                String shoutcastStatus;
                // Metadata is compared by identity with TrackMetadata2.empty(), the value passed
                // when the fetch was skipped; then only the item title is shown and the status
                // section stays empty and hidden.
                if (metadata != null && metadata != TrackMetadata2.empty()) {
                    String description = metadata.getSongTitle();

                    if (description.length() > 0) {
                        // The current song, when the stream reports one, goes under the item title
                        // after a blank line.
                        trackInfoTitle = (audioItem.title + eol) + eol + description;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The status block holds five lines: online or offline, current and unique
                    // listeners, peak, maximum and bitrate.
                    shoutcastStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast = ((shoutcastStatus + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked so onPrepareDialog hides those sections for
                // streams.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio73717.this.showDialog(2);
                // The label records whether the uri differs from lastBadHtml at the moment the
                // dialog opens.
                Analytics.logEvent("Audio", "Show Track Info", Audio73717.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
     * the active tint; any other mode resets icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this activity's list and to the service's list, then saves it under
     * "PLAYLIST_MODE", which getSavedShuffleMode reads first. The service list is reshuffled only
     * when its order differs from ours. Example: after onServiceConnected adopts the service list
     * both fields name one object, so the list is shuffled once above, hasSameOrder then holds and
     * no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null to change the mode without a toast; button taps pass the text
        // to confirm it.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF gets the
     * inactive tint, the other two the active tint, and any other mode resets to the plain icon
     * with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter while this list's field
     * is set directly; the value is saved under "REPEAT_MODE", which getSavedRepeatMode reads
     * first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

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

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside tap, so the caller can clear pending state
     * on every way out.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and the list it plays is this
     * activity's list; in every other case the play button is shown. The views are cached on first
     * lookup.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPauseOnSameScreen = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playPauseOnSameScreen) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playPauseOnSameScreen) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * false when the cache service is not bound or the name is null or empty.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service on the
     * track it plays. Callers pass playlist itself, so the equality test compares the service's
     * list with the new list. If they are neither equal nor the same playlist, the service keeps
     * its own list. If they are the same playlist but not equal, the new list's index is pointed
     * at the playing item; then the new list takes the service's playback state and is set. With
     * no service list it is set as it is.
     */
    private void mergePlaylist(Playlist completePlaylist) {
        if (audioService == null || completePlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.clearCache();

            if (!serviceList.isEqualTo((Object) playlist)) {
                if (!serviceList.isSamePlaylist(completePlaylist)) {
                    return;
                }

                // The service's own index is trusted only while, in the new list, it points at the
                // item the service is playing. Otherwise the item is looked up in the new list,
                // first as an object, then by uri. -1 means not found.
                int currentTrackToReplace = serviceList.getCurrentIndex();
                // Example: the service plays "b.mp3" at index 4 and the new list inserts a track
                // before it. Index 4 now holds another item, so the lookup finds "b.mp3" at 5 and
                // the new list's current index becomes 5.
                if (currentTrackToReplace == -1 || !AudioItem.isSameTrack(completePlaylist.getItem(currentTrackToReplace), audioService.getCurrentItem())) {
                    AudioItem currentTrackInService = audioService.getCurrentItem();
                    if (currentTrackInService != null) {
                        currentTrackToReplace = completePlaylist.indexOf(currentTrackInService);

                        if (currentTrackToReplace == -1) {
                            currentTrackToReplace = completePlaylist.indexOf(currentTrackInService.uri);
                        }
                    } else {
                        currentTrackToReplace = -1;
                    }
                }

                // An index that is still -1 or out of range leaves the new list's current index as
                // it was.
                if (completePlaylist.isValidIndex(currentTrackToReplace)) {
                    completePlaylist.setCurrentIndex(currentTrackToReplace);
                }
            }

            completePlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(completePlaylist);
        audioService.startPosition = 0;
    }

    /**
     * True when the uri is non-null and differs from the last failed one; a null uri gives false,
     * so such a stream is shown without fetching.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Storage step of set-as-sound, reached after write-settings. It records the request, then
     * either asks for storage permission (through a rationale dialog when the system says one is
     * due) or, if already granted, sets the sound at once and clears the pending request. The
     * permission type doubles as the request code, so onRequestPermissionsResult can map 1, 2 and
     * 3 back to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int permissionType, int itemId) {
        pendingPermissionType = permissionType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73717.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the request without asking
                                        // the system.
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Types other than 1, 2 and 3 set nothing but still clear the pending request.
            int soundType;

            switch (permissionType) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, soundType);
                    break;

                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, soundType);
                    break;

                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, soundType);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One Toast object is created on first use and its text replaced for each later message; null
     * or empty text shows nothing.
     */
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
     * Asks before sending the user to the system screen that grants write-settings to this
     * package. OK launches it with request code 50, and onActivityResult then re-checks the
     * permission and moves on to the storage step with the pending values; any other answer clears
     * them.
     */
    private void requestSettingsPermission(int permissionType, int itemId) {
        pendingPermissionType = permissionType;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsRequestIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(settingsRequestIntent, 50);
                                break;
                            }

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Both time setters cache their view on first lookup and do nothing when the layout lacks it.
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
     * Sets the control tints. An argument of -1 means derive the active color from the primary
     * text color of the theme named by the toolbar_theme attribute; if that attribute is absent
     * activeColor keeps its previous value. The inactive color is that theme's secondary text
     * color, computed against the active one, or the active color itself without a theme. Controls
     * and texts get the active color; the shuffle and repeat indicators start inactive until their
     * update methods recolor them.
     */
    private void applyThemeColors(int activeColorFromSource) {
        if (activeColorFromSource == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = activeColorFromSource = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }

        } else {
            activeColor = activeColorFromSource;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView =
                (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView =
                (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevButton =
                (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton =
                (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTime =
                (TextView) findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the track at itemId as a system sound once checks pass in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each
     * failing check shows a long toast; passing all starts SetRingtoneService with item, folder
     * and type, and its outcome arrives through SetRingtoneReceiver. The storage and live-stream
     * toasts name the type through getSoundTypeName, which throws for any value but the three
     * RingtoneManager types.
     */
    private void setAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the list to trackIndex and starts the service's play action for it. Apart from moving
     * the index, nothing happens unless the adapter has an item at that index and the service
     * reference is set. The list is handed to the service with auto-play off; clearing
     * trackTitleView makes the next updateControls take the service's now-playing text. Without a
     * live binding it binds again and onServiceConnected refreshes the controls; otherwise they
     * are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText remembers the shown title; it is saved across recreation and compared with the
     * "no track" string by updateControls and the broadcast handlers.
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
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The seed list
     * carries the same id as the one built in onCreate plus the current modes and owner class, and
     * goes through the static slot; the intent names the four arrays and the JSON file and asks
     * for a save afterwards. The refresh animation runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.dradatec.karamna.Audio73717.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio73717_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio73717/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio73717_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73717_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73717_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73717_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73717_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                "Audio73717_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list, creating the adapter on the first call and swapping its list
     * afterwards, then scrolls back to the saved position. When both a list and a service exist it
     * runs a pending auto-play under the same rule as onServiceConnected: play only if the service
     * is stopped, or paused on a different list. The requests are cleared afterwards either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73717));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        boolean keepService;

        if (autoPlayTrack >= 0) {
            keepService = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !keepService)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            if (!autoPlayFirst) {
                return;
            }

            keepService = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !keepService)) {
                playTrack(0);
            }
        }

        autoPlayFirst = false;
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses getPreferences, the
     * file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF when the key is missing, so the list and then the service
     * are consulted only when getPrefs returns null; getShuffleMode follows the same rule with
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * The stored name goes through valueOf, so a stored string that names no constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0, plus the list's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences preferences =
                getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The guard used throughout: true only when both objects exist and the service's list is this
     * activity's playlist by isSamePlaylist. Broadcasts and seeks for any other list are ignored
     * because of it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that true is returned without asking.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as unable to take a ringtone; a missing
     * TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A currentColor of -1 leaves the control strip's background alone; any other value paints it.
     * stockColor goes on to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected final void applyThemeColor(int currentColor, int stockColor) {
        if (currentColor != -1) {
            controlsColor = currentColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(stockColor);
    }

    /**
     * Adds one entry per allowed action with the action in the group id (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the track index as item id; an invalid index adds
     * nothing. The info entry needs a non-null item, and the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * The adapter may pass a negative position; such taps are ignored.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio73717_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73717");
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
        return getString(R.string.Audio73717_activity_title);
    }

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
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted, the pending request goes on to the storage step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingPermissionType, pendingItemId);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list, when
     * the service reference is set. Prev and next go to the service only while it plays this list;
     * otherwise they just move this list's current index and redraw the rows, so the next play
     * starts there. Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each confirming with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int buttonId = view.getId();

        if (buttonId == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play replaces whatever list the service held with this one before starting.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventName();
            getString(R.string.Audio73717_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73717");
        } else if (buttonId == R.id.pause) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (buttonId == R.id.stop) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (buttonId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the track index.
     * Intents that need the service are collected in serviceIntent and started once after the
     * switch, and a Play analytics event is logged for entries that start playback. Unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // Preparing dialog 3 starts the fetch, so showing it is all that is needed
                    // here.
                    showDialog(3);
                }
            }

            return true;
        }

        Intent serviceIntent = null;
        boolean playbackStarted = false;

        switch (groupId) {
            case 1: {
                // Write-settings is checked before storage: without it the settings screen comes
                // first and onActivityResult continues to requestStoragePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }

                break;
            }

            case 4: {
                if (shareAllowed) {
                    Intent shareIntent;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String messageText = buildNowPlayingText(audioItem);
                            // Falls back to the default title when the item gives no text, as the
                            // options-menu share does.
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, defaultTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            shareIntent = null;

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        shareIntent = null;

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Play once the track has been cached
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code: PendingIntent matching
                        // ignores extras, so with flags 0 a reused code would hand back an earlier
                        // intent carrying its old track index.
                        int requestCode = RequestCodes.next();

                        Playlist completePlaylist = playlist;
                        String title = audioItem.title;
                        // The intent handed to the cache service as its autoplay intent; it
                        // targets AudioService with index itemId of this list and carries the list
                        // id, the manager's action prefix, the title when present and a
                        // PendingIntent that reloads the saved list.
                        Intent playIntent =
                                new Intent("com.dradatec.karamna.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                        if (completePlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", completePlaylist.id);
                        }

                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73717_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio73717_PlaylistManager.createLoadIntent(this, "Audio73717_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            playbackStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download without playing
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Unbound cache service: a DOWNLOAD intent with autoplay off is started
                        // after the switch; bound: the download is requested directly.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }

                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                playTrack(itemId);
                playbackStarted = true;
                break;
            }

            case 16: {
                // Pause and stop act only when the chosen row is the current item of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }

                break;
            }

            // Back to the start of the track
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    // When the row is the playing item the service also seeks to 0; otherwise only
                    // the cache service's stored progress for the uri is reset, which needs a
                    // bound cache service. The rows are redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Same bound or unbound split as downloading: a DELETE intent started
                        // after the switch when unbound, a direct call when bound.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        if (playbackStarted) {
            getEventName();
            getString(R.string.Audio73717_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73717");
        }

        return true;
    }

    /**
     * Sets up views and restores saved state, then gets a list. When the playlist manager is idle,
     * an expandable list is loaded through it (which may fall back to expanding) and any other
     * list is built directly from the resource arrays and shown. When the manager is busy, the
     * list is taken from its later broadcast and only the refresh state is set here. The services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73717_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain a RecyclerView with this id, since the result is used without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;

        // Restores track info, title and refresh state saved by onSaveInstanceState. A saved
        // trackInfoItem marks a running fetch, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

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
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read from the intent only on a fresh start, not after recreation.
        if (savedInstanceState == null && intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio73717_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73717_track_types, R.array.Audio73717_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used while track info is shown or being fetched; otherwise
                // 86400000 ms, which is 24 hours.
                long maxAgeDefault = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAgeDefault);
            } else {
                // Uses the same id as the seed list in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio73717/playlist_17";
                builder = builder.withResources(this, R.array.Audio73717_track_files, R.array.Audio73717_track_titles, R.array.Audio73717_track_descriptions, R.array.Audio73717_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73717_track_types, R.array.Audio73717_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh animation is shown, or deferred until
            // the menu exists.
            if (Audio73717_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs on every show. Id 2 is the track info view, kept in trackInfoView for onPrepareDialog
     * and for saving its scroll offset; closing it clears showingTrackInfo. Id 3 is the
     * indeterminate progress shown while the info task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dlg = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface arg0, int arg1) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog cancels the task and removes the dialog,
                        // so the next request creates a fresh one and its preparation starts a new
                        // fetch. With no task running nothing is done here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }

        return dlg;
    }

    /**
     * The share action is kept only when showShareAction is set, and the refresh action only when
     * needRefreshAction is set; then refreshItem is captured and a deferred refresh animation
     * starts now. Removing the refresh action leaves refreshItem null, so later refresh requests
     * are only recorded.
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
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the service reference; onStop has already unbound it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; repeat items without a list, and all unknown items, go to
     * the superclass. Refresh saves the scroll position first so the expanded list can be shown at
     * the same place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio73717_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73717");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }

                processed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }

                processed = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }

                processed = false;
                break;
            }

            // Share prefers the service's now-playing text whenever the service has a track, even
            // from another list, with the URL appended when visible; otherwise it uses this list's
            // current item, and finally the activity's default title.
            case R.id.share: {
                String messageText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    // Text equal to the "no track" string is not shared.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isUrlVisible()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }

                        messageText = messageText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here runs before the activity stops or is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Id 2 copies the trackInfo fields into the dialog, showing each optional section (artist,
     * album, year, stream status, description) with its heading and separator only when its text
     * is non-empty. Id 3 starts the fetch that matches the item: stream status for live streams,
     * asset file info for bundled assets, and remote file info for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {
                String title;

                // When showingTrackInfo is false, as after the dialog was closed, the view is left
                // as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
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

                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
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

                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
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

                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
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

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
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

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out; the offset comes from onSaveInstanceState, or is 0 for new
                                // info.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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

                    break;
                }

                break;
            }

            case 3: {
                final AudioItem audioItem =
                        trackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri matches lastBadHtml, or has no uri, is shown at once
                    // without status instead of fetching its page again.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            final Audio73717.HtmlFetcher fetcher = new Audio73717.HtmlFetcher(this, audioItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(fetcher);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoTask.Listener remoteFileInfoReceiver = new Audio73717.RemoteFileInfoReceiver(this, audioItem);
                        // Assets are opened relative to the playlist folder when there is one:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteFileInfoReceiver);
                            trackInfoTask = assetInfoTask;

                            try {
                                String trackName = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackName = audioFolder + "/" + trackName;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio73717.this.removeDialog(3);
                                            String eol = System.getProperty("line.separator");
                                            trackInfoTitle = audioItem.title + eol;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = getString(R.string.cannot_load_track_info);
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio73717.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteFileInfoReceiver);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // A missing item shows an untitled dialog with the "cannot load" note instead
                    // of fetching.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio73717.this.removeDialog(3);
                                trackInfoTitle = getString(R.string.track_has_no_title);
                                trackInfoShoutcast = "";
                                trackInfoArtist = getString(R.string.cannot_load_track_info);
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio73717.this.showDialog(2);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenus = shuffleMenu.getSubMenu();
            if (shuffleMenus != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenus
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = repeatSubMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed in requestStoragePermission. An empty
     * result array, as when the request is interrupted, counts as a denial. The pending request is
     * cleared afterwards whatever the code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int soundType;

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingItemId, soundType);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingItemId, soundType);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingItemId, soundType);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * On return from the background an expandable list is refreshed per the manager's stored
     * status: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio73717_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the activity is going away for a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows; otherwise the last
     * stored value is not written. trackInfoItem is written only when it is set, and onCreate
     * treats its presence as a fetch in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible.
     * cacheBound takes bindService's return value, so it stays false if the bind could not be
     * made. The audio bind uses the START action and is skipped while one is bound or requested.
     * updateControls runs at once with whatever service reference is held; onServiceConnected
     * calls it again after binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are unregistered and nulled in onStop, so the null checks register each one
        // once per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        showCurrentTime();

        // The list is saved only for expandable playlists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio73717_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind that was requested but has not connected yet; unbindService
        // is needed for it too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listener for the stream status task. It holds the activity weakly, so once the activity is
     * gone get() returns null and each callback returns false without posting. Unreachable hosts
     * and missing pages record the uri in lastBadHtml and show an explanatory dialog, so that uri
     * is not fetched again; loaded metadata goes to showTrackInfo.
     */
    static final class HtmlFetcher implements HtmlFetchTask.Listener {
        private final WeakReference<Audio73717> activityRef;
        private final AudioItem audioItem;

        HtmlFetcher(Audio73717 activity, AudioItem audioItem) {
            activityRef = new WeakReference<Audio73717>(activity);
            this.audioItem = audioItem;
        }

        /**
         * Returns true once the dialog update has been posted; false when the activity, item or
         * handler is missing.
         */
        public final boolean onHostUnreachable() {
            final Audio73717 activity = activityRef.get();
            if (activity == null || audioItem == null) {
                return false;
            }

            final Handler handler = activity.handler;
            if (handler == null) {
                return false;
            }

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    activity.trackInfoTitle = audioItem.title + eol;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoArtist = activity.getString(R.string.cant_access_host);
                    activity.trackInfoAlbum = activity.getString(R.string.site_may_be_down);
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.lastBadHtml = audioItem.uri;
                    activity.showDialog(2);
                }
            });

            Analytics.logEvent("Audio", "Show Track Info", "No Host");
            return true;
        }

        /**
         * Works as onHostUnreachable does, with the site messages and its own analytics label.
         */
        public final boolean onPageMissing() {
            final Audio73717 activity = activityRef.get();
            if (activity == null || audioItem == null) {
                return false;
            }

            final Handler handler = activity.handler;
            if (handler == null) {
                return false;
            }

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    activity.trackInfoTitle = audioItem.title + eol;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoArtist = activity.getString(R.string.cant_access_site);
                    activity.trackInfoAlbum = activity.getString(R.string.site_may_be_invalid);
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.lastBadHtml = audioItem.uri;
                    activity.showDialog(2);
                }
            });

            Analytics.logEvent("Audio", "Show Track Info", "No 7.html");
            return true;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata2 metadata) {
            Audio73717 activity = activityRef.get();
            if (activity == null || audioItem == null) {
                return;
            }

            // An offline stream, or one whose page could not be had (null), is remembered so that
            // its page is not fetched again
            if (metadata == null || metadata.online == 0) {
                activity.lastBadHtml = audioItem.uri;
            }

            activity.showTrackInfo(audioItem, metadata);
        }
    }

    /**
     * Listener for the asset and remote file info tasks, holding the activity weakly in the same
     * way as HtmlFetcher. Results land in the dialog's title text under the item title, while
     * artist, album, year and status stay empty so their sections are hidden.
     */
    static final class RemoteFileInfoReceiver implements TrackInfoTask.Listener {
        private final WeakReference<Audio73717> activityRef;
        private final AudioItem audioItem;

        RemoteFileInfoReceiver(Audio73717 activity, AudioItem audioItem) {
            activityRef = new WeakReference<Audio73717>(activity);
            this.audioItem = audioItem;
        }

        /**
         * Shows the item title with a "cannot load" note after a blank line.
         */
        public final boolean onError() {
            final Audio73717 activity = activityRef.get();
            if (activity == null || audioItem == null) {
                return false;
            }

            final Handler handler = activity.handler;
            if (handler == null) {
                return false;
            }

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    activity.trackInfoTitle = audioItem.title + eol + eol + activity.getString(R.string.cannot_load_track_info);
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });

            Analytics.logEvent("Audio", "Show Track Info", "Error: Can't Get Local File Info");
            return true;
        }

        /** The tags found are listed under the title. */
        @Override
        public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
            // Order is title, album, artist, year. Example: title "Song", empty album, artist
            // "Band", null year gives the two tags "Song" and "Band".
            java.util.List<String> tags = new java.util.ArrayList<String>();
            for (String tag : new String[] {title, album, artist, year}) {
                if (tag != null && tag.length() > 0) {
                    tags.add(tag);
                }
            }
            onInfoLoaded(tags);
        }

        /**
         * Each entry becomes a line after the item title and a blank line: for item title "Demo"
         * and entries "Song" and "Band" the text is "Demo", a blank line, "Song", "Band", each
         * ending in a line separator. A null list returns false without showing anything.
         */
        public final boolean onInfoLoaded(final java.util.List<String> trackMetadata) {
            if (trackMetadata == null) {
                return false;
            }

            final Audio73717 activity = activityRef.get();
            if (activity == null || audioItem == null) {
                return false;
            }

            final Handler handler = activity.handler;
            if (handler == null) {
                return false;
            }

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    Iterator fields = trackMetadata.iterator();

                    String fieldText = "";
                    while (fields.hasNext()) {
                        fieldText = fieldText + fields.next() + eol;
                    }

                    activity.trackInfoTitle = audioItem.title + eol + eol + fieldText;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });

            Analytics.logEvent("Audio", "Show Track Info", "Received Local File Info");
            return true;
        }
    }

    /**
     * A successful set produces no message here; an error shows the service's message as a long
     * toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73717.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace this activity's list with the
     * manager's list, apply the saved modes, merge it into the service and redraw; LOADED also
     * saves the list back and refreshes the controls. NOT_LOADED falls back to expanding from
     * resources, SAVED is ignored, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            boolean synchServicePlaylist = false;

            if ("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Decided against the old list before it is replaced: the service also takes
                    // the new list when it has none or was holding this same playlist. The flag
                    // stays false without a service, which guards the setPlaylist call below.
                    synchServicePlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved modes win over whatever the stored list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (synchServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        // Paused playback of this list makes the time blink, as in
                        // onServiceConnected.
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    synchServicePlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (synchServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.dradatec.karamna.Audio73717.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                    if (statusString != null) {
                        // valueOf throws for a status string that names no constant.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                        switch (playlistStatus) {
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }

                            default: {
                                break;
                            }
                        }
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
     * Ignores every broadcast while the service is not playing this activity's list. STATE_CHANGED
     * sets buttons, title, time and blink per state and redraws the rows; POSITION_CHANGED moves
     * the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows a non-null message as the
     * title. TRACK_CHANGED does nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                // A missing or unknown state extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and puts time and seek bar at zero
                    // before any position arrives.
                    case Preparing: {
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
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // A stopped player clears a shown title but leaves the "no track" text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }

                    // Paused shows the play button and starts the blink; the next Preparing,
                    // Stopped or Playing state stops it through showCurrentTime.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position comes in the SEEK_POSITION extra, 0 when missing.
                    int newProgress = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTimeText(TimeFormatter.format(newProgress));
                }

                return;
            }

            if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // An empty text becomes "no track"; while the player is stopped with a real title
                // shown, new text blanks the title instead of replacing it.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
                return;
            }

            if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute: doInBackground and onPostExecute read it without a null
         * check.
         */
        Audio73717 activity;

        /**
         * Walks every list item the cache service knows and repairs its state, stopping early when
         * cancelled and returning whether anything changed. A downloaded flag survives only while
         * caching is enabled and the file exists; a DOWNLOADED state without the flag is promoted
         * or reset to NONE. With a service, PLAYING or STREAMING items other than the playing one
         * become STOPPED, queued items are downloaded under auto-download, and the playing item
         * gets STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is compared instead, and
                    // isCurrentItem is acted on only together with playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int fileIndex = 0; fileIndex < count && !isCancelled(); ++fileIndex) {
                        AudioItem audioItem = activity.playlist.getItem(fileIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filePath, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filePath, true);
                                    } else {
                                        activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Unless auto-download is on and the item is QUEUED, only the
                                // PLAYING and STREAMING check applies; a queued item under
                                // auto-download is requested again when it is downloadable and not
                                // a live stream.
                                if (!downloadQueued || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setState(filePath, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            }

                            if (playingPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        cacheService.setState(filePath, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        cacheService.setState(filePath, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    cacheService.setState(filePath, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and the DOWNLOADED state
                    // are reconciled; continue skips items that already agree.
                    int count = activity.playlist.size();

                    for (int fileIndex = 0; fileIndex < count && !isCancelled(); ++fileIndex) {
                        AudioItem audioItem = activity.playlist.getItem(fileIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            if (activity.audioCacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(filePath, false);
                                    modified = true;
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filePath, true);
                                    } else {
                                        activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
